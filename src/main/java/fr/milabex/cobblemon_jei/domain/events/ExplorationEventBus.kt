/*
 * Process-wide publish/subscribe hub: subscribe registers a callback and returns a closure that
 * unregisters it, and post delivers each event synchronously, in registration order, to every
 * listener.
 */
package fr.milabex.cobblemon_jei.domain.events

import java.util.concurrent.CopyOnWriteArrayList

object ExplorationEventBus {
    
    private val listeners = CopyOnWriteArrayList<(ExplorationEvent) -> Unit>()
    
    fun subscribe(listener: (ExplorationEvent) -> Unit): () -> Unit {
        listeners.add(listener)
        // Removes only the first equal reference, so a listener subscribed twice needs two calls.
        return { listeners.remove(listener) }
    }
    
    fun post(event: ExplorationEvent) {
        // Iterates a snapshot, so listeners may subscribe or unsubscribe during delivery without
        // affecting this pass.
        listeners.forEach { 
            try {
                it(event)
            } catch (e: Throwable) {
                // Errors are ignored so the remaining listeners still run
            }
        }
    }
    
    fun clearListeners() {
        listeners.clear()
    }
}
