/*
 * Runs one manual scan at a time of the JourneyMap-explored chunks in the player's current
 * dimension, in the background. It shows the scan's state through public properties that only this
 * object writes. startScan resets that state and gives JourneyMapDiskScanner a cancel check backed
 * by cancelFlag and a progress callback. When the scan ends it writes the final status and posts a
 * chat line on the client thread. cancelScan only raises the flag, and clearCache cancels and then
 * empties both caches.
 */
package fr.milabex.cobblemon_jei.application.scan

import fr.milabex.cobblemon_jei.journeymap.ChunkBiomeTagCache
import fr.milabex.cobblemon_jei.journeymap.CobblemonJourneyMapPlugin
import fr.milabex.cobblemon_jei.journeymap.JourneyMapDiskScanner

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

import org.slf4j.LoggerFactory

object GlobalScanService {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/GlobalScan")
    private val cancelFlag = AtomicBoolean(false)

    var isScanning: Boolean = false
        private set
    var progressPercent: Int = 0
        private set
    var completedRegions: Int = 0
        private set
    var totalRegions: Int = 0
        private set
    var scannedChunks: Int = 0
        private set
    var statusMessage: String = "Prêt pour une analyse globale"
        private set

    /**
     * Déclenche le lancement explicite et manuel du scan de tout le monde cartographié
     */
    fun startScan(
        forceRefresh: Boolean = true,
        onProgressUpdate: (() -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // A second call while a scan is running does nothing. The flag is set on the calling
        // thread and cleared on the worker thread.
        if (isScanning) return

        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val currentDim = level.dimension()
        // Without a player the scan uses Y = 64.
        val playerY = mc.player?.blockY ?: 64

        isScanning = true
        // Clears any cancel request left over from an earlier run, so the new scan does not stop
        // at once.
        cancelFlag.set(false)
        progressPercent = 0
        completedRegions = 0
        totalRegions = 0
        scannedChunks = 0
        statusMessage = "Démarrage de l'analyse des régions cartographiées..."

        logger.info("Cobblemon JEI: Lancement manuel d'un scan global (forceRefresh=$forceRefresh) pour ${currentDim.location()}...")

        // runAsync without an executor runs on the common fork-join pool. onProgressUpdate and
        // onComplete are therefore called on that worker thread, not on the client thread.
        CompletableFuture.runAsync {
            try {
                // In the progress callback a total of 0 gives 0 %, which avoids a division by
                // zero. Otherwise the percent is capped at 99: 5 of 5 regions gives 100, which is
                // cut to 99. Only the success branch below sets 100.
                val api = CobblemonJourneyMapPlugin.clientApi

                // Appeler le scan de disque de JourneyMap
                val result = JourneyMapDiskScanner.scanExploredChunks(
                    currentDim = currentDim,
                    mc = mc,
                    playerY = playerY,
                    isCancelled = { cancelFlag.get() },
                    clientApi = api,
                    onProgress = { current, total, partialMap ->
                        completedRegions = current
                        totalRegions = total
                        scannedChunks = partialMap.size
                        progressPercent = if (total > 0) (current * 100 / total).coerceIn(0, 99) else 0
                        statusMessage = "Analyse en cours : $current/$total régions ($scannedChunks chunks)"
                        onProgressUpdate?.invoke()
                    },
                    forceRefresh = forceRefresh
                )

                // Cancellation is checked after the scanner returns. The result of a cancelled
                // scan is ignored, and scannedChunks keeps the last partial count.
                if (cancelFlag.get()) {
                    statusMessage = "Scan interrompu par l'utilisateur."
                    // Chat output is posted back to the client thread with mc.execute.
                    mc.execute {
                        mc.player?.displayClientMessage(
                            net.minecraft.network.chat.Component.literal("§c✕ [Cobblemon JEI] Scan global interrompu."),
                            false
                        )
                    }
                } else {
                    // The final count is the size of the full result rather than the last partial
                    // map.
                    scannedChunks = result.size
                    progressPercent = 100
                    statusMessage = "Scan terminé avec succès : ${result.size} chunks cartographiés et persistés !"
                    mc.execute {
                        mc.player?.displayClientMessage(
                            net.minecraft.network.chat.Component.literal("§a✔ [Cobblemon JEI] Scan global terminé : §f${result.size} chunks cartographiés."),
                            false
                        )
                    }
                }
            } catch (t: Throwable) {
                // On error there is no chat message, and progressPercent keeps its last value.
                logger.error("Cobblemon JEI: Erreur lors du scan global: ${t.message}", t)
                statusMessage = "Erreur pendant le scan : ${t.message}"
            } finally {
                // This runs after success, cancellation or error alike, so isScanning is always
                // cleared and onComplete always runs after the final status is written.
                isScanning = false
                onComplete?.invoke()
            }
        }
    }

    fun cancelScan() {
        // When no scan is running this does nothing, so the idle status is not replaced.
        if (isScanning) {
            cancelFlag.set(true)
            statusMessage = "Interruption en cours..."
        }
    }

    fun clearCache() {
        // This requests a stop but does not wait for the worker thread before the caches are
        // emptied.
        cancelScan()
        JourneyMapDiskScanner.clearCache()
        ChunkBiomeTagCache.clearAll()
        scannedChunks = 0
        progressPercent = 0
        statusMessage = "Cache mémoire réinitialisé."
    }
}
