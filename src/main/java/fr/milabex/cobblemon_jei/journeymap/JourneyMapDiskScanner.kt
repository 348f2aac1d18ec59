/*
 * Builds a per-dimension map from chunk position to one biome holder for the chunks the player has
 * explored, and keeps it in a shared in-memory cache. The candidate regions come from the
 * single-player save's region files, from file names under the JourneyMap data folder for the
 * dimension, and from the regions around the player. When a region's JourneyMap chunk-cache file
 * can be read, only the chunks marked in its table are sampled. Each chunk's biome comes from the
 * first source that yields one: the server biome source, then a JourneyMap snapshot reached by
 * reflection, then the loaded client level. Overworld chunks are also probed at fixed depths for
 * subterranean profiles. Results go into the shared cache and ChunkBiomeTagCache, and are handed
 * to DiskChunkCacheStorage to be saved in the background; a session listener preloads that cache
 * when a session starts and empties memory when it ends.
 */
package fr.milabex.cobblemon_jei.journeymap

import fr.milabex.cobblemon_jei.domain.session.SessionLifecycleListener
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.infrastructure.persistence.DiskChunkCacheStorage
import journeymap.api.v2.client.IClientAPI
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.QuartPos
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.BiomeSource
import net.minecraft.world.level.biome.Climate
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.level.storage.LevelResource
import org.slf4j.LoggerFactory
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.Method
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Fournit un scanner haute performance des chunks explorés par le joueur en lisant les fichiers de région `.mca` et
 * les fichiers de cache de JourneyMap.
 */
object JourneyMapDiskScanner {

    /**
     * Most failures below are logged at debug level, so a missing JourneyMap or an unreadable save
     * folder does not show up in normal logs.
     */
    private val logger = LoggerFactory.getLogger("CobblemonJM/DiskScanner")

    // ─── CACHES GLOBAUX ────────────────────────────────────────────────────
    val globalBiomeCache = ConcurrentHashMap<Pair<ResourceKey<Level>, ChunkPos>, Holder<Biome>>()

    // ─── RÉFLEXION JOURNEYMAP ───────────────────────────────────────────────
    private var jmChunkCacheInstance: Any? = null
    /**
     * Set only after the class lookup and the get(ChunkPos, Level) lookup both succeed;
     * extractBiome skips the snapshot path while either this or the cache instance is null.
     */
    private var jmChunkCacheGetMethod: Method? = null
    /**
     * Each snapshot accessor below is looked up on its own and left null if absent, so one missing
     * overload does not disable the others.
     */
    private var jmSnapshotGetBiomePosMethod: Method? = null
    private var jmSnapshotGetBiomeCoordsMethod: Method? = null
    private var jmSnapshotGetHeightPosMethod: Method? = null
    private var jmSnapshotGetHeightCoordsMethod: Method? = null
    private var jmSnapshotGetSectionsMethod: Method? = null
    /**
     * Set to true before the lookups run, so a failed lookup is never retried for the life of the
     * process.
     */
    private var jmReflectionInitialized = false

    // Profondeurs stratifiées sondées pour les biomes souterrains
    private val SUBTERRANEAN_Y_LEVELS = intArrayOf(16, -20, -45)

    /**
     * Runs once, on the first access to this object, so the listener is registered exactly once
     * however many scans follow.
     */
    init {
        // S'abonner aux événements de cycle de vie de session pour auto-charger/réinitialiser le cache disque
        WorldSessionManager.addListener(object : SessionLifecycleListener {
            override fun onSessionStarted(sessionId: String, dimension: ResourceKey<Level>?) {
                // A session that reports no dimension is treated as the Overworld when restoring
                // the disk cache.
                val dim = dimension ?: Level.OVERWORLD
                // The returned count is only used for logging; the restored entries land in the
                // shared cache through DiskChunkCacheStorage.
                val loaded = DiskChunkCacheStorage.loadIntoCache(sessionId, dim)
                if (loaded > 0) {
                    logger.info("Cobblemon JM: Pré-chargement automatique de $loaded chunks depuis le cache disque pour $sessionId.")
                }
            }

            // Clears both the biome map and ChunkBiomeTagCache, so the next scan in another world
            // starts from the disk cache or a full scan, never from the previous world's entries.
            override fun onSessionEnded(sessionId: String) {
                // Au quitter un monde, réinitialiser le cache mémoire pour libérer la RAM
                clearCache()
                logger.info("Cobblemon JM: Session $sessionId terminée, cache mémoire réinitialisé.")
            }
        })
    }

