/*
 * Launches DivisionActivity with an intent naming item 1012 of division 101. It expects the
 * project screen to open on that item, with both its text and its title shown.
 */
package com.evririo.projects.download

import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.data.ContentItem
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentItemTest : OpeningTest() {
    @Test
    fun anItemIdInTheIntentOpensThatItem() {
        host.start(DivisionActivity.getLaunchIntent(host.application(), ContentItem(101, 1012)))
        // The wait allows up to 20 s because opening includes downloading the division's content.
        await(20_000) { host.top() is ProjectActivity && host.texts().contains("The cycle path along the quay is diverted.") }
        assertTrue(host.texts().contains("Cycle path diversion"))
    }
}
