/*
 * Carries one event's title, times, all-day flag and reminder minutes.
 */
package com.evririo.kutils

data class CalendarEvent(
    val title: String,
    val description: String,
    val startTime: Long,
    val endTime: Long,
    val allDay: Boolean,
    val reminders: List<Int>
)
