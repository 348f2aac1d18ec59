package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.journeymap.CobblemonOverlayManager
import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.sounds.SoundEvents

class CobblemonPokedexScreen : Screen(CobblemonJEIComponents.POKEDEX) {

    enum class SpawnSubCategory(val label: String, val tooltip: String) {
        NATURAL("\ud83c\udf32 Naturel", "Zones et conditions d'apparition sauvage"),
        POKE_SNACK("\ud83c\udf6a Pok\u00e9 Snack", "Assaisonnements optimaux et recette pour attirer ce Pok\u00e9mon")
    }

    enum class Tab(val labelKey: String) {
        ALL("gui.cobblemon_jei.pokedex.tab.all"),
        MISSING("gui.cobblemon_jei.pokedex.tab.missing"),
        EVOLUTIONS("gui.cobblemon_jei.pokedex.tab.evolutions")
    }
    
    private var currentTab = Tab.ALL
    private var allTracked: List<TrackedPokemon> = emptyList()
    private var filteredTracked: List<TrackedPokemon> = emptyList()
    private var selectedTracked: TrackedPokemon? = null
    private var filteredGoals: MutableList<EvolutionGoal> = mutableListOf()
    private var selectedGoal: EvolutionGoal? = null
    
    // Selected form state for the right panel
    private var selectedForm: FormData? = null

    // Shiny toggle states
    private var globalShinyForms = false
    private val individualShinyForms = mutableSetOf<String>() // forms that should show shiny
    private var shinyHeaderButtonRect: IntArray? = null
    private var zoomHeaderButtonRect: IntArray? = null
    private val shinyCardButtonRects = mutableListOf<Pair<IntArray, FormData>>() // rect → form
    private val zoomCardButtonRects = mutableListOf<Pair<IntArray, FormData>>() // rect → form
    private val selectCardButtonRects = mutableListOf<Pair<IntArray, FormData>>() // rect → form
    private var topPreviewRect: IntArray? = null

    // Zoom Modal
    private var isZoomModalOpen = false
    private var zoomModalForm: FormData? = null
    
    // Scroll for left panel
    private var scrollOffset = 0.0
    private var isDraggingScrollbar = false
    private var dragStartMouseY = 0.0
    private var dragStartScroll = 0.0

    private val cardWidth = 60
    private val cardHeight = 72
    private val cardGap = 4
    private val evoCardHeight = 48

    // --- Right Panel Tabs ---
    private var currentRightPanelTab = RightPanelTab.FORMS
    private var currentSpawnCategory = SpawnSubCategory.NATURAL
    private var spawnCategoryNaturalBtnRect: IntArray? = null
    private var spawnCategorySnackBtnRect: IntArray? = null
    private var monumentTrackerToggleRect: IntArray? = null
    private var rightPanelScrollOffset = 0.0
    private var rightPanelMaxScroll = 0.0
    private var isDraggingRightScrollbar = false
    private var dragStartRightMouseY = 0.0
    private var dragStartRightScroll = 0.0
    // Map clickable pokemon to their own rects inside the right panel: Rect -> Species
    private val rightPanelClickablePokemon = mutableListOf<Triple<IntArray, Species, Boolean>>()

    // --- Modal Tracker ---
    private var isTrackerModalOpen = false

    private var watchlistHeaderButtonRect: IntArray? = null
    private var trackHeaderButtonRect: IntArray? = null

    // --- Expedition Modal ---
    private var isExpeditionModalOpen = false

    // --- Objectives/Targets Modal ---
    private var isTargetsDetailModalOpen = false

    // --- Filter Modal ---
    private var isFilterModalOpen = false

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only the left button is handled here. Every other button goes straight to the default
        // Screen handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)

        // Handle modals first if open
        if (isTargetsDetailModalOpen) {
            handleTargetsDetailModalClick(mouseX, mouseY)
            return true
        }
        if (isExpeditionModalOpen) {
            handleExpeditionModalClick(mouseX, mouseY)
            return true
        }
        if (isTrackerModalOpen) {
            handleTrackerModalClick(mouseX, mouseY)
            return true
        }
        if (isFilterModalOpen) {
            handleFilterModalClick(mouseX, mouseY)
            return true
        }
        if (isZoomModalOpen) {
            handleZoomModalClick(mouseX, mouseY)
            return true
        }

