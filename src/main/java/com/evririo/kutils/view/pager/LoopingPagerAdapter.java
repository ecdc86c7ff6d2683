/*
 * Lets a ViewPager scroll endlessly over a few real pages: with two or more items it reports
 * Integer.MAX_VALUE pages and folds each virtual position back to a real one by modulo.
 */
package com.evririo.kutils.view.pager;

import androidx.viewpager.widget.PagerAdapter;

public abstract class LoopingPagerAdapter extends PagerAdapter {
    private int realItemCount;

    public void setRealItemCount(int realItemCount) {
        this.realItemCount = realItemCount;
    }

    public int getRealItemCount() {
        return realItemCount;
    }

    public int toNearestFakePosition(int nearestRealPositionToCurrentFake, int realPosition) {
        // Keeps the current block of real pages, so with 5 items, 5003 and real position 2 give
        // 5000 + 2 = 5002.
        return (nearestRealPositionToCurrentFake / realItemCount) * realItemCount + realPosition;
    }

    public int getRealPosition(int position) {
        return realItemCount == 0 ? 0 : position % realItemCount;
    }

    public int getStartPosition() {
        // A multiple of the count maps to real page 0 and leaves about a thousand rounds to scroll
        // backwards, so 4 items start at 4000.
        return realItemCount < 2 ? 0 : realItemCount * 1000;
    }

    @Override
    public int getCount() {
        if (getRealItemCount() == 0 || getRealItemCount() == 1)
            return getRealItemCount();
        else
            return Integer.MAX_VALUE;
    }
}
