/*
 * Immutable value pairing two flags, success and hasUpdated, for a finished download.
 */
package com.evririo.projects.data

data class DownloadCompleteEvent(val success: Boolean, val hasUpdated: Boolean)
