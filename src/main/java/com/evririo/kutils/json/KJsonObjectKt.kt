@file:JvmName("KJsonObjectKt")

package com.evririo.kutils.json

/**
 * Names go through get, so dotted paths such as "a.b" work here and in every helper below. A null
 * receiver gives null.
 */
fun KJsonObject?.getInt(name: String): Int? = this?.let { KJsonTypes.toInteger(it[name]) }

fun KJsonObject?.getLong(name: String): Long? = this?.let { KJsonTypes.toLong(it[name]) }

fun KJsonObject?.getBoolean(name: String): Boolean? = this?.let { KJsonTypes.toBoolean(it[name]) }

/**
 * Conversion is left to KJsonTypes. The opt helpers below fall back to their default whenever
 * these getters return null, not only when the name is missing. Their fallback objects and arrays
 * are not attached to this object.
 */
fun KJsonObject?.getString(name: String): String? = this?.let { KJsonTypes.toString(it[name]) }

/**
 * Returns a KJsonObject value or `null` if [name] does not exist or is not an object.
 */
fun KJsonObject?.getObject(name: String): KJsonObject? = this?.get(name).let { it as? KJsonObject }

/**
 * Returns a KJsonArray value or `null` if [name] does not exist or is not an array.
 */
fun KJsonObject?.getArray(name: String): KJsonArray? = this?.get(name).let { it as? KJsonArray }

/**
 * Returns an int value or [defaultValue] if [name] does not exist.
 */
fun KJsonObject?.optInt(name: String, defaultValue: Int = 0): Int = getInt(name) ?: defaultValue

/**
 * Returns a long value or [defaultValue] if [name] does not exist.
 */
fun KJsonObject?.optLong(name: String, defaultValue: Long = 0L): Long = getLong(name) ?: defaultValue

/**
 * Returns a bool value or [defaultValue] if [name] does not exist.
 */
fun KJsonObject?.optBoolean(name: String, defaultValue: Boolean = false): Boolean = getBoolean(name) ?: defaultValue

/**
 * Returns a string value or [defaultValue] if [name] does not exist.
 */
fun KJsonObject?.optString(name: String, defaultValue: String = ""): String = getString(name) ?: defaultValue

/**
 * Returns a KJsonObject value or a new empty KJsonObject if [name] does not exist.
 */
fun KJsonObject?.optObject(name: String): KJsonObject = getObject(name) ?: KJsonObject()

/**
 * Returns a KJsonArray value or a new empty KJsonArray if [name] does not exist.
 */
fun KJsonObject?.optArray(name: String): KJsonArray = getArray(name) ?: KJsonArray()
