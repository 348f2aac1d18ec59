package fr.milabex.cobblemon_jei.pokedex

import fr.milabex.cobblemon_jei.compat.rct.CobblemonRctProgressionScreen
import fr.milabex.cobblemon_jei.compat.rct.RctCompat
import fr.milabex.cobblemon_jei.leaderboard.CobblemonLeaderboardScreen
import fr.milabex.cobblemon_jei.leaderboard.CobblemonScoreboardService
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.max

class CobblemonPokedexScreen : Screen(Component.translatable("gui.cobblemon_jei.pokedex.title")) {
    /**
     * Onglets de la vue Pokédex.
     */
    enum class Tab(val labelKey: String) {
        ALL("gui.cobblemon_jei.pokedex.tab.all"),
        MISSING("gui.cobblemon_jei.pokedex.tab.missing"),
        EVOLUTIONS("gui.cobblemon_jei.pokedex.tab.evolutions")
    }

    private var currentTab = Tab.ALL
    private var onlyPcFeasibleEvolutions = false
    private val filterState = PokedexFilterState()
    private var biomeScrollOffset = 0.0

    private var allTracked: List<TrackedPokemon> = emptyList()
    private var allGoals: List<EvolutionGoal> = emptyList()
    private var selectedTracked: TrackedPokemon? = null
    private var scrollOffset = 0.0

    private lateinit var searchBox: EditBox
    private lateinit var tabAllBtn: Button
    private lateinit var tabMissingBtn: Button
    private lateinit var tabEvolutionsBtn: Button
    private lateinit var togglePcEvolutionsBtn: Button
    private lateinit var filterBtn: Button
    private lateinit var quickResetFilterBtn: Button
    private lateinit var biomeSearchBox: EditBox
    private lateinit var trackerBtn: Button

