/*
 * Persists per-dimension chunk biome ids to a gzip-compressed binary file under the game directory
 * and restores them into ChunkBiomeTagCache and JourneyMapDiskScanner. Saving turns the surface
 * biome ids, and the subterranean profiles held by ChunkBiomeTagCache, into sorted string
 * dictionaries. It then writes each chunk record as integer coordinates plus a short dictionary
 * index, going through a temporary file that is renamed over the target. saveCacheAsync queues
 * that work on one background thread, while loadIntoCache reads the same layout back in the same
 * order and also accepts version 1 files, which stop after the surface records. Both sides find
 * the file through getCacheFile, so worldId and dimension must match between a save and its later
 * load.
 */
package fr.milabex.cobblemon_jei.infrastructure.persistence

import fr.milabex.cobblemon_jei.journeymap.ChunkBiomeTagCache
import fr.milabex.cobblemon_jei.journeymap.JourneyMapDiskScanner

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import net.minecraft.client.Minecraft
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level

import org.slf4j.LoggerFactory

/**
 * Infrastructure layer: Persistent Offline Chunk Biome Durable Disk Cache.
 * 
 * Saves scanned chunk biomes on disk under a custom compressed binary format.
 * Supports asynchronous saving and loading back into the in-memory caches.
 */
object DiskChunkCacheStorage {

    private val logger = LoggerFactory.getLogger("CobblemonJEI/DiskChunkCache")
    /**
     * A single worker runs saves one at a time in submission order, so two saves never write the
     * same temp file at once, and the daemon flag keeps this thread from holding the JVM open.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "CobblemonJEI-ChunkCacheIO").apply { isDaemon = true }
    }

    /**
     * Written as the first int of every file and compared on load; a mismatch makes loadIntoCache
     * return 0 before any cache is touched.
     */
    private const val MAGIC_HEADER = 1128942915 // "CJMC" in ASCII
    /**
     * Version 2 adds the subterranean dictionary and records after the surface records, and
     * loadIntoCache still accepts version 1.
     */
    private const val FORMAT_VERSION = 2

    /**
     * Retrieves the target cache file based on the current world identity.
     */
    fun getCacheFile(worldId: String, dimension: ResourceKey<Level>): File {
        // Falls back to the working directory when the Minecraft instance is unavailable or its
        // lookup throws.
        val mc = try { Minecraft.getInstance() } catch (e: Throwable) { null }
        val baseDir = mc?.gameDirectory ?: File(".")
        val dir = File(baseDir, "cobblemon_jei/cache/$worldId")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so minecraft:the_nether gives the file minecraft_the_nether.dat.
        val dimId = dimension.location().toString().replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(dir, "$dimId.dat")
    }

    /**
     * Saves current chunk biomes to disk in background thread.
     */
    fun saveCacheAsync(worldId: String, dimension: ResourceKey<Level>, chunkBiomes: Map<ChunkPos, String>) {
        // An empty map schedules nothing, so any existing file on disk stays as it is.
        if (chunkBiomes.isEmpty()) return
        
        // The map is read only when the task runs on the IO thread, not at the moment of
        // submission.
        ioExecutor.submit {
            try {
                saveCacheSync(worldId, dimension, chunkBiomes)
            } catch (t: Throwable) {
                // Failures are only logged, and the caller gets no signal.
                logger.warn("Cobblemon JEI: Échec de la sauvegarde du cache de chunks pour $dimension: ${t.message}")
            }
        }
    }

