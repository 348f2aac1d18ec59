/*
 * Tracks discovered monuments and fossil sites per dimension and draws them on the JourneyMap
 * client map. Discoveries come in through onMonumentDiscovered and registerDiscoveredStructure,
 * are deduplicated in one map keyed by dimension and position, drawn by renderStructureMarker, and
 * saved through StructureCacheStorage. onWorldLoad reloads those saved entries. The tracking mode
 * is read from and written to a JSON file in the config folder. It decides which legendary blocks
 * are accepted and which legendary markers stay visible. clientApi must be set by initialize
 * before any marker or waypoint appears; until then those calls return early.
 */
package fr.milabex.cobblemon_jei.journeymap.structure

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import journeymap.api.v2.client.IClientAPI
import journeymap.api.v2.client.display.MarkerOverlay
import journeymap.api.v2.common.waypoint.WaypointFactory
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.ChunkPos
import org.slf4j.LoggerFactory

/**
 * Gère les marqueurs et waypoints des structures découvertes sur la carte JourneyMap.
 */
object StructureOverlayManager {

    private val logger = LoggerFactory.getLogger("CobblemonJM/StructureOverlayManager")
    /**
     * Null until initialize runs. Every method that shows or removes overlays returns early while
     * it is null, but structures are still recorded.
     */
    private var clientApi: IClientAPI? = null
    /**
     * Starts as MAJOR_ONLY and is changed only by loadConfig and setTrackingMode.
     */
    var trackingMode: LegendaryMonumentsCompat.MonumentTrackingMode = LegendaryMonumentsCompat.MonumentTrackingMode.MAJOR_ONLY
        private set
    /**
     * Set at the very start of loadConfig, so a missing or unreadable file is never retried by
     * ensureConfigLoaded.
     */
    private var isConfigLoaded = false
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * pos and pedestalPos can be changed later by the refine methods. marker holds the overlay
     * currently shown, so it can be removed before a replacement is drawn.
     */
    data class DiscoveredStructure(
        val id: ResourceLocation,
        var pos: BlockPos,
        val dimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
        val metadata: DynamicStructureRegistryService.StructureMetadata,
        var pedestalPos: BlockPos? = null,
        var marker: MarkerOverlay? = null
    )

    /**
     * Keyed by dimension plus the position given at registration, so one position in one dimension
     * holds at most one structure.
     */
    private val discoveredStructures = ConcurrentHashMap<Pair<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, BlockPos>, DiscoveredStructure>()
    /**
     * Read by renderStructureMarker through isMatchingHighlightedSpecies each time a marker is
     * drawn.
     */
    var highlightedSpecies: Species? = null
        private set

    private var currentDimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>? = null

    const val WAYPOINT_GROUP_LEGENDARY = "Legendary Monument"
    /**
     * Used as the JourneyMap mod id for waypoints and as the namespace of the star icon.
     */
    private const val MOD_ID = "cobblemon_jei"

    /**
     * Gives null if the game directory is missing or anything throws. Creates the config folder as
     * a side effect even when nothing is written.
     */
    private fun getConfigFile(): File? = runCatching {
        val gameDir = Minecraft.getInstance().gameDirectory ?: return null
        val configDir = File(gameDir, "config").also { if (!it.exists()) it.mkdirs() }
        File(configDir, "cobblemon_monument_tracker.json")
    }.getOrNull()

    /**
     * Called at the start of every public path that reads trackingMode, so the saved mode applies
     * no matter which of them runs first.
     */
    fun ensureConfigLoaded() {
        if (!isConfigLoaded) {
            loadConfig()
        }
    }

    /**
     * A missing file or missing "mode" key leaves trackingMode unchanged. Malformed JSON is caught
     * and logged only at debug level.
     */
    fun loadConfig() {
        isConfigLoaded = true
        runCatching {
            val file = getConfigFile() ?: return
            if (!file.exists()) return
            val json = file.readText(Charsets.UTF_8)
            val root = JsonParser.parseString(json).asJsonObject
            if (root.has("mode")) {
                val modeStr = root.get("mode").asString
                // An unknown string such as "foo" falls back to MAJOR_ONLY instead of failing the
                // whole load.
                trackingMode = runCatching { LegendaryMonumentsCompat.MonumentTrackingMode.valueOf(modeStr) }
                    .getOrDefault(LegendaryMonumentsCompat.MonumentTrackingMode.MAJOR_ONLY)
            }
            logger.info("Cobblemon JM: Mode de tracking des monuments chargé : {}", trackingMode.name)
        }.onFailure { logger.debug("Cobblemon JM: Erreur chargement config monument tracker: {}", it.message) }
    }

