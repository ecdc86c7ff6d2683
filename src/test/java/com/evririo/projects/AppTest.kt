package com.evririo.projects

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import backend.StubBackend
import host.AndroidHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The app on a fresh device, run as Android runs it (through [AndroidHost]), against the stub
 * backend on the tests' loopback address (stubs/hosts-test), with a copy of the stub's data that a
 * test may edit as a person would. Each test class runs in a JVM of its own: the app keeps state
 * in Kotlin objects that outlive a test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val host = AndroidHost()
    protected lateinit var stub: StubBackend
    protected val data: Path = Files.createTempDirectory("stub-data")

    /** Whether the backend is up when a test begins. */
    protected open val backendUp = true

    @Before
    fun startBackend() {
        File("stubs/data").copyRecursively(data.toFile(), overwrite = true)
        if (backendUp) startStub()
    }

    @After
    fun stopBackend() {
        if (::stub.isInitialized) stub.stop()
        data.toFile().deleteRecursively()
    }

    protected fun startStub() {
        stub = StubBackend.start("projects.example", data)
    }

    /** Starts the app from the launcher, as its user does, and lets it settle. */
    protected fun launch(): Activity {
        host.start(Intent(host.application(), TermsActivity::class.java))
        host.settle(1000)
        return host.top()
    }

    protected fun <T : View> view(id: Int): T = host.top().findViewById(id)

    /** The first shown view under [view], depth first, that [test] takes. */
    protected fun find(view: View, test: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Lets the app run until [condition] holds; fails after [millis]. */
    protected fun await(millis: Long = 10_000, condition: () -> Boolean) =
        assertTrue("timed out", host.await({ condition() }, millis))
}
