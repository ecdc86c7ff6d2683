/*
 * Adds a CalendarEvent to the device calendar through the calendar content provider. The public
 * addToCalendar gets calendars from findCalendars, then inserts straight into the only one or
 * shows createChooserDialog, whose pick leads to the same private insert. That insert writes the
 * event row, then one alert reminder row per reminders entry, keyed by the id parsed from the
 * returned URI. Each outcome goes to listener, which starts as a default that shows short toasts.
 */
package com.evririo.kutils

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Typeface
import android.provider.CalendarContract
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.util.TimeZone

/**
 * Every query and insert is reached only through addToCalendar(event), which checks both calendar
 * permissions first.
 */
@SuppressLint("MissingPermission")
class CalendarHelper(val context: Context)  {
    private var listener: CalendarHelperListener = DefaultCalendarHelperListener()

    /**
     * Shows a short toast for the permission, no-calendar and success outcomes, and stays silent
     * on cancellation, which also covers a failed insert.
     */
    private inner class DefaultCalendarHelperListener : CalendarHelperListener {

        fun toast(@StringRes resId: Int) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
        }

        override fun onNoPermission(event: CalendarEvent) = toast(R.string.calendarhelper_no_permission)

        override fun onNoConfiguredCalendars(event: CalendarEvent) = toast(R.string.calendarhelper_no_calendars)

        override fun onEventAdded(event: CalendarEvent) = toast(R.string.calendarhelper_event_added)

        override fun onCancelled(event: CalendarEvent) { /* do nothing */ }
    }

    /**
     * One calendar row kept by findCalendars: id becomes the event's CALENDAR_ID, and name and
     * account are shown in the chooser.
     */
    internal class Calendar(
        val id: Long,
        val name: String,
        val account: String
    )

    /**
     * Each item shows the name in bold on the first line and the account smaller on the second:
     * for name Home and account me the text is Home\nme, bold covers 0 to 4 and the 0.8 size
     * covers 5 to 7, skipping the newline.
     */
    private fun createChooserDialog(calendars: List<Calendar>, event: CalendarEvent) {
        val calendarNames = calendars.map { cal ->
            SpannableString(cal.name + "\n" + cal.account).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, cal.name.length, SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(RelativeSizeSpan(0.8f), cal.name.length + 1, this.length, SPAN_EXCLUSIVE_INCLUSIVE)
            }
        }.toTypedArray<CharSequence>()

        /**
         * Dismiss also fires after an item is picked, so this flag limits onCancelled to dialogs
         * that close without a pick, such as through Cancel.
         */
        var hasMadeSelection = false
        AlertDialog.Builder(context).apply {
            setTitle(R.string.calendarhelper_pick_account)
            setNegativeButton(android.R.string.cancel, null)
            setItems(calendarNames) { _, which ->
                hasMadeSelection = true
                addToCalendar(calendars[which], event)
            }
            setOnDismissListener {
                if (!hasMadeSelection) listener.onCancelled(event)
            }
            show()
        }
    }

    private fun addToCalendar(calendar: Calendar, event: CalendarEvent) {
        val dataMap = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar.id)
            put(CalendarContract.Events.TITLE, event.title)
            put(CalendarContract.Events.DESCRIPTION, event.description)
            put(CalendarContract.Events.DTSTART, event.startTime)
            put(CalendarContract.Events.DTEND, event.endTime)
            put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
            // Start and end are stored unchanged with the UTC zone, so startTime and endTime must
            // already be UTC epoch milliseconds.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").id)
            put(CalendarContract.Events.ALL_DAY, if (event.allDay) 1 else 0)
            put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.packageName)
        }

        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, dataMap)
        // Null when insert returns null or the last segment is not a number in Int range; that
        // case is reported as onCancelled and no reminders are written.
        val calEntryId = uri?.lastPathSegment?.toIntOrNull()

        if(calEntryId == null) {
            Log.e(CalendarHelper::class.java.simpleName, "Failed to insert event ${event.title} in calendar! id=$calEntryId")
            listener.onCancelled(event)
            return
        }

        // Each value becomes one alert that many minutes before the start; the insert results are
        // not checked, so onEventAdded still follows.
        for (reminder in event.reminders) {
            val reminderValues = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, calEntryId)
                put(CalendarContract.Reminders.MINUTES, reminder)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }

            context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)
        }
        listener.onEventAdded(event)
    }

    /**
     * Zero calendars report onNoConfiguredCalendars, exactly one is used without asking, and two
     * or more open the chooser.
     */
    fun addToCalendar(event: CalendarEvent) {
        if(!checkPermissions()) {
            listener.onNoPermission(event)
            return
        }

        val availableCalendars = findCalendars()
        if(availableCalendars.isEmpty()) {
            listener.onNoConfiguredCalendars(event)
            return
        }
        else if(availableCalendars.count() == 1) {
            addToCalendar(availableCalendars.first(), event)
        } else {
            createChooserDialog(availableCalendars, event)
        }
    }

    private fun findCalendars(): List<Calendar> {
        val calendars = ArrayList<Calendar>()

        // Run query
        val uri = CalendarContract.Calendars.CONTENT_URI
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT
        )

        // A null cursor leaves the list empty, which the caller reports as no configured
        // calendars; only rows whose owner account equals the account name are kept.
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            while(cursor.moveToNext()) {
                val _id = cursor.getLong(cursor.getColumnIndex(projection[0]))
                val name = cursor.getString(cursor.getColumnIndex(projection[1]))
                val accountName = cursor.getString(cursor.getColumnIndex(projection[2]))
                val ownerAccount = cursor.getString(cursor.getColumnIndex(projection[3]))

                if(ownerAccount == accountName) {
                    calendars.add(Calendar(_id, name, accountName))
                }
            }
        }
        return calendars
    }

    /**
     * Both permissions are required because findCalendars reads and the insert writes.
     */
    private fun checkPermissions(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PERMISSION_GRANTED
}
