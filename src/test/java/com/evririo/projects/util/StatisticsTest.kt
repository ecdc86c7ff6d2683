package com.evririo.projects.util

import com.evririo.projects.ProjectActivity
import com.evririo.projects.download.OpeningTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StatisticsTest : OpeningTest() {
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
        tap("Harbour East")
        await(20_000) { host.top() is ProjectActivity }
        host.settle(2000)
        host.home()
        await { values().count { it == "stop" } == 2 }
        // The new values go first, then the start and stop kept while the stub was down.
        assertEquals("start", values().first())
        assertEquals(listOf("start", "stop"), values().takeLast(2))
        val division = stub.statistics.first { it.getString("value") == "open division" }
        assertEquals(101, division.getInt("division_id"))
        assertTrue(stub.statistics.any { it.getString("value") == "open page" && it.getInt("division_id") == 101 })
    }
}
