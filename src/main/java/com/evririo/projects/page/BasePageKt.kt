@file:JvmName("BasePageKt")

package com.evririo.projects.page

import androidx.fragment.app.Fragment

/**
 * True only between onCreateView returning a view and onDestroyView.
 */
val Fragment.hasView: Boolean get() = view != null
