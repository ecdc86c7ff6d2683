/*
 * Tests KJsonObject and KJsonArray on one sample object mixing strings, numbers, null, nested
 * objects, a stored dotted key and an array of mixed elements. Dotted paths step through objects
 * by name and arrays by index; typed getters convert values, and opt variants return a given
 * fallback when a value is missing or does not convert. The last test builds an object through
 * paths and checks the containers created and the JSON written.
 */
package com.evririo.kutils.json

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KJsonTest {
    private val division = KJsonObject("""{
        "title": "Harbour", "id": "12", "active": "TRUE", "rate": 3.7, "note": null, "a.b": "literal",
        "a": {"b": "nested"}, "geometry": {"type": "Point", "coordinates": [4.5, 52.1]},
        "coords": [{"geometry": {"type": "Point"}}, 7, "x", {"geometry": {"type": "Line"}}]
    }""")

    @Test
    fun dottedNamesReadNestedObjectsAndArrayElements() {
        assertEquals("Point", division["geometry.type"])
        assertEquals(52.1, division.getArray("geometry.coordinates").getDouble(1)!!, 0.0)
        // Index 3 picks the fourth element of coords, the Line object.
        assertEquals("Line", division["coords.3.geometry.type"])
        // A stored dotted key wins over the path through "a".
        assertEquals("literal", division["a.b"])
        assertNull(division["geometry.missing"])
        // An index past the end yields null rather than throwing.
        assertNull(division["coords.9.geometry"])
        // A non-numeric step into an array throws instead of returning null.
        assertThrows(JSONException::class.java) { division["coords.first"] }
    }

    @Test
    fun typedGettersConvertAndOptFallsBackWhenAValueDoesNotConvert() {
        assertEquals(12, division.getInt("id"))
        // The double 3.7 truncates to 3.
        assertEquals(3, division.getInt("rate"))
        assertEquals(12L, division.getLong("id"))
        assertEquals(true, division.getBoolean("active"))
        // A number is returned as its text.
        assertEquals("3.7", division.getString("rate"))
        assertNull(division.getString("note"))
        assertEquals("none", division.optString("note", "none"))
        // "Harbour" is not a number, so the fallback 5 is returned.
        assertEquals(5, division.optInt("title", 5))
        assertFalse(division.optBoolean("title", false))
        // A string where an object is expected gives an empty object.
        assertEquals(KJsonObject(), division.optObject("title"))
        // Called on a null receiver, it returns an empty string.
        assertEquals("", (null as KJsonObject?).optString("title"))
    }

    @Test
    fun arraysReadByIndexAndObjectsSkipsTheOtherElements() {
        val coords = division.optArray("coords")
        // objects keeps only the two object elements, skipping 7 and "x".
        assertEquals(listOf("Point", "Line"), coords.objects().map { it["geometry.type"] })
        assertEquals(7.0, coords.getDouble(1)!!, 0.0)
        // "x" does not convert to a double, so the fallback comes back.
        assertEquals(-1.0, coords.optDouble(2, -1.0), 0.0)
        assertNull(coords.getObject(9))
        assertTrue((null as KJsonArray?).objects().isEmpty())
    }

    @Test
    fun setWithPathsCreatesContainersAndStoresJsonValues() {
        val feature = KJsonObject()
        feature["properties.title"] = "Quay"
        feature["points.0.x"] = 1
        feature["points.1"] = listOf(2, 3)
        feature["meta"] = mapOf("n" to 1)

        // Keys keep the order in which they were first set.
        assertEquals(listOf("properties", "points", "meta"), feature.map { it.key })
        // "points.0.x" created an array holding an object; "points.1" appended the list as a
        // nested array.
        assertEquals("""{"properties":{"title":"Quay"},"points":[{"x":1},[2,3]],"meta":{"n":1}}""", feature.toString())
        // Index 5 is past the two existing elements, so it throws.
        assertThrows(JSONException::class.java) { feature["points.5"] = 1 }
        assertThrows(JSONException::class.java) { feature["ratio"] = Double.NaN }
        // NaN and a Float are both rejected when stored.
        assertThrows(JSONException::class.java) { feature["ratio"] = 1.5f }
    }
}