    /**
     * Must run before extractBiome can use the snapshot path; scanExploredChunks calls it before
     * any region is scanned.
     */
    private fun initJourneyMapReflection() {
        if (jmReflectionInitialized) return
        jmReflectionInitialized = true
        try {
            val cacheClass = Class.forName("journeymap.common.chunk.JMChunkCache")
            // INSTANCE is read as a static field, hence the null receiver.
            val instance = cacheClass.getField("INSTANCE").get(null)
            val getMethod = cacheClass.getMethod("get", ChunkPos::class.java, Level::class.java)
            
            val snapshotClass = Class.forName("journeymap.common.chunk.JMChunkSnapshot")
            try {
                jmSnapshotGetBiomePosMethod = snapshotClass.getMethod("getBiomeHolder", BlockPos::class.java)
            } catch (_: Throwable) {}
            
            try {
                jmSnapshotGetBiomeCoordsMethod = snapshotClass.getMethod("getBiomeHolder", Int::class.java, Int::class.java, Int::class.java)
            } catch (_: Throwable) {}
            
            try {
                jmSnapshotGetHeightCoordsMethod = snapshotClass.getMethod("getHeight", Heightmap.Types::class.java, Int::class.java, Int::class.java)
            } catch (_: Throwable) {}
            
            try {
                jmSnapshotGetHeightPosMethod = snapshotClass.getMethod("getHeight", BlockPos::class.java)
            } catch (_: Throwable) {}
            
            try {
                jmSnapshotGetSectionsMethod = snapshotClass.getMethod("getSections")
            } catch (_: Throwable) {}
            
            // The cache instance and its get method are stored only at the end, so a failure
            // anywhere above leaves both null.
            jmChunkCacheInstance = instance
            jmChunkCacheGetMethod = getMethod
            logger.info("Cobblemon JM: Pont de réflexion JourneyMap ChunkCache initialisé avec succès.")
        } catch (t: Throwable) {
            logger.debug("Cobblemon JM: JMChunkCache non disponible directement, utilisation des générateurs natifs.")
        }
    }

    /**
     * Empties the biome map and ChunkBiomeTagCache together so a chunk profile cannot outlive its
     * cached biome.
     */
    fun clearCache() {
        globalBiomeCache.clear()
        ChunkBiomeTagCache.clearAll()
    }

    /**
     * Walks every cached entry of all dimensions and copies the matching ones, so the cost grows
     * with the total cache size and callers get a copy they can keep while scanners keep writing.
     */
    fun getCachedChunksForDimension(currentDim: ResourceKey<Level>): Map<ChunkPos, Holder<Biome>> {
        val result = LinkedHashMap<ChunkPos, Holder<Biome>>()
        for ((key, biome) in globalBiomeCache) {
            if (key.first == currentDim) {
                result[key.second] = biome
            }
        }
        return result
    }

    /**
     * Writes straight into the shared map with no ChunkBiomeTagCache profile; scanExploredChunks
     * adds the missing profile the next time it meets the chunk.
     */
    fun putCachedChunk(dimension: ResourceKey<Level>, chunkPos: ChunkPos, holder: Holder<Biome>) {
        globalBiomeCache[Pair(dimension, chunkPos)] = holder
    }

