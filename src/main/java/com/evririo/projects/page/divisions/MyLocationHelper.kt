/*
 * Supplies a coarse location to callbacks, preferring a recent, accurate fix that is already known
 * and starting live updates only otherwise. A fix counts as usable when its accuracy is at most
 * 250 m and it is less than five minutes old. Callbacks waiting for live updates are queued in
 * listeners. The first usable update serves them all together, or they all get null if the timeout
 * or cancel runs first.
 */
package com.evririo.projects.page.divisions

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.util.concurrent.TimeUnit

class MyLocationHelper(private val context: Context) {
	val locationManager: LocationManager
		get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
	private var cachedLocation: Location? = null
	
	private val listeners = mutableListOf<((Location?) -> Unit)>()
	private val timeoutHandler = Handler(Looper.getMainLooper())
	private val timeoutTask = Runnable { cancel() }
	
	private val locationListener = object : LocationListener {
		override fun onLocationChanged(loc: Location) {
			if (isValidLocation(loc)) {
				locationManager.removeUpdates(this)
				cachedLocation = loc
				listeners.forEach { listener -> listener(loc) }
				listeners.clear()
				timeoutHandler.removeCallbacks(timeoutTask)
			}
		}
		
		override fun onProviderEnabled(provider: String) {}
		override fun onProviderDisabled(provider: String) {}
		override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
	}
	
	fun getCoarseLocation(timeoutMs: Long, listener: (Location?) -> Unit) {
		val criteria = Criteria()
		criteria.accuracy = Criteria.ACCURACY_COARSE
		criteria.powerRequirement = Criteria.POWER_HIGH
		getLocation(criteria, timeoutMs, listener)
	}
	
	@SuppressLint("MissingPermission")
	private fun getLocation(criteria: Criteria, timeoutMs: Long, listener: (Location?) -> Unit) {
		// The cached fix is checked again because it may have aged past five minutes since it was
		// stored.
		var bestLocation: Location? = cachedLocation
		if (bestLocation != null && isValidLocation(bestLocation)) {
			listener(bestLocation)
			return
		}
		
		locationManager.run {
			// Each provider's usable last known fix overwrites the one before, so the last usable
			// fix in allProviders order is the one returned.
			for (provider in allProviders) {
				val lastKnown = getLastKnownLocation(provider)
				if (isValidLocation(lastKnown)) bestLocation = lastKnown
			}
		}
		
		if (bestLocation != null) {
			cachedLocation = bestLocation
			listener(bestLocation)
		} else {
			listeners.add(listener)
			// Updates arrive on the main looper with no minimum time or distance, and unusable
			// fixes are ignored while listening continues. The timeout restarts on every call. A
			// timeoutMs of zero or less means waiting until a usable fix arrives or cancel runs.
			locationManager.requestLocationUpdates(
				0,
				0f,
				criteria,
				locationListener,
				Looper.getMainLooper()
			)
			timeoutHandler.removeCallbacks(timeoutTask)
			if (timeoutMs > 0) timeoutHandler.postDelayed(timeoutTask, timeoutMs)
		}
	}
	
	fun cancel() {
		locationManager.removeUpdates(locationListener)
		listeners.forEach { it(null) }
		listeners.clear()
	}
	
	private fun isValidLocation(location: Location?): Boolean {
		if (location == null) return false
		val isAccurate = location.hasAccuracy() && location.accuracy <= 250
		val diff = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
		val isRecent = diff < TimeUnit.MINUTES.toNanos(5)
		return isAccurate && isRecent
	}
}
