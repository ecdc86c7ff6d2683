package com.evririo.kutils.json

import org.json.JSONArray
import org.json.JSONException

/**
 * A mutable JSON array. Every element is stored after KJsonTypes.toKJson conversion, and iteration
 * yields those stored values.
 */
class KJsonArray() : Iterable<Any> {

    private val values = mutableListOf<Any>()

    constructor(jsonString: String) : this() {
        val json = JSONArray(jsonString)
        for (i in 0 until json.length()) {
            add(json.get(i))
        }
    }

    constructor(list: Iterable<Any>) : this() {
        list.forEach {
            add(it)
        }
    }

    constructor(json: JSONArray) : this() {
        for (i in 0 until json.length()) {
            add(json.get(i))
        }
    }

    /**
     * An out-of-range index, negative ones included, gives null instead of throwing.
     */
    operator fun get(i: Int): Any? = try {
        values[i]
    } catch (e: IndexOutOfBoundsException) {
        null
    }

    /**
     * Unlike get, an index outside 0 until size throws IndexOutOfBoundsException.
     */
    operator fun set(i: Int, value: Any) {
        values[i] = KJsonTypes.toKJson(value)
    }

    fun add(element: Any) {
        values.add(KJsonTypes.toKJson(element))
    }

    fun addAll(entries: KJsonArray) {
        entries.forEach {
            add(it)
        }
    }

    override fun iterator(): Iterator<Any> = values.iterator()

    val size: Int get() = values.size

    fun isEmpty(): Boolean = size == 0

    override fun equals(other: Any?): Boolean = other is KJsonArray && values == other.values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = KJsonTypes.toOrgJson(this).toString()

    /**
     * Resolves a dot-separated path whose first segment is an index into this array.
     * @throws JSONException if the first path segment is not a valid array index.
     */
    fun getByPath(path: String): Any? {
        // In a path such as "2.name", the first segment indexes this array and the rest is
        // resolved by the nested object or array.
        val index = path.substringBefore(".")
        val intIndex = index.toIntOrNull() ?: throw JSONException("path '$index' is not a valid array index")

        if (path == index) { //This is the last item in the path, return it as is
            return get(intIndex)
        }

        val restOfPath = path.substringAfter('.')
        var return_value = get(intIndex)

        if (return_value is KJsonObject) return_value = return_value[restOfPath]
        else if (return_value is KJsonArray) return_value = return_value.getByPath(restOfPath)

        return return_value
    }

    fun setByPath(path: String, valueToAdd: Any) {
        val index = path.substringBefore(".")
        val intIndex = index.toIntOrNull() ?: throw JSONException("path '$index' is not a valid array index")

        // An index equal to size is allowed and means append. Anything past it would leave a gap,
        // so it is rejected.
        if (intIndex < 0 || intIndex > size) {
            throw JSONException("Array index out of bounds. index=$intIndex size=$size")
        }

        if (path == index) { //This is the last item in the path, set it as is
            if (intIndex == size) add(valueToAdd)
            else set(intIndex, valueToAdd)
            return
        }

        val restOfPath = path.substringAfter('.')
        val nextSegment = restOfPath.substringBefore('.')

        // When appending an intermediate container, its type follows the next segment: an array
        // for a numeric segment, otherwise an object. Example: on an empty array, "0.name" appends
        // a KJsonObject and sets name in it.
        if (intIndex == size) {

            if (nextSegment.toIntOrNull() != null) { //Next path segment is a number (array index)

                add(KJsonArray())

            } else {

                add(KJsonObject())
            }
        }

        val return_value = get(intIndex)
        if (return_value is KJsonObject) return_value[restOfPath] = valueToAdd
        else if (return_value is KJsonArray) return_value.setByPath(restOfPath, valueToAdd)
        else {
            val type = return_value?.javaClass ?: "null"
            throw JSONException("array contains '$index' but it is the unexpected type $type")
        }
    }

    /**
     * Returns a copy of this array; [deep] also copies nested objects and arrays.
     */
    fun copy(deep: Boolean): KJsonArray {
        // Without deep, nested objects and arrays are shared with the original, so changes to them
        // show in both.
        val copy = KJsonArray()
        for (value in this) {
            if (deep) {
                if (value is KJsonObject) copy.add(value.copy(deep))
                else if (value is KJsonArray) copy.add(value.copy(deep))
                else copy.add(value)
            } else {
                copy.add(value)
            }
        }
        return copy
    }
}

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
