package fr.milabex.cobblemon_jei.journeymap.structure

import java.util.concurrent.ConcurrentHashMap
import journeymap.api.v2.client.display.Context
import journeymap.api.v2.client.display.MarkerOverlay
import journeymap.api.v2.client.model.MapImage
import journeymap.api.v2.client.model.TextProperties
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.level.chunk.LevelChunk
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Utilitaire avancé pour balayer les chunks fraîchement chargés et repérer
 * les piédestaux de rituel / boss. Assure également la mise en cache
 * et la construction des MarkerOverlays avec icône étoile !
 */
object LegendaryStructureHandler {

    private val logger: Logger = LoggerFactory.getLogger("CobblemonJM/LegendaryHandler")

    const val MOD_ID = "cobblemon_jei"
    const val OVERLAY_GROUP_LEGENDARY = "Legendary Monuments"

    // Cache d'images de la carte (évite de recréer les MapImage à chaque appel)
    private val iconCache = ConcurrentHashMap<ResourceLocation, MapImage>()

    /**
     * Mots-clés identificateurs de blocs de rituel / boss de Legendary Monuments.
     */
    private val PEDESTAL_KEYWORDS = listOf(
        "pedestal", "shrine", "altar", "cocoon", "jukebox", "statue", "boss_summon", "lock"
    )

