/*
 * Global app state kept in a singleton object. Login fields persist through preference delegates,
 * and login and logout broadcast on loginChangeEvent. It also holds device and app identifiers for
 * requests and resolves relative file paths under ProjectApp.contentDir. reload restores the
 * stored division metadata and favourites.
 */
package com.evririo.projects.data

import android.annotation.SuppressLint
import android.os.Build
import android.preference.PreferenceManager
import com.evririo.kutils.Event
import com.evririo.kutils.PreferenceDelegate
import com.evririo.kutils.PreferenceDelegateHelper
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import com.evririo.projects.vanoord.R
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import java.io.File
import java.util.Locale

@SuppressLint("SimpleDateFormat")
object AppData {
	var skipDivisionScreen = false

	val loginChangeEvent = Event<Boolean>()
	/**
	 * Each delegate reads ProjectApp.INSTANCE on first access, so AppData must not be touched
	 * before ProjectApp.onCreate assigns it.
	 */
	var key: String by PreferenceDelegate(PreferenceDelegateHelper.getPreferences(ProjectApp.INSTANCE, null), "key", PreferenceDelegateHelper.getImplicitDefault(String::class.java))
	var userId: Int by PreferenceDelegate(PreferenceDelegateHelper.getPreferences(ProjectApp.INSTANCE, null), "user_id", PreferenceDelegateHelper.getImplicitDefault(Int::class.javaObjectType))
	var email: String by PreferenceDelegate(PreferenceDelegateHelper.getPreferences(ProjectApp.INSTANCE, null), "email", PreferenceDelegateHelper.getImplicitDefault(String::class.java))
	var name: String by PreferenceDelegate(PreferenceDelegateHelper.getPreferences(ProjectApp.INSTANCE, null), "name", PreferenceDelegateHelper.getImplicitDefault(String::class.java))
	var isWaiting: Boolean by PreferenceDelegate(PreferenceDelegateHelper.getPreferences(ProjectApp.INSTANCE, null), "isWaiting", PreferenceDelegateHelper.getImplicitDefault(Boolean::class.javaObjectType))

	val userLanguage: String
		get() = Divisions.selectedLanguage.takeIf { it.isNotEmpty() }
			?:Locale.getDefault().language
	val appVersion
		get() = "1.2.2"
	val deviceType = Build.MODEL
	val appId
		get() = ProjectApp.INSTANCE.getString(R.string.app_id)
	val deviceId
		get() =
				if (FirebaseApp.getApps(ProjectApp.INSTANCE).isNotEmpty())
				FirebaseInstanceId.getInstance().id
			else "0"

	fun isLoggedIn(): Boolean {
		// A stored key is not enough while isWaiting is true.
		return key.isNotEmpty() && !isWaiting
	}

	fun reload() {
		Divisions.restoreMeta()
		Favourites.restoreFavourites()
	}

	fun getFile(path: String) = File(getFilePath(path, false))

	@Suppress("UNUSED_PARAMETER")
	fun getFilePath(path: String, flag: Boolean = true): String {
		// URLs and absolute paths pass through unchanged, e.g. "img/a.png" becomes contentDir +
		// "/img/a.png".
		return if (path.startsWith("http") || File(path).isAbsolute) {
			path
		} else {
			ProjectApp.contentDir.absolutePath + File.separator + path
		}
	}

	fun logout() {
		key = ""
		userId = 0
		email = ""
		name = ""

		// Downloaded and cached files are wiped before metadata is refreshed, and listeners hear
		// false only afterwards.
		ProjectApp.INSTANCE.deleteAllData()
		Divisions.updateMetaAsync()

		loginChangeEvent.call(false)
	}

	fun onLogin() {
		loginChangeEvent.call(true)
	}

	fun shouldAcceptTerms() = false

	fun preferences() = PreferenceManager.getDefaultSharedPreferences(ProjectApp.INSTANCE)

	fun getThumbnailPath(item: KJsonObject): String? {
		val supportedImages = listOf("jpg", "jpeg", "png", "gif")
		fun File.isImage() = extension.toLowerCase() in supportedImages

		// The item's own "image" is used only if it resolves to an existing file with an image
		// extension.
		var filePath: String? = item.optString("image").takeIf { getFile(it).run { isFile && isImage() } }

		if (filePath == null) {
			item.getArray("data").objects().forEach {
				// Data objects are checked in order and keys in this order, so data[0] with thumb
				// "a.mp4" and image "b.png" returns "b.png".
				arrayOf("thumb", "image", "poster", "file").forEach { key ->
					filePath = it.optString(key).takeIf { getFile(it).run { isFile && isImage() } }
					if (filePath != null) {
						return filePath
					}
				}
			}
		}

		// The stored path is returned as written, not the resolved absolute path.
		return filePath
	}

}
