/*
 * A view that draws a full circular track and, over it, an arc whose sweep shows progress between
 * min and max. The color and thickness properties write straight into the two paints and
 * invalidate. init seeds them from styled attributes, falling back to the theme accent, a
 * translucent grey, 6dp and 4dp. onDraw builds each circle in the shared path and rewinds it after
 * drawing, reusing one rect sized by setSizeRect.
 */
package com.evririo.projects.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.resolveThemeColor
import com.evririo.projects.vanoord.R
import kotlin.ranges.coerceIn

class CircularProgressBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val pathPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
    }

    val trackPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    var pathColor: Int
        get() = pathPaint.color
        set(value) {
            pathPaint.color = value
            invalidate()
        }

    var trackColor: Int
        get() = trackPaint.color
        set(value) {
            trackPaint.color = value
            invalidate()
        }

    var pathThickness: Float
        get() = pathPaint.strokeWidth
        set(value) {
            pathPaint.strokeWidth = value
            invalidate()
        }

    var trackThickness: Float
        get() = trackPaint.strokeWidth
        set(value) {
            trackPaint.strokeWidth = value
            invalidate()
        }

    val path = Path()
    val tempRect = RectF()
    private var progressFraction = 0f
    var max = 100f
    var min = 0f

    /**
     * Clamps into min..max, which coerceIn requires to be ordered, then maps the result to a 0..1
     * fraction; with min 0 and max 100, a progress of 150 gives 1 and 25 gives 0.25.
     */
    fun setProgress(progress: Float) {
        val progressCoerced = progress.coerceIn(min, max)
        progressFraction = (progressCoerced - min) / (max - min)
        invalidate()
    }

    init {
        val defaultPathColor = context.resolveThemeColor(R.attr.colorAccent)
        val defaultTrackColor = Color.parseColor("#60BDBDBD")

        val attributes = context.theme.obtainStyledAttributes(
                attrs,
                com.evririo.projects.R.styleable.CircularProgressBar,
                defStyleAttr,
                0
        )

        pathColor = attributes.getColor(
                com.evririo.projects.R.styleable.CircularProgressBar_pathColor,
                defaultPathColor
        )
        trackColor = attributes.getColor(
                com.evririo.projects.R.styleable.CircularProgressBar_trackColor,
                defaultTrackColor
        )
        pathThickness = attributes.getDimension(
                com.evririo.projects.R.styleable.CircularProgressBar_pathThickness,
                dp(6f)
        )
        trackThickness = attributes.getDimension(
                com.evririo.projects.R.styleable.CircularProgressBar_trackThickness,
                dp(4f)
        )
        attributes.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        setSizeRect()

        path.addArc(tempRect, 0f, 360f)
        canvas.drawPath(path, trackPaint)
        // Rewinding clears the circle so the progress arc is not drawn together with it, while
        // keeping the path's storage for reuse.
        path.rewind()

        // The arc starts at 0 degrees, the three o'clock position, and sweeps clockwise; a
        // fraction of 0.25 sweeps 90 degrees.
        path.addArc(tempRect, 0f, progressFraction * 360)
        canvas.drawPath(path, pathPaint)
        path.rewind()
    }


    /**
     * Insets by half the thicker stroke plus one pixel so that neither stroke is clipped at the
     * padding; with thicknesses of 6 and 4 the inset is 4.
     */
    private fun setSizeRect() {
        val inset = Math.max(pathThickness, trackThickness) / 2 + 1
        tempRect.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
    }
}
