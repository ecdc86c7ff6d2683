/*
 * Opens a division through its download page and follows it to the project screen. The download
 * page shows progress, speed and time left while a notification with a Cancel action is shown.
 * After the download, a splash screen covers the project screen and is then removed. The bottom
 * bar shows five tabs with their labels and icons, and the first tab is selected.
 */
package com.evririo.projects.download

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.evririo.kutils.extention.children
import com.evririo.projects.ProjectActivity
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.SplashScreen
import com.evririo.projects.view.bottombar.BottomBarItemView
import com.evririo.projects.view.bottombar.BottomBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenDivisionTest : OpeningTest() {
    @Test
    fun pickingADivisionShowsItsDownloadThenItsSplashAndTabs() {
        // 1 MiB at 256 KiB/s takes about four seconds, long enough to read the download page.
        contentFile(1 shl 20)
        launch()
        await { host.texts().contains("Harbour East") }
        stub.bytesPerSecond = 256 * 1024
        tap("Harbour East")

        await { text(R.id.download_remaining_duration).endsWith("s remaining") }
        // Progress reads like "256 KB / 1.0 MB", with the total fixed by the 1 MiB file.
        assertTrue(text(R.id.download_progress), text(R.id.download_progress).matches(Regex("\\d+ \\w+ / 1\\.0 MB")))
        assertTrue(text(R.id.download_speed), text(R.id.download_speed).matches(Regex("\\d+ \\w+/s")))
        val notification = progressNotification()!!
        assertEquals(host.application().getString(R.string.download_downloading), notification.extras.getString("android.title"))
        assertEquals("Cancel", notification.actions[0].title)

        await(20_000) { host.top() is ProjectActivity }
        // The notification is removed once the division opens.
        assertEquals(null, progressNotification())
        val activity = host.top()
        // single() fails unless exactly one SplashScreen sits in the decor view.
        val splash = (activity.window.decorView as ViewGroup).children().filterIsInstance<SplashScreen>().single()
        assertTrue(host.texts().contains("Harbour East"))
        // The splash is detached and the content root is shown.
        await { splash.parent == null && activity.findViewById<View>(R.id.content_root_view).isShown }

        val tabs = activity.findViewById<BottomBarView>(R.id.bottom_bar).children().filterIsInstance<BottomBarItemView>()
        assertEquals(listOf("News", "Agenda", "Poll", "Survey", "Map"), tabs.map { it.getLabel().toString() })
        val icons = listOf(R.drawable.ic_news, R.drawable.ic_calendar, R.drawable.ic_poll, R.drawable.ic_form, R.drawable.ic_map)
        // Each tab's icon must match its drawable's bitmap pixel for pixel.
        tabs.zip(icons).forEach { (tab, icon) ->
            val shown = DrawableCompat.unwrap<BitmapDrawable>(tab.getDrawable()!!).bitmap
            assertTrue((ContextCompat.getDrawable(activity, icon) as BitmapDrawable).bitmap.sameAs(shown))
        }
        assertTrue(tabs[0].isSelected)
        assertTrue(host.texts().contains("Work started"))
    }
}
