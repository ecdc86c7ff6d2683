/*
 * Tests CalendarHelper.addToCalendar against a Robolectric content provider registered under the
 * calendar authority. The provider answers every query with the rows a test puts in calendars and
 * records each insert with its URI, so a test fills calendars, calls addToCalendar, then reads
 * back the event row, the reminder rows and the latest toast. Permissions are granted per test
 * through the application shadow; the last test checks that a missing permission or an empty
 * calendar list inserts nothing and toasts the reason.
 */
package com.evririo.kutils

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalendarHelperTest {
    /** The calendar provider: answers with its calendars and keeps each inserted row. */
    class CalendarProvider : ContentProvider() {
        /**
         * Each row follows the query's four columns: id, display name, account name, owner
         * account.
         */
        val calendars = mutableListOf<Array<Any>>()
        /**
         * Kept in insert order, so index 0 is the event and later entries are its reminders.
         */
        val inserted = mutableListOf<Pair<Uri, ContentValues>>()
        override fun onCreate() = true
        /**
         * The URI, projection, selection and arguments are ignored, so any filtering of calendars,
         * such as by owner, has to happen in the helper.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.OWNER_ACCOUNT))
                .apply { calendars.forEach { addRow(it) } }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            inserted += uri to values!!
            // The returned id is 40 plus the number of inserts so far: the event, inserted first,
            // gets id 41, which is why the reminders below are expected to carry event id 41.
            return ContentUris.withAppendedId(uri, 40L + inserted.size)
        }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * Created per test instance, so calendars and inserted start empty in each test.
     */
    private val provider = Robolectric.setupContentProvider(CalendarProvider::class.java, AUTHORITY)
    /**
     * A non-all-day event one hour long (1,000,000 to 4,600,000 ms) with reminders 15 and 60
     * minutes before.
     */
    private val visit = CalendarEvent("Site visit", "Gate 3", 1_000_000L, 4_600_000L, false, listOf(15, 60))

    private fun grant() = shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    @Test
    fun theEventGoesIntoTheOnlyCalendarWithItsReminders() {
        grant()
        // Account name equals owner account, so this is the calendar the user owns.
        provider.calendars += arrayOf(7L, "Work", "ann@example.com", "ann@example.com")
        // A calendar that another account owns is not offered.
        provider.calendars += arrayOf(8L, "Holidays", "ann@example.com", "holidays@example.com")

        CalendarHelper(application).addToCalendar(visit)

        // The first insert must be the event itself, sent to the events table.
        val (uri, event) = provider.inserted[0]
        assertEquals(Events.CONTENT_URI, uri)
        // All-day false is stored as 0, and the event is given the UTC time zone.
        assertEquals(listOf(7L, "Site visit", "Gate 3", 1_000_000L, 4_600_000L, 0, "UTC"),
            listOf(event.getAsLong(Events.CALENDAR_ID), event.getAsString(Events.TITLE), event.getAsString(Events.DESCRIPTION),
                event.getAsLong(Events.DTSTART), event.getAsLong(Events.DTEND), event.getAsInteger(Events.ALL_DAY),
                event.getAsString(Events.EVENT_TIMEZONE)))
        // One reminder row per minute value, in list order, each pointing at the event id 41
        // returned by the first insert.
        assertEquals(listOf(Reminders.CONTENT_URI to "41:15", Reminders.CONTENT_URI to "41:60"), provider.inserted.drop(1).map {
            it.first to "${it.second.getAsInteger(Reminders.EVENT_ID)}:${it.second.getAsInteger(Reminders.MINUTES)}"
        })
        assertEquals(application.getString(R.string.calendarhelper_event_added), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withSeveralCalendarsTheUserPicksOne() {
        grant()
        provider.calendars += arrayOf(7L, "Work", "ann@example.com", "ann@example.com")
        provider.calendars += arrayOf(9L, "Home", "ann.home@example.com", "ann.home@example.com")
        // A started activity is needed because choosing between calendars shows a dialog, which an
        // application context cannot host.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        // The AppCompat theme lets the helper build an androidx AlertDialog on top of the plain
        // activity.
        CalendarHelper(ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_Light)).addToCalendar(visit)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 is the second calendar row, Home, so calendar 9 should get the event.
        shadowOf(dialog.listView).performItemClick(1)

        assertEquals(listOf(9L), provider.inserted.filter { it.first == Events.CONTENT_URI }.map { it.second.getAsLong(Events.CALENDAR_ID) })
        assertEquals(application.getString(R.string.calendarhelper_event_added), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutPermissionOrCalendarsNothingIsAddedAndTheUserIsTold() {
        // No permission has been granted yet, so the helper stops before querying.
        CalendarHelper(application).addToCalendar(visit)
        assertEquals(application.getString(R.string.calendarhelper_no_permission), ShadowToast.getTextOfLatestToast())

        // Permission now holds, but calendars is still empty, so the helper reports that instead.
        grant()
        CalendarHelper(application).addToCalendar(visit)
        assertEquals(application.getString(R.string.calendarhelper_no_calendars), ShadowToast.getTextOfLatestToast())
        assertTrue(provider.inserted.isEmpty())
    }
}
