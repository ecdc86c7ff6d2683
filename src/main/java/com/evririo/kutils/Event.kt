/*
 * A listener list with optional lifecycle scoping and sticky replay. call passes the value to each
 * listener that has no owner or whose owner is at least STARTED. When sticky, the value is kept
 * and replayed to later listeners when they are added. An owner's ON_DESTROY drops all of its
 * listeners.
 */
package com.evririo.kutils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

open class Event<T>(private val sticky: Boolean = false) {
    private val listeners = ArrayList<EventListener<T>>()
    var stickyValue: T? = null
        private set

    internal data class EventListener<T>(val owner: LifecycleOwner?, val body: (T) -> Unit, val once: Boolean = false)

    private inner class EventLifeCycleObserver(private val owner: LifecycleOwner, private val listener: EventListener<T>) : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onLifecycleStart() {
            // Each listener's own observer replays to that listener alone, once it is added.
            stickyValue?.let { value -> if (listeners.contains(listener)) listener.body(value) }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onLifecycleDestroy() {
            owner.lifecycle.removeObserver(this)
            removeListeners(owner)
        }
    }

    open fun addListener(owner: LifecycleOwner?, body: (T) -> Unit) {
        val listener = EventListener(owner, body)
        // The observer is added before the listener joins the list, so an ON_START dispatched
        // during addObserver finds it absent, and the replay on the next line happens only once.
        owner?.lifecycle?.addObserver(EventLifeCycleObserver(owner, listener))
        listeners.add(listener)
        stickyValue?.let { body(it) }
    }

    open fun removeListeners(owner: LifecycleOwner) {
        listeners.removeAll { it.owner == owner }
    }

    open fun call(value: T) {
        // Collecting the listeners first means a body that adds or removes listeners does not
        // change the list being iterated.
        val listenersToCall = ArrayList<EventListener<T>>()
        listeners.forEach {
            if (it.owner == null || it.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                listenersToCall.add(it)
            }
        }

        listenersToCall.forEach { it.body(value) }
        listeners.removeAll { listenersToCall.contains(it) && it.once }

        if (sticky) stickyValue = value
    }
}