        // Watchlist Quick Toggle in Header
        watchlistHeaderButtonRect?.let { (bx, by, bw, bh) ->
            if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                // With no selection the click is still consumed, but nothing is toggled and no
                // sound plays.
                selectedTracked?.species?.let {
                    PokemonTrackingManager.toggleWatchlist(it)
                    updateTrackerButton()
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
                }
                return true
            }
        }

        // Track Target Button in Header
        trackHeaderButtonRect?.let { (bx, by, bw, bh) ->
            if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                openTrackerModal()
                return true
            }
        }

        // Large preview in header opens the zoom modal
        topPreviewRect?.let { (px, py, pw, ph) ->
            if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
                // If no form has been picked, the preview falls back to the species' standard
                // form. With nothing selected, null is passed to openZoomModal.
                val formForPreview = selectedForm ?: selectedTracked?.species?.standardForm
                openZoomModal(formForPreview)
                return true
            }
        }

        // Check Tab Switches
        for (tab in RightPanelTab.values()) {
            val tr = getRightPanelTabRect(tab)
            val tx = tr[0]
            val ty = tr[1]
            val tw = tr[2]
            val th = tr[3]
            if (mouseX >= tx && mouseX <= tx + tw && mouseY >= ty && mouseY <= ty + th) {
                currentRightPanelTab = tab
                // The new tab starts scrolled to the top, because the old offset belongs to
                // different content.
                rightPanelScrollOffset = 0.0
                return true
            }
        }

        val rp = getRightPanelBounds()
        val rpX = rp[0]
        val rpY = rp[1]
        val rpW = rp[2]
        val rpH = rp[3]
        // The scrollable content band starts 107 px below the panel top and stops 26 px above its
        // bottom. For example, rpY = 20 and rpH = 200 give a start of 127 and a height of 87.
        val contentStartY = rpY + 107
        val contentHeight = rpY + rpH - 26 - contentStartY
        // The scrollbar sits 5 px inside the right edge. Its hit zone below runs from 3 px left to
        // 5 px right of it.
        val rightScrollbarX = rpX + rpW - 5
        
        // Modal Screen Buttons if in FORMS tab
        if (currentRightPanelTab == RightPanelTab.FORMS) {
            zoomHeaderButtonRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    val form = selectedForm ?: selectedTracked?.species?.standardForm
                    openZoomModal(form)
                    return true
                }
            }

            shinyHeaderButtonRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    globalShinyForms = !globalShinyForms
                    // Flipping the global shiny state drops every per-form override, so all cards
                    // follow the new global state.
                    individualShinyForms.clear()
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
                    return true
                }
            }

            // Mouse clicked toggles for zoom, select, shiny
            if (mouseX >= rpX && mouseX <= rpX + rpW && mouseY >= contentStartY && mouseY <= contentStartY + contentHeight) {
                // Zoom, then select, then shiny: where rects overlap, the earlier list wins.
                for ((rect, form) in zoomCardButtonRects) {
                    val (bx, by, bw, bh) = rect
                    if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                        openZoomModal(form)
                        return true
                    }
                }
                for ((rect, form) in selectCardButtonRects) {
                    val (bx, by, bw, bh) = rect
                    if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                        selectedForm = form
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
                        return true
                    }
                }
                for ((rect, form) in shinyCardButtonRects) {
                    val (bx, by, bw, bh) = rect
                    if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                        toggleFormShiny(form)
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                        return true
                    }
                }
            }
        }

        // Structure toggle and spawn category buttons (SPAWNS tab)
        if (currentRightPanelTab == RightPanelTab.SPAWNS) {
            monumentTrackerToggleRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    StructureOverlayManager.cycleTrackingMode()
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    return true
                }
            }

            spawnCategoryNaturalBtnRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    currentSpawnCategory = SpawnSubCategory.NATURAL
                    rightPanelScrollOffset = 0.0
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    return true
                }
            }

            spawnCategorySnackBtnRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    currentSpawnCategory = SpawnSubCategory.POKE_SNACK
                    rightPanelScrollOffset = 0.0
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    return true
                }
            }
        }

        // Right Panel Scrollbar drag check
        if (rightPanelMaxScroll > 0 && mouseX >= rightScrollbarX - 3 && mouseX <= rightScrollbarX + 5 &&
            mouseY >= contentStartY && mouseY <= contentStartY + contentHeight) {
            isDraggingRightScrollbar = true
            dragStartRightMouseY = mouseY
            dragStartRightScroll = rightPanelScrollOffset
            return true
        }

        // Right Panel Interactions
        if (currentRightPanelTab == RightPanelTab.EVOLUTIONS || currentRightPanelTab == RightPanelTab.SPAWNS) {
            if (mouseX >= rpX && mouseX <= rpX + rpW && mouseY >= contentStartY && mouseY <= contentStartY + contentHeight) {
                for ((rect, species1, _) in rightPanelClickablePokemon) {
                    val (rx, ry, rw, rh) = rect
                    if (mouseX >= rx && mouseX <= rx + rw && mouseY >= ry && mouseY <= ry + rh) {
                        val clickedSp = species1
                        // A clicked species only changes the selection if it is in allTracked.
                        // Otherwise the click falls through to the checks below.
                        val found = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, clickedSp) }
                        if (found != null) {
                            selectedTracked = found
                            // Form, shiny overrides, zoom and scroll all belong to the previous
                            // selection, so they are reset.
                            selectedForm = null
                            individualShinyForms.clear()
                            zoomModalForm = null
                            rightPanelScrollOffset = 0.0
                            return true
                        }
                    }
                }
            }
        }

        // Check buttons
        val btnY = rpY + rpH - 22
        // The bottom buttons split the width minus 8 px margins on each side and a 4 px gap. For
        // example, rpW = 200 gives halfW = 90, with track at rpX+8 and the map button at rpX+102,
        // both 16 px tall.
        val availW = rpW - 16
        val halfW = (availW - 4) / 2
        
        val trackBtnX = rpX + 8
        val jmBtnX = trackBtnX + halfW + 4

        if (mouseY >= btnY && mouseY <= btnY + 16) {
            if (mouseX >= trackBtnX && mouseX <= trackBtnX + halfW) {
                // Open Tracking Modal
                openTrackerModal()
                return true
            }
            if (mouseX >= jmBtnX && mouseX <= jmBtnX + halfW) {
                selectedTracked?.let {
                    val form = selectedForm ?: it.species.standardForm
                    CobblemonOverlayManager.setOverlay(it.species, form)
                }
                // Consumed even with nothing selected, so the click never reaches the left panel.
                return true
            }
        }

        // Left panel: scrollbar drag check
        val (leftX, topY, areaW, areaH) = getLeftAreaBounds()
        // The left scrollbar is the rightmost 8 px of the left area. The content hit test below
        // stops where it begins.
        val scrollbarX = leftX + areaW - 8
        if (mouseX >= scrollbarX && mouseX <= leftX + areaW &&
            mouseY >= topY && mouseY <= topY + areaH) {
            isDraggingScrollbar = true
            dragStartMouseY = mouseY
            dragStartScroll = scrollOffset
            return true
        }

        // Left panel content interaction
        if (mouseX >= leftX && mouseX <= leftX + areaW - 8 &&
            mouseY >= topY && mouseY <= topY + areaH) {

            // Content is drawn shifted up by the scroll offset, so hit rows are measured from this
            // shifted origin.
            val startY = topY + 4 - scrollOffset.toInt()

            if (currentTab == Tab.EVOLUTIONS) {
                // Rows repeat every evoCardHeight + 4 = 52 px.
                val index = ((mouseY - startY) / (evoCardHeight + 4)).toInt()
                if (index in 0 until filteredGoals.size) {
                    val goal = filteredGoals[index]
                    selectedGoal = goal
                    // This is null when the goal's target species is not tracked, leaving the
                    // right panel empty.
                    selectedTracked = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, goal.targetSpecies) }
                    selectedForm = null
                    individualShinyForms.clear()
                    zoomModalForm = null
                    rightPanelScrollOffset = 0.0
                    return true
                }
            } else {
                // The column count is never below 1, so the index math holds on very narrow areas.
                // For example, areaW = 270 gives usableW = 256 and 256 / 64 = 4 columns.
                val usableW = areaW - 14
                val cols = maxOf(1, usableW / (cardWidth + cardGap))

                // Column and row use the full pitch including the gap, so a click in the 4 px gap
                // after a card selects that card.
                val col = ((mouseX - (leftX + 4)) / (cardWidth + cardGap)).toInt()
                val row = ((mouseY - startY) / (cardHeight + cardGap)).toInt()
                if (col in 0 until cols && row >= 0) {
                    // Cards are laid out row-major. For example, with 4 columns, row 2 and col 1
                    // give index 9.
                    val index = row * cols + col
                    if (index in 0 until filteredTracked.size) {
                        selectedTracked = filteredTracked[index]
                        selectedForm = null
                        individualShinyForms.clear()
                        zoomModalForm = null
                        rightPanelScrollOffset = 0.0
                        return true
                    }
                }
            }
        }

        // Clicks that hit nothing above are passed on to the default Screen handling.
        return super.mouseClicked(mouseX, mouseY, button)
    }

}
