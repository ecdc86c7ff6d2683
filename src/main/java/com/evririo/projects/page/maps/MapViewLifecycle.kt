/*
 * Ties a MapView to a LifecycleOwner's lifecycle. One observer added to the owner's lifecycle
 * forwards each event, from create to destroy, to the map view's callback of the same name, so the
 * view follows the owner without manual calls.
 */
package com.evririo.projects.page.maps

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.maps.MapView

fun MapView.setLifecycle(owner: LifecycleOwner) = owner.lifecycle.addObserver(
    object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun create() {
            // onCreate gets null, so no saved instance state is restored into the map view.
            onCreate(null)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun start() {
            onStart()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun resume() {
            onResume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun pause() {
            onPause()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun stop() {
            onStop()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun destroy() {
            onDestroy()
        }
    }
)
