/*
 * Once every 20 client ticks, this service scans a box around the player for wild, catchable
 * Pokémon entities and keeps only those that are shiny or match the current tracking target. The
 * kept entities are grouped by RadarClusteringEngine, and each cluster's representative gets one
 * JourneyMap marker, whose icon, tint and text depend on the height difference from the player.
 * The shared state is held in trackedEntitiesMap (UUID to snapshot plus marker), alertedEntities
 * (UUIDs already seen while continuously in range) and the two counters. initialize must be called
 * first, because scanWorld does nothing while no API is set. Leaving the world or changing
 * dimension wipes all of this state.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokedex.SpeciesDexRecord
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty
import fr.milabex.cobblemon_jei.journeymap.structure.StructureChunkScanner
import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager
import fr.milabex.cobblemon_jei.pokedex.RadarAdvancedFilter
import fr.milabex.cobblemon_jei.pokedex.TrackingMode
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import journeymap.api.v2.client.IClientAPI
import journeymap.api.v2.client.display.Context
import journeymap.api.v2.client.display.MarkerOverlay
import journeymap.api.v2.client.model.MapImage
import journeymap.api.v2.client.model.TextProperties
import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.common.NeoForge
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Service principal du Radar Pokémon : détecte les Pokémon (cibles/shiny) proches du joueur,
 * gère leurs marqueurs JourneyMap, le moteur de clustering, les alarmes sonores
 * et la sentinelle globale de structures.
 */
object PokemonRadarService {

    private val logger: Logger = LoggerFactory.getLogger("CobblemonJM/Radar")
    /**
     * Used both as the texture namespace for every icon and as the mod id passed to each
     * MarkerOverlay.
     */
    private const val MOD_ID = "cobblemon_jei"
    /**
     * Every radar marker is put in this JourneyMap overlay group by createMarkerOverlay.
     */
    private const val OVERLAY_GROUP_RADAR = "Cobblemon Radar"

    // Textures PNG pour toutes les directions (Même niveau, Haut, Bas)
    val ICON_NORMAL_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker.png")
    val ICON_NORMAL_UP_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_up.png")
    val ICON_NORMAL_DOWN_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_down.png")

    // Textures PNG Shiny (Même niveau, Haut, Bas)
    val ICON_SHINY_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_shiny.png")
    val ICON_SHINY_UP_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_shiny_up.png")
    val ICON_SHINY_DOWN_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_shiny_down.png")

    // Textures PNG Uncaught (Même niveau, Haut, Bas)
    val ICON_UNCAUGHT_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_uncaught.png")
    val ICON_UNCAUGHT_UP_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_uncaught_up.png")
    val ICON_UNCAUGHT_DOWN_LOC: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/radar_marker_uncaught_down.png")

    /**
     * Vertical distance in blocks that still counts as the same level, compared strictly: a deltaY
     * of 3 is same level and 4 is above. The direction, tint, title and label all use this value.
     */
    const val HEIGHT_TOLERANCE = 3

    /**
     * Stays null until initialize runs. While it is null, scanWorld returns at once and the clear
     * functions skip marker removal.
     */
    private var clientApi: IClientAPI? = null
    /**
     * Set before the registration attempt, so a failed registration is not tried again on a later
     * call.
     */
    private var isRegistered = false
    private var tickCounter = 0

    /**
     * Half-extents of an axis-aligned box, not a sphere: the scanned volume is 320 x 128 x 320
     * blocks centred on the player.
     */
    private const val SCAN_RADIUS_XZ = 160.0
    private const val SCAN_RADIUS_Y = 64.0

    /**
     * Keyed by entity UUID. It holds the snapshots of cluster representatives that received a
     * marker. A former representative that is still detected but has become an ordinary cluster
     * member stays here with marker set to null. Entries leave only when the entity is no longer
     * detected or when a clear function runs.
     */
    private val trackedEntitiesMap = ConcurrentHashMap<UUID, DetectedPokemon>()
    /**
     * Returns the live concurrent map typed as a read-only Map, so callers see each scan's changes
     * and can iterate without a ConcurrentModificationException.
     */
    fun getTrackedEntities(): Map<UUID, DetectedPokemon> = trackedEntitiesMap
    /**
     * UUIDs that have already been considered for an alert. Each scan trims this set to the
     * entities it still sees. An entity that leaves range and returns can therefore alert again.
     */
    private val alertedEntities: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    /**
     * Counts every detected entity that matched the target in the last full scan, not the number
     * of clusters. Shiny entities count here too when they also match.
     */
    var detectedCount = 0
        private set
    /**
     * Number of shiny entities in the last full scan, counted per entity whether or not they match
     * the target.
     */
    var shinyNearbyCount = 0
        private set

