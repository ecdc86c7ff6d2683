/*
 * A spinner drawable that draws evenly rotated stroked bars around the center of the bounds,
 * fading each bar by its distance from a moving index. While running, every draw advances the
 * index and schedules the next invalidation, so visibility changes through setVisible start and
 * stop the animation.
 */
package com.evririo.projects.view

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock

class LoadingBarsDrawable(
    private var duration: Long = 800,
    private var lineCount: Int = 12,
    private var lineLength: Float = 0.24f,
    private var thickness: Float = 9f,
    private var defaultSize: Int = -1,
    colour: Int = Color.WHITE
) : Drawable() {

    /**
     * Sizes the bars for screen density: 3dp thick with a 42dp intrinsic size, whereas the default
     * of -1 reports no intrinsic size.
     */
    constructor(res: Resources) : this(
        thickness = 3 * res.displayMetrics.density,
        defaultSize = (42 * res.displayMetrics.density).toInt()
    )

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var index = 0
    private var running = false

    private val invalidateRunnable = Runnable { invalidateSelf() }

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness
        paint.color = colour
        paint.strokeCap = Paint.Cap.ROUND
    }

    override fun draw(canvas: Canvas) {
        val degrees = 360f / lineCount
        val x = bounds.width()
        val y = bounds.height()

        canvas.save()
        for (line in 0 until lineCount) {
            // Alpha steps down with the bar's offset from index; with 12 bars the step is 224 / 12
            // = 18 in integer math, so alpha runs from 223 down to 25.
            paint.alpha = (255 - (224 / lineCount * ((index + line) % lineCount) + 32))
            canvas.drawLine(x * (1 - lineLength), y / 2f, x - thickness / 2, y / 2f, paint)
            canvas.rotate(-degrees, x / 2f, y / 2f)
        }
        canvas.restore()

        if (running) {
            index = (index + 1) % lineCount
            // Spreads one full turn over duration, e.g. 800 / 12 = 66 ms per frame; unscheduling
            // before scheduling keeps a single pending frame.
            val wait: Long = duration / lineCount
            unscheduleSelf(invalidateRunnable)
            scheduleSelf(invalidateRunnable, SystemClock.uptimeMillis() + wait)
        }
    }

    override fun getIntrinsicWidth(): Int = defaultSize

    override fun getIntrinsicHeight(): Int = defaultSize

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        running = visible
        if (restart) {
            index = 0
        }
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
