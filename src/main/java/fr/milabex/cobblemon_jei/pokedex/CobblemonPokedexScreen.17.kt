package fr.milabex.cobblemon_jei.pokedex

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvents

class CobblemonPokedexScreen : Screen(Component.literal("Cobblemon Pokédex")) {

    private lateinit var searchBox: EditBox

    private val config = CobblemonJeiConfig.CLIENT
    private val cellSize = 26
    private var scrollOffset: Double = 0.0
    private var showShinyMode: Boolean = false

    // Animation Lens de Fouille
    private var currentLensRadius: Float = 0.1f
    private var targetLensRadius: Float = 0.1f
    private var lensSmoothX: Float = -1f
    private var lensSmoothY: Float = -1f

    private lateinit var stateManager: PokedexStateManager
    private var userTrackerWatchlist: MutableSet<ResourceLocation> = mutableSetOf()

    // Tracker Modal
    private var isTrackerModalOpen = false
    private var trackerWatchlistTotalRows: Int = 0
    private var trackerModalBounds: String? = null
    private var trackerWatchlistScrollOffset: Double = 0.0

    // Filter Modal
    private val filterState: PokedexFilterState = PokedexFilterState()
    private var isFilterModalOpen = false
    private var activeFilterCategory: FilterCategory = FilterCategory.TYPE
    private var filterScrollOffset: Double = 0.0
    private var biomeScrollOffset: Double = 0.0
    private var biomeMaxScroll: Double = 0.0
    private var isDraggingBiomeScrollbar: Boolean = false
    private var dragStartBiomeMouseY: Double = 0.0
    private var dragStartBiomeScroll: Double = 0.0
    private lateinit var biomeSearchBox: EditBox

    enum class FilterCategory { RARITY, TYPE, BIOME, GEN, STATUS, SORT }

    /**
     * Makes the main-screen widgets visible again and resyncs the per-category widgets of the
     * filter modal.
     */
    private fun closeFilterModal() {
        isFilterModalOpen = false
        filterButton.setMessage(Component.translatable("cobblemon_jei.pokedex.filter_btn").copy().withStyle(ChatFormatting.AQUA))
        if (this::searchBox.isInitialized) searchBox.isVisible = true
        if (::resetButton.isInitialized) resetButton.visible = true
        if (::exportButton.isInitialized) exportButton.visible = true
        if (::shinyButton.isInitialized) shinyButton.visible = true
        if (::trackerButton.isInitialized) trackerButton.visible = true
        if (::filterButton.isInitialized) filterButton.visible = true
        updateFilterModalWidgetVisibility()
    }

    // ─── Filter Modal ────────────────────────────────────────

    fun isPointerPassive(): Boolean = isTrackerModalOpen || isFilterModalOpen || isStatsModalOpen

