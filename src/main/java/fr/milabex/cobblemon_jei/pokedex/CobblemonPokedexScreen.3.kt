package fr.milabex.cobblemon_jei.pokedex

import java.text.Normalizer
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen() : Screen(Component.empty()) {

    enum class Tab(val labelKey: String) {
        ALL("gui.cobblemon_jei.pokedex.tab.all"),
        MISSING("gui.cobblemon_jei.pokedex.tab.missing"),
        EVOLUTIONS("gui.cobblemon_jei.pokedex.tab.evolutions")
    }

    private var currentTab = Tab.ALL
    private var onlyPcFeasibleEvolutions = false
    private lateinit var searchBox: EditBox
    private var isTrackerModalOpen: Boolean = false
    private var isExpeditionModalOpen: Boolean = false
    private var isTargetsDetailModalOpen: Boolean = false


    private val filterState: PokedexFilterState = PokedexFilterState()
    private var isFilterModalOpen = false
    private var activeFilterCategory: FilterCategory = FilterCategory.TYPES
    private lateinit var filterBtn: Button
    private lateinit var quickResetFilterBtn: Button
    private lateinit var biomeSearchBox: EditBox

    private var allTracked: List<TrackedPokemon> = emptyList()
    private var filteredTracked: List<TrackedPokemon> = emptyList()
    private var allGoals: List<EvolutionGoal> = emptyList()
    private var filteredGoals: List<EvolutionGoal> = emptyList()
    private var isZoomModalOpen = false

    private fun updateFilterButton() {
        // These isInitialized guards let this run before the buttons are created.
        if (::filterBtn.isInitialized) {
            filterBtn.message = getFilterButtonText()
            filterBtn.tooltip = if (filterState.isActive()) {
                Tooltip.create(Component.literal("Filtres actifs : ${filterState.activeCount()} (Cliquer pour modifier)"))
            } else {
                Tooltip.create(Component.literal("Ouvrir le panneau de filtres avancés"))
            }
        }
        if (::quickResetFilterBtn.isInitialized) {
            // The quick reset button only shows while at least one filter is active.
            quickResetFilterBtn.visible = filterState.isActive()
        }
    }

    private fun openFilterModal() {
        isFilterModalOpen = true
        searchBox.setFocused(false)
        updateFilterModalWidgetVisibility()
    }

    private fun closeFilterModal() {
        isFilterModalOpen = false
        updateFilterModalWidgetVisibility()
    }

    private fun updateFilterModalWidgetVisibility() {
        val showBiome = isFilterModalOpen && activeFilterCategory == FilterCategory.BIOME
        if (::biomeSearchBox.isInitialized) {
            biomeSearchBox.visible = showBiome
            biomeSearchBox.active = showBiome
            // A hidden biome box must also lose focus, or it would keep taking key input.
            if (!showBiome) biomeSearchBox.setFocused(false)
        }
        if (::searchBox.isInitialized) {
            // The main search box is disabled while the filter modal is open, so typed keys cannot
            // change the list behind it.
            searchBox.active = !isFilterModalOpen
            if (isFilterModalOpen) searchBox.setFocused(false)
        }
    }

    // Lowercases and strips diacritics so accented names match plain queries
    private fun normalizeText(text: String): String {
        // NFD splits accented letters into base letters plus combining marks, which \p{M} removes.
        // œ and æ do not decompose, so they are spelled out by hand.
        return Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD)
            .replace("\\p{M}".toRegex(), "")
            .replace("œ", "oe")
            .replace("æ", "ae")
    }

    private fun resetFilters() {
        filterState.reset()
        applyFilters()
    }



    private fun getFilterModalBounds(): IntArray {
        // The modal is capped at 410 x 226 and keeps a 10 px margin on each side on smaller
        // screens. It is centred both ways.
        val modalW = minOf(410, width - 20)
        val modalH = minOf(226, height - 20)
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        return intArrayOf(modalX, modalY, modalW, modalH)
    }


    private fun applyFilters() {
        val query = searchBox.value.trim().lowercase()
        when (currentTab) {
            Tab.ALL -> {
                filteredTracked = allTracked
                    .filter { matchesQuery(it, query) && PokedexFilterManager.matches(it, filterState) }
                    .let { PokedexFilterManager.sort(it, filterState.getSelectedSort()) }
            }
            Tab.MISSING -> {
                // This tab keeps encountered species as well as missing ones. Search and filters
                // then apply on top.
                filteredTracked = allTracked.filter {
                    (it.isMissing || it.isEncountered)
                }.filter {
                    matchesQuery(it, query) && PokedexFilterManager.matches(it, filterState)
                }.let { PokedexFilterManager.sort(it, filterState.getSelectedSort()) }
            }
            Tab.EVOLUTIONS -> {
                filteredGoals = allGoals
                    .asSequence()
                    .let {
                        if (onlyPcFeasibleEvolutions) {
                            it.filter { goal ->
                                goal.feasibility == EvolutionFeasibility.READY_TO_EVOLVE ||
                                goal.feasibility == EvolutionFeasibility.CAN_EVOLVE_WITH_PC
                            }
                        } else it
                    }
                    .let {
                        // The filter pass is skipped entirely when no filter is set.
                        if (filterState.isActive()) {
                            it.filter { goal ->
                                val dummyTarget = TrackedPokemon(goal.targetSpecies, goal.targetStatus, emptyList())
                                PokedexFilterManager.matches(dummyTarget, filterState)
                            }
                        } else it
                    }
                    .filter { matchesGoalQuery(it, query) }
                    .toList()
            }
        }
        recomputeMaxScroll()
        // Filtering can shrink the list, so the old offset is clamped back into the new range;
        // otherwise the view could sit past the last row.
        scrollOffset = scrollOffset.coerceIn(0.0, maxScroll)
        updateFilterButton()
    }

    private fun matchesQuery(item: TrackedPokemon, query: String): Boolean {
        // An empty or blank query matches everything.
        if (query.isBlank()) return true
        val cleanName = item.species.translatedName.string.lowercase()
        // Dex numbers are zero-padded to three digits. 25 becomes "025", so "025" and "#025" both
        // match.
        val dexStr = "%03d".format(item.nationalDexNumber)
        val dexFull = "#${dexStr}"
        val types = listOfNotNull(
            item.species.standardForm.primaryType.name.lowercase(),
            item.species.standardForm.secondaryType?.name?.lowercase()
        )
        return cleanName.contains(query) ||
                dexStr.contains(query) ||
                dexFull.contains(query) ||
                types.any { it.contains(query) }
    }

    private fun matchesGoalQuery(goal: EvolutionGoal, query: String): Boolean {
        if (query.isBlank()) return true
        val src = goal.sourceSpecies.translatedName.string.lowercase()
        val tgt = goal.targetSpecies.translatedName.string.lowercase()
        val req = goal.requirementsSummary.lowercase()
        return src.contains(query) || tgt.contains(query) || req.contains(query)
    }

    // ── Geometry ──────────────────────────────────────────────────────
    private val cardWidth = 90
    private val cardHeight = 108
    private val cardGap = 5
    private val evoCardHeight = 58

    private fun getLeftAreaBounds(): IntArray {
        val x = 12
        val y = 73
        // Leaves room for the right panel, which starts at width - 200, but never shrinks below
        // 180 px.
        val w = maxOf(180, width - 215)
        val h = maxOf(80, height - y - 26)
        return intArrayOf(x, y, w, h)
    }

    private fun getRightPanelBounds(): IntArray {
        val panelX = width - 200
        val panelY = 73
        val panelW = 192
        val panelH = maxOf(80, height - panelY - 26)
        return intArrayOf(panelX, panelY, panelW, panelH)
    }

    private fun getRightPanelTabRect(tab: RightPanelTab): IntArray {
        val (panelX, panelY, panelW, _) = getRightPanelBounds()
        val x0 = panelX + 6
        val tabsW = panelW - 12
        val gap = 2
        val row1H = 13
        val row2H = 13
        val row1Y = panelY + 74
        val row2Y = panelY + 89
        // With panelW 192, tabsW is 180 and each tab is (180 - 6) / 4 = 43 px wide.
        val tabW = (tabsW - gap * 3) / 4

        return when (tab) {
            RightPanelTab.DESCRIPTION -> intArrayOf(x0, row1Y, tabW, row1H)
            RightPanelTab.FORMS -> intArrayOf(x0 + tabW + gap, row1Y, tabW, row1H)
            RightPanelTab.ABILITIES -> intArrayOf(x0 + (tabW + gap) * 2, row1Y, tabW, row1H)
            RightPanelTab.STATS -> {
                val x = x0 + (tabW + gap) * 3
                // The last tab takes whatever width is left, 45 px here, so the rounding remainder
                // from the division still reaches the row's right edge.
                intArrayOf(x, row1Y, x0 + tabsW - x, row1H)
            }

            RightPanelTab.EVOLUTIONS -> intArrayOf(x0, row2Y, tabW, row2H)
            RightPanelTab.DROPS -> intArrayOf(x0 + tabW + gap, row2Y, tabW, row2H)
            RightPanelTab.PASTURE -> intArrayOf(x0 + (tabW + gap) * 2, row2Y, tabW, row2H)
            RightPanelTab.SPAWNS -> {
                val x = x0 + (tabW + gap) * 3
                intArrayOf(x, row2Y, x0 + tabsW - x, row2H)
            }
        }
    }

    private fun truncateString(str: String, maxW: Int): String {
        if (font.width(str) <= maxW) return str
        var s = str
        // Characters are dropped until the text plus ellipsis fits. If nothing fits, a bare "…" is
        // returned, even if it is wider than maxW.
        while (s.isNotEmpty() && font.width("$s…") > maxW) s = s.dropLast(1)
        return "$s…"
    }

    // ── Scroll ────────────────────────────────────────────────────────
    private var scrollOffset = 0.0
    private var maxScroll = 0.0

    private fun recomputeMaxScroll() {
        val (_, _, w, h) = getLeftAreaBounds()
        if (currentTab == Tab.EVOLUTIONS) {
            val totalH = filteredGoals.size * (evoCardHeight + 4)
            // Scrolling stops once the last card's bottom reaches the area's bottom. A list
            // shorter than the area gives 0.
            maxScroll = maxOf(0.0, (totalH - h).toDouble())
        } else {
            val usableW = w - 10
            // Worked example: w = 300 gives usableW = 290 and 290 / 95 = 3 columns. At least one
            // column is kept on narrow screens.
            val cols = maxOf(1, usableW / (cardWidth + cardGap))
            // Ceiling division, so a partial last row still counts. With 10 cards and 3 columns
            // this gives 4 rows, 4 * 113 = 452 px tall.
            val rows = (filteredTracked.size + cols - 1) / cols
            val totalH = rows * (cardHeight + cardGap)
            maxScroll = maxOf(0.0, (totalH - h).toDouble())
        }
    }

    // ── Render ───────────────────────────────────────────────────────
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Background
        guiGraphics.fill(0, 0, width, height, 0xE8_101217.toInt())
        guiGraphics.fill(0, 0, width, 70, 0xFF_14171E.toInt())

        // Top divider below header
        guiGraphics.fill(0, 69, width, 70, 0xFF_282D3C.toInt())

        val stats = PokemonTrackerService.getStats()

        super.render(guiGraphics, mouseX, mouseY, partialTick)

        // While a modal is open, the content underneath gets an off-screen mouse position so nothing hovers
        val isAnyModalOpen = isZoomModalOpen || isFilterModalOpen || isTrackerModalOpen || 
                             isExpeditionModalOpen || isTargetsDetailModalOpen
        // The real mouse position is still passed to the modals below. They are drawn after the
        // content so they paint over it, and later ones over earlier ones.
        val contentMouseX = if (isAnyModalOpen) -1000 else mouseX
        val contentMouseY = if (isAnyModalOpen) -1000 else mouseY

        renderLeftContent(guiGraphics, contentMouseX, contentMouseY)
        renderRightPanel(guiGraphics, contentMouseX, contentMouseY)
        renderBottomProgressBar(guiGraphics, contentMouseX, contentMouseY, stats)

        renderZoomModal(guiGraphics, mouseX, mouseY)
        renderFilterModal(guiGraphics, mouseX, mouseY)
        renderTrackerModal(guiGraphics, mouseX, mouseY)
        renderExpeditionModal(guiGraphics, mouseX, mouseY)
        renderTargetsDetailModal(guiGraphics, mouseX, mouseY)

    }


}
