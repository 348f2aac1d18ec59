package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.compat.cobbleworkers.CobbleworkersCompat
import fr.milabex.cobblemon_jei.data.CobbleworkersJobDataLoader
import fr.milabex.cobblemon_jei.data.PokemonDropDataLoader
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen : Screen(Component.empty()) {

    /**
     * Returns the next free y below everything drawn, so the caller can place the following
     * content there.
     */
    private fun renderTabStats(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        guiGraphics.drawString(font, "§e§lStatistiques de base§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        val bStats = sp.baseStats
        val statsList = listOf(
            "PV" to (bStats[Stats.HP] ?: 0),
            "Attaque" to (bStats[Stats.ATTACK] ?: 0),
            "Défense" to (bStats[Stats.DEFENCE] ?: 0),
            "Att. Spé" to (bStats[Stats.SPECIAL_ATTACK] ?: 0),
            "Déf. Spé" to (bStats[Stats.SPECIAL_DEFENCE] ?: 0),
            "Vitesse" to (bStats[Stats.SPEED] ?: 0)
        )

        // The total uses the same null-to-zero values as the rows. A stat missing from the map
        // adds 0.
        val bst = statsList.sumOf { it.second }

        statsList.forEach { (name, value) ->
            guiGraphics.drawString(font, name, contentX + 2, y, 0xFFCCCCCC.toInt(), false)

            val valStr = value.toString()
            guiGraphics.drawString(font, valStr, contentX + 48, y, 0xFFFFFFFF.toInt(), false)

            // Dessin d'une barre graphique stylisée
            val barX = contentX + 70
            // The bar is never narrower than 20px. Below a contentW of 94 it stretches past the
            // right edge of the content area.
            val barW = maxOf(20, contentW - 74)
            // The bar is full at 160. For example, 80 fills half of barW, and anything above 160
            // is clamped to a full bar.
            val percent = (value / 160.0).coerceIn(0.0, 1.0)
            val fillW = (percent * barW).toInt()

            val color = when {
                value < 50 -> 0xFFE74C3C.toInt()   // Rouge faible
                value < 80 -> 0xFFE67E22.toInt()   // Orange moyen
                value < 100 -> 0xFFF1C40F.toInt()   // Jaune bon
                value < 130 -> 0xFF2ECC71.toInt()   // Vert excellent
                else -> 0xFF1ABC9C.toInt()   // Bleu/Cyan exceptionnel
            }

            // Fond de la barre
            guiGraphics.fill(barX, y + 2, barX + barW, y + 7, 0xFF20232E.toInt())
            // Remplissage de la barre
            if (fillW > 0) {
                guiGraphics.fill(barX, y + 2, barX + fillW, y + 7, color)
            }
            y += 12
        }

        y += 2
        guiGraphics.drawString(font, "Total (BST) : §e§l$bst§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 16

        // Éléments de rendement en EV
        guiGraphics.drawString(font, "§e§lRendement EV§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        val evs = sp.evYield
        val evParts = mutableListOf<String>()
        // Stats with no entry or a zero yield are left out. If every stat is left out, the "none"
        // line is drawn instead.
        if ((evs[Stats.HP] ?: 0) > 0) evParts.add("+${evs[Stats.HP]} PV")
        if ((evs[Stats.ATTACK] ?: 0) > 0) evParts.add("+${evs[Stats.ATTACK]} Attaque")
        if ((evs[Stats.DEFENCE] ?: 0) > 0) evParts.add("+${evs[Stats.DEFENCE]} Défense")
        if ((evs[Stats.SPECIAL_ATTACK] ?: 0) > 0) evParts.add("+${evs[Stats.SPECIAL_ATTACK]} Att. Spé")
        if ((evs[Stats.SPECIAL_DEFENCE] ?: 0) > 0) evParts.add("+${evs[Stats.SPECIAL_DEFENCE]} Déf. Spé")
        if ((evs[Stats.SPEED] ?: 0) > 0) evParts.add("+${evs[Stats.SPEED]} Vitesse")

        if (evParts.isNotEmpty()) {
            val evStr = evParts.joinToString(", ")
            // The text is indented 4px, so it wraps at contentW - 4 to stay inside the area.
            val lines = font.split(Component.literal("§a$evStr§r"), contentW - 4)
            lines.forEach { l ->
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                y += 10
            }
        } else {
            guiGraphics.drawString(font, "§7• Aucun EV à la défaite§r", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 10
        }

        return y + 6
    }

    private fun renderTabDrops(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        guiGraphics.drawString(font, "§e§lObjets lâchés à la défaite§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 14

        // Any exception while loading or filtering recipes counts as no drops, so the tab shows
        // the empty message instead of failing.
        val recipes = runCatching {
            PokemonDropDataLoader.loadDropRecipes().filter { PokemonTrackingManager.isSameSpecies(it.species, sp) }
        }.getOrDefault(emptyList())

        // Recipes are merged, and entries with the same item and chance are shown once. Only the
        // first entry's counts and evolution tag are kept for each merged pair.
        val drops = recipes
            .flatMap { it.drops }
            .distinctBy { "${it.itemStack.item.descriptionId}:${it.percentage}" }

        if (drops.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucun butin répertorié.§r", contentX + 4, y, 0xFF888888.toInt(), false)
            return y + 14
        }

        drops.forEach { drop ->
            guiGraphics.renderItem(drop.itemStack, contentX + 2, y)
            guiGraphics.renderItemDecorations(font, drop.itemStack, contentX + 2, y)

            val name = truncateString(drop.itemStack.hoverName.string, contentW - 24)
            guiGraphics.drawString(font, name, contentX + 22, y + 1, 0xFFFFFFFF.toInt(), false)

            // Chances of 100 or more show as "100%". Lower ones keep one decimal, so 12.345
            // becomes "12.3%", with the separator set by the default locale.
            val pctStr = if (drop.percentage >= 100.0f) "100%" else "%.1f%%".format(drop.percentage)
            // A fixed count shows as "2", and a range shows as "1-3".
            val qStr = if (drop.minCount == drop.maxCount) drop.minCount.toString() else "${drop.minCount}-${drop.maxCount}"

            val evoTag = if (drop.isEvolutionItem) " §d[Évol.]§r" else ""
            guiGraphics.drawString(font, "§a$pctStr§r · §e${qStr}x§r$evoTag", contentX + 22, y + 10, 0xFFCCCCCC.toInt(), false)

            y += 22
        }
        return y + 4
    }

    private fun renderTabPasture(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        guiGraphics.drawString(font, "§e§lMétiers au Pâturage§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 14

        // The job loader is only called when Cobbleworkers is loaded.
        if (!CobbleworkersCompat.isLoaded()) {
            guiGraphics.drawString(font, "§c✕ Mod Cobbleworkers absent§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
            y += 11
            val lines = font.split(Component.literal("§7Installez Cobbleworkers pour attribuer des tâches de travail dans l'enclos.§r"), contentW - 8)
            lines.forEach { l ->
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                y += 9
            }
            return y + 6
        }

        // A job is kept if any of its eligible entries matches this species.
        val jobs = CobbleworkersJobDataLoader.loadPastureRecipes().filter { recipe ->
            recipe.eligiblePokemon.any { PokemonTrackingManager.isSameSpecies(it.species, sp) }
        }

        if (jobs.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucun métier de travail assignable.§r", contentX + 4, y, 0xFF888888.toInt(), false)
            return y + 14
        }

        jobs.forEach { job ->
            guiGraphics.drawString(font, "§6§l${job.jobTitle.string}§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
            y += 11

            // Continuous jobs show no cooldown value.
            val cadenceStr = if (job.isContinuous) "§aCadence : Continue§r" else "§eCooldown : ${job.cooldownSeconds}s§r"
            guiGraphics.drawString(font, cadenceStr, contentX + 4, y, 0xFFCCCCCC.toInt(), false)
            y += 10

            val descLines = font.split(job.actionDescription, contentW - 8)
            descLines.forEach { l ->
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                y += 9
            }

            // Outputs from every slot are merged and deduplicated by item. Only the first five are
            // drawn, at 18px apart, which makes a 90px row.
            val allOutputs = job.outputs.flatten().distinctBy { it.item.descriptionId }
            if (allOutputs.isNotEmpty()) {
                guiGraphics.drawString(font, "§7Produits :§r", contentX + 4, y, 0xFF888888.toInt(), false)
                y += 10

                var outX = contentX + 4
                allOutputs.take(5).forEach { out ->
                    guiGraphics.renderItem(out, outX, y)
                    guiGraphics.renderItemDecorations(font, out, outX, y)
                    outX += 18
                }
                y += 20
            }

            guiGraphics.fill(contentX + 4, y, contentX + contentW - 4, y + 1, 0xFF282D3C.toInt())
            y += 6
        }
        return y + 4
    }
}
