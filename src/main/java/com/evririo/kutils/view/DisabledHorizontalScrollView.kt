/*
 * Blocks horizontal scrolling while the view is disabled by refusing both to intercept and to
 * consume touch events. When enabled, it behaves as the platform class.
 */
package com.evririo.kutils.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

// Ignores touch input while the view is disabled.
class DisabledHorizontalScrollView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false here leaves the touches to the children.
        return if (isEnabled) super.onInterceptTouchEvent(ev) else false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (isEnabled) super.onTouchEvent(event) else false
    }
}
