package com.evririo.projects.page.maps

import com.evririo.kutils.json.KJsonObject
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.google.maps.android.data.geojson.GeoJsonPoint
import com.google.maps.android.data.geojson.GeoJsonPointStyle

/**
 * Division features have a numeric division_id and no content_id; content features have both
 * numeric.
 */
fun GeoJsonFeature.isDivisionFeature(): Boolean =
        getProperty("division_id")?.toIntOrNull() != null &&
                getProperty("content_id") == null

fun GeoJsonFeature.isContentFeature(): Boolean =
        getProperty("division_id")?.toIntOrNull() != null &&
                getProperty("content_id")?.toIntOrNull() != null

/**
 * build() throws IllegalStateException when nothing was included; that yields null.
 */
fun LatLngBounds.Builder.buildOrNull(): LatLngBounds? = try {
    build()
} catch (e: IllegalStateException) {
    null
}

fun LatLngBounds.Builder.include(bounds: LatLngBounds) {
    include(bounds.northeast)
    include(bounds.southwest)
}

fun LatLngBounds.Builder.include(coords: Iterable<LatLng>) {
    for (latLng in coords) {
        include(latLng)
    }
}

/**
 * Puts GeoJSON layers on the map of a [MapsPage] and measures them.
 */
class MapMarkerHelper(@Suppress("UNUSED_PARAMETER") page: MapsPage) {

    /**
     * Adds the GeoJSON feature collection to the map as a layer. Each point's marker takes its
     * title and snippet from the feature's title and description, and the icon that [markerFor]
     * gives; null keeps the default marker.
     */
    fun addGeoJson(map: GoogleMap, geoJson: KJsonObject, markerFor: (GeoJsonFeature) -> MarkerInfo? = { null }): GeoJsonLayer {
        val layer = GeoJsonLayer(map, geoJson.toOrgJson())
        for (feature in layer.features) {
            feature.pointStyle = GeoJsonPointStyle().apply {
                title = feature.getProperty("title")
                snippet = feature.getProperty("description")
                markerFor(feature)?.also { marker ->
                    icon = marker.icon
                    setAnchor(marker.anchor.x, marker.anchor.y)
                }
            }
        }
        layer.addLayerToMap()
        return layer
    }

    /**
     * The bounds of the layer's points, or null when it has none.
     */
    fun calculateBoundingBox(layer: GeoJsonLayer): LatLngBounds? = LatLngBounds.builder().apply {
        include(layer.features.mapNotNull { (it.geometry as? GeoJsonPoint)?.coordinates })
    }.buildOrNull()
}
