/*
 * Draws one circle per page along a row or column and slides a filled circle over them to show how
 * far an attached pager has scrolled. A pager is linked through an Attachable, which attachTo
 * hands an AttachInfo; its setCount and setProgress calls come back into this view, where a count
 * change triggers a new layout and a progress change only redraws. onMeasure wraps to the total
 * length of the circles, onLayout compresses spacing and then circle size when that length does
 * not fit, and both draw methods centre the circles inside the padding. When clicks are enabled, a
 * tap is turned into a page index from its relative position along the row and passed to the
 * attachable.
 */
package com.evririo.kutils.view.pager

import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.R
import com.evririo.kutils.extention.layoutOnSet
import com.evririo.kutils.extention.resolveThemeAttr
import kotlin.math.ceil
import kotlin.math.min

/**
 * A generic view for showing the scroll progress of an attached pager
 */
@Suppress("LeakingThis")
open class PageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {

    /**
     * Colors come from the selectedColor and unselectedColor attributes in init; the selected
     * circle is drawn after all unselected ones so it sits on top.
     */
    val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val unselectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * 0 draws horizontally; every other value draws vertically, since onDraw, onMeasure, onLayout
     * and handleClick all test only for 0.
     */
    var orientation by layoutOnSet(0)

    var indicatorCount by layoutOnSet(0)

    /**
     * Circle diameter in pixels; onLayout may lower it when the row does not fit.
     */
    var indicatorSize by layoutOnSet(0f)

    /**
     * Gap in pixels between neighbouring circles; onLayout may shrink it to no less than one dp.
     */
    var indicatorSpacing by layoutOnSet(0f)

    /**
     * Indicates whether the view visibility should change when the count changes.
     * If the count becomes 1 or less, setVisibility(GONE);
     */
    var autoAdjustVisibility = true

    /**
     * interpolator used to change the progress of the indicator from one item to another
     */
    var progressInterpolator: TimeInterpolator = AccelerateDecelerateInterpolator()

    /**
     * Indicates how much selected indicator can shrink when moving
     */
    var scaleDownFactor = 0f

    /**
     * The index of the currently selected item
     */
    private var currentItem = 0

    /**
     * Will be 0f when currentItem is fully selected. Will be 1 when another item is fully selected
     */
    private var currentProgress = 0f

    /**
     * Kept so detach can unregister it and taps can ask it to move the pager.
     */
    private var attachable: Attachable<*>? = null

    /**
     * Null when indicator clicks are off, in which case onTouchEvent falls back to the default
     * View handling.
     */
    private var clickDetector: GestureDetector? = null

    /**
     * Callbacks an attachable uses to push the page count and scroll position into the indicator;
     * createAttachInfo forwards them to setCount and setProgress.
     */
    interface AttachInfo {
        fun setCount(count: Int)
        fun setProgress(position: Int, progress: Float)
    }

    /**
     * Adapter between the indicator and a pager of type T: attach subscribes and reports state,
     * detach unsubscribes, moveToPosition navigates the pager to an indicator index.
     */
    interface Attachable<T> {
        fun attach(attachInfo: AttachInfo, instance: T)
        fun detach()
        fun moveToPosition(position: Int)
    }