    private lateinit var expeditionBtn: Button
    override fun init() {
        // Initialiser/Rafraîchir les données de tracking
        PokemonTrackerService.refresh()
        allTracked = PokemonTrackerService.getAllTracked()
        // Counts from the previous list must not outlive the refresh.
        invalidateFilterCountsCache()
        allGoals = PokemonTrackerService.getEvolutionGoals()

        // Sélectionner le premier pokémon si aucun n'est sélectionné
        if (selectedTracked == null) {
            // init runs again on resize with the same instance, so an existing selection is kept.
            selectedTracked = allTracked.firstOrNull()
        }

        val topY = 26
        val tabWidth = 110
        val tabHeight = 18

        // ── Configuration des boutons de navigation ──
        tabAllBtn = Button.builder(Component.translatable(Tab.ALL.labelKey)) { switchTab(Tab.ALL) }
            .bounds(12, topY, tabWidth, tabHeight)
            .build()

        tabMissingBtn = Button.builder(Component.translatable(Tab.MISSING.labelKey)) { switchTab(Tab.MISSING) }
            .bounds(12 + tabWidth + 4, topY, tabWidth + 10, tabHeight)
            .build()

        // Counted once per init; switching tabs does not update this label.
        val goalsCount = allGoals.count { it.feasibility == EvolutionFeasibility.READY_TO_EVOLVE }
        val evoLabel = if (goalsCount > 0) {
            Component.translatable(Tab.EVOLUTIONS.labelKey).append(" (§a$goalsCount§r)")
        } else {
            Component.translatable(Tab.EVOLUTIONS.labelKey)
        }
        tabEvolutionsBtn = Button.builder(evoLabel) { switchTab(Tab.EVOLUTIONS) }
            .bounds(12 + (tabWidth + 4) * 2 + 10, topY, tabWidth + 24, tabHeight)
            .build()

        addRenderableWidget(tabAllBtn)
        addRenderableWidget(tabMissingBtn)
        addRenderableWidget(tabEvolutionsBtn)

        // ── Filtre des évolutions faisables depuis le PC (visible uniquement sur l'onglet Évolutions) ──
        togglePcEvolutionsBtn = Button.builder(getTogglePcButtonText()) {
            // Flip, relabel, then re-filter so the list matches the new label.
            onlyPcFeasibleEvolutions = !onlyPcFeasibleEvolutions
            togglePcEvolutionsBtn.message = getTogglePcButtonText()
            applyFilters()
        }
            .bounds(tabEvolutionsBtn.x + tabEvolutionsBtn.width + 8, topY, 130, tabHeight)
            .build()
        // The PC-feasibility toggle only matters on the Evolutions tab, so it is hidden elsewhere;
        // switchTab repeats this check on every tab change.
        togglePcEvolutionsBtn.visible = (currentTab == Tab.EVOLUTIONS)
        addRenderableWidget(togglePcEvolutionsBtn)

        // ── Tracker button (Qui positionner dynamiquement selon les boutons de tabulation) ──
        trackerBtn = Button.builder(getTrackerButtonText()) {
            openTrackerModal()
        }
            .bounds(getTrackerButtonX(), topY, 130, tabHeight)
            .build()
        addRenderableWidget(trackerBtn)

        // ── Bouton de planification des Expéditions ──
        expeditionBtn = Button.builder(Component.literal("🏕 Expéditions")) { openExpeditionModal() }
            .bounds(getExpeditionButtonX(), topY, 100, tabHeight)
            .build()
        expeditionBtn.tooltip = Tooltip.create(Component.literal("Planificateur d'Expéditions & Détection de Hotspots"))
        addRenderableWidget(expeditionBtn)

        // ── Barre de recherche principale et filtres dynamiques ──
        val searchX = 12
        val searchY = 48
        // With width 854 the row is 639 wide, giving a 525 px search box, the filter button at 541
        // and reset at 631. On narrow screens the row floors at 180 and the box at 70.
        val totalSearchRowWidth = max(180, width - 215)
        val filterBtnW = 86
        val gap = 4
        val quickResetW = 20
        val searchWidth = max(70, totalSearchRowWidth - filterBtnW - gap - quickResetW - gap)
        val searchHeight = 18

        searchBox = EditBox(font, searchX, searchY, searchWidth, searchHeight, Component.literal(""))
        searchBox.setHint(Component.translatable("gui.cobblemon_jei.pokedex.search.hint"))
        // Every edit re-filters immediately.
        searchBox.setResponder { applyFilters() }
        addRenderableWidget(searchBox)

        val filterBtnX = searchX + searchWidth + gap
        filterBtn = Button.builder(getFilterButtonText()) { openFilterModal() }
            .bounds(filterBtnX, searchY, filterBtnW, searchHeight)
            .build()
        addRenderableWidget(filterBtn)

        val resetBtnX = filterBtnX + filterBtnW + gap
        quickResetFilterBtn = Button.builder(Component.literal("✕")) { resetFilters() }
            .bounds(resetBtnX, searchY, quickResetW, searchHeight)
            .build()
        // Shown only while a filter is active.
        quickResetFilterBtn.visible = filterState.isActive()
        quickResetFilterBtn.tooltip = Tooltip.create(Component.literal("Réinitialiser tous les filtres"))
        addRenderableWidget(quickResetFilterBtn)

        // ── Boutons latéraux de contrôle ──
        var rightOffset = 24
        val closeBtn = Button.builder(Component.literal("✕")) { onClose() }
            .bounds(width - rightOffset, topY, 18, tabHeight)
            .build()
        addRenderableWidget(closeBtn)
        rightOffset += 24

        if (CobblemonScoreboardService.isAvailable()) {
            val leaderboardBtn = Button.builder(Component.literal("🏆")) {
                minecraft?.setScreen(CobblemonLeaderboardScreen(this))
            }
                .bounds(width - rightOffset, topY, 20, tabHeight)
                .build()
            leaderboardBtn.tooltip = Tooltip.create(Component.literal("Classement des Joueurs"))
            addRenderableWidget(leaderboardBtn)
            rightOffset += 24
        }

        if (RctCompat.isAvailable()) {
            val rctBtn = Button.builder(Component.literal("⚔")) {
                minecraft?.setScreen(CobblemonRctProgressionScreen(this))
            }
                .bounds(width - rightOffset, topY, 20, tabHeight)
                .build()
            rctBtn.tooltip = Tooltip.create(Component.literal("Arbre de Progression Radical Trainers"))
            addRenderableWidget(rctBtn)
            rightOffset += 24
        }

        // ── Bouton Paramètres/Configuration ──
        val settingsBtn = Button.builder(Component.literal("⚙")) {
            minecraft?.setScreen(CobblemonSettingsScreen(this))
        }
            .bounds(width - rightOffset, topY, 20, tabHeight)
            .build()
        settingsBtn.tooltip = Tooltip.create(Component.literal("Paramètres & Diagnostic du Mod"))
        addRenderableWidget(settingsBtn)

        // Initialisation du sous-champ de recherche des biomes dans la modale
        biomeSearchBox = EditBox(font, 0, 0, 100, 16, Component.literal(""))
        biomeSearchBox.setHint(Component.translatable("gui.cobblemon_jei.pokedex.filter.biome_search"))
        biomeSearchBox.setResponder {
            // A new biome query restarts its list from the top.
            biomeScrollOffset = 0.0
        }
        // Registered for input only; the screen's widget render pass does not draw it.
        addWidget(biomeSearchBox)

        updateTabButtonStyles()
        updateFilterModalWidgetVisibility()
        updateTrackerButton()
        // Runs last, after every widget and the current tab state are set.
        applyFilters()
    }

