/*
 * Shows on the JourneyMap map where a chosen Cobblemon species and form can spawn in the player's
 * current dimension, as coloured polygons grouped by rarity. setOverlay finds the valid spawn
 * recipes, then either draws at once from cached chunk data or starts a background scan on a
 * worker pool. Chunks are grouped by rarity and turned into polygons by buildOverlays, and the map
 * is updated on the client thread through mc.execute. A generation counter, raised by setOverlay
 * and clearOverlay, lets stale tasks stop, and they check it again before publishing. initialize
 * must run first, since setOverlay returns early while no API is set.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.data.SpawnConditionEvaluator
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import journeymap.api.v2.client.IClientAPI
import journeymap.api.v2.client.display.Context
import journeymap.api.v2.client.display.DisplayType
import journeymap.api.v2.client.display.PolygonOverlay
import journeymap.api.v2.client.model.TextProperties
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Singleton whose mutable fields are written by setOverlay, clearOverlay and by blocks that worker
 * tasks post to the client thread, and read by outside callers such as the radar lookup below.
 */
object SpawnOverlayManager {
    const val MOD_ID = "cobblemon_jei"
    const val OVERLAY_GROUP_NAME = "Cobblemon Spawns"
    private val logger: Logger = LoggerFactory.getLogger("CobblemonJM/SpawnOverlayManager")