    val hasShinyNearby: Boolean get() = shinyNearbyCount > 0

    /**
     * Null means the next scan treats the dimension as changed: it clears the radar and calls
     * StructureOverlayManager.onWorldLoad.
     */
    private var lastDimension: ResourceKey<Level>? = null

    enum class VerticalDirection { SAME_LEVEL, ABOVE, BELOW }

    /**
     * deltaY is the target's Y minus the player's block Y. For example, 10 gives ABOVE, -4 gives
     * BELOW, and -3 gives SAME_LEVEL.
     */
    fun getVerticalDirection(deltaY: Int): VerticalDirection {
        return when {
            deltaY > HEIGHT_TOLERANCE -> VerticalDirection.ABOVE
            deltaY < -HEIGHT_TOLERANCE -> VerticalDirection.BELOW
            else -> VerticalDirection.SAME_LEVEL
        }
    }

    /**
     * Calcule la teinte et l'opacité du marqueur en fonction de la différence d'altitude (deltaY) :
     * Plus deltaY est faible, plus la couleur est claire (blanche).
     * Plus deltaY augmente, plus la couleur sombre à l'objectif (gris sombre).
     *
     * @return Paire contenant (id_couleur_rgb, opacité_de_0_à_1)
     */
    fun computeAltitudeTintAndOpacity(deltaY: Int): Pair<Int, Float> {
        // The sign of deltaY is dropped, so a target 20 blocks above and one 20 blocks below get
        // the same tint and opacity. Only the icon shape tells them apart.
        val absDeltaY = abs(deltaY)
        // Within HEIGHT_TOLERANCE blocks the icon counts as same-level, so it is always pure white
        // and opaque.
        if (absDeltaY <= HEIGHT_TOLERANCE) {
            // Même niveau d'altitude (proche) : blanc pur et opaque à 100%
            return Pair(0xFFFFFF, 1.0f)
        }

        // On fait varier la teinte grise de 255 (blanc) à 85 (gris sombre) sur 64 blocs de différence
        val maxDelta = 64f
        // The ramp spans from 3 to 64 blocks, a range of 61. For deltaY 20, factor is 17 / 61 ≈
        // 0.279. Any distance of 64 blocks or more clamps factor to 1.
        val factor = ((absDeltaY - HEIGHT_TOLERANCE).toFloat() / (maxDelta - HEIGHT_TOLERANCE)).coerceIn(0f, 1f)

        // Continuing the deltaY 20 example: 255 - 0.279 * 170 ≈ 207.6, truncated to 207. The
        // darkest possible value is 85.
        val brightness = (255 - (factor * 170)).toInt().coerceIn(85, 255)
        // Putting the same byte in red, green and blue gives a grey. For brightness 207 this is
        // 0xCFCFCF, and alpha works out to about 0.875.
        val colorRgb = (brightness shl 16) or (brightness shl 8) or brightness

        // Opacité diminue jusqu'à 0.55f
        val alpha = (1.0f - (factor * 0.45f)).coerceIn(0.55f, 1.0f)

        return Pair(colorRgb, alpha)
    }

    /**
     * Reads the client-side Pokédex. It returns true when the species has no record or its record
     * is not CAUGHT. If any lookup throws, it returns false, so the marker falls back to the
     * normal icon.
     */
    private fun isSpeciesUncaught(species: Species, form: FormData?): Boolean {
        try {
            val dexData = CobblemonClient.clientPokedexData
            val specRecord = dexData.speciesRecords[species.resourceIdentifier] as? SpeciesDexRecord
            if (specRecord == null || specRecord.knowledge != PokedexEntryProgress.CAUGHT) {
                return true // L'espèce n'est même pas capturée
            }
            // Forms are checked only for species with more than one form. A caught single-form
            // species, or a null form, falls through to false.
            if (form != null && species.forms.size > 1) {
                // A blank form name is looked up as "normal". Otherwise the lowercased name is
                // used, then the lowercased name again, then the empty key. The form counts as
                // uncaught if none of these lookups finds a CAUGHT record.
                val formName = form.name.lowercase().ifBlank { "normal" }
                var formRec = specRecord.getFormRecord(formName)
                if (formRec == null) {
                    formRec = specRecord.getFormRecord(form.name.lowercase())
                }
                if (formRec == null) {
                    formRec = specRecord.getFormRecord("")
                }
                return formRec == null || formRec.knowledge != PokedexEntryProgress.CAUGHT
            }
        } catch (_: Throwable) {}
        return false
    }

