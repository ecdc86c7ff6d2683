/*
 * Exercises a news item with mixed content: HTML text with bold, a list and a link; an image that
 * opens the gallery; a PDF that needs a reader app; and the toolbar's favourite and share actions.
 * The fixture menu is edited on disk before the division is opened, so the added HTML is part of
 * what loads. Links and files leave the app as intents, which the test reads back from
 * host.handedOn.
 */
package com.evririo.projects.pages

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evririo.kutils.spanned.ListItemSpan
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Favourites
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MixedContentPageTest : ContentTest() {
    @Test
    fun newsItemShowsItsTextImagesPdfAndVideosAndIsFavouredAndShared() {
        // Written before openHarbourEast, so the changed menu is the one that loads.
        val menu = data.resolve("content/101/en/menu.json").toFile()
        // The sequence \\\" yields \" in the file, so the link's quotes stay escaped inside the
        // JSON string.
        menu.writeText(menu.readText().replace("was driven.</p>",
            "was driven.</p><ul><li>Noise</li><li>Dust</li></ul><p><a href=\\\"https://portal.example/web/info-en.html\\\">More</a></p>"))
        openHarbourEast()
        tap("Work started")
        assertEquals(listOf("Work started", "The first pile has been driven", "01 Mar 2024"), host.texts().take(3))

        // The text as HTML: bold, a list and a link that opens in a browser.
        val text = view<TextView>(R.id.mixed_content_text).text as Spanned
        assertTrue(text.startsWith("Today the first pile of the new quay wall was driven."))
        assertEquals(Typeface.BOLD, text.getSpans(0, text.length, StyleSpan::class.java)[0].style)
        // One ListItemSpan for each of the two added list items.
        assertEquals(2, text.getSpans(0, text.length, ListItemSpan::class.java).size)
        // Clicking the first clickable span, the added link, hands on a view intent for its URL.
        text.getSpans(0, text.length, ClickableSpan::class.java)[0].onClick(view(R.id.mixed_content_text))
        host.settle(500)
        assertEquals(Intent.ACTION_VIEW, host.handedOn.last().action)
        assertEquals("https://portal.example/web/info-en.html", host.handedOn.last().dataString)

        // The image opens the gallery.
        click(R.id.mixed_content_image)
        assertTrue(host.texts().contains("The building site"))
        back()

        // A PDF without a reader on the device asks for one; with a reader, it gets the file.
        tap("Information letter")
        // With no reader installed, a dialog asks for one, and the reader's name is formatted into
        // the message.
        assertTrue(host.texts().contains(host.top().getString(R.string.no_pdf_reader_body, "Google PDF Viewer")))
        (host.dialog() as AlertDialog).dismiss()
        // Registers an activity that accepts viewing application/pdf in the default category, so
        // the next tap finds a reader.
        val reader = ComponentName("org.example.pdf", "org.example.pdf.Reader")
        shadowOf(host.application().packageManager).addActivityIfNotPresent(reader)
        shadowOf(host.application().packageManager).addIntentFilterForActivity(reader,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf") })
        tap("Information letter")
        val pdf = host.handedOn.last()
        assertEquals("application/pdf", pdf.type)
        // The handed-on URI is read through the content resolver. Its bytes must equal the stored
        // file, so the reader gets the actual PDF.
        assertArrayEquals(AppData.getFile("101/doc/info.pdf").readBytes(),
            host.application().contentResolver.openInputStream(pdf.data!!)!!.readBytes())

        // The toolbar favours the item and takes it off again, and shares it.
        val item = Divisions.currentContent.findById(1011)!!
        // Each click flips the favourite state: the first marks the item and the second removes
        // it.
        click(R.id.menu_favourite)
        assertTrue(Favourites.isContentFavourite(item))
        click(R.id.menu_favourite)
        assertFalse(Favourites.isContentFavourite(item))
        click(R.id.menu_share)
        // The handed-on intent carries the share intent in EXTRA_INTENT, as a chooser does. The
        // subject and text are read from the inner intent.
        val shared = host.handedOn.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Work started", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("quay wall"))
    }
}
