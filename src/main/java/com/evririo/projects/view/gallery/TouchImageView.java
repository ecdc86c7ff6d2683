package com.evririo.projects.view.gallery;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that zooms with a pinch and pans while zoomed, kept within the image's edges. The
 * image is first fitted by the scale type that is set (CENTER_INSIDE or else FIT_CENTER); a zoom
 * of 1 is that fitted image.
 */
public class TouchImageView extends AppCompatImageView {

    public interface OnTouchImageViewListener {
        void onMove(TouchImageView view);
    }

    /** The image fitted into the view, the zoom and pan over it, and the two together. */
    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix matrix = new Matrix();
    private final RectF bounds = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ScaleType fitType;
    private float currentZoom = 1f;
    private float maxZoom = 3f;
    private ValueAnimator zoomAnimator;
    private OnTouchImageViewListener listener;

    public TouchImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(currentZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (currentZoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    notifyMove();
                }
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Zooms to the given zoom around the view's centre in an animation. An image already at that
     * zoom does not move, and tells its listener nothing.
     */
    public void animateZoom(float zoom) {
        if (zoomAnimator != null) zoomAnimator.cancel();
        if (zoom == currentZoom) return;
        zoomAnimator = ValueAnimator.ofFloat(currentZoom, zoom);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomTo((float) animation.getAnimatedValue(), getWidth() / 2f, getHeight() / 2f);
            }
        });
        zoomAnimator.start();
    }

    /**
     * The scale type only chooses how the image is fitted; the view itself always draws by matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        fitType = scaleType;
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A pinch belongs to the image, not to a pager around it.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * A zoomed image scrolls itself until its edge is reached, before a pager around it turns
     * the page.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (currentZoom <= 1f || !imageBounds()) return false;
        return direction < 0 ? bounds.left < 0f : bounds.right > getWidth();
    }

    /**
     * Fits the image into the view; the zoom over it stays.
     */
    private void fitImage() {
        // Called by the super constructor before this view's fields exist.
        if (matrix == null) return;
        fitMatrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            if (fitType == ScaleType.CENTER_INSIDE) scale = Math.min(scale, 1f);
            fitMatrix.setScale(scale, scale);
            fitMatrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2f,
                    (getHeight() - scale * drawable.getIntrinsicHeight()) / 2f);
        }
        applyMatrix();
    }

    private void zoomTo(float zoom, float focusX, float focusY) {
        zoom = Math.max(1f, Math.min(zoom, maxZoom));
        zoomMatrix.postScale(zoom / currentZoom, zoom / currentZoom, focusX, focusY);
        currentZoom = zoom;
        applyMatrix();
        notifyMove();
    }

    private void notifyMove() {
        if (listener != null) listener.onMove(this);
    }

    /**
     * Keeps the image on screen: centred along an axis where it is smaller than the view, its
     * edges at or beyond the view's edges where it is larger.
     */
    private void applyMatrix() {
        matrix.set(fitMatrix);
        matrix.postConcat(zoomMatrix);
        if (imageBounds()) {
            float dx = clampOffset(bounds.left, bounds.right, getWidth());
            float dy = clampOffset(bounds.top, bounds.bottom, getHeight());
            zoomMatrix.postTranslate(dx, dy);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    private static float clampOffset(float start, float end, float size) {
        if (end - start <= size) return (size - start - end) / 2f;
        if (start > 0f) return -start;
        if (end < size) return size - end;
        return 0f;
    }

    /**
     * Puts the image's rectangle on screen into bounds; false when the image has no size.
     */
    private boolean imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        bounds.set(0f, 0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return true;
    }
}