    /**
     * Crée une MapImage de radar avec filtre d'altitude complet (9 possibilités :
     * Normal/Shiny/Uncaught x Haut/Bas/Proche)
     */
    fun createRadarMapImage(isShiny: Boolean, deltaY: Int, isUncaught: Boolean = false): MapImage {
        // Shiny takes precedence over uncaught, so a shiny target always gets a shiny icon.
        // Callers also pass isUncaught as false for shinies.
        val direction = getVerticalDirection(deltaY)
        val iconLoc = if (isShiny) {
            when (direction) {
                VerticalDirection.ABOVE -> ICON_SHINY_UP_LOC
                VerticalDirection.BELOW -> ICON_SHINY_DOWN_LOC
                VerticalDirection.SAME_LEVEL -> ICON_SHINY_LOC
            }
        } else if (isUncaught) {
            when (direction) {
                VerticalDirection.ABOVE -> ICON_UNCAUGHT_UP_LOC
                VerticalDirection.BELOW -> ICON_UNCAUGHT_DOWN_LOC
                VerticalDirection.SAME_LEVEL -> ICON_UNCAUGHT_LOC
            }
        } else {
            when (direction) {
                VerticalDirection.ABOVE -> ICON_NORMAL_UP_LOC
                VerticalDirection.BELOW -> ICON_NORMAL_DOWN_LOC
                VerticalDirection.SAME_LEVEL -> ICON_NORMAL_LOC
            }
        }

        val (tint, opacity) = computeAltitudeTintAndOpacity(deltaY)

        // On applique la teinte et l'opacité sur la texture PNG
        // Icône shiny légèrement plus grande
        val displaySize = if (isShiny) 26 else 24

        // The image takes a 32x32 region from the texture's top-left corner. It is drawn at 24 px,
        // or 26 px for shinies, and centred on the marker point. scanWorld compares the returned
        // image with the marker's current icon to decide whether to refresh the marker.
        return MapImage(iconLoc, 0, 0, 32, 32, tint, opacity)
            .setDisplayWidth(displaySize)
            .setDisplayHeight(displaySize)
            .centerAnchors()
    }

    /**
     * Must run before any marker can appear. Without it, ticks still scan structures once
     * registerEvents has run, but scanWorld bails out.
     */
    fun initialize(api: IClientAPI) {
        clientApi = api
        registerEvents()
        logger.info("Cobblemon JourneyMap PokemonRadarService (Sentinelle Shiny Globale) lié à l'API v2.")
    }

    /**
     * Public and idempotent. Calling it alone starts the tick handler, but Pokémon scanning stays
     * inactive until initialize supplies the API.
     */
    fun registerEvents() {
        if (isRegistered) return
        isRegistered = true

        try {
            // NeoForge infers the event type from the function's parameter, so this handler
            // receives only ClientTickEvent.Post.
            NeoForge.EVENT_BUS.addListener(::onClientTick)
            logger.info("PokemonRadarService: Écouteur ClientTickEvent enregistré.")
        } catch (t: Throwable) {
            logger.error("PokemonRadarService: Erreur enregistrement ClientTickEvent: {}", t.message)
        }
    }

