/*
 * Pairs a map coordinate with the name shown for it.
 */
package com.evririo.projects.page.settings

import com.google.android.gms.maps.model.LatLng

data class LocationItem(val location: LatLng, val displayName: String)
