package com.evririo.projects.util

import com.evririo.projects.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class StatisticsTest : AppTest() {
    private fun values() = synchronized(stub.statistics) { stub.statistics.map { it.getString("value") } }

    @Test
    fun statisticsReachTheBackendWhenTheAppStopsAndWaitWhileItIsDown() {
        launch()
        await { host.texts().contains("Harbour East") }

        // The backend is down when the user leaves: the statistics are kept.
        stub.stop()
        host.home()
        host.returnToApp()
        startStub()
        host.home()
        await { values().size == 4 }
        assertEquals(listOf("start", "stop", "start", "stop"), values())
    }
}
