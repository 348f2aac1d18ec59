package fr.milabex.cobblemon_jei.journeymap.structure

import java.util.concurrent.ConcurrentHashMap
import journeymap.api.v2.client.display.Context
import journeymap.api.v2.client.display.MarkerOverlay
import journeymap.api.v2.client.model.MapImage
import journeymap.api.v2.client.model.TextProperties
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BrushableBlock
import net.minecraft.world.level.block.entity.BrushableBlockEntity
import net.minecraft.world.level.chunk.LevelChunk
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Utilitaire pour les structures archéologiques :
 * Scans chunks pour trouver des blocs de sable/gravier suspects
 * et construit les MarkerOverlay des sites de fouilles.
 */
object FossilStructureHandler {

    private val logger: Logger = LoggerFactory.getLogger("CobblemonJM/FossilHandler")

    const val MOD_ID = "cobblemon_jei"
    const val OVERLAY_GROUP_FOSSILS = "Cobblemon Fossils"

    // Cache d'images de la carte (évite de recréer chaque MapImage à chaque appel)
    private val iconCache = ConcurrentHashMap<ResourceLocation, MapImage>()

    /**
     * Noms français des fossiles affichés dans l'infobulle.
     */
    private val FOSSIL_FRENCH_NAMES = mapOf(
        "helix_fossil" to "Fossile Nautile (Amonita)",
        "dome_fossil" to "Fossile Dôme (Kabuto)",
        "old_amber_fossil" to "Vieil Ambre (Ptéra)",
        "root_fossil" to "Fossile Racine (Lilia)",
        "claw_fossil" to "Fossile Griffe (Anorith)",
        "skull_fossil" to "Fossile Crâne (Kranidos)",
        "armor_fossil" to "Fossile Armure (Dinoclier)",
        "cover_fossil" to "Fossile Plaque (Carapagos)",
        "plume_fossil" to "Fossile Plume (Arkéapti)",
        "jaw_fossil" to "Fossile Mâchoire (Ptyranidur)",
        "sail_fossil" to "Fossile Nageoire (Amagara)",
        "fossilized_bird" to "Oiseau fossilisé (Galvagon / Galvagla)",
        "fossilized_fish" to "Poisson fossilisé (Hydragon / Hydragla)",
        "fossilized_drake" to "Dragon fossilisé (Galvagon / Hydragon)",
        "fossilized_dino" to "Dino fossilisé (Galvagla / Hydragla)"
    )

    /**
     * Scanne un chunk fraîchement chargé pour y dénicher d'éventuels monticules de fouilles
     * (Blocs de sable ou gravier suspects) afin de les baliser directement sur la carte !
     */
    fun scanSuspiciousBlocksInChunk(chunk: LevelChunk): BlockPos? {
        // 0. On cherche d'abord parmi les block entities du chunk un bloc fouillable
        val blockEntities = chunk.blockEntities
        // The block entity map is checked before the full block scan because it only holds blocks
        // with entities. The first BrushableBlockEntity found wins, so which one is returned when
        // a chunk has several depends on the map's iteration order.
        for ((pos, be) in blockEntities) {
            if (be is BrushableBlockEntity) {
                return pos
            }
        }

        // 1. On limite la fouille à l'échelle de la section de chunk (Axe Y)
        val sectionsCount = chunk.sectionsCount
        for (sectionIndex in 0 until sectionsCount) {
            val section = chunk.getSection(sectionIndex)
            
            // Court-circuit : Si la section entière est vide (Air), on l'ignore
            if (section.hasOnlyAir()) continue
            
            val sectionY = chunk.getSectionYFromSectionIndex(sectionIndex)
            // This converts the section coordinate to a world Y. For example, section Y -4 gives
            // baseY -64, and local y 0..15 then covers -64..-49.
            val baseY = sectionY * 16

            // 2. On ratisse la tranche de 16 cubes en X et Z (Total : 16 * 16 * 16 = 4096 blocs max)
            for (x in 0 until 16) {
                for (z in 0 until 16) {
                    // Scan order is x, then z, then y within each section, with sections from the
                    // bottom up. Only the first brushable block is returned, so a chunk yields at
                    // most one position.
                    for (y in 0 until 16) {
                        val currentState = section.getBlockState(x, y, z)
                        if (currentState.block is BrushableBlock) {
                            val targetPos = BlockPos(
                                chunk.pos.minBlockX + x,
                                baseY + y,
                                chunk.pos.minBlockZ + z
                            )
                            return targetPos
                        }
                    }
                }
            }
        }
        // Null means neither pass found a brushable block. A chunk whose sections are all air also
        // ends here.
        return null
    }