    init {
        // The default selected color is read from the theme's colorAccent attribute.
        val defaultPrimaryColor = context.resolveThemeAttr(androidx.appcompat.R.attr.colorAccent).data
        // The 6dp diameter and 3dp spacing defaults are converted to pixels for the display
        // density, so at density 2 they become 12px and 6px.
        val defaultIndicatorSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            resources.displayMetrics
        )
        val defaultSpacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            resources.displayMetrics
        )

        context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyleAttr, 0).apply {
            selectedPaint.color = getColor(R.styleable.PageIndicator_selectedColor, defaultPrimaryColor)
            unselectedPaint.color = getColor(R.styleable.PageIndicator_unselectedColor, 0x32000000)
            indicatorSize = getDimension(R.styleable.PageIndicator_indicatorSize,
                defaultIndicatorSize
            )
            indicatorSpacing = getDimension(R.styleable.PageIndicator_indicatorSpacing,
                defaultSpacing
            )
            orientation = getInt(R.styleable.PageIndicator_orientation, 0)
            scaleDownFactor = getFloat(R.styleable.PageIndicator_scaleDownFactor, 0.15f)
            autoAdjustVisibility = getBoolean(R.styleable.PageIndicator_autoAdjustVisibility, true)
            // Clickability is configured from the attribute here, before any pager is attached.
            setClickableIndicators(getBoolean(R.styleable.PageIndicator_indicatorsClickable, false))
            // attachToId defers its lookup with post, so the pager can be found even when the
            // layout declares it after this view.
            attachToId(getResourceId(R.styleable.PageIndicator_attachTo, 0))
            recycle()
        }

        // The layout editor has no pager to report a count, so five circles are shown as a
        // preview.
        if (isInEditMode) {
            indicatorCount = 5
        }
    }

    /**
     * An id of 0 means the attachTo attribute is absent. The search starts at rootView so the
     * pager can sit anywhere in the hierarchy; only a ViewPager is accepted, and anything else,
     * including no match, is logged as an error.
     */
    private fun attachToId(id: Int) {
        if (id == 0) {
            return
        }
        post {
            val view = rootView.findViewById<View>(id)

            if (view is ViewPager) {
                attachToViewPager(view)
            } else {
                Log.e(javaClass.simpleName, "Cannot attach to view ${resources.getResourceEntryName(id)} of type ${view?.javaClass?.simpleName ?: "null"}")
            }
        }
    }

    fun attachToViewPager(pager: ViewPager) {
        // Detaching first resets the count and removes the previous attachable's listeners before
        // the new one starts reporting.
        detach()
        attachTo(ViewPagerAttachable(), pager)
    }

    /**
     * attaches to the given attachable and instance
     */
    fun <T> attachTo(attachable: Attachable<in T>, instance: T) {
        // attach runs before the field is stored, so the attachable may call setCount and
        // setProgress during attach. Unlike attachToViewPager this does not detach a previous
        // attachable, so callers switching pagers should call detach first.
        attachable.attach(createAttachInfo(), instance)
        this.attachable = attachable
    }

    /**
     * detaches this indicator from the currently attached instance
     */
    fun detach() {
        // The count is cleared by assignment rather than through setCount, so visibility is left
        // as it was.
        indicatorCount = 0
        attachable?.detach()
        attachable = null
    }

    fun setCount(count: Int) {
        // Only a real change acts; with autoAdjustVisibility a count of 0 or 1 hides the view as
        // GONE and 2 or more shows it.
        if (count != indicatorCount) {
            indicatorCount = count
            if (autoAdjustVisibility) {
                val visibility = if (count < 2) GONE else VISIBLE
                setVisibility(visibility)
            }
            requestLayout()
        }
    }

    /**
     * @param currentItem The index of the currently selected item
     * @param currentProgress Will be 0f when currentItem is fully selected. Will be 1 when another item is fully selected
     */
    fun setProgress(currentItem: Int, currentProgress: Float) {
        // No range check: currentItem selects the circle slot and currentProgress moves toward the
        // next slot, with 0 resting exactly on currentItem.
        this.currentItem = currentItem
        this.currentProgress = currentProgress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (orientation == 0) {
            drawHorizontal(canvas)
        } else {
            drawVertical(canvas)
        }
    }

    /**
     * Circles are centred vertically in the padded height, and the run is centred horizontally.
     * Example: width 100, no padding, 3 circles, size 12, spacing 6 give a length of 48 and a
     * start of 26, so the circles centre at 32, 50 and 68; for item 1 at progress 0.5, the
     * interpolator returns 0.5, so the selected circle starts at 26 + 18 + 9 = 53 and centres at
     * 59.
     */
    private fun drawHorizontal(canvas: Canvas) {
        val indicatorRadius = indicatorSize / 2f
        val indicatorCenterVertical = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val indicatorStartLeft = paddingLeft + (width - paddingLeft - paddingRight - calculateLength()) / 2
        var indicatorLeft = indicatorStartLeft
        for (i in 0 until indicatorCount) {
            canvas.drawCircle(
                indicatorLeft + indicatorRadius,
                indicatorCenterVertical,
                indicatorRadius,
                unselectedPaint
            )
            indicatorLeft += indicatorSize + indicatorSpacing
        }
        if (indicatorCount > 0) {
            // The interpolator reshapes the raw offset, so the selected circle eases between slots
            // instead of tracking the scroll linearly.
            val selectedProgress = progressInterpolator.getInterpolation(currentProgress)
            val selectedStartLeft = indicatorStartLeft + (indicatorSize + indicatorSpacing) * currentItem +
                    (indicatorSize + indicatorSpacing) * selectedProgress
            // save and restore confine the scale to the selected circle only.
            canvas.save()
            applyCanvasTransform(canvas, selectedProgress, selectedStartLeft + indicatorRadius, indicatorCenterVertical)
            canvas.drawCircle(
                selectedStartLeft + indicatorRadius,
                indicatorCenterVertical,
                indicatorRadius,
                selectedPaint
            )
            canvas.restore()
        }
    }

    /**
     * Mirrors drawHorizontal with the axes swapped: circles are centred horizontally and the run
     * is centred vertically.
     */
    private fun drawVertical(canvas: Canvas) {
        val indicatorRadius = indicatorSize / 2f
        val indicatorCenterHorizontal = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val indicatorStartTop = paddingTop + (height - paddingTop - paddingBottom - calculateLength()) / 2
        var indicatorTop = indicatorStartTop
        for (i in 0 until indicatorCount) {
            canvas.drawCircle(
                indicatorCenterHorizontal,
                indicatorTop + indicatorRadius,
                indicatorRadius,
                unselectedPaint
            )
            indicatorTop += indicatorSize + indicatorSpacing
        }
        if (indicatorCount > 0) {
            val selectedProgress = progressInterpolator.getInterpolation(currentProgress)
            val selectedStartTop = indicatorStartTop + (indicatorSize + indicatorSpacing) * currentItem +
                    (indicatorSize + indicatorSpacing) * selectedProgress
            canvas.save()
            applyCanvasTransform(canvas, selectedProgress, indicatorCenterHorizontal, selectedStartTop + indicatorRadius)
            canvas.drawCircle(
                indicatorCenterHorizontal,
                selectedStartTop + indicatorRadius,
                indicatorRadius,
                selectedPaint
            )
            canvas.restore()
        }
    }

    private fun applyCanvasTransform(canvas: Canvas, progress: Float, centerX: Float, centerY: Float) {
        // The scale follows a triangle over progress: 1 at 0 and 1, with a minimum of 1 -
        // scaleDownFactor at 0.5. With a factor of 0.15, progress 0.25 gives 0.925 and progress
        // 0.5 gives 0.85.
        val scale = 1 - (if (progress > .5) 1 - (progress - .5f)*2 else progress*2) * scaleDownFactor
        // Scaling about the circle's centre makes it shrink in place rather than drift.
        canvas.scale(scale, scale, centerX, centerY)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The fitting below runs only when the view's bounds changed.
        if (!changed) {
            return
        }
        // The space available along the main axis, inside the padding.
        val length = if (orientation == 0) {
            (right - left) - paddingRight - paddingLeft
        } else {
            (bottom - top) - paddingBottom - paddingTop
        }.toFloat()

        if (calculateLength() <= length) { // all good, just return
            return
        }

        // step 1: let's first try to compress spacing so that everything fits
        indicatorSpacing = ((length - indicatorSize * indicatorCount) / Math.max(
            1,
            indicatorCount - 1
        )).coerceAtLeast(resources.displayMetrics.density)

        if (calculateLength() <= length) { // all good, just return
            return
        }

        // step 2: we need to shrink the size of the indicator.
        indicatorSize = ((length - indicatorSpacing * (indicatorCount - 1)) / indicatorCount).coerceAtLeast(
            4 * resources.displayMetrics.density
        )
    }

    @SuppressLint("SwitchIntDef")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec)
        var measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec)
        var measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        // ceil rounds up so the wrapped size never truncates below the drawn length.
        val dimensionLength = ceil(calculateLength()).toInt()
        val dimensionIndicator = ceil(indicatorSize).toInt()

        val (wrappedWidth, wrappedHeight) = if (orientation == 0) {
            Pair(
                paddingLeft + dimensionLength + paddingRight,
                paddingBottom + dimensionIndicator + paddingTop
            )
        } else {
            Pair(
                paddingLeft + dimensionIndicator + paddingRight,
                paddingBottom + dimensionLength + paddingTop
            )
        }

        // EXACTLY keeps the given size, AT_MOST takes the smaller of the limit and the wrapped
        // size, and UNSPECIFIED takes the wrapped size; the height is handled the same way.
        when (measuredWidthMode) {
            MeasureSpec.AT_MOST -> {
                measuredWidth = min(measuredWidth, wrappedWidth)
            }
            MeasureSpec.UNSPECIFIED -> {
                measuredWidth = wrappedWidth
            }
        }
        when (measuredHeightMode) {
            MeasureSpec.AT_MOST -> {
                measuredHeight = min(measuredHeight, wrappedHeight)
            }
            MeasureSpec.UNSPECIFIED -> {
                measuredHeight = wrappedHeight
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Whether the user can navigate through the pager by clicking the indicator.
     * Clicking will move to a nearby position. The concrete item will be determined by the target page
     */
    fun setClickableIndicators(clickable: Boolean) {
        // A detector is built only when clicks are enabled; only single taps are acted on.
        clickDetector = if (clickable) {
            GestureDetector(
                context,
                object : GestureDetector.OnGestureListener {
                    override fun onSingleTapUp(e: MotionEvent) = handleClick(e)
                    // Returning true on down lets the view keep receiving the gesture, so
                    // onSingleTapUp can fire.
                    override fun onDown(e: MotionEvent?) = true
                    override fun onShowPress(e: MotionEvent?) {}
                    override fun onScroll(
                        e1: MotionEvent?,
                        e2: MotionEvent?,
                        distanceX: Float,
                        distanceY: Float
                    ) = false

                    override fun onFling(
                        e1: MotionEvent?,
                        e2: MotionEvent?,
                        velocityX: Float,
                        velocityY: Float
                    ) = false

                    override fun onLongPress(e: MotionEvent?) {}
                }
            )
        } else {
            null
        }
        // The view stays clickable when an OnClickListener is set, even with indicator clicks
        // turned off.
        setClickable(clickable || hasOnClickListeners())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When a detector exists, its result replaces View's own touch handling.
        return clickDetector?.onTouchEvent(event) ?: super.onTouchEvent(event)
    }

    private fun handleClick(event: MotionEvent): Boolean {
        // If performClick reports a handled click listener, the tap does not move the pager; there
        // is also nothing to navigate with 0 or 1 pages.
        if (performClick() || indicatorCount <= 1) {
            return false
        }
        // we want to disregard *where* we clicked, and focus on the position in the pager,
        // which only depends on the relative position of the click (from 0 to 1)
        val indicatorOffset = calculateLength() + indicatorSpacing
        val clickedPos = if (orientation == 0) event.x else event.y
        val start = (if (orientation == 0) paddingLeft else paddingTop) +
                ((if (orientation == 0) width - paddingLeft - paddingRight else height - paddingTop - paddingBottom) - indicatorOffset) / 2

        if (clickedPos < start || clickedPos > start + indicatorOffset) {
            return false // didn't click on an indicator
        }

        val fraction = (clickedPos - start) / indicatorOffset
        val targetPosition = (fraction * indicatorCount).toInt()

        // With no attachable nothing moves, but the tap is still reported as consumed.
        attachable?.moveToPosition(targetPosition)

        return true
    }

    private fun createAttachInfo(): AttachInfo {
        return object : AttachInfo {
            /**
             * Resolves to the outer view, so both callbacks act on this indicator.
             */
            val instance get() = this@PageIndicator
            override fun setCount(count: Int) = instance.setCount(count)

            override fun setProgress(position: Int, progress: Float) {
                instance.setProgress(position, progress)
            }
        }
    }

    /**
     * count × size + (count - 1) × spacing, for example 3 × 12 + 2 × 6 = 48; an empty indicator
     * returns 0 instead of a negative spacing term.
     */
    private fun calculateLength() = if (indicatorCount == 0) {
        0f
    } else {
        indicatorCount * indicatorSize + (indicatorCount - 1) * indicatorSpacing
    }
}
