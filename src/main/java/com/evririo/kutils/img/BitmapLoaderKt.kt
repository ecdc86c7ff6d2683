@file:JvmName("BitmapLoaderKt")

package com.evririo.kutils.img

import android.graphics.BitmapFactory

fun BitmapFactory.Options.calculateInSampleSize(reqWidth: Int, reqHeight: Int): Int {
    val height = this.outHeight
    val width = this.outWidth
    var inSampleSize = 1
    if (height > reqHeight || width > reqWidth) {
        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2
        // Doubles the power-of-two factor while both halved sides still exceed the request, so the
        // decode never goes below the requested size. Example: 4000x3000 with a 500x500 request
        // gives 4, which decodes 1000x750.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2
        }
    }
    this@calculateInSampleSize.inSampleSize = inSampleSize
    return inSampleSize
}