    /**
     * Does its work on every 20th post-tick. The steps run in a fixed order: check that a player
     * and level exist, handle a dimension change, feed the 5x5 chunk grid to the structure
     * scanner, then scan for Pokémon.
     */
    fun onClientTick(event: ClientTickEvent.Post) {
        tickCounter++
        if (tickCounter % 20 != 0) return // scan chaque seconde

        val mc = Minecraft.getInstance()
        // Resetting lastDimension as well as clearing means that rejoining any world counts as a
        // dimension change and re-runs onWorldLoad.
        val player = mc.player ?: run {
            clearRadar()
            lastDimension = null
            return
        }
        val level = mc.level ?: run {
            clearRadar()
            lastDimension = null
            return
        }

        // --- Routine de nettoyage sentinelle sur changement de dimension ---
        val currentDim = level.dimension()
        // The radar is cleared before onWorldLoad, so markers from the previous dimension are
        // removed first. Errors thrown by the structure manager are ignored.
        if (lastDimension != currentDim) {
            clearRadar()
            lastDimension = currentDim
            try {
                StructureOverlayManager.onWorldLoad(currentDim)
            } catch (_: Throwable) {}
        }

        // --- Scan des structures des chunks alentours ---
        // Scan chaque 20 ticks (1 seconde) pour scanner toute la grille 5x5 d'un coup
        if (tickCounter % 20 == 0) {
            try {
                // An arithmetic shift right by 4 floors to chunk coordinates. Block x 100 gives
                // chunk 6, so the grid covers chunks 4 to 8. Block x -17 gives chunk -2.
                val pPos = player.blockPosition()
                val pcx = pPos.x shr 4
                val pcz = pPos.z shr 4
                for (dx in -2..2) {
                    for (dz in -2..2) {
                        // The same 25 chunks are passed to StructureChunkScanner on every run, so
                        // that scanner sees each nearby chunk again every second.
                        val chunk = level.getChunk(pcx + dx, pcz + dz)
                        if (chunk != null) {
                            StructureChunkScanner.onChunkLoaded(chunk)
                        }
                    }
                }
            } catch (_: Throwable) {}
        }

        // Scan des Pokémon actifs toutes les 1 sec
        scanWorld(mc, level, player)
    }

    /**
     * Any one failed check excludes the entity: dead or removed, not wild, owned in any of several
     * ways, tamed, tethered, riding or ridden, or flagged uncatchable. If the UncatchableProperty
     * check or the UNBATTLEABLE data read throws, the error is ignored and the entity stays
     * eligible.
     */
    fun isWildAndCatchable(entity: PokemonEntity): Boolean {
        if (!entity.isAlive || entity.isRemoved) return false
        val pokemon = entity.pokemon
        if (!pokemon.isWild()) return false
        if (pokemon.isPlayerOwned()) return false
        if (entity.ownerUUID != null || pokemon.getOwnerUUID() != null) return false
        if (entity.isTame) return false
        if (pokemon.getOwnerPlayer() != null) return false

        if (entity.tethering != null || pokemon.tetheringId != null) return false
        if (entity.isPassenger) return false
        if (entity.vehicle != null) return false
        if (entity.passengers.isNotEmpty()) return false

        if (entity.isUncatchable() || pokemon.isUncatchable()) return false
        try {
            if (!UncatchableProperty.isCatchable(entity)) return false
        } catch (_: Throwable) {}
        try {
            if (entity.entityData.get(PokemonEntity.UNBATTLEABLE)) return false
        } catch (_: Throwable) {}
        return true
    }

