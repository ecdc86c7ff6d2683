/*
 * Adapts an optional callback taking the ImageView and a Bitmap to Glide's RequestListener,
 * passing the loaded bitmap on success and null on failure.
 */
package com.evririo.projects.util

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Wraps a listener for Glide
 */
internal class WrappedListener(
        private val view: ImageView,
        private val listener: ((ImageView, Bitmap?) -> Unit)?
) : RequestListener<Drawable> {

    override fun onResourceReady(drawable: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        var bitmap: Bitmap? = null
        // Only a BitmapDrawable yields a bitmap; any other drawable type reaches the listener as
        // null, the same as a failure.
        if (drawable is BitmapDrawable) bitmap = drawable.bitmap

        listener?.invoke(view, bitmap)
        // Returning false lets Glide go on to deliver the drawable to the target as usual.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        listener?.invoke(view, null)
        return false
    }
}
