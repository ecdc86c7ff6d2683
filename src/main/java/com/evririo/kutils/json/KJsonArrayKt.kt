@file:JvmName("KJsonArrayKt")

package com.evririo.kutils.json

/**
 * Returns a double value at [index] or `null` if there is no such double value.
 */
fun KJsonArray?.getDouble(index: Int): Double? = this?.let { KJsonTypes.toDouble(it[index]) }

/**
 * Returns a [KJsonObject] value at [index] or `null` if there is no such Object value.
 */
fun KJsonArray?.getObject(index: Int): KJsonObject? = this?.let { KJsonTypes.toObject(it[index]) }

/**
 * Returns a double value at [index] or [defaultValue] if there is no such double value.
 */
fun KJsonArray?.optDouble(index: Int, defaultValue: Double): Double {
    return getDouble(index) ?: defaultValue
}

/**
 * Returns a [KJsonObject] value at [index] or a new empty [KJsonObject] if there is no such Object value.
 */
fun KJsonArray?.optObject(index: Int): KJsonObject {
    // The fallback object is not inserted into the array, so writes to it do not reach the array.
    return getObject(index) ?: KJsonObject()
}

/**
 * Non-object elements are skipped, so positions in the result need not match the array's indices.
 * A null receiver gives an empty list.
 */
fun KJsonArray?.objects(): List<KJsonObject> =
    this?.let { arr ->
        arr.mapNotNull { o ->
            if (o is KJsonObject) o else null
        }
    } ?: emptyList()
