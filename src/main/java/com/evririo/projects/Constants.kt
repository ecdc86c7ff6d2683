/*
 * Provides two shared date parsers, one for plain dates and one for date-times, both set to the
 * Europe/Amsterdam time zone.
 */
package com.evririo.projects

import android.annotation.SuppressLint

import java.text.SimpleDateFormat
import java.util.TimeZone

@SuppressLint("SimpleDateFormat")
object Constants {
    val INPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd").apply {
        timeZone = TimeZone.getTimeZone("Europe/Amsterdam")
    }
    val INPUT_DATE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
        timeZone = TimeZone.getTimeZone("Europe/Amsterdam")
    }
}
