package com.evririo.kutils.json

import android.text.TextUtils

import java.io.InputStream

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A mutable JSON object. Every stored value passes through KJsonTypes.toKJson, and get and set
 * treat names containing dots as paths.
 */
class KJsonObject() : Iterable<Map.Entry<String, Any>> {

    private val values = mutableMapOf<String, Any>()

    constructor(jsonString: String) : this() {
        val json = JSONObject(jsonString)
        json.keys().forEach { key ->
            values[key] = KJsonTypes.toKJson(json.get(key))
        }
    }

    constructor(map: Iterable<Map.Entry<String, Any>>) : this() {
        map.forEach { (key, value) ->
            values[key] = KJsonTypes.toKJson(value)
        }
    }

    constructor(stream: InputStream) : this() {
        // Reads the whole stream as UTF-8 text; closing the stream is left to the caller.
        val parsed = JSONTokener(stream.reader().readText()).nextValue()
        val json = parsed as? JSONObject
                ?: KJsonTypes.typeMismatch(parsed, "JSONObject")
        json.keys().forEach { key ->
            values[key] = KJsonTypes.toKJson(json.get(key))
        }
    }

    constructor(json: JSONObject) : this() {
        json.keys().forEach { key ->
            values[key] = KJsonTypes.toKJson(json.get(key))
        }
    }

    constructor(vararg entries: Pair<String, Any>) : this() {
        entries.forEach {
            values[it.first] = KJsonTypes.toKJson(it.second)
        }
    }

    operator fun get(name: String): Any? {

        val return_value = values[name]

        // A literal key wins over path lookup, so a stored key "a.b" shadows the nested path a
        // then b.
        if (return_value != null) return return_value

        return if (name.contains('.'))
            getByPath(name) //This path represents a chain of keys
        else
            null
    }

    operator fun set(name: String, value: Any): Unit {

        // A dotted name is always split into a path, so set cannot store a literal dotted key,
        // even though get can read one.
        if (name.contains('.')) //This path represents a chain of keys
            setByPath(name, KJsonTypes.toKJson(value))
        else
            values[name] = KJsonTypes.toKJson(value)
    }

    /**
     * This goes through set, so dotted keys in other become nested paths here.
     */
    infix fun addAll(other: Iterable<Map.Entry<String, Any>>) {
        other.forEach {
            set(it.key, it.value)
        }
    }

    operator fun plusAssign(other: Iterable<Map.Entry<String, Any>>) {
        addAll(other)
    }

    /**
     * Removes literal top-level keys only. Dotted names are not treated as paths, and missing keys
     * are ignored.
     */
    infix fun removeAll(names: Iterable<String>) {
        names.forEach {
            values.remove(it)
        }
    }

    /**
     * The copy is shallow, so nested objects and arrays stay shared with this object.
     */
    operator fun minus(keys: Iterable<String>): KJsonObject =
            KJsonObject(this).also { it.removeAll(keys) }

    override fun iterator(): Iterator<Map.Entry<String, Any>> = values.iterator()

    override fun equals(other: Any?): Boolean = other is KJsonObject  && values == other.values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = KJsonTypes.toOrgJson(this).toString()

    /**
     * Checks literal top-level keys only, with no path lookup.
     */
    fun contains(name: String): Boolean = values.containsKey(name)

    fun toOrgJson(): JSONObject = KJsonTypes.toOrgJson(this)


    /**
     * Resolves a dot-separated path of keys and array indices.
     */
    private fun getByPath(path: String): Any? {

        val key =
            path.substringBefore(".")

        // The first segment contains no dot, so this get is a plain key lookup; a missing key
        // yields null.
        var returnValue = get(key)
        val restOfPath = path.substringAfter('.')

        if (returnValue is KJsonObject) {
            returnValue = returnValue[restOfPath]

        } else if (returnValue is KJsonArray) {
            returnValue = returnValue.getByPath(restOfPath)
        }
        return returnValue
    }


    private fun setByPath(path: String, value: Any): Unit {
        val key = path.substringBefore(".")

        // A missing key gets a new container whose type follows the next segment: an all-digit
        // segment gets a KJsonArray, any other segment a KJsonObject.
        if (!contains(key)) {
            //New object will be added under correct key to support the given path
            if (TextUtils.isDigitsOnly(path.substringAfter('.').substringBefore('.'))) {
                //Next segment is a number (index in an array)
                set(key, KJsonArray())
            } else {
                set(key, KJsonObject())
            }
        }

        var returnValue = get(key)
        val restOfPath = path.substringAfter('.')


        if (returnValue is KJsonObject) returnValue[restOfPath] = value
        else if (returnValue is KJsonArray) returnValue.setByPath(restOfPath, value)
        else throw JSONException("object contains '$key' but it is the unexpected type ${returnValue?.javaClass}")
    }


    /**
     * Returns a copy of this object; [deep] also copies nested objects and arrays,
     * and non-empty [names] limits the copy to those keys.
     */
    fun copy(deep: Boolean, vararg names: String): KJsonObject {
        val copy = KJsonObject()
        for ((key, value) in this) {
            // An empty names list copies every key.
            if (names.isEmpty() || names.contains(key)) {
                if (deep) {
                    when (value) {
                        is KJsonObject -> {
                            copy[key] = value.copy(deep)
                        }
                        is KJsonArray -> {
                            copy[key] = value.copy(deep)
                        }
                        else -> {
                            copy[key] = value
                        }
                    }
                } else {
                    copy[key] = value
                }
            }
        }
        return copy
    }
}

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
