@file:JvmName("HtmlHelperKt")

package com.evririo.kutils.spanned

import android.text.Spannable

/**
 * Returns the last span of this kind that getSpans reports over the whole text, or null if there
 * is none.
 */
fun <T> Spannable.getLast(kind: Class<T>): T? = getSpans(0, length, kind).lastOrNull()
