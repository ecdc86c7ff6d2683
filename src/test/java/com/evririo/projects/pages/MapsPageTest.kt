/*
 * Opens the map page and waits for the three markers taken from the division's items. It checks
 * their titles, one marker's snippet, and that the camera was set from bounds. A click on a
 * marker's info window must open that item.
 */
package com.evririo.projects.pages

import com.google.android.gms.maps.model.LatLngBounds
import maps.PlayServicesMaps.ShadowGoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MapsPageTest : ContentTest() {
    @Test
    fun mapShowsThePointsOfItsItemsAndAnInfoWindowOpensTheItem() {
        openHarbourEast()
        tap("Map")
        val map = ShadowGoogleMap.latest()
        // The markers are polled for, not expected at once.
        await { map.markers.size == 3 }
        assertEquals(listOf("Crane", "Site office", "Work started"), map.markers.map { it.title }.sorted())
        assertEquals("Information point", map.markers.single { it.title == "Site office" }.snippet)
        assertTrue(map.camera is LatLngBounds)

        map.clickInfoWindow(map.markers.single { it.title == "Work started" })
        host.settle(800)
        // The item's title and subtitle are the first two texts once it opens.
        assertEquals(listOf("Work started", "The first pile has been driven"), host.texts().take(2))
    }
}
