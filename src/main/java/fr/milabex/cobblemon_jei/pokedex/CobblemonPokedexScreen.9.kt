package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import fr.milabex.cobblemon_jei.journeymap.CobblemonOverlayManager
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen : Screen(Component.empty()) {

    private var selectedForm: FormData? = null
    private var globalShinyForms = false  // true = montrer toutes les formes en shiny

    // Header toggle buttons
    private var shinyHeaderButtonRect: IntArray? = null
    private var zoomHeaderButtonRect:  IntArray? = null

    // Forms tab rects (rebuilt each render)
    private val shinyCardButtonRects: MutableList<Pair<IntArray, FormData>> = mutableListOf()
    private val zoomCardButtonRects:  MutableList<Pair<IntArray, FormData>> = mutableListOf()
    private val selectCardButtonRects: MutableList<Pair<IntArray, FormData>> = mutableListOf()
    private var hoveredZoomCardForm: FormData? = null

    // ------------------------------------------------------------------ //
    // Variantes
    // ------------------------------------------------------------------ //
    private fun renderTabForms(g: GuiGraphics, sp: Species, currentTracked: TrackedPokemon?, cx: Int, startY: Int, contentW: Int, mx: Int, my: Int): Int {
        var y = startY
        // These lists drive click handling, so they are cleared and rebuilt on every render.
        // Otherwise stale rects from earlier frames or other species would still be hit-tested.
        shinyCardButtonRects.clear(); zoomCardButtonRects.clear(); selectCardButtonRects.clear()
        hoveredZoomCardForm = null
        val forms = getSpeciesForms(sp)
        g.drawString(font, "§e§lVariantes (${forms.size})§r", cx + 2, y + 1, -1, false)

        // Toggle "Toutes les formes en shiny" comme bouton dans l'en-tête
        val hBtnW = 46; val hBtnH = 12
        val hBtnX = cx + contentW - hBtnW; val hBtnY = y - 1
        shinyHeaderButtonRect = intArrayOf(hBtnX, hBtnY, hBtnW, hBtnH)
        val zBtnW = 44; val zBtnH = 12
        // The zoom button sits left of the shiny button with a 4px gap. With cx = 10 and contentW
        // = 200, shiny starts at x = 164 and zoom at x = 116.
        val zBtnX = hBtnX - zBtnW - 4; val zBtnY = y - 1
        zoomHeaderButtonRect = intArrayOf(zBtnX, zBtnY, zBtnW, zBtnH)
        // Inclusive ranges make the hover area one pixel wider and taller than the filled box,
        // because fill excludes its end coordinates.
        val zHov = mx in zBtnX..(zBtnX + zBtnW) && my in zBtnY..(zBtnY + zBtnH)
        val (zbgc, zbrd) = if (zHov) 0xFF353C4D.toInt() to 0xFF54A0FF.toInt() else 0xFF1D212E.toInt() to 0xFF3D465E.toInt()
        g.fill(zBtnX, zBtnY, zBtnX + zBtnW, zBtnY + zBtnH, zbgc)
        g.fill(zBtnX, zBtnY, zBtnX + zBtnW, zBtnY + 1, zbrd); g.fill(zBtnX, zBtnY + zBtnH - 1, zBtnX + zBtnW, zBtnY + zBtnH, zbrd)
        g.fill(zBtnX, zBtnY, zBtnX + 1, zBtnY + zBtnH, zbrd); g.fill(zBtnX + zBtnW - 1, zBtnY, zBtnX + zBtnW, zBtnY + zBtnH, zbrd)
        g.drawCenteredString(font, "§b🔍 Zoom§r", zBtnX + zBtnW / 2, zBtnY + 2, -1)

        val hHov = mx in hBtnX..(hBtnX + hBtnW) && my in hBtnY..(hBtnY + hBtnH)
        val hbgc = if (globalShinyForms) {
            if (hHov) 0xFFD4AC0D.toInt() else 0xFFB7950B.toInt()
        } else {
            if (hHov) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        }
        val hbrd = if (globalShinyForms) 0xFFF1C40F.toInt() else 0xFF3D465E.toInt()
        val btnTxt = if (globalShinyForms) "§6★ Shiny§r" else "§7☆ Shiny§r"
        g.fill(hBtnX, hBtnY, hBtnX + hBtnW, hBtnY + hBtnH, hbgc)
        g.fill(hBtnX, hBtnY, hBtnX + hBtnW, hBtnY + 1, hbrd); g.fill(hBtnX, hBtnY + hBtnH - 1, hBtnX + hBtnW, hBtnY + hBtnH, hbrd)
        g.fill(hBtnX, hBtnY, hBtnX + 1, hBtnY + hBtnH, hbrd); g.fill(hBtnX + hBtnW - 1, hBtnY, hBtnX + hBtnW, hBtnY + hBtnH, hbrd)
        g.drawCenteredString(font, btnTxt, hBtnX + hBtnW / 2, hBtnY + 2, -1)
        y += 15

        // Recipes are loaded once per call and then filtered separately for each card.
        val recipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
        val cardH = 52
        for (form in forms) {
            // With no form selected, the standard form's card is the one highlighted.
            val activeForm = selectedForm ?: sp.standardForm
            val isSelectedForm = (form == activeForm)
            val formTitle = getFormDisplayName(form, sp)
            val isShiny = isFormShiny(form)
            val cardY = y

            val cardBg = when {
                isSelectedForm && isShiny -> 0xFF2A2414.toInt()
                isSelectedForm            -> 0xFF1C2433.toInt()
                isShiny                   -> 0xFF1A1812.toInt()
                else                      -> 0xFF151922.toInt()
            }
            val cardBorder = when {
                isSelectedForm && isShiny -> 0xFFF1C40F.toInt()
                isSelectedForm            -> 0xFF54A0FF.toInt()
                isShiny                   -> 0xFF8E6E1A.toInt()
                else                      -> 0xFF282D3C.toInt()
            }
            g.fill(cx, cardY, cx + contentW, cardY + cardH, cardBg)
            g.fill(cx, cardY, cx + contentW, cardY + 1, cardBorder); g.fill(cx, cardY + cardH - 1, cx + contentW, cardY + cardH, cardBorder)
            g.fill(cx, cardY, cx + 1, cardY + cardH, cardBorder); g.fill(cx + contentW - 1, cardY, cx + contentW, cardY + cardH, cardBorder)

            // Colonne sprite
            val iconX = cx + 3; val iconY = cardY + 3
            // The sprite column spans the card height minus a 3px margin top and bottom, 46px for
            // cardH = 52. The whole column is the per-form shiny click target.
            val colW = 26; val colH = cardH - 6
            // Enregistrer le rect de la colonne sprite pour le clic shiny individuel
            shinyCardButtonRects.add(intArrayOf(iconX, iconY, colW, colH) to form)
            val colHov = mx in iconX..(iconX + colW) && my in iconY..(iconY + colH)
            val colBg  = if (colHov) 0xFF222838.toInt() else 0xFF10121A.toInt()
            val colBrd = if (colHov) 0xFF54A0FF.toInt() else 0xFF1E2330.toInt()
            g.fill(iconX, iconY, iconX + colW, iconY + colH, colBg)
            g.fill(iconX, iconY, iconX + colW, iconY + 1, colBrd); g.fill(iconX, iconY + colH - 1, iconX + colW, iconY + colH, colBrd)
            g.fill(iconX, iconY, iconX + 1, iconY + colH, colBrd); g.fill(iconX + colW - 1, iconY, iconX + colW, iconY + colH, colBrd)
            val st = getItemStack(sp, form, isShiny)
            if (!st.isEmpty) g.renderItem(st, iconX + 5, iconY + 5)
            // Badge shiny sous l'icône
            val shinyBtnTxt = if (isShiny) "§e★§r" else "§8☆§r"
            // The badge is drawn below the 16px item rendered at iconY + 5.
            g.drawCenteredString(font, shinyBtnTxt, iconX + colW / 2, iconY + 28, -1)

            // Zone de clic du corps de la carte
            selectCardButtonRects.add(intArrayOf(cx + colW + 4, cardY, contentW - colW - 22, cardH) to form)
            // Icône zoom en haut à droite — coin sup. droit
            val zoomX = cx + contentW - 16; val zoomY = cardY + 3
            zoomCardButtonRects.add(intArrayOf(zoomX, zoomY, 13, 12) to form)
            val zHov = mx in zoomX..(zoomX + 13) && my in zoomY..(zoomY + 12)
            if (zHov) hoveredZoomCardForm = form
            val zCol = if (zHov) 0xFF54A0FF.toInt() else 0xFF888888.toInt()
            g.drawString(font, "🔍", zoomX, zoomY + 1, zCol, false)            // Titre de la forme
            val titleX = cx + colW + 6
            val titleColor = if (isShiny) "§6★ §f§l" else "§f§l"
            g.drawString(font, titleColor + formTitle + "§r", titleX, cardY + 5, -1, false)

            // Status par forme
            val status = getFormStatusInfo(sp, form, isShiny, currentTracked)
            g.drawString(font, status.text, titleX, cardY + 16, status.color, false)

            // Types de la forme
            var tx = titleX
            val primC   = CobblemonOverlayManager.getElementColor(form.primaryType.name)
            val primN   = form.primaryType.displayName.string.uppercase()
            // Each type chip is the text width plus 2px padding on each side. The secondary chip
            // starts 3px after the primary one.
            val primW   = font.width(primN) + 4
            g.fill(tx, cardY + 27, tx + primW, cardY + 36, primC)
            g.drawString(font, primN, tx + 2, cardY + 28, -1, true)
            tx += primW + 3
            form.secondaryType?.let { sec ->
                val secC = CobblemonOverlayManager.getElementColor(sec.name)
                val secN = sec.displayName.string.uppercase()
                val secW = font.width(secN) + 4
                g.fill(tx, cardY + 27, tx + secW, cardY + 36, secC)
                g.drawString(font, secN, tx + 2, cardY + 28, -1, true)
            }

            // Évolutions propres à cette forme
            val isCurrentStandard = form == sp.standardForm || form.name.isBlank() || form.name.equals("normal", ignoreCase = true)
            val formEvos = recipes.filter { r ->
                PokemonTrackingManager.isSameSpecies(r.sourceSpecies, sp) &&
                        if (isCurrentStandard) {
                            r.sourceForm == r.sourceSpecies.standardForm || r.sourceForm.name.isBlank() || r.sourceForm.name.equals("normal", ignoreCase = true)
                        } else {
                            // For a non-standard form, a recipe matches only on a case-insensitive
                            // name match. A blank source form name never matches.
                            !r.sourceForm.name.isBlank() && r.sourceForm.name.equals(form.name, ignoreCase = true)
                        }
            }
            val evoText = if (formEvos.isNotEmpty()) {
                // distinct() lists a target once even when several recipes lead to it.
                val targets = formEvos.map { it.targetSpecies.translatedName.string }.distinct()
                "§7Évolue en : §e${targets.joinToString(", ")}§r"
            } else if (forms.size > 1) {
                "§8✕ Pas d'évolution (cette forme)§r"
            } else {
                "§8• Aucune évolution connue§r"
            }
            g.drawString(font, evoText, titleX, cardY + 39, 0xFFCCCCCC.toInt(), false)

            // Each card takes 52px plus a 4px gap, so the returned y is where the next section can
            // start.
            y += cardH + 4
        }
        return y + 2
    }

    // ------------------------------------------------------------------ //
    // Talents
    // ------------------------------------------------------------------ //
    private fun renderTabAbilities(g: GuiGraphics, sp: Species, cx: Int, startY: Int, contentW: Int): Int {
        var y = startY
        g.drawString(font, "§e§lTalents & Capacités§r", cx + 2, y, -1, false)
        y += 12
        val abilities = sp.standardForm.abilities
        if (abilities.isEmpty()) {
            // When there are no abilities, the returned height still covers the placeholder line.
            g.drawString(font, "§7• Aucun talent enregistré§r", cx + 4, y, 0xFF888888.toInt(), false); return y + 14
        }
        for (pot in abilities) {
            val t        = pot.template
            // An ability is tagged hidden if it is a HiddenAbility or has the LOWEST priority.
            val isHidden = pot is HiddenAbility || pot.priority == Priority.LOWEST
            val tag      = if (isHidden) "§d[Caché]§r" else "§b[Normal]§r"
            val rawName  = t.displayName.ifBlank { t.name }
            val nameComp = Component.translatable(rawName)
            // If translation returns the key unchanged, no translation exists, and the raw name is
            // shown with its first letter capitalized.
            val name     = if (nameComp.string.isNotBlank() && nameComp.string != rawName) nameComp.string
                           else rawName.replaceFirstChar { it.titlecase() }
            g.drawString(font, "$tag §f§l$name§r", cx + 2, y, -1, false); y += 11
            val rawDesc  = t.description
            if (rawDesc.isNotBlank()) {
                val descComp = Component.translatable(rawDesc)
                // A description is shown only when its key translates. An untranslated key is
                // never displayed.
                val desc = if (descComp.string.isNotBlank() && descComp.string != rawDesc) descComp.string else ""
                if (desc.isNotBlank()) {
                    // Text wraps at contentW - 8 to account for the 4px indent, and each wrapped
                    // line advances y by 9.
                    for (line in font.split(Component.literal(desc), contentW - 8)) { g.drawString(font, line, cx + 4, y, 0xFFAAAAAA.toInt(), false); y += 9 }
                }
            }
            y += 6
        }
        return y + 4
    }

}
