package com.evririo.projects.view.gallery

/**
 * One image of a gallery or carousel: its file (a URL or a content-relative path) and its title.
 */
data class GalleryItem(val file: String, val title: String?)
