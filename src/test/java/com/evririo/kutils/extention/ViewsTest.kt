/*
 * Tests the ViewPager.smoothScroll extension on a three-page pager placed in a started activity.
 * Each call scrolls one step, forward or backward, then lets Robolectric's main looper run long
 * enough for the animation to finish and returns the page reached; the run checks both directions
 * and that scrolling stops at the first and last pages.
 */
package com.evririo.kutils.extention

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    @Test
    fun smoothScrollMovesOnePageEachWayWithinThePages() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = ViewPager(activity)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int) = View(activity).also(container::addView)
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        activity.setContentView(pager)
        fun scroll(backward: Boolean): Int {
            pager.smoothScroll(backward, 300, LinearInterpolator())
            // Two seconds of looper time is well beyond the 300 passed as the duration, so the
            // scroll has ended before currentItem is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            return pager.currentItem
        }
        // Lets the pager lay out and create its pages before the first scroll.
        shadowOf(Looper.getMainLooper()).idle()

        // Pages are 0 to 2: two forward steps reach 2 and a third stays there; backward steps
        // reach 1 and 0, then stay at 0.
        assertEquals(listOf(1, 2, 2, 1, 0, 0), listOf(false, false, false, true, true, true).map(::scroll))
    }
}