    /**
     * Runs on the calling thread for the regions next to the player, then in a small ForkJoinPool
     * for the rest, and returns the biomes found for this dimension. Cancellation by the callback
     * or the session token returns an empty map during the first pass and the partial result
     * during the second; only a scan that finishes reaches the disk save.
     */
    fun scanExploredChunks(
        currentDim: ResourceKey<Level>,
        mc: Minecraft,
        playerY: Int,
        isCancelled: () -> Boolean,
        clientApi: IClientAPI? = null,
        onProgress: ((completed: Int, total: Int, snapshot: Map<ChunkPos, Holder<Biome>>) -> Unit)? = null,
        forceRefresh: Boolean = false
    ): Map<ChunkPos, Holder<Biome>> {        // S'assurer que le cache en mémoire est primé avec le cache disque persistant de cette dimension
        // When memory is empty for this dimension, the disk cache of the active session, or of the
        // resolved world id if none is active, is loaded first so a rejoin can avoid a full scan.
        var cachedForDim = getCachedChunksForDimension(currentDim)
        if (cachedForDim.isEmpty()) {
            val worldId = WorldSessionManager.activeSessionId ?: WorldSessionManager.resolveCurrentWorldId()
            val restored = DiskChunkCacheStorage.loadIntoCache(worldId, currentDim)
            if (restored > 0) {
                cachedForDim = getCachedChunksForDimension(currentDim)
            }
        }
        
        // Si le cache contient déjà des données substantielles ET qu'on ne force pas le rafraîchissement, 
        // on l'utilise directement sans scanner le disque (performance).
        if (!forceRefresh && cachedForDim.size > 100) {
            // Fast path: with more than 100 cached chunks, for example 101, and no forced refresh,
            // the disk is not read at all.
            logger.info("Cobblemon JM: Utilisation directe du cache de ${cachedForDim.size} chunks pour ${currentDim.location()}.")
            // On s'assure que les profils biomes sont aussi à jour dans le ChunkBiomeTagCache
            cachedForDim.forEach { (chunkPos, holder) ->
                if (ChunkBiomeTagCache.getChunkProfile(currentDim, chunkPos) == null) {
                    ChunkBiomeTagCache.putChunkProfile(currentDim, chunkPos, holder)
                }
            }
            // Reports a single finished step so a progress display can close even though no region
            // was scanned.
            onProgress?.invoke(1, 1, cachedForDim)
            return cachedForDim
        }

        // Reflection is set up before any region work because extractBiome reads its fields from
        // several threads.
        initJourneyMapReflection()
        val exploredRegions = findExploredRegions(currentDim, mc, clientApi)
        logger.info("Cobblemon JM: Début du scan de ${exploredRegions.size} régions explorées pour la dimension ${currentDim.location()}.")

        // These sources are non-null only in single-player, where the server level is in the same
        // process; on a remote server biomeSource and sampler stay null and extractBiome falls
        // back to JourneyMap or the client level.
        val server = mc.singleplayerServer
        val serverLevel = server?.getLevel(currentDim)
        val generator = serverLevel?.chunkSource?.generator
        val biomeSource = generator?.biomeSource
        val sampler = serverLevel?.chunkSource?.randomState()?.sampler()
        val clientLevel = mc.level
        
        val dimDir = findDimensionDirectory(currentDim, mc, clientApi)
        // Per-region chunk tables are read from this folder; when no dimension folder is found,
        // every chunk of every region is sampled.
        val jmcDir = dimDir?.resolve("chunk_cache")

        // Block to region is two arithmetic shifts, 16 blocks per chunk then 32 chunks per region:
        // x = 1000 gives chunk 62 and region 1, x = -1 gives chunk -1 and region -1.
        val pRegionX = mc.player?.blockPosition()?.x?.let { it shr 4 shr 5 } ?: 0
        val pRegionZ = mc.player?.blockPosition()?.z?.let { it shr 4 shr 5 } ?: 0
        
        // Regions are ordered by squared distance from the player's region, so nearer regions are
        // scanned and reported first.
        val sortedRegions = exploredRegions.sortedBy { (rx, rz) ->
            val dx = rx - pRegionX
            val dz = rz - pRegionZ
            dx * dx + dz * dz
        }

        val totalRegions = sortedRegions.size
        val completedCount = AtomicInteger(0)
        // Time of the last progress callback, shared across worker threads to throttle
        // notifications.
        val lastProgressNotify = AtomicLong(0L)

        // Utiliser un CancellationToken pour tracer la session d'indexation
        val sessionToken = WorldSessionManager.createCancellationToken(currentDim)

        // Checked before each region and before each chunk, so a cancellation stops work within
        // one chunk.
        fun isTaskCancelled(): Boolean = isCancelled() || sessionToken.isCancelled
        // Concurrent because the distant regions write into it from several pool threads at once.
        val result = ConcurrentHashMap<ChunkPos, Holder<Biome>>()
        // Pré-compléter le résultat avec ce qui est déjà dans le cache global
        result.putAll(getCachedChunksForDimension(currentDim))

        // Throttles callbacks to one per 400 ms unless forced or all regions are done; each call
        // receives a copied snapshot of the result, not the live map.
        fun notifyProgress(force: Boolean = false) {
            if (onProgress != null && !isTaskCancelled()) {
                val now = System.currentTimeMillis()
                // With 10 regions, a call at completion 10 of 10 always passes, even 50 ms after
                // the previous one.
                if (force || (now - lastProgressNotify.get()) > 400 || completedCount.get() >= totalRegions) {
                    lastProgressNotify.set(now)
                    onProgress(completedCount.get(), totalRegions, result.toMap())
                }
            }
        }

        fun scanRegion(region: Pair<Int, Int>) {
            if (isTaskCancelled()) return

            val (rx, rz) = region
            // Region rx covers chunks rx*32 to rx*32+31, so region -1 starts at chunk -32.
            val startChunkX = rx * 32
            val startChunkZ = rz * 32

            val recordedChunks = getRecordedChunksInRegion(rx, rz, dimDir, jmcDir)

            for (localX in 0 until 32) {
                for (localZ in 0 until 32) {
                    if (isTaskCancelled()) return

                    val cx = startChunkX + localX
                    val cz = startChunkZ + localZ
                    val chunkPos = ChunkPos(cx, cz)

                    // A null table means no readable chunk-cache file, and then all 1024 chunks of
                    // the region are sampled; an empty set skips every chunk.
                    if (recordedChunks != null && !recordedChunks.contains(chunkPos)) {
                        continue
                    }

                    val cacheKey = Pair(currentDim, chunkPos)
                    // A chunk already in the shared cache is reused as is; its biome is never
                    // sampled again during this session.
                    val cachedBiome = globalBiomeCache[cacheKey]
                    if (cachedBiome != null) {
                        result[chunkPos] = cachedBiome
                        // Si le tag cache ne contient pas l'info, l'enregistrer maintenant à partir du cache
                        if (ChunkBiomeTagCache.getChunkProfile(currentDim, chunkPos) == null) {
                            ChunkBiomeTagCache.putChunkProfile(currentDim, chunkPos, cachedBiome)
                        }
                        continue
                    }

                    // Samples the block at the chunk centre: chunk 3 gives block 56, chunk -1
                    // gives block -8.
                    val centerX = cx * 16 + 8
                    val centerZ = cz * 16 + 8

                    // 1. Extraction standard de la surface
                    val biomeHolder = extractBiome(chunkPos, centerX, centerZ, playerY, biomeSource, sampler, clientLevel)
                    // A chunk with no biome from any source is left out of the result and the
                    // cache, so a later scan will try it again.
                    if (biomeHolder != null) {
                        result[chunkPos] = biomeHolder
                        globalBiomeCache[cacheKey] = biomeHolder
                        // Enregistrer le profil de biome de surface
                        ChunkBiomeTagCache.putChunkProfile(currentDim, chunkPos, biomeHolder)
                    }

                    // 2. Extraction des sous-sols (Stratifiée pour l'Overworld)
                    if (currentDim == Level.OVERWORLD) {
                        // Runs even when the surface biome was not found, and writes only to
                        // ChunkBiomeTagCache, never to the result.
                        extractSubterraneanBiomes(chunkPos, centerX, centerZ, biomeSource, sampler, clientLevel, currentDim)
                    }
                }
            }

            // Counted only when a region runs to its end; a region cut short by cancellation
            // returns early and is not counted.
            completedCount.incrementAndGet()
            notifyProgress(force = false)
        }

        // ─── PASS 1 : RÉGIONS PROCHES DU JOUEUR (Haute Priorité) ──────────────────
        val nearbyRegions = sortedRegions.filter { (rx, rz) ->
            Math.abs(rx - pRegionX) <= 1 && Math.abs(rz - pRegionZ) <= 1
        }
        // Everything outside the 3 by 3 block of regions around the player; nearbyRegions comes
        // from sortedRegions, so both lists keep the distance order.
        val distantRegions = sortedRegions.filter { region ->
            !nearbyRegions.contains(region)
        }

        // Scanner les régions proches en premier sur le thread courant
        for (region in nearbyRegions) {
            // Leaving here returns an empty map, discarding the chunks already found and skipping
            // the disk save.
            if (isTaskCancelled()) return emptyMap()
            scanRegion(region)
        }
        // Forced so the nearby regions are shown right away, before the slower background pass
        // starts.
        notifyProgress(force = true)

        // ─── PASS 2 : RÉGIONS DISTANTES (En arrière-plan via ForkJoinPool limité) ──
        if (distantRegions.isNotEmpty() && !isTaskCancelled()) {
            // One core is left for the game, with at least 2 and at most 4 workers: 8 processors
            // give 4, 2 processors give 2.
            val coresToUse = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(2, 4)
            val customPool = ForkJoinPool(coresToUse)
            try {
                // Submitting the parallel stream from inside the custom pool makes its tasks run
                // on that pool's workers rather than on the common pool.
                customPool.submit {
                    distantRegions.parallelStream().forEach { region ->
                        if (!isTaskCancelled()) {
                            scanRegion(region)
                        }
                    }
                }.get()
            } catch (e: Exception) {
                // Restores the interrupt flag so the caller can still see the interruption.
                if (e is InterruptedException) Thread.currentThread().interrupt()
                logger.warn("Cobblemon JM: Scan des régions distantes interrompu : ${e.message}")
                // Returns what was gathered so far without saving it to disk.
                return result
            } finally {
                // Shuts the pool down on every path so its threads do not outlive the scan.
                customPool.shutdown()
            }
        }
        
        notifyProgress(force = true)
        logger.info("Cobblemon JM: Scan terminé : ${result.size} chunks cartographiés extraits.")

        // Sauvegarder de manière asynchrone dans le cache disque dédié pour les chargements futurs
        try {
            val worldId = WorldSessionManager.activeSessionId ?: WorldSessionManager.resolveCurrentWorldId()
            // Stores each biome as its registry id string; a holder with no registry key maps to
            // the empty string and is filtered out next, so it is not saved.
            val chunkBiomeIdMap = result.mapValues { it.value.unwrapKey().map { key -> key.location().toString() }.orElse("") }
                .filterValues { it.isNotEmpty() }
            DiskChunkCacheStorage.saveCacheAsync(worldId, currentDim, chunkBiomeIdMap)
        } catch (t: Throwable) {
            // A save failure is logged and does not change the returned map.
            logger.warn("Cobblemon JM: Erreur lors de la sauvegarde du cache de chunks: ${t.message}")
        }

        return result
    }

