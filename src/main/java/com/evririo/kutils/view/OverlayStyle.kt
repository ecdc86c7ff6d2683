/*
 * Preset ARGB overlay tints, white or black at varying alpha, each parsed once into an int color.
 */
package com.evririo.kutils.view

import android.graphics.Color

enum class OverlayStyle(hex: String) {
    NONE("#00000000"),
    EXTRA_LIGHT("#D9FFFFFF"),
    LIGHT("#99FFFFFF"),
    REGULAR("#4DFFFFFF"),
    DARK("#99000000"),
    EXTRA_DARK("#CC000000");

    val color = Color.parseColor(hex)
}
