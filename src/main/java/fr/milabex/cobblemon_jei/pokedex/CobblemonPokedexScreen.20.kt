package fr.milabex.cobblemon_jei.pokedex

import fr.milabex.cobblemon_jei.application.expedition.ExpeditionSuggestionEngine
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionSuggestion
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.journeymap.ExpeditionMapOverlay
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents

class CobblemonPokedexScreen : Screen(Component.empty()) {

    private lateinit var searchBox: EditBox

    private var isTrackerModalOpen = false

    // ── Générateur d'Expéditions de Capture (Companion / Boussole) ──────────
    private var isExpeditionModalOpen = false
    private var isExpeditionLoading = false
    private var expeditionScrollOffset = 0.0
    private var expeditionMaxScroll = 0.0
    private var expeditionSuggestions: List<ExpeditionSuggestion> = emptyList()

    /** Modale de détail des cibles d'une suggestion */
    private var isTargetsDetailModalOpen = false
    private var targetsDetailTitle: String = ""
    private var targetsDetailSubtitle: String = ""
    private var targetsDetailList: List<PokemonTarget> = emptyList()
    private var targetsDetailScrollOffset = 0.0

    private var isFilterModalOpen = false

    private val cardGap = 0
    
    /**
     * Draws the expedition modal over the screen. It shows a loading state, an empty state, or up
     * to five scrollable suggestion cards.
     */
    private fun renderExpeditionModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isExpeditionModalOpen) return

        val poseStack = guiGraphics.pose()
        // Flush batched draws before lifting the z-level so that everything already drawn lies
        // below the modal. The z of 400 places the backdrop and cards above the rest of the
        // screen. The matching popPose is at the end of this method.
        guiGraphics.flush()
        poseStack.pushPose()
        poseStack.translate(0f, 0f, 400f)

        guiGraphics.fill(0, 0, width, height, 0xD0080A10.toInt()) // Overlay backdrop

        val bounds = getExpeditionModalBounds()
        val mx = bounds[0]
        val my = bounds[1]
        val mw = bounds[2]
        val mh = bounds[3]

        guiGraphics.fill(mx, my, mx + mw, my + mh, 0xFF141724.toInt())
        guiGraphics.fill(mx - 1, my - 1, mx + mw + 1, my, 0xFF353D52.toInt())
        guiGraphics.fill(mx - 1, my + mh, mx + mw + 1, my + mh + 1, 0xFF353D52.toInt())
        guiGraphics.fill(mx - 1, my, mx, my + mh, 0xFF353D52.toInt())
        guiGraphics.fill(mx + mw, my, mx + mw + 1, my + mh, 0xFF353D52.toInt())

        guiGraphics.fill(mx, my, mx + mw, my + 22, 0xFF1B2030.toInt())
        guiGraphics.fill(mx, my + 21, mx + mw, my + 22, 0xFF2B334C.toInt())
        val titleText = "§6§lCOMPAGNON D'EXPLORATION : 5 EXPÉDITIONS SUGGÉRÉES§r §7(Opportunités Pokédex)"
        guiGraphics.drawString(font, titleText, mx + 8, my + 7, 0xFFFFFFFF.toInt(), false)

        val closeBtnX = mx + mw - 18
        val closeBtnY = my + 4
        // The hit area is a 14×14 box with inclusive edges. handleExpeditionModalClick uses the
        // same box.
        val isCloseHov = mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14
        guiGraphics.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, if (isCloseHov) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt(), false)

        val viewportTop = my + 28
        val viewportHeight = mh - 34

        if (isExpeditionLoading) {
            guiGraphics.fill(mx + 8, viewportTop, mx + mw - 8, viewportTop + viewportHeight, 0xFF191C28.toInt())
            val loadingMsg = "§e⏳ Analyse des biomes et calcul des 5 expéditions..."
            guiGraphics.drawCenteredString(font, loadingMsg, mx + mw / 2, viewportTop + viewportHeight / 2 - 8, 0xFFFFFFFF.toInt())
            val subMsg = "§7Calcul asynchrone sans gel des FPS en cours"
            guiGraphics.drawCenteredString(font, subMsg, mx + mw / 2, viewportTop + viewportHeight / 2 + 6, 0xFFAAAAAA.toInt())
        } else if (expeditionSuggestions.isEmpty()) {
            guiGraphics.fill(mx + 8, viewportTop, mx + mw - 8, viewportTop + viewportHeight, 0xFF191C28.toInt())
            val emptyMsg = "§7Aucune opportunité pour le moment. Explorez plus de territoires sur JourneyMap !"
            guiGraphics.drawString(font, emptyMsg, mx + 16, viewportTop + viewportHeight / 2 - 4, 0xFF888888.toInt(), false)
        } else {
            val itemH = 60
            val gap = 6
            val contentH = expeditionSuggestions.size * (itemH + gap)
            // contentH counts every suggestion at 66 px each (60 card + 6 gap). With 5 suggestions
            // and a viewport of 200, that gives 330 - 200 = 130 px of scroll. The result is 0 when
            // everything fits.
            expeditionMaxScroll = Math.max(0.0, (contentH - viewportHeight).toDouble())

            guiGraphics.enableScissor(mx + 6, viewportTop, mx + mw - 6, viewportTop + viewportHeight)

            for ((index, sug) in expeditionSuggestions.take(5).withIndex()) {
                // The card position is its list slot minus the scroll offset, truncated to whole
                // pixels.
                val cardY = (viewportTop + index * (itemH + gap) - expeditionScrollOffset).toInt()
                // Skip cards lying wholly outside the viewport. The scissor clips the ones that
                // only partly overlap it.
                if (cardY + itemH >= viewportTop && cardY <= viewportTop + viewportHeight) {
                    drawExpeditionSuggestionCard(guiGraphics, mx + 8, cardY, mw - 16, itemH, sug, mouseX, mouseY)
                }
            }
            guiGraphics.disableScissor()

            if (expeditionMaxScroll > 0) {
                val scrollbarW = 4
                val scrollbarX = mx + mw - scrollbarW - 3
                val trackH = viewportHeight
                // Thumb length is the visible fraction of the track, never less than 20 px. For
                // example, 200 × (200 / 330) gives 121.
                val thumbH = Math.max(20, (trackH * (viewportHeight.toDouble() / contentH.toDouble())).toInt())
                // Thumb travel scales the offset over maxScroll. The enclosing check keeps
                // maxScroll above zero, so this never divides by zero.
                val thumbY = viewportTop + ((trackH - thumbH) * (expeditionScrollOffset / expeditionMaxScroll)).toInt()

                guiGraphics.fill(scrollbarX, viewportTop, scrollbarX + scrollbarW, viewportTop + trackH, 0xFF1B2030.toInt())
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + scrollbarW, thumbY + thumbH, 0xFFF39C12.toInt())
            }
        }

        poseStack.popPose()
    }

    /**
     * Draws one suggestion card with text rows at y+5, +18, +31 and +45. It places three buttons
     * at fixed offsets from the right edge, and each one's hover test uses inclusive bounds.
     */
    private fun drawExpeditionSuggestionCard(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, suggestion: ExpeditionSuggestion, mouseX: Int, mouseY: Int) {
        val isHov = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h
        val bgColor = if (isHov) 0xFF222838.toInt() else 0xFF181C28.toInt()
        val borderCol = if (isHov) 0xFFF39C12.toInt() else 0xFF2A3144.toInt()

        guiGraphics.fill(x, y, x + w, y + h, bgColor)
        guiGraphics.fill(x, y, x + w, y + 1, borderCol)
        guiGraphics.fill(x, y + h - 1, x + w, y + h, borderCol)
        guiGraphics.fill(x, y, x + 1, y + h, borderCol)
        guiGraphics.fill(x + w - 1, y, x + w, y + h, borderCol)

        val zone = suggestion.primaryZone
        val activeLabel = if (suggestion.isConditionActiveNow) " §e⚡ ACTIF MAINTENANT" else ""
        guiGraphics.drawString(font, "§6§l${suggestion.title}§r${activeLabel}", x + 8, y + 5, 0xFFFFFFFF.toInt(), false)

        val scoreStr = "Score : ${zone.score.toInt()} pts"
        val scoreW = font.width(scoreStr) + 8
        // The score badge sits 156 px left of the card's right edge. This leaves that strip free
        // for the buttons column.
        val scoreX = x + w - scoreW - 156
        guiGraphics.fill(scoreX, y + 4, scoreX + scoreW, y + 16, 0xFF2E220D.toInt())
        guiGraphics.fill(scoreX, y + 4, scoreX + scoreW, y + 5, 0xFFD35400.toInt())
        guiGraphics.drawString(font, "§e§l$scoreStr§r", scoreX + 4, y + 6, 0xFFFFAA00.toInt(), false)

        // The distance suffix appears only for a positive distance. Underground zones also show Y
        // and a pick icon.
        val distStr = if (zone.distanceToPlayer > 0) " (${zone.distanceToPlayer.toInt()}m)" else ""
        val coordsStr = if (zone.isSubterranean) "[${zone.centerPos.x}, Y=${zone.centerPos.y}, ${zone.centerPos.z}] §6⛏" else "[${zone.centerPos.x}, ${zone.centerPos.z}]"
        guiGraphics.drawString(font, "§b📍 Région : §f${zone.name} §7• Coord: $coordsStr§e$distStr", x + 8, y + 18, 0xFFE0E0E0.toInt(), false)

        val shortTargets = suggestion.targets.take(5).joinToString(", ") { it.label() }
        // Up to five target labels are listed, then the rest are counted. For example, 8 targets
        // shows five names and "+3".
        val moreTargets = if (suggestion.targets.size > 5) " +${suggestion.targets.size - 5}" else ""
        guiGraphics.drawString(font, "§d🎯 Cibles (${suggestion.targets.size}) : §f$shortTargets$moreTargets", x + 8, y + 31, 0xFFFFFFFF.toInt(), false)

        val desc = suggestion.description
        guiGraphics.drawString(font, "§8ℹ $desc", x + 8, y + 45, 0xFFAAAAAA.toInt(), false)

        val btnW = 84
        val btnH = 18
        val btnX = x + w - btnW - 6
        val btnY = y + 7
        val isBtnHov = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH
        guiGraphics.fill(btnX, btnY, btnX + btnW, btnY + btnH, if (isBtnHov) 0xFF27AE60.toInt() else 0xFF2ECC71.toInt())
        guiGraphics.drawCenteredString(font, "▶ Partir", btnX + btnW / 2, btnY + 5, 0xFFFFFFFF.toInt())

        val wptW = 60
        val wptH = 16
        val wptX = x + w - wptW - 6
        val wptY = y + 33
        val isWptHov = mouseX >= wptX && mouseX <= wptX + wptW && mouseY >= wptY && mouseY <= wptY + wptH
        guiGraphics.fill(wptX, wptY, wptX + wptW, wptY + wptH, if (isWptHov) 0xFFD35400.toInt() else 0xFFE67E22.toInt())
        guiGraphics.drawCenteredString(font, "📍 Repère", wptX + wptW / 2, wptY + 4, 0xFFFFFFFF.toInt())

        val detW = 60
        val detH = 16
        val detX = wptX - detW - 4
        val detY = y + 33
        val isDetHov = mouseX >= detX && mouseX <= detX + detW && mouseY >= detY && mouseY <= detY + detH
        guiGraphics.fill(detX, detY, detX + detW, detY + detH, if (isDetHov) 0xFF2980B9.toInt() else 0xFF3498DB.toInt())
        guiGraphics.drawCenteredString(font, "🔍 Cibles", detX + detW / 2, detY + 4, 0xFFFFFFFF.toInt())
    }

    /**
     * Routes a click in the expedition modal. It handles the close button, closing on an outside
     * click, and then each visible card's three buttons.
     */
    private fun handleExpeditionModalClick(mouseX: Double, mouseY: Double) {
        val bounds = getExpeditionModalBounds()
        val mx = bounds[0]
        val my = bounds[1]
        val mw = bounds[2]
        val mh = bounds[3]

        val closeBtnX = mx + mw - 18
        val closeBtnY = my + 4
        // The close button is tested before the outside-bounds check. It lies inside the modal, so
        // it needs its own test.
        if (mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14) {
            closeExpeditionModal()
            return
        }

        // A click anywhere outside the modal rectangle closes it.
        if (mouseX < mx || mouseX > mx + mw || mouseY < my || mouseY > my + mh) {
            closeExpeditionModal()
            return
        }

        // While loading, or with no suggestions, no card buttons exist to hit.
        if (isExpeditionLoading || expeditionSuggestions.isEmpty()) return

        val viewportTop = my + 28
        val viewportHeight = mh - 34
        val itemH = 60
        val gap = 6

        // This hit-test must mirror drawExpeditionSuggestionCard, which is called with x = mx + 8
        // and w = mw - 16. Any layout offset changed there must be changed here too, or clicks
        // will miss the drawn buttons.
        for ((index, sug) in expeditionSuggestions.take(5).withIndex()) {
            val cardY = (viewportTop + index * (itemH + gap) - expeditionScrollOffset).toInt()
            // This is the same visibility test as in rendering, so only cards that are drawn can
            // receive clicks.
            if (cardY + itemH >= viewportTop && cardY <= viewportTop + viewportHeight) {
                val btnW = 84
                val btnH = 18
                val btnX = mx + 8 + (mw - 16) - btnW - 6
                val btnY = cardY + 7
                if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                    // Accept the suggestion, show its zone on the map, then close. The return
                    // makes each click trigger at most one button.
                    ExpeditionSuggestionEngine.acceptSuggestion(sug)
                    ExpeditionMapOverlay.showZoneOverlay(sug.primaryZone)
                    closeExpeditionModal()
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    return
                }
                val wptW = 60
                val wptH = 16
                val wptX = mx + 8 + (mw - 16) - wptW - 6
                val wptY = cardY + 33
                if (mouseX >= wptX && mouseX <= wptX + wptW && mouseY >= wptY && mouseY <= wptY + wptH) {
                    ExpeditionMapOverlay.createZoneWaypoint(sug.primaryZone)
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
                    return
                }
                val detW = 60
                val detH = 16
                val detX = wptX - detW - 4
                val detY = cardY + 33
                if (mouseX >= detX && mouseX <= detX + detW && mouseY >= detY && mouseY <= detY + detH) {
                    openTargetsDetailModal(
                        title = sug.title,
                        subtitle = "${sug.primaryZone.name} • ${sug.targets.size} Pokémon cibles",
                        targets = sug.targets
                    )
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    return
                }
            }
        }
    }

    /**
     * Opening the modal resets the scroll to the top. It also disables the search box so that
     * typing does not go into it while the modal is open.
     */
    fun openTargetsDetailModal(title: String, subtitle: String, targets: List<PokemonTarget>) {
        targetsDetailTitle = title
        targetsDetailSubtitle = subtitle
        targetsDetailList = targets
        targetsDetailScrollOffset = 0.0
        isTargetsDetailModalOpen = true
        searchBox.active = false
    }

    fun closeTargetsDetailModal() {
        isTargetsDetailModalOpen = false
        // Re-enable the search box only when no other modal still owns the input.
        if (!isFilterModalOpen && !isTrackerModalOpen && !isExpeditionModalOpen) {
            searchBox.active = true
        }
    }

    private fun getTargetsDetailModalBounds(): IntArray {
        // Capped at 420×280 and shrunk to keep a 12 px margin on each side of small windows, then
        // centred.
        val mw = Math.min(420, width - 24)
        val mh = Math.min(280, height - 24)
        val mx = (width - mw) / 2
        val my = (height - mh) / 2
        return intArrayOf(mx, my, mw, mh)
    }

}