    private fun scanWorld(mc: Minecraft, level: ClientLevel, player: Player) {
        // With no API this returns before anything else, so in-world visuals, counts and alerts
        // are not updated either.
        val api = clientApi ?: return
        val playerPos = player.position()
        val boundingBox = AABB(
            playerPos.x - SCAN_RADIUS_XZ, playerPos.y - SCAN_RADIUS_Y, playerPos.z - SCAN_RADIUS_XZ,
            playerPos.x + SCAN_RADIUS_XZ, playerPos.y + SCAN_RADIUS_Y, playerPos.z + SCAN_RADIUS_XZ
        )

        // A LinkedHashMap keeps the order in which the level returned the entities, and that order
        // is passed to the clustering engine.
        val foundPokemons = LinkedHashMap<UUID, DetectedPokemon>()
        val visualEntities = mutableListOf<PokemonEntity>()
        // Each of these variables holds only the last newly seen species of its kind, so a single
        // scan plays at most one alert.
        var foundNewShinySpecies: Species? = null
        var foundNewTargetSpecies: Species? = null
        var currentShinyCount = 0
        var currentTargetCount = 0

        try {
            val entities = level.getEntitiesOfClass(PokemonEntity::class.java, boundingBox)
            for (entity in entities) {
                if (!isWildAndCatchable(entity)) continue
                val pokemon = entity.pokemon
                val species = pokemon.species
                val form = pokemon.form
                val isShiny = pokemon.shiny
                // Evaluated for shinies as well, so a shiny that is also a target increments both
                // counters.
                val matchesTarget = PokemonTrackingManager.isTarget(entity)
                // Shiny Pokémon are always kept and counted, whether or not they match the current
                // target. Everything that is neither shiny nor a target is dropped before visuals,
                // markers and counts.
                if (!isShiny && !matchesTarget) continue
                visualEntities.add(entity)
                if (isShiny) currentShinyCount++
                if (matchesTarget) currentTargetCount++

                val uuid = entity.uuid
                val currentBlockPos = entity.blockPosition()

                val hasHA = RadarAdvancedFilter.hasHiddenAbility(pokemon)
                val perfectIvs = RadarAdvancedFilter.countPerfectIvs(pokemon)
                // If the nature cannot be read, the empty string makes the title skip the nature
                // badge.
                val natureStr = try { pokemon.effectiveNature.name.path } catch (_: Throwable) { "" }

                val detected = DetectedPokemon(
                    entityId = entity.id,
                    uuid = uuid,
                    species = species,
                    form = form,
                    isShiny = isShiny,
                    level = pokemon.level,
                    isWild = pokemon.isWild(),
                    blockPos = currentBlockPos,
                    marker = null,
                    hasHiddenAbility = hasHA,
                    perfectIvsCount = perfectIvs,
                    scaleModifier = pokemon.scaleModifier,
                    natureName = natureStr
                )
                foundPokemons[uuid] = detected

                // Each UUID is marked the first time it is seen, whether or not its species ends
                // up in the alert variables. A shiny never sets the target species.
                if (uuid !in alertedEntities) {
                    if (isShiny) foundNewShinySpecies = species
                    else if (matchesTarget) foundNewTargetSpecies = species
                    alertedEntities.add(uuid)
                }
            }
            // If anything in the loop or in the visual engine throws, the whole scan stops here.
            // Markers, tracked entries and both counters then keep their previous values.
            InWorldVisualEngine.processVisuals(level, player, visualEntities)
        } catch (e: Throwable) {
            logger.debug("PokemonRadarService: Erreur lors de l'extraction des entités: {}", e.message)
            return
        }

        // Supprimer les marqueurs des Pokémon qui ne sont plus détectés
        val toRemove = trackedEntitiesMap.keys.filter { it !in foundPokemons.keys }
        for (deadUuid in toRemove) {
            val removed = trackedEntitiesMap.remove(deadUuid)
            if (removed != null) {
                val marker = removed.marker
                if (marker != null) {
                    try { api.remove(marker) } catch (_: Throwable) {}
                }
            }
        }
        // Entities no longer detected, markers or not, may alert again when they come back.
        alertedEntities.retainAll(foundPokemons.keys)

        // --- GÉNÉRATION DES MARQUEURS GROUPÉS (JourneyMap API Layer) ---
        val dimKey = level.dimension()
        // Cluster heights are compared with this block Y, so deltaY uses whole blocks.
        val playerY = player.blockPosition().y

        // Calculer les groupes spatiaux en temps réel
        val clusters = RadarClusteringEngine.clusterEntities(foundPokemons.values)

        // Ensemble d'UUID des représentants actifs pour cette passe
        val currentRepUuids = clusters.map { it.representative.uuid }.toSet()

        // Nettoyer les anciens marqueurs redondants ou des membres qui ne sont plus représentants
        for (cluster in clusters) {
            // In a cluster of several entities, only the representative keeps a marker. The other
            // members lose any marker they held, but their entries stay in trackedEntitiesMap with
            // marker set to null.
            if (cluster.count > 1) {
                for (member in cluster.members) {
                    if (member.uuid != cluster.representative.uuid) {
                        val existing = trackedEntitiesMap[member.uuid]
                        if (existing != null) {
                            val m = existing.marker
                            if (m != null) {
                                try { api.remove(m) } catch (_: Throwable) {}
                                existing.marker = null
                            }
                        }
                    }
                }
            }
        }

        // Mettre à jour ou créer les marqueurs pour les représentants de groupes
        for (cluster in clusters) {
            val detected = cluster.representative
            val uuid = detected.uuid
            val clusterPos = cluster.centerPos
            val deltaY = clusterPos.y - playerY
            // Uncaught status is taken from the representative alone, even when the cluster
            // contains other species.
            val isUncaught = !detected.isShiny && isSpeciesUncaught(detected.species, detected.form)

            val existing = trackedEntitiesMap[uuid]
            val existingMarker = existing?.marker
            // An entry whose marker was nulled earlier, because it had been a cluster member,
            // falls through to the else branch. There a new marker is made and the fresh snapshot
            // replaces the stored one.
            if (existing != null && existingMarker != null) {
                val newIcon = createRadarMapImage(detected.isShiny, deltaY, isUncaught)
                val posChanged = existingMarker.point != clusterPos
                val iconChanged = existingMarker.icon != newIcon

                // Title and label are rebuilt only when the position or the icon changed. show is
                // called again so JourneyMap picks up the modified marker.
                if (posChanged || iconChanged) {
                    if (posChanged) existingMarker.setPoint(clusterPos)
                    if (iconChanged) existingMarker.setIcon(newIcon)
                    existingMarker.setTitle(buildMarkerTitle(detected, deltaY, cluster.count))
                    existingMarker.setLabel(buildMarkerLabel(detected, deltaY, cluster.count))
                    existingMarker.flagForRerender()
                    try { api.show(existingMarker) } catch (_: Throwable) {}
                }
                // The stored snapshot is the one captured when its marker was created. Only its
                // blockPos follows the cluster centre.
                existing.blockPos = clusterPos
            } else {
                // createMarkerOverlay builds the title from the entity's own position. The marker
                // is then moved to the cluster centre, which is also stored as the snapshot
                // position.
                val marker = createMarkerOverlay(detected, dimKey, deltaY, cluster.count)
                marker.setPoint(clusterPos)
                detected.marker = marker
                detected.blockPos = clusterPos
                trackedEntitiesMap[uuid] = detected
                try { api.show(marker) } catch (e: Throwable) {
                    logger.debug("PokemonRadarService: Impossible d'afficher le marqueur: {}", e.message)
                }
            }
        }

        // The counters are published only after a full scan, so getStatusSummary never sees a
        // partially counted pass.
        detectedCount = currentTargetCount
        shinyNearbyCount = currentShinyCount

        // When both kinds are new in the same scan, the shiny alert wins.
        if (foundNewShinySpecies != null) {
            playShinyAlert(mc, player, foundNewShinySpecies)
        } else if (foundNewTargetSpecies != null) {
            playTargetAlert(mc, player, foundNewTargetSpecies)
        }
    }

