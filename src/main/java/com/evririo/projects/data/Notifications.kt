package com.evririo.projects.data

import android.content.SharedPreferences
import android.database.DataSetObservable
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optBoolean
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants
import com.evririo.projects.ProjectApp
import java.io.File
import java.text.ParseException
import java.util.Date

/**
 * Observers get notifyChanged when the list is replaced or grown, and notifyInvalidated when only
 * read flags change.
 */
object Notifications : DataSetObservable() {
    private var json: KJsonArray = KJsonArray()

    init {
        // A category change made while offline is sent when the app closes.
        ProjectApp.INSTANCE.addOnCloseListener {
            // Send any pending settings to the server when the application closes.
            if (isCategorySyncPending) {
                sendPreferencesToServer()
            }
        }

        restoreJson()
    }

    fun getContentItem(json: KJsonObject): ContentItem? {
        return getContentItem(
                json.optInt("division_id"),
                json.optInt("menu_id"),
                json.optInt("content_id")
        )
    }

    /**
     * A non-zero contentId wins over menuItemId, e.g. (3, 7, 12) gives ContentItem(3, 12), (3, 7,
     * 0) gives ContentItem(3, 7), and a zero divisionId gives null.
     */
    fun getContentItem(divisionId: Int, menuItemId: Int, contentId: Int): ContentItem? {
        var itemId: Int = menuItemId
        if (contentId != 0) {
            itemId = contentId
        }
        return if (divisionId != 0 && itemId != 0)
            ContentItem(divisionId, itemId)
        else
            null
    }

    /**
     * Sends the locally stored notification preferences to the server.
     */
    fun sendPreferencesToServer() {

        // The pending flag is cleared before the request is built; offline, it is set so the close
        // listener retries.
        if (ProjectApp.INSTANCE.hasNetworkConnection()) {
            isCategorySyncPending = false
        } else {
            isCategorySyncPending = true
            return
        }

        val requestParams = KJsonObject(
            "app" to AppData.appId,
            "key" to AppData.key,
            "os" to "ANDROID",
            "devicetype" to AppData.deviceType,
            "version" to AppData.appVersion,
            "os_version" to Build.VERSION.RELEASE,
            "device_id" to AppData.deviceId
        )

        val divisionIds = Divisions.divisionMetas.objects().map { it.optInt("division_id") }

        // A division is sent unless its "notif_" preference was switched off, since the default is
        // true.
        val checkedDivisionIds = divisionIds.filter { Notifications.shouldShowNotification(it) }

        requestParams.set("categories", KJsonArray(checkedDivisionIds))

        val tag = Notifications::class.java.simpleName
        val request = HttpRequest(
            url = "https://api.example/gateway/setcategories.php",
            requestParams = mapOf("json" to requestParams.toString()),
            onError = { isCategorySyncPending = true },
            onSuccess = {
                Log.i(tag, "Saved category preferences: $checkedDivisionIds")
            })

        request.execute()
    }

    /**
     * Equality includes unread, so the same message read and unread counts as two different
     * values.
     */
    class Notification(val title: String, val body: String, val date: Date, val divisionId: Int, val contentItem: ContentItem?, unread: Boolean) {
        var unread: Boolean = unread
            private set

        constructor(json: KJsonObject): this(
            json.optString("title"),
            json.optString("body"),
            parseDate(json.optString("adddate")),
            json.optInt("division_id"),
            getContentItem(json),
            json.optBoolean("unread")
        )

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Notification) return false

