@file:JvmName("NewsPageKt")

package com.evririo.projects.page.news

import android.graphics.drawable.InsetDrawable
import android.widget.Spinner

/**
 * Adds a horizontal margin to a dropdown popup of type Spinner.
 */
fun Spinner.setPopupHorizontalMargin(left: Int = 0, right: Int = 0) {
	// Wraps the current popup background so only the sides are inset, narrowing the popup by left
	// plus right pixels.
	val background = InsetDrawable(popupBackground, left, 0, right, 0)
	setPopupBackgroundDrawable(background)
}
