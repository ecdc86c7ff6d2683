/*
 * Holds app-wide division state: the metadata from divisions.json, the selected division and
 * language, and the content loaded for that selection. Metadata is refreshed from the server by
 * updateMetaAsync or reread from disk by restoreMeta, and both recompute the skip-division-screen
 * flag. Content is parsed from each division's menu.json on demand. Downloads started here set
 * isDownloading, and a local broadcast receiver, registered when the object is first used, clears
 * it, fires downloadCompleteEvent and closes any language-change dialog.
 */
package com.evririo.projects.data

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.evririo.kutils.Event
import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.async
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optBoolean
import com.evririo.kutils.json.optObject
import com.evririo.kutils.json.optString
import com.evririo.kutils.sync
import com.evririo.projects.ProjectActivity
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.data.files.FileManager
import com.evririo.projects.page.PageFactory

import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

import org.json.JSONException

object Divisions {
    /**
     * Replaced as a whole by restoreMeta or applyMeta; the getters below all read from whichever
     * object is current.
     */
    var divisionMeta = KJsonObject()
        private set

    var currentContent = DivisionContent()
        private set

    /**
     * -1 means no division is chosen; updateLanguage starts a download only when this differs from
     * -1.
     */
    var selectedDivision = -1

    var isReloading: Boolean = false
        private set
    val divisionUpdateEvent = Event<DivisionUpdateEvent>()

    var selectedLanguage: String = ""
    var isDownloading: Boolean = false
        private set
    val downloadCompleteEvent = Event<DownloadCompleteEvent>()
    /**
     * Set while a language change waits for its download, and cleared by the receiver when an
     * update completes.
     */
    var pendingLanguage: String? = null
        private set
    private var languageChangeDialog: ProgressDialog? = null

