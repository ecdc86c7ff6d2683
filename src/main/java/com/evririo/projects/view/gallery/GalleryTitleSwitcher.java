/*
 * Cross-fades page titles between two TextViews while a ViewPager scrolls: one view holds the
 * selected page's title and the other gets the neighbouring title, with alpha and horizontal
 * offset following the scroll offset. focusTitle flips on every selection, so the view that faded
 * in becomes the one that fades out next.
 */
package com.evririo.projects.view.gallery;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class GalleryTitleSwitcher implements ViewPager.OnPageChangeListener {
    private final PagerAdapter adapter;
    private final TextView title1;
    private final TextView title2;
    private final float maxTranslate;

    //1 -> title 1 has focus, 2 -> title 2 has focus
    private int focusTitle = 1;

    private int currentPage; //previous page already set

    public GalleryTitleSwitcher(PagerAdapter adapter, TextView title1, TextView title2) {
        this.adapter = adapter;
        this.title1 = title1;
        this.title2 = title2;
        // 16dp maximum slide; at density 2 this is 32px, so positionOffset = 0.5 moves the titles 16px.
        maxTranslate = title1.getResources().getDisplayMetrics().density * 16;

        //hardware layer for alpha to make sure we always get smooth animation
        title1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        title2.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        TextView out = focusTitle == 1 ? title1 : title2;
        TextView in = focusTitle != 1 ? title1 : title2;
        float translate = maxTranslate * positionOffset;


        // position equals currentPage when dragging toward the next page; otherwise the previous
        // page is partly visible. Going forward at offset 0.25, out has alpha 0.75 and in has
        // 0.25.
        if(position == currentPage) {

            if(position < adapter.getCount()-1){
                setText(in, adapter.getPageTitle(position + 1));
            }

            out.setAlpha(1-positionOffset);
            in.setAlpha(positionOffset);
            out.setTranslationX(-translate);
            in.setTranslationX(maxTranslate - translate);

        }
        else{
            // When dragging back, the incoming view shows the previous page's title and is fully
            // visible at offset 0.
            setText(in, adapter.getPageTitle(position));
            out.setAlpha(positionOffset);
            in.setAlpha(1-positionOffset);
            out.setTranslationX(maxTranslate-translate);
            in.setTranslationX(-translate);
        }

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;

        // Toggling before setting the text makes the view that was fading in the focused one.
        focusTitle = focusTitle == 1 ? 2 : 1;

        TextView title = focusTitle == 1 ? title1 : title2;
        CharSequence titleText = adapter.getPageTitle(position);
        setText(title, titleText);

    }

    private void setText(TextView tv, CharSequence titleText) {
        // Text is replaced only when it differs, and the scroll reset stops a long scrollable
        // title from opening part way down.
        if(tv.getText() == null || !tv.getText().equals(titleText)) {
            tv.setText(titleText);
            tv.scrollTo(0, 0);
        }

        // INVISIBLE rather than GONE keeps the layout space of an empty title.
        int visibilty = (TextUtils.isEmpty(titleText)) ? View.INVISIBLE : View.VISIBLE;
        if(visibilty != tv.getVisibility()) {
            tv.setVisibility(visibilty);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
