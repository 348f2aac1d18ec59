/*
 * Tracks the current world session and dimension in atomic references, and hands out
 * CancellationToken objects that it records so it can cancel them later. Starting a session first
 * ends any previous one, which cancels and forgets every recorded token. A dimension change
 * cancels only the tokens bound to another dimension. Listeners are told of each transition in
 * registration order, and each call is wrapped so that a throwing listener is logged without
 * stopping the others.
 */
package fr.milabex.cobblemon_jei.domain.session

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level

import org.slf4j.LoggerFactory

/**
 * Gestionnaire central de l'état de session de cycle de vie du monde.
 *
 * Ce composant suit l'identifiant de la session active et la dimension courante.
 * Il notifie les écouteurs et annule les travaux en cours lors d'un changement
 * de session ou de dimension.
 */
object WorldSessionManager {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/SessionManager")

    private val currentSessionId = AtomicReference<String?>(null)
    private val currentDimensionKey = AtomicReference<ResourceKey<Level>?>(null)
    private val sessionEpoch = AtomicLong(0L)

    private val listeners = CopyOnWriteArrayList<SessionLifecycleListener>()
    private val activeTokens = CopyOnWriteArrayList<CancellationToken>()

    val activeSessionId: String?
        get() = currentSessionId.get()

    val currentDimension: ResourceKey<Level>?
        get() = currentDimensionKey.get()

    val isSessionActive: Boolean
        get() = currentSessionId.get() != null

    /**
     * Compares strings exactly, so any id returns false while no session is active; tokens call
     * this on every isCancelled read.
     */
    fun isSessionValid(sessionId: String): Boolean {
        return currentSessionId.get() == sessionId
    }

    /**
     * Calcule l'identifiant stable du monde actuel.
     */
    fun resolveCurrentWorldId(): String {
        // Returns "offline_world" when the client instance cannot be obtained, for example if
        // getInstance throws.
        val mc = runCatching { Minecraft.getInstance() }.getOrNull() ?: return "offline_world"

        val server = mc.singleplayerServer
        if (server != null) {
            val levelName = runCatching { server.worldData.levelName }.getOrDefault("singleplayer")
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so a level named "My World" yields "sp_My World" with the space
            // replaced, giving "sp_My_World".
            val clean = levelName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            return "sp_$clean"
        }

        val serverData = mc.currentServer
        if (serverData != null) {
            val ip = serverData.ip
            // An address such as "host.net:25565" has its colon replaced, giving
            // "mp_host.net_25565".
            val cleanIp = ip.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            return "mp_$cleanIp"
        }

        // Used only when there is neither a local server nor server data; "minecraft:overworld"
        // becomes "world_minecraft_overworld".
        mc.level?.let { level ->
            val dim = level.dimension().location().toString().replace(Regex("[^a-zA-Z0-9._-]"), "_")
            return "world_$dim"
        }

        return "default_world"
    }

    @Synchronized
    fun startNewSession(dimension: ResourceKey<Level>? = null, customId: String? = null): String {
        // Ending first makes listeners receive onSessionEnded for the old id before
        // onSessionStarted for the new one, and cancels old tokens even when the new id is
        // identical.
        endSession()
        // A custom id is used as given, without the character cleanup applied to resolved ids.
        val newId = customId ?: resolveCurrentWorldId()
        sessionEpoch.incrementAndGet()
        currentSessionId.set(newId)
        currentDimensionKey.set(dimension)

        logger.info("Cobblemon JEI: Démarrage d'une nouvelle session de monde [$newId] (Dimension: $dimension)")

        listeners.forEach { listener ->
            try {
                listener.onSessionStarted(newId, dimension)
            } catch (t: Throwable) {
                logger.error("Erreur lors de la notification onSessionStarted", t)
            }
        }

        return newId
    }

    @Synchronized
    fun onDimensionChanged(newDimension: ResourceKey<Level>) {
        val sessionId = currentSessionId.get() ?: return
        val oldDimension = currentDimensionKey.get()

        // Re-entering the same dimension returns early, so no token is cancelled and no listener
        // is called.
        if (oldDimension == newDimension) return

        currentDimensionKey.set(newDimension)
        logger.info("Cobblemon JEI: Changement de dimension dans la session [$sessionId] : $oldDimension -> $newDimension")

        // Invalider les tokens liés à une dimension différente
        activeTokens.removeIf { token ->
            if (token.dimension != null && token.dimension != newDimension) {
                // Tokens created without a dimension are never cancelled here, only at session
                // end.
                token.cancel()
                true
            } else {
                false
            }
        }

        listeners.forEach { listener ->
            try {
                listener.onDimensionChanged(sessionId, newDimension)
            } catch (t: Throwable) {
                logger.error("Erreur lors de la notification onDimensionChanged", t)
            }
        }
    }

    @Synchronized
    fun endSession() {
        // The atomic swap plus early return makes a second call a no-op, so listeners are not told
        // twice.
        val oldId = currentSessionId.getAndSet(null) ?: return
        currentDimensionKey.set(null)

        logger.info("Cobblemon JEI: Fin de la session de monde [$oldId]. Annulation de tous les travaux en cours.")

        // Annulation globale
        activeTokens.forEach { it.cancel() }
        activeTokens.clear()

        listeners.forEach { listener ->
            try {
                listener.onSessionEnded(oldId)
            } catch (t: Throwable) {
                logger.error("Erreur lors de la notification onSessionEnded", t)
            }
        }
    }

    fun createCancellationToken(dimension: ResourceKey<Level>? = null): CancellationToken {
        // When no session exists, one is started lazily with the token's dimension, so the token
        // always carries a real session id.
        val sessionId = currentSessionId.get() ?: startNewSession(dimension)
        val token = CancellationToken(sessionId, dimension)
        activeTokens.add(token)
        return token
    }

    /**
     * The copy-on-write list tolerates registration during a notification, and registering the
     * same listener twice makes it receive each event twice.
     */
    fun addListener(listener: SessionLifecycleListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SessionLifecycleListener) {
        listeners.remove(listener)
    }
}
