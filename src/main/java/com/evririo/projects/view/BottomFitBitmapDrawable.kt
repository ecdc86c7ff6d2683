/*
 * Draws a bitmap scaled so its width matches the drawable's bounds and shifted up so the bitmap's
 * bottom edge lines up with the bottom of the bounds, cropping any excess from the top.
 * onBoundsChange marks the matrix for rebuilding, and draw rebuilds it through setupMatrix before
 * drawing; alpha and color filter go straight to the shared paint.
 */
package com.evririo.projects.view

import android.annotation.TargetApi
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build

class BottomFitBitmapDrawable(res: Resources, private val bitmap: Bitmap) : Drawable() {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val matrix = Matrix()
    private var boundsDirty = true

    /**
     * Example: bounds of 1080x600 with a 540x400 bitmap give a scale of 2 and a scaled height of
     * 800, so dy is -200 and the top 200 pixels fall outside the bounds.
     */
    fun setupMatrix() {
        val width = bounds.width()
        val height = bounds.height()
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        val scale = width.toFloat() / bitmapWidth.toFloat()
        val dy = -(bitmapHeight * scale - height)

        matrix.reset()
        matrix.setScale(scale, scale)
        matrix.postTranslate(0f, dy)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        boundsDirty = true
    }

    override fun draw(canvas: Canvas) {
        if (boundsDirty) {
            setupMatrix()
        }

        canvas.drawBitmap(bitmap, matrix, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun getOutline(outline: Outline) {
        val hasTransparent = bitmap.hasAlpha() || opacity < 255
        outline.setRect(bounds)
        outline.alpha = if (hasTransparent) 0.0f else 1.0f
    }
}
