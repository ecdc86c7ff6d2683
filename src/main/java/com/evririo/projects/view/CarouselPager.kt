/*
 * A ViewPager that can page forward on its own on a timer, using a posted runnable that scrolls to
 * the next page. The page-change listener ties the timer to scrolling: a drag cancels the pending
 * runnable and a return to idle posts it again, so while auto-paging is on, each settled scroll
 * schedules the next one. startAutoPaging and stopAutoPaging toggle the flag that the listener
 * checks.
 */
package com.evririo.projects.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.EasingInterpolator
import com.evririo.kutils.extention.smoothScroll
import com.evririo.kutils.view.pager.LoopingPagerAdapter

class CarouselPager(
    context: Context,
    attributeSet: AttributeSet?
) : ViewPager(context, attributeSet) {

    private var pageInterval: Long = 0
    private var isAutoPaging = false

    private val pageRunnable = Runnable { moveToNext() }

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        if (isAutoPaging)
                            resumeAutoPaging()
                    }
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        if (isAutoPaging)
                            pauseAutoPaging()
                    }
                    else -> Unit
                }
            }

            override fun onPageSelected(position: Int) {
            }
        })
    }

    private fun moveToNext() {
        val interpolator = EasingInterpolator(EasingInterpolator.EaseCurve.QUART, EasingInterpolator.EaseType.IN_OUT)

        smoothScroll(false, 1000, interpolator)
    }

    fun startAutoPaging(intervalTime: Int) {
        pageInterval = intervalTime.toLong()
        isAutoPaging = true
        resumeAutoPaging()
    }

    fun stopAutoPaging() {
        isAutoPaging = false
        pauseAutoPaging()
    }

    /**
     * Removing the runnable first keeps at most one pending at a time; an interval of zero or less
     * posts nothing, so paging stays paused.
     */
    private fun resumeAutoPaging() {
        removeCallbacks(pageRunnable)
        if (pageInterval > 0)
            postDelayed(pageRunnable, pageInterval)
    }

    private fun pauseAutoPaging() {
        removeCallbacks(pageRunnable)
    }

    /**
     * Null is let through to clear the adapter, and any other adapter that is not a
     * LoopingPagerAdapter throws.
     */
    override fun setAdapter(adapter: PagerAdapter?) {
        if (adapter != null && adapter !is LoopingPagerAdapter)
            throw IllegalArgumentException("Adapter should be instance of LoopingPagerAdapter")
        super.setAdapter(adapter)
    }
}
