package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.FormData
import fr.milabex.cobblemon_jei.journeymap.SpawnOverlayManager
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

class CobblemonPokedexScreen : Screen(Component.empty()) {
    private var currentRightPanelTab = RightPanelTab.FORMS
    private var hoveredPokeSnackStack: ItemStack? = null

    // Right Panel Scrolling States
    private var rightPanelScrollOffset = 0.0
    /**
     * Recomputed on every render from the height the active tab reports; zero when the content
     * fits.
     */
    private var rightPanelMaxScroll = 0.0
    private var isDraggingRightScrollbar = false

    private var isTrackerModalOpen = false
    /**
     * Hit rectangles are stored as x, y, width, height and rewritten on each render of the panel.
     */
    private var watchlistHeaderButtonRect: IntArray? = null
    private var trackHeaderButtonRect: IntArray? = null
    private var isFilterModalOpen = false

    private var allTracked: List<TrackedPokemon> = emptyList()
    private var selectedTracked: TrackedPokemon? = null
    private var selectedForm: FormData? = null
    private var globalShinyForms = false
    private var shinyHeaderButtonRect: IntArray? = null
    private var zoomHeaderButtonRect: IntArray? = null
    private val shinyCardButtonRects = mutableListOf<Pair<IntArray, FormData>>()
    private var topPreviewRect: IntArray? = null
    private var hoveredZoomCardForm: FormData? = null
    private var isZoomModalOpen = false

