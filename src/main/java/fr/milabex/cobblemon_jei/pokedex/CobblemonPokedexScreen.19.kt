package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.FormData
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionPlannerService
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionSuggestionEngine
import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager as PT
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents

/**
 * Client-side Pokédex screen. The tracker modal and the expedition modal are handled here as
 * overlays over the search box.
 */
class CobblemonPokedexScreen : Screen(Component.empty()) {

    private lateinit var searchBox: EditBox

    // ── Tracker Kotlin Modal ─────────────────────
    private var isTrackerModalOpen = false
    private var trackerWatchlistScrollOffset = 0.0

    // ── Modal Expéditions & Logistique ──────────────────────────────────────────
    private var isExpeditionModalOpen = false
    private var isExpeditionLoading = false
    private var expeditionScrollOffset = 0.0

    // ── État tracker ─────────────────────────────────────────────────────────

    private var allTracked:     List<TrackedPokemon>  = emptyList()

    private var selectedTracked: TrackedPokemon? = null
    private var selectedForm: FormData? = null

    /**
     * Hit-tests one click against the tracker modal. Every matched region returns, so a click runs
     * at most one action, and the checks run top to bottom in the order the controls are laid out.
     */
    private fun handleTrackerModalClick(mouseX: Double, mouseY: Double) {
        val (modalX, modalY, modalW, modalH) = getTrackerModalBounds()

        // 1. Bouton Fermer (Croix)
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        // The close cross is a 14x14 square whose left edge sits 18 px in from the modal's right
        // edge.
        if (mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14) {
            closeTrackerModal()
            return
        }

        // 2. Bouton Expédition Ouvrir
        val expModalBtnX = modalX + modalW - 116
        val expModalBtnY = modalY + 4
        val expModalBtnW = 92
        val expModalBtnH = 14
        if (mouseX >= expModalBtnX && mouseX <= expModalBtnX + expModalBtnW && mouseY >= expModalBtnY && mouseY <= expModalBtnY + expModalBtnH) {
            closeTrackerModal()
            openExpeditionModal()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // 2.5. Bouton Liste Objectifs (dans le bandeau statut)
        if (PT.currentMode == TrackingMode.GOALS) {
            val statusY = modalY + 26
            val goalsBtnW = 68
            val goalsBtnH = 14
            val goalsBtnX = modalX + modalW - 8 - goalsBtnW - 4
            val goalsBtnY = statusY + 4
            if (mouseX >= goalsBtnX && mouseX <= goalsBtnX + goalsBtnW && mouseY >= goalsBtnY && mouseY <= goalsBtnY + goalsBtnH) {
                val activeGoals = GoalService.getActiveGoals()
                openTargetsDetailModal(
                    title = "Objectifs d'Expédition",
                    subtitle = "${activeGoals.size} Pokémon cibles suivis",
                    targets = activeGoals.map { it.target }
                )
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return
            }
        }

        // Clic en dehors du modal : fermeture
        if (mouseX < modalX || mouseX > modalX + modalW || mouseY < modalY || mouseY > modalY + modalH) {
            closeTrackerModal()
            return
        }

        val curSp       = selectedTracked?.species

        val fullW       = modalW - 16
        // Two buttons share the row with a 4 px gap between them. For example, modalW = 500 gives
        // fullW = 484 and halfW = 240.
        val halfW       = (fullW - 4) / 2
        val pad         = 8

        // ── Row 1 : All Uncaught
        val btnRow1Y = modalY + 52
        if (mouseX >= modalX + pad && mouseX <= modalX + pad + fullW && mouseY >= btnRow1Y && mouseY <= btnRow1Y + 16) {
            if (PT.currentMode == TrackingMode.ALL_UNCAUGHT) {
                PT.stopTracking()
            } else {
                PT.trackAllUncaught()
            }
            updateTrackerButton()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // ── Row 2 : Track Selected & Evo Line
        val btnRow2Y = modalY + 72
        
        // B1 : Track Selected
        if (mouseX >= modalX + pad && mouseX <= modalX + pad + halfW && mouseY >= btnRow2Y && mouseY <= btnRow2Y + 16) {
            // With no selection the click is still consumed, so it never falls through to the
            // controls below.
            if (curSp != null) {
                if (PT.currentMode == TrackingMode.SINGLE && PT.targetSpecies == curSp) {
                    PT.stopTracking()
                } else {
                    PT.trackSingle(curSp, selectedForm)
                }
                updateTrackerButton()
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            }
            return
        }

        // B2 : Track Evo Line
        val b3X = modalX + pad + halfW + 4
        if (mouseX >= b3X && mouseX <= b3X + halfW && mouseY >= btnRow2Y && mouseY <= btnRow2Y + 16) {
            if (curSp != null) {
                if (PT.currentMode == TrackingMode.EVOLUTION_LINE && PT.evolutionBaseSpecies == curSp) {
                    PT.stopTracking()
                } else {
                    PT.trackEvolutionLine(curSp)
                }
                updateTrackerButton()
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            }
            return
        }

        // ── Row 3 : Goals & Stop All
        val btnRow3Y = modalY + 92
        
        // B1 : Goals & Watchlist
        if (mouseX >= modalX + pad && mouseX <= modalX + pad + halfW && mouseY >= btnRow3Y && mouseY <= btnRow3Y + 16) {
            // This button toggles off either list mode. Otherwise it prefers active goals and
            // falls back to the custom watchlist when there are none.
            if (PT.currentMode == TrackingMode.GOALS || PT.currentMode == TrackingMode.CUSTOM_LIST) {
                PT.stopTracking()
            } else {
                val hasGoals = GoalService.getActiveGoals().isNotEmpty()
                if (hasGoals) {
                    PT.trackGoals()
                } else {
                    PT.trackCustomList()
                }
            }
            updateTrackerButton()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // B2 : Stop All
        if (mouseX >= b3X && mouseX <= b3X + halfW && mouseY >= btnRow3Y && mouseY <= btnRow3Y + 16) {
            PT.stopTracking()
            updateTrackerButton()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.8f))
            return
        }

        // ── Section FILTRES
        val filterSectionY = modalY + 114
        val advFilter = PT.advancedFilter

        // Row 1
        val row1Y = filterSectionY + 16
        // Column widths are fixed rather than derived from modalW. Three columns (108 + 4 + 108 +
        // 4 + 110) span 334 px from the left padding.
        val colW = 108
        val col1X = modalX + pad
        val col2X = col1X + colW + 4
        val col3X = col2X + colW + 4
        val col3W = 110

        if (mouseX >= col1X && mouseX <= col1X + colW && mouseY >= row1Y && mouseY <= row1Y + 14) {
            advFilter.onlyHiddenAbility = !advFilter.onlyHiddenAbility
            PT.saveConfig()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
            return
        }

        if (mouseX >= col2X && mouseX <= col2X + colW && mouseY >= row1Y && mouseY <= row1Y + 14) {
            // Cycles 0 → 1 → 3 → 6 → 0. Any other stored value also resets to 0.
            advFilter.minPerfectIvs = when (advFilter.minPerfectIvs) {
                0 -> 1
                1 -> 3
                3 -> 6
                else -> 0
            }
            PT.saveConfig()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
            return
        }

        if (mouseX >= col3X && mouseX <= col3X + col3W && mouseY >= row1Y && mouseY <= row1Y + 14) {
            advFilter.sizeFilter = advFilter.sizeFilter.next()
            PT.saveConfig()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
            return
        }

        // Row 2
        val row2Y = filterSectionY + 33
        if (mouseX >= col1X && mouseX <= col1X + colW && mouseY >= row2Y && mouseY <= row2Y + 14) {
            advFilter.inWorldGlowing = !advFilter.inWorldGlowing
            PT.saveConfig()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        if (mouseX >= col2X && mouseX <= col2X + colW && mouseY >= row2Y && mouseY <= row2Y + 14) {
            advFilter.inWorldParticles = !advFilter.inWorldParticles
            PT.saveConfig()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        if (mouseX >= col3X && mouseX <= col3X + col3W && mouseY >= row2Y && mouseY <= row2Y + 14) {
            // Resetting when nothing is set is skipped, which avoids a save and a sound. The click
            // is consumed either way.
            if (advFilter.hasAnyFilter()) {
                advFilter.resetFilters()
                PT.saveConfig()
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
            }
            return
        }

        // ── Section LISTE DE SUIVI
        val listSectionY = modalY + 166
        
        // Toggle Button
        val toggleBtnW = 100
        val toggleBtnX = modalX + modalW - 10 - toggleBtnW
        val toggleBtnY = listSectionY + 3
        if (mouseX >= toggleBtnX && mouseX <= toggleBtnX + toggleBtnW && mouseY >= toggleBtnY && mouseY <= toggleBtnY + 13) {
            if (curSp != null) {
                PT.toggleWatchlist(curSp)
                updateTrackerButton()
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
            }
            return
        }

        // Clear Watchlist Button
        if (PT.customWatchlist.isNotEmpty()) {
            val clearBtnX = toggleBtnX - 44
            val clearBtnW = 40
            if (mouseX >= clearBtnX && mouseX <= clearBtnX + clearBtnW && mouseY >= toggleBtnY && mouseY <= toggleBtnY + 13) {
                PT.clearWatchlist()
                updateTrackerButton()
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.8f))
                return
            }
        }

        // Custom Watchlist Contents
        val boxX = modalX + pad
        val boxY = listSectionY + 19
        val boxW = modalW - (pad * 2)
        // boxY - modalY is 185, so the box height is modalH - 193. For example, modalH 320 gives
        // 127.
        val boxH = modalH - (boxY - modalY) - pad

        if (mouseX >= boxX && mouseX <= boxX + boxW && mouseY >= boxY && mouseY <= boxY + boxH) {
            // Iterates a copy, so removeFromWatchlist inside the loop never changes the collection
            // being walked.
            val list = PT.customWatchlist.toList()
            val rowH = 19
            // Each row is 19 px, shifted up by the scroll offset, which is truncated to whole
            // pixels. Only rows overlapping the box can match, because of the bounds check above.
            val startY = boxY + 2 - trackerWatchlistScrollOffset.toInt()
            for ((idx, spInList) in list.withIndex()) {
                val rowY = startY + idx * rowH
                if (mouseY >= rowY && mouseY <= rowY + rowH - 1) {
                    val delX = boxX + boxW - 16
                    // The delete zone is the rightmost 20 px of the row, from boxW - 20 to boxW -
                    // 4.
                    if (mouseX >= delX - 4 && mouseX <= delX + 12) {
                        // Suppression
                        PT.removeFromWatchlist(spInList)
                        updateTrackerButton()
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
                    } else {
                        // Sélection du Pokémon
                        val tracked = allTracked.find { PT.isSameSpecies(it.species, spInList) }
                        if (tracked != null) {
                            selectedTracked = tracked
                            selectedForm = spInList.getStandardForm()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                        }
                    }
                    return
                }
            }
            // Clicks inside the box but below the last row are consumed too.
            return
        }
    }

    fun openExpeditionModal() {
        isExpeditionModalOpen = true
        isTrackerModalOpen   = false
        // Disabling the search box keeps keystrokes from reaching it while the expedition modal is
        // up.
        searchBox.active     = false
        isExpeditionLoading  = true
        expeditionScrollOffset = 0.0

        // Both computations run off the client thread. Passing Minecraft.getInstance() as the
        // executor applies the results on the client thread, where rendering reads them.
        CompletableFuture.supplyAsync {
            val suggestions = ExpeditionSuggestionEngine.generateSuggestions()
            val plan        = ExpeditionPlannerService.planForActiveGoals()
            suggestions to plan
        }.thenAcceptAsync({ (suggestions, plan) ->
            PRE.suggestions    = suggestions
            PRE.lastPlan       = plan
            // Reset on every fresh result, not only on the first open.
            PRE.isWarningDismissed = false
            isExpeditionLoading = false
        }, Minecraft.getInstance())
    }

    fun closeExpeditionModal() {
        isExpeditionModalOpen = false
        // Only the search box is re-enabled. The tracker modal is not reopened.
        searchBox.active      = true
    }

    private fun getExpeditionModalBounds(): IntArray {
        // Capped at 580x320, and otherwise the screen minus a 10 px margin on each side. For
        // example, a width of 400 gives modalW 380 and modalX 10. Integer division rounds an odd
        // remainder down.
        val modalW = minOf(580, width - 20)
        val modalH = minOf(320, height - 20)
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        return intArrayOf(modalX, modalY, modalW, modalH)
    }

}