    private var clientApi: IClientAPI? = null
    /**
     * Two daemon threads, so pending scans never keep the game process alive on exit. At most two
     * scans run at once and any further tasks queue behind them.
     */
    private val workerExecutor: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        val t = Thread(r, "CobblemonJM-Worker")
        t.isDaemon = true
        t
    }

    /**
     * True from the moment setOverlay commits a species until clearOverlay runs. isCancelled
     * treats false as cancellation for every running task.
     */
    var isOverlayActive = false
        private set

    var activeSpecies: Species? = null
        private set

    var activeForm: FormData? = null
        private set

    /**
     * Per-rarity count of eligible chunks from the most recent published grouping, derived from
     * the same map as activeEligibleChunks.
     */
    var activeRarityCounts: Map<SpawnRarity, Int> = emptyMap()

    /**
     * Union of all rarity chunk sets. The whole set is swapped on each publish rather than edited
     * in place.
     */
    var activeEligibleChunks: Set<ChunkPos> = emptySet()
        private set

    /** Finds the closest eligible chunk coordinate (x,z) to the given world position */
    fun findClosestEligibleChunk(pos: BlockPos): ChunkPos? {
        // Reads the field once, so a swap by another publish cannot change the set partway through
        // the loop.
        val chunks = activeEligibleChunks
        if (chunks.isEmpty()) return null
        // An arithmetic shift by 4 floors the block coordinate to a chunk coordinate, negatives
        // included: x = 33 gives 2 and x = -1 gives -1.
        val px = pos.x shr 4
        val pz = pos.z shr 4
        var bestDistSq = Long.MAX_VALUE
        var bestChunk: ChunkPos? = null
        for (cp in chunks) {
            // Widened to Long so that squaring large coordinate gaps cannot overflow Int. Squared
            // distances compare the same way as real distances, so no square root is needed.
            val dx = (cp.x - px).toLong()
            val dz = (cp.z - pz).toLong()
            val dSq = dx * dx + dz * dz
            // The strict comparison keeps the first chunk met on a tie. With the player in chunk
            // (0,0), chunks (3,4) and (-5,0) both give 25, and whichever the set yields first
            // wins.
            if (dSq < bestDistSq) {
                bestDistSq = dSq
                bestChunk = cp
            }
        }
        return bestChunk
    }

    /**
     * Immutable progress snapshot. It is replaced as a whole on every update, and the defaults
     * describe "no scan".
     */
    data class ScanProgress(
        val isScanning: Boolean = false,
        val completedRegions: Int = 0,
        val totalRegions: Int = 0,
        val progressPercent: Int = 0,
        val scannedChunks: Int = 0,
        val eligibleChunks: Int = 0
    )

    var scanProgress = ScanProgress()
        private set

    /**
     * Generation counter — every call to [setOverlay] or [clearOverlay] bumps this value.
     * Background scan tasks check the generation before doing further work or posting
     * results to the main thread. Stale generations are cancelled.
     */
    private val generationCounter = AtomicInteger(0)

    /**
     * Dimension seen by the previous setOverlay. It starts as null, so the first call always
     * clears the disk cache and syncs the world session.
     */
    private var lastDimension: ResourceKey<Level>? = null

    fun initialize(api: IClientAPI) {
        clientApi = api
        logger.info("Cobblemon JourneyMap SpawnOverlayManager lié à l'API v2.")
    }

    fun setOverlay(species: Species?, form: FormData? = null) {
        // Without initialize the call is ignored. A null species is treated as a request to clear
        // the overlay.
        val api = clientApi ?: return
        if (species == null) {
            clearOverlay()
            return
        }

        val mc = Minecraft.getInstance()
        // When no player or level exists, the method returns and leaves all current state
        // untouched.
        val player = mc.player ?: return
        val clientLevel = mc.level ?: return
        val currentDim = clientLevel.dimension()
        val dimString = currentDim.location().toString()

        if (currentDim != lastDimension) {
            JourneyMapDiskScanner.clearCache()
            lastDimension = currentDim

            // Starts a session when none is active. Otherwise it only notifies the session manager
            // if the session's dimension differs from the new one.
            if (!WorldSessionManager.isSessionActive) {
                WorldSessionManager.startNewSession(currentDim)
            } else if (WorldSessionManager.currentDimension != currentDim) {
                WorldSessionManager.onDimensionChanged(currentDim)
            }
        }

        // A null form falls back to the species' standard form, and that form is what activeForm
        // then records.
        val targetForm = form ?: species.standardForm

        val validRecipes = CobblemonSpawnMatcher.getValidRecipes(species, targetForm, currentDim)

        // With no recipes in this dimension, clearOverlay also resets the radar and posts the
        // "overlay disabled" message.
        if (validRecipes.isEmpty()) {
            logger.info("Cobblemon JM: Aucun spawn naturel pour ${species.name} dans la dimension $dimString.")
            clearOverlay()
            return
        }

        // Track current generation for cancellation
        val currentGen = generationCounter.incrementAndGet()
        // The generation was raised just above, before any state was assigned, so an earlier task
        // already fails isCancelled by the time it sees the new species.
        activeSpecies = species
        activeForm = targetForm
        isOverlayActive = true
        scanProgress = ScanProgress(isScanning = true)

        // Posted to the client thread with the other UI work. The `true` argument routes the
        // message to the action bar rather than the chat log.
        mc.execute {
            CobblemonJourneyMapPlugin.updateButton()
            player.displayClientMessage(
                Component.translatable("chat.cobblemon_jm.scan_start", species.translatedName),
                true
            )
        }

        // The player's Y is captured once. Every stage, including later progress redraws, draws
        // its polygons at this height even if the player moves.
        val playerY = player.blockPosition().y

        // ==========================================
        // STAGE 1: INSTANT RENDER FROM CACHE
        // ==========================================
        // Gather all chunks that are already known to have biome data (via memory or disk)
        // If we have sufficient cached data (> 100 chunks), render it instantly.
        val cachedProfiles = ChunkBiomeTagCache.getChunkProfilesForDimension(currentDim)
        // Copied into a LinkedHashMap, so later changes to the scanner's cache do not affect this
        // grouping.
        val immediateChunkBiomes = LinkedHashMap(JourneyMapDiskScanner.getCachedChunksForDimension(currentDim))

        // With plenty of cached data, render immediately without a background scan. Also update
        // activeEligibleChunks immediately for the radar tracker.
        val hasCompleteCache =
            cachedProfiles.size > 100 || immediateChunkBiomes.size > 100

        // Either source alone must exceed 100 entries. For example, 101 profiles skip the scan,
        // while 100 profiles plus 100 disk entries still start the background scan.
        if (hasCompleteCache) {
            // Cached profiles are preferred whenever any exist. The raw biome map is used only
            // when there are none.
            val immediateChunksByRarity = if (cachedProfiles.isNotEmpty()) {
                CobblemonSpawnMatcher.groupChunksByProfile(
                    cachedProfiles,
                    validRecipes,
                    species.name,
                    targetForm.name
                )
            } else {
                CobblemonSpawnMatcher.groupChunksByRarity(immediateChunkBiomes, validRecipes)
            }

            if (immediateChunksByRarity.isNotEmpty()) {
                activeRarityCounts = immediateChunksByRarity.mapValues { it.value.size }
                activeEligibleChunks = immediateChunksByRarity.values.flatten().toSet()

                val initialOverlays = buildOverlays(
                    species = species,
                    currentDim = currentDim,
                    playerY = playerY,
                    chunksByRarity = immediateChunksByRarity,
                    validRecipes = validRecipes
                )

                if (initialOverlays.isNotEmpty()) {
                    // Render on main thread immediately
                    try {
                        // Removing all of this mod's polygons first means the previous species'
                        // shapes are replaced rather than drawn underneath.
                        api.removeAll(MOD_ID, DisplayType.Polygon)
                        initialOverlays.forEach { api.show(it) }
                        logger.info("Cobblemon JM: [Stage 1] ${initialOverlays.size} overlays immédiats affichés depuis le cache (${immediateChunksByRarity.values.sumOf { it.size }} chunks éligibles).")
                    } catch (e: Exception) {
                        logger.error("Cobblemon JM: Erreur affichage initial : {}", e.message)
                    }
                }
            } else {
                // Nothing is eligible, so the map and radar data are emptied. isOverlayActive
                // stays true and the species stays selected.
                activeRarityCounts = emptyMap()
                activeEligibleChunks = emptySet()
                try {
                    api.removeAll(MOD_ID, DisplayType.Polygon)
                } catch (ex: Exception) { /* ignore */
                }
            }

            // Set progress to 100% since we have all the data we need
            scanProgress = ScanProgress(
                isScanning = false,
                scannedChunks = if (cachedProfiles.isNotEmpty()) cachedProfiles.size else immediateChunkBiomes.size,
                eligibleChunks = activeEligibleChunks.size,
                progressPercent = 100
            )
            return // Skip the background scan entirely
        }

        // Reached only when neither cache source has more than 100 entries. The whole scan then
        // runs on workerExecutor.
        logger.info("Cobblemon JM: [Stage 2] Lancement de l'analyse persistante pour ${species.name} (Génération ${currentGen})...")

        // Run heavy background task
        CompletableFuture.runAsync({
            // Any exception ends the task after being logged. The returned future is not kept, so
            // this catch is the only place a failure is seen.
            try {
                // Check if cancelled
                if (isCancelled(currentGen)) return@runAsync

                // Throttles incremental overlay rendering during the scan
                val lastOverlayRenderTime = AtomicLong(0L)
                // Throttle state is shared across successive progress callbacks of this one scan.
                // It starts as "never rendered", so the first non-empty callback always draws.
                val hasRenderedInitial = AtomicBoolean(false)

                // Step 1: scan explored/cached disk chunks
                val scannedChunkBiomes = JourneyMapDiskScanner.scanExploredChunks(
                    currentDim = currentDim,
                    mc = mc,
                    playerY = playerY,
                    isCancelled = { isCancelled(currentGen) },
                    clientApi = api,
                    onProgress = onProgress@ { completed, total, progressBiomes ->
                        if (isCancelled(currentGen) || progressBiomes.isEmpty()) return@onProgress

                        // Capped at 99 so that 100 only appears from the final publish. For
                        // example, 7 of 10 gives 70 and 10 of 10 gives 99, and a total of 0 gives
                        // 0 instead of dividing by zero.
                        val progressPercent = if (total > 0) {
                            (completed * 100 / total).coerceIn(0, 99)
                        } else 0

                        val now = System.currentTimeMillis()
                        // Render overlays at most every 2.0 seconds, OR always on first region, OR on completion
                        val shouldRenderOverlay =
                            !hasRenderedInitial.get() || now - lastOverlayRenderTime.get() >= 2000L || completed >= total

                        // This draws on the first callback, then once 2000 ms have passed since
                        // the last draw, and again once completed reaches total. Callbacks at 0,
                        // 800 and 2100 ms draw at 0 and 2100.
                        if (shouldRenderOverlay) {
                            lastOverlayRenderTime.set(now)
                            hasRenderedInitial.set(true)

                            // Grouping and polygon building run on the calling thread. Only the
                            // swap of map shapes and radar data is posted to the client thread.
                            val progressChunksByRarity =
                                CobblemonSpawnMatcher.groupChunksByRarity(progressBiomes, validRecipes)
                            val totalProgressCount = progressChunksByRarity.values.sumOf { it.size }

                            // Safely render overlays found so far
                            if (progressChunksByRarity.isNotEmpty()) {
                                val progressOverlays = buildOverlays(
                                    species = species,
                                    currentDim = currentDim,
                                    playerY = playerY,
                                    chunksByRarity = progressChunksByRarity,
                                    validRecipes = validRecipes
                                )

                                mc.execute {
                                    // A newer call may run between posting this block and its
                                    // execution on the main thread, so cancellation is checked
                                    // again right before touching the map and the radar's chunks.
                                    if (isCancelled(currentGen)) return@execute
                                    activeRarityCounts = progressChunksByRarity.mapValues { it.value.size }
                                    activeEligibleChunks = progressChunksByRarity.values.flatten().toSet()
                                    try {
                                        api.removeAll(MOD_ID, DisplayType.Polygon)
                                        progressOverlays.forEach { ov -> api.show(ov) }
                                    } catch (e: Exception) { /* ignore */
                                    }
                                }
                            }

                            // Progress message with region progression and eligible chunk count
                            mc.execute {
                                // The same cancellation check as above, so a superseded scan does
                                // not overwrite the progress of a newer one.
                                if (isCancelled(currentGen)) return@execute
                                scanProgress = ScanProgress(
                                    isScanning = true,
                                    completedRegions = completed,
                                    totalRegions = total,
                                    progressPercent = progressPercent,
                                    scannedChunks = progressBiomes.size,
                                    eligibleChunks = totalProgressCount
                                )
                                // The player may have left the world by the time this block runs.
                                val p = mc.player ?: return@execute
                                p.displayClientMessage(
                                    Component.translatable(
                                        "chat.cobblemon_jm.scan_progress",
                                        completed,
                                        total,
                                        totalProgressCount
                                    ),
                                    true
                                )
                            }
                        } else {
                            // Still update progress to keep UI interactive, just skips slow rendering
                            mc.execute {
                                // No regrouping happened on this callback, so the eligible count
                                // from the last rendered callback is carried forward.
                                if (isCancelled(currentGen)) return@execute
                                scanProgress = ScanProgress(
                                    isScanning = true,
                                    completedRegions = completed,
                                    totalRegions = total,
                                    progressPercent = progressPercent,
                                    scannedChunks = progressBiomes.size,
                                    eligibleChunks = scanProgress.eligibleChunks // preserve hit count
                                )
                            }
                        }
                    }
                )

                // Abort check
                if (isCancelled(currentGen)) return@runAsync

                // Step 2: fold in in-memory + disk cached biomes
                val allChunkBiomes =
                    LinkedHashMap(JourneyMapDiskScanner.getCachedChunksForDimension(currentDim))
                // putAll replaces existing keys, so for a chunk present in both maps the freshly
                // scanned biome wins over the cached one.
                allChunkBiomes.putAll(scannedChunkBiomes)

                // Step 3: group chunks by rarity
                val chunksByRarity = if (allChunkBiomes.isEmpty()) {
                    emptyMap()
                } else {
                    CobblemonSpawnMatcher.groupChunksByRarity(allChunkBiomes, validRecipes)
                }

                // A last check before the cost of building polygons for the full result.
                if (isCancelled(currentGen)) return@runAsync

                // Step 4: publish final results and assemble the complete overlay set
                val finalEligibleCount = chunksByRarity.values.sumOf { it.size }

                // An empty grouping yields no overlays, and the later removeAll still wipes the
                // shapes from earlier progress draws.
                val finalOverlays = if (chunksByRarity.isEmpty()) {
                    emptyList()
                } else {
                    buildOverlays(
                        species = species,
                        currentDim = currentDim,
                        playerY = playerY,
                        chunksByRarity = chunksByRarity,
                        validRecipes = validRecipes
                    )
                }

                // The final publish replaces all progress state with the complete result, but only
                // if this generation is still current.
                mc.execute {
                    if (isCancelled(currentGen)) return@execute
                    activeRarityCounts = chunksByRarity.mapValues { it.value.size }
                    activeEligibleChunks = chunksByRarity.values.flatten().toSet()
                    // Both region fields become max(totalRegions, completedRegions, 1) from the
                    // last progress snapshot. Progress of 9/10 ends as 10/10, and a scan with no
                    // callbacks ends as 1/1.
                    scanProgress = ScanProgress(
                        isScanning = false,
                        completedRegions = scanProgress.totalRegions.coerceAtLeast(scanProgress.completedRegions)
                            .coerceAtLeast(1),
                        totalRegions = scanProgress.totalRegions.coerceAtLeast(scanProgress.completedRegions)
                            .coerceAtLeast(1),
                        progressPercent = 100,
                        scannedChunks = allChunkBiomes.size,
                        eligibleChunks = finalEligibleCount
                    )
                    // An error while updating the map is logged, and it also skips the completion
                    // message to the player.
                    try {
                        api.removeAll(MOD_ID, DisplayType.Polygon)
                        finalOverlays.forEach { ov ->
                            api.show(ov)
                        }

                        logger.info("Cobblemon JM: [Stage 2] ${finalOverlays.size} overlays de rareté affichés avec succès (${allChunkBiomes.size} chunks cartographiés).")
                        val p = mc.player
                        if (p != null) {
                            p.displayClientMessage(
                                Component.translatable(
                                    "chat.cobblemon_jm.scan_complete",
                                    species.translatedName,
                                    finalEligibleCount
                                ),
                                true
                            )
                        }
                    } catch (e: Exception) {
                        logger.error("Cobblemon JM: Erreur affichage final JourneyMap : {}", e.message)
                    }
                }
            } catch (e: Exception) {
                // The exception is logged with its stack trace, and nothing further is posted to
                // the client thread.
                logger.error("Cobblemon JM: Erreur lors du calcul asynchrone des overlays : {}", e.message, e)
            }
        }, workerExecutor)
    }

    /**
     * Builds one PolygonOverlay for each merged polygon in each rarity group. All polygons of one
     * rarity share one style and one tooltip, and nothing is shown on the map here.
     */
    private fun buildOverlays(
        species: Species,
        currentDim: ResourceKey<Level>,
        playerY: Int,
        chunksByRarity: Map<SpawnRarity, Set<ChunkPos>>,
        validRecipes: List<PokemonSpawnRecipe>
    ): List<PolygonOverlay> {
        val generatedOverlays = mutableListOf<PolygonOverlay>()

        for ((rarity, chunkSet) in chunksByRarity) {
            // Merge adjacent chunks into polygons at the player's Y level
            val mergedPolygons = ChunkPolygonMerger.mergeChunks(chunkSet, playerY)

            // Get spawn recipes matching this rarity
            val matchingRecipes = validRecipes.filter {
                // Keeps the recipes whose bucket and weight map to this rarity. If none match, all
                // valid recipes are used, so the tooltip and the inactive check still have data.
                SpawnRarity.fromBucketOrWeight(it.bucket, it.weight) == rarity
            }.ifEmpty { validRecipes }

            // Compute time/weather inactive state for the current world
            val clientLevel = Minecraft.getInstance().level
            // A group is marked inactive when no matching recipe fits both the current time range
            // and the weather. Without a level the result is false, and the group is drawn as
            // active.
            val isInactive = clientLevel?.let { level ->
                matchingRecipes.none { recipe ->
                    val currentTime = SpawnConditionEvaluator.getTimeRange(level.dayTime)
                    SpawnConditionEvaluator.matchesTime(recipe.timeRange, currentTime) &&
                        SpawnConditionEvaluator.matchesWeather(
                            recipe.weather,
                            level.isRaining,
                            level.isThundering
                        )
                }
            } ?: false

            // Shape properties from the shared rarity color palette
            val shapeProps = RarityColorPalette.createShapeProperties(rarity, isInactive)

            // Tooltip for this rarity group
            val tooltip = RarityColorPalette.buildTooltip(
                species = species,
                rarity = rarity,
                matchingRecipes = matchingRecipes,
                chunkCount = chunkSet.size,
                level = clientLevel
            )

            for (poly in mergedPolygons) {
                // Every polygon is tied to the dimension passed in, so JourneyMap draws it only on
                // that dimension's map.
                val overlay = PolygonOverlay(MOD_ID, currentDim, shapeProps, poly)
                overlay.setOverlayGroupName(OVERLAY_GROUP_NAME)
                overlay.setTitle(tooltip)
                // Both the polygons and their labels are enabled on the fullscreen map and the
                // minimap.
                overlay.setActiveUIs(arrayOf(Context.UI.Fullscreen, Context.UI.Minimap))
                overlay.setMinZoom(2)
                overlay.setMaxZoom(16384)
                // Text colours are RGB values with no alpha byte. Background transparency comes
                // from the separate opacity setting.
                overlay.setTextProperties(
                    TextProperties()
                        .setScale(1.3f)
                        .setColor(0xFFFFFF)
                        .setBackgroundColor(0x181920)
                        .setBackgroundOpacity(0.85f)
                        .setFontShadow(true)
                        .setActiveUIs(arrayOf(Context.UI.Fullscreen, Context.UI.Minimap))
                )

                generatedOverlays.add(overlay)
            }
        }

        return generatedOverlays
    }

    /**
     * Resets everything setOverlay set up. Raising the generation makes every running scan fail
     * isCancelled, and its pending client-thread blocks then return early.
     */
    fun clearOverlay() {
        // Bump generation to cancel all in-flight background scan tasks
        generationCounter.incrementAndGet()

        // Map cleanup is skipped when no API has been set. Errors are logged only at debug level.
        clientApi?.let { api ->
            try {
                api.removeAll(MOD_ID, DisplayType.Polygon)
            } catch (e: Exception) {
                logger.debug("Cobblemon JM: Erreur lors du nettoyage des overlays : {}", e.message)
            }
        }

        // Each field is restored to its initial value, and activeEligibleChunks becomes empty so
        // findClosestEligibleChunk returns null.
        scanProgress = ScanProgress()
        activeSpecies = null
        activeForm = null
        activeRarityCounts = emptyMap()
        activeEligibleChunks = emptySet()
        isOverlayActive = false

        // Removes tracked spawn targets from the radar
        try {
            // Failures here are swallowed, so a radar problem cannot stop the remaining cleanup.
            PokemonRadarService.clearTrackedOnly()
        } catch (e: Throwable) { }

        try {
            // The button refresh and message are posted to the client thread, and the action-bar
            // message is skipped when no player exists.
            val mc = Minecraft.getInstance()
            mc.execute {
                CobblemonJourneyMapPlugin.updateButton()
                val p = mc.player
                if (p != null) {
                    p.displayClientMessage(Component.translatable("chat.cobblemon_jm.overlay_disabled"), true)
                }
            }
        } catch (e: Throwable) { }
    }

    /**
     * Maps an elemental type name, case-insensitively, to an ARGB colour. Names not listed get the
     * fallback. The Long literals exceed Int.MAX_VALUE, so toInt keeps their bits and yields
     * negative Ints.
     */
    fun getElementColor(typeName: String): Int {
        return when (typeName.lowercase()) {
            "fire" -> 0xFFEB4D4B.toInt()
            "water" -> 0xFF3867D6.toInt()
            "grass" -> 0xFF20BF6B.toInt()
            "electric" -> 0xFFF7B731.toInt()
            "ice" -> 0xFF45AAF2.toInt()
            "fighting" -> 0xFFB71540.toInt()
            "poison" -> 0xFF8854D0.toInt()
            "ground" -> 0xFFE1B12C.toInt()
            "flying" -> 0xFF9980FA.toInt()
            "psychic" -> 0xFFED4C67.toInt()
            "bug" -> 0xFF26DE81.toInt()
            "rock" -> 0xFF778CA3.toInt()
            "ghost" -> 0xFF57606F.toInt()
            "dragon" -> 0xFF3B3B98.toInt()
            "dark" -> 0xFF2F3542.toInt()
            "steel" -> 0xFF718093.toInt()
            "fairy" -> 0xFFFDA7DF.toInt()
            else -> 0xFF747D8C.toInt()
        }
    }

    /**
     * Returns true if this generation has been superseded by a new [setOverlay]/[clearOverlay] call,
     * meaning the background task should abort immediately.
     */
    private fun isCancelled(currentGen: Int): Boolean {
        // For example, a task started as generation 3 is cancelled once any later call raises the
        // counter to 4, or once isOverlayActive becomes false.
        return !isOverlayActive || currentGen != generationCounter.get()
    }
}
