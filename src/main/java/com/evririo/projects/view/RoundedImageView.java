/*
 * Draws the image drawable as a rounded rectangle over the padded content area, filled either with
 * a ColorDrawable's colour or through a BitmapShader that scales the bitmap to cover the view,
 * then draws an optional foreground drawable fitted and centred on top. Work that needs a size is
 * deferred: setters act at once only when width and height are both positive, otherwise onLayout
 * does it, with isDirty marking a drawable set on a view whose bounds then stay the same. On
 * Lollipop and later an outline provider gives the view a matching rounded outline.
 */
package com.evririo.projects.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.evririo.projects.R;

public class RoundedImageView extends AppCompatImageView
{
	/**
	 * Radius in pixels, shared by the drawn rounded rectangle and the outline.
	 */
	private int mCornerRadius;
	private Drawable foregroundDrawable;

	/**
	 * Maps the foreground from its intrinsic size into the view; null whenever there is no
	 * foreground drawable.
	 */
	private Matrix foregroundMatrix;

	/**
	 * Padded content area, recomputed on every layout pass, which the rounded rectangle fills.
	 */
	private RectF rect = new RectF();
	private Paint rectPaint = new Paint();
	private Matrix rectMatrix = new Matrix();

	private boolean isDirty = false;

	public RoundedImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		if (attrs != null)
		{
			TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);
			// Without the attribute the radius defaults to 0 and anti-aliasing to on; with no
			// attribute set at all both are left untouched.
			setCornerRadius(styles.getDimensionPixelOffset(R.styleable.RoundedImageView_riv_corner_radius, 0));
			setUseAntiAlias(styles.getBoolean(R.styleable.RoundedImageView_antialias, true));
			styles.recycle();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupOutlineProvider()
	{
		setOutlineProvider(new ViewOutlineProvider()
		{
			@Override
			public void getOutline(final View view, final Outline outline)
			{
				// mCornerRadius is read each time the outline is queried, and the outline uses the
				// same padded bounds as rect.
				outline.setRoundRect(view.getPaddingLeft(), view.getPaddingTop(), view.getWidth() - view.getPaddingRight(), view.getHeight() - view.getPaddingBottom(), mCornerRadius);
			}
		});
	}
	
	/**
	 * Get the current corner radius of the corners.
	 *
	 * @return the radius in pixels.
	 */
	public int getCornerRadius()
	{
		return mCornerRadius;
	}

	/**
	 * Set the radius of the corners of the view.
	 *
	 * @param px The radius in pixels.
	 */
	public void setCornerRadius(int px)
	{
		mCornerRadius = px;

		// Before the first layout the view has no size, so the paint is built later in onLayout.
		if (hasSize())
		{
			onUpdateDrawable();
			invalidate();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			setupOutlineProvider();
		}
	}

	public Drawable getForegroundDrawable()
	{
		return foregroundDrawable;
	}

	public void setForegroundDrawable(Drawable foreground)
	{
		this.foregroundDrawable = foreground;

		if (hasSize())
		{
			configureForegroundsBounds();
		}
	}

	/**
	 * Set whether anti alias should be used. This will enable drawing curves more smoothly at the price of performance.
	 *
	 * @param useAntiAlias If the view should use anti-aliasing.
	 */
	public void setUseAntiAlias(boolean useAntiAlias)
	{
		rectPaint.setAntiAlias(useAntiAlias);
	}

