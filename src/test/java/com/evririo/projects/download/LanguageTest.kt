package com.evririo.projects.download

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.data.ContentItem
import com.evririo.projects.data.Divisions
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.bottombar.BottomBarItemView
import com.evririo.projects.view.bottombar.BottomBarView
import com.evririo.kutils.extention.children
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class LanguageTest : OpeningTest() {
    @Test
    fun choosingAnotherLanguageDownloadsItsContentAndRecreatesTheScreenInIt() {
        host.start(DivisionActivity.getLaunchIntent(host.application(), ContentItem(101, 0)))
        await(20_000) { host.top() is ProjectActivity && host.texts().contains("Work started") }
        val english = host.top()
        english.findViewById<NavigationView>(R.id.drawer_nav_view).menu.performIdentifierAction(R.id.menu_settings, 0)
        tap("Language")
        await { host.dialog() != null }
        val list = (host.dialog() as AlertDialog).listView
        val dutch = (0 until list.count).first { list.getItemAtPosition(it) == "Nederlands" }
        list.performItemClick(list.getChildAt(dutch), dutch, list.getItemIdAtPosition(dutch))

        await(20_000) { host.top() !== english && host.texts().containsAll(listOf("Nieuws", "Language")) }
        val tabs = host.top().findViewById<BottomBarView>(R.id.bottom_bar).children().filterIsInstance<BottomBarItemView>()
        assertEquals(listOf("Nieuws", "Agenda", "Peiling", "Enquête", "Kaart"), tabs.map { it.getLabel().toString() })
        assertEquals("nl", host.top().resources.configuration.locales[0].language)
        // The recreated screen shows the settings page once: the fragments' own saved state is not restored beside it.
        assertEquals(1, host.texts().count { it == "Language" })
        // Saved again, it keeps the state of the news page below, which is not rebuilt yet.
        val saved = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(host.top(), it) }
        assertEquals(2, saved.getBundle("page_state")!!.size())

        // Out of the division, a refresh of the list brings the divisions in the chosen language.
        host.top().finish()
        await { host.top() is DivisionActivity }
        // The recreated list keeps the white window background, not the splash colour.
        assertEquals(host.top().getColor(R.color.windowBackground), (host.top().window.decorView.background as ColorDrawable).color)
        Divisions.updateMetaAsync()
        await { "Haven Oost" in host.texts() }
        // So does a new start, whose process begins in the device's language.
        host.top().finish()
        Locale.setDefault(Locale.ENGLISH)
        launch()
        await { !Divisions.isReloading }
        assertTrue(host.texts().containsAll(listOf("Haven Oost", "Dijkversterking Noord")))
    }
}
