package fr.milabex.cobblemon_jei.domain.session

import java.util.concurrent.atomic.AtomicBoolean

import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level

/**
 * Jeton d'annulation lié à une session de monde spécifique.
 * Permet d'interrompre proprement une itération ou un processus long
 * si le joueur quitte le monde ou si la session expire.
 */
class CancellationToken(
    val sessionId: String,
    val dimension: ResourceKey<Level>? = null
) {
    private val cancelled = AtomicBoolean(false)

    /**
     * True once cancel() was called or the session has stopped being the current one;
     * "untracked_session" tokens skip the session check and only stop through cancel().
     */
    val isCancelled: Boolean
        get() = cancelled.get() || (sessionId != "untracked_session" && !WorldSessionManager.isSessionValid(sessionId))

    fun cancel() {
        cancelled.set(true)
    }
}