    private val downloadFinishReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the completion action changes state; any other action is ignored.
            if (intent.action == "com.evririo.projects.vanoord.action.UPDATE_COMPLETE") {
                isDownloading = false
                val wasNewVersionDownloaded = intent.getBooleanExtra("has_updated", false)
                val success = intent.getBooleanExtra("success", false)
                downloadCompleteEvent.call(DownloadCompleteEvent(success, wasNewVersionDownloaded))
                languageChangeDialog?.dismiss()
                pendingLanguage = null
            }
        }
    }

    init {
        LocalBroadcastManager.getInstance(ProjectApp.INSTANCE).registerReceiver(downloadFinishReceiver, DownloaderIntentFilter())
    }

    /**
     * Never throws: any read or parse error yields an empty DivisionContent with id 0.
     */
    fun loadDivisionContent(divisionId: Int, language: String): DivisionContent {
        val menufile = AppData.getFile("$divisionId/menu.json")
        try {
            val menuContent = menufile.readText()
            val menuRoot = KJsonArray(menuContent).getObject(0)
            val languageArray = menuRoot?.getArray("languages")
            // Falls back to the first language entry when the requested code is absent, so an
            // unmatched language still shows content.
            val languageJson = languageArray?.objects()?.firstOrNull { it["language_code"] == language }
                ?: languageArray?.objects()?.firstOrNull()
            val data = languageJson?.getArray("data")

            // When either the root or the language's data is missing, an empty object replaces the
            // root, so backgrounds and categories are read from nothing.
            val menuJSON = if (menuRoot == null || data == null) {
                Log.e(javaClass.simpleName, "Failed to read menu json. No json: $menuContent")
                KJsonObject()
            } else menuRoot
            val menuData = data ?: KJsonArray().also {
                Log.e(javaClass.simpleName, "Failed to read menu json. No data for language '$language'")
            }

            return DivisionContent(
                divisionId, menuJSON, menuData
            )
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Failed to read menu json", e)
            return DivisionContent()
        }
    }

    fun restoreMeta(): Boolean {
        val metaFile = AppData.getFile("divisions.json")
        var foundMeta = false
        try {
            divisionMeta = KJsonObject(metaFile.readText())
            foundMeta = true
        } catch (ignored: FileNotFoundException) {
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Reload Divisions Failed", e)
        }
        // Recomputed even when the read fails, using whatever meta was already loaded.
        AppData.skipDivisionScreen = divisionMetas.size == 1
        return foundMeta
    }

    /**
     * Null when no division matches selectedDivision; this includes the unselected value -1,
     * unless a division uses that id.
     */
    val currentMeta get() = getDivisionMeta(selectedDivision)
    val divisionMetas get() = divisionMeta.optArray("divisions")
    val availableLanguages: KJsonObject get() = divisionMeta.optObject("languages")
    val headerImage: String get() = divisionMeta.optString("app_background")
    val hasFeedbackPage: Boolean
        get() = divisionMeta.optBoolean("support_email")
    val divisionCategories: KJsonArray get() = divisionMeta.optArray("division_categories")

    fun resetSelection() {
        selectedDivision = -1
        selectedLanguage = ""
    }

    /**
     * The preference is saved before branching. With a ProjectActivity and a selected division,
     * the new language's content downloads behind a progress dialog that the receiver dismisses.
     * Otherwise the activity is recreated so the locale takes effect.
     */
    fun updateLanguage(activity: Activity?, language: String) {
        selectedLanguage = language
        LocaleHelper.setLocale(activity, language)
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("preferred_language", language).apply()

        if (activity is ProjectActivity && selectedDivision != -1) {
            startContentDownload(activity, selectedDivision, selectedLanguage)
            languageChangeDialog = ProgressDialog(activity).also { it.show() }
            pendingLanguage = language
        } else {
            activity?.recreate()
        }
    }

    fun updateMetaAsync() {
        val deviceInfoJson = KJsonObject(
            "app" to AppData.appId,
            "key" to AppData.key,
            "os" to "ANDROID",
            "os_version" to Build.VERSION.RELEASE,
            "version" to AppData.appVersion,
            "devicetype" to AppData.deviceType,
            "device_id" to AppData.deviceId,
            "language" to AppData.userLanguage
        )

        isReloading = true
        HttpRequest(
            "https://projects.example/gateway/divisions.php",
            mapOf("json" to deviceInfoJson.toString()),
            onError = { e: Exception ->
                Log.e(javaClass.simpleName, "Division Update failed", e)
                isReloading = false
                divisionUpdateEvent.call(DivisionUpdateEvent(false))
            },
            onSuccess = { response: String ->
                async {
                    val success = try {
                        // Parsing comes first, so a malformed response throws before
                        // divisions.json is overwritten, and the previous file remains for
                        // restoreMeta.
                        KJsonObject(response).also { parsed ->
                            AppData.getFile("divisions.json").writeText(response)
                            applyMeta(parsed)
                        }
                        true
                    } catch (e: Exception) {
                        Log.e(javaClass.simpleName, "Failed to read or save division meta response", e)
                        false
                    }

                    // Runs after the async work whether or not parsing succeeded; notifications
                    // are read from whichever meta is current at that point.
                    sync {
                        isReloading = false
                        Notifications.setNotifications(divisionMeta.optArray("pushnotifications"))
                        Notifications.updateSettingsForLocation()
                        divisionUpdateEvent.call(DivisionUpdateEvent(success))
                    }
                }
            }
        ).execute()
    }

    /**
     * Besides swapping the meta, this recomputes the skip flag (true only for exactly one
     * division) and pushes notification preferences.
     */
    private fun applyMeta(divisionMeta: KJsonObject) {
        this.divisionMeta = divisionMeta
        AppData.skipDivisionScreen = divisionMetas.size == 1
        Notifications.sendPreferencesToServer()
    }

    fun startContentDownload(context: Context, divisionId: Int, lang: String) {
        FileManager[divisionId, lang].update(context)
        // Stays true until the completion broadcast arrives.
        isDownloading = true
    }

    fun getDivisionMeta(id: Int): KJsonObject? =
            divisionMetas.objects().firstOrNull { it["division_id"] == id }

    fun findUserLanguage(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ProjectApp.INSTANCE)
        // Uses the device locale's language when no preference was stored; the elvis only covers a
        // null result.
        return prefs.getString("preferred_language", Locale.getDefault().language) ?: ""
    }

    fun getContentDirectory(divisionId: Int): File = AppData.getFile("$divisionId")
    /**
     * Content counts as present once filelist.txt exists in the division folder.
     */
    fun isContentAvailable(divisionId: Int) = getContentDirectory(divisionId).resolve("filelist.txt").exists()

    /**
     * Reads menu.json again instead of using currentContent. A division with no top-level nodes
     * counts as empty, because all on an empty list is true.
     */
    fun isContentEmpty(id: Int, language: String) = loadDivisionContent(id, language).let {
        it.objects().all { PageFactory.isPageEmpty(it) }
    }

    fun loadCurrentDivisionContent() {
        // Uses the selection as it stands: with -1 it looks for -1/menu.json, and any read failure
        // gives empty content.
        currentContent = loadDivisionContent(selectedDivision, selectedLanguage)
    }
}