    /**
     * Tente d'extraire le biome d'un chunk : générateur du serveur, puis snapshot JourneyMap, puis ClientLevel.
     */
    private fun extractBiome(
        chunkPos: ChunkPos,
        centerX: Int,
        centerZ: Int,
        playerY: Int,
        biomeSource: BiomeSource?,
        sampler: Climate.Sampler?,
        clientLevel: ClientLevel?
    ): Holder<Biome>? {
        // Picks the height to sample from the player's Y, clamped per dimension: an Overworld
        // player at Y 30 is sampled at 64, a Nether player at Y 120 at 90. When clientLevel is
        // null the else range applies.
        val currentDim = clientLevel?.dimension()
        val sampleY = when (currentDim) {
            Level.NETHER -> playerY.coerceIn(32, 90)
            Level.END -> playerY.coerceIn(50, 80)
            Level.OVERWORLD -> playerY.coerceIn(64, 96)
            else -> playerY.coerceIn(60, 96)
        }

        // 1. Tenter l'extraction directe avec le générateur biomeSource de Minecraft (ultra fiable)
        if (biomeSource != null && sampler != null) {
            // Block coordinates become quarter positions by dividing by 4 and rounding down: block
            // 56 gives quart 14.
            val quartX = QuartPos.fromBlock(centerX)
            val quartY = QuartPos.fromBlock(sampleY)
            val quartZ = QuartPos.fromBlock(centerZ)
            // Returns from the server biome source directly, so when it is available the snapshot
            // and client paths are never tried.
            return biomeSource.getNoiseBiome(quartX, quartY, quartZ, sampler)
        }

        // 2. Tenter la réflexion vers le snapshot en cache de JourneyMap
        val jmCache = jmChunkCacheInstance
        // The reflection fields are copied into locals once per call so the checks and invocations
        // below use the same values.
        val getMethod = jmChunkCacheGetMethod
        val getBiomeCoordsMethod = jmSnapshotGetBiomeCoordsMethod
        val getBiomePosMethod = jmSnapshotGetBiomePosMethod
        val getHeightCoordsMethod = jmSnapshotGetHeightCoordsMethod
        val getHeightPosMethod = jmSnapshotGetHeightPosMethod
        val getSectionsMethod = jmSnapshotGetSectionsMethod
        
        if (jmCache != null && getMethod != null && clientLevel != null) {
            try {
                val snapshot = getMethod.invoke(jmCache, chunkPos, clientLevel)
                if (snapshot != null) {
                    // Chunk-local coordinates 0 to 15; the chunk centre always gives 8.
                    val localX = centerX and 15
                    val localZ = centerZ and 15
                    
                    // 2A. Tenter plusieurs niveaux d'altitude
                    fun validHeight(result: Any?): Int? {
                        // Accepts only heights from -63 to 319; anything else, including a
                        // non-Int, falls back to sampleY.
                        val y = result as? Int ?: return null
                        return y.takeIf { it > -64 && it < 320 }
                    }

                    // Prefers the three-int overload with chunk-local X and Z, and uses the
                    // BlockPos overload with world coordinates only if the first one is missing.
                    fun getForCoords(y: Int): Holder<Biome>? {
                        return try {
                            if (getBiomeCoordsMethod != null) {
                                getBiomeCoordsMethod.invoke(snapshot, localX, y, localZ) as? Holder<Biome>
                            } else if (getBiomePosMethod != null) {
                                getBiomePosMethod.invoke(snapshot, BlockPos(centerX, y, centerZ)) as? Holder<Biome>
                            } else null
                        } catch (_: Throwable) {
                            null
                        }
                    }
                    
                    // 1. Chercher à la hauteur de la heightmap
                    val targetY = try {
                        // A height read that fails or gives no valid value leaves targetY at
                        // sampleY.
                        if (getHeightCoordsMethod != null) {
                            validHeight(getHeightCoordsMethod.invoke(snapshot, Heightmap.Types.WORLD_SURFACE, localX, localZ))
                        } else if (getHeightPosMethod != null) {
                            validHeight(getHeightPosMethod.invoke(snapshot, BlockPos(centerX, 0, centerZ)))
                        } else null
                    } catch (_: Throwable) {
                        null
                    } ?: sampleY
                    
                    // 1. Direct height
                    val holder1 = getForCoords(targetY)
                    // Each later probe runs only when the one above found no biome.
                    if (holder1 != null) return holder1
                    
                    // 2. Dip below surface
                    val secondY = targetY - 1
                    // Skipped when the surface is at -63, which would put the probe below the -64
                    // bound.
                    if (secondY > -64) {
                        val holder2 = getForCoords(secondY)
                        if (holder2 != null) return holder2
                    }
                    
                    // 3. Step down by 16 blocks from 16 below surface down to Y = -48
                    for (stepY in targetY - 16 downTo -48 step 16) {
                        val holderN = getForCoords(stepY)
                        if (holderN != null) return holderN
                    }
                    
                    // 4. Chercher dans les sous-sections du snapshot
                    if (getSectionsMethod != null) {
                        try {
                            // Anything that is not an array is treated as no sections.
                            val sections = getSectionsMethod.invoke(snapshot) as? Array<*>
                            if (sections != null) {
                                // Parcourir les sections du haut vers le bas
                                for (i in sections.indices.reversed()) {
                                    val section = sections[i] as? LevelChunkSection ?: continue
                                    // Quarter positions inside the section: local 8 gives 2 on
                                    // each axis, with Y fixed at 2, the middle of the section's
                                    // four quarter layers.
                                    val qx = localX shr 2
                                    val qz = localZ shr 2
                                    val qy = 2 // bloc central de la section
                                    val biome = section.getNoiseBiome(qx, qy, qz)
                                    if (biome != null) return biome
                                }
                            }
                        } catch (_: Throwable) {}
                    }
                }
            } catch (_: Throwable) {}
        }

        // 3. Tenter d'extraire via le ClientLevel à la hauteur de surface
        try {
            // Only chunks the client currently has loaded; others give no biome and the chunk
            // stays unresolved.
            if (clientLevel != null && clientLevel.hasChunk(chunkPos.x, chunkPos.z)) {
                val surfaceY = try {
                    // Falls back to sampleY if the heightmap read throws.
                    clientLevel.getHeight(Heightmap.Types.WORLD_SURFACE, centerX, centerZ)
                } catch (_: Throwable) {
                    sampleY
                }
                // Cherche un biome non nul au niveau de la surface
                val samplePos = BlockPos(centerX, surfaceY, centerZ)
                return clientLevel.getBiome(samplePos)
            }
        } catch (_: Throwable) {}

        // Reached only when no source gave a biome.
        return null
    }

