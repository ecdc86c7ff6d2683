/*
 * Shows gallery images in a looping pager. Each page position maps to a gallery item by modulo of
 * the item count. Image views are reused through a small pool, and their images load
 * asynchronously.
 */
package com.evririo.projects.page.news

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.util.Pools
import com.evririo.kutils.view.pager.LoopingPagerAdapter
import com.evririo.projects.data.AppData
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.view.gallery.GalleryItem
import com.bumptech.glide.Glide

/**
 * Adapter for carousel. Asynchronously loads images.
 * @param data gallery items whose images are shown
 */
class CarouselAdapter(private val data: List<GalleryItem>) : LoopingPagerAdapter() {

    init {
        // Set in init, before any page is created; with an empty list the modulo in
        // instantiateItem would divide by zero and throw.
        realItemCount = data.size
    }

    /**
     * Keeps up to five released views; releases beyond that are dropped.
     */
    private val viewPool = Pools.SimplePool<ImageView>(5)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Positions run past the list size for looping; e.g. with 3 items, position 7 shows item
        // 1.
        val item = data[position % realItemCount]

        val imageView = viewPool.acquire()?.also {
            // A pooled view is emptied so its previous image does not show while the new one
            // loads.
            it.setImageDrawable(null)
        } ?: ImageView(container.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        imageView.setImageAsync(AppData.getFilePath(item.file))
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        if (obj is ImageView) {
            // Glide's load into the view is cancelled before the view goes back to the pool.
            Glide.with(view).clear(view)
            try {
                // SimplePool throws IllegalStateException if the view is already in the pool; that
                // case is ignored.
                viewPool.release(obj)
            } catch (e: IllegalStateException) {
                /* do nothing */
            }
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

}
