/*
 * Draws a blurred, saturation-adjusted copy of what a target view shows under this view's bounds,
 * then covers it with an overlay color. When the target is dirty, onDraw renders the target into a
 * full-size bitmap shifted by the two views' relative position. It then draws that bitmap into one
 * shrunk by the downsample factor through a saturation filter, blurs it with a RenderScript
 * intrinsic, and scales it back up. The RenderScript objects and bitmaps live in a BlurContext
 * made on the first real draw and released on detach. Changing the radius or downsample factor
 * marks the bitmaps for rebuilding on the next draw, and a listener on the target's view tree
 * invalidates this view when the target is dirty.
 */
package com.evririo.kutils.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import com.evririo.kutils.R
import com.evririo.kutils.extention.getActivity
import com.evririo.kutils.extention.withAlpha

class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Ratio of view size to blur bitmap size; 12 shrinks a 600x300 view to a 50x25 bitmap, which
     * is blurred and drawn back scaled by 12.
     */
    private var mDownsampleFactor = 1f
    private var mOverlayColor = 0
    private var mBlurRadius = 1f
    /**
     * Starts at 0, which setSaturation never accepts, so the first call from init always differs
     * and is stored.
     */
    private var mSaturationValue = 0f
    private var mTargetViewId = 0
    /**
     * Set when radius, downsample factor or context changes; prepareBitmaps clears it after
     * rebuilding.
     */
    private var mBitmapsInvalid = true
    private var mRsInitialised = false
    private var _blurContext: BlurContext? = null
    /**
     * Throws until initContext has run; every caller is reached only after that in onDraw or with
     * mRsInitialised true.
     */
    private val blurContext: BlurContext
        get() = _blurContext ?: throw IllegalStateException("Blur context not initialised")
    private val mRs get() = RenderScriptContext.getContext(this)
    private var mTargetView: View? = null
    /**
     * True only while the target draws into the offscreen canvas; re-entering onDraw then means
     * this view is inside the target.
     */
    private var mIsDrawing = false
    /**
     * Forces a fresh capture; set by the target's draw listener and by bitmap rebuilds, cleared
     * after a blur.
     */
    private var mTargetViewDirty = true
    /**
     * Size the current bitmaps were made for; starts at 0x0 and is compared against width and
     * height to detect resizes.
     */
    private val mLastSelfSize = Point()
    private val mLocArray = IntArray(2)
    private val mTranslate = PointF()

    /**
     * Runs on every draw of the target's view tree but invalidates only when the target itself is
     * marked dirty.
     */
    private val mOnDrawListener: () -> Unit = {
        val targetView = mTargetView
        if (targetView != null && targetView.isDirty) {
            mTargetViewDirty = true
            invalidate()
        }
    }
    private val mTargetDrawListener = ViewTreeObserver.OnDrawListener { mOnDrawListener() }

    init {
        // if using xml attributes, always override defaults from xml
        val a = context.obtainStyledAttributes(attrs, R.styleable.BlurView)
        // Defaults apply when xml omits an attribute; each setter checks its range, so
        // out-of-range xml values throw here.
        setBlurRadius(a.getFloat(R.styleable.BlurView_blurRadius, 8f))
        setSaturation(a.getFloat(R.styleable.BlurView_saturation, 1.8f))
        setDownsampleFactor(a.getFloat(R.styleable.BlurView_downsampleFactor, 12f))
        setOverlayColor(
            OverlayStyle.values()[a.getInt(R.styleable.BlurView_overlayColor, 3)].color
        )
        // 0 means no target id, so findBlurredView cannot resolve a target from xml.
        mTargetViewId = a.getResourceId(R.styleable.BlurView_targetView, 0)
        a.recycle()
    }

    /**
     * Creates the RenderScript context once and builds the blur script with the current radius;
     * later calls return the stored context until destroyContext clears it.
     */
    private fun initContext(): BlurContext {
        if (!mRsInitialised) {
            mRsInitialised = true
            // Must come before the script is created, since mRs looks up the context registered
            // for this view.
            RenderScriptContext.createContext(context, this@BlurView)
            val blurContext = BlurContext()
            blurContext.mBlurScript = ScriptIntrinsicBlur.create(
                mRs,
                Element.U8_4(mRs)
            )
            blurContext.mBlurScript.setRadius(mBlurRadius)
            _blurContext = blurContext
        }
        return _blurContext!!
    }

    /**
     * Marks bitmaps invalid so a later draw rebuilds them with allocations from the new
     * RenderScript context.
     */
    fun destroyContext() {
        if (mRsInitialised) {
            mRsInitialised = false
            mBitmapsInvalid = true
            RenderScriptContext.destroyContext(this)
            _blurContext = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (mIsDrawing) {
            throw IllegalStateException("BlurView is trying to blur itself. The Blur View cannot be an (indirect) child of the target view.")
        }
        // Without a target, or in the layout editor, it shows a mostly opaque background color
        // plus the overlay instead of a blur.
        if (isInEditMode || !findBlurredView()) {
            canvas.drawColor(getClearColor(this).withAlpha(.85f))
            canvas.drawColor(mOverlayColor)
            return
        }

        val blurContext = initContext()

        // Rebuilds bitmaps if the size or settings changed, which also marks the target dirty.
        prepareBitmaps()

        if (mTargetViewDirty) {
            val targetView = mTargetView!!
            calculateTranslation(targetView)
            val clearColor = getClearColor(targetView)
            // Fills with the nearest non-transparent background color so transparent parts of the
            // target do not blur into transparency.
            blurContext.mDrawBitmap.eraseColor(clearColor)
            blurContext.mDrawCanvas.save()
            // Shifts the target so the pixel under this view's top-left corner lands at the bitmap
            // origin, offset by the target's scroll.
            blurContext.mDrawCanvas.translate(
                mTranslate.x - targetView.scrollX,
                mTranslate.y - targetView.scrollY
            )
            mIsDrawing = true
            targetView.draw(blurContext.mDrawCanvas)
            mIsDrawing = false
            blurContext.mDrawCanvas.restore()
            // The blur canvas's 1/factor scale shrinks the full capture into the small bitmap,
            // passing it through the saturation filter.
            blurContext.mBlurCanvas.drawBitmap(blurContext.mDrawBitmap, 0f, 0f, blurContext.mBlurPaint)
            blur()
            mTargetViewDirty = false
        }
        canvas.save()
        // Undoes the downsampling so the small blurred bitmap covers the whole view.
        canvas.scale(mDownsampleFactor, mDownsampleFactor)
        canvas.drawBitmap(blurContext.mBlurBitmap, 0f, 0f, null)
        canvas.restore()
        canvas.drawColor(mOverlayColor)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Before the first draw there is no context; onDraw sizes the bitmaps then.
        if (mRsInitialised) {
            prepareBitmaps()
        }
    }

    /**
     * Moving to a new target moves the draw listener; the new listener is added in a posted task
     * after this call returns.
     */
    fun setTargetView(targetView: View?) {
        if (mTargetView !== targetView) {
            // The old target's draw listener goes with it.
            mTargetView?.viewTreeObserver?.removeOnDrawListener(mTargetDrawListener)
            invalidate()
        }
        mTargetView = targetView
        if (mTargetView != null) {
           post {
               val viewTreeObserver: ViewTreeObserver =
                   targetView!!.viewTreeObserver
               viewTreeObserver.addOnDrawListener(mTargetDrawListener)
           }
        }
    }

    fun setOverlayColor(color: Int) {
        mOverlayColor = color
    }

    fun setBlurRadius(radius: Float) {
        // Accepts 0.1 to 25; 25 is the largest radius ScriptIntrinsicBlur accepts.
        require(radius >= 0.1f && radius <= 25f) { "Blur radius should be between 0-25" }
        if (mBlurRadius != radius) {
            val blurContext = _blurContext
            blurContext?.mBlurScript?.setRadius(radius)
            mBlurRadius = radius
            // Bitmaps are rebuilt, so the next draw captures and blurs again with the new radius.
            mBitmapsInvalid = true
        }
    }

    fun setDownsampleFactor(factor: Float) {
        require(factor > 0) { "Downsample factor must be greater than 0" }
        if (mDownsampleFactor != factor) {
            mDownsampleFactor = factor

            // The blur bitmap's size depends on the factor, so both bitmaps are recreated on the
            // next draw.
            mBitmapsInvalid = true
        }
    }

    fun setSaturation(saturation: Float) {
        require(saturation > 0f) { "Saturation value must be greater than 0" }
        if (saturation != mSaturationValue) {
            val blurContext = _blurContext
            // With no context yet, prepareBitmaps applies the stored value to its new paint later.
            if (blurContext != null) {
                setSaturation(
                    blurContext.mBlurPaint,
                    saturation
                )
            }
            mSaturationValue = saturation
        }
    }

    private fun findBlurredView(): Boolean {
        // Resolves the xml target id lazily from the root view, since the target may not exist
        // when this view is constructed.
        if (mTargetView == null && mTargetViewId != 0) {
            setTargetView(rootView.findViewById<View>(mTargetViewId))
        }
        return mTargetView != null
    }

    private fun setSaturation(paint: Paint, saturation: Float) {
        // 1 leaves colors unchanged, so no filter is set; values above 1 boost saturation and
        // values below 1 reduce it.
        if (saturation != 1f) {
            val colorMatrix = ColorMatrix()
            colorMatrix.setSaturation(saturation)
            val filter = ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = filter
        } else {
            paint.colorFilter = null
        }
    }

    private fun prepareBitmaps() {
        // With a nonzero size, the first call always counts as changed, since mLastSelfSize starts
        // at 0x0.
        val bitmapsDimensionsChanged = !mLastSelfSize.equals(width, height)
        mLastSelfSize.set(width, height)
        if (mBitmapsInvalid || bitmapsDimensionsChanged) {
            mBitmapsInvalid = false
            // New bitmaps are empty, so the target is drawn into them again.
            mTargetViewDirty = true
            val blurContext = this.blurContext

            // Full-size capture bitmap; the blur bitmap's sides are divided by the factor and
            // truncated, e.g. 1080 / 12 = 90.
            blurContext.mDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            blurContext.mDrawCanvas = Canvas(blurContext.mDrawBitmap)
            blurContext.mBlurBitmap = Bitmap.createBitmap(
                (width / mDownsampleFactor).toInt(),
                (height / mDownsampleFactor).toInt(),
                Bitmap.Config.ARGB_8888
            )
            blurContext.mBlurCanvas = Canvas(blurContext.mBlurBitmap)
            blurContext.mBlurCanvas.scale(
                1 / mDownsampleFactor, 1 / mDownsampleFactor
            )
            blurContext.mBlurPaint = Paint()
            setSaturation(blurContext.mBlurPaint, mSaturationValue)
            // Two allocations shaped like the blur bitmap, one as the blur input and one as its
            // output.
            blurContext.mAllocationOne = Allocation.createFromBitmap(
                mRs,
                blurContext.mBlurBitmap
            )
            blurContext.mAllocationTwo = Allocation.createFromBitmap(
                mRs,
                blurContext.mBlurBitmap
            )
        }
    }

    /**
     * Copies the downsampled bitmap into the input allocation, blurs into the output allocation,
     * and copies the result back into the same bitmap that onDraw draws.
     */
    private fun blur() {
        val blurContext = this.blurContext
        blurContext.mAllocationOne.copyFrom(blurContext.mBlurBitmap)
        blurContext.mBlurScript.setRadius(mBlurRadius)
        blurContext.mBlurScript.setInput(blurContext.mAllocationOne)
        blurContext.mBlurScript.forEach(blurContext.mAllocationTwo)
        blurContext.mAllocationTwo.copyTo(blurContext.mBlurBitmap)
    }

    /**
     * Gives the target's offset from this view, e.g. target at y=0 and self at y=200 gives -200,
     * so the capture shifts the target up by 200.
     */
    private fun calculateTranslation(target: View) {
        // Siblings share a coordinate space, so x/y (which include translation) suffice; otherwise
        // screen positions, which include translation too, are compared.
        if (target.parent === parent) {
            mTranslate.x = target.x - this.x
            mTranslate.y = target.y - this.y
        } else {
            target.getLocationOnScreen(mLocArray)
            val targetX: Float = mLocArray[0].toFloat()
            val targetY: Float = mLocArray[1].toFloat()
            getLocationOnScreen(mLocArray)
            val selfX: Float = mLocArray[0].toFloat()
            val selfY: Float = mLocArray[1].toFloat()
            mTranslate.x = targetX - selfX
            mTranslate.y = targetY - selfY
        }
    }

    /**
     * Walks from base up through parent views and returns the first non-transparent ColorDrawable
     * background or solid color, then the activity's decor view color, else white.
     */
    private fun getClearColor(base: View): Int {
        val colorOf: (View) -> Int = { v ->
            val current = v.background?.current
            when {
                current is ColorDrawable -> current.color
                v.solidColor != 0 -> v.solidColor
                else -> Color.TRANSPARENT
            }
        }
        var tempColor: Int
        var current: View? = base
        while (current != null) {
            tempColor = colorOf(current)
            if (tempColor != Color.TRANSPARENT) return tempColor
            // Stops when the parent is not a View, such as the view root.
            current = current.parent as? View ?: break
        }
        tempColor = colorOf(getActivity().window.decorView)
        return if (tempColor == Color.TRANSPARENT) Color.WHITE else tempColor
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releases the RenderScript objects; drawing again after reattaching rebuilds them through
        // initContext.
        destroyContext()
    }

    /**
     * Holds RenderScript objects and bitmaps for one initContext/destroyContext cycle; initContext
     * sets the script and prepareBitmaps sets the rest.
     */
    private class BlurContext {
        lateinit var mAllocationOne: Allocation
        lateinit var mAllocationTwo: Allocation
        lateinit var mBlurScript: ScriptIntrinsicBlur
        lateinit var mBlurPaint: Paint
        lateinit var mBlurBitmap: Bitmap
        lateinit var mDrawBitmap: Bitmap
        lateinit var mBlurCanvas: Canvas
        lateinit var mDrawCanvas: Canvas
    }
}
