/*
 * Identifies content by its division and content id, compared by value.
 */
package com.evririo.projects.data

data class ContentItem(val divisionId: Int, val contentId: Int)
