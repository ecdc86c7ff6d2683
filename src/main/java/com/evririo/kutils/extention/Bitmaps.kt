package com.evririo.kutils.extention

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.max

/**
 * Returns a center-cropped version of this [Bitmap] so that it exactly matches the provided [width]
 * and [height]. This is similar to [android.widget.ImageView.setScaleType] with the
 * [android.widget.ImageView.ScaleType.CENTER_CROP] property but this can also be used if the
 * bitmap needs further manipulation.
 */
fun Bitmap.centerCrop(width: Int, height: Int): Bitmap {
    // Returns the same instance rather than a copy when the size already matches, so recycling the
    // result also recycles the receiver.
    if (this.width == width && this.height == height) return this

    val bmp = Bitmap.createBitmap(width, height, config)
    val canvas = Canvas(bmp)
    val matrix = Matrix()

    // Determines how much scaling we need to apply to the bitmap to make it cover the given height
    // and width such that the aspect ratio is kept the same and the fit is center cropped
    val xScale = width / this.width.toFloat()
    val yScale = height / this.height.toFloat()
    // The larger scale makes the image cover both target sides, and the overflow on the other axis
    // is cropped. Example: 200x100 into 100x100 gives scale 1.0 and left = -50.
    val scale = max(xScale, yScale)

    // Determine where the bitmap will be drawn with respect to the target bitmap
    val scaledWidth = scale * this.width
    val scaledHeight = scale * this.height
    val left = (width - scaledWidth) / 2
    val top = (height - scaledHeight) / 2

    matrix.setScale(scale, scale)
    matrix.postTranslate(left, top)
    // FILTER_BITMAP_FLAG smooths the scaled pixels instead of nearest-neighbour sampling.
    canvas.drawBitmap(this, matrix, Paint(Paint.FILTER_BITMAP_FLAG))

    return bmp
}

/** Scale the bitmap down to a maximum [maxSize] in either dimention while maintaining the aspect ratio of the bitmap */
fun Bitmap.scaledDown(maxSize: Int): Bitmap {
    // Already within bounds: the receiver itself is returned, not a copy.
    if (width <= maxSize && height <= maxSize)
        return this

    val ratio: Float = width.toFloat() / height.toFloat()
    val newWidth: Int
    val newHeight: Int
    // Square images take the else branch. Example: 1000x500 with maxSize 200 gives ratio 2, so the
    // result is 200x100. toInt() truncates the shorter side, to no less than 1 pixel.
    if (ratio > 1) {
        newWidth = maxSize
        newHeight = (newWidth / ratio).toInt().coerceAtLeast(1)
    } else {
        newHeight = maxSize
        newWidth = (newHeight * ratio).toInt().coerceAtLeast(1)
    }
    return Bitmap.createScaledBitmap(this, newWidth, newHeight, true)
}
