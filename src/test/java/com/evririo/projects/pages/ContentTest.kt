package com.evririo.projects.pages

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evririo.projects.AppTest
import com.evririo.projects.ProjectActivity
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.URLEncoder
import java.util.Base64

/** The content pages of Harbour East (division 101), reached from the app's start as a new user does, on a tall phone. */
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ContentTest : AppTest() {
    /** Opens Harbour East from the division list and waits until its news shows. */
    protected fun openHarbourEast(): ProjectActivity {
        launch()
        await { host.texts().contains("Harbour East") }
        tap("Harbour East")
        await(30_000) { host.top() is ProjectActivity && host.texts().contains("Work started") }
        host.settle(1500)
        return host.top() as ProjectActivity
    }

    /**
     * Taps the shown view that holds [text], the way a finger on it would: its clickable parent
     * takes it. A list is first swiped up until the text shows.
     */
    protected fun tap(text: String) {
        val screen = host.dialog()?.window?.decorView ?: host.top().window.decorView
        fun holder() = find(screen) { it is TextView && it.text.toString().trim() == text }
        repeat(4) { if (holder() == null) find(screen) { it is RecyclerView }?.let { drag(it, 0f, -it.height / 2f); host.settle(800) } }
        var view: View? = holder() ?: throw AssertionError("no \"$text\" on the screen: ${host.texts()}")
        while (view != null && !view.isClickable) {
            val parent = view.parent as? View
            if (parent is AdapterView<*>) return parent.performItemClick(view, parent.getPositionForView(view), 0).let { host.settle(800) }
            view = parent
        }
        view!!.performClick()
        host.settle(800)
    }

    /** Taps the view with [id], such as a toolbar button. */
    protected fun click(id: Int) {
        view<View>(id).performClick()
        host.settle(500)
    }

    protected fun back() {
        host.top().onBackPressed()
        host.settle(800)
    }

    /** The list row that shows [text]. */
    protected fun row(text: String): View {
        var view: View = find(host.top().window.decorView) { it is TextView && it.text.toString() == text }!!
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /** A finger's drag over [view] by [dx], [dy] pixels. */
    protected fun drag(view: View, dx: Float, dy: Float) {
        val start = SystemClock.uptimeMillis()
        fun event(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 20, action,
            view.width / 2f + dx * step / 10, view.height / 4f + dy * step / 10, 0)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0))
        for (step in 1..10) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, step))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10))
    }

    // FormPage's web page runs no script here: the tests do what form.ui.js does, through its shell:// links.
    protected fun link(web: WebView, url: String) {
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        host.settle(500)
    }

    /** What the script sends: the items with their answers, as base64 of their JSON. */
    protected fun send(web: WebView, items: JSONArray) =
        link(web, "shell://send-_____-" + URLEncoder.encode(Base64.getEncoder().encodeToString(items.toString().toByteArray()), "UTF-8"))
}
