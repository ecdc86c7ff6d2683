/*
 * A Toolbar that draws a BadgeDrawable over its navigation button after the children draw, scaled
 * by badgeScale. setBadgeEnabled moves that scale between 0 and 1, either at once or through a
 * ValueAnimator whose updates call invalidate. dispatchDraw reads the current scale on each pass.
 * An empty badge gets 20dp square bounds the first time it is drawn.
 */
package com.evririo.kutils.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.widget.ImageButton
import androidx.appcompat.R
import androidx.appcompat.widget.Toolbar
import com.evririo.kutils.extention.children
import com.evririo.kutils.extention.dp

open class BadgedToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyle) {

    var badgeDrawable: BadgeDrawable = BadgeDrawable("")
    /**
     * This holds the requested state, set at once even while the scale is still animating.
     */
    var badgeEnabled = false
        private set(value) {
            field = value
        }
    /**
     * A scale of 0 hides the badge and 1 draws it full size.
     */
    private var badgeScale = 0f
    private var badgeAnimator: Animator? = null

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        val navigationDrawable = navigationIcon ?: return
        // The button showing the navigation icon is found by matching its drawable. With no match,
        // no badge is drawn.
        val navigationView = children().firstOrNull { view ->
            view is ImageButton && view.drawable == navigationDrawable
        }

        // Draw the badge at the top-right quarter of the navigation button.
        if (navigationView != null) {
            ensureBadgeBounds()
            val translationX = navigationView.left + navigationView.width / 2f
            val badgeRect = badgeDrawable.bounds
            // For example, a 48x48 button at (0,0) with a 20px badge gives a translation of (24,
            // 4).
            val translationY = (navigationView.top + navigationView.height / 2f) - badgeRect.height()
            val saveCount = canvas.save()
            canvas.translate(translationX, translationY)
            // Scaling about the badge's own center makes it grow and shrink from its middle.
            canvas.scale(badgeScale, badgeScale, badgeRect.width().toFloat() / 2f, badgeRect.height().toFloat() / 2f)
            badgeDrawable.draw(canvas)
            canvas.restoreToCount(saveCount)
        }
    }

    fun setBadgeEnabled(enabled: Boolean, animate: Boolean = true) {
        // Repeating the current state does nothing and leaves any running animation alone.
        if (enabled == badgeEnabled) return

        val newScale = if (enabled) 1f else 0f
        if (animate) {
            val interpolator = if (enabled) {
                AccelerateInterpolator()
            } else {
                // When hiding, the badge first grows slightly before it shrinks to nothing.
                AnticipateInterpolator()
            }
            animateBadgeScale(newScale, interpolator)
        } else {
            badgeScale = newScale
            invalidate()
        }
        badgeEnabled = enabled
    }

    private fun animateBadgeScale(targetScale: Float, interpolator: TimeInterpolator) {
        // The new animation starts from the current badgeScale, so reversing midway continues
        // smoothly.
        badgeAnimator?.cancel()
        badgeAnimator = ValueAnimator.ofFloat(badgeScale, targetScale).apply {
            addUpdateListener { valueAnimator ->
                badgeScale = valueAnimator.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    badgeAnimator = null
                }
            })
            this.interpolator = interpolator
        }.also(ValueAnimator::start)
    }

    private fun ensureBadgeBounds() {
        val bounds = badgeDrawable.bounds
        if (bounds.isEmpty) {
            // Bounds are set only when empty, so sizes a caller set on badgeDrawable are kept.
            val size = 20.dp()
            badgeDrawable.bounds.set(0, 0, size, size)
        }
    }
}