    /**
     * Runs on the calling thread and lets IO errors propagate, while saveCacheAsync wraps this and
     * only logs them.
     */
    fun saveCacheSync(worldId: String, dimension: ResourceKey<Level>, chunkBiomes: Map<ChunkPos, String>) {
        if (chunkBiomes.isEmpty()) return
        
        val targetFile = getCacheFile(worldId, dimension)
        val tempFile = File(targetFile.parentFile, "${targetFile.name}.tmp")

        // 1. Build dictionary of unique biome identifiers
        val uniqueBiomes = chunkBiomes.values.distinct().sorted()
        // For the values forest, plains and forest, uniqueBiomes is [forest, plains], so forest
        // maps to 0 and plains to 1.
        val biomeToIndex = uniqueBiomes.mapIndexed { i, id -> id to i }.toMap()

        // 1.5. Get subterranean profiles
        val subMap = ChunkBiomeTagCache.getAllSubterraneanProfiles(dimension)
        // Underground ids get their own dictionary, built from every profile of every chunk in
        // this dimension.
        val uniqueSubBiomes = subMap.values.flatten().map { it.profile.biomeId }.distinct().sorted()
        val subBiomeToIndex = uniqueSubBiomes.mapIndexed { i, id -> id to i }.toMap()

        // 2. Write compressed file
        DataOutputStream(BufferedOutputStream(GZIPOutputStream(FileOutputStream(tempFile)))).use { out ->
            out.writeInt(MAGIC_HEADER)
            out.writeInt(FORMAT_VERSION)
            
            // Write dictionary
            out.writeInt(uniqueBiomes.size)
            uniqueBiomes.forEach { out.writeUTF(it) }
            
            // Write chunks
            out.writeInt(chunkBiomes.size)
            chunkBiomes.forEach { (pos, biomeId) ->
                out.writeInt(pos.x)
                out.writeInt(pos.z)
                // The lookup always hits because the dictionary was built from these same values,
                // and the index is stored as a 16-bit short.
                val idx = biomeToIndex[biomeId] ?: 0
                out.writeShort(idx)
            }
            
            // Write subterranean dictionary
            out.writeInt(uniqueSubBiomes.size)
            uniqueSubBiomes.forEach { out.writeUTF(it) }

            // Write subterranean sub-chunks
            val totalSubEntries = subMap.values.sumOf { it.size }
            // This counts (chunk, y) entries across all chunks, matching the nested loop below, so
            // the loader knows how many records follow.
            out.writeInt(totalSubEntries)
            subMap.forEach { (pos, profiles) ->
                profiles.forEach { sub ->
                    out.writeInt(pos.x)
                    out.writeInt(pos.z)
                    // Each subterranean record is x, z, the y level as a short, and then the
                    // sub-dictionary index.
                    out.writeShort(sub.yLevel)
                    val idx = subBiomeToIndex[sub.profile.biomeId] ?: 0
                    out.writeShort(idx)
                }
            }
        }

        // 3. Replace old file
        if (targetFile.exists()) {
            targetFile.delete()
        }
        tempFile.renameTo(targetFile)
        logger.info("Cobblemon JEI: Cache disque persisté pour ${dimension.location()} (${chunkBiomes.size} surface, ${subMap.size} sous-terrains).")
    }