    /**
     * Rewrites the whole file with a single pretty-printed "mode" property. Failures are logged at
     * debug level and the in-memory mode is kept.
     */
    fun saveConfig() {
        runCatching {
            val file = getConfigFile() ?: return
            val root = JsonObject().apply {
                addProperty("mode", trackingMode.name)
            }
            file.writeText(gson.toJson(root), Charsets.UTF_8)
        }.onFailure { logger.debug("Cobblemon JM: Erreur sauvegarde config monument tracker: {}", it.message) }
    }

    /**
     * Loads the config first, so the cycle starts from the saved mode rather than from the
     * default.
     */
    fun cycleTrackingMode(): LegendaryMonumentsCompat.MonumentTrackingMode {
        ensureConfigLoaded()
        val nextMode = trackingMode.next()
        setTrackingMode(nextMode)
        return nextMode
    }

    /**
     * Order matters: save, then clear the scanner cache so chunks are scanned again with the new
     * filter, then hide or show the existing markers.
     */
    fun setTrackingMode(newMode: LegendaryMonumentsCompat.MonumentTrackingMode) {
        trackingMode = newMode
        saveConfig()
        logger.info("Cobblemon JM: Mode de tracking des monuments basculé sur : {}", newMode.name)
        StructureChunkScanner.clearCache()
        updateMarkersVisibility()
    }

    /**
     * Détermine si un bloc correspond au mode de tracking des monuments actif.
     */
    fun shouldScanBlock(blockId: ResourceLocation): Boolean {
        ensureConfigLoaded()
        return LegendaryMonumentsCompat.matchesTrackingMode(blockId, trackingMode)
    }

    /**
     * Only LEGENDARY entries are affected, and they stay in the map. A hidden one loses its
     * marker, and it is redrawn once a later mode matches it again.
     */
    private fun updateMarkersVisibility() {
        val api = clientApi ?: return
        for (structure in discoveredStructures.values) {
            if (structure.metadata.type == DynamicStructureRegistryService.StructureType.LEGENDARY) {
                val shouldBeVisible = LegendaryMonumentsCompat.matchesTrackingMode(structure.id, trackingMode)
                if (!shouldBeVisible) {
                    structure.marker?.let { runCatching { api.remove(it) } }
                    structure.marker = null
                } else if (structure.marker == null) {
                    renderStructureMarker(structure)
                }
            }
        }
    }

    /**
     * Initialise le gestionnaire avec l'API client JourneyMap.
     */
    fun initialize(api: IClientAPI) {
        clientApi = api
        ensureConfigLoaded()
        logger.info("Cobblemon JourneyMap StructureOverlayManager initialisé avec succès. Mode : {}", trackingMode.name)
    }

    /**
     * Appelé lors du chargement d'un monde (ou dimension).
     */
    fun onWorldLoad(dimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>) {
        currentDimension = dimension
        ensureConfigLoaded()
        // Refreshed before cached entries are read, and the scanner cache is cleared so the new
        // world is scanned from scratch.
        DynamicStructureRegistryService.refreshRegistry(null)
        StructureChunkScanner.clearCache()
        // Only entries for this dimension that are not already in memory are added, so an
        // in-memory entry wins over its saved copy.
        for ((key, struct) in StructureCacheStorage.loadCache()) {
            if (key.first == dimension && !discoveredStructures.containsKey(key)) {
                discoveredStructures[key] = struct
                // As in updateMarkersVisibility, only LEGENDARY markers follow the mode.
                if (struct.metadata.type != DynamicStructureRegistryService.StructureType.LEGENDARY || shouldScanBlock(struct.id)) {
                    renderStructureMarker(struct)
                }
            }
        }
        logger.info("Cobblemon JM: Nouveau monde/dimension chargé : {}", dimension.location())
    }