    /**
     * Text uses Minecraft § formatting codes across three or four lines: the name with its tags,
     * the level with wild status, an optional attributes line, and the position with altitude. For
     * deltaY -10 the altitude tag reads " §6(▼ -10m en bas)", with the minus sign carried over
     * from deltaY.
     */
    fun buildMarkerTitle(detected: DetectedPokemon, deltaY: Int, clusterCount: Int = 1): String {
        val shinyTag = if (detected.isShiny) " §6★ §eSHINY §6★" else ""
        // The target tag is shown only for non-shiny entries, so a shiny target shows just the
        // shiny star tag.
        val targetTag = if (!detected.isShiny) PokemonTrackingManager.getTargetTag(detected.species, detected.form) else ""
        val wildTag = if (detected.isWild) "§7(Sauvage)" else "§b(Dressé)"
        val altTag = if (deltaY > HEIGHT_TOLERANCE) " §b(▲ +${deltaY}m en haut)"
        else if (deltaY < -HEIGHT_TOLERANCE) " §6(▼ ${deltaY}m en bas)"
        else " §a(= même hauteur)"

        val extraBadges = mutableListOf<String>()
        if (detected.hasHiddenAbility) extraBadges.add("§d[Talent Caché]")
        // There are four IV tiers: six perfect stats in gold, three to five in yellow, one or two
        // in green, and none gets no badge.
        if (detected.perfectIvsCount == 6) {
            extraBadges.add("§6[6x31 IV (Parfait)]")
        } else if (detected.perfectIvsCount >= 3) {
            extraBadges.add("§e[${detected.perfectIvsCount}x31 IV]")
        } else if (detected.perfectIvsCount > 0) {
            extraBadges.add("§a[${detected.perfectIvsCount}x31 IV]")
        }
        // A scale of 0.75 or less is tagged Micro and 1.25 or more Colossal. Values in between get
        // no size badge.
        if (detected.scaleModifier <= 0.75f) extraBadges.add("§b[Micro]")
        else if (detected.scaleModifier >= 1.25f) extraBadges.add("§6[Colossal]")
        if (detected.natureName.isNotBlank()) {
            // Only the first character is title-cased, so a nature path of "jolly" becomes
            // "Jolly".
            val capitalizedNature = detected.natureName.replaceFirstChar { it.titlecase() }
            extraBadges.add("§7($capitalizedNature)")
        }

        val badgesLine = if (extraBadges.isNotEmpty()) {
            "\n§fAttributs: " + extraBadges.joinToString(" ")
        } else ""

        return "§f${detected.species.translatedName.string}${shinyTag}${targetTag}\n§7Niveau: §e${detected.level} ${wildTag}${badgesLine}\n§8Position: ${detected.blockPos.x}, §e${detected.blockPos.y}§8, ${detected.blockPos.z}${altTag}"
    }

