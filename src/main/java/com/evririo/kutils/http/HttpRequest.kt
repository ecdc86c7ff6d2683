/*
 * Runs one HTTP request on a thread pool shared by all instances and delivers the outcome on the
 * main looper. execute resets the error holder and submits executeInternal, which configures the
 * connection, writes form parameters as a POST body when any exist, reads the response into a
 * string or file, and returns either that value or the caught exception. postResult then routes
 * the value to onSuccess, or wraps the exception and routes it to onError. Progress goes through
 * copyFile, throttled by shouldUpdateProgress.
 */
package com.evririo.kutils.http

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.evririo.kutils.extention.checkResponseCode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection

/**
 * Class used to perform an HTTP request to get a result
 *
 * A POST request is sent when request params are given, a GET request otherwise
 *
 * Callbacks are set by the constructor onSuccess and onError params
 *
 */
open class HttpRequest(
        private val url: String,
        private val requestParams: Map<String, String> = mapOf(),
        private val uriEncodeParams: Boolean = false,
        private val headerParams: Map<String, String> = mapOf(),
        private val connectTimeout: Int = 30000,
        private val readTimeout: Int = 60000,
        private val useCaches: Boolean = true,
        private val followRedirects: Boolean = true,
        private val outputFile: File? = null,
        private val onProgress: ((Int, Int) -> Unit)? = null,
        val onError: ((Exception) -> Unit)? = null,
        val onSuccess: ((String) -> Unit)? = null
) {
    /**
     * Catches every Exception and returns it, so the result is the response text, the written
     * file's absolute path, or an Exception.
     */
    protected open fun executeInternal(): Any {

        var connection: HttpURLConnection? = null

        try {

            connection = URL(url).openConnection() as HttpURLConnection
            setupConnection(connection)

            // doOutput is true only when requestParams is non-empty, as set in setupConnection.
            if(connection.doOutput) {
                connection.outputStream.use { outp ->
                    printRequest(outp);
                }

                // The body is rebuilt by a second printRequest call into memory, since the
                // connection stream is already closed.
                if(shouldDebugRequest()) {
                    val debugOut = ByteArrayOutputStream()
                    printRequest(debugOut)

                    Log.d(javaClass.simpleName, "URL: $url Request: ${String(debugOut.toByteArray(), Charset.forName("utf-8"))}")
                }
            }

            connection.checkResponseCode()

            // HttpURLConnection reports -1 when the length is unknown, and onProgress then
            // receives -1 as the total.
            val totalSize = connection.contentLength
            val file = outputFile

            connection.inputStream.use { inp ->

                return if (file != null) {

                    file.parentFile?.mkdirs()

                    if (onProgress != null) {
                        copyFile(inp,file,totalSize)
                    }
                    else {
                        file.outputStream().use {
                            inp.copyTo(it)
                        }
                    }
                    file.absolutePath
                }
                else {

                    if(onProgress != null) {
                        copyFile(inp, null,totalSize).toString()
                    }
                    else {
                        inp.bufferedReader().readText()
                    }
                }
            }
        }
        catch (e: Exception) {
            // Any partial download is deleted, and the server's error body is kept for
            // defaultOnError to log.
            outputFile?.delete()
            errorMessage = connection?.let { readError(it) } ?: ""
            return e
        }
        finally {
            connection?.disconnect()
        }
    }

    protected open fun setupConnection(connection: HttpURLConnection) {
        val multi = requestParams.isNotEmpty()

        connection.connectTimeout = connectTimeout
        connection.readTimeout = readTimeout
        connection.useCaches = useCaches
        connection.instanceFollowRedirects = followRedirects
        connection.doInput = true
        // For example, params mapOf("a" to "1") give a POST with body a=1, while an empty map
        // gives a GET with no body.
        connection.doOutput = multi
        connection.requestMethod = if (multi) "POST" else "GET"
        for((k,v) in headerParams) {
            connection.setRequestProperty(k,v)
        }

        // Only below Lollipop over HTTPS is the socket factory replaced; if that fails, the error
        // is logged and the request continues with the default factory.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && connection is HttpsURLConnection) {
            try {
                connection.sslSocketFactory = TLSSocketFactory();
            }
            catch (e: Exception) {
                Log.e(HttpRequest::class.java.simpleName, "Error setting pre-lollipop TLS Factory")
            }
        }
    }

    open fun execute() {
        // A fresh exception is needed on each run because initCause in postResult may be called
        // only once per Throwable.
        networkError = HttpRequestException()

        bgExecutor.submit {
            val result = executeInternal()

            postResult(result)
        }
    }

    /**
     * Returns the stream after use has closed it; closing a ByteArrayOutputStream leaves its bytes
     * readable, so executeInternal can still call toString on it.
     */
    private fun copyFile(stream: InputStream, file: File?, totalSize: Int) : OutputStream {
        val out = file?.outputStream()?.buffered() ?: ByteArrayOutputStream()

        out.use {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytes = stream.read(buffer)
            var bytesSoFar = 0

            while (bytes != -1) {
                bytesSoFar += bytes
                out.write(buffer, 0, bytes)
                bytes = stream.read(buffer)

                // Checked after each chunk, so the final chunk may go unreported if it lands
                // within 100 ms of the last update.
                if(shouldUpdateProgress()) {
                    onProgress?.invoke(totalSize,bytesSoFar)
                }
            }
        }
        return out
    }

    /**
     * Starts at 0, so the first check passes as soon as uptime exceeds 100 ms.
     */
    private val lastUpdateSent = AtomicLong()

    // Limits progress callbacks to one every 100 ms
    private fun shouldUpdateProgress() : Boolean {
        val curTime = SystemClock.uptimeMillis()
        // For example, with a last update at 1000, a time of 1050 returns false and 1101 returns
        // true.
        if(lastUpdateSent.get() + 100 < curTime) {
            lastUpdateSent.set(curTime)
            return true;
        }
        return false
    }

    protected open fun printRequest(out: OutputStream) {
        // Writes key=value pairs joined by '&' in UTF-8; keys are never encoded and values only
        // when uriEncodeParams is set. Closing the writer also closes out.
        out.writer().use { wr ->
            var first = true
            requestParams.forEach {

                val key = it.key
                val value = if(uriEncodeParams) Uri.encode(it.value) else it.value


                if(!first) {
                    wr.write("&")
                }

                wr.write(key)
                wr.write("=")
                wr.write(value)
                first = false
            }
        }
    }

    protected open fun shouldDebugRequest() : Boolean {
        return false
    }

    open fun defaultOnError(e : Exception) {
        Log.e(HttpRequest::class.java.simpleName,"Error during http request to $url: $errorMessage" ,e);
    }

    private lateinit var networkError : Exception;
    private var errorMessage = ""

    /**
     * Returns null when the connection has no error stream.
     */
    protected fun readError(connection: HttpURLConnection) : String? {
        val stream = connection.errorStream
        val reader = stream?.bufferedReader()
        return reader.use { it?.readText() }
    }

    protected open fun postResult(result: Any) {

        // The real failure becomes the cause of networkError; with no onError, defaultOnError logs
        // it.
        fun callError(e: Exception) {
            networkError.initCause(e)
            (onError ?: this::defaultOnError).invoke(networkError)
        }

        mainHandler.post {

            when(result) {
                is String -> {

                    // An exception thrown by onSuccess itself is sent down the error path as well.
                    try {
                        onSuccess?.invoke(result)
                    } catch (e: Exception) {
                        callError(e)
                    }
                }
                is Exception -> callError(result)
            }
        }
    }

    companion object {
        /**
         * Both are shared by every instance, and all callbacks run on the main thread.
         */
        private val bgExecutor = Executors.newCachedThreadPool();
        private val mainHandler = Handler(Looper.getMainLooper());
    }
}
