// Stand-in for Cobblemon: an event stream; subscribers run by priority (HIGHEST first) when an event is posted.
package com.cobblemon.mod.common.api.reactive

import com.cobblemon.mod.common.api.Priority
import java.util.concurrent.CopyOnWriteArrayList

class EventObservable<T> {
    /** One subscription; [unsubscribe] removes it from its observable. */
    inner class Subscription internal constructor(val priority: Priority, val handler: (T) -> Unit) {
        fun unsubscribe() {
            subscriptions.remove(this)
        }
    }

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    @JvmOverloads
    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit): Subscription {
        val subscription = Subscription(priority, handler)
        synchronized(subscriptions) {
            // Inserted after every subscription of the same or a higher priority, so equal
            // priorities keep their subscription order.
            val index = subscriptions.indexOfFirst { it.priority.ordinal > priority.ordinal }
            if (index < 0) subscriptions.add(subscription) else subscriptions.add(index, subscription)
        }
        return subscription
    }

    /** Hands every event to each subscriber in turn and returns the events. */
    fun post(vararg events: T): Array<out T> {
        for (event in events) {
            for (subscription in subscriptions) subscription.handler(event)
        }
        return events
    }

    fun subscriberCount(): Int = subscriptions.size
}