    /**
     * Draws the right-hand detail panel for the selected entry, or the first tracked one. Each
     * frame it also stores the hit rectangles of its buttons. It ends early once a tooltip is
     * drawn, so tooltips must stay the last thing rendered here.
     */
    private fun renderRightPanel(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val bounds = getRightPanelBounds()
        val rPX = bounds[0]
        val rPY = bounds[1]
        val rPW = bounds[2]
        val rPH = bounds[3]

        // The outer fill is one pixel larger on every side and the inner fill covers it, leaving a
        // one-pixel frame. Swapping the two fills hides the frame.
        guiGraphics.fill(rPX - 1, rPY - 1, rPX + rPW + 1, rPY + rPH + 1, 0xFF242834.toInt())
        guiGraphics.fill(rPX, rPY, rPX + rPW, rPY + rPH, 0xFF14161F.toInt())

        // With no selection and an empty tracked list, only the frame is drawn and none of the
        // stored rectangles are updated.
        val targetTracked = selectedTracked ?: allTracked.firstOrNull() ?: return
        val sp = targetTracked.species
        val activeForm = selectedForm ?: sp.standardForm
        val isShiny = isFormShiny(activeForm)

        val previewSize = 36
        val previewX = rPX + (rPW - previewSize) / 2
        val previewY = rPY + 6

        val isHoveredPreview =
            mouseX >= previewX - 4 && mouseX <= previewX + previewSize + 4 && mouseY >= previewY - 4 && mouseY <= previewY + previewSize + 4
        // Covers the preview plus its 4-pixel padding, the same area as the hover test above.
        topPreviewRect =
            intArrayOf(previewX - 4, previewY - 4, previewSize + 8, previewSize + 8) // For clicks detection

        val bgColor = if (isHoveredPreview) 0xFF282F42.toInt() else 0xFF1D212E.toInt()
        val borderColor = if (isHoveredPreview) 0xFF54A0FF.toInt() else 0xFF353B4F.toInt()
        guiGraphics.fill(
            previewX - 4, previewY - 4, previewX + previewSize + 4, previewY + previewSize + 4, bgColor
        )
        // The one-pixel border strips must come after the background fill, or the background
        // paints over them.
        guiGraphics.fill(
            previewX - 4, previewY - 4, previewX + previewSize + 4, previewY - 4 + 1, borderColor
        ) // Top
        guiGraphics.fill(
            previewX - 4,
            previewY + previewSize + 3,
            previewX + previewSize + 4,
            previewY + previewSize + 4,
            borderColor
        ) // Bottom
        guiGraphics.fill(
            previewX - 4, previewY - 4, previewX - 4 + 1, previewY + previewSize + 4, borderColor
        ) // Left
        guiGraphics.fill(
            previewX + previewSize + 3,
            previewY - 4,
            previewX + previewSize + 4,
            previewY + previewSize + 4,
            borderColor
        ) // Right

        // Watchlist Star Toggle Button (Left of preview)
        val bStarX = previewX - 20
        val bStarY = previewY + 10
        val hStar = mouseX >= bStarX && mouseX <= bStarX + 14 && mouseY >= bStarY && mouseY <= bStarY + 14
        val isWl = PokemonTrackingManager.isInWatchlist(sp)
        watchlistHeaderButtonRect = intArrayOf(bStarX, bStarY, 14, 14)
        // The watchlist colour takes priority over the hover colour, so an entry in the watchlist
        // shows no hover change.
        val bgStar = if (isWl) 0xFF4A3B18.toInt() else if (hStar) 0xFF2A2E3D.toInt() else 0xFF181B26.toInt()
        val bdStar = if (isWl) 0xFFF1C40F.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(bStarX, bStarY, bStarX + 14, bStarY + 14, bgStar)
        guiGraphics.fill(bStarX, bStarY, bStarX + 14, bStarY + 1, bdStar) // Top
        guiGraphics.fill(bStarX, bStarY + 13, bStarX + 14, bStarY + 14, bdStar) // Bottom
        guiGraphics.fill(bStarX, bStarY, bStarX + 1, bStarY + 14, bdStar) // Left
        guiGraphics.fill(bStarX + 13, bStarY, bStarX + 14, bStarY + 14, bdStar) // Right
        // The section-sign prefixes are Minecraft formatting codes that set the glyph colour.
        val starSym = if (isWl) "§6★" else "§7☆"
        guiGraphics.drawString(font, starSym, bStarX + 3, bStarY + 3, 0xFFFFFFFF.toInt(), false)

        // Precision Tracker Toggle Target Button (Right of preview)
        val bTrkQX = previewX + previewSize + 6
        val bTrkQY = previewY + 10
        val hTrkQ = mouseX >= bTrkQX && mouseX <= bTrkQX + 14 && mouseY >= bTrkQY && mouseY <= bTrkQY + 14
        val isTrkQ = PokemonTrackingManager.isTarget(sp, activeForm)
        trackHeaderButtonRect = intArrayOf(bTrkQX, bTrkQY, 14, 14)
        val bgTrkQ = if (isTrkQ) 0xFF1E3A2B.toInt() else if (hTrkQ) 0xFF2A2E3D.toInt() else 0xFF181B26.toInt()
        val bdTrkQ = if (isTrkQ) 0xFF2ECC71.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(bTrkQX, bTrkQY, bTrkQX + 14, bTrkQY + 14, bgTrkQ)
        guiGraphics.fill(bTrkQX, bTrkQY, bTrkQX + 14, bTrkQY + 1, bdTrkQ) // Top
        guiGraphics.fill(bTrkQX, bTrkQY + 13, bTrkQX + 14, bTrkQY + 14, bdTrkQ) // Bottom
        guiGraphics.fill(bTrkQX, bTrkQY, bTrkQX + 1, bTrkQY + 14, bdTrkQ) // Left
        guiGraphics.fill(bTrkQX + 13, bTrkQY, bTrkQX + 14, bTrkQY + 14, bdTrkQ) // Right
        val trkQSym = if (isTrkQ) "§a🎯" else "§7🎯"
        guiGraphics.drawString(font, trkQSym, bTrkQX + 2, bTrkQY + 3, 0xFFFFFFFF.toInt(), false)

        val safeStack = getItemStack(sp, activeForm, isShiny)
        if (!safeStack.isEmpty) {
            val poseStack = guiGraphics.pose()
            poseStack.pushPose()
            // An item renders 16 pixels wide, so at 3x it is 48 pixels. Starting 6 pixels up and
            // left centres it on the 36-pixel box: 6 + 36 + 6 = 48.
            poseStack.translate(previewX - 6.0f, previewY - 6.0f, 0f)
            poseStack.scale(3f, 3f, 1f)
            guiGraphics.renderItem(safeStack, 0, 0)
            poseStack.popPose()
        }

        // Small "🔍" tag in the preview corner
        val zColor = if (isHoveredPreview) 0xFF54A0FF.toInt() else 0x88AAAAAA.toInt()
        guiGraphics.drawString(font, "🔍", previewX + previewSize - 6, previewY + previewSize - 6, zColor, false)

        // Zero-pads to four digits, e.g. 25 becomes "#0025".
        val numStr = String.format("#%04d", sp.nationalPokedexNumber)
        val nameStr = sp.translatedName.string
        guiGraphics.drawCenteredString(font, "§6$numStr§r §f§l$nameStr§r", rPX + rPW / 2, previewY + previewSize + 4, 0xFFFFFFFF.toInt())

        val primaryType = activeForm.primaryType
        val secondaryType = activeForm.secondaryType
        val typeDesc =
            if (secondaryType != null) "§b${primaryType.name}§r/§b${secondaryType.name}§r" else "§b${primaryType.name}§r"
        val statusInfo = getFormStatusInfo(sp, activeForm, isShiny, targetTracked)

        val isBaseForm = activeForm == sp.standardForm
        val formSub = if (!isBaseForm) " · §e${getFormDisplayName(activeForm, sp)}§r" else ""

        guiGraphics.drawCenteredString(
            font,
            "$typeDesc · ${statusInfo.text}$formSub",
            rPX + rPW / 2,
            previewY + previewSize + 16,
            0xFFCCCCCC.toInt()
        )

        // Draw custom segmented Tabs panel
        guiGraphics.fill(rPX + 6, rPY + 70, rPX + rPW - 6, rPY + 71, 0xFF282D3C.toInt()) // Line separator

        // Holds the tooltip of the hovered tab. If several tabs matched, the last one in enum
        // order would win.
        var hoveredTabTooltip: String? = null
        for (tab in RightPanelTab.values()) {
            val tr = getRightPanelTabRect(tab)
            val tX = tr[0]
            val tY = tr[1]
            val tW = tr[2]
            val tH = tr[3]
            val isHover = mouseX >= tX && mouseX <= tX + tW && mouseY >= tY && mouseY <= tY + tH
            val isActive = currentRightPanelTab == tab

            if (isHover) {
                hoveredTabTooltip = tab.tooltip
            }

            val bgC = if (isActive) 0xFF3498DB.toInt() else if (isHover) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
            val bdC = if (isActive) 0xFF54A0FF.toInt() else if (isHover) 0xFF3D465E.toInt() else 0xFF282D3C.toInt()
            val txtC = if (isActive) 0xFFFFFFFF.toInt() else if (isHover) 0xFFE0E0E0.toInt() else 0xFFAAAAAA.toInt()

            guiGraphics.fill(tX, tY, tX + tW, tY + tH, bgC)
            guiGraphics.fill(tX, tY, tX + tW, tY + 1, bdC) // Top
            guiGraphics.fill(tX, tY + tH - 1, tX + tW, tY + tH, bdC) // Bottom
            guiGraphics.fill(tX, tY, tX + 1, tY + tH, bdC) // Left
            guiGraphics.fill(tX + tW - 1, tY, tX + tW, tY + tH, bdC) // Right

            guiGraphics.drawCenteredString(font, tab.label, tX + tW / 2, tY + 3, txtC)
        }

        guiGraphics.fill(rPX + 6, rPY + 104, rPX + rPW - 6, rPY + 105, 0xFF282D3C.toInt()) // Line separator under tabs

        // Content bounds for scissor clipping
        val contentY = rPY + 107
        // Stops 26 pixels above the panel bottom to leave room for the 16-pixel action buttons at
        // rPH - 22.
        val contentH = (rPY + rPH - 26) - contentY
        val contentX = rPX + 6
        val contentW = rPW - 12

        // Clip tab content to the content area
        guiGraphics.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH)

