package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.riding.RidingProperties
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen : Screen(Component.empty()) {
    private var selectedForm: FormData? = null

    /**
     * Draws the description tab from startY downward and returns the y just below the last line
     * drawn.
     */
    private fun renderTabDescription(
        guiGraphics: GuiGraphics,
        sp: Species,
        currentTracked: TrackedPokemon,
        contentX: Int,
        startY: Int,
        contentW: Int,
    ): Int {
        var y = startY

        guiGraphics.drawString(font, "§e§lDescription du Pokédex§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        var hasDesc = false
        sp.pokedex.forEach { entry ->
            val text = Component.translatable(entry).string
            // Component.translatable falls back to the key itself when no translation exists, so
            // untranslated entries are skipped along with blank ones.
            if (text.isNotBlank() && text != entry) {
                hasDesc = true
                // Wrap width leaves room for the 4 px indent; each wrapped line advances 9 px.
                val lines = font.split(Component.literal("§7" + text + "§r"), contentW - 6)
                for (l in lines) {
                    guiGraphics.drawString(font, l, contentX + 4, y, 0xFFDDDDDD.toInt(), false)
                    y += 9
                }
                y += 2
            }
        }
        if (!hasDesc) {
            guiGraphics.drawString(font, "§7• Aucune description d'archive.§r", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 11
        }
        y += 4

        guiGraphics.drawString(font, "§e§lMorphologie & Genre§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 11

        // Height & Weight
        val heightStr = "%.1f m".format(sp.height / 10.0)
        // Height and weight are stored in tenths, e.g. height 17 shows "1.7 m" and weight 905
        // shows "90.5 kg".
        val weightStr = "%.1f kg".format(sp.weight / 10.0)
        guiGraphics.drawString(
            font,
            "Taille : §b$heightStr§r · Poids : §b$weightStr§r",
            contentX + 4,
            y,
            0xFFCCCCCC.toInt(),
            false,
        )
        y += 10

        // Gender ratio
        val genderStr = if (sp.maleRatio < 0f) {
            "§7Asexué§r"
        } else {
            // A negative maleRatio marks a genderless species. toInt truncates, so the female
            // share is the remainder to keep the sum at 100: 0.875 gives 87 % and 13 %.
            val mPct = (sp.maleRatio * 100).toInt()
            val fPct = 100 - mPct
            "§b♂ $mPct%§r §8/§r §d♀ $fPct%§r"
        }
        guiGraphics.drawString(font, "Genre : $genderStr", contentX + 4, y, 0xFFCCCCCC.toInt(), false)
        y += 14

        // Breeding & Capture
        guiGraphics.drawString(font, "§e§lReproduction & Capture§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 11

        guiGraphics.drawString(
            font,
            "Taux de capture : §a${sp.catchRate}§r §8/ 255§r",
            contentX + 4,
            y,
            0xFFCCCCCC.toInt(),
            false,
        )
        y += 10

        guiGraphics.drawString(
            font,
            "Bonheur base : §a${sp.baseFriendship}§r · XP base : §6${sp.baseExperienceYield}§r",
            contentX + 4,
            y,
            0xFFCCCCCC.toInt(),
            false,
        )
        y += 10

        val eggsStr = if (sp.eggGroups.isEmpty()) {
            "Aucun"
        } else {
            sp.eggGroups.joinToString { eg -> eg.name }
        }
        guiGraphics.drawString(font, "Œuf : §f$eggsStr§r", contentX + 4, y, 0xFFCCCCCC.toInt(), false)
        y += 10

        guiGraphics.drawString(
            font,
            "Éclosion : §f${sp.eggCycles} cycles§r",
            contentX + 4,
            y,
            0xFFCCCCCC.toInt(),
            false,
        )
        y += 14

        // Traits
        val traits = mutableListOf<String>()
        // The form chosen on screen takes precedence over the species' standard form.
        val activeForm = selectedForm ?: sp.standardForm

        fun ridingAllowed(r: RidingProperties): Boolean =
            r.seats.isNotEmpty() || r.behaviours?.isNotEmpty() == true
        // Any exception while reading riding data counts as not rideable. The form's own riding
        // data is checked first, then the species'.
        val isRideable = runCatching {
            val ownRiding = activeForm.riding?.let { ridingAllowed(it) } == true
            ownRiding || ridingAllowed(sp.riding)
        }.getOrDefault(false)
        if (isRideable) {
            traits.add("§a🏇 Monture chevauchable§r")
        }

        if (activeForm.shoulderMountable || sp.shoulderMountable) {
            traits.add("§b🐾 Portable sur l'épaule§r")
        }

        val isFireImmune = runCatching {
            // A form without its own behaviour falls back to the species behaviour.
            activeForm.behaviour?.fireImmune ?: sp.behaviour.fireImmune
        }.getOrDefault(false)
        if (isFireImmune) {
            traits.add("§6🔥 Immunisé au feu & lave§r")
        }

        val dampensVibrations = runCatching {
            activeForm.behaviour?.dampensVibrations ?: sp.behaviour.dampensVibrations
        }.getOrDefault(false)
        if (dampensVibrations) {
            traits.add("§d🔇 Amortit les vibrations (Sculk)§r")
        }

        val canGmax = runCatching { sp.canGmax() }.getOrDefault(false)
        if (canGmax) {
            traits.add("§e⚡ Forme Gigamax disponible§r")
        }

        // The section header is drawn only when at least one trait applies.
        if (traits.isNotEmpty()) {
            guiGraphics.drawString(font, "§e§lAptitudes & Capacités§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
            y += 11
            traits.forEach { trait ->
                guiGraphics.drawString(font, "• $trait", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                y += 10
            }
            y += 4
        }

        // Ownership (existing instances)
        guiGraphics.drawString(font, "§e§lRéserves du joueur§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 11

        if (currentTracked.ownedCount > 0) {
            // At most four instances are listed; with ownedCount 7, four lines show, then "+3
            // autre(s)...".
            currentTracked.ownedInstances.take(4).forEach { owned ->
                val txt = "• ${owned.location} (Niv. ${owned.level})"
                guiGraphics.drawString(font, txt, contentX + 4, y, 0xFF55FF55.toInt(), false)
                y += 10
            }
            if (currentTracked.ownedCount > 4) {
                guiGraphics.drawString(font, "• +${currentTracked.ownedCount - 4} autre(s)...", contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                y += 10
            }
        } else {
            guiGraphics.drawString(font, "• Aucun dans le PC ou l'équipe", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 10
        }
        y += 4

        return y
    }

}
