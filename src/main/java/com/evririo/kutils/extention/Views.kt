/*
 * Extension helpers for Android views and contexts: they show and hide views either at once or
 * with an alpha fade, change padding, turn window insets into a Rect or zero chosen sides, and
 * resolve theme attributes into colors, dimensions and color state lists. animateVisibility
 * dispatches to the three fade helpers. The color resolvers both go through resolveThemeAttr and
 * throw through notFound when nothing resolves. Two helpers need more machinery:
 * ViewPager.smoothScroll moves a pager one page with a ValueAnimator that drives a fake drag, and
 * layoutOnSet returns a property delegate that requests layout on every write.
 */
package com.evririo.kutils.extention

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Wraps the Kotlin lambda in a Runnable and widens the Int delay to Long for the platform call.
 */
inline fun Handler.postDelayed(
    delayMillis: Int,
    crossinline body: () -> Unit
) {
    postDelayed(Runnable { body() }, delayMillis.toLong())
}

/** [Handler.postDelayed] called as a plain function. */
@JvmName("postDelayedOn") inline fun postDelayed(handler: Handler, delayMillis: Int, crossinline body: () -> Unit) = handler.postDelayed(delayMillis, body)

inline fun TextView.setGoneIfEmpty() {
    // Only emptiness is checked, so text made only of spaces still counts as content and stays
    // visible.
    visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
}

/**
 * Null text gives an empty string, otherwise surrounding whitespace is trimmed, e.g. "  ab "
 * becomes "ab".
 */
inline fun TextView.getTextString(): String = text?.toString()?.trim() ?: ""

inline fun View.setPadding(rect: Rect) =
    setPadding(rect.left, rect.top, rect.right, rect.bottom)

/**
 * Each omitted side keeps its current padding, so updatePadding(top = 8) changes only the top.
 */
inline fun View.updatePadding(
    left: Int = paddingLeft, top: Int = paddingTop,
    right: Int = paddingRight, bottom: Int = paddingBottom
) = setPadding(left, top, right, bottom)

/**
 * Start and end follow the layout direction, so in right-to-left layouts start is the right edge.
 */
inline fun View.updatePaddingRelative(
    start: Int = paddingStart, top: Int = paddingTop,
    end: Int = paddingEnd, bottom: Int = paddingBottom
) = setPaddingRelative(start, top, end, bottom)

inline fun View.setVisibleIf(
    visible: Boolean,
    hiddenVisibility: Int = View.GONE
) {
    visibility = if (visible) View.VISIBLE else hiddenVisibility
}

/**
 * The returned Iterable takes no snapshot, because each iterator reads childCount and getChildAt
 * live at every step.
 */
fun ViewGroup.children(): Iterable<View> {
    return object : Iterable<View> {

        override fun iterator(): Iterator<View> {
            return object : Iterator<View> {

                private var index = 0

                override fun hasNext(): Boolean {
                    return childCount > index
                }

                override fun next(): View = getChildAt(index++)
            }
        }
    }
}

@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
inline fun WindowInsets.systemWindowInsets() = Rect(
    systemWindowInsetLeft,
    systemWindowInsetTop,
    systemWindowInsetRight,
    systemWindowInsetBottom
)

/**
 * Flagged sides become 0 and unflagged sides keep their inset, e.g. top = true clears only the top
 * inset in the returned WindowInsets.
 */
@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
inline fun WindowInsets.consumeSystemWindowInsets(
    left: Boolean = false, top: Boolean = false,
    right: Boolean = false, bottom: Boolean = false
): WindowInsets =
    replaceSystemWindowInsets(
        if (left) 0 else systemWindowInsetLeft,
        if (top) 0 else systemWindowInsetTop,
        if (right) 0 else systemWindowInsetRight,
        if (bottom) 0 else systemWindowInsetBottom
    )

/**
 * Visibility is set at once, before the fade runs on later frames, so the rising alpha can be
 * seen.
 */
inline fun View.animateVisible(duration: Int) {
    animate()
        .alpha(1f)
        .setDuration(duration.toLong())
        .withLayer()
    visibility = View.VISIBLE
}

/**
 * The view becomes INVISIBLE only in the end action, after alpha reaches 0, so the fade stays
 * visible while it plays.
 */
inline fun View.animateInvisible(duration: Int) {
    animate()
        .alpha(0f)
        .setDuration(duration.toLong())
        .withLayer()
        .withEndAction { visibility = View.INVISIBLE }
}

inline fun View.animateGone(duration: Int) {
    animate()
        .alpha(0f)
        .setDuration(duration.toLong())
        .withLayer()
        .withEndAction { visibility = View.GONE }
}

/**
 * Utility to allow cleaner expressions of changing view visibilities. Usage is like:
 * ```
 * setVisible(view1, view2, view3)
 * ```
 */
fun setVisible(vararg views: View) = views.forEach {
    it.visibility = View.VISIBLE
}

/**
 * Utility to allow cleaner expressions of changing view visibilities. Usage is like:
 * ```
 * setGone(view1, view2, view3)
 * ```
 */
fun setGone(vararg views: View) = views.forEach {
    it.visibility = View.GONE
}

