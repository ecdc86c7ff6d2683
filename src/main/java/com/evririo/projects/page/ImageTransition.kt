/*
 * Targets toolbar action-menu item views and records each one's left compound drawable when a
 * transition starts and ends. It never returns an Animator; instead, for an item that has start
 * values but no end values, it puts the captured start drawable back on the item and posts a swap
 * to the item's current drawable once the transition's duration has passed.
 */
package com.evririo.projects.page

import android.animation.Animator
import android.graphics.drawable.Drawable
import android.view.ViewGroup

import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.transition.Transition
import androidx.transition.TransitionValues

class ImageTransition : Transition() {
    /**
     * Key into the TransitionValues map; the package-and-class prefix keeps it apart from keys
     * that other transitions store.
     */
    private val PROPERTY_IMAGE = "com.evririo.projects.vanoord:ImageTransition:drawable"

    init {
        addTarget(ActionMenuItemView::class.java)
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        val view = transitionValues.view
        if (view is ActionMenuItemView) {
            // Index 0 of compoundDrawables is the left drawable.
            val drawable = view.compoundDrawables[0]
            transitionValues.values[PROPERTY_IMAGE] = drawable
        }
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        val view = transitionValues.view
        if (view is ActionMenuItemView) {
            val drawable = view.compoundDrawables[0]
            transitionValues.values[PROPERTY_IMAGE] = drawable
        }
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        if (startValues == null || endValues != null) return null
        val toolbarMenuItem = startValues.view
        if (toolbarMenuItem is ActionMenuItemView) {
            val startImage = startValues.values[PROPERTY_IMAGE] as Drawable?
            val endImage = toolbarMenuItem.compoundDrawables[0]

            // Keep showing the start image until the transition has run, then swap in the end image
            if (startImage != endImage) {
                toolbarMenuItem.setCompoundDrawables(startImage, null, null, null)
                toolbarMenuItem.postDelayed(
                        {
                            toolbarMenuItem.setCompoundDrawables(endImage, null, null, null)
                        },
                        duration)
            }
        }
        return null
    }
}