    /**
     * Retourne une MapImage de l'icône d'un site, avec mise en cache.
     */
    private fun getOrCreateMapImage(iconLoc: ResourceLocation, isHighlighted: Boolean): MapImage {
        val cacheKey = if (isHighlighted) {
            ResourceLocation.fromNamespaceAndPath(iconLoc.namespace, iconLoc.path + "#highlight")
        } else iconLoc
        // The cache is keyed per icon and per highlight state. The first image built for a key is
        // reused from then on, so its display size is fixed at creation.
        return iconCache.computeIfAbsent(cacheKey) {
            // Icône légèrement plus grande en surlignage
            val displaySize = if (isHighlighted) 28 else 24
            // A 32x32 texture region is drawn at 24 px, or at 28 px when highlighted.
            MapImage(iconLoc, 0, 0, 32, 32, 0xFFFFFF, 1.0f)
                .setDisplayWidth(displaySize)
                .setDisplayHeight(displaySize)
                .centerAnchors()
        }
    }

    /**
     * Construit le MarkerOverlay JourneyMap d'un site archéologique, avec son infobulle formatée.
     */
    fun createMarkerOverlay(
        structureId: ResourceLocation,
        pos: BlockPos,
        dimension: ResourceKey<Level>,
        metadata: DynamicStructureRegistryService.StructureMetadata,
        isHighlighted: Boolean = false
    ): MarkerOverlay {
        val iconLoc = metadata.iconLocation
        val mapImage = getOrCreateMapImage(iconLoc, isHighlighted)

        val marker = MarkerOverlay(MOD_ID, pos, mapImage).apply {
            setOverlayGroupName(OVERLAY_GROUP_FOSSILS)
            setDimension(dimension)
            setActiveUIs(Context.UI.Minimap, Context.UI.Fullscreen)
            setMinZoom(2)
            setMaxZoom(16384)
            // A highlighted fossil site (1750) sorts above a plain legendary marker (1600) but
            // below a highlighted one (1800).
            setDisplayOrder(if (isHighlighted) 1750 else 1450)
            
            // Nom de la structure sous forme d'étiquette flottante
            val prefixIcon = if (isHighlighted) "✦ " else "⛏ "
            setLabel(prefixIcon + metadata.displayName)

            // On construit la description du site...
            val tooltip = StringBuilder()
            // The § codes are Minecraft text formatting: §6 gold, §f white, §7 gray, §8 dark gray,
            // §b aqua, §e yellow, §a green.
            tooltip.append("§6[Site Archéologique] §f${metadata.displayName}\n")
            tooltip.append("§7Dimension : §b${dimension.location().path} §8| §7Position : §e[${pos.x}, ${pos.y}, ${pos.z}]\n")
            tooltip.append("§8─────────────────────────\n")

            // Fossils take precedence, and species are listed only when the fossil list is empty.
            // With neither, the generic sand and gravel line is shown.
            if (metadata.associatedFossils.isNotEmpty()) {
                tooltip.append("§eFossiles & Spécimens déterrés :\n")
                metadata.associatedFossils.forEach { fossilId ->
                    val frenchDesc = FOSSIL_FRENCH_NAMES[fossilId] ?: fossilId.replace('_', ' ')
                    tooltip.append("§6• §f${frenchDesc}\n")
                }
            } else if (metadata.associatedPokemonSpecies.isNotEmpty()) {
                tooltip.append("§ePokémon préhistoriques liés :\n")
                metadata.associatedPokemonSpecies.forEach { pkm ->
                    tooltip.append("§6• §f${pkm.translatedName.string}\n")
                }
            } else {
                tooltip.append("§7Fouilles : Sable & Gravier suspects\n")
            }

            if (isHighlighted) {
                tooltip.append("§a✔ Correspondance avec le Pokémon suivi !\n")
            }

            // This drops the newline left after the last appended line.
            setTitle(tooltip.toString().trimEnd())
            
            // Rendu textuel de l'étiquette sur la carte
            val textColorBase = if (isHighlighted) 0xFFA502 else 0xECCC68  // Orange vs Jaune Sable
            setTextProperties(
                TextProperties()
                    .setScale(1.05f)
                    .setColor(textColorBase)
                    .setBackgroundColor(0x1E1B18)
                    .setBackgroundOpacity(0.85f)
                    .setFontShadow(true)
                    .setActiveUIs(Context.UI.Minimap, Context.UI.Fullscreen)
            )
        }
        return marker
    }
}