    /**
     * Scanne un chunk fraîchement chargé pour y dénicher d'éventuels piédestaux / autels de monuments !
     * Retourne sa position exacte s'il est trouvé.
     */
    fun findPedestalBlockInChunk(chunk: LevelChunk): BlockPos? {
        val sectionsCount = chunk.sectionsCount
        for (sectionIndex in 0 until sectionsCount) {
            val section = chunk.getSection(sectionIndex)
            if (section.hasOnlyAir()) continue
            
            val sectionY = chunk.getSectionYFromSectionIndex(sectionIndex)
            val baseY = sectionY * 16

            for (x in 0 until 16) {
                for (z in 0 until 16) {
                    for (y in 0 until 16) {
                        val currentState = section.getBlockState(x, y, z)
                        val blockId = BuiltInRegistries.BLOCK.getKey(currentState.block)
                        // The path is lowercased so keyword and suffix matching ignore case.
                        val blockPath = blockId.path.lowercase()
                        val namespace = blockId.namespace

                        // The first matching block is returned, starting from the lowest non-air
                        // section. This costs one registry lookup per block, up to 4096 per
                        // section.
                        if (isPedestalBlock(namespace, blockPath)) {
                            return BlockPos(
                                chunk.pos.minBlockX + x,
                                baseY + y,
                                chunk.pos.minBlockZ + z
                            )
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Détermine si un identifiant de bloc doit être considéré comme un piédestal de rituel.
     */
    fun isPedestalBlock(namespace: String, path: String): Boolean {
        // Inside the legendarymonuments namespace any keyword anywhere in the path, outside the
        // word "block", matches. For example, "regi_lock_block" matches on "lock".
        if (namespace == "legendarymonuments") {
            val pathWithoutBlock = path.replace("block", "")
            return PEDESTAL_KEYWORDS.any { pathWithoutBlock.contains(it) }
        }
        // Other namespaces match only on these three suffixes. "stone_altar" matches, "altar_top"
        // does not, and "minecraft:jukebox" does not.
        return path.endsWith("_pedestal") || path.endsWith("_shrine") || path.endsWith("_altar")
    }

    /**
     * Retourne une MapImage de l'icône étoile, avec mise en cache.
     */
    private fun getOrCreateMapImage(iconLoc: ResourceLocation, isHighlighted: Boolean): MapImage {
        val cacheKey = if (isHighlighted) {
            ResourceLocation.fromNamespaceAndPath(iconLoc.namespace, iconLoc.path + "#highlight")
        } else iconLoc
        return iconCache.computeIfAbsent(cacheKey) {
            // Si surligné, on agrandit un peu l'icône (de 24 à 28 pixels)
            val displaySize = if (isHighlighted) 28 else 24
            // A 16x16 texture region is scaled up to 24 px (1.5x), or to 28 px (1.75x) when
            // highlighted.
            MapImage(iconLoc, 0, 0, 16, 16, 0xFFFFFF, 1.0f)
                .setDisplayWidth(displaySize)
                .setDisplayHeight(displaySize)
                .centerAnchors()
        }
    }

    /**
     * Crée le MarkerOverlay dynamique de JourneyMap pour un monument / piédestal.
     */
    fun createMarkerOverlay(
        structureId: ResourceLocation,
        pos: BlockPos,
        dimension: ResourceKey<Level>,
        metadata: DynamicStructureRegistryService.StructureMetadata,
        pedestalPos: BlockPos? = null,
        isHighlighted: Boolean = false
    ): MarkerOverlay {
        // The exact pedestal position is preferred over the structure position. The tooltip states
        // which of the two is shown.
        val targetPos = pedestalPos ?: pos
        val iconLoc = StructureOverlayManager.LEGENDARY_STAR_ICON

        val mapImage = getOrCreateMapImage(iconLoc, isHighlighted)

        val marker = MarkerOverlay(MOD_ID, targetPos, mapImage).apply {
            setOverlayGroupName(OVERLAY_GROUP_LEGENDARY)
            setDimension(dimension)
            setActiveUIs(Context.UI.Minimap, Context.UI.Fullscreen)
            setMinZoom(2)
            setMaxZoom(16384)
            // Both values sit above the fossil markers' 1450, so plain legendary markers draw over
            // plain fossil sites.
            setDisplayOrder(if (isHighlighted) 1800 else 1600)
            
            val rawPokeName = metadata.targetPokemonName
            // Only the first character is uppercased. For example, "zapdos" becomes "Zapdos", and
            // an empty name stays empty.
            val pokeName = rawPokeName?.let { name ->
                if (name.isNotEmpty()) name.get(0).uppercase() + name.substring(1) else name
            }
            val structName = metadata.displayName
            
            // Étiquette principale de la carte
            val titleText = if (pokeName != null && !structName.contains(pokeName, ignoreCase = true)) {
                "★ $structName ($pokeName)"
            } else {
                "★ $structName"
            }
            // The Pokémon name is appended only when the structure name doesn't already contain
            // it. "Zapdos Shrine" with "Zapdos" stays "★ Zapdos Shrine". An empty name is always
            // contained, so it adds nothing.
            setLabel(titleText)

            // Description détaillée
            val tooltip = StringBuilder()
            tooltip.append("§6★ [Structure Légendaire] §e$structName\n")
            if (pokeName != null) {
                tooltip.append("§dPokémon Légendaire lié : §f$pokeName\n")
            }
            tooltip.append("§7Dimension : §b${dimension.location().path} §8| §7Position : §e[${targetPos.x}, ${targetPos.y}, ${targetPos.z}]\n")
            tooltip.append("§8─────────────────────────\n")
            
            if (pedestalPos != null) {
                tooltip.append("§a✔ Bloc rituel / Autel localisé précisément au centre !\n")
            } else {
                tooltip.append("§7Position : Zone centrale de la structure\n")
            }

            if (isHighlighted) {
                tooltip.append("§6✦ SÉLECTION EN COURS : Structure ciblée par la recherche !\n")
            }

            setTitle(tooltip.toString().trimEnd())
            
            // Style du texte (étiquette de la structure)
            val textColorBase = if (isHighlighted) 0xFFD700 else 0xFFA502  // Or vs Orange
            setTextProperties(
                TextProperties()
                    .setScale(1.1f)
                    .setColor(textColorBase)
                    .setBackgroundColor(0x231A29) // Gris très foncé violacé
                    .setBackgroundOpacity(0.90f)
                    .setFontShadow(true)
                    .setActiveUIs(Context.UI.Minimap, Context.UI.Fullscreen)
            )
        }
        return marker
    }
}
