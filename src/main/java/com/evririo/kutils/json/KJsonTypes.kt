/*
 * Validates and converts loose values to and from the Json model. toKJson normalizes input into
 * KJsonObject, KJsonArray, checked primitives or JSONObject.NULL. The toX helpers coerce stored
 * values for typed reads and return null when they can't. The toOrgJson overloads rebuild org.json
 * trees recursively. Rejected input surfaces as JSONException.
 */
package com.evririo.kutils.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object KJsonTypes {
    /**
     * Json text cannot represent NaN or infinity, so these values are rejected instead of being
     * stored.
     */
    fun checkDouble(value: Double) = if (value.isInfinite() || value.isNaN()) {
        throw JSONException("Forbidden numeric value: $value")
    } else value

    /**
     * Only the listed types pass, so a Float, Short or other Number throws, while null becomes
     * JSONObject.NULL.
     */
    fun checkType(value: Any?): Any = when(value) {
        is Int, is Long, is Double, is Boolean, is String, is KJsonObject, is KJsonArray, is JSONObject -> value
        JSONObject.NULL -> JSONObject.NULL
        null -> JSONObject.NULL
        else -> throw JSONException("Invalid Json type: ${value.javaClass}")
    }

    /**
     * Strings match case-insensitively, so "TRUE" gives true, and any other string gives null.
     */
    fun toBoolean(value: Any?): Boolean? = when(value) {
        is Boolean -> value
        is String -> when {
            "true".equals(value, ignoreCase = true) -> true
            "false".equals(value, ignoreCase = true) -> false
            else -> null
        }
        else -> null
    }

    fun toDouble(value: Any?): Double? = when (value) {
        is Double -> value
        is Number -> value.toDouble()
        is String -> try {
            value.toDouble()
        } catch (_: NumberFormatException) {
            null
        }

        else -> null
    }

    /**
     * Strings are parsed as Double and then truncated, so "3.9" gives 3, and out-of-range values
     * clamp to the Int bounds.
     */
    fun toInteger(value: Any?): Int? = when(value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> try {
            value.toDouble().toInt()
        } catch (_: NumberFormatException) {
            null
        }
        else -> null
    }

    /**
     * Parsing goes through Double as in toInteger, so a numeric string past Double's 53-bit
     * precision loses its low digits.
     */
    fun toLong(value: Any?): Long? = when(value) {
        is Long -> value
        is Number -> value.toLong()
        is String -> try {
            value.toDouble().toLong()
        } catch (_: NumberFormatException) {
            null
        }
        else -> null
    }

    /**
     * JSONObject.NULL maps to null, not to the text "null".
     */
    fun toString(value: Any?): String? = when(value) {
        is String -> value
        null -> null
        JSONObject.NULL -> null
        else -> value.toString()
    }

    fun toObject(value: Any?): KJsonObject? = when(value) {
        is KJsonObject -> value
        is JSONObject -> KJsonObject(value)
        is Map<*, *> -> try {
            // A ClassCastException raised while building the object yields null instead of
            // propagating.
            @Suppress("UNCHECKED_CAST")
            KJsonObject(value.entries as Iterable<Map.Entry<String, Any>>)
        } catch (_: ClassCastException) {
            null
        }
        else -> null
    }

    fun toArray(value: Any?): KJsonArray? = when(value) {
        is KJsonArray -> value
        is JSONArray -> KJsonArray(value)
        is List<*> -> try {
            @Suppress("UNCHECKED_CAST")
            KJsonArray(value as Iterable<Any>)
        } catch (_: ClassCastException) {
            null
        }
        else -> null
    }

    /**
     * Containers become KJson types or fail through typeMismatch, doubles are range-checked, and
     * everything else goes through checkType.
     */
    fun toKJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is JSONObject, is Map<*, *> -> toObject(value) ?: typeMismatch(value, "Map of Strings to Json types")
        is JSONArray, is List<*> -> toArray(value) ?: typeMismatch(value, "List of Json types")
        is Double -> checkDouble(value)
        else -> checkType(value)
    }

    /**
     * Recurses through nested objects and arrays, and leaves such as JSONObject.NULL pass through
     * unchanged.
     */
    fun toOrgJson(value: Any): Any = when (value) {
        is KJsonObject -> toOrgJson(value)
        is KJsonArray -> toOrgJson(value)
        else -> value
    }

    fun toOrgJson(kJson: KJsonObject): JSONObject = JSONObject().apply {
        for ((key, value) in kJson) {
            put(key, toOrgJson(value))
        }
    }

    fun toOrgJson(kJson: KJsonArray): JSONArray = JSONArray().apply {
        for (value in kJson) put(toOrgJson(value))
    }

    /**
     * Returns Nothing, so callers can use it on the right of an elvis operator.
     */
    fun typeMismatch(value: Any?, requiredType: String): Nothing {
        if (value == null) {
            throw JSONException("Value is null.")
        } else {
            throw JSONException("Value $value of type ${value.javaClass.name} cannot be converted to $requiredType")
        }
    }
}