    /**
     * Scanne directement les grottes (sous-sol) de l'Overworld pour repérer les biomes souterrains
     * et enregistrer leurs profils.
     */
    private fun extractSubterraneanBiomes(
        chunkPos: ChunkPos,
        centerX: Int,
        centerZ: Int,
        biomeSource: BiomeSource?,
        sampler: Climate.Sampler?,
        clientLevel: ClientLevel?,
        currentDim: ResourceKey<Level>
    ) {
        // Shares the horizontal position with the surface sample; only the depth changes per
        // probe.
        val quartX = QuartPos.fromBlock(centerX)
        val quartZ = QuartPos.fromBlock(centerZ)
        
        // Depths 16, -20 and -45 map to quart Y 4, -5 and -12, rounding toward negative infinity.
        for (y in SUBTERRANEAN_Y_LEVELS) {
            val quartY = QuartPos.fromBlock(y)
            val caveHolder = if (biomeSource != null && sampler != null) {
                biomeSource.getNoiseBiome(quartX, quartY, quartZ, sampler)
            } else {
                // Without a server biome source the client level is asked, and it can only answer
                // for chunks it knows about.
                clientLevel?.getNoiseBiome(quartX, quartY, quartZ)
            }
            
            if (caveHolder != null) {
                val profile = ChunkBiomeTagCache.getOrCreateProfile(caveHolder)
                // Only profiles that ChunkBiomeTagCache classifies as subterranean are stored,
                // keyed by chunk and probe depth.
                if (ChunkBiomeTagCache.isSubterraneanProfile(profile)) {
                    ChunkBiomeTagCache.putSubterraneanProfile(currentDim, chunkPos, y, profile)
                }
            }
        }
    }

