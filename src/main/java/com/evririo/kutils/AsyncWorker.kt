/*
 * Runs a lambda either on a background ThreadPoolExecutor or on the main thread through a
 * main-looper Handler, and the top-level async and sync forward to it. Because the queue is
 * unbounded, the pool stays at its single core thread, so async bodies run one at a time in order.
 */
package com.evririo.kutils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object AsyncWorker {
    private val threadPool = ThreadPoolExecutor(1, 3, 60L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
    private val handler = Handler(Looper.getMainLooper())

    fun runAsync(body: () -> Unit) {threadPool.submit(Runnable(body)) }

    fun runSync(body: () -> Unit) { handler.post(Runnable(body)) }
}
fun async(body: () -> Unit) {
    AsyncWorker.runAsync(body)
}
fun sync(body: () -> Unit) {
    AsyncWorker.runSync(body)
}
