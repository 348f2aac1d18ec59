package fr.milabex.cobblemon_jei.pokedex

import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.journeymap.PokemonRadarService
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.max

class CobblemonPokedexScreen : Screen(Component.empty()) {
    private var isTrackerModalOpen = false
    private var trackerWatchlistScrollOffset = 0.0
    private var trackerWatchlistMaxScroll = 0.0
    private var selectedTracked: TrackedPokemon? = null

    /**
     * Draws the tracker modal over the screen when it is open. Besides drawing, its only state
     * change is recomputing trackerWatchlistMaxScroll from the current watchlist size.
     */
    private fun renderTrackerModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isTrackerModalOpen) {
            return
        }
        // Flushing first makes everything already batched by the screen draw before the overlay,
        // so the raised z below cannot interleave with pending geometry.
        guiGraphics.flush()
        val poseStack = guiGraphics.pose()
        poseStack.pushPose()
        // The modal is pushed forward on z so its fills and text sit in front of earlier screen
        // content, item icons included. Every draw between here and popPose inherits this offset.
        poseStack.translate(0.0f, 0.0f, 400.0f)

        // 1. Dark shadow background overlay
        guiGraphics.fill(0, 0, this.width, this.height, -0x2FF7F5F0)

        // 2. Modal panel
        val modalBounds = getTrackerModalBounds()
        val modalX = modalBounds[0]
        val modalY = modalBounds[1]
        val modalW = modalBounds[2]
        val modalH = modalBounds[3]

        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, -0xEBE8DE)
        guiGraphics.fill(modalX - 1, modalY - 1, modalX + modalW + 1, modalY, -0xCAC3B3)
        guiGraphics.fill(modalX - 1, modalY + modalH, modalX + modalW + 1, modalY + modalH + 1, -0xCAC3B3)
        guiGraphics.fill(modalX - 1, modalY, modalX, modalY + modalH, -0xCAC3B3)
        guiGraphics.fill(modalX + modalW, modalY, modalX + modalW + 1, modalY + modalH, -0xCAC3B3)

        // Header Title
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + 22, -0xE5E0D4)
        guiGraphics.fill(modalX, modalY + 21, modalX + modalW, modalY + 22, -0xD5CEBC)
        guiGraphics.drawString(this.font, "§6§lRADAR & TRACKER DE POKÉMON§r", modalX + 8, modalY + 7, -1, false)

        // Close button
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        // Like every hover test here, the right and bottom bounds are inclusive, so the hover area
        // is one pixel wider and taller than the filled rectangle.
        val isCloseHovered = mouseX >= closeBtnX && mouseX <= closeBtnX + 14 &&
                mouseY >= closeBtnY && mouseY <= closeBtnY + 14
        val closeColor = if (isCloseHovered) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
        guiGraphics.drawString(this.font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeColor, false)

        // 2b. Expeditions button (to the left of the close button)
        val expModalBtnX = modalX + modalW - 116
        val expModalBtnY = modalY + 4
        val isExpHovered = mouseX >= expModalBtnX && mouseX <= expModalBtnX + 92 &&
                mouseY >= expModalBtnY && mouseY <= expModalBtnY + 14
        val expBg = if (isExpHovered) 0xFF27AE60.toInt() else 0xFF1E3A2B.toInt()
        guiGraphics.fill(expModalBtnX, expModalBtnY, expModalBtnX + 92, expModalBtnY + 14, expBg)
        guiGraphics.fill(expModalBtnX, expModalBtnY, expModalBtnX + 92, expModalBtnY + 1, 0xFF2ECC71.toInt())
        guiGraphics.fill(expModalBtnX, expModalBtnY + 13, expModalBtnX + 92, expModalBtnY + 14, 0xFF2ECC71.toInt())
        guiGraphics.drawCenteredString(this.font, "🏕 Expéditions", expModalBtnX + 46, expModalBtnY + 3, -1)

        // 3. TRACKING STATUS BAR (Current mode active)
        val statusBarY = modalY + 26
        guiGraphics.fill(modalX + 8, statusBarY, modalX + modalW - 8, statusBarY + 22, -0xE7E3D8)
        guiGraphics.fill(modalX + 8, statusBarY, modalX + modalW - 8, statusBarY + 1, -0xD5CEBC)
        guiGraphics.fill(modalX + 8, statusBarY + 21, modalX + modalW - 8, statusBarY + 22, -0xD5CEBC)

        // The mode is read once, so the status text and every button state agree within a frame.
        val currentMode = PokemonTrackingManager.currentMode
        val modeText = when (currentMode) {
            TrackingMode.OFF -> "§7Inactif (Sentinelle Shiny active)"
            TrackingMode.ALL_UNCAUGHT -> "§aTous les Pokémon non capturés"
            TrackingMode.SINGLE -> {
                val sp = PokemonTrackingManager.targetSpecies
                "§bCible : §f${sp?.translatedName?.string ?: "Inconnu"}"
            }
            TrackingMode.EVOLUTION_LINE -> {
                val base = PokemonTrackingManager.evolutionBaseSpecies
                "§dFamille de §f${base?.translatedName?.string ?: "Inconnu"} §7(${PokemonTrackingManager.evolutionFamily.size})"
            }
            TrackingMode.CUSTOM_LIST -> {
                "§eListe personnalisée §7(${PokemonTrackingManager.customWatchlist.size} Pokémon)"
            }
            TrackingMode.GOALS -> {
                "§6Objectifs d'expéd. §7(${GoalService.activeGoals.size} actifs)"
            }
        }
        guiGraphics.drawString(this.font, "Mode actif : $modeText", modalX + 12, statusBarY + 4, -1, false)

        // Goals targets button, shown only in GOALS mode
        if (currentMode == TrackingMode.GOALS) {
            val goalsBtnW = 68
            val goalsBtnH = 14
            // The goals button is right-aligned 4 px inside the status bar's 8 px inset.
            val goalsBtnX = modalX + modalW - 8 - goalsBtnW - 4
            val goalsBtnY = statusBarY + 4
            val isGoalsHovered = mouseX >= goalsBtnX && mouseX <= goalsBtnX + goalsBtnW &&
                    mouseY >= goalsBtnY && mouseY <= goalsBtnY + goalsBtnH
            val goalsBg = if (isGoalsHovered) 0xFFD35400.toInt() else 0xFFE67E22.toInt()
            guiGraphics.fill(goalsBtnX, goalsBtnY, goalsBtnX + goalsBtnW, goalsBtnY + goalsBtnH, goalsBg)
            guiGraphics.drawCenteredString(this.font, "🔍 Cibles", goalsBtnX + goalsBtnW / 2, goalsBtnY + 3, -1)
        }

        val detCount = PokemonRadarService.detectedCount
        val shinyCount = PokemonRadarService.shinyNearbyCount
        // The shiny count takes precedence: when any shiny is near, the plain detected-only text
        // is not shown.
        val radarStatusText = if (shinyCount > 0) {
            "§6★ $shinyCount Shiny§r | §a$detCount cible(s) à portée (160m)"
        } else if (detCount > 0) {
            "§a$detCount cible(s) à portée du radar (160m)"
        } else {
            "§7Aucun spécimen traqué à portée"
        }
        guiGraphics.drawString(this.font, radarStatusText, modalX + 12, statusBarY + 13, 0xFFBBBBBB.toInt(), false)

        val curSp = selectedTracked?.species
        // This fallback name feeds the button labels when nothing is selected.
        val curSpName = curSp?.translatedName?.string ?: "ce Pokémon"
        
        // Shared button dimensions
        val btnRow1Y = modalY + 52
        val btnRow2Y = modalY + 72
        val fullW = modalW - 16
        // The half-width buttons share fullW with a 4 px gap. For example, modalW 360 gives fullW
        // 344 and halfW 170, and the right button starts at modalX + 182.
        val halfW = (fullW - 4) / 2

        // ROW 1: ALL_UNCAUGHT Mode (Full Width)
        val isUncaughtActive = currentMode == TrackingMode.ALL_UNCAUGHT
        val isB1Hovered = mouseX >= modalX + 8 && mouseX <= modalX + 8 + fullW &&
                mouseY >= btnRow1Y && mouseY <= btnRow1Y + 16
        val b1Bg = if (isUncaughtActive) {
            if (isB1Hovered) 0xFF27AE60.toInt() else 0xFF2ECC71.toInt()
        } else {
            if (isB1Hovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val b1Border = if (isUncaughtActive) 0xFF2ECC71.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(modalX + 8, btnRow1Y, modalX + 8 + fullW, btnRow1Y + 16, b1Bg)
        guiGraphics.fill(modalX + 8, btnRow1Y, modalX + 8 + fullW, btnRow1Y + 1, b1Border)
        guiGraphics.fill(modalX + 8, btnRow1Y + 15, modalX + 8 + fullW, btnRow1Y + 16, b1Border)
        val b1Text = if (isUncaughtActive) "✔ Tracker TOUS les non-capturés (Actif)" else "🔍 Tracker TOUS les Pokémon non capturés"
        guiGraphics.drawCenteredString(this.font, b1Text, modalX + modalW / 2, btnRow1Y + 4, -1)

        // ROW 2: SINGLE & EVOLUTION_LINE Modes (Side-by-side)
        val isSingleActive = currentMode == TrackingMode.SINGLE && PokemonTrackingManager.targetSpecies == curSp
        val isB2Hovered = mouseX >= modalX + 8 && mouseX <= modalX + 8 + halfW &&
                mouseY >= btnRow2Y && mouseY <= btnRow2Y + 16
        val b2Bg = if (isSingleActive) {
            if (isB2Hovered) 0xFF2980B9.toInt() else 0xFF3498DB.toInt()
        } else {
            if (isB2Hovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val b2Border = if (isSingleActive) 0xFF54A0FF.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(modalX + 8, btnRow2Y, modalX + 8 + halfW, btnRow2Y + 16, b2Bg)
        guiGraphics.fill(modalX + 8, btnRow2Y, modalX + 8 + halfW, btnRow2Y + 1, b2Border)
        guiGraphics.fill(modalX + 8, btnRow2Y + 15, modalX + 8 + halfW, btnRow2Y + 16, b2Border)
        // The selected name is cut to fit halfW − 24 px. That one string is reused in the lineage
        // button and the watchlist toggle, which is only 100 px wide.
        val b2Labels = font.plainSubstrByWidth(curSpName, halfW - 24)
        val b2Text = if (isSingleActive) "✔ $b2Labels" else "🎯 $b2Labels"
        guiGraphics.drawCenteredString(this.font, b2Text, modalX + 8 + halfW / 2, btnRow2Y + 4, -1)

        // Evolution Line Button
        val isLineActive = currentMode == TrackingMode.EVOLUTION_LINE && PokemonTrackingManager.evolutionBaseSpecies == curSp
        val b3X = modalX + 8 + halfW + 4
        val isB3Hovered = mouseX >= b3X && mouseX <= b3X + halfW &&
                mouseY >= btnRow2Y && mouseY <= btnRow2Y + 16
        val b3Bg = if (isLineActive) {
            if (isB3Hovered) 0xFF8E44AD.toInt() else 0xFF9B59B6.toInt()
        } else {
            if (isB3Hovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val b3Border = if (isLineActive) 0xFFBE2EDD.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(b3X, btnRow2Y, b3X + halfW, btnRow2Y + 16, b3Bg)
        guiGraphics.fill(b3X, btnRow2Y, b3X + halfW, btnRow2Y + 1, b3Border)
        guiGraphics.fill(b3X, btnRow2Y + 15, b3X + halfW, btnRow2Y + 16, b3Border)
        val b3Text = if (isLineActive) "✔ Lignée ($b2Labels)" else "🧬 Lignée ($b2Labels)"
        guiGraphics.drawCenteredString(this.font, b3Text, b3X + halfW / 2, btnRow2Y + 4, -1)

        val btnRow3Y = modalY + 92
        val activeGoalsCount = GoalService.activeGoals.size
        
        // ROW 3: GOALS Mode & CLEAR / TURN OFF
        // GOALS Mode Button
        val isGoalsActive = currentMode == TrackingMode.GOALS || currentMode == TrackingMode.CUSTOM_LIST
        val isB4Hovered = mouseX >= modalX + 8 && mouseX <= modalX + 8 + halfW &&
                mouseY >= btnRow3Y && mouseY <= btnRow3Y + 16
        val b4Bg = if (isGoalsActive) {
            if (isB4Hovered) 0xFFD35400.toInt() else 0xFFE67E22.toInt()
        } else {
            if (isB4Hovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val b4Border = if (isGoalsActive) 0xFFFFAA00.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(modalX + 8, btnRow3Y, modalX + 8 + halfW, btnRow3Y + 16, b4Bg)
        guiGraphics.fill(modalX + 8, btnRow3Y, modalX + 8 + halfW, btnRow3Y + 1, b4Border)
        guiGraphics.fill(modalX + 8, btnRow3Y + 15, modalX + 8 + halfW, btnRow3Y + 16, b4Border)
        val b4Text = if (isGoalsActive) "✔ Mes Objectifs ($activeGoalsCount)" else "🎯 Suivre Objectifs ($activeGoalsCount)"
        guiGraphics.drawCenteredString(this.font, b4Text, modalX + 8 + halfW / 2, btnRow3Y + 4, -1)

        // OFF Mode Button
        val isB5Hovered = mouseX >= b3X && mouseX <= b3X + halfW &&
                mouseY >= btnRow3Y && mouseY <= btnRow3Y + 16
        val b5Bg = if (isB5Hovered) 0xFF992222.toInt() else 0xFF551111.toInt()
        guiGraphics.fill(b3X, btnRow3Y, b3X + halfW, btnRow3Y + 16, b5Bg)
        guiGraphics.fill(b3X, btnRow3Y, b3X + halfW, btnRow3Y + 1, 0xFFE74C3C.toInt())
        guiGraphics.fill(b3X, btnRow3Y + 15, b3X + halfW, btnRow3Y + 16, 0xFFE74C3C.toInt())
        guiGraphics.drawCenteredString(this.font, "✕ Arrêter le suivi", b3X + halfW / 2, btnRow3Y + 4, -1)

        // 4. ADVANCED FILTERS ROW SECTION
        val filterSectionY = modalY + 114
        guiGraphics.fill(modalX + 8, filterSectionY, modalX + modalW - 8, filterSectionY + 1, -0xD7D2C4)
        guiGraphics.drawString(this.font, "§6§lFILTRES AVANCÉS & EFFETS 3D§r", modalX + 10, filterSectionY + 4, -1, false)

        val activeFilter = PokemonTrackingManager.advancedFilter
        val col1X = modalX + 8
        // The three columns start 112 px apart, and colW 108 leaves a 4 px gap. The third column
        // ends at modalX + 342, so the modal needs at least 350 px width to keep the 8 px right
        // margin.
        val col2X = modalX + 120
        val col3X = modalX + 232
        val row1Y = filterSectionY + 16
        val row2Y = filterSectionY + 33
        val colW = 108
        val col3W = 110

        // Filter 1: onlyHiddenAbility
        val isHaActive = activeFilter.onlyHiddenAbility
        val isHaHovered = mouseX >= col1X && mouseX <= col1X + colW && mouseY >= row1Y && mouseY <= row1Y + 14
        val haBg = if (isHaActive) {
            if (isHaHovered) 0xFF8E44AD.toInt() else 0xFF6C3483.toInt()
        } else {
            if (isHaHovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val haBorder = if (isHaActive) 0xFFBE2EDD.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(col1X, row1Y, col1X + colW, row1Y + 14, haBg)
        guiGraphics.fill(col1X, row1Y, col1X + colW, row1Y + 1, haBorder)
        guiGraphics.fill(col1X, row1Y + 13, col1X + colW, row1Y + 14, haBorder)
        val haText = if (isHaActive) "Talent Caché : OUI" else "Talent Caché : Tout"
        guiGraphics.drawCenteredString(this.font, haText, col1X + colW / 2, row1Y + 3, -1)

        // Filter 2: minPerfectIvs
        val ivText = when (activeFilter.minPerfectIvs) {
            0 -> "31 IVs : Tout"
            1 -> "31 IVs : ≥ 1"
            3 -> "31 IVs : ≥ 3"
            6 -> "31 IVs : 6 (Max)"
            else -> "31 IVs : Tout"
        }
        val isIvActive = activeFilter.minPerfectIvs > 0
        val isIvHovered = mouseX >= col2X && mouseX <= col2X + colW && mouseY >= row1Y && mouseY <= row1Y + 14
        val ivBg = if (isIvActive) {
            if (isIvHovered) 0xFFD35400.toInt() else 0xFFBA4A00.toInt()
        } else {
            if (isIvHovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val ivBorder = if (isIvActive) 0xFFE67E22.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(col2X, row1Y, col2X + colW, row1Y + 14, ivBg)
        guiGraphics.fill(col2X, row1Y, col2X + colW, row1Y + 1, ivBorder)
        guiGraphics.fill(col2X, row1Y + 13, col2X + colW, row1Y + 14, ivBorder)
        guiGraphics.drawCenteredString(this.font, ivText, col2X + colW / 2, row1Y + 3, -1)

        // Filter 3: sizeFilter
        val sizeText = when (activeFilter.sizeFilter) {
            SizeFilter.ANY -> "Taille : Toute"
            SizeFilter.RARE_ONLY -> "Taille : Rares"
            SizeFilter.ONLY_MICROSCOPIC -> "Taille : Micro"
            SizeFilter.ONLY_GIGANTIC -> "Taille : Colossal"
        }
        val isSizeActive = activeFilter.sizeFilter != SizeFilter.ANY
        val isSizeHovered = mouseX >= col3X && mouseX <= col3X + col3W && mouseY >= row1Y && mouseY <= row1Y + 14
        val sizeBg = if (isSizeActive) {
            if (isSizeHovered) 0xFF2980B9.toInt() else 0xFF1F618D.toInt()
        } else {
            if (isSizeHovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val sizeBorder = if (isSizeActive) 0xFF3498DB.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(col3X, row1Y, col3X + col3W, row1Y + 14, sizeBg)
        guiGraphics.fill(col3X, row1Y, col3X + col3W, row1Y + 1, sizeBorder)
        guiGraphics.fill(col3X, row1Y + 13, col3X + col3W, row1Y + 14, sizeBorder)
        guiGraphics.drawCenteredString(this.font, sizeText, col3X + col3W / 2, row1Y + 3, -1)

        // Filter 4: inWorldGlowing
        val isGlowActive = activeFilter.inWorldGlowing
        val isGlowHovered = mouseX >= col1X && mouseX <= col1X + colW && mouseY >= row2Y && mouseY <= row2Y + 14
        val glowBg = if (isGlowActive) {
            if (isGlowHovered) 0xFF27AE60.toInt() else 0xFF1E8449.toInt()
        } else {
            if (isGlowHovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val glowBorder = if (isGlowActive) 0xFF2ECC71.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(col1X, row2Y, col1X + colW, row2Y + 14, glowBg)
        guiGraphics.fill(col1X, row2Y, col1X + colW, row2Y + 1, glowBorder)
        guiGraphics.fill(col1X, row2Y + 13, col1X + colW, row2Y + 14, glowBorder)
        val glowText = if (isGlowActive) "Lueur 3D : OUI" else "Lueur 3D : NON"
        guiGraphics.drawCenteredString(this.font, glowText, col1X + colW / 2, row2Y + 3, -1)

        // Filter 5: inWorldParticles
        val isPartActive = activeFilter.inWorldParticles
        val isPartHovered = mouseX >= col2X && mouseX <= col2X + colW && mouseY >= row2Y && mouseY <= row2Y + 14
        val partBg = if (isPartActive) {
            if (isPartHovered) 0xFF27AE60.toInt() else 0xFF1E8449.toInt()
        } else {
            if (isPartHovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt()
        }
        val partBorder = if (isPartActive) 0xFF2ECC71.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(col2X, row2Y, col2X + colW, row2Y + 14, partBg)
        guiGraphics.fill(col2X, row2Y, col2X + colW, row2Y + 1, partBorder)
        guiGraphics.fill(col2X, row2Y + 13, col2X + colW, row2Y + 14, partBorder)
        val partText = if (isPartActive) "Particules : OUI" else "Particules : NON"
        guiGraphics.drawCenteredString(this.font, partText, col2X + colW / 2, row2Y + 3, -1)

        // Filter 6: Reset Filters
        val hasFilters = activeFilter.hasAnyFilter()
        val isResetHovered = mouseX >= col3X && mouseX <= col3X + col3W && mouseY >= row2Y && mouseY <= row2Y + 14
        val resetBg = if (hasFilters) {
            if (isResetHovered) 0xFF992222.toInt() else 0xFF551111.toInt()
        } else {
            0xFF181C26.toInt()
        }
        val resetBorder = if (hasFilters) 0xFFE74C3C.toInt() else 0xFF282D3C.toInt()
        guiGraphics.fill(col3X, row2Y, col3X + col3W, row2Y + 14, resetBg)
        guiGraphics.fill(col3X, row2Y, col3X + col3W, row2Y + 1, resetBorder)
        guiGraphics.fill(col3X, row2Y + 13, col3X + col3W, row2Y + 14, resetBorder)
        val resetTextColor = if (hasFilters) 0xFFFFAAAA.toInt() else 0xFF666666.toInt()
        guiGraphics.drawCenteredString(this.font, "Réinitialiser", col3X + col3W / 2, row2Y + 3, resetTextColor)

        // 5. CUSTOM WATCHLIST LIST SECTION
        val listSectionY = modalY + 166
        guiGraphics.fill(modalX + 8, listSectionY, modalX + modalW - 8, listSectionY + 1, -0xD7D2C4)
        guiGraphics.drawString(this.font, "§e§lMA LISTE DE TRACKING§r §7(${PokemonTrackingManager.customWatchlist.size})§r", modalX + 10, listSectionY + 5, -1, false)

        // Clear All & Toggle in Watchlist Button
        val inList = curSp != null && PokemonTrackingManager.isInWatchlist(curSp)
        val toggleBtnW = 100
        val toggleBtnX = modalX + modalW - 10 - toggleBtnW
        val toggleBtnY = listSectionY + 3
        val isToggleHovered = mouseX >= toggleBtnX && mouseX <= toggleBtnX + toggleBtnW &&
                mouseY >= toggleBtnY && mouseY <= toggleBtnY + 13
        val toggleBg = if (inList) {
            if (isToggleHovered) 0xFFC0392B.toInt() else 0xFF7F1D1D.toInt()
        } else {
            if (isToggleHovered) 0xFF27AE60.toInt() else 0xFF1E3A2B.toInt()
        }
        guiGraphics.fill(toggleBtnX, toggleBtnY, toggleBtnX + toggleBtnW, toggleBtnY + 13, toggleBg)
        val toggleText = if (inList) "− Retirer $b2Labels" else "+ Ajouter $b2Labels"
        guiGraphics.drawCenteredString(this.font, toggleText, toggleBtnX + toggleBtnW / 2, toggleBtnY + 3, -1)

        // Vider button
        if (PokemonTrackingManager.customWatchlist.isNotEmpty()) {
            val clearBtnW = 40
            val clearBtnX = toggleBtnX - clearBtnW - 4
            val isClearHovered = mouseX >= clearBtnX && mouseX <= clearBtnX + clearBtnW &&
                    mouseY >= toggleBtnY && mouseY <= toggleBtnY + 13
            val clearBg = if (isClearHovered) 0xFF882222.toInt() else 0xFF441818.toInt()
            guiGraphics.fill(clearBtnX, toggleBtnY, clearBtnX + clearBtnW, toggleBtnY + 13, clearBg)
            guiGraphics.drawCenteredString(this.font, "Vider", clearBtnX + clearBtnW / 2, toggleBtnY + 3, 0xFFFFAAAA.toInt())
        }

        // Watchlist Scrollable Rectangle Area
        val listBoxW = modalW - 16
        // The box runs from 19 px below the list header down to 8 px above the modal bottom, which
        // works out to modalH − 193. For example, modalH 260 gives 67 px. A modal shorter than
        // that leaves zero or negative height.
        val listBoxH = modalH - (listSectionY + 19 - modalY) - 8
        val listBoxX = modalX + 8
        val listBoxY = listSectionY + 19
        
        guiGraphics.fill(listBoxX, listBoxY, listBoxX + listBoxW, listBoxY + listBoxH, -0xF2F0EA)
        guiGraphics.fill(listBoxX, listBoxY, listBoxX + listBoxW, listBoxY + 1, -0xE0DBCE)
        guiGraphics.fill(listBoxX, listBoxY + listBoxH - 1, listBoxX + listBoxW, listBoxY + listBoxH, -0xE0DBCE)
        guiGraphics.fill(listBoxX, listBoxY, listBoxX + 1, listBoxY + listBoxH, -0xE0DBCE)
        guiGraphics.fill(listBoxX + listBoxW - 1, listBoxY, listBoxX + listBoxW, listBoxY + listBoxH, -0xE0DBCE)

        // Row positions and the alternating colours follow the order of this list copy.
        val customWatchlistList = PokemonTrackingManager.customWatchlist.toList()
        // An empty list draws only the two hint lines, centred around the box's vertical middle.
        if (customWatchlistList.isEmpty()) {
            val msg1 = "§7Votre liste de tracking est actuellement vide."
            val msg2 = "§8Cliquez sur \"+ Ajouter\" ou sur l'étoile ⭐ pour y inscrire un Pokémon."
            guiGraphics.drawCenteredString(this.font, msg1, listBoxX + listBoxW / 2, listBoxY + listBoxH / 2 - 8, 0xFF888888.toInt())
            guiGraphics.drawCenteredString(this.font, msg2, listBoxX + listBoxW / 2, listBoxY + listBoxH / 2 + 3, 0xFF666666.toInt())
        } else {
            val rowHeight = 19
            val totalListH = customWatchlistList.size * rowHeight
            // The limit is recomputed every frame from the live list size. For example, 10 rows ×
            // 19 = 190 px in a 67 px box gives a limit of 123. It is only updated when the list is
            // non-empty, so after the list empties it keeps its last value.
            trackerWatchlistMaxScroll = max(0.0, (totalListH - listBoxH).toDouble())
            
            // The scissor is inset by 1 px on each side so scrolled rows never paint over the box
            // border drawn just above.
            guiGraphics.enableScissor(listBoxX + 1, listBoxY + 1, listBoxX + listBoxW - 1, listBoxY + listBoxH - 1)
            // The scroll offset is truncated to whole pixels, so fractional scroll amounts move
            // the rows only when they cross an integer.
            val renderListY = listBoxY + 2 - trackerWatchlistScrollOffset.toInt()
            
            customWatchlistList.forEachIndexed { idx, sp ->
                val rowY = renderListY + idx * rowHeight
                // Skip items outside the visible viewport boundaries
                if (rowY + rowHeight < listBoxY || rowY > listBoxY + listBoxH) return@forEachIndexed
                
                // Row hover stops 20 px short of the right edge, leaving that strip to the remove
                // button's own hit area.
                val isRowHovered = mouseX >= listBoxX + 2 && mouseX <= listBoxX + listBoxW - 20 &&
                        mouseY >= rowY && mouseY <= rowY + rowHeight - 1
                // Rows alternate between two shades by index parity, and hover overrides both.
                val rowBg = if (isRowHovered) 0xFF1B202D.toInt() else (if (idx % 2 == 0) 0xFF131722.toInt() else 0xFF0F121C.toInt())
                
                guiGraphics.fill(listBoxX + 2, rowY, listBoxX + listBoxW - 2, rowY + rowHeight - 1, rowBg)
                
                // Item stack icon
                val iconStack = getItemStack(sp, sp.standardForm)
                // Species without an item icon keep their row but leave the icon slot blank.
                if (!iconStack.isEmpty) {
                    guiGraphics.renderItem(iconStack, listBoxX + 4, rowY + 1)
                }
                
                // Pokedex ID + Name
                val dexNum = "#%04d".format(sp.nationalPokedexNumber)
                val rowText = "§6$dexNum§r §f${sp.translatedName.string}§r"
                guiGraphics.drawString(this.font, rowText, listBoxX + 24, rowY + 5, -1, false)
                
                // Remove button "✕", highlighted on hover
                val removeBtnX = listBoxX + listBoxW - 16
                // The remove hit area reaches 2 px left of the glyph and spans 12 px of the 19 px
                // row height.
                val isRemoveHovered = mouseX >= removeBtnX - 2 && mouseX <= removeBtnX + 10 &&
                        mouseY >= rowY + 2 && mouseY <= rowY + 14
                val delColor = if (isRemoveHovered) 0xFFFF4444.toInt() else 0xFF777777.toInt()
                guiGraphics.drawString(this.font, "✕", removeBtnX, rowY + 5, delColor, false)
            }
            
            guiGraphics.disableScissor()
            
            // Draw scrollbar if contents overflow the viewport
            if (trackerWatchlistMaxScroll > 0.0) {
                val scrollBarW = 2
                val scrollBarX = listBoxX + listBoxW - 4
                // The thumb height is proportional to the visible fraction, with a 10 px minimum.
                // For example, 67 × 67 / 190 = 23 px. totalListH is non-zero here because this
                // branch needs a non-empty list.
                val scrollBarH = max(10, (listBoxH * listBoxH) / totalListH)
                // The thumb travels across the free track (listBoxH − scrollBarH) in step with
                // offset / max. Dividing by max is guarded by the check above.
                val scrollBarY = listBoxY + ((listBoxH - scrollBarH) * (trackerWatchlistScrollOffset / trackerWatchlistMaxScroll)).toInt()
                guiGraphics.fill(scrollBarX, listBoxY, scrollBarX + scrollBarW, listBoxY + listBoxH, -0xE7E3D8)
                guiGraphics.fill(scrollBarX, scrollBarY, scrollBarX + scrollBarW, scrollBarY + scrollBarH, -0xAB5F01)
            }
        }

        // This balances the pushPose above. The early return for a closed modal happens before the
        // push, so no path leaves the stack unbalanced.
        poseStack.popPose()
    }
}
