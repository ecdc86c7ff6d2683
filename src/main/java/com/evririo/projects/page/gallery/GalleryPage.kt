/*
 * Shows a full-screen, swipeable image gallery built from a JSON list of entries with "file" and
 * "title" fields, taken from an "images" argument or from the page's own data. resolveData puts
 * the argument array under the "data" key, and onViewCreated maps each entry to a GalleryItem and
 * hands the list to GalleryView. Zoom changes switch the system bars between immersive and normal
 * layout, and a zoom is undone on back press before the page may close. galleryView is created in
 * onCreateView, so every later override depends on that having run.
 */
package com.evririo.projects.page.gallery

import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.evririo.kutils.extention.updatePadding
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.view.gallery.GalleryItem
import com.evririo.projects.view.gallery.GalleryView

class GalleryPage : BasePage() {
    private lateinit var galleryView: GalleryView

    override var hideToolbar = true
    override var hideBottomBar = true
    override var requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

    /**
     * A JSON array string in the "images" argument is wrapped as {"data": [...]}, the same shape
     * onViewCreated reads, so both sources use one parsing path.
     */
    override fun resolveData(): KJsonObject? {
        arguments?.getString("images")?.let {
            return KJsonObject("data" to KJsonArray(it))
        }
        return super.resolveData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View {
        galleryView = GalleryView(requireContext())
        return galleryView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        data?.let { data ->
            val dataArr = data.getArray("data").objects().map {
                GalleryItem(it.optString("file"), it.optString("title"))
            }
            galleryView.setData(dataArr)
            // Zooming in hides the status and navigation bars, and zooming out restores the
            // layout-only flags.
            galleryView.setOnZoomChangeListener { zoomedIn ->
                setFullscreen(zoomedIn)
            }
        }
        // Bundle.getInt returns 0 for a missing key, so the key check leaves the pager's own
        // starting item alone when no index is given. It runs after setData so the pager already
        // has items to select.
        if (arguments?.containsKey("startIndex") == true) {
            galleryView.galleryPager.currentItem = arguments!!.getInt("startIndex")
        }
    }

    /**
     * The page starts with content laid out behind the system bars while the bars stay visible.
     */
    override fun setupWindowFlags(window: Window) {
		setFullscreen(false)
	}

	/**
	 * Set fullscreen status
	 *
	 * @param fullscreen is fullscreen or not
	 */
	private fun setFullscreen(fullscreen: Boolean) {
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19, so older devices keep their default
		// system UI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			val flag = if (fullscreen) {
				(View.SYSTEM_UI_FLAG_LOW_PROFILE
						or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						or View.SYSTEM_UI_FLAG_FULLSCREEN
						or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
			} else {
				(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
			}
			val decorView = requireActivity().window.decorView
			decorView.systemUiVisibility = flag
		}
	}

    /**
     * The layout flags let content extend under the system bars, so the insets pad the toolbar on
     * top and the bottom layout at the bottom.
     */
    override fun applyWindowInsets(insets: Rect) {
        galleryView.toolbar.updatePadding(left = insets.left, top = insets.top, right = insets.right)
        galleryView.bottomLayout.updatePadding(left = insets.left, right = insets.right, bottom = insets.bottom)
    }

    /**
     * Returning true consumes the press, so the first back press only resets the zoom and the next
     * one is left to the caller.
     */
    override fun onBackPressed(): Boolean {
        if(galleryView.isZoomed) {
            galleryView.resetZoom()
            return true
        }
        return false
    }

    override fun getPreferredTransition() = PageFadeTransition()

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
