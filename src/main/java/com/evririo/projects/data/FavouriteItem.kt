/*
 * Holds one saved favourite and converts it to and from a JSON object with the same seven keys, so
 * the output of toJson can be read back by the secondary constructor.
 */
package com.evririo.projects.data

import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString

data class FavouriteItem(val type: Int, val division_id: Int, val content_id: Int, val title: String, val subtitle: String, val date: String, val thumb: String) {
    /**
     * A missing type reads as -1, unlike the other fields, which take the optInt and optString
     * defaults.
     */
    constructor(json: KJsonObject) : this(json.optInt("type", -1), json.optInt("division_id"), json.optInt("content_id"), json.optString("title"), json.optString("subtitle"), json.optString("date"), json.optString("thumb"))

    fun toJson(): KJsonObject = KJsonObject(
            "type" to type,
            "division_id" to division_id,
            "content_id" to content_id,
            "title" to title,
            "subtitle" to subtitle,
            "date" to date,
            "thumb" to thumb
    )
}