        // Content starts 2 pixels below the clip top and moves up by the scroll offset. Tab
        // renderers draw from here, and the scissor hides whatever falls outside.
        val startY = contentY + 2 - rightPanelScrollOffset.toInt()
        // Each tab renderer returns the y just below its last drawn line. The scroll extent is
        // measured from that value.
        val endY: Int = when (currentRightPanelTab) {
            RightPanelTab.DESCRIPTION -> renderTabDescription(guiGraphics, sp, targetTracked, contentX, startY, contentW)
            RightPanelTab.FORMS -> renderTabForms(guiGraphics, sp, targetTracked, contentX, startY, contentW, mouseX, mouseY)
            RightPanelTab.ABILITIES -> renderTabAbilities(guiGraphics, sp, contentX, startY, contentW)
            RightPanelTab.STATS -> renderTabStats(guiGraphics, sp, contentX, startY, contentW)
            RightPanelTab.EVOLUTIONS -> renderTabEvolutions(guiGraphics, sp, contentX, startY, contentW)
            RightPanelTab.DROPS -> renderTabDrops(guiGraphics, sp, contentX, startY, contentW)
            RightPanelTab.PASTURE -> renderTabPasture(guiGraphics, sp, contentX, startY, contentW)
            RightPanelTab.SPAWNS -> renderTabSpawns(guiGraphics, sp, contentX, startY, contentW, mouseX, mouseY)
        }