    fun onMonumentDiscovered(
        dimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
        pos: BlockPos,
        blockId: ResourceLocation
    ) {
        // The mode filter runs before the duplicate check, so blocks the current mode rejects are
        // never stored.
        if (!shouldScanBlock(blockId)) return

        val key = Pair(dimension, pos)
        // A repeat discovery returns without redrawing, creating a waypoint or saving.
        if (discoveredStructures.containsKey(key)) return

        val speciesName = LegendaryMonumentsCompat.extractSpeciesNameFromBlock(blockId)
        // A failed or empty species lookup leaves the species list empty; the raw name is still
        // kept as targetPokemonName.
        val species = speciesName?.let { runCatching { PokemonSpecies.getByName(it) }.getOrNull() }
        val displayName = LegendaryMonumentsCompat.resolveStructureName(blockId, speciesName)

        val iconLoc = resolveMonumentIcon(blockId, speciesName)

        val metadata = DynamicStructureRegistryService.StructureMetadata(
            id = blockId,
            type = DynamicStructureRegistryService.StructureType.LEGENDARY,
            displayName = displayName,
            targetPokemonName = speciesName,
            associatedPokemonSpecies = if (species != null) listOf(species) else emptyList(),
            iconLocation = iconLoc,
        )

        // pedestalPos starts at the block position and can later be moved by
        // refinePedestalPosition.
        val structure = DiscoveredStructure(
            id = blockId,
            pos = pos,
            dimension = dimension,
            metadata = metadata,
            pedestalPos = pos,
        )
        discoveredStructures[key] = structure

        logger.info("Cobblemon JM: Monument enregistré : {} à {} [Dim: {}]", displayName, pos, dimension.location())

        // The marker is drawn first, then the waypoint is created, then the whole map is saved
        // asynchronously.
        renderStructureMarker(structure)
        createJourneyMapWaypoint(dimension, pos, metadata, speciesName, blockId)
        StructureCacheStorage.saveCacheAsync(discoveredStructures)
    }

    /**
     * Crée un Waypoint JourneyMap pour un monument découvert, sauf s'il en existe déjà un à cet endroit.
     */
    private fun createJourneyMapWaypoint(
        dimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
        pos: BlockPos,
        metadata: DynamicStructureRegistryService.StructureMetadata,
        speciesName: String?,
        blockId: ResourceLocation,
    ) {
        val api = clientApi ?: return
        runCatching {
            val isFootprint = LegendaryMonumentsCompat.isFootprintBlock(blockId)
            // Uses the translated species name when the lookup works. Otherwise it capitalises the
            // first letter of the raw name, e.g. "foo" becomes "Foo".
            val pokeDisplayName = speciesName?.let { name ->
                runCatching { PokemonSpecies.getByName(name) }.getOrNull()?.translatedName?.string
                    ?: name.replaceFirstChar { it.uppercase() }
            }
            val structName = metadata.displayName
            // The species suffix is left out when the structure name already contains it, ignoring
            // case. For example, "Shrine" with "Foo" gives "★ Shrine (Foo)", while "Foo Shrine"
            // with "Foo" gives "★ Foo Shrine".
            val waypointName = if (pokeDisplayName != null && !structName.contains(pokeDisplayName, ignoreCase = true)) {
                "\u2605 $structName ($pokeDisplayName)"
            } else {
                "\u2605 $structName"
            }
            // Only waypoints stored under MOD_ID are checked, so a waypoint the player made by
            // hand at the same spot does not stop this one.
            val existingWaypoints = api.getWaypoints(MOD_ID)
            val exists = existingWaypoints.any { wp ->
                wp.primaryDimension == dimension.location().toString() &&
                if (isFootprint) {
                    // distSqr compares squared distances, so 32 blocks becomes 1024. Any waypoint
                    // within 32 blocks of a footprint counts as already present, while other
                    // monuments need an exact match.
                    wp.blockPos.distSqr(pos) <= 32.0 * 32.0
                } else {
                    wp.blockPos == pos
                }
            }
            if (!exists) {
                val waypoint = WaypointFactory.createClientWaypoint(
                    waypointName,
                    pos,
                    WAYPOINT_GROUP_LEGENDARY,
                    dimension,
                    true
                )
                waypoint.color = 0xFFD700
                // Wrapped on its own, so a failure while setting the icon still lets the waypoint
                // be added.
                runCatching {
                    waypoint.setIconResourceLoctaion(metadata.iconLocation)
                    waypoint.setIconTextureSize(16, 16)
                }
                api.addWaypoint(MOD_ID, waypoint)
                logger.info(
                    "Cobblemon JM: Waypoint JourneyMap créé dans '{}': {} à {}",
                    WAYPOINT_GROUP_LEGENDARY, waypointName, pos
                )
            }
        }.onFailure { e ->
            logger.warn("Cobblemon JM: Impossible de créer le Waypoint JourneyMap: {}", e.message)
        }
    }

