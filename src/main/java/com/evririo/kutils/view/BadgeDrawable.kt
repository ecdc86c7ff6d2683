/*
 * Draws a filled circle in the background color with the text centered on top in bold. One Paint
 * is recolored between the circle and the text, so alpha and color filter apply to both.
 */
package com.evririo.kutils.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.evririo.kutils.extention.dp
import kotlin.math.min

class BadgeDrawable(
    var text: String,
    var backgroundColor: Int = Color.RED,
    private var textColor: Int = Color.WHITE,
    private var textSize: Float = 12f.dp()
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        typeface = Typeface.DEFAULT_BOLD
    }
    private val textBounds = Rect()

    override fun draw(canvas: Canvas) {
        // The smaller side sets the radius so the circle fits non-square bounds, e.g. 40x20 bounds
        // give radius 10 at the center.
        val radius = min(bounds.width(), bounds.height()) / 2f
        paint.color = backgroundColor
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)

        paint.color = textColor
        paint.textSize = textSize
        paint.getTextBounds(text, 0, text.length, textBounds)
        // The baseline sits half the text's pixel height below center, so the glyphs look
        // vertically centered, e.g. height 10 at center 20 gives baseline 25.
        val y = bounds.exactCenterY() + textBounds.height() / 2f
        // Shifting left by half the measured width centers the text horizontally.
        val x = bounds.exactCenterX() - paint.measureText(text) / 2f
        canvas.drawText(text, x, y, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
