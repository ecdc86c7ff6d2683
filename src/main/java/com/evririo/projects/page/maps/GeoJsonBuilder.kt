package com.evririo.projects.page.maps

import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject

/**
 * Build GeoJSON json object of a layer
 * This class also lets the builder add new features to an existing layer
 *
 * @constructor Create a Geo json builder, empty unless features are given
 */
class GeoJsonBuilder(
    private val features: KJsonArray = KJsonArray()
) {

    /**
     * Adds new features to the existing collection
     */
    fun addFeatures(array: KJsonArray) {
        // Appends to the same array the constructor received, since it is stored without a copy.
        // No duplicate check is made here, so adding a feature twice may store it twice.
        features.addAll(array)
    }

    /**
     * Checks if the collection has no features
     */
    val isEmpty get() = features.isEmpty()

    /**
     * Build the GeoJSON feature collection as a json object
     */
    fun build() = KJsonObject(
        "type" to "FeatureCollection",
        "features" to features
    )
}
