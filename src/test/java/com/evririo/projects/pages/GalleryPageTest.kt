/*
 * Checks the gallery page: swiping the pager moves to the next photo and its title, a two-finger
 * spread zooms the image, and zooming hides the toolbar and puts the window into immersive
 * fullscreen. It also checks that back first resets the zoom and only the next back leaves the
 * gallery. Two titles cross-fade, so the shown title is the one with alpha above one half. The
 * pinch is synthesised as a full pointer sequence so that the view's own gesture handling does the
 * zooming.
 */
package com.evririo.projects.pages

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.gallery.TouchImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GalleryPageTest : ContentTest() {
    @Test
    fun galleryPagesWithTitlesAndZoomsByPinching() {
        openHarbourEast()
        tap("Photos")
        assertEquals("Morning", title())
        val pager = view<ViewPager>(R.id.gallery_viewpager)
        // Dragging left by 80 percent of the pager's width moves it one page forward, from item 0
        // to item 1.
        drag(pager, -pager.width * 0.8f, 0f)
        host.settle(800)
        assertEquals(1, pager.currentItem)
        assertEquals("Afternoon", title())

        // Two fingers spread over the image zoom in, and the bars give way to it.
        val image = find(pager) { it is TouchImageView && it.id == 1 } as TouchImageView
        pinch(image)
        assertTrue(image.currentZoom > 1f)
        assertEquals(View.GONE, view<View>(R.id.gallery_toolbar).visibility)
        // Zooming sets both the sticky immersive flag and the fullscreen flag on the decor view.
        assertNotEquals(0, host.top().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        assertNotEquals(0, host.top().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        // Back first zooms out, then leaves the gallery.
        back()
        // The first back only brings the zoom back to 1, within 0.01, and shows the toolbar again.
        // The second back leaves the gallery for the news item.
        assertEquals(1f, image.currentZoom, 0.01f)
        assertEquals(View.VISIBLE, view<View>(R.id.gallery_toolbar).visibility)
        back()
        assertTrue(host.texts().contains("Work started"))
    }

    /** Of the two titles that cross-fade, the one that shows. */
    private fun title() = listOf(R.id.gallery_title_1, R.id.gallery_title_2).map { view<TextView>(it) }.single { it.alpha > 0.5f }.text.toString()

    /**
     * Builds a spread of two fingers centred on the view. For finger 0, (it * 2 - 1) is -1 and for
     * finger 1 it is +1, so the fingers sit at centre ± spread. Spread starts at 100, which puts
     * them 200 px apart, and step 12 gives 100 + 12 * 40 = 580, which puts them 1160 px apart.
     * Events are stamped 20 ms apart from one shared down time.
     */
    private fun pinch(view: View) {
        val start = SystemClock.uptimeMillis()
        val fingers = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, count: Int, spread: Float, step: Int) = MotionEvent.obtain(start, start + step * 20L, action, count, fingers,
            Array(2) { MotionEvent.PointerCoords().apply { x = view.width / 2f + (it * 2 - 1) * spread; y = view.height / 2f; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        // Shifting 1 into the pointer index bits makes POINTER_DOWN and POINTER_UP refer to the
        // second finger, index 1.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // Only the first finger is down, so the count is 1 and the second coordinate entry is
        // ignored.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 100f, 0))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, 2, 100f, 1))
        for (step in 2..12) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, 100f + step * 40, step))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, 2, 580f, 13))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 580f, 14))
        // Lets the zoom and the hiding of the bars finish before the caller checks them.
        host.settle(800)
    }
}
