/*
 * Tests Event listeners tied to a lifecycle owner against unowned ones, and sticky replay. The
 * first test subclasses Event to record which owners removeListeners is called for, then steps an
 * activity through its lifecycle while calling the event with 1 to 5. The second test checks that
 * a sticky event hands its last value to listeners added later and again each time their owner
 * restarts.
 */
package com.evririo.kutils

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTest {
    @Test
    fun anOwnedListenerHearsWhileItsOwnerIsStartedAndGoesWhenItIsDestroyed() {
        val removed = mutableListOf<LifecycleOwner>()
        val event = object : Event<Int>() {
            override fun removeListeners(owner: LifecycleOwner) {
                removed += owner
                super.removeListeners(owner)
            }
        }
        val owned = mutableListOf<Int>()
        val free = mutableListOf<Int>()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        // Owned by the activity, which at this point is created but not started.
        event.addListener(controller.get()) { owned += it }
        // A null owner makes the listener hear every call regardless of any lifecycle.
        event.addListener(null) { free += it }

        event.call(1)
        controller.start().resume()
        event.call(2)
        controller.pause().stop()
        event.call(3)
        controller.start()
        event.call(4)
        controller.stop().destroy()
        event.call(5)

        // Only 2 and 4 arrive while the activity is started; 1 came before start, 3 after stop and
        // 5 after destroy.
        assertEquals(listOf(2, 4), owned)
        assertEquals(listOf(1, 2, 3, 4, 5), free)
        // Destroying the owner calls removeListeners for it exactly once.
        assertEquals(listOf<LifecycleOwner>(controller.get()), removed)
    }

    @Test
    fun aStickyEventReplaysItsLastValueToANewListenerAndWhenItsOwnerStartsAgain() {
        val event = Event<String>(sticky = true)
        event.call("first")
        event.call("last")
        val heard = mutableListOf<String>()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()

        event.addListener(controller.get()) { heard += it }
        // A second listener of the same owner: each hears the value once on each start.
        val alsoHeard = mutableListOf<String>()
        event.addListener(controller.get()) { alsoHeard += it }
        // Each listener hears "last" once when added to the already started activity and once more
        // on the restart; "first" never reaches either.
        controller.pause().stop().start()

        assertEquals(listOf("last", "last"), heard)
        assertEquals(listOf("last", "last"), alsoHeard)
    }
}
