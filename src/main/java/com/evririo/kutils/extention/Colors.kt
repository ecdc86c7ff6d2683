package com.evririo.kutils.extention

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Make a color have a certain alpha
 * Example: Color.RED.withAlpha(0.8f)
 */
fun Int.withAlpha(alpha: Float) = withAlpha((255f * alpha.coerceIn(0f, 1f)).toInt())

/**
 * Make a color have a certain alpha
 *
 * Example: Color.RED.withAlpha(200)
 */
fun Int.withAlpha(alpha: Int): Int = Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))

/**
 * Alpha is masked off, so only six hex digits are printed. Example: 0x80FF0000 becomes "#FF0000".
 */
fun Int.toHexColor(): String = String.format("#%06X", 0xFFFFFF and this)

/** Tint the drawable shown by the given [ImageView] */
fun colorize(view: ImageView?, colors: ColorStateList, tintMode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN) {
    // A null view or a view with no drawable is a no-op.
    if (view?.drawable == null)
        return

    // The wrapped drawable may be a different object from the original, so it has to be set back
    // on the view.
    view.setImageDrawable(view.drawable.colorize(colors, tintMode))
}

/** Tint all the compound drawables of the given [TextView]. */
fun colorizeDrawables(view: TextView?, color: Int, tintMode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN) {
    if (view == null)
        return

    // The relative slots are used when a start (0) or end (2) drawable is set. Otherwise the
    // absolute left/top/right/bottom slots are used. Writing back to the same set keeps each
    // drawable in its slot.
    val isRtl = view.compoundDrawablesRelative[0] != null || view.compoundDrawablesRelative[2] != null

    val current = if (isRtl)
        view.compoundDrawablesRelative
    else
        view.compoundDrawables
    // Null slots stay null, so the list always has four entries to pass back.
    val mutated = current.map { it?.colorize(color, tintMode) }

    if (isRtl)
        view.setCompoundDrawablesRelative(mutated[0], mutated[1], mutated[2], mutated[3])
    else
        view.setCompoundDrawables(mutated[0], mutated[1], mutated[2], mutated[3])
}

/** Tint all the compound drawables of the given [TextView]. */
fun colorizeDrawables(view: TextView?, colors: ColorStateList, tintMode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN) {
    if (view == null)
        return

    val isRtl = view.compoundDrawablesRelative[0] != null || view.compoundDrawablesRelative[2] != null

    val current = if (isRtl)
        view.compoundDrawablesRelative
    else
        view.compoundDrawables
    val mutated = current.map { it?.colorize(colors, tintMode) }

    if (isRtl)
        view.setCompoundDrawablesRelative(mutated[0], mutated[1], mutated[2], mutated[3])
    else
        view.setCompoundDrawables(mutated[0], mutated[1], mutated[2], mutated[3])
}

/** Color the [Drawable] to the given [color] */
fun Drawable.colorize(color: Int, tintMode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN): Drawable {
    // mutate() keeps the tint from reaching other drawables that share the same constant state.
    // wrap() lets DrawableCompat tint work on older API levels. Callers must use the returned
    // drawable.
    val wrapDrawable = DrawableCompat.wrap(mutate())
    DrawableCompat.setTint(wrapDrawable, color)
    DrawableCompat.setTintMode(wrapDrawable, tintMode)
    return wrapDrawable
}

/** Color the [Drawable] to the given [colors] */
fun Drawable.colorize(colors: ColorStateList, tintMode: PorterDuff.Mode): Drawable {
    val wrapDrawable = DrawableCompat.wrap(mutate())
    DrawableCompat.setTintList(wrapDrawable, colors)
    DrawableCompat.setTintMode(wrapDrawable, tintMode)
    return wrapDrawable
}
