/*
 * Tests HttpRequest against a JDK HttpServer on the loopback address. The server records each
 * request's method and body and replies "reply to <path>" with 200, or "gone" with 404 for
 * /missing. Callbacks store their argument in outcome, and awaitOutcome runs Robolectric's main
 * looper until one has, so each test sees how a reply, a saved file or a failure reaches onSuccess
 * or onError.
 */
package com.evririo.kutils.http

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {
    /**
     * Port 0 lets the system pick a free port, which url reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Volatile because the handler writes it on a server thread while the test reads it on its own
     * thread.
     */
    @Volatile private var received = ""
    private var outcome: Any? = null

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            received = exchange.requestMethod + " " + exchange.requestBody.reader().readText()
            // /missing is the one path that fails, used to drive the error test.
            val missing = exchange.requestURI.path == "/missing"
            val body = (if (missing) "gone" else "reply to ${exchange.requestURI.path}").toByteArray()
            exchange.sendResponseHeaders(if (missing) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://${server.address.address.hostAddress}:${server.address.port}$path"

    /** Runs the main looper until a callback has stored the outcome. */
    private fun awaitOutcome(): Any {
        // Gives up after ten seconds so a request that never calls back fails the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Callbacks posted to the main looper run only when Robolectric's looper is idled; the
            // sleep gives the request's own thread time to finish.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return outcome ?: error("no callback")
    }

    @Test
    fun formFieldsArePostedAndTheReplyGoesToOnSuccess() {
        HttpRequest(url("/form"), mapOf("json" to """{"a":1}""", "lang" to "nl"),
            onError = { outcome = it }, onSuccess = { outcome = it }).execute()

        assertEquals("reply to /form", awaitOutcome())
        // Fields are sent as a POST body joined with "&" in map order, and the JSON value arrives
        // with its braces and quotes as given.
        assertEquals("""POST json={"a":1}&lang=nl""", received)
    }

    @Test
    fun getWithoutFieldsSavesTheReplyIntoTheOutputFile() {
        val file = RuntimeEnvironment.getApplication().cacheDir.resolve("shared/reply.txt")
        HttpRequest(url("/file"), outputFile = file, onError = { outcome = it }, onSuccess = { outcome = it }).execute()

        assertEquals(file.absolutePath, awaitOutcome())
        // No fields means a GET with an empty body, and onSuccess gets the saved file's path.
        assertEquals("GET ", received)
        assertEquals("reply to /file", file.readText())
    }

    @Test
    fun aFailedReplyGoesToOnErrorAndLeavesNoFile() {
        // A file from an earlier run, to see what a failed request does to it.
        val file = RuntimeEnvironment.getApplication().cacheDir.resolve("old.txt").apply { writeText("old") }
        HttpRequest(url("/missing"), outputFile = file, onError = { outcome = it }, onSuccess = { outcome = it }).execute()

        val error = awaitOutcome() as HttpRequestException
        assertTrue(error.cause is HttpNotOkException)
        assertTrue(error.cause!!.message!!.contains("404"))
        // The 404 leaves no file behind, not even the old one.
        assertFalse(file.exists())
    }

    @Test
    fun aReplyThatOnSuccessRejectsGoesToOnError() {
        // An exception thrown in onSuccess reaches onError, wrapped with the reply as its cause's
        // message.
        HttpRequest(url("/bad"), onError = { outcome = it }, onSuccess = { throw IllegalStateException(it) }).execute()

        assertEquals("reply to /bad", (awaitOutcome() as HttpRequestException).cause!!.message)
    }
}
