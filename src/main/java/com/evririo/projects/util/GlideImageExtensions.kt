package com.evririo.projects.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.evririo.projects.view.RoundedImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File

/**
 * Loads an image from a URL asynchronously with optional customizations.
 * If the source is not valid, the fallback of [options] is shown and [listener] gets a null bitmap.
 *
 * @param url The URL or file path of the image to be loaded.
 * @param options Optional `RequestOptions` to configure Glide behavior, such as placeholder and format.
 * @param listener Optional listener to handle loading events or errors.
 */
fun ImageView.setImageAsync(
    url: String,
    options: RequestOptions? = null,
    listener: ((view: ImageView, resource: Bitmap?) -> Unit)? = null
) {
    // Empty strings and local paths that are not existing files never reach Glide.
    if (!checkIsValidSource(url)) {
        // A fallback drawable wins over fallbackId. With null options the view keeps its current
        // image.
        val fallbackDrawable = options?.fallbackDrawable
        if (fallbackDrawable != null) {
            setImageDrawable(fallbackDrawable)
        } else if (options != null) {
            setImageResource(options.fallbackId)
        }
        // Called synchronously, with a null bitmap.
        listener?.invoke(this, null)
        return
    }
    // Defaults apply only when no options are given; caller options are used as they are.
    val defaultOptions = options ?: RequestOptions().apply {
        format(DecodeFormat.PREFER_ARGB_8888) // Default format
        if (!isDiskCacheStrategySet) diskCacheStrategy(DiskCacheStrategy.ALL)
    }
    // RoundedImageView gets a non-hardware bitmap config.
    if (this is RoundedImageView) {
        defaultOptions.disallowHardwareConfig()
    }
    Glide.with(this)
        .load(url)
        .apply(defaultOptions)
        .listener(WrappedListener(this, listener))
        .into(this)
}

/**
 * Loads an image from a URL asynchronously with a placeholder and fallback resource.
 *
 * @param url The URL or file path of the image to be loaded.
 * @param placeholderId Resource ID of the placeholder.
 * @param fallbackResId Resource ID of the fallback image.
 * @param listener Optional listener to handle loading events or errors.
 */
fun ImageView.setImageAsync(
    url: String,
    @DrawableRes placeholderId: Int, @DrawableRes fallbackResId: Int,
    listener: ((view: ImageView, resource: Bitmap?) -> Unit)? = null
) {
    // The placeholder shows while loading, and the fallback only when the source is rejected.
    setImageAsync(
        url, RequestOptions().placeholder(placeholderId).fallback(fallbackResId),
        listener
    )
}

/**
 * Loads an image from a URL asynchronously with a placeholder and fallback drawable.
 *
 * @param url The URL or file path of the image to be loaded.
 * @param placeholder Drawable to display during loading.
 * @param fallback Drawable to display when there is no source to load.
 * @param listener Optional listener to handle loading events or errors.
 */
fun ImageView.setImageAsync(
    url: String,
    placeholder: Drawable?, fallback: Drawable?,
    listener: ((view: ImageView, resource: Bitmap?) -> Unit)?
) {
    setImageAsync(
        url, RequestOptions().placeholder(placeholder).fallback(fallback),
        listener
    )
}

/**
 * Validates if the provided source is a valid image path or URL.
 *
 * @param source The image source to validate.
 * @return `true` if the source is valid, otherwise `false`.
 */
private fun checkIsValidSource(source: String): Boolean {
    // No scheme or a "file" scheme must name an existing regular file, so "/x/a.jpg" is checked on
    // disk and a directory fails. Any other scheme, such as http or content, is accepted without a
    // check.
    if (source.isEmpty()) return false
    val uri = Uri.parse(source)
    if (uri.scheme.isNullOrEmpty() || uri.scheme == "file") {
        // Check if it's a valid file path
        return File(uri.path).isFile
    }
    return true
}