    /**
     * Scanne les répertoires de sauvegarde (solo) ou classiques pour en extraire les régions de la dimension.
     */
    fun findExploredRegions(
        currentDim: ResourceKey<Level>,
        mc: Minecraft,
        clientApi: IClientAPI?
    ): Set<Pair<Int, Int>> {
        // A set, so a region found through several sources or files is counted once.
        val regions = mutableSetOf<Pair<Int, Int>>()

        // 1. Scanner le monde solo
        val server = mc.singleplayerServer
        // Only single-player exposes the save folder; on a server this step is skipped and the
        // regions come from JourneyMap files and the player's surroundings.
        if (server != null) {
            try {
                val worldPath = server.getWorldPath(LevelResource.ROOT)
                val dimNamespace = currentDim.location().namespace
                val dimPath = currentDim.location().path

                val dimDirs = mutableListOf<Path>()
                // The Nether and End check both folder layouts; a path that does not exist is
                // simply skipped below.
                when (currentDim) {
                    Level.OVERWORLD -> { dimDirs.add(worldPath.resolve("region")) }
                    Level.NETHER -> {
                        dimDirs.add(worldPath.resolve("DIM-1/region"))
                        dimDirs.add(worldPath.resolve("dimensions/minecraft/the_nether/region"))
                    }
                    Level.END -> {
                        dimDirs.add(worldPath.resolve("DIM1/region"))
                        dimDirs.add(worldPath.resolve("dimensions/minecraft/the_end/region"))
                    }
                    else -> {
                        dimDirs.add(worldPath.resolve("dimensions/$dimNamespace/$dimPath/region"))
                    }
                }

                // Only names of the form r.X.Z.mca with integer X and Z count; other .mca names
                // are ignored.
                val pattern = Regex("r\\.(-?\\d+)\\.(-?\\d+)\\.mca")
                dimDirs.forEach { cand ->
                    val regionDir = cand.toFile()
                    if (regionDir.exists() && regionDir.isDirectory) {
                        val files = regionDir.listFiles { f -> f.name.endsWith(".mca") }
                        files?.forEach { f ->
                            val match = pattern.matchEntire(f.name)
                            if (match != null) {
                                regions.add(Pair(match.groupValues[1].toInt(), match.groupValues[2].toInt()))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logger.debug("Cobblemon JM: Erreur lecture régions solo : {}", e.message)
            }
        }

        // 2. Scanner le dossier de cache JourneyMap
        try {
            // Remonter pour trouver le dossier de la dimension dans journeymap/data/*/
            val dimDir = findDimensionDirectory(currentDim, mc, clientApi)
            if (dimDir != null && dimDir.exists()) {
                // Map tiles named X,Z.png or X.Z.png, cache files c.X.Z.jmc and region files
                // r.X.Z.mca or r.X.Z.jmr all add (X, Z) as a region coordinate.
                val tileRegex = Regex("(-?\\d+)[.,](-?\\d+)\\.png")
                val jmcRegex = Regex("c\\.(-?\\d+)\\.(-?\\d+)\\.jmc")
                val mcaRegex = Regex("r\\.(-?\\d+)\\.(-?\\d+)\\.(?:mca|jmr)")

                // Looks at most three levels below the dimension folder and matches on the file
                // name alone, so a folder with a matching name counts too.
                dimDir.walkTopDown().maxDepth(3).forEach { f ->
                    val name = f.name
                    val tileMatch = tileRegex.matchEntire(name)
                    if (tileMatch != null) {
                        regions.add(Pair(tileMatch.groupValues[1].toInt(), tileMatch.groupValues[2].toInt()))
                    } else {
                        val jmcMatch = jmcRegex.matchEntire(name)
                        if (jmcMatch != null) {
                            regions.add(Pair(jmcMatch.groupValues[1].toInt(), jmcMatch.groupValues[2].toInt()))
                        } else {
                            val mcaMatch = mcaRegex.matchEntire(name)
                            if (mcaMatch != null) {
                                regions.add(Pair(mcaMatch.groupValues[1].toInt(), mcaMatch.groupValues[2].toInt()))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.debug("Cobblemon JM: Erreur lecture cache JourneyMap : {}", e.message)
        }

        val player = mc.player
        if (player != null) {
            val pRegionX = player.blockPosition().x shr 4 shr 5
            val pRegionZ = player.blockPosition().z shr 4 shr 5
            // When no region was found, a 9 by 9 block of 81 regions around the player is added;
            // otherwise only the 3 by 3 block of 9.
            val radius = if (regions.isEmpty()) 4 else 1
            for (drx in -radius..radius) {
                for (drz in -radius..radius) {
                    regions.add(Pair(pRegionX + drx, pRegionZ + drz))
                }
            }
        }

        // The set can be empty only when no region files were found and there is no player.
        return regions
    }

    /**
     * Trouve le répertoire du monde JourneyMap contenant les cartes de la dimension actuelle.
     */
    fun findDimensionDirectory(
        currentDim: ResourceKey<Level>,
        mc: Minecraft,
        clientApi: IClientAPI?
    ): File? {
        // With a client API, the data root is two levels above the mod's data path; without one it
        // is journeymap/data under the game directory.
        val rootDataDir = clientApi?.getDataPath("cobblemon_jei")?.parentFile?.parentFile
            ?: File(mc.gameDirectory, "journeymap/data")

        if (!rootDataDir.exists()) return null

        // For minecraft:the_nether this gives the_nether and minecraft~the_nether, the forms
        // matched against folder names below.
        val dimName = currentDim.location().path.lowercase()
        val dimFull = currentDim.location().toString().replace(':', '~').lowercase()
        val dimNamespace = currentDim.location().namespace.lowercase()

        // The walk includes the root itself and goes up to 3 levels deep. In singleplayer only the
        // folders of the current world (named after its level) count, so another world's map or a
        // dimension's numbered layer folder is never taken. The first directory matching any rule
        // below wins, so walk order decides between several candidates.
        val worldName = mc.singleplayerServer?.worldData?.levelName
        val worldDirs = rootDataDir.walkTopDown().maxDepth(3)
            .filter { it.isDirectory && (worldName == null || it.parentFile?.name == worldName) }.toList()
        // Folder names are lowercased before comparison, so case differences in the folder names
        // do not matter.
        return worldDirs.firstOrNull { dir ->
            val dirName = dir.name.lowercase()
            dirName == dimName || dirName == dimFull ||
            (dimName == "overworld" && (dirName == "dim0" || dirName == "0")) ||
            (dimName == "the_nether" && (dirName == "dim-1" || dirName == "-1" || dirName == "nether")) ||
            (dimName == "the_end" && (dirName == "dim1" || dirName == "1" || dirName == "end")) ||
            dirName == "${dimNamespace}_$dimName" || dirName.endsWith("~$dimName") || dirName.endsWith("_$dimName")
        }
    }

    /**
     * Parse la table des chunks du fichier de cache JourneyMap (.jmc) pour extraire
     * toutes les coordonnées de chunks explorés. Retourne null si le fichier est absent ou illisible.
     */
    private fun getRecordedChunksInRegion(rx: Int, rz: Int, dimDir: File?, jmcDir: File?): Set<ChunkPos>? {
        // Returns null, which means "sample every chunk", whenever the folder or the file is
        // missing, too short or unreadable.
        if (jmcDir == null || !jmcDir.exists()) return null
        
        val jmcFile = File(jmcDir, "c.$rx.$rz.jmc")
        // The file must hold the 4096-byte table starting at offset 4112, so its minimum length is
        // 4112 + 4096 = 8208 bytes.
        if (!jmcFile.exists() || jmcFile.length() < 8208) {
            return null
        }

        val chunks = mutableSetOf<ChunkPos>()
        try {
            RandomAccessFile(jmcFile, "r").use { raf ->
                // La table des chunks commence à l'offset 0x1010 (4112)
                raf.seek(0x1010L)
                // 1024 entries of 4 bytes each, one per chunk of a 32 by 32 region.
                val buffer = ByteArray(4096)
                raf.readFully(buffer)

                val startChunkX = rx * 32
                val startChunkZ = rz * 32

                for (idx in 0 until 1024) {
                    val b0 = buffer[idx * 4].toInt() and 0xFF
                    val b1 = buffer[idx * 4 + 1].toInt() and 0xFF
                    val b2 = buffer[idx * 4 + 2].toInt() and 0xFF
                    val b3 = buffer[idx * 4 + 3].toInt() and 0xFF
                    // Each entry is read as a big-endian 32-bit value; bytes 00 00 01 00 give 256.
                    val length = (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3

                    // Zero or a negative value marks a chunk as not recorded.
                    if (length > 0) {
                        // Entries run along X first: index 33 gives local X 1 and local Z 1, index
                        // 31 gives local X 31 and local Z 0.
                        val localX = idx % 32
                        val localZ = idx / 32
                        chunks.add(ChunkPos(startChunkX + localX, startChunkZ + localZ))
                    }
                }
            }
            return chunks
        } catch (_: Exception) {
            // Any read failure, such as a file that shrinks after the length check, drops the
            // whole table rather than returning a partial one.
            return null
        }
    }
}