/**
 * Any value other than the three visibility constants throws; the default duration is 300 ms.
 */
fun View.animateVisibility(visibility: Int, duration: Int = 300) =
    when (visibility) {
        View.VISIBLE -> animateVisible(duration)
        View.INVISIBLE -> animateInvisible(duration)
        View.GONE -> animateGone(duration)
        else -> throw IllegalArgumentException("int $visibility is not a visibility constant.")
    }

inline fun Context.resolveThemeAttr(attr: Int): TypedValue {
    val typedValue = TypedValue()
    // Passing true follows references, so the TypedValue holds the final value and not an
    // intermediate attribute reference.
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue
}

fun Context.resolveThemeColor(attr: Int): Int {
    val value = resolveThemeAttr(attr)
    // A color literal in the theme is returned directly. Anything else is treated as a resource
    // id, and the default color of its ColorStateList is used.
    return if (value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT)
        value.data
    else
        ContextCompat.getColorStateList(this, value.resourceId)?.defaultColor
            ?: notFound(attr, "Color")
}

/**
 * getDimension converts units such as dp or sp to pixels using the current display metrics.
 */
inline fun Context.resolveThemeDimen(attr: Int): Float =
    resolveThemeAttr(attr).getDimension(resources.displayMetrics)

fun Context.resolveThemeColorStateList(attr: Int): ColorStateList {
    val value = resolveThemeAttr(attr)
    return if (value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
        // A single color becomes a ColorStateList that uses that color for every state.
        ColorStateList.valueOf(value.data)
    } else {
        ContextCompat.getColorStateList(this, value.resourceId)
            ?: notFound(attr, "ColorStateList")
    }
}

/**
 * Returning Nothing lets the callers use this call on the right side of an elvis operator.
 */
private fun notFound(attrId: Int, typeName: String): Nothing =
    throw IllegalStateException("Attr id $attrId does not resolve to expected resource type of $typeName")

fun View.getActivity(): Activity {
    var context = context
    // Unwraps ContextWrapper layers until it finds an Activity. If the chain ends in a context
    // that is not a wrapper, the method throws.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    throw IllegalStateException("View not attached to activity")
}

fun ViewPager.smoothScroll(
    backward: Boolean,
    duration: Int,
    interpolator: TimeInterpolator
) {
    val adapter = adapter
    val multiplier = if (backward) -1f else 1f

    // The method acts only when the target page currentItem ± 1 lies within [0, count). For
    // example, with count 3 and currentItem 2, a forward call gives 3 >= 3 and does nothing.
    if (adapter != null && !(currentItem + multiplier >= adapter.count)
        && !(currentItem + multiplier < 0)
    ) {
        val edgePadding = if (backward) paddingLeft else paddingRight
        // The animated distance is the pager width minus the padding on the edge it travels
        // toward.
        val animator = ValueAnimator.ofInt(0, width - edgePadding)
        var dragPosition = 0

        animator.addListener(object : AnimatorListenerAdapter() {
            // Animator also calls onAnimationEnd after a cancel, so the fake drag is ended either
            // way and the pager can settle on a page.
            override fun onAnimationEnd(animation: Animator?) {
                if (isFakeDragging) endFakeDrag()
            }
        })

        animator.addUpdateListener { animation ->
            if (!isFakeDragging) {
                // The fake drag starts lazily on the first frame. If it cannot begin, the
                // animation is cancelled.
                if (!beginFakeDrag()) {
                    animation.cancel()
                    return@addUpdateListener
                }
            }
            val dragNow = animation.animatedValue as Int
            // Drags only the change since the last applied frame, e.g. values 0, 40, 100 give
            // drags of 40 then 60.
            val scrollOffset = dragNow - dragPosition

            try {
                // A drag to the left moves the pager forward.
                fakeDragBy(-scrollOffset * multiplier)
                // The position advances only after a successful drag, so a failed step is folded
                // into the next frame's offset.
                dragPosition = dragNow
            } catch (e: Exception) {
                Log.e(javaClass.simpleName, "Fake Drag internal crash", e)
            }
        }

        animator.duration = duration.toLong()
        animator.interpolator = interpolator
        animator.start()
    }
}

/**
 * The value is kept inside the delegate object, and every write requests layout, even if the new
 * value equals the old one.
 */
fun <R : View, T> layoutOnSet(initValue: T): ReadWriteProperty<R, T> =
    object : ReadWriteProperty<R, T> {
        private var value = initValue
        override fun getValue(thisRef: R, property: KProperty<*>): T = value
        override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
            this.value = value
            thisRef.requestLayout()
        }
    }

/**
 * A negative argument keeps the current padding on that side, so changePadding(top = 0) sets only
 * the top. Because of this, negative padding cannot be set through this helper.
 */
inline   fun View.changePadding(left:Int=-1,top:Int=-1,right:Int=-1,bottom:Int=-1){
    setPadding(
        if(left<0)paddingLeft else left,
        if(top<0)paddingTop else top,
        if(right<0)paddingRight else right,
        if(bottom<0)paddingBottom else bottom

    )

}