    // Star marker icon shared by all monument waypoints
    val LEGENDARY_STAR_ICON = ResourceLocation.fromNamespaceAndPath(
        MOD_ID, "textures/gui/legendary_star_marker.png"
    )

    /**
     * Returns the same star icon whatever the block or species.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun resolveMonumentIcon(blockId: ResourceLocation, speciesName: String?): ResourceLocation =
        LEGENDARY_STAR_ICON

    /**
     * Entries of type OTHER are dropped. Unlike onMonumentDiscovered, this checks no tracking mode
     * and creates no waypoint.
     */
    fun registerDiscoveredStructure(id: ResourceLocation, pos: BlockPos, dimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>) {
        val meta = DynamicStructureRegistryService.getMetadata(id)
        if (meta.type == DynamicStructureRegistryService.StructureType.OTHER) return

        val key = Pair(dimension, pos)
        if (discoveredStructures.containsKey(key)) return

        val struct = DiscoveredStructure(id, pos, dimension, meta)
        discoveredStructures[key] = struct

        renderStructureMarker(struct)
        StructureCacheStorage.saveCacheAsync(discoveredStructures)
    }

    /**
     * If the handler gives null, or the type is neither FOSSIL nor LEGENDARY, it returns before
     * touching the old marker, which then stays shown.
     */
    private fun renderStructureMarker(structure: DiscoveredStructure) {
        val api = clientApi ?: return
        val isTarget = isMatchingHighlightedSpecies(structure)
        val newMarker = when (structure.metadata.type) {
            DynamicStructureRegistryService.StructureType.FOSSIL ->
                FossilStructureHandler.createMarkerOverlay(structure.id, structure.pos, structure.dimension, structure.metadata, isTarget)
            DynamicStructureRegistryService.StructureType.LEGENDARY ->
                LegendaryStructureHandler.createMarkerOverlay(structure.id, structure.pos, structure.dimension, structure.metadata, structure.pedestalPos, isTarget)
            else -> null
        } ?: return

        // The old overlay is removed before the new one is stored, so each structure has at most
        // one marker on the map.
        structure.marker?.let { runCatching { api.remove(it) } }
        structure.marker = newMarker

        // If show fails, the new marker is still stored, so a later redraw or clear will try to
        // remove it.
        runCatching { api.show(newMarker) }.onFailure {
            logger.debug("Cobblemon JM: Erreur affichage marqueur structure {}: {}", structure.id, it.message)
        }
    }

    /**
     * Moves the pedestal of every LEGENDARY entry in this dimension whose chunk is within 2 chunks
     * of chunkPos on both axes, which is a 5x5 chunk area.
     */
    fun refinePedestalPosition(dimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, chunkPos: ChunkPos, pedestalPos: BlockPos) {
        discoveredStructures.forEach { (key, structure) ->
            if (key.first == dimension && structure.metadata.type == DynamicStructureRegistryService.StructureType.LEGENDARY) {
                // shr 4 turns a block coordinate into a chunk coordinate and rounds down for
                // negative values, e.g. x = -17 gives chunk -2.
                val sx = structure.pos.x shr 4
                val sz = structure.pos.z shr 4
                if (kotlin.math.abs(sx - chunkPos.x) <= 2 && kotlin.math.abs(sz - chunkPos.z) <= 2) {
                    // Redraws only when the pedestal actually moves, so repeated scans of the same
                    // pedestal cost nothing.
                    if (structure.pedestalPos != pedestalPos) {
                        structure.pedestalPos = pedestalPos
                        renderStructureMarker(structure)
                    }
                }
            }
        }
    }

    /**
     * Uses a 3x3 chunk area around each FOSSIL entry. It replaces pos itself and redraws every
     * time, even when the position is unchanged.
     */
    fun refineFossilSitePosition(dimension: net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, chunkPos: ChunkPos, suspiciousPos: BlockPos) {
        discoveredStructures.forEach { (key, structure) ->
            if (key.first == dimension && structure.metadata.type == DynamicStructureRegistryService.StructureType.FOSSIL) {
                val sx = structure.pos.x shr 4
                val sz = structure.pos.z shr 4
                if (kotlin.math.abs(sx - chunkPos.x) <= 1 && kotlin.math.abs(sz - chunkPos.z) <= 1) {
                    structure.pos = suspiciousPos
                    renderStructureMarker(structure)
                }
            }
        }
    }

