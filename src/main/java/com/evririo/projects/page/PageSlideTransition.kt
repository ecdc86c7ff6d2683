/*
 * Slides outgoing views off one screen edge and brings incoming views in from the opposite edge,
 * while shared images and bounds animate and toolbar action items and the logo cross-fade in
 * place; all parts run together over 250 ms.
 */
package com.evririo.projects.page

import android.view.Gravity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionSet
import com.evririo.kutils.EasingInterpolator
import com.evririo.kutils.EasingInterpolator.EaseCurve
import com.evririo.kutils.EasingInterpolator.EaseType
import com.evririo.projects.vanoord.R

class PageSlideTransition(direction: Boolean): TransitionSet() {
    init {
        addTransition(Slide().apply {
            mode = Slide.MODE_OUT
            // With direction true, outgoing views leave towards END and incoming ones enter from
            // START; false reverses both.
            slideEdge = if (direction) Gravity.END else Gravity.START
            interpolator = EasingInterpolator(EaseCurve.QUAD, EaseType.IN_OUT)
            // Null propagation gives every view the same start delay instead of a staggered one.
            propagation = null
            excludeTarget(ActionMenuItemView::class.java, true)
            excludeTarget(R.id.toolbar_logo, true)
        })
        addTransition(ImageTransition())
        addTransition(ChangeBounds())
        // Fades both in and out
        addTransition(Fade(Fade.IN or Fade.OUT).apply {
            addTarget(ActionMenuItemView::class.java)
            addTarget(R.id.toolbar_logo)
        })
        addTransition(Slide().apply {
            mode = Slide.MODE_IN
            slideEdge = if (direction) Gravity.START else Gravity.END
            interpolator = EasingInterpolator(EaseCurve.QUAD, EaseType.IN_OUT)
            propagation = null
            excludeTarget(ActionMenuItemView::class.java, true)
            excludeTarget(R.id.toolbar_logo, true)
        })
        duration = 250
        ordering = ORDERING_TOGETHER
    }
}
