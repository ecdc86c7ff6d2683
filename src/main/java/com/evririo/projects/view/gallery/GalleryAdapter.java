/*
 * Supplies a ViewPager with one zoomable TouchImageView per GalleryItem, loading each image
 * asynchronously from a remote http address or from a path resolved through AppData. When a bitmap
 * arrives, the load callback sets the page's maximum zoom from the ratio of bitmap size to view
 * size. Each page view is its own key object, and its id equals its position, which the hosting
 * view uses to find a page's zoom.
 */
package com.evririo.projects.view.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.evririo.projects.data.AppData;
import com.evririo.projects.util.GlideImageExtensionsKt;
import com.evririo.projects.vanoord.R;
import com.evririo.projects.view.LoadingBarsDrawable;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class GalleryAdapter extends PagerAdapter {

    private List<GalleryItem> list;
    private Drawable loadingDrawable;
    private TouchImageView.OnTouchImageViewListener touchImageListener;

    public GalleryAdapter() {
        this(Collections.<GalleryItem>emptyList());
    }

    public GalleryAdapter(List<GalleryItem> list) {
        this.list = list;
    }

    public GalleryItem getItem(int pos){
        return list.get(pos);
    }

    public void setData(List<GalleryItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setTouchImageListener(TouchImageView.OnTouchImageViewListener touchImageListener) {
        this.touchImageListener = touchImageListener;
    }

    /**
     * Runs after each load, and a null bitmap or a plain ImageView leaves the view unchanged. Max
     * zoom is four times the larger bitmap-to-view ratio, but never below 3: a 2000x1000 bitmap in
     * a 1000x1000 view gives max(2, 1) * 4 = 8, while a 500x500 bitmap there gives 2, which is
     * raised to 3.
     */
    public void onLoadImageResult(ImageView view, Bitmap bmp){
        if(bmp != null && view instanceof TouchImageView){
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            float maxzoom = Math.max( ((float)bmp.getWidth())/view.getMeasuredWidth(),
                    ((float)bmp.getHeight())/view.getMeasuredHeight()) * 4;
            maxzoom = Math.max(3f, maxzoom);
            ((TouchImageView) view).setMaxZoom(maxzoom);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object instantiateItem(ViewGroup pager, final int position) {

        // The placeholder is created once, on the first page, and then shared by every later page.
        if(loadingDrawable == null){
            loadingDrawable = new LoadingBarsDrawable(pager.getResources());
        }

        TouchImageView imageView = new TouchImageView(pager.getContext());
        imageView.setOnTouchImageViewListener(touchImageListener);
        // The id equals the position, so the hosting view can look up a page's zoom with
        // findViewById(position).
        imageView.setId(position);
        // Starts centered without upscaling; onLoadImageResult switches to FIT_CENTER once the
        // bitmap is known.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Function2<ImageView, Bitmap, Unit> callback = new Function2<ImageView, Bitmap, Unit>() {
            @Override
            public Unit invoke(ImageView imageView1, Bitmap bitmap) {
                onLoadImageResult(imageView1, bitmap);
                return Unit.INSTANCE;
            }
        };

        String file = list.get(position).getFile();
        Drawable error = ContextCompat.getDrawable(pager.getContext(), R.drawable.ic_no_connection);

        // Addresses starting with http go to the loader as they are; anything else is first
        // resolved to a path by AppData.
        if(file.startsWith("http")){
            GlideImageExtensionsKt.setImageAsync(imageView,file ,
                    loadingDrawable,
                    error,
                    callback);
        }
        else{
            GlideImageExtensionsKt.setImageAsync(imageView, AppData.INSTANCE.getFilePath(file, true),
                    loadingDrawable,
                    error,
                    callback);
        }

        // The view is both added to the pager and returned as the key object that isViewFromObject
        // compares by identity.
        pager.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object view) {
        pager.removeView((View)view);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = list.get(position).getTitle();
        // A null title becomes an empty string, which the title switcher shows as an invisible
        // title.
        return title == null ? "" : title;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages already created keep their views after notifyDataSetChanged instead of being
        // rebuilt.
        return POSITION_UNCHANGED;
    }
}
