package com.evririo.kutils.extention

import java.util.Locale
import kotlin.math.max

/**
 * These are binary units (1024-based) even though the labels read kB, MB and so on.
 */
private const val KB = 1024L
private const val MB = KB * 1024L
private const val GB = MB * 1024L
private const val TB = GB * 1024L
private const val PB = TB * 1024L
private const val EB = PB * 1024L

/**
 * A function to convert bytes to a human readable String.
 * This function allows the caller to specify a maximum byte size. That way we can
 * get a consistent result for multiple files: all of them are shown in at least the unit
 * that fits the maximum size.
 *
 * @param decimalPlaces Decimal places you want to display.
 * A negative value will use a default decimal count based on the larger of the value and bytesMaxSize.
 * @param bytesMaxSize The result uses at least the unit that fits this size.
 *
 * @return Returns a string in the form of "77.0 kB", or "512 bytes" for values below one kB
 */
fun Long.toByteDisplayString(decimalPlaces: Int = -1, bytesMaxSize: Long = 0): String {
    // The decimal count comes from the larger of the value and bytesMaxSize. Example: 1_500_000
    // with defaults gives 1 decimal, so "1.4 MB".
    val format = "%." + (if (decimalPlaces >= 0) decimalPlaces else defaultDecimalCount(max(this, bytesMaxSize))) + "f %s"
    return when {
        // A branch is taken when either the value or bytesMaxSize reaches the unit. Example: 512
        // with bytesMaxSize 2 MB gives "0.0 MB". Locale.US keeps '.' as the separator. Negative
        // values reach a unit only through bytesMaxSize.
        this / EB > 0 || bytesMaxSize >= EB -> String.format(Locale.US, format, this.toDouble() / EB, "EB")
        this / PB > 0 || bytesMaxSize >= PB -> String.format(Locale.US, format, this.toDouble() / PB, "PB")
        this / TB > 0 || bytesMaxSize >= TB -> String.format(Locale.US, format, this.toDouble() / TB, "TB")
        this / GB > 0 || bytesMaxSize >= GB -> String.format(Locale.US, format, this.toDouble() / GB, "GB")
        this / MB > 0 || bytesMaxSize >= MB -> String.format(Locale.US, format, this.toDouble() / MB, "MB")
        this / KB > 0 || bytesMaxSize >= KB -> String.format(Locale.US, format, this.toDouble() / KB, "kB")
        else -> "$this bytes"
    }
}

/** Converts bytes to a human readable String using the default decimal count and no maximum size. */
fun Long.toByteDisplayString(): String = toByteDisplayString(-1, 0L)

/**
 * 2 decimals from 1 GB, 1 decimal from 1 MB, otherwise whole numbers.
 */
private fun defaultDecimalCount(bytes: Long): Int =
        when {
            bytes >= GB -> 2
            bytes >= MB -> 1
            else -> 0
        }
