/*
 * Clips its children to an optional path, and can build that path as a rounded rectangle matching
 * the layout's size; when not yet laid out, it waits for the first global layout to read the size.
 */
package com.evririo.kutils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.view.ViewCompat

class ClipPathLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var clipPath: Path? = null

    override fun dispatchDraw(canvas: Canvas) {
        // Only children are clipped, since the layout's own background is drawn before
        // dispatchDraw.
        clipPath?.let { canvas.clipPath(it) }
        super.dispatchDraw(canvas)
    }

    fun setClipRoundRect(radius: Float) {
        // Width and height are 0 before layout, so the path needs the laid-out size.
        if (ViewCompat.isLaidOut(this)) {
            clipPath = Path().also { path ->
                val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
                path.addRoundRect(bounds, radius, radius, Path.Direction.CW)
            }
            invalidate()

        } else {
            viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so it runs once; the path keeps the first laid-out size and is
                    // not rebuilt on later resizes.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)

                    clipPath = Path().also { path ->
                        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
                        path.addRoundRect(bounds, radius, radius, Path.Direction.CW)
                    }
                }
            })
        }
    }
}
