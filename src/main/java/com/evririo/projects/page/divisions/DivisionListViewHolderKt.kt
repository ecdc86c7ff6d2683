@file:JvmName("DivisionListViewHolderKt")

package com.evririo.projects.page.divisions

import android.location.Location
import android.util.LruCache

import com.evririo.kutils.extention.parseOrNull
import com.evririo.kutils.extention.set
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optDouble
import com.evririo.projects.Constants
import com.google.android.gms.maps.model.LatLng

fun calculateDistance(data: KJsonObject, location: LatLng, default: Float = -1F): Float {
	// Coordinates are in GeoJSON order, longitude then latitude, so index 1 is the latitude. Only
	// the first Point in "coords" is used.
	val point = data.optArray("coords").objects().find { it["geometry.type"] == "Point" }
	val coordinates = point.getArray("geometry.coordinates")
	val latitude = coordinates.optDouble(1, 0.0)
	val longitude = coordinates.optDouble(0, 0.0)
	// A zero on either axis counts as missing, and the default is returned.
	if (latitude == 0.0 || longitude == 0.0) return default
	
	FloatArray(1).let { result ->
		Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, result)
		return result[0]
	}
}

fun formatDateRange(from: String, to: String): String {
	// The key is the two raw strings joined together. Empty results for unparsable input are
	// cached too, up to 100 entries.
	val key = from + to
	val cache = dateCache[key]
	if (cache != null) return cache
	
	val fromParsed = Constants.INPUT_DATE_FORMAT.parseOrNull(from)
	val toParsed = Constants.INPUT_DATE_FORMAT.parseOrNull(to)
	
	val date = when {
		fromParsed == null && toParsed == null -> ""
		// If only one end parses, a single date is shown.
		fromParsed == null -> DivisionListViewHolder.DATE_FORMAT.format(toParsed)
		toParsed == null -> DivisionListViewHolder.DATE_FORMAT.format(fromParsed)
		else -> DivisionListViewHolder.DATE_FORMAT.format(fromParsed) + " - " + DivisionListViewHolder.DATE_FORMAT.format(
			toParsed
		)
	}
	dateCache[key] = date
	return date
}

private val dateCache = LruCache<String, String>(100)