        // Must come before the scrollbar and buttons, which lie outside the clip area and would
        // otherwise be cut off.
        guiGraphics.disableScissor()

        // Calculate scroll extent
        val totalH = endY - startY
        // Example: content 300 pixels tall in a 200-pixel area gives a maximum scroll of 100.
        rightPanelMaxScroll = maxOf(0.0, (totalH - contentH).toDouble())

        // Draw right scrollbar indicator if needed
        if (rightPanelMaxScroll > 0) {
            val sbThemeX = rPX + rPW - 5
            // The thumb is sized by the visible fraction, with a floor of 10 pixels. With 200 of
            // 300 pixels visible it is 133 pixels tall. This branch only runs when totalH >
            // contentH, so the division never sees zero.
            val scrollbarHeight = maxOf(10, (contentH * (contentH.toDouble() / totalH)).toInt())
            val maxSThumbTravel = contentH - scrollbarHeight
            // Stays within 0..1 as long as the offset stays within 0..rightPanelMaxScroll.
            val scrollPercent = rightPanelScrollOffset / rightPanelMaxScroll
            val thumbY = contentY + (maxSThumbTravel * scrollPercent).toInt()
            val thumbColor = if (isDraggingRightScrollbar) 0xFF54A0FF.toInt() else 0xFF353C4D.toInt()
            guiGraphics.fill(sbThemeX, contentY, sbThemeX + 2, contentY + contentH, 0xFF181B24.toInt())
            guiGraphics.fill(sbThemeX, thumbY, sbThemeX + 2, thumbY + scrollbarHeight, thumbColor)
        }

        // Action Buttons at the bottom of Dashboard (Track + Map)
        val btnY = rPY + rPH - 22
        // Two buttons share the width: 8 pixels left margin, 4 pixels gap, 8 pixels right margin.
        // For rPW 180, halfW is 80, giving x 8..88 and 92..172.
        val halfW = (rPW - 20) / 2

        // 1. Track Button
        val bTrkX = rPX + 8
        // Same query as the header target toggle, so both controls always show the same state.
        val isTrkActive = PokemonTrackingManager.isTarget(sp, activeForm)
        val isTrkHover = mouseX >= bTrkX && mouseX <= bTrkX + halfW && mouseY >= btnY && mouseY <= btnY + 16
        val bgTrkActive = if (isTrkActive) {
            if (isTrkHover) 0xFF27AE60.toInt() else 0xFF2ECC71.toInt()
        } else {
            if (isTrkHover) 0xFF3498DB.toInt() else 0xFF212530.toInt()
        }
        val bdTrkActive = if (isTrkActive) 0xFF2ECC71.toInt() else 0xFF54A0FF.toInt()
        guiGraphics.fill(bTrkX, btnY, bTrkX + halfW, btnY + 16, bgTrkActive)
        guiGraphics.fill(bTrkX, btnY, bTrkX + halfW, btnY + 1, bdTrkActive) // Top border
        guiGraphics.fill(bTrkX, btnY + 15, bTrkX + halfW, btnY + 16, bdTrkActive) // Bottom border
        val trkStr = if (isTrkActive) "✔ Traqué" else "🎯 Tracker"
        guiGraphics.drawCenteredString(font, trkStr, bTrkX + halfW / 2, btnY + 4, 0xFFFFFFFF.toInt())

        // 2. Map overlay Button
        val bMapX = bTrkX + halfW + 4
        // A species left in SpawnOverlayManager does not mark the map button active while the
        // overlay is off.
        val activeSp = if (SpawnOverlayManager.isOverlayActive) SpawnOverlayManager.activeSpecies else null
        val isMapActive = (activeSp != null) && PokemonTrackingManager.isSameSpecies(activeSp, sp)
        val isMapHover = mouseX >= bMapX && mouseX <= bMapX + halfW && mouseY >= btnY && mouseY <= btnY + 16
        val bgMapActive = if (isMapActive) {
            if (isMapHover) 0xFF2980B9.toInt() else 0xFF3498DB.toInt()
        } else {
            if (isMapHover) 0xFF2D3345.toInt() else 0xFF212530.toInt()
        }
        val bdMapActive = if (isMapActive) 0xFF54A0FF.toInt() else 0xFF3D465E.toInt()
        guiGraphics.fill(bMapX, btnY, bMapX + halfW, btnY + 16, bgMapActive)
        guiGraphics.fill(bMapX, btnY, bMapX + halfW, btnY + 1, bdMapActive)
        guiGraphics.fill(bMapX, btnY + 15, bMapX + halfW, btnY + 16, bdMapActive)
        val mapStr = if (isMapActive) "✔ Carte" else "🗺 Carte"
        guiGraphics.drawCenteredString(font, mapStr, bMapX + halfW / 2, btnY + 4, 0xFFFFFFFF.toInt())

