package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.data.HowToCreate
import fr.milabex.cobblemon_jei.data.PokemonPokeSnackResolver
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

class CobblemonPokedexScreen : Screen {
    /**
     * Each entry holds a clickable rectangle (x, y, w, h), the species it shows, and a flag.
     */
    private val rightPanelClickablePokemon = mutableListOf<Triple<IntArray, Species, Boolean>>()
    /**
     * The item under the cursor in this tab, or null if the cursor is over none.
     */
    private var hoveredPokeSnackStack: ItemStack? = null

    private var selectedForm: FormData? = null

    // Draws the Poke Snack tab (wild spawn status, base recipe pot, seasoning cards, tips box) and returns the next y.
    private fun renderTabPokeSnack(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int, mouseX: Int, mouseY: Int): Int {
        var y = startY
        // Cleared at the start of each draw so an item hovered last frame is not kept; the last
        // matching hover check below wins.
        hoveredPokeSnackStack = null

        // Falls back to the species' standard form when no form is selected.
        val form = selectedForm ?: sp.standardForm
        val advice = PokemonPokeSnackResolver.resolvePokeSnack(sp, form)

        guiGraphics.drawString(font, "§e§lPoké Snack Dédié§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        if (advice.hasWildSpawns) {
            // Any rarity string not matched here, including null, shows the common badge.
            val rarityBadge = when (advice.baseRarity) {
                "uncommon" -> "§ePeu commun§r"
                "rare" -> "§6§l★ Rare§r"
                "ultra-rare" -> "§d§l★ Ultra-rare§r"
                else -> "§aCommun§r"
            }
            guiGraphics.drawString(font, "§7Cible sauvage : §r$rarityBadge", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
            y += 11
        } else {
            guiGraphics.drawString(font, "§c✕ N'apparaît pas à l'état sauvage§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
            y += 10

            // Show pre-evolution shortcut
            val preSp = advice.fallbackPreEvolution
            if (preSp != null) {
                val evoCardH = 20
                val evoCardW = contentW - 8
                val evoCardX = contentX + 4

                val isEvoHovered = mouseX in evoCardX..(evoCardX + evoCardW) && mouseY in y..(y + evoCardH)
                guiGraphics.fill(evoCardX, y, evoCardX + evoCardW, y + evoCardH, if (isEvoHovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt())
                // These four 1px fills draw the top, bottom, left and right border over the card
                // background.
                guiGraphics.fill(evoCardX, y, evoCardX + evoCardW, y + 1, 0xFF54A0FF.toInt())
                guiGraphics.fill(evoCardX, y + evoCardH - 1, evoCardX + evoCardW, y + evoCardH, 0xFF54A0FF.toInt())
                guiGraphics.fill(evoCardX, y, evoCardX + 1, y + evoCardH, 0xFF54A0FF.toInt())
                guiGraphics.fill(evoCardX + evoCardW - 1, y, evoCardX + evoCardW, y + evoCardH, 0xFF54A0FF.toInt())

                val preStack = PokemonItem.from(preSp.create())
                guiGraphics.renderItem(preStack, evoCardX + 3, y + 2)
                guiGraphics.drawString(font, "§b➜ ${preSp.name}§r §7(Cliquer pour afficher)§r", evoCardX + 22, y + 6, 0xFFFFFFFF.toInt(), false)

                // The hit box is stored as x, y, width, height, the same rectangle the card was
                // drawn in. It is added every time this tab is drawn.
                rightPanelClickablePokemon.add(Triple(intArrayOf(evoCardX, y, evoCardW, evoCardH), preSp, false))
                y += evoCardH + 4
            }
        }

        // Wrapped to contentW - 8 to match the 4px inset on each side. Each wrapped line is 9px
        // tall.
        val explLines = font.split(Component.literal("§7${advice.explanationSummary}§r"), contentW - 8)
        for (l in explLines) {
            guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
            y += 9
        }
        y += 4

        // Base Recipe Box
        val potBoxH = 36
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + potBoxH, 0xFF181B24.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + 1, 0xFF282D3C.toInt())
        guiGraphics.fill(contentX + 2, y + potBoxH - 1, contentX + contentW - 2, y + potBoxH, 0xFF282D3C.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + 3, y + potBoxH, 0xFF282D3C.toInt())
        guiGraphics.fill(contentX + contentW - 3, y, contentX + contentW - 2, y + potBoxH, 0xFF282D3C.toInt())

        guiGraphics.drawString(font, "§6🥘 Recette de Base (Chaudron)§r", contentX + 6, y + 3, 0xFFFFAA00.toInt(), false)

        // Icons are 16px wide with a 4px gap, so each step is 20px. With three ingredients the
        // label starts at contentX + 70.
        var itemX = contentX + 6
        for (ing in advice.potBaseIngredients) {
            guiGraphics.renderItem(ing, itemX, y + 15)
            guiGraphics.renderItemDecorations(font, ing, itemX, y + 15)
            // The hover area is the 16x16 icon drawn at y + 15.
            if (mouseX in itemX..(itemX + 16) && mouseY in (y + 15)..(y + 31)) {
                hoveredPokeSnackStack = ing
            }
            itemX += 20
        }
        guiGraphics.drawString(font, "§7+ 3 Assaisonnements :§r", itemX + 4, y + 19, 0xFF888888.toInt(), false)
        y += potBoxH + 6

        // Recommendations Title
        guiGraphics.drawString(font, "§e§l3 Meilleurs Assaisonnements§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        for (rec in advice.seasonings) {
            val cardX = contentX + 2
            val cardW = contentW - 4

            guiGraphics.fill(cardX, y, cardX + cardW, y + 1, 0xFF282D3C.toInt())
            y += 4

            guiGraphics.renderItem(rec.itemStack, cardX + 4, y)
            guiGraphics.renderItemDecorations(font, rec.itemStack, cardX + 4, y)

            if (mouseX in (cardX + 4)..(cardX + 20) && mouseY in y..(y + 16)) {
                hoveredPokeSnackStack = rec.itemStack
            }

            guiGraphics.drawString(font, "§6Slot ${rec.slotNumber} : §f${rec.itemStack.hoverName.string}§r", cardX + 24, y + 1, 0xFFFFFFFF.toInt(), false)

            val roleLines = font.split(Component.literal("§b${rec.roleDescription}§r"), cardW - 26)
            var ry = y + 11
            for (rl in roleLines) {
                guiGraphics.drawString(font, rl, cardX + 24, ry, 0xFFE0E0E0.toInt(), false)
                ry += 9
            }

            // Keeps each card at least 20px tall so the 16px icon fits even with a short role
            // text. One role line gives ry = y + 20, so y becomes y + 22; no lines gives y + 20.
            y = maxOf(y + 20, ry + 2)

            // How to create
            when (val create = rec.howToCreate) {
                is HowToCreate.Crafting -> {
                    guiGraphics.drawString(font, "§a🔨 Fabrication :§r §f${create.recipeDescription}§r", cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 10
                }
                is HowToCreate.BerryMutation -> {
                    guiGraphics.drawString(font, "§e🧬 Mutation :§r §f${create.description}§r", cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 10

                    val mutY = y
                    guiGraphics.renderItem(create.parent1, cardX + 8, mutY)
                    guiGraphics.renderItemDecorations(font, create.parent1, cardX + 8, mutY)
                    if (mouseX in (cardX + 8)..(cardX + 24) && mouseY in mutY..(mutY + 16)) {
                        hoveredPokeSnackStack = create.parent1
                    }

                    guiGraphics.drawString(font, "§7+§r", cardX + 28, mutY + 4, 0xFFFFFFFF.toInt(), false)

                    guiGraphics.renderItem(create.parent2, cardX + 38, mutY)
                    guiGraphics.renderItemDecorations(font, create.parent2, cardX + 38, mutY)
                    if (mouseX in (cardX + 38)..(cardX + 54) && mouseY in mutY..(mutY + 16)) {
                        hoveredPokeSnackStack = create.parent2
                    }

                    guiGraphics.drawString(font, "§7➜§r", cardX + 58, mutY + 4, 0xFFFFFFFF.toInt(), false)

                    guiGraphics.renderItem(rec.itemStack, cardX + 70, mutY)
                    guiGraphics.renderItemDecorations(font, rec.itemStack, cardX + 70, mutY)
                    if (mouseX in (cardX + 70)..(cardX + 86) && mouseY in mutY..(mutY + 16)) {
                        hoveredPokeSnackStack = rec.itemStack
                    }

                    // Moves past the 16px mutation icon row plus 3px of padding.
                    y += 19
                }
                is HowToCreate.NonCraftable -> {
                    guiGraphics.drawString(font, "§7🔨 Fabrication :§r §8${create.reason}§r", cardX + 6, y, 0xFFAAAAAA.toInt(), false)
                    y += 10
                }
            }

            // Where to find
            val where = rec.whereToFind
            if (where.naturalBiomes.isNotEmpty()) {
                // Only the first four biomes are listed. Wrapping to cardW - 12 matches the 6px
                // inset on both sides.
                val bText = "§2🌲 Biomes sauvages :§r §e${where.naturalBiomes.take(4).joinToString(", ")}§r"
                val bLines = font.split(Component.literal(bText), cardW - 12)
                for (bl in bLines) {
                    guiGraphics.drawString(font, bl, cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }
            if (where.mobDrops.isNotEmpty()) {
                // dropChance is a fraction; toInt() truncates, so 0.125 shows as 12%.
                val dText = "§d⚔ Butin Pokémon :§r §f${where.mobDrops.joinToString(", ") { "${it.mobName} (${(it.dropChance * 100).toInt()}%)" }}§r"
                val dLines = font.split(Component.literal(dText), cardW - 12)
                for (dl in dLines) {
                    guiGraphics.drawString(font, dl, cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }
            if (where.specialLocations.isNotEmpty()) {
                // Only the first three locations are listed, so the line stays short.
                val sText = "§6🏛 Coffres :§r §f${where.specialLocations.take(3).joinToString(", ")}§r"
                val sLines = font.split(Component.literal(sText), cardW - 12)
                for (sl in sLines) {
                    guiGraphics.drawString(font, sl, cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            y += 5
        }

        // Pro Tips
        val tipsH = 46
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + tipsH, 0xFF141720.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + 1, 0xFF2D3345.toInt())
        guiGraphics.fill(contentX + 2, y + tipsH - 1, contentX + contentW - 2, y + tipsH, 0xFF2D3345.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + 3, y + tipsH, 0xFF2D3345.toInt())
        guiGraphics.fill(contentX + contentW - 3, y, contentX + contentW - 2, y + tipsH, 0xFF2D3345.toInt())

        guiGraphics.drawString(font, "§e💡 Bon à savoir :§r", contentX + 6, y + 3, 0xFFFFFF55.toInt(), false)
        guiGraphics.drawString(font, "§7• Rayon d'action : 8 blocs autour du snack.§r", contentX + 6, y + 13, 0xFFCCCCCC.toInt(), false)
        guiGraphics.drawString(font, "§7• Durabilité : 9 bouchées (1 spawn / bouchée).§r", contentX + 6, y + 23, 0xFFCCCCCC.toInt(), false)
        guiGraphics.drawString(font, "§7• Les baies de type cumulent jusqu'à ×100 !§r", contentX + 6, y + 33, 0xFFCCCCCC.toInt(), false)
        y += tipsH + 6

        // Adds 4px of margin below the tips box, on top of the 6px already added.
        return y + 4
    }

    /**
     * Turns an id such as "#minecraft:oak_logs" into "Oak Logs". Only one leading '#' and the text
     * up to the first ':' are dropped. An id with no ':' is kept whole.
     */
    private fun formatBlockOrTagId(id: String): String {
        val clean = id.removePrefix("#").substringAfter(":")
        return clean.replace("_", " ").split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { char -> char.uppercase() }
        }
    }

}
