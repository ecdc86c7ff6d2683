/*
 * Renders one division list row from a JSON object, next to two shared helpers: a distance
 * calculator and a cached date-range formatter. bind must run before updateDistance, because bind
 * stores the row's JSON in data, and both setDate and updateDistance read it. bind fills the
 * title, subtitle, date, favourite toggle and image, then splits lines between title and subtitle
 * once the row is laid out. The distance is filled separately, whenever a location is passed in.
 */
package com.evririo.projects.page.divisions

import android.annotation.SuppressLint
import android.location.Location
import android.util.LruCache
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.colorize
import com.evririo.kutils.extention.colorizeDrawables
import com.evririo.kutils.extention.parseOrNull
import com.evririo.kutils.extention.set
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optDouble
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants
import com.evririo.projects.data.Favourites
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.RoundedImageView
import com.google.android.gms.maps.model.LatLng

import java.text.SimpleDateFormat

class DivisionListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
	lateinit var data: KJsonObject
	
	init {
		itemView.run {
			val stateList = ContextCompat.getColorStateList(context, R.color.color_selectable_icon)!!
			colorize(findViewById<ImageView>(R.id.division_favourite), stateList)
			colorizeDrawables(findViewById<TextView>(R.id.division_distance), stateList)
		}
	}
	
	fun bind(json: KJsonObject) {
		data = json
		val id = json.optInt("division_id")
		val title = json.optString("name")
		// A literal "null" text in sub_name counts as no subtitle, so empty text reaches
		// setGoneIfEmpty instead of the word itself.
		val subtitle = json.optString("sub_name").takeIf { it != "null" }.orEmpty()
		val image = json.optString("image")
		
		itemView.tag = id
		setDate()
		
		itemView.findViewById<TextView>(R.id.division_title).text = title
		itemView.findViewById<TextView>(R.id.division_subtitle).run {
			text = subtitle
			setGoneIfEmpty()
		}
		
		itemView.findViewById<ImageView>(R.id.division_favourite).run {
			isSelected = Favourites.isDivisionFavourite(json)
			// The click flips the icon and stores that state for the JSON captured in this bind. A
			// later bind replaces the listener, so a recycled row never writes to the division it
			// showed before.
			setOnClickListener {
				isSelected = !isSelected
				Favourites.setDivisionFavourite(json, isSelected)
			}
		}
		
		itemView.findViewById<TextView>(R.id.division_title).maxLines = 2
		
		// The subtitle gets the lines the title leaves free, out of three in total
		if (ViewCompat.isLaidOut(itemView)) {
			itemView.findViewById<TextView>(R.id.division_subtitle).maxLines =
				(3 - itemView.findViewById<TextView>(R.id.division_title).lineCount).coerceAtLeast(1)
		} else {
			// Before the first layout the title's lineCount is not known, so the split waits for
			// one layout pass, and the listener removes itself so it runs only once. Example: a
			// two-line title leaves one line for the subtitle, and a one-line title leaves two.
			itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
				override fun onGlobalLayout() {
					itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
					itemView.findViewById<TextView>(R.id.division_subtitle).maxLines =
						(3 - itemView.findViewById<TextView>(R.id.division_title).lineCount).coerceAtLeast(1)
				}
			})
		}
		
		if (image.isEmpty()) {
			itemView.findViewById<RoundedImageView>(R.id.division_image).setImageResource(R.drawable.img_no_thumbnail)
		} else {
			itemView.findViewById<RoundedImageView>(R.id.division_image)
				.setImageAsync(image, R.color.division_no_image, R.drawable.img_no_thumbnail)
		}
	}
	
	private fun setDate() {
		val from = data.optString("startdate")
		val to = data.optString("enddate")
		itemView.findViewById<TextView>(R.id.division_date).text = formatDateRange(from, to)
		itemView.findViewById<TextView>(R.id.division_date).setGoneIfEmpty()
	}
	
	fun updateDistance(location: LatLng?) {
		// With no location the distance is 0, and calculateDistance returns -1 when coordinates
		// are missing; both cases take the hidden branch.
		val distance = if (location != null) calculateDistance(data, location) else 0F
		if (distance > 0) {
			// The distance comes in meters, so 12345 becomes "12.3 km".
			itemView.findViewById<TextView>(R.id.division_distance).text = String.format("%.1f km", distance / 1000)
			itemView.findViewById<TextView>(R.id.division_distance).visibility = View.VISIBLE
		} else {
			itemView.findViewById<TextView>(R.id.division_distance).visibility = View.GONE
		}
	}
	
	companion object {
		@SuppressLint("SimpleDateFormat")
		val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy")
	}
}

/**
 * Uses the first coords entry whose geometry.type is Point, reading index 0 as longitude and index
 * 1 as latitude. A latitude or longitude of exactly 0.0, which is also the fallback for a missing
 * value, returns default instead of a distance.
 */
fun calculateDistance(data: KJsonObject, location: LatLng, default: Float = -1F): Float {
	val point = data.optArray("coords").objects().find { it["geometry.type"] == "Point" }
	val coordinates = point.getArray("geometry.coordinates")
	val latitude = coordinates.optDouble(1, 0.0)
	val longitude = coordinates.optDouble(0, 0.0)
	if (latitude == 0.0 || longitude == 0.0) return default
	
	FloatArray(1).let { result ->
		Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, result)
		return result[0]
	}
}

fun formatDateRange(from: String, to: String): String {
	// The two raw strings joined together form the cache key, so each pair is parsed only once
	// while it stays cached.
	val key = from + to
	val cache = dateCache[key]
	if (cache != null) return cache
	
	val fromParsed = Constants.INPUT_DATE_FORMAT.parseOrNull(from)
	val toParsed = Constants.INPUT_DATE_FORMAT.parseOrNull(to)
	
	// If only one side parses, that single date is shown alone; if neither parses, the result is
	// empty text.
	val date = when {
		fromParsed == null && toParsed == null -> ""
		fromParsed == null -> DivisionListViewHolder.DATE_FORMAT.format(toParsed)
		toParsed == null -> DivisionListViewHolder.DATE_FORMAT.format(fromParsed)
		else -> DivisionListViewHolder.DATE_FORMAT.format(fromParsed) + " - " + DivisionListViewHolder.DATE_FORMAT.format(
			toParsed
		)
	}
	dateCache[key] = date
	return date
}

/**
 * Shared by all rows, it holds at most 100 formatted ranges and drops the least recently used one
 * first.
 */
private val dateCache = LruCache<String, String>(100)
