package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.data.SpawnConditionEvaluator
import fr.milabex.cobblemon_jei.data.SpawnEligibilityStatus
import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

class CobblemonPokedexScreen : Screen(Component.empty()) {

    private var selectedForm: FormData? = null

    /**
     * The tab buttons below draw their own string literals, so editing label does not change the
     * tab text.
     */
    enum class SpawnSubCategory(val label: String, val tooltip: String) {
        NATURAL("🌲 Naturel", "Zones et conditions d'apparition sauvage"),
        POKE_SNACK("🍪 Poké Snack", "Assaisonnements optimaux et recette pour attirer ce Pokémon")
    }
    private var currentSpawnCategory: SpawnSubCategory = SpawnSubCategory.NATURAL

    private var spawnCategoryNaturalBtnRect: IntArray? = null
    private var spawnCategorySnackBtnRect: IntArray? = null
    private var monumentTrackerToggleRect: IntArray? = null
    private var hoveredPokeSnackStack: ItemStack? = null

    /**
     * Draws the spawn tab starting at startY and returns the y just below the drawn content.
     */
    private fun renderTabSpawns(
        guiGraphics: GuiGraphics,
        sp: Species,
        contentX: Int,
        startY: Int,
        contentW: Int,
        mouseX: Int,
        mouseY: Int
    ): Int {
        var y = startY
        // Cleared at the start of every draw so a hover from an earlier frame never lingers. The
        // natural branch below never sets it, so it stays null there.
        hoveredPokeSnackStack = null

        // Sub-category selector tabs
        val tabBtnW = (contentW - 6) / 2
        val tabBtnH = 15
        val naturalX = contentX + 2
        val snackX = naturalX + tabBtnW + 2
        val tabBtnY = y
        // Stored each frame as x, y, width, height, so hit tests use the geometry that was
        // actually drawn.
        spawnCategoryNaturalBtnRect = intArrayOf(naturalX, tabBtnY, tabBtnW, tabBtnH)
        spawnCategorySnackBtnRect = intArrayOf(snackX, tabBtnY, tabBtnW, tabBtnH)

        val isNatActive = currentSpawnCategory == SpawnSubCategory.NATURAL
        val isSnackActive = currentSpawnCategory == SpawnSubCategory.POKE_SNACK
        // All four edges are compared inclusively, so the hover area spans x..x+w and y..y+h.
        val isNatHovered = mouseX >= naturalX && mouseX <= naturalX + tabBtnW && mouseY >= tabBtnY && mouseY <= tabBtnY + tabBtnH
        val isSnackHovered = mouseX >= snackX && mouseX <= snackX + tabBtnW && mouseY >= tabBtnY && mouseY <= tabBtnY + tabBtnH

        val natBg = when {
            // ARGB literals above 0x7FFFFFFF are Long in Kotlin. toInt() keeps the same bits as a
            // negative Int, which is what fill() expects.
            isNatActive -> 0xFF3498DB.toInt()
            isNatHovered -> 0xFF2D3345.toInt()
            else -> 0xFF1D212E.toInt()
        }
        val natBorder = when {
            isNatActive -> 0xFF54A0FF.toInt()
            else -> 0xFF282D3C.toInt()
        }
        guiGraphics.fill(naturalX, tabBtnY, naturalX + tabBtnW, tabBtnY + tabBtnH, natBg)
        // Four 1 px strips for the top, bottom, left and right edges. They must come after the
        // background fill, or it would cover them.
        guiGraphics.fill(naturalX, tabBtnY, naturalX + tabBtnW, tabBtnY + 1, natBorder)
        guiGraphics.fill(naturalX, tabBtnY + tabBtnH - 1, naturalX + tabBtnW, tabBtnY + tabBtnH, natBorder)
        guiGraphics.fill(naturalX, tabBtnY, naturalX + 1, tabBtnY + tabBtnH, natBorder)
        guiGraphics.fill(naturalX + tabBtnW - 1, tabBtnY, naturalX + tabBtnW, tabBtnY + tabBtnH, natBorder)
        guiGraphics.drawCenteredString(
            font, "🌲 Naturel", naturalX + tabBtnW / 2, tabBtnY + 4,
            if (isNatActive) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
        )

        val snackBg = when {
            isSnackActive -> 0xFF3498DB.toInt()
            isSnackHovered -> 0xFF2D3345.toInt()
            else -> 0xFF1D212E.toInt()
        }
        val snackBorder = when {
            isSnackActive -> 0xFF54A0FF.toInt()
            else -> 0xFF282D3C.toInt()
        }
        guiGraphics.fill(snackX, tabBtnY, snackX + tabBtnW, tabBtnY + tabBtnH, snackBg)
        guiGraphics.fill(snackX, tabBtnY, snackX + tabBtnW, tabBtnY + 1, snackBorder)
        guiGraphics.fill(snackX, tabBtnY + tabBtnH - 1, snackX + tabBtnW, tabBtnY + tabBtnH, snackBorder)
        guiGraphics.fill(snackX, tabBtnY, snackX + 1, tabBtnY + tabBtnH, snackBorder)
        guiGraphics.fill(snackX + tabBtnW - 1, tabBtnY, snackX + tabBtnW, tabBtnY + tabBtnH, snackBorder)
        guiGraphics.drawCenteredString(
            font, "🍪 Poké Snack", snackX + tabBtnW / 2, tabBtnY + 4,
            if (isSnackActive) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
        )

        y += tabBtnH + 6

        // The snack view replaces everything below the tabs. Its returned y is passed straight
        // through, so neither the badge nor the spawn list is drawn.
        if (currentSpawnCategory == SpawnSubCategory.POKE_SNACK) {
            return renderTabPokeSnack(guiGraphics, sp, contentX, y, contentW, mouseX, mouseY)
        }

        // Titre standard
        guiGraphics.drawString(font, "§e§lZones d'apparition§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        // Live Status Evaluator Badge
        val mc = Minecraft.getInstance()
        val player: LocalPlayer? = mc.player
        val level: ClientLevel? = mc.level
        // With no form selected, the species' standard form is evaluated.
        val activeForm = selectedForm ?: sp.standardForm
        // Re-evaluated on every frame. player and level are null whenever the client has no world
        // loaded.
        val statusRes = SpawnConditionEvaluator.evaluate(player, level, sp, activeForm)
        
        val badgeX = contentX + 2
        val badgeY = y
        val badgeW = contentW - 8
        val badgeH = 14
        
        val isBadgeHovered = mouseX >= badgeX && mouseX <= badgeX + badgeW && mouseY >= badgeY && mouseY <= badgeY + badgeH
        // This `when` is exhaustive over the enum with no else, so a new status value will not
        // compile until it gets a colour here.
        val badgeBg = when (statusRes.status) {
            // The fill is translucent: alpha 0x44 normally and 0x66 on hover. The outline uses the
            // status colour.
            SpawnEligibilityStatus.AVAILABLE_NOW -> if (isBadgeHovered) 0x662ED573.toInt() else 0x442ED573.toInt()
            SpawnEligibilityStatus.ENVIRONMENT_MATCH -> if (isBadgeHovered) 0x66FFA502.toInt() else 0x44FFA502.toInt()
            SpawnEligibilityStatus.UNAVAILABLE -> if (isBadgeHovered) 0x66FF4757.toInt() else 0x44FF4757.toInt()
        }
        val badgeBorder = statusRes.status.badgeColor
        
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, badgeBg)
        guiGraphics.renderOutline(badgeX, badgeY, badgeW, badgeH, badgeBorder)
        
        val badgeText = "${statusRes.status.icon} ${statusRes.summary.string}"
        guiGraphics.drawString(font, badgeText, badgeX + 4, badgeY + 3, 0xFFFFFFFF.toInt(), false)
        
        // The tooltip appears only when there are reasons to list. A hovered badge with no reasons
        // shows nothing.
        if (isBadgeHovered && statusRes.blockingReasons.isNotEmpty()) {
            val tooltipLines = mutableListOf<Component>()
            tooltipLines.add(Component.literal("§6Conditions manquantes ici :"))
            for (reason in statusRes.blockingReasons) {
                tooltipLines.add(Component.literal("§7 • $reason"))
            }
            guiGraphics.renderComponentTooltip(font, tooltipLines, mouseX, mouseY)
        }
        y += badgeH + 6

        val spawns = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(sp)
        if (spawns.isEmpty()) {
            guiGraphics.drawString(font, "§c✕ N'apparaît pas dans la nature§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
            y += 11

            val lines = font.split(
                Component.literal("§7Ce Pokémon s'obtient uniquement par évolution, œuf, fossile ou échange.§r"),
                contentW - 8
            )
            for (l in lines) {
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                y += 9
            }
            return y + 6
        }

        // Reset before the list, so it is non-null only if a monument entry is drawn this frame.
        // With several monument entries, the last one drawn wins.
        monumentTrackerToggleRect = null

        // Display up to 5 spawn recipes
        for (spawn in spawns.take(5)) {
            if (spawn.isMonumentSpawn) {
                guiGraphics.drawString(font, "§6★ [Monument Légendaire]§r", contentX + 2, y, 0xFFFFD700.toInt(), false)
                y += 10

                val knownMonuments = LegendaryMonumentsCompat.KNOWN_MONUMENTS
                // The table is keyed by the lowercase species name. An unknown species falls back
                // to the generic label.
                val info = knownMonuments[sp.name.lowercase()]
                val structName = info?.structureDisplayName ?: "Sanctuaire d'invocation"
                guiGraphics.drawString(font, "§eStructure : §f$structName§r", contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                y += 9

                // Drops the namespace, turns underscores into spaces and uppercases the first
                // letter, e.g. "minecraft:gold_block" → "Gold block". Without a colon,
                // substringAfter keeps the whole string. The isNotEmpty guard keeps "ns:" from
                // throwing in substring(0, 1).
                val pedestal = spawn.monumentPedestalBlock?.substringAfter(":")?.replace('_', ' ')?.let {
                    if (it.isNotEmpty()) it.substring(0, 1).uppercase() + it.substring(1) else it
                } ?: "Piédestal d'autel"
                guiGraphics.drawString(font, "§7Bloc rituel : §b$pedestal§r", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                y += 9

                // Only the first dimension is shown, and underscores are kept:
                // "minecraft:the_nether" → "The_nether".
                val dimension = spawn.dimensions.firstOrNull()?.substringAfter(":")?.let {
                    if (it.isNotEmpty()) it.substring(0, 1).uppercase() + it.substring(1) else it
                } ?: "Overworld"
                guiGraphics.drawString(font, "§7Dimension : §a$dimension§r", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                y += 9

                // LegendaryMonuments: Tracker Toggle Controls
                val currentMode = StructureOverlayManager.trackingMode
                val badgeX1 = contentX + 4
                val badgeY1 = y
                val badgeW1 = contentW - 12
                val badgeH1 = 14
                val isHovered = mouseX >= badgeX1 && mouseX <= badgeX1 + badgeW1 && mouseY >= badgeY1 && mouseY <= badgeY1 + badgeH1

                // Each tracking mode maps to a background, border and label. Like the status
                // badge, this is exhaustive without else.
                val (badgeBg1, borderCol, modeText) = when (currentMode) {
                    LegendaryMonumentsCompat.MonumentTrackingMode.DISABLED ->
                        Triple(if (isHovered) 0x66FF4757.toInt() else 0x44FF4757.toInt(), 0xFFFF4757.toInt(), "§c⛔ Tracker : Désactivé (Cliquer pour activer)")
                    LegendaryMonumentsCompat.MonumentTrackingMode.MAJOR_ONLY ->
                        Triple(if (isHovered) 0x662ED573.toInt() else 0x442ED573.toInt(), 0xFF2ED573.toInt(), "§a🏛 Tracker : Monuments Majeurs (Actif)")
                    LegendaryMonumentsCompat.MonumentTrackingMode.FOOTPRINTS_ONLY ->
                        Triple(if (isHovered) 0x661E90FF.toInt() else 0x441E90FF.toInt(), 0xFF1E90FF.toInt(), "§b🐾 Tracker : Empreintes Seules (Actif)")
                    LegendaryMonumentsCompat.MonumentTrackingMode.ALL ->
                        Triple(if (isHovered) 0x66FFA502.toInt() else 0x44FFA502.toInt(), 0xFFFFA502.toInt(), "§6🏛+🐾 Tracker : Tout Tracker (Actif)")
                }

                guiGraphics.fill(badgeX1, badgeY1, badgeX1 + badgeW1, badgeY1 + badgeH1, badgeBg1)
                guiGraphics.renderOutline(badgeX1, badgeY1, badgeW1, badgeH1, borderCol)
                guiGraphics.drawString(font, modeText, badgeX1 + 4, badgeY1 + 3, 0xFFFFFFFF.toInt(), false)

                monumentTrackerToggleRect = intArrayOf(badgeX1, badgeY1, badgeW1, badgeH1)
                y += badgeH1 + 4

                // Show if it is active/discovered
                val discovered = StructureOverlayManager.getDiscoveredMonumentForSpecies(sp.name)
                if (discovered != null) {
                    // The pedestal position is preferred, falling back to the structure's own
                    // position.
                    val p = discovered.pedestalPos ?: discovered.pos
                    val sName = discovered.metadata.displayName
                    guiGraphics.drawString(font, "§a✔ $sName à [${p.x}, ${p.y}, ${p.z}]§r", contentX + 4, y, 0xFF2ED573.toInt(), false)
                    y += 9
                    guiGraphics.drawString(font, "§6★ Waypoint actif sur la minimap§r", contentX + 4, y, 0xFFFFD700.toInt(), false)
                    y += 10
                } else {
                    guiGraphics.drawString(font, "§c✗ Non localisé dans ce monde§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
                    y += 9
                    guiGraphics.drawString(font, "§8(Explorez les chunks pour cartographier le monument)§r", contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                    y += 10
                }

                guiGraphics.fill(contentX + 2, y, contentX + contentW - 4, y + 1, 0xFF3D4050.toInt())
                y += 5
                // Monument entries skip the regular rarity, level, condition and biome details.
                continue
            }

            // Bucket matching ignores case. Any unrecognised bucket is shown as common.
            val rarity = when (spawn.bucket.lowercase()) {
                "uncommon" -> "§ePeu commun§r"
                "rare" -> "§6§l★ Rare§r"
                "ultra-rare" -> "§d§l★ Ultra-rare§r"
                else -> "§aCommun§r"
            }

            guiGraphics.drawString(
                font,
                "$rarity §8|§r Niv. §b${spawn.levelMin}-${spawn.levelMax}§r",
                contentX + 2, y, 0xFFFFFFFF.toInt(), false
            )
            y += 10

            // Unlike bucket, these are exact, case-sensitive matches. Any other value reads as
            // "any time" or "any weather".
            val timeStr = when (spawn.timeRange) {
                "day" -> "Jour ☀"
                "night" -> "Nuit 🌙"
                else -> "Tout temps"
            }
            val weatherStr = when (spawn.weather) {
                "clear" -> "Clair ☀"
                "rain" -> "Pluie 🌧"
                "thundering" -> "Orage ⚡"
                else -> "Toute météo"
            }
            guiGraphics.drawString(font, "§7$timeStr · $weatherStr · ${spawn.context}§r", contentX + 4, y, 0xFFCCCCCC.toInt(), false)
            y += 10

            // Y level range
            if (spawn.minY != null || spawn.maxY != null) {
                // Handles one-sided ranges: only minY gives "Y ≥ n", only maxY gives "Y ≤ n".
                val yRangeStr = if (spawn.minY != null && spawn.maxY != null) {
                    "Y: ${spawn.minY} à ${spawn.maxY}"
                } else if (spawn.minY != null) {
                    "Y ≥ ${spawn.minY}"
                } else {
                    "Y ≤ ${spawn.maxY}"
                }
                guiGraphics.drawString(font, "§6Altitude :§r §b$yRangeStr§r", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                y += 9
            }

            // Base blocks
            if (spawn.neededBaseBlocks.isNotEmpty()) {
                // Shows three names and counts the rest: five blocks render as three names plus "
                // (+2)".
                val formattedBases = spawn.neededBaseBlocks.take(3).map { formatBlockOrTagId(it) }
                val suffix = if (spawn.neededBaseBlocks.size > 3) " (+${spawn.neededBaseBlocks.size - 3})" else ""
                val basesStr = "§6Sol :§r §f${formattedBases.joinToString(", ")}$suffix§r"
                val baseLines = font.split(Component.literal(basesStr), contentW - 8)
                for (l in baseLines) {
                    guiGraphics.drawString(font, l, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            // Nearby blocks
            if (spawn.neededNearbyBlocks.isNotEmpty()) {
                val formattedNearby = spawn.neededNearbyBlocks.take(3).map { formatBlockOrTagId(it) }
                val suffix = if (spawn.neededNearbyBlocks.size > 3) " (+${spawn.neededNearbyBlocks.size - 3})" else ""
                val nearbyStr = "§6Proche :§r §b${formattedNearby.joinToString(", ")}$suffix§r"
                val nearbyLines = font.split(Component.literal(nearbyStr), contentW - 8)
                for (l in nearbyLines) {
                    guiGraphics.drawString(font, l, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            // Environment conditions
            val envBadges = mutableListOf<String>()
            // Tri-state: null means no sky requirement, so no badge is added.
            if (spawn.canSeeSky == true) {
                envBadges.add("§b☀ Ciel ouvert§r")
            } else if (spawn.canSeeSky == false) {
                envBadges.add("§7⛏ En sous-sol / abri§r")
            }
            if (spawn.isSlimeChunk == true) {
                envBadges.add("§a🧪 Chunk Slime§r")
            }
            // A missing bound shows the light-level extreme instead: 0 for min, 15 for max. Only
            // maxSkyLight = 7 gives "0-7".
            if (spawn.minSkyLight != null || spawn.maxSkyLight != null) {
                val minSky = spawn.minSkyLight ?: 0
                envBadges.add("§eLumière: $minSky-${spawn.maxSkyLight ?: 15}§r")
            }
            if (spawn.minLight != null || spawn.maxLight != null) {
                val minLight = spawn.minLight ?: 0
                envBadges.add("§cLumière bloc: $minLight-${spawn.maxLight ?: 15}§r")
            }
            if (envBadges.isNotEmpty()) {
                val envStr = envBadges.joinToString(" · ")
                val envLines = font.split(Component.literal(envStr), contentW - 8)
                for (l in envLines) {
                    guiGraphics.drawString(font, l, contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                    y += 9
                }
            }

            // Structures
            if (spawn.structures.isNotEmpty()) {
                // Structures are capped at two names rather than three.
                val formattedStructures = spawn.structures.take(2).map { formatBlockOrTagId(it) }
                val suffix = if (spawn.structures.size > 2) " (+${spawn.structures.size - 2})" else ""
                val structsStr = "§d🏛 Structure :§r §f${formattedStructures.joinToString(", ")}$suffix§r"
                val structLines = font.split(Component.literal(structsStr), contentW - 8)
                for (sl in structLines) {
                    guiGraphics.drawString(font, sl, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            // Moon phase / fishing
            val extraList = mutableListOf<String>()
            if (spawn.moonPhase != null) {
                // Uses Minecraft's phase numbering, where 0 is full moon and 4 is new moon. Other
                // phases are shown by number.
                val moonName = when (spawn.moonPhase) {
                    0 -> "Pleine lune"
                    4 -> "Nouvelle lune"
                    else -> "Phase ${spawn.moonPhase}"
                }
                extraList.add("§d🌙 $moonName§r")
            }
            // The fishing text contains only the parts present, in the order rod, lure, bait. Rod
            // ids get underscores replaced; bait ids only lose their namespace.
            if (spawn.minLureLevel != null || spawn.rodType != null || spawn.bait != null) {
                val rodStrs = mutableListOf<String>()
                spawn.rodType?.let { rodStrs.add(it.substringAfter(":").replace("_", " ")) }
                spawn.minLureLevel?.let { rodStrs.add("Leurre $it+") }
                spawn.bait?.let { rodStrs.add("Appât: ${it.substringAfter(":")}") }
                extraList.add("§9🎣 ${rodStrs.joinToString(", ")}§r")
            }
            if (extraList.isNotEmpty()) {
                // Drawn on a single line, without the font.split wrapping used by the other rows.
                guiGraphics.drawString(font, extraList.joinToString(" · "), contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                y += 9
            }

            // Biomes
            if (spawn.biomes.isNotEmpty()) {
                // Same namespace stripping as for blocks, but the first letter is titlecased:
                // "minecraft:dark_forest" → "Dark forest".
                val formattedBiomes = spawn.biomes.take(3).map { biome ->
                    val b = biome.substringAfter(":").replace("_", " ").let { str ->
                        if (str.isNotEmpty()) str[0].titlecase() + str.substring(1) else str
                    }
                    b
                }
                val suffix = if (spawn.biomes.size > 3) " (+${spawn.biomes.size - 3})" else ""
                val biomeStr = "§7Biomes :§r §e${formattedBiomes.joinToString(", ")}$suffix§r"
                val biomeLines = font.split(Component.literal(biomeStr), contentW - 8)
                for (bl in biomeLines) {
                    guiGraphics.drawString(font, bl, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                    y += 9
                }
            }

            // Separator
            guiGraphics.fill(contentX + 4, y, contentX + contentW - 4, y + 1, 0xFF282D3C.toInt())
            y += 5
        }

        // The next free y plus 4 px of bottom padding.
        return y + 4
    }

}
