package fr.milabex.cobblemon_jei.domain.session

import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level

/**
 * Interface pour les composants qui doivent être notifiés lors du cycle de vie des sessions.
 */
interface SessionLifecycleListener {
    /**
     * Empty default bodies let an implementer override only the events it needs.
     */
    fun onSessionStarted(sessionId: String, initialDimension: ResourceKey<Level>?) {}
    fun onDimensionChanged(sessionId: String, newDimension: ResourceKey<Level>) {}
    fun onSessionEnded(sessionId: String) {}
}
