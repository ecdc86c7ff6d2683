package com.evririo.projects.page.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.data.geojson.GeoJsonFeature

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
    for (lng in coords) {
        include(lng)
    }
}
