package com.evririo.projects.download

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import com.evririo.projects.AppTest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import kotlin.random.Random

/** What the tests of opening a division share: tapping a division, the network, large content. */
abstract class OpeningTest : AppTest() {
    /** Taps what shows [text] (a division's row, a tab), as its user does: not within the app's 350 ms page debounce. */
    protected fun tap(text: String) {
        host.settle(400)
        fun shows(view: View) = view is TextView && view.text.toString() == text
        var view = host.dialog()?.let { find(it.window!!.decorView, ::shows) } ?: find(host.top().window.decorView, ::shows)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    protected fun text(id: Int) = host.top().findViewById<TextView>(id)?.text?.toString() ?: ""

    protected fun network(type: Int, connected: Boolean = true) {
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(host.application().getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0, true, connected))
    }

    /** A content file of random bytes in the stub's data, made here rather than kept in stubs/. */
    protected fun contentFile(bytes: Int, path: String = "101/all/video/large.mp4"): File =
        data.resolve("content/$path").toFile().apply { writeBytes(Random.nextBytes(bytes)) }

    /** Division 101's download notification. */
    protected fun progressNotification() =
        shadowOf(host.application().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification("Auto update", 101)

    /** The app's own copy of a content file. */
    protected fun device(path: String) = File(host.application().filesDir, "dl/$path")
}
