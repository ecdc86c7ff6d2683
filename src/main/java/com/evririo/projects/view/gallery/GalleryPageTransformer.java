/*
 * Animates pager pages: a page sliding off to the left grows toward maxScale while shifting right
 * by half its growth, and a page coming in from the right shrinks, fades past the halfway mark and
 * has the pager's slide cancelled, so it stays put beneath the outgoing page.
 */
package com.evririo.projects.view.gallery;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class GalleryPageTransformer implements ViewPager.PageTransformer {
    private final float maxScale;

    public GalleryPageTransformer() {
        this(1.3f);
    }

    public GalleryPageTransformer(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void transformPage(View page, float position) {
        float density = page.getResources().getDisplayMetrics().density;
        float positionComp = Math.abs(position);
        float scale;
        float alpha = 1f;
        float translation;

        if (position < 0) {
            // With maxScale 1.3 at position -0.5, scale is 1.15 and the translation ends as +0.075
            // times the width.
            scale = 1 + ((maxScale - 1) * positionComp);
            // Negated here, as the shared negation below turns it back to the right.
            translation = -(page.getWidth() * (scale - 1)) / 2;
        } else {
            scale = 1 - ((maxScale - 1) * positionComp);
            // Alpha stays 1 up to offset 0.5, then falls to 0 at offset 1; for example, 0.75 gives
            // 0.5.
            alpha = 1 - (Math.max(0f, positionComp - 0.5f) * 2);
            translation = positionComp * page.getWidth();
        }

        translation = -translation;

        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(alpha);
        page.setTranslationX(translation);
    }
}
