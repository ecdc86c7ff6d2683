/*
 * Reports how a CalendarHelper.addToCalendar request ended, one callback per outcome.
 */
package com.evririo.kutils

interface CalendarHelperListener {
    fun onNoPermission(event: CalendarEvent)
    fun onNoConfiguredCalendars(event: CalendarEvent)
    fun onEventAdded(event: CalendarEvent)
    fun onCancelled(event: CalendarEvent)
}