        // --- Tooltips, only while no modal is open ---
        if (!isZoomModalOpen && !isFilterModalOpen && !isTrackerModalOpen) {
            // Tooltip for watchlist star toggle
            if (watchlistHeaderButtonRect != null) {
                val r = watchlistHeaderButtonRect!!
                val bx = r[0]
                val by = r[1]
                val bw = r[2]
                val bh = r[3]
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    val tooltip =
                        if (PokemonTrackingManager.isInWatchlist(sp)) "Retirer de la liste de tracking" else "Ajouter à la liste de tracking personnalisée"
                    guiGraphics.renderTooltip(font, Component.literal(tooltip), mouseX, mouseY)
                    // Returning ends the render early. This only works because nothing else is
                    // drawn after the tooltip section.
                    return
                }
            }
            // Tooltip for precision tracker toggle
            if (trackHeaderButtonRect != null) {
                val r = trackHeaderButtonRect!!
                val bx = r[0]
                val by = r[1]
                val bw = r[2]
                val bh = r[3]
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    val tooltip = "Options du radar & tracker (Cliquer pour gérer)"
                    guiGraphics.renderTooltip(font, Component.literal(tooltip), mouseX, mouseY)
                    return
                }
            }
            // Tooltip for hovered tab
            if (hoveredTabTooltip != null) {
                guiGraphics.renderTooltip(font, Component.literal(hoveredTabTooltip), mouseX, mouseY)
            } else if (hoveredPokeSnackStack != null) {
                guiGraphics.renderTooltip(this.font, hoveredPokeSnackStack!!, mouseX, mouseY)
            } else if (isHoveredPreview) {
                guiGraphics.renderComponentTooltip(
                    font, listOf(Component.literal("§b🔍 Cliquer pour voir en grand format")), mouseX, mouseY
                )
            } else if (currentRightPanelTab == RightPanelTab.FORMS) {
                // The Forms-tab hints are checked in order: zoom header, shiny header, zoom card,
                // then shiny card buttons. The first match wins.
                if (zoomHeaderButtonRect != null) {
                    val r = zoomHeaderButtonRect!!
                    val bx = r[0]
                    val by = r[1]
                    val bw = r[2]
                    val bh = r[3]
                    if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                        guiGraphics.renderComponentTooltip(
                            font,
                            listOf(Component.literal("§b🔍 Ouvrir la visionneuse de skins en grand format")),
                            mouseX,
                            mouseY
                        )
                        return
                    }
                }
                if (shinyHeaderButtonRect != null) {
                    val r = shinyHeaderButtonRect!!
                    val bx = r[0]
                    val by = r[1]
                    val bw = r[2]
                    val bh = r[3]
                    if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                        val txt =
                            if (globalShinyForms) "Désactiver le mode Chromatique (Shiny)" else "Activer le mode Chromatique (Shiny) pour toutes les formes"
                        guiGraphics.renderTooltip(font, Component.literal(txt), mouseX, mouseY)
                        return
                    }
                }

                if (hoveredZoomCardForm != null) {
                    guiGraphics.renderComponentTooltip(
                        font,
                        listOf(Component.literal("§b🔍 Voir cette variante en grand format")),
                        mouseX,
                        mouseY
                    )
                } else if (mouseX >= rPX && mouseX <= rPX + rPW && mouseY >= contentY && mouseY <= contentY + contentH) {
                    // Check custom coordinate rectangles for tooltip hints
                    shinyCardButtonRects.forEach { (rect, f) ->
                        val bx = rect[0]
                        val by = rect[1]
                        val bw = rect[2]
                        val bh = rect[3]
                        if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                            // The text offers the opposite of the form's current shiny state,
                            // since clicking switches it.
                            val sh = isFormShiny(f)
                            val fName = getFormDisplayName(f, sp)
                            val txt = if (sh) "Cliquer pour afficher la version normale ($fName)" else "Cliquer pour afficher la version Shiny ($fName)"
                            guiGraphics.renderTooltip(font, Component.literal(txt), mouseX, mouseY)
                            return
                        }
                    }
                }
            }
        }
    }

}
