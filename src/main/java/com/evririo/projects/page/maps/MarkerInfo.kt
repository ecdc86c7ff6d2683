/*
 * Pairs a marker icon with its anchor point.
 */
package com.evririo.projects.page.maps

import android.graphics.PointF
import com.google.android.gms.maps.model.BitmapDescriptor

data class MarkerInfo(val icon: BitmapDescriptor, val anchor: PointF)
