/*
 * Application singleton that sets up shared state at process start. It publishes itself and the
 * download directory through companion fields, restores stored data, registers the Firebase token,
 * applies an optional locale and refuses one specific Maps key. It then follows the whole process
 * moving between foreground and background, updating isInBackground and calling registered close
 * listeners on each stop.
 */
package com.evririo.projects

import android.app.Application
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.evririo.kutils.Hash
import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.geocode.GeocodeTask
import com.evririo.projects.data.AppData
import com.evririo.projects.data.UnreadCount
import com.evririo.projects.firebase.FirebaseTokenRegistration
import com.evririo.projects.util.Statistics
import com.evririo.projects.vanoord.R
import java.io.File
import java.lang.ref.WeakReference

class ProjectApp : Application() {

	companion object {
		lateinit var INSTANCE: ProjectApp
		lateinit var contentDir: File
	}

	/**
	 * Listeners are held weakly, so a lambda that the caller does not keep referenced elsewhere
	 * can be collected and then silently skipped.
	 */
	private val onCloseListeners = ArrayList<WeakReference<() -> Unit>>()

	fun addOnCloseListener(listener: () -> Unit) {
		onCloseListeners.add(WeakReference(listener))
	}

	/**
	 * Starts true and stays true until the first ON_START.
	 */
	var isInBackground = true
		private set

	override fun onCreate() {
		super.onCreate()
		// Must be set before AppData.reload(), because AppData's preference delegates read
		// ProjectApp.INSTANCE when the object first initialises.
		INSTANCE = this
		// AppData.getFilePath resolves relative paths against this directory, so it is created up
		// front.
		contentDir = filesDir.resolve("dl").apply { mkdirs() }

		AppData.reload()
		FirebaseTokenRegistration.notifyServerAsync(this)

		// Empty means the system locale is used
		val localeTag = ""
		// setLocale only runs for a non-blank tag.
		if (localeTag.isNotBlank())
			LocaleHelper.setLocale(this, localeTag)

		checkGoogleApiKey()
		GeocodeTask.setApiKey(getString(R.string.google_maps_key))

		val applicationLifecycle = ProcessLifecycleOwner.get()
		applicationLifecycle.lifecycle.addObserver(ProcessLifecycleListener())
	}

	fun deleteAllData() {
		contentDir.deleteRecursively()
		// Both directories are recreated after wiping, so later writes still have a target.
		contentDir.mkdirs()
		cacheDir.deleteRecursively()
		cacheDir.mkdirs()
	}

	private fun checkGoogleApiKey() {
		val googleMapsKey = getString(R.string.google_maps_key)
		if (packageName != "com.evririo.projects.demo") {
			// Outside the demo package, startup fails with IllegalStateException when the key's
			// SHA-1 digest equals this fixed digest.
			if (Hash.sha1(googleMapsKey) == "7e39fc203b8ba7d757692548bb31b7e838bde7a1")
				throw IllegalStateException("This projects uses the masters Google API key. Generate a new API key in the cloud console and update the build.gradle accordingly.")
		}
	}

	@Keep
	private inner class ProcessLifecycleListener : LifecycleObserver {

		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		fun onProcessStart() {
			isInBackground = false
			Statistics.addValue("start")
			UnreadCount.clearBadge(applicationContext)
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		fun onProcessStop() {
			isInBackground = true
			Statistics.addValue("stop")
			// Cleared references yield null and are skipped.
			onCloseListeners.forEach { it.get()?.invoke() }
		}
	}
}
