/*
 * A full-screen gallery container that inflates its layout, connects a ViewPager to a
 * GalleryAdapter, the page transformer and a title switcher, and handles the share and back
 * buttons. Zoom state comes from each TouchImageView's move callback and from page selection into
 * recalculateCurrentZoom. That method hides the toolbar and bottom bar while the current page is
 * zoomed in and notifies an optional listener. setData fills the pager and rebuilds the title
 * switcher so the titles match the new list.
 */
package com.evririo.projects.view.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.evririo.kutils.extention.ViewsKt;
import com.evririo.projects.data.AppData;
import com.evririo.projects.page.NavigationHelper;
import com.evririo.projects.vanoord.R;

import java.io.File;
import java.util.List;

public class GalleryView extends FrameLayout {

    private ViewPager galleryPager;
    private GalleryAdapter adapter;
    private TextView title1;
    private TextView title2;
    private boolean isZoomed = false;
    private GalleryTitleSwitcher listener;
    private ViewGroup toolbar;
    private ViewGroup bottomBar;

    private ImageView shareBtn;


    private OnZoomedInChangedListener zoomChangeListener;


    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_galleryview, this);

        // Called directly so that the children attached by inflate are looked up and wired as soon
        // as the constructor ends.
        onFinishInflate();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        galleryPager = findViewById(R.id.gallery_viewpager);

        title1 = findViewById(R.id.gallery_title_1);
        title2 = findViewById(R.id.gallery_title_2);
        toolbar = findViewById(R.id.gallery_toolbar);
        bottomBar = findViewById(R.id.gallery_bottom_layout);

        // Keeps one page on each side, so the pager holds at most three TouchImageViews.
        galleryPager.setOffscreenPageLimit(1);

        // Reverse drawing order draws the incoming right page beneath the outgoing one, which
        // matches the transformer's effect of a page emerging from behind.
        galleryPager.setPageTransformer(true, new GalleryPageTransformer(), View.LAYER_TYPE_HARDWARE);

        galleryPager.addOnPageChangeListener(new ZoomResetListener());
        galleryPager.setBackgroundColor(Color.BLACK);
        adapter = new GalleryAdapter();
        galleryPager.setAdapter(adapter);

        //enable scrolling for the titles
        title1.setMovementMethod(ScrollingMovementMethod.getInstance());
        title2.setMovementMethod(ScrollingMovementMethod.getInstance());

        adapter.setTouchImageListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove(TouchImageView touchImageView) {
                // The adapter sets each page's id to its position, so this id identifies the page
                // whose zoom changed.
                recalculateCurrentZoom(touchImageView.getId());
            }
        });

        shareBtn = findViewById(R.id.gallery_share_button);
        shareBtn.setVisibility(View.GONE);

        shareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryItem shareItem = adapter.getItem(galleryPager.getCurrentItem());
                shareItem(shareItem);

            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is forwarded only when the view is hosted directly by an Activity; any
                // other context ignores the tap.
                if(getContext() instanceof Activity){
                    ((Activity)getContext()).onBackPressed();
                }
            }
        });
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Titles are capped at 30% of the height left for children, for example 600px of 2000px
        // when nothing is used yet; the cap is set before delegating so it applies when this child
        // is measured.
        int height = getSize(parentHeightMeasureSpec) - heightUsed;
        title1.setMaxHeight((int) (0.3f * height));
        title2.setMaxHeight((int) (0.3f * height));
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    private int getSize(int mSpecs) {
        int mode = MeasureSpec.getMode(mSpecs);
        // An UNSPECIFIED spec carries no usable size, so the screen height is used instead.
        if (mode == MeasureSpec.UNSPECIFIED) {
            return getResources().getDisplayMetrics().heightPixels;
        } else {
            return MeasureSpec.getSize(mSpecs);
        }
    }

    public ViewPager getGalleryPager() {
        return galleryPager;
    }

    public GalleryAdapter getAdapter() {
        return adapter;
    }

    public ViewGroup getToolbar(){
        return toolbar;
    }

    public ViewGroup getBottomLayout(){
        return bottomBar;
    }

    public boolean isZoomed(){
        return isZoomed;
    }

    public void setOnZoomChangeListener(OnZoomedInChangedListener zoomChangeListener){
        this.zoomChangeListener = zoomChangeListener;
    }

    public void setData(List<GalleryItem> data){
        adapter.setData(data);

        // The previous switcher is removed so only one switcher writes to the title views, and the
        // new one starts with fresh focus and page state.
        if(listener != null){
            galleryPager.removeOnPageChangeListener(listener);
        }

        listener = new GalleryTitleSwitcher(adapter, title1, title2);
        galleryPager.addOnPageChangeListener(listener);

        //make sure the titles are up to date with the adapter
        listener.onPageSelected(galleryPager.getCurrentItem());
    }


    public void resetZoom(){
        // Animates every loaded page back to zoom 1, not just the current one.
        for(int i=0; i< galleryPager.getChildCount(); i++){
            View view = galleryPager.getChildAt(i);
            if(view instanceof TouchImageView){
                ((TouchImageView) view).animateZoom(1f);
            }
        }
    }

    private void recalculateCurrentZoom(int id){
        View child = galleryPager.findViewById(id);
        // A missing child or one that can't zoom counts as zoom 1, so it is treated as not zoomed.
        float zoom = 1f;
        if(child instanceof TouchImageView){
            zoom = ((TouchImageView)child).getCurrentZoom();
        }
        setIsZoomed(zoom > 1f);
    }

    private void setIsZoomed(boolean isZoomedIn) {
        // Acts only on a change, so repeated move events don't restart the 300 ms bar animation or
        // repeat the callback.
        if(isZoomedIn != isZoomed){
            isZoomed = isZoomedIn;
            int vis = isZoomed ? GONE : VISIBLE;
            ViewsKt.animateVisibility(toolbar,vis, 300);
            ViewsKt.animateVisibility(bottomBar,vis, 300);
            if(zoomChangeListener!=null){
                zoomChangeListener.onZoomedInChanged(isZoomedIn);
            }

        }
    }

    public void shareItem(GalleryItem item) {
        // A non-empty title becomes the shared text and, with the FW: prefix, the subject.
        boolean hasSubject = item.getTitle() != null && !item.getTitle().isEmpty();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(hasSubject) {
            intent.putExtra(Intent.EXTRA_TEXT, item.getTitle());
            intent.putExtra(Intent.EXTRA_SUBJECT, "FW: " + item.getTitle());
        }

        String filePath =  AppData.INSTANCE.getFilePath(item.getFile(), true);

        // Remote images go to NavigationHelper with the URL's last path segment as the file name,
        // or an empty name when the URL has none.
        if(filePath.startsWith("http")){
            Uri uri = Uri.parse(filePath);
            String lastPathSegment = uri.getLastPathSegment() != null? uri.getLastPathSegment() : "";
            NavigationHelper.INSTANCE.downloadAndShareFile(getContext(), intent, uri, lastPathSegment);

        }else {
            File imagePath = new File(filePath);

            // The FileProvider authority is the app's package name; getUriForFile throws
            // IllegalArgumentException if the file lies outside the provider's configured paths.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName(), imagePath));

            Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share_with));
            getContext().startActivity(chooser);
        }
    }

    public interface OnZoomedInChangedListener{
        void onZoomedInChanged(boolean isZoomedIn);
    }

    private class ZoomResetListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Re-checks zoom for the newly selected page, so the bars come back when moving from a
            // zoomed page to one that isn't zoomed.
            recalculateCurrentZoom(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