    /**
     * For a shiny cluster of 3 at level 12 with a hidden ability and deltaY 10, the label is "★
     * <name> (x3) Lv.12 [HA] ▲". The prefix comes from the shiny flag first, and otherwise from
     * the tracking mode.
     */
    fun buildMarkerLabel(detected: DetectedPokemon, deltaY: Int, clusterCount: Int = 1): String {
        val mode = PokemonTrackingManager.currentMode
        val labelPrefix = when {
            detected.isShiny -> "★ "
            mode == TrackingMode.ALL_UNCAUGHT -> "[Dex] "
            mode == TrackingMode.EVOLUTION_LINE -> "[Évo] "
            mode == TrackingMode.CUSTOM_LIST -> "[★] "
            mode == TrackingMode.GOALS -> "[Obj] "
            else -> ""
        }
        val dirSuffix = when {
            deltaY > HEIGHT_TOLERANCE -> " ▲"
            deltaY < -HEIGHT_TOLERANCE -> " ▼"
            else -> ""
        }
        val countSuffix = if (clusterCount > 1) " (x$clusterCount)" else ""

        // Only the first matching badge is shown. A hidden ability outranks three or more perfect
        // IVs, which outrank the size tags.
        val quickBadge = when {
            detected.hasHiddenAbility -> " [HA]"
            detected.perfectIvsCount >= 3 -> " [${detected.perfectIvsCount}x31]"
            detected.scaleModifier <= 0.75f -> " [Micro]"
            detected.scaleModifier >= 1.25f -> " [Colossal]"
            else -> ""
        }

        return "$labelPrefix${detected.species.translatedName.string}${countSuffix} Lv.${detected.level}${quickBadge}$dirSuffix"
    }

    /**
     * Shiny markers get display order 1600 and gold text, so they sit above other radar markers at
     * 1500 with white text. The marker appears on the minimap and the fullscreen map between zoom
     * levels 2 and 16384.
     */
    private fun createMarkerOverlay(detected: DetectedPokemon, dimension: ResourceKey<Level>, deltaY: Int, clusterCount: Int = 1): MarkerOverlay {
        val isUncaught = !detected.isShiny && isSpeciesUncaught(detected.species, detected.form)
        val icon = createRadarMapImage(detected.isShiny, deltaY, isUncaught)
        val marker = MarkerOverlay(MOD_ID, detected.blockPos, icon)

        val titleText = buildMarkerTitle(detected, deltaY, clusterCount)
        val labelText = buildMarkerLabel(detected, deltaY, clusterCount)

        marker.setOverlayGroupName(OVERLAY_GROUP_RADAR)
        marker.setTitle(titleText)
        marker.setLabel(labelText)
        marker.setDimension(dimension)
        marker.setActiveUIs(Context.UI.Minimap, Context.UI.Fullscreen)
        marker.setMinZoom(2)
        marker.setMaxZoom(16384)
        marker.setDisplayOrder(if (detected.isShiny) 1600 else 1500)

        val textColor = if (detected.isShiny) 0xFFD700 else 0xFFFFFF
        val textProperties = TextProperties()
            .setScale(1.1f)
            .setColor(textColor)
            .setBackgroundColor(0x181920)
            .setBackgroundOpacity(0.85f)
            .setFontShadow(true)
            .setActiveUIs(Context.UI.Minimap, Context.UI.Fullscreen)
        marker.setTextProperties(textProperties)
        return marker
    }