            if (title != other.title) return false
            if (body != other.body) return false
            if (date != other.date) return false
            if (divisionId != other.divisionId) return false
            if (contentItem != other.contentItem) return false
            if (unread != other.unread) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + body.hashCode()
            result = 31 * result + date.hashCode()
            result = 31 * result + divisionId
            result = 31 * result + (contentItem?.hashCode() ?: 0)
            result = 31 * result + (if (unread) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Notification(title=$title, body=$body, date=$date, divisionId=$divisionId, contentItem=$contentItem, unread=$unread)"
        }

    }

    /**
     * Items are filtered by their division's preference before being wrapped, so hidden divisions
     * never reach observers.
     */
    val visibleNotifications get() = json.objects()
        .filter { shouldShowNotification(divisionId = it.optInt("division_id")) }
        .map { Notification(it) }

    /**
     * fold visits every item and does not stop at the first change, so all unread flags are
     * cleared.
     */
    fun markAllAsRead() {
        // Set everything to unread false, if updated store json and notify the observer.
        val anyChanged = json.objects()
            .fold(false) { changed, item ->
                if (item.optBoolean("unread")) {
                    item["unread"] = false
                    true
                } else
                    changed
            }

        // The cache is written and observers notified only when at least one flag actually
        // flipped.
        if (anyChanged) {
            saveJson()
            notifyInvalidated()
        }
    }

    fun addNewMessage(title: String?, body: String?) {
        // Add the new notification in the same format as the notifications from the server.
        val dateString = Constants.INPUT_DATE_TIME_FORMAT.format(Date())

        // This entry has no division_id. It is only in memory until the next saveJson call.
        json.add(KJsonObject(
            "title" to (title ?: ""),
            "body" to (body ?: ""),
            "adddate" to dateString,
            "unread" to true
        ))
        notifyChanged()
    }

    fun setNotifications(newJson: KJsonArray) {
        // A first load with a single item keeps that item unread; only a batch of two or more is
        // treated as already seen.
        if (json.isEmpty() && newJson.size > 1) {
            // On the first load, mark everything as read.
            newJson.objects().forEach { it["unread"] = false }
            json = newJson

            saveJson()
        } else {
            // Find the previous entry with the same date, title and body
            newJson.objects().forEach { newItem ->
                val previous = json.objects().find {
                    // Entries are matched on title, body and adddate together, so an edited body
                    // counts as a new, unread message.
                    it["title"] == newItem["title"] &&
                    it["body"] == newItem["body"] &&
                    it["adddate"] == newItem["adddate"]
                }

                // No previous entry found -> Unread changes to true (so unread)
                // Previous entry found, unread == true -> unread changes to true
                // Previous entry found, unread == false -> unread changes to false
                newItem.set("unread", previous == null || previous.optBoolean("unread"))
            }

            // Update the new data and store it
            json = newJson
            saveJson()
        }

        notifyChanged()
    }

    private fun getCacheFile(): File = AppData.getFile("notifications.json")
    private fun saveJson() {
        getCacheFile().writeText(json.toString())
    }
    private fun restoreJson() {
        val f = getCacheFile()

        // If the cache file doesn't exist an empty array is used.
        json = if (f.exists()) {
            // The cache file holds the last list as a JSON array string, written by saveJson.
            KJsonArray(f.readText())
        } else {
            KJsonArray()
        }
    }

    private fun parseDate(input: String): Date {
        try {
            return Constants.INPUT_DATE_TIME_FORMAT.parse(input)
        } catch (e: ParseException) {
            // An unparsable adddate becomes the epoch instead of failing the whole Notification.
            return Date(0)
        }
    }

    // ----------------------------------
    // notification stuff
    // ----------------------------------
    private fun preferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(ProjectApp.INSTANCE)
    }

    /**
     * Set to true if there are pending changes to the categories the user wants to receive
     * notifications for.
     * Set to false if the current list of categories the user wants to receive notifications for
     * is sent to the server.
     */
    private var isCategorySyncPending: Boolean
        set(value) {
            // False removes the key, so the getter falls back to its false default.
            if (value) {
                preferences().edit().putBoolean("notification_update_pending", value).apply()
            } else {
                preferences().edit().remove("notification_update_pending").apply()
            }
        }
        get() = preferences().getBoolean("notification_update_pending", false)


    fun shouldShowNotification(divisionId: Int): Boolean {
        // Divisions are opted in until the user turns them off.
        return preferences().getBoolean("notif_$divisionId", true)
    }

    fun hasSavedLocation(): Boolean = preferences().contains("location_search")

    fun updateSettingsForLocation() {
    }
}