    fun highlightStructureForSpecies(species: Species?) {
        highlightedSpecies = species
        // All markers the mode shows are redrawn, so structures that were highlighted before lose
        // their highlight. Passing null clears highlighting.
        discoveredStructures.values.forEach {
            // Legendary markers the current mode hides are skipped, so highlighting never brings
            // them back.
            if (it.metadata.type != DynamicStructureRegistryService.StructureType.LEGENDARY ||
                LegendaryMonumentsCompat.matchesTrackingMode(it.id, trackingMode)) {
                renderStructureMarker(it)
            }
        }
    }

    /**
     * Three tests are checked in order: a case-insensitive species name match, the stored target
     * name with hyphens turned into underscores, and a substring of the structure id path. For
     * example, "Foo-Bar" becomes "foo_bar".
     */
    private fun isMatchingHighlightedSpecies(structure: DiscoveredStructure): Boolean {
        val target = highlightedSpecies ?: return false
        val meta = structure.metadata
        if (meta.associatedPokemonSpecies.any { it.name.equals(target.name, ignoreCase = true) }) return true
        val targetName = target.name.lowercase().replace(" ", "_").replace("-", "_")
        if (meta.targetPokemonName?.lowercase()?.replace("-", "_") == targetName) return true
        // A substring test, so a short name also matches a longer id path that contains it.
        return structure.id.path.contains(targetName)
    }

    /**
     * Applies the same three tests as isMatchingHighlightedSpecies, across every dimension,
     * whatever the mode or highlight.
     */
    fun getDiscoveredStructuresForSpecies(species: Species): List<DiscoveredStructure> {
        val targetName = species.name.lowercase().replace(" ", "_").replace("-", "_")
        return discoveredStructures.values.filter { structure ->
            structure.metadata.associatedPokemonSpecies.any { it.name.equals(species.name, ignoreCase = true) } ||
            structure.metadata.targetPokemonName?.lowercase()?.replace("-", "_") == targetName ||
            structure.id.path.contains(targetName)
        }
    }

    /**
     * Recherche un monument enregistré pour une espèce donnée par son nom.
     */
    fun getDiscoveredMonumentForSpecies(speciesName: String): DiscoveredStructure? {
        // Returns the first match in ConcurrentHashMap iteration order, which is not defined, so
        // with several matches the result can vary.
        val targetName = speciesName.lowercase().replace(" ", "_").replace("-", "_")
        return discoveredStructures.values.firstOrNull { structure ->
            structure.metadata.associatedPokemonSpecies.any { it.name.equals(speciesName, ignoreCase = true) } ||
            structure.metadata.targetPokemonName?.lowercase()?.replace("-", "_") == targetName ||
            structure.id.path.contains(targetName)
        }
    }

    /**
     * Returns the live values view of the map, not a copy. Later discoveries and clearAllOverlays
     * show through it.
     */
    fun getAllDiscoveredStructures(): Collection<DiscoveredStructure> = discoveredStructures.values

    /**
     * The count covers every dimension. The coordinates shown are those of the first match, in map
     * iteration order.
     */
    fun getStatusSummary(species: Species): String {
        val matching = getDiscoveredStructuresForSpecies(species)
        return if (matching.isNotEmpty()) {
            val first = matching.first()
            "✔ ${matching.size} structure(s) découverte(s) (${first.metadata.displayName} [${first.pos.x}, ${first.pos.z}])"
        } else {
            "✗ Aucune structure découverte dans les zones explorées"
        }
    }

    /**
     * The map and the highlight are always cleared. Markers are removed only when the API is set.
     * The saved cache and the waypoints made by createJourneyMapWaypoint are left untouched.
     */
    fun clearAllOverlays() {
        val api = clientApi
        if (api != null) {
            for (structure in discoveredStructures.values) {
                structure.marker?.let { runCatching { api.remove(it) } }
                structure.marker = null
            }
        }
        discoveredStructures.clear()
        highlightedSpecies = null
    }
}
