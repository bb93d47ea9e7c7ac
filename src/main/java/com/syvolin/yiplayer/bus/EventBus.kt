package com.syvolin.yiplayer.bus

import java.util.Collections
import java.util.WeakHashMap

/**
 * The player module's screen registry: screens register themselves while they live; the events
 * themselves travel over the app-wide RxBus. Entries are weak, so a registered screen that is never
 * unregistered is still collected.
 */
class EventBus private constructor() {
    private val subscribers: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    fun register(subscriber: Any) {
        synchronized(subscribers) { subscribers.add(subscriber) }
    }

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getInstance(): EventBus = instance
    }
}