	protected void configureForegroundsBounds()
	{
		if (foregroundDrawable == null)
		{
			foregroundMatrix = null;
			return;
		}

		if (foregroundMatrix == null)
		{
			foregroundMatrix = new Matrix();
		}

		int w = foregroundDrawable.getIntrinsicWidth();
		int h = foregroundDrawable.getIntrinsicHeight();
		// The drawable keeps its intrinsic size; foregroundMatrix does all the scaling at draw
		// time.
		foregroundDrawable.setBounds(0, 0, w, h);

		RectF foregroundBounds = new RectF(0, 0, w, h);
		RectF viewBounds = new RectF(0, 0, getWidth(), getHeight());
		// CENTER keeps the aspect ratio: a 24x24 foreground in a 48x96 view scales by min(2, 4) =
		// 2 to 48x48 and is shifted down by 24 to centre it.
		foregroundMatrix.setRectToRect(foregroundBounds, viewBounds, Matrix.ScaleToFit.CENTER);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		rect.left = getPaddingLeft();
		rect.top = getPaddingTop();
		// right - left is the view width, so rect is in the view's own coordinates.
		rect.right = right - left - getPaddingRight();
		rect.bottom = bottom - top - getPaddingBottom();

		// changed is false when the bounds stay the same, so isDirty makes a drawable assigned to
		// an already laid-out view still rebuild the paint.
		if (changed || isDirty)
		{
			onUpdateDrawable();
			configureForegroundsBounds();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		//isDirty is set for the cases when view already has a size by the moment
		//the drawable assigned
		isDirty = true;

		if (hasSize())
		{
			onUpdateDrawable();
		}
	}

	protected boolean hasSize()
	{
		return getWidth() > 0 && getHeight() > 0;
	}

	protected void onUpdateDrawable()
	{
		isDirty = false;
		rectPaint.setStyle(Paint.Style.FILL);

		Drawable drawable = getDrawable();

		if (drawable == null)
		{
			setNullImage();
			return;
		}

		if (drawable.isStateful())
		{
			Log.w("RoundedImageView", "Stateful drawables are currently not supported. Default state will be used.");
			drawable = drawable.getCurrent();
		}

		if (drawable instanceof ColorDrawable)
		{
			rectPaint.setShader(null);
			rectPaint.setColor(((ColorDrawable) drawable).getColor());
		}
		else
		{
			Bitmap bm = getBitmapFromDrawable(getDrawable());

			if (bm == null)
			{
				setNullImage();
				return;
			}

			//Fit the bitmap in the view by scaling and translating the shader.
			float scale = Math.max((float) getMeasuredWidth() / (float) bm.getWidth(), (float) getMeasuredHeight() / (float) bm.getHeight());
			// The larger ratio makes the bitmap cover the view and crops the overflow: a 100x100
			// bitmap in a 200x100 view scales by 2 to 200x200, giving dx = 0 and dy = (100 - 200)
			// / 2 = -50, which centres it vertically.
			float dx = (getMeasuredWidth() - bm.getWidth() * scale) / 2.0F;
			float dy = (getMeasuredHeight() - bm.getHeight() * scale) / 2.0F;
			rectMatrix.setScale(scale, scale);
			rectMatrix.postTranslate(dx, dy);
			BitmapShader bitmapShader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			bitmapShader.setLocalMatrix(rectMatrix);

			rectPaint.setShader(bitmapShader);
			// A shader still draws with the paint's alpha, so full opacity is restored after
			// setNullImage left the colour transparent.
			rectPaint.setAlpha(255);
		}
	}

	private void setNullImage()
	{
		rectPaint.setShader(null);
		// A transparent colour with no shader is the state onDraw checks to skip the rounded
		// rectangle entirely.
		rectPaint.setColor(Color.TRANSPARENT);
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		// This also skips a ColorDrawable whose colour equals Color.TRANSPARENT.
		if (rectPaint.getShader() != null || rectPaint.getColor() != Color.TRANSPARENT)
		{
			canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, rectPaint);
		}

		if (foregroundDrawable != null)
		{
			// save and restore keep the foreground matrix from affecting anything drawn
			// afterwards.
			canvas.save();
			canvas.setMatrix(foregroundMatrix);
			foregroundDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Get a Bitmap object from the provided drawable.
	 *
	 * @param drawable Any valid drawable object.
	 * @return a Bitmap of the drawable at its intrinsic size, or null if the drawable is null.
	 */
	protected Bitmap getBitmapFromDrawable(Drawable drawable)
	{
		if (drawable == null)
		{
			return null;
		}

		if (drawable instanceof BitmapDrawable)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Drawables without an intrinsic size, such as colours, report -1, and createBitmap
		// rejects non-positive sizes, so each side is at least 1 pixel.
		int intrinsicWidth = Math.max(1, drawable.getIntrinsicWidth());
		int intrinsicHeight = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		drawable.draw(canvas);

		// Drawables other than BitmapDrawable get a newly allocated bitmap on every call.
		return bitmap;
	}
}
