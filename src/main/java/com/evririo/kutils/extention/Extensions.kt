package com.evririo.kutils.extention

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Parcelable
import android.util.LruCache
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.evririo.kutils.http.HttpNotOkException
import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Add item to SparseArray by key
 * @receiver SparseArray<T> collection to add item to
 * @param key Int key to add item at
 * @param value T item to add to collection
 */
operator fun <T> SparseArray<T>.set(key: Int, value: T) {
    put(key, value)
}

/**
 * Add item to SparseIntArray by key
 * @receiver SparseIntArray collection to add item to
 * @param key Int key to add item at
 * @param value Int item to add to collection
 * */
operator fun SparseIntArray.set(key: Int, value: Int) {
    put(key, value)
}

/**
 * Returns a [List] containing all values in a [SparseArray]
 * */
inline fun <T> SparseArray<T>.values(): List<T> {
    // This is a snapshot in index order, which is ascending key order. Later changes to the array
    // are not reflected.
    return List(size()) { valueAt(it) }
}

/**
 * Operator function that returns an iterator over [SparseArray] entries
 * */
operator fun <T> SparseArray<T>.iterator() = List(size()) { index: Int -> keyAt(index) to valueAt(index) }.iterator()

/**
 * Add item to LruCache by key
 * @receiver LruCache<T, R> collection to add item to
 * @param key T key to add item at
 * @param value R item to add to collection
 * @return the previous value stored under [key], if any
 */
operator fun <T, R> LruCache<T, R>.set(key: T, value: R): R? {
    return put(key, value)
}

/**
 * Returns a [List] of the [MenuItem]s in this [Menu]
 * */
fun Menu.menuItems(): List<MenuItem> {
    return List(this.size()) { getItem(it) }
}

@Throws(HttpNotOkException::class, IOException::class)
fun HttpURLConnection.checkResponseCode() {
    // 3xx codes count as success, and only codes outside 200..399 throw. Reading responseCode may
    // perform the request and throw IOException.
    if (this.responseCode !in 200..399) {
        throw HttpNotOkException(responseCode, responseMessage)
    }
}

fun SimpleDateFormat.parseOrNull(dateStr: String?): Date? {
    return try {
        // Null input returns null without parsing. Only ParseException is caught.
        dateStr?.let { parse(it) }
    } catch (e: ParseException) {
        null
    }
}

/**
 * The lint check is suppressed, so the app must declare ACCESS_NETWORK_STATE itself.
 */
@SuppressLint("MissingPermission")
fun Context.hasNetworkConnection(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // This is null when there is no default network.
    val activeNetwork = connectivityManager.activeNetworkInfo
    return activeNetwork != null && activeNetwork.isConnected
}

/** [Activity.hideIme] called as a plain function. */
@JvmName("hideImeOf") fun hideIme(activity: Activity) = activity.hideIme()

fun Activity.hideIme() {
    val imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Falls back to the decor view when nothing has focus, so a window token is still available.
    val view: View = window.decorView.findFocus() ?: window.decorView
    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

fun Context.findActivity(): Activity {
    // Activity is checked first because an Activity is itself a ContextWrapper. Wrappers are
    // unwrapped recursively, and a chain with no Activity throws.
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> throw IllegalArgumentException("Could not find Activity for context $javaClass")
    }
}

fun FragmentTransaction.commitNow(allowStateLoss: Boolean) {
    if (allowStateLoss) {
        commitNowAllowingStateLoss()
    } else {
        commitNow()
    }
}

/**
 * Gets the arguments of the [Fragment], or creates and sets a new empty [Bundle] if arguments have not been set yet.
 */
fun Fragment.createArguments(): Bundle = arguments ?: Bundle().also { arguments = it }

/**
 * Puts [value] into the bundle under [name] using the put method matching its type.
 *
 * @throws IllegalArgumentException if the type cannot be stored in a [Bundle]
 */
fun Bundle.put(name: String, value: Any) {
    // Order matters. Bundle is Parcelable, so it is matched first, and types implementing both
    // Parcelable and Serializable are stored as Parcelable. Arrays other than IntArray and
    // ByteArray throw unless they match a later branch.
    when (value) {
        is String -> putString(name, value)
        is Int -> putInt(name, value)
        is Long -> putLong(name, value)
        is Boolean -> putBoolean(name, value)
        is Float -> putFloat(name, value)
        is Double -> putDouble(name, value)
        is Bundle -> putBundle(name, value)
        is IntArray -> putIntArray(name, value)
        is ByteArray -> putByteArray(name, value)
        is Parcelable -> putParcelable(name, value)
        is Serializable -> putSerializable(name, value)
        else -> throw IllegalArgumentException("Cannot to put object of type ${value.javaClass.name} in Bundle")
    }
}

/**
 * Set attribute named [name] to the provided [value]
 */
operator fun Bundle.set(name: String, value: Any) {
    put(name, value)
}

/**
 * Rounds the float to the nearest int
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Float.round(): Int = Math.round(this)

/**
 * Converts this dp value to pixels, rounded to the nearest int.
 */
fun Int.dp(): Int = this.toFloat().dp().round()

/**
 * Converts this dp value to pixels.
 */
fun Float.dp(): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)

/** [Int.dp] and [Float.dp] as properties. */
val Int.dp: Int get() = dp()
val Float.dp: Float get() = dp()

/** [Int.dp] and [Float.dp] called as plain functions. */
@JvmName("dpOf") fun dp(value: Int): Int = value.dp()
@JvmName("dpOf") fun dp(value: Float): Float = value.dp()

/**
 * Returns true if all bits of [flag] are set in this value.
 */
fun Int.contains(flag: Int): Boolean = this and flag == flag