    /**
     * Hit tests run in priority order: the close button, the bottom bar, the category list, the
     * active category's pane, then outside the modal. The first match handles the click and
     * returns.
     */
    private fun handleFilterModalClick(mouseX: Double, mouseY: Double) {
        val bounds = getFilterModalBounds()
        val modalX = bounds[0]
        val modalY = bounds[1]
        val modalW = bounds[2]
        val modalH = bounds[3]

        // Close button
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        // Bounds are inclusive on both edges, making the close hit area 15 px square.
        if (mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14) {
            closeFilterModal()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Action Bottom Bar Buttons
        val botY = modalY + modalH - 22
        
        // Reset button
        val resetBtnX = modalX + 6
        val resetBtnY = botY + 3
        val resetBtnW = 84
        val resetBtnH = 15
        if (mouseX >= resetBtnX && mouseX <= resetBtnX + resetBtnW && mouseY >= resetBtnY && mouseY <= resetBtnY + resetBtnH) {
            filterState.reset()
            applyFilters()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
            return
        }

        // Apply/Close button
        val closeApplyW = 104
        // The apply button is right-aligned with a 6 px margin: modalX + 320 - 104 - 6 = modalX +
        // 210.
        val closeApplyX = modalX + modalW - closeApplyW - 6
        val closeApplyY = botY + 3
        val closeApplyH = 15
        if (mouseX >= closeApplyX && mouseX <= closeApplyX + closeApplyW && mouseY >= closeApplyY && mouseY <= closeApplyY + closeApplyH) {
            closeFilterModal()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Left panel category selection
        val sideX = modalX + 5
        val sideY = modalY + 24
        val sideW = 96
        // The side panel leaves 24 px for the header and 24 px for the bottom bar. With modalH 222
        // it is 174 px tall and ends 2 px above botY.
        val sideH = modalH - 48
        val categories = FilterCategory.values()
        val catH = sideH / categories.size
        if (mouseX >= sideX && mouseX <= sideX + sideW && mouseY >= sideY && mouseY <= sideY + sideH) {
            // Integer catH can leave the bottom pixel edge mapping one past the last category, so
            // the index is clamped. With modalH 222, sideH is 174 and catH is 29, so mouseY ==
            // sideY + 174 gives 6, clamped to 5 (SORT).
            val idx = ((mouseY - sideY) / catH).toInt().coerceIn(0, categories.size - 1)
            activeFilterCategory = categories[idx]
            updateFilterModalWidgetVisibility()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
            return
        }

        // Right panel content click handlers
        val paneX = sideX + sideW + 6
        val paneY = modalY + 24
        // With the fixed 320-wide modal, paneX is modalX + 107 and paneW is 208.
        val paneW = modalX + modalW - paneX - 5
        val paneH = sideH

        if (mouseX >= paneX && mouseX <= paneX + paneW && mouseY >= paneY && mouseY <= paneY + paneH) {
            when (activeFilterCategory) {
                FilterCategory.TYPE -> {
                    // Clear Types button
                    val clearBtnX = paneX + paneW - 58
                    val clearBtnY = paneY + 4
                    if (mouseX >= clearBtnX && mouseX <= clearBtnX + 52 && mouseY >= clearBtnY && mouseY <= clearBtnY + 12) {
                        filterState.selectedTypes.clear()
                        applyFilters()
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
                        return
                    }

                    val allTypes = PokedexFilterManager.ALL_TYPES
                    val colW = (paneW - 18) / 3
                    val rowH = 16
                    val startY = paneY + 18

                    allTypes.forEachIndexed { idx, type ->
                        val col = idx % 3
                        val row = idx / 3
                        val bx = paneX + 6 + col * (colW + 3)
                        val by = startY + row * (rowH + 3)
                        if (mouseX >= bx && mouseX <= bx + colW && mouseY >= by && mouseY <= by + rowH) {
                            // Types toggle, so several can be selected at once. Rarity, biome,
                            // generation, status, evolution and sort instead replace a single
                            // selection.
                            if (filterState.selectedTypes.contains(type.id)) {
                                filterState.selectedTypes.remove(type.id)
                            } else {
                                filterState.selectedTypes.add(type.id)
                            }
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
                            return
                        }
                    }
                }
                FilterCategory.RARITY -> {
                    val rarities = SpawnRarityFilter.values()
                    val rowH = 20
                    val startY = paneY + 20
                    rarities.forEachIndexed { idx, opt ->
                        val ry = startY + idx * (rowH + 2)
                        if (mouseX >= paneX + 6 && mouseX <= paneX + paneW - 6 && mouseY >= ry && mouseY <= ry + rowH) {
                            filterState.setSelectedRarity(opt)
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                }
                FilterCategory.BIOME -> {
                    // Clear Biomes button
                    val clearBtnX = paneX + paneW - 64
                    val clearBtnY = paneY + 4
                    if (mouseX >= clearBtnX && mouseX <= clearBtnX + 58 && mouseY >= clearBtnY && mouseY <= clearBtnY + 12) {
                        filterState.setSelectedBiome(CobblemonBiomeFilter.ALL)
                        applyFilters()
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
                        return
                    }

                    if (::biomeSearchBox.isInitialized && biomeSearchBox.value.isNotEmpty()) {
                        val clearSearchX = paneX + paneW - 18
                        val clearSearchY = paneY + 24
                        if (mouseX >= clearSearchX - 4 && mouseX <= clearSearchX + 10 && mouseY >= clearSearchY - 4 && mouseY <= clearSearchY + 12) {
                            // Clearing the query also resets the scroll, so the longer unfiltered
                            // list starts at its top.
                            biomeSearchBox.value = ""
                            biomeScrollOffset = 0.0
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
                            return
                        }
                    }

                    // Forward click to the active search EditBox
                    val searchBoxX = paneX + 6
                    val searchBoxY = paneY + 20
                    val searchBoxW = paneW - 12
                    val searchBoxH = 16
                    if (::biomeSearchBox.isInitialized) {
                        if (mouseX >= searchBoxX && mouseX <= searchBoxX + searchBoxW &&
                            mouseY >= searchBoxY && mouseY <= searchBoxY + searchBoxH) {
                            // A click on the box focuses it and is forwarded as a left click. Any
                            // other click in the pane drops its focus.
                            biomeSearchBox.isFocused = true
                            biomeSearchBox.mouseClicked(mouseX, mouseY, 0)
                            return
                        } else {
                            biomeSearchBox.isFocused = false
                        }
                    }

                    // Biomes matching the search query by name, id or tag keyword
                    val query = if (::biomeSearchBox.isInitialized) normalizeText(biomeSearchBox.value) else ""
                    // A row index maps into this filtered list, so this filter and its order
                    // decide which biome a click selects. An empty query keeps every biome in
                    // declaration order.
                    val filteredBiomes = if (query.isEmpty()) {
                        CobblemonBiomeFilter.values().toList()
                    } else {
                        CobblemonBiomeFilter.values().filter { biome ->
                            normalizeText(biome.displayName).contains(query) ||
                                    biome.id.lowercase().contains(query) ||
                                    biome.tagKeywords.any { normalizeText(it).contains(query) }
                        }
                    }

                    val listY = paneY + 40
                    val listH = paneH - 44
                    val rowH = 15

                    // Rows are narrowed by 6 more pixels while the scrollbar is shown, so row hits
                    // never overlap the scrollbar strip.
                    val usableW = if (biomeMaxScroll > 0.0) paneW - 18 else paneW - 12
                    // The rightmost 12 px of the pane act as the scrollbar, but only while
                    // biomeMaxScroll is positive. The check has no vertical limit and runs before
                    // the row hit test, so a click in that strip starts a drag and never selects a
                    // biome.
                    if (biomeMaxScroll > 0.0 && mouseX >= paneX + paneW - 12 && mouseX <= paneX + paneW) {
                        isDraggingBiomeScrollbar = true
                        dragStartBiomeMouseY = mouseY
                        dragStartBiomeScroll = biomeScrollOffset
                        return
                    }

                    if (mouseY >= listY && mouseY <= listY + listH) {
                        filteredBiomes.forEachIndexed { idx, opt ->
                            val by = listY + idx * (rowH + 2) - biomeScrollOffset.toInt()
                            // Rows outside the visible list band are skipped, so a hidden row can
                            // never be selected.
                            if (by + rowH < listY || by > listY + listH) return@forEachIndexed // row scrolled out of view
                            if (mouseX >= paneX + 6 && mouseX <= paneX + 6 + usableW && mouseY >= by && mouseY <= by + rowH) {
                                filterState.setSelectedBiome(opt)
                                applyFilters()
                                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                                return
                            }
                        }
                    }
                }
                FilterCategory.GEN -> {
                    val gens = GenerationFilter.values()
                    // Two columns. With paneW 208, colW is 95 and rows are 23 px apart.
                    val colW = (paneW - 18) / 2
                    val rowH = 21
                    val startY = paneY + 18
                    gens.forEachIndexed { idx, gen ->
                        val col = idx % 2
                        val row = idx / 2
                        val gx = paneX + 6 + col * (colW + 4)
                        val gy = startY + row * (rowH + 2)
                        if (mouseX >= gx && mouseX <= gx + colW && mouseY >= gy && mouseY <= gy + rowH) {
                            filterState.setSelectedGen(gen)
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                }
                FilterCategory.STATUS -> {
                    val statuses = StatusFilter.values()
                    // Status options sit in one row of four. With paneW 208, sColW is 47.
                    val sColW = (paneW - 20) / 4
                    val sRowH = 20
                    val sY = paneY + 18
                    statuses.forEachIndexed { idx, st ->
                        val sx = paneX + 6 + idx * (sColW + 3)
                        if (mouseX >= sx && mouseX <= sx + sColW && mouseY >= sY && mouseY <= sY + sRowH) {
                            filterState.setSelectedStatus(st)
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                    // The evolution list sits below the status row and its heading. Rows are 20 px
                    // apart from paneY + 58.
                    val evoSectionY = paneY + 46
                    val evos = EvolutionFilter.values()
                    val eRowH = 18
                    val eStartY = evoSectionY + 12
                    evos.forEachIndexed { idx, evo ->
                        val ey = eStartY + idx * (eRowH + 2)
                        if (mouseX >= paneX + 6 && mouseX <= paneX + paneW - 6 && mouseY >= ey && mouseY <= ey + eRowH) {
                            filterState.setSelectedEvolution(evo)
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                }
                FilterCategory.SORT -> {
                    val orders = PokedexSortOrder.values()
                    val rowH = 20
                    val startY = paneY + 20
                    orders.forEachIndexed { idx, sort ->
                        val sy = startY + idx * (rowH + 2)
                        if (mouseX >= paneX + 6 && mouseX <= paneX + paneW - 6 && mouseY >= sy && mouseY <= sy + rowH) {
                            filterState.setSelectedSort(sort)
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                }
            }
            // Every click inside the right pane is consumed here, even one that hits no control,
            // so it never falls through to the close-on-outside check below.
            return
        }

        // Click outside modal -> close it
        if (mouseX < modalX || mouseX > modalX + modalW || mouseY < modalY || mouseY > modalY + modalH) {
            closeFilterModal()
        }
    }

    /**
     * Returns [x, y, w, h] for a fixed 320x222 box centred on the screen. For a 480-wide screen, x
     * is (480 - 320) / 2 = 80. It goes negative when the screen is smaller than the box.
     */
    private fun getFilterModalBounds(): IntArray {
        val imgW = 320
        val imgH = 222
        val leftPos = (width - imgW) / 2
        val topPos = (height - imgH) / 2
        return intArrayOf(leftPos, topPos, imgW, imgH)
    }

    // ─── Tracker Modal ───────────────────────────────────────

    private fun getTrackerModalBounds(): IntArray {
        // Same [x, y, w, h] layout as the filter modal, for a fixed 350x295 box.
        val modalW = 350
        val modalH = 295
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        return intArrayOf(modalX, modalY, modalW, modalH)
    }
    /**
     * The main search box is deactivated while the tracker is open and reactivated on close. The
     * watchlist scroll restarts at the top each time it opens.
     */
    fun openTrackerModal() { isTrackerModalOpen = true; searchBox.active = false; trackerWatchlistScrollOffset = 0.0 }
    fun closeTrackerModal() { isTrackerModalOpen = false; searchBox.active = true; updateTrackerButton() }
}