    /**
     * Loads persistent cache directly into ChunkBiomeTagCache and JourneyMapDiskScanner.
     */
    fun loadIntoCache(worldId: String, dimension: ResourceKey<Level>): Int {
        val file = getCacheFile(worldId, dimension)
        // Missing files and files of at most 8 bytes on disk are treated as having nothing to
        // load.
        if (!file.exists() || file.length() <= 8) return 0

        val startTime = System.currentTimeMillis()
        var loadedCount = 0

        try {
            DataInputStream(BufferedInputStream(GZIPInputStream(FileInputStream(file)))).use { input ->
                val magic = input.readInt()
                if (magic != MAGIC_HEADER) {
                    logger.warn("Cobblemon JEI: En-tête invalide dans le cache de chunks pour ${dimension.location()}.")
                    // Returning from inside use leaves the whole function with 0 and still closes
                    // the stream.
                    return 0
                }
                
                val version = input.readInt()
                // Only versions 1 and 2 are read, and anything else is rejected before the caches
                // change.
                if (version != 1 && version != 2) {
                    logger.warn("Cobblemon JEI: Version de cache incompatible ($version vs $FORMAT_VERSION).")
                    return 0
                }
                
                val dictSize = input.readInt()
                val dictionary = ArrayList<String>(dictSize)
                for (i in 0 until dictSize) {
                    dictionary.add(input.readUTF())
                }
                
                val chunkCount = input.readInt()
                
                // Fetch registry access for resolving biome definitions
                val mc = try { Minecraft.getInstance() } catch (t: Throwable) { null }
                val level = mc?.level
                // With no client level loaded, biomeRegistry stays null: profiles are still
                // created from the id, but the JourneyMap cache is skipped.
                val biomeRegistry = level?.registryAccess()?.registry(Registries.BIOME)?.orElse(null)

                for (i in 0 until chunkCount) {
                    val cx = input.readInt()
                    val cz = input.readInt()
                    val bIdx = input.readShort().toInt()
                    
                    // Indices outside the dictionary fall back to the plains id, including
                    // negative values from the signed short read.
                    val biomeId = if (bIdx in 0 until dictionary.size) {
                        dictionary[bIdx]
                    } else {
                        "minecraft:plains" // safe default fallback
                    }
                    
                    val pos = ChunkPos(cx, cz)
                    val profile = ChunkBiomeTagCache.getOrCreateProfileById(biomeId, biomeRegistry)
                    
                    // Put it directly into top-chunk biome-profile cache
                    ChunkBiomeTagCache.putChunkProfile(dimension, pos, profile)
                    
                    // Optional: Put it into JourneyMap disk map cache
                    if (biomeRegistry != null) {
                        // A parse or lookup failure for one chunk is swallowed, so the remaining
                        // chunks still load.
                        try {
                            val resLoc = ResourceLocation.parse(biomeId)
                            val holder = biomeRegistry.getHolder(net.minecraft.resources.ResourceKey.create(Registries.BIOME, resLoc)).orElse(null)
                            if (holder != null) {
                                JourneyMapDiskScanner.putCachedChunk(dimension, pos, holder)
                            }
                        } catch (_: Throwable) {}
                    }
                    // Only surface chunks are counted, and subterranean entries do not add to the
                    // returned total.
                    loadedCount++
                }

                // Read subterranean profiles (if version >= 2)
                if (version >= 2) {
                    // Version 1 files end after the surface records, so this section is read only
                    // for version 2.
                    val subDictSize = input.readInt()
                    val subDictionary = ArrayList<String>(subDictSize)
                    for (i in 0 until subDictSize) {
                        subDictionary.add(input.readUTF())
                    }
                    val subCount = input.readInt()
                    for (i in 0 until subCount) {
                        val cx = input.readInt()
                        val cz = input.readInt()
                        val yLevel = input.readShort().toInt()
                        val bIdx = input.readShort().toInt()
                        
                        // An out-of-range sub index falls back to the lush caves id rather than
                        // plains.
                        val biomeId = if (bIdx in 0 until subDictionary.size) {
                            subDictionary[bIdx]
                        } else {
                            "minecraft:lush_caves"
                        }
                        
                        val pos = ChunkPos(cx, cz)
                        val profile = ChunkBiomeTagCache.getOrCreateProfileById(biomeId, biomeRegistry)
                        // Each entry is stored under its chunk and y level, so one chunk can hold
                        // several underground profiles.
                        ChunkBiomeTagCache.putSubterraneanProfile(dimension, pos, yLevel, profile)
                    }
                }
            }
            
            val elapsed = System.currentTimeMillis() - startTime
            logger.info("Cobblemon JEI: Restauration instantanée de $loadedCount chunks depuis le cache disque pour ${dimension.location()} en ${elapsed}ms.")
        } catch (t: Throwable) {
            logger.warn("Cobblemon JEI: Erreur lors de la lecture du cache disque pour ${dimension.location()}: ${t.message}")
            // Any read failure, such as a truncated stream, returns 0, even though the records
            // read before it are already in the caches.
            return 0
        }

        return loadedCount
    }
}
