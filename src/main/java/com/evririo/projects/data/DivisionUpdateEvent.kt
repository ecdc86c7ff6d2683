/*
 * Payload of divisionUpdateEvent, reporting whether a metadata refresh succeeded.
 */
package com.evririo.projects.data

data class DivisionUpdateEvent(val success: Boolean)