    /**
     * Queued with execute so the sound and action-bar message run on the client's main thread. Any
     * error is ignored.
     */
    private fun playShinyAlert(mc: Minecraft, player: Player, species: Species) {
        mc.execute {
            try {
                player.level().playLocalSound(player.x, player.y, player.z, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0f, 1.2f, false)
                player.displayClientMessage(Component.translatable("chat.cobblemon_jm.radar.shiny", species.translatedName), true)
            } catch (_: Throwable) {}
        }
    }

    /**
     * The message depends on the tracking mode at the time the queued task runs. GOALS uses a
     * fixed literal text, while every other mode uses a translation key.
     */
    private fun playTargetAlert(mc: Minecraft, player: Player, species: Species) {
        mc.execute {
            try {
                player.level().playLocalSound(player.x, player.y, player.z, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.75f, 1.0f, false)
                val currentMode = PokemonTrackingManager.currentMode
                val component = when (currentMode) {
                    TrackingMode.ALL_UNCAUGHT -> Component.translatable("chat.cobblemon_jm.radar.nearby_uncaught", species.translatedName)
                    TrackingMode.EVOLUTION_LINE -> Component.translatable("chat.cobblemon_jm.radar.nearby_line", species.translatedName)
                    TrackingMode.CUSTOM_LIST -> Component.translatable("chat.cobblemon_jm.radar.nearby_list", species.translatedName)
                    TrackingMode.GOALS -> Component.literal("§6§l[Objectif Détecté !]§r §f${species.translatedName.string} §7est à proximité !")
                    else -> Component.translatable("chat.cobblemon_jm.radar.nearby", species.translatedName)
                }
                player.displayClientMessage(component, true)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Removes only non-shiny entries, along with their markers and alert flags, and resets
     * detectedCount. Shinies and shinyNearbyCount stay as they are, and the next scan recreates
     * any target that is still in range.
     */
    fun clearTrackedOnly() {
        val api = clientApi
        val iterator = trackedEntitiesMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val detected = entry.value
            if (!detected.isShiny) {
                val marker = detected.marker
                if (api != null && marker != null) {
                    try { api.remove(marker) } catch (_: Throwable) {}
                }
                alertedEntities.remove(entry.key)
                iterator.remove()
            }
        }
        detectedCount = 0
    }

    /**
     * The map and alert set are emptied even when marker removal throws. In-world visuals are
     * cleared too, and both counters go back to zero.
     */
    fun clearRadar() {
        val api = clientApi
        if (api != null) {
            try {
                for (entity in trackedEntitiesMap.values) {
                    val marker = entity.marker
                    if (marker != null) {
                        api.remove(marker)
                    }
                }
            } catch (_: Throwable) {}
        }
        trackedEntitiesMap.clear()
        alertedEntities.clear()
        detectedCount = 0
        shinyNearbyCount = 0
        InWorldVisualEngine.clearVisuals()
    }

    /**
     * Checks run in priority order: shinies first, then targets, then an empty state. With 1 shiny
     * and 2 targets it reads "§6★ 1 SHINY à proximité ! §e(2 <name>)". A blank speciesName falls
     * back to the tracking manager's mode summary.
     */
    fun getStatusSummary(speciesName: String = ""): String {
        val modeSummary = PokemonTrackingManager.getModeSummary()
        val nameToShow = speciesName.ifBlank { modeSummary }
        return when {
            hasShinyNearby -> "§6★ $shinyNearbyCount SHINY à proximité ! §e($detectedCount $nameToShow)"
            detectedCount > 0 -> "§a$detectedCount cible(s) à portée §7($nameToShow)"
            else -> if (PokemonTrackingManager.isTrackingActive) "§70 cible ($nameToShow)" else "§7Aucun spécimen à portée"
        }
    }

    /**
     * A snapshot taken when the entity was detected. Only blockPos and marker are mutable, and
     * scanWorld rewrites blockPos to the cluster centre once the entry owns a marker.
     */
    data class DetectedPokemon(
        val entityId: Int,
        val uuid: UUID,
        val species: Species,
        val form: FormData,
        val isShiny: Boolean,
        val level: Int,
        val isWild: Boolean,
        var blockPos: BlockPos,
        var marker: MarkerOverlay? = null,
        val hasHiddenAbility: Boolean = false,
        val perfectIvsCount: Int = 0,
        val scaleModifier: Float = 1.0f,
        val natureName: String = ""
    )
}
