/*
 * Opens the division map from the list's menu and reads it through the shadow of the latest
 * GoogleMap. It checks that there is one marker for each listed division, that the camera bounds
 * hold every marker, that the layer buttons and traffic switch reach the map, and that tapping an
 * info window opens the division.
 */
package com.evririo.projects.divisions

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.evririo.projects.AppTest
import com.evririo.projects.ProjectActivity
import com.evririo.projects.page.download.DownloadPage
import com.evririo.projects.vanoord.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import maps.PlayServicesMaps.ShadowGoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DivisionMapTest : AppTest() {
    @Test
    fun divisionsShowAsMarkersWhoseInfoWindowOpensTheDivision() {
        launch()
        await { host.texts().contains("Harbour East") }
        // Waits after the list shows before the map menu item is tapped.
        host.settle(500)
        view<View>(R.id.menu_division_map).performClick()
        // Three markers are expected, one for each listed division. The private division is not
        // among them.
        await { ShadowGoogleMap.latest()?.markers?.size == 3 }
        val map = ShadowGoogleMap.latest()
        // The visible divisions; the private one needs a login.
        assertEquals(setOf("Harbour East", "Dike Reinforcement North", "Bridge South"), map.markers.map { it.title }.toSet())
        // The camera was set to bounds, so each marker position must lie inside them.
        val bounds = map.camera as LatLngBounds
        map.markers.forEach { assertTrue(bounds.contains(it.position)) }

        // The layers and the traffic switch.
        view<View>(R.id.maps_layers_button).performClick()
        view<View>(R.id.maps_layer_hybrid).performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        // The chosen layer button is marked as selected.
        assertTrue(view<View>(R.id.maps_layer_hybrid).isSelected)
        view<View>(R.id.maps_layer_satellite).performClick()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        view<SwitchCompat>(R.id.maps_traffic_switch).isChecked = true
        assertTrue(map.isTrafficEnabled)

        map.clickInfoWindow(map.markers.first { it.title == "Harbour East" })
        // Either outcome opens the division: the project screen straight away, or the download
        // page first.
        await {
            host.top() is ProjectActivity ||
                (host.top() as FragmentActivity).supportFragmentManager.fragments.any { it is DownloadPage }
        }
    }
}
