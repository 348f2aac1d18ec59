package fr.milabex.cobblemon_jei.journeymap.structure

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import net.minecraft.world.level.chunk.LevelChunk
import org.slf4j.LoggerFactory

/**
 * Balaye chaque chunk chargé une seule fois : ses départs de structures sont enregistrés
 * auprès du StructureOverlayManager, et son éventuel piédestal légendaire y est signalé.
 */
object StructureChunkScanner {

    private val logger = LoggerFactory.getLogger("CobblemonJM/StructureChunkScanner")

    /** Chunks déjà balayés, par dimension et position de chunk (ChunkPos.toLong). */
    private val scannedChunks = ConcurrentHashMap.newKeySet<Pair<ResourceKey<Level>, Long>>()

    /**
     * A chunk is marked scanned before its scan, so a chunk whose scan throws is not retried until
     * clearCache runs.
     */
    fun onChunkLoaded(chunk: LevelChunk) {
        val level = chunk.level ?: return
        val dim = level.dimension()
        if (!scannedChunks.add(Pair(dim, chunk.pos.toLong()))) return

        try {
            // Départs de structures : seul le chunk de départ d'une structure en porte un
            val structureRegistry = level.registryAccess().registry(Registries.STRUCTURE).orElse(null)
            if (structureRegistry != null) {
                for ((structure, start) in chunk.allStarts) {
                    if (!start.isValid) continue
                    val id = structureRegistry.getKey(structure) ?: continue
                    StructureOverlayManager.registerDiscoveredStructure(id, start.boundingBox.center, dim)
                }
            }

            // Piédestal légendaire, retenu seulement s'il correspond au mode de tracking actif
            val pedestalPos = LegendaryStructureHandler.findPedestalBlockInChunk(chunk)
            if (pedestalPos != null) {
                val blockId = BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(pedestalPos).block)
                if (StructureOverlayManager.shouldScanBlock(blockId)) {
                    StructureOverlayManager.onMonumentDiscovered(dim, pedestalPos, blockId)
                    StructureOverlayManager.refinePedestalPosition(dim, chunk.pos, pedestalPos)
                }
            }
        } catch (t: Throwable) {
            logger.debug("Cobblemon JM: Erreur lors du scan du chunk {}: {}", chunk.pos, t.message)
        }
    }

    /**
     * The next load of each chunk scans it again.
     */
    fun clearCache() {
        scannedChunks.clear()
    }
}
