/*
 * Connects a ViewPager to a PageIndicator by listening to page scrolls, adapter swaps and adapter
 * data changes, and reporting the count and progress through the AttachInfo. With a
 * LoopingPagerAdapter, counts and positions are reported in terms of real items and taps are
 * mapped to a nearby pager position. attach must come before the other calls, and detach removes
 * all three registrations.
 */
package com.evririo.kutils.view.pager

import android.database.DataSetObserver
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * PageIndicator setup for ViewPager
 */
internal class ViewPagerAttachable : DataSetObserver(), PageIndicator.Attachable<ViewPager>, ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {

    private var attachInfo: PageIndicator.AttachInfo? = null
    private var viewpager: ViewPager? = null
    private var adapter: PagerAdapter? = null

    override fun attach(attachInfo: PageIndicator.AttachInfo, instance: ViewPager) {
        this.attachInfo = attachInfo
        viewpager = instance
        instance.addOnPageChangeListener(this)
        instance.addOnAdapterChangeListener(this)
        // Passing a null old adapter registers the data observer on the current adapter and
        // reports its count through onChanged.
        onAdapterChanged(instance, null, instance.adapter)
        attachInfo.setCount(count)
        // A progress of 0 places the selected circle exactly on the pager's current page.
        attachInfo.setProgress(instance.currentItem, 0f)
    }

    override fun detach() {
        // Only the observer registration is undone; the adapter field keeps its reference.
        adapter?.unregisterDataSetObserver(this)
        viewpager?.removeOnPageChangeListener(this)
        viewpager?.removeOnAdapterChangeListener(this)
        viewpager = null
        attachInfo = null
    }

    override fun moveToPosition(position: Int) {
        val adapter = adapter
        // For a looping adapter, the indicator index is mapped relative to the pager's current
        // item, with 0 used when no pager is held.
        val pagerPosition = if (adapter is LoopingPagerAdapter) {
            adapter.toNearestFakePosition(viewpager?.currentItem ?: 0, position)
        } else {
            position
        }
        viewpager?.setCurrentItem(pagerPosition)
    }

    /**
     * Looping adapters report realItemCount; with no adapter the count is 0.
     */
    private val count: Int get() = when (adapter) {
        is LoopingPagerAdapter -> (adapter as LoopingPagerAdapter).realItemCount
        else -> adapter?.count ?: 0
    }

    override fun onAdapterChanged(viewPager: ViewPager, oldAdapter: PagerAdapter?, newAdapter: PagerAdapter?) {
        oldAdapter?.unregisterDataSetObserver(this)
        newAdapter?.registerDataSetObserver(this)
        adapter = newAdapter
        onChanged()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val adapter = adapter
        if (adapter is LoopingPagerAdapter) {
            val realPosition = adapter.getRealPosition(position)
            // Beyond 1% forward scroll on the last real item, the selected circle jumps instead of
            // sliding. Example: with 4 items, real position 3 and an offset of 0.7, progress
            // becomes item 0 at rest; an offset of 0.3 keeps it on item 3.
            if (realPosition == count - 1 && positionOffset > .01f) {
                // jump straight to the first or last item while animating, or the indicator would
                // move past the last item while animating to the (looping) first item.
                val targetPosition = if (positionOffset > .5f) 0 else count - 1
                attachInfo?.setProgress(targetPosition, 0f)
            } else {
                attachInfo?.setProgress(realPosition, positionOffset)
            }
        } else {
            attachInfo?.setProgress(position, positionOffset)
        }
    }

    /**
     * Reached from adapter data-set notifications and from onAdapterChanged, so the count stays
     * current.
     */
    override fun onChanged() {
        attachInfo?.setCount(count)
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageSelected(position: Int) {}
}
