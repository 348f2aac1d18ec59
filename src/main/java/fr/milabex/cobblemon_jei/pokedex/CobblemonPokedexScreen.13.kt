package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import kotlin.Triple
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen : Screen(Component.empty()) {
    // Clickable Pokemon items inside current right panel tab
    private val rightPanelClickablePokemon = mutableListOf<Triple<IntArray, Species, Boolean>>() // [x, y, w, h], species, isParent

    private var allTracked = listOf<TrackedPokemon>()

    /**
     * Draws the parent and child evolution sections starting at startY and returns the y just
     * below them, so the caller can place content after this tab.
     */
    private fun renderTabEvolutions(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        
        // Hit areas are rebuilt on every draw so clicks only match the rows drawn this time;
        // without this, rows from other species or earlier frames would stay clickable.
        rightPanelClickablePokemon.clear()

        // Section Parents
        guiGraphics.drawString(font, "§e§l1. Forme(s) d'origine§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12
        // Recipes are loaded once and reused by both sections below.
        val allRecipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
        val preEvos = allRecipes.filter { PokemonTrackingManager.isSameSpecies(it.targetSpecies, sp) }
        if (preEvos.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucune pré-évolution (base)§r", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 12
        } else {
            preEvos.forEach { pre ->
                val preSp = pre.sourceSpecies
                val stack = getItemStack(preSp, pre.sourceForm)
                if (!stack.isEmpty) {
                    guiGraphics.renderItem(stack, contentX + 2, y)
                }
                // A form label is shown only for a non-standard form with a non-blank name other
                // than "normal", so "alolan" becomes " (Alolan)" and base forms show nothing.
                val preFormStr = if (pre.sourceForm != preSp.standardForm && pre.sourceForm.name.isNotBlank() && pre.sourceForm.name != "normal") {
                    val c = pre.sourceForm.name.replaceFirstChar { it.titlecase() }
                    " (${c})"
                } else ""
                guiGraphics.drawString(font, "➔ §f§l${preSp.translatedName.string}$preFormStr§r", contentX + 20, y + 4, 0xFFFFFFFF.toInt(), false)
                // The hit box spans the 18-pixel icon row across the content width minus 4; true
                // marks this row as a parent.
                rightPanelClickablePokemon.add(Triple(intArrayOf(contentX + 2, y, contentW - 4, 18), preSp, true))
                y += 18

                // Conditions
                val condLines = font.split(Component.literal("  §e${pre.requirementsSummary}§r"), contentW - 8)
                condLines.forEach { l ->
                    guiGraphics.drawString(font, l, contentX + 2, y, 0xFFE0E0E0.toInt(), false)
                    y += 9
                }

                // Owned count of the required form
                val pokemon = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, preSp) }
                // Only owned instances in the recipe's source form are counted; an untracked
                // species counts as 0.
                val ownedCount = pokemon?.ownedInstances?.count { PokemonTrackerService.isFormMatch(it.pokemon, pre.sourceForm, preSp) } ?: 0
                val resTxt = if (ownedCount > 0) "  §a✔ En stock dans le PC/Équipe ($ownedCount)§r" else "  §c✕ Aucun spécimen valide en réserve§r"
                guiGraphics.drawString(font, resTxt, contentX + 2, y, 0xFFFFFFFF.toInt(), false)
                y += 13
            }
        }
        // Example height for one parent with two condition lines: 12 + 18 + 2×9 + 13 = 61, plus
        // this 4.
        y += 4

        // Section Children
        guiGraphics.drawString(font, "§e§l2. Évolution(s) suivante(s)§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12
        val nextEvos = allRecipes.filter { PokemonTrackingManager.isSameSpecies(it.sourceSpecies, sp) }
        if (nextEvos.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucune évolution suivante (final)§r", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 12
        } else {
            nextEvos.forEach { next ->
                val tgtSp = next.targetSpecies
                val stack = getItemStack(tgtSp, next.targetForm)
                if (!stack.isEmpty) {
                    guiGraphics.renderItem(stack, contentX + 2, y)
                }
                val srcFormReqStr = if (next.sourceForm != sp.standardForm && next.sourceForm.name.isNotBlank() && next.sourceForm.name != "normal") {
                    val c = next.sourceForm.name.replaceFirstChar { it.titlecase() }
                    " [Forme: $c]"
                } else ""
                val tgtFormStr = if (next.targetForm != tgtSp.standardForm && next.targetForm.name.isNotBlank() && next.targetForm.name != "normal") {
                    val c = next.targetForm.name.replaceFirstChar { it.titlecase() }
                    " (${c})"
                } else ""
                guiGraphics.drawString(font, "➔ §f§l${tgtSp.translatedName.string}$tgtFormStr$srcFormReqStr§r", contentX + 20, y + 4, 0xFFFFFFFF.toInt(), false)
                // False marks this row as a child.
                rightPanelClickablePokemon.add(Triple(intArrayOf(contentX + 2, y, contentW - 4, 18), tgtSp, false))
                y += 18

                // Conditions
                val condLines = font.split(Component.literal("  §e${next.requirementsSummary}§r"), contentW - 8)
                condLines.forEach { l ->
                    guiGraphics.drawString(font, l, contentX + 2, y, 0xFFE0E0E0.toInt(), false)
                    y += 9
                }

                // Required form warning and caught status
                val currentTracked = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, sp) }
                val hasReqForm = currentTracked?.ownedInstances?.any { PokemonTrackerService.isFormMatch(it.pokemon, next.sourceForm, sp) } ?: false
                // The warning appears only when the player owns this species but none in the
                // required non-standard form; owning none shows no warning.
                if (!hasReqForm && (currentTracked?.ownedCount ?: 0) > 0 && next.sourceForm != sp.standardForm && next.sourceForm.name.isNotBlank() && next.sourceForm.name != "normal") {
                    val c = next.sourceForm.name.replaceFirstChar { it.titlecase() }
                    guiGraphics.drawString(font, "  §c⚠ Nécessite la forme $c !§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
                    y += 10
                }
                val pokemon = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, tgtSp) }
                val isCaught = pokemon?.isCaught ?: false
                val caughtTxt = if (isCaught) "  §a✔ Déjà enregistré au Pokédex§r" else "  §6✕ Non découvert au Pokédex§r"
                guiGraphics.drawString(font, caughtTxt, contentX + 2, y, 0xFFFFFFFF.toInt(), false)
                y += 13
            }
        }

        // Four pixels of bottom padding are included in the returned y.
        return y + 4
    }

}
