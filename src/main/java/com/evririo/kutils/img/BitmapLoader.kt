/*
 * Decodes an image from a content Uri at reduced size in two passes: a bounds-only decode fills
 * outWidth and outHeight, calculateInSampleSize turns them into a power-of-two factor on the same
 * options, and a second decode reads the pixels.
 */
package com.evririo.kutils.img

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.evririo.kutils.extention.centerCrop

object BitmapLoader {

    /**
     * Opens the Uri twice because the first decode consumes its stream.
     */
    fun sampled(context: Context, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        }
        // Zero bounds mean the stream failed to open or decode, so null is returned.
        if (options.outWidth == 0 || options.outHeight == 0) return null
        options.inJustDecodeBounds = false
        // Used for its side effect of storing inSampleSize on options.
        options.calculateInSampleSize(reqWidth, reqHeight)
        return context.contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        }
    }

    fun centerCropped(context: Context, uri: Uri, width: Int, height: Int): Bitmap? {
        val bitmap = sampled(context, uri, width, height)
        return bitmap?.centerCrop(width, height)
    }

}

fun BitmapFactory.Options.calculateInSampleSize(reqWidth: Int, reqHeight: Int): Int {
    val height = this.outHeight
    val width = this.outWidth
    var inSampleSize = 1
    if (height > reqHeight || width > reqWidth) {
        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2
        // Example: 4000x3000 requested at 1000x750 gives halves 2000x1500; factor 2 passes, then
        // 1000 is not above 1000, so decoding yields 2000x1500.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2
        }
    }
    this@calculateInSampleSize.inSampleSize = inSampleSize
    return inSampleSize
}
