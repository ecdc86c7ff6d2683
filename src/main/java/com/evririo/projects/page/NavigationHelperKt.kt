@file:JvmName("NavigationHelperKt")

package com.evririo.projects.page

import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle
import com.evririo.projects.vanoord.R

/**
 * Slide-in-from-right transition passed to startActivity.
 */
fun Context.defaultActivityAnimation(): Bundle? {
    return ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle()
}