    /**
     * Reads togglePcEvolutionsBtn, so init must build that button before trackerBtn. Tabs end at
     * 250 + 134 = 384, and the toggle spans 392 to 522. The tracker therefore sits at 528 on
     * Evolutions and at 392 (over the hidden toggle) on other tabs.
     */
    private fun getTrackerButtonX(): Int {
        return if (currentTab == Tab.EVOLUTIONS) {
            togglePcEvolutionsBtn.x + togglePcEvolutionsBtn.width + 6
        } else {
            tabEvolutionsBtn.x + tabEvolutionsBtn.width + 8
        }
    }

    private fun getExpeditionButtonX(): Int {
        // 134 is the tracker's 130 px width plus a 4 px gap, giving 662 or 526.
        return getTrackerButtonX() + 134
    }

    private fun getTrackerButtonText(): Component {
        return Component.literal("🎯 " + PokemonTrackingManager.getModeSummary())
    }

    fun updateTrackerButton() {
        // Public and may be called before init has built the buttons, hence the isInitialized
        // guards.
        if (::trackerBtn.isInitialized) {
            trackerBtn.x = getTrackerButtonX()
            trackerBtn.message = getTrackerButtonText()
            trackerBtn.tooltip = Tooltip.create(Component.literal("Mode Radar & Tracker : " + PokemonTrackingManager.getModeSummary() + " (Cliquer pour gérer)"))
        }
        if (::expeditionBtn.isInitialized) {
            expeditionBtn.x = getExpeditionButtonX()
        }
    }

    private fun switchTab(tab: Tab) {
        currentTab = tab
        // Each tab shows a different list, so the old scroll position does not apply.
        scrollOffset = 0.0
        togglePcEvolutionsBtn.visible = (currentTab == Tab.EVOLUTIONS)
        updateTabButtonStyles()
        // The tracker and expedition buttons shift when the toggle shows or hides, so they must be
        // repositioned on each tab change.
        updateTrackerButton()
        applyFilters()
    }

    private fun updateTabButtonStyles() {
        // The current tab's button is disabled, which marks it as selected.
        tabAllBtn.active = (currentTab != Tab.ALL)
        tabMissingBtn.active = (currentTab != Tab.MISSING)
        tabEvolutionsBtn.active = (currentTab != Tab.EVOLUTIONS)
    }

    private fun getTogglePcButtonText(): Component {
        return if (onlyPcFeasibleEvolutions) {
            Component.literal("⭐ Faisables PC : §aOUI§r")
        } else {
            Component.literal("⭐ Faisables PC : §7Tous§r")
        }
    }

    private fun getFilterButtonText(): Component {
        return if (filterState.isActive()) {
            Component.literal("⚡ Filtres §a(" + filterState.activeCount() + ")§r")
        } else {
            Component.literal("⚡ Filtres")
        }
    }
}
