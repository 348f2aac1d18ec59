/*
 * A client-side Pokédex screen: a left area that shows either a grid of tracked species or a list
 * of evolution goals, a right detail panel with eight content tabs for the selected species, a
 * progress footer, and up to five overlay modals (zoom, filters, tracker, expeditions, target
 * details). Data flows from PokemonTrackerService into allTracked and allGoals in init.
 * applyFilters narrows these into filteredTracked or filteredGoals using the search text and
 * filterState. render draws the content and then the modals, and while any modal is open it passes
 * the content an off-screen mouse position. Many clickable areas are stored as [x, y, w, h] arrays
 * while a frame is drawn, and mouseClicked then tests against them, so click handling always uses
 * the geometry of the last rendered frame. Input handlers check open modals first, the target
 * details modal before the others, so the topmost overlay gets every click, scroll and key.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.riding.RidingProperties
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionPlannerService
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionSuggestionEngine
import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.compat.cobbleworkers.CobbleworkersCompat
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.compat.rct.CobblemonRctProgressionScreen
import fr.milabex.cobblemon_jei.compat.rct.RctCompat
import fr.milabex.cobblemon_jei.data.CobbleworkersJobDataLoader
import fr.milabex.cobblemon_jei.data.HowToCreate
import fr.milabex.cobblemon_jei.data.PokemonDropDataLoader
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import fr.milabex.cobblemon_jei.data.PokemonPokeSnackResolver
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.data.SpawnConditionEvaluator
import fr.milabex.cobblemon_jei.data.SpawnEligibilityStatus
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionPlan
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionSuggestion
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.journeymap.CobblemonOverlayManager
import fr.milabex.cobblemon_jei.journeymap.ExpeditionMapOverlay
import fr.milabex.cobblemon_jei.journeymap.PokemonRadarService
import fr.milabex.cobblemon_jei.journeymap.SpawnOverlayManager
import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager
import fr.milabex.cobblemon_jei.leaderboard.CobblemonLeaderboardScreen
import fr.milabex.cobblemon_jei.leaderboard.CobblemonScoreboardService
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager as PT
import java.text.Normalizer
import java.util.concurrent.CompletableFuture
import kotlin.Triple
import kotlin.math.max
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack

/**
 * Client-side Pokédex screen. The tracker modal and the expedition modal are handled here as
 * overlays over the search box.
 * parentScreen is optional; null means there is no screen recorded to go back to.
 */
class CobblemonPokedexScreen(private val parentScreen: Screen? = null) : Screen(Component.translatable("gui.cobblemon_jei.pokedex.title")) {

    // ==========================================
    // ENUMÉRATIONS ET ÉTATS
    // ==========================================

    /** Top-level tabs of the screen. Each maps to a translation key for its label. */
    enum class Tab(val labelKey: String) {
        /**
         * ALL lists every tracked species. MISSING keeps only entries flagged as missing or
         * encountered, which is the filter in applyFilters. EVOLUTIONS switches the left area from
         * the card grid to the list of evolution goals and shows the PC feasibility toggle.
         */
        ALL("gui.cobblemon_jei.pokedex.tab.all"),
        MISSING("gui.cobblemon_jei.pokedex.tab.missing"),
        EVOLUTIONS("gui.cobblemon_jei.pokedex.tab.evolutions")
    }

    /**
     * Read by applyFilters, recomputeMaxScroll, renderLeftContent and the left-area click handler.
     * Change it only through switchTab, which keeps the scroll offset, the PC toggle's visibility
     * and the tracker button's position consistent with the tab.
     */
    private var currentTab = Tab.ALL
    /**
     * When true, the EVOLUTIONS tab keeps only goals whose feasibility is READY_TO_EVOLVE or
     * CAN_EVOLVE_WITH_PC. It is flipped by the toggle button built in init, which also refreshes
     * the button label and reruns applyFilters.
     */
    private var onlyPcFeasibleEvolutions = false

    /**
     * Chooses which renderTab method fills the right panel's content area. mouseClicked resets
     * rightPanelScrollOffset to 0 whenever this changes, because each tab reports a different
     * content height and an old offset could point past the new content.
     */
    private var currentRightPanelTab = RightPanelTab.DESCRIPTION

    /**
     * The labels and tooltips are literal strings, not translation keys. Declaration order
     * matters: getRightPanelTabRect puts the first four entries on the upper row and the last four
     * on the lower row, and both render and mouseClicked iterate values() in this order.
     */
    enum class RightPanelTab(val label: String, val tooltip: String) {
        DESCRIPTION("Infos", "Description & Morphologie"),
        FORMS("Formes", "Formes & Variantes régionales"),
        ABILITIES("Talents", "Talents & Capacités spéciales"),
        STATS("Stats", "Statistiques de base & EV"),
        EVOLUTIONS("Évos", "Lignée évolutive (Source & Destination)"),
        DROPS("Butin", "Objets lâchés à la défaite"),
        PASTURE("Pâturage", "Métiers au pâturage (Cobbleworkers)"),
        SPAWNS("Zones", "Zones d'apparition sauvage")
    }

    /**
     * A status line carrying § formatting codes, paired with an ARGB color. It is produced by
     * getFormStatusInfo and drawn in the panel header, on each card of the forms tab and in the
     * zoom modal.
     */
    private data class FormStatusInfo(
        val text: String,
        val color: Int
    )

    /**
     * A four-field tuple that lets renderEvolutionsTab destructure the background, border, badge
     * text and badge color chosen for each feasibility value in one step, because the standard
     * library stops at Triple.
     */
    private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    // ==========================================
    // ÉTAT ET RECTANGLES DE SOUS-CATÉGORIES DE SPAWNS (POKÉ SNACKS)
    // ==========================================
    enum class SpawnSubCategory(val label: String, val tooltip: String) {
        /**
         * NATURAL shows the spawn recipes and the live eligibility badge. POKE_SNACK hands the
         * rest of the SPAWNS tab to renderTabPokeSnack right after the two selector buttons are
         * drawn.
         */
        NATURAL("🌲 Naturel", "Zones et conditions d'apparition sauvage"),
        POKE_SNACK("🍪 Poké Snack", "Assaisonnements optimaux et recette pour attirer ce Pokémon")
    }
    /**
     * This choice persists when a different species is selected. It changes only when one of the
     * two sub-category buttons is clicked, and that click also resets the right panel scroll to
     * the top.
     */
    private var currentSpawnCategory = SpawnSubCategory.NATURAL

    /**
     * Stored as [x, y, width, height] by renderTabSpawns on every draw of the SPAWNS tab and read
     * by mouseClicked. The rectangles are not cleared when another tab is shown, so mouseClicked
     * consults them only while the SPAWNS tab is active.
     */
    private var spawnCategoryNaturalBtnRect: IntArray? = null
    private var spawnCategorySnackBtnRect: IntArray? = null
    /**
     * Cleared at the start of every renderTabSpawns call and set only when a monument entry is
     * drawn. A click can therefore cycle the structure tracking mode only if the last drawn
     * species actually showed the monument badge.
     */
    private var monumentTrackerToggleRect: IntArray? = null
    /**
     * Tooltip lines for the spawn eligibility badge. They are set during the scissored tab draw
     * and rendered by renderRightPanel after disableScissor, so the tooltip is not clipped. They
     * are reset to null right after, so each frame must set them again.
     */
    private var spawnBadgeTooltip: List<Component>? = null
    /**
     * The item under the mouse in the Poké Snack view. It is reset at the start of renderTabSpawns
     * and renderTabPokeSnack, and renderRightPanel shows it as an item tooltip when no tab tooltip
     * has priority.
     */
    private var hoveredPokeSnackStack: ItemStack? = null

    // ==========================================
    // ÉTAT DU DÉFILEMENT DU PANNEAU DROIT (SCROLL)
    // ==========================================
    private var rightPanelScrollOffset: Double = 0.0
    /**
     * Recomputed at the end of every renderRightPanel from the height the active tab method
     * returned. Wheel, drag and click handlers clamp rightPanelScrollOffset against the value from
     * the last frame.
     */
    private var rightPanelMaxScroll: Double = 0.0
    /**
     * Set by mouseClicked when the press lands on the right scrollbar strip. It is stored together
     * with the starting mouse Y and offset, consumed by mouseDragged, and cleared by mouseReleased
     * for the left button.
     */
    private var isDraggingRightScrollbar = false
    private var dragStartRightMouseY: Double = 0.0
    /**
     * The offset at the moment the drag started. mouseDragged adds a delta scaled from the total
     * mouse travel to it, rather than adding small per-event deltas, so the drag does not drift
     * from rounding.
     */
    private var dragStartRightScroll: Double = 0.0

    // Rectangles cliquables des Pokémon affichés dans le panneau droit
    private val rightPanelClickablePokemon = mutableListOf<Triple<IntArray, Species, Boolean>>() // Triple(rect, species, shinyState)

    // ==========================================
    // COMPOSANTS ET ÉTATS DE L'INTERFACE (WIDGETS)
    // ==========================================
    private lateinit var searchBox: EditBox
    /**
     * These lateinit widgets are created in init. switchTab and updateTabButtonStyles assume init
     * has run. updateTrackerButton and updateFilterButton check isInitialized first, so they can
     * be called before init.
     */
    private lateinit var tabAllBtn: Button
    private lateinit var tabMissingBtn: Button
    private lateinit var tabEvolutionsBtn: Button
    /**
     * Visible only on the EVOLUTIONS tab. On that tab its right edge decides where the tracker and
     * expedition buttons go, see getTrackerButtonX.
     */
    private lateinit var togglePcEvolutionsBtn: Button

    /**
     * The label and tooltip come from PokemonTrackingManager.getModeSummary. updateTrackerButton
     * refreshes them, and the x position, after every tracking change made from this screen.
     */
    private lateinit var trackerBtn: Button
    /**
     * Placed 134 px to the right of the tracker button and moved together with it by
     * updateTrackerButton when the tab changes.
     */
    private lateinit var expeditionBtn: Button

    // ==========================================
    // ÉTATS DE LA MODALE DE SUIVI (watchlist)
    // ==========================================
    private var isTrackerModalOpen = false
    /**
     * Scroll of the watchlist box inside the tracker modal, in pixels. It is reset to 0 when the
     * modal opens, moved 18 px per wheel notch and clamped to trackerWatchlistMaxScroll.
     */
    private var trackerWatchlistScrollOffset: Double = 0.0
    /**
     * Recomputed by renderTrackerModal from the number of watchlist rows and the fixed list box
     * height, but only while the list is not empty.
     */
    private var trackerWatchlistMaxScroll: Double = 0.0

    /**
     * The star toggle to the left of the header preview, rewritten on every renderRightPanel that
     * reaches the header. A click inside it adds the selected species to the custom watchlist or
     * removes it.
     */
    private var watchlistHeaderButtonRect: IntArray? = null

    /**
     * The target button to the right of the header preview. A click opens the tracker modal
     * instead of toggling tracking directly, even though its highlight follows
     * PokemonTrackingManager.isTarget for the shown form.
     */
    private var trackHeaderButtonRect: IntArray? = null

    // ==========================================
    // ÉTATS ET RECTANGLES DE LA MODALE D'EXPÉDITION
    // ==========================================
    private var isExpeditionModalOpen = false
    /**
     * True from openExpeditionModal until the asynchronous callback runs on the client thread.
     * While true, the modal shows a loading message and handleExpeditionModalClick ignores card
     * buttons.
     */
    private var isExpeditionLoading = false
    /**
     * Moved 20 px per wheel notch and clamped to expeditionMaxScroll, which renderExpeditionModal
     * recomputes each frame from the suggestion count.
     */
    private var expeditionScrollOffset: Double = 0.0
    private var expeditionMaxScroll: Double = 0.0
    /**
     * Replaced as a whole by the asynchronous callback. Only the first five entries are drawn and
     * hit-tested.
     */
    private var expeditionSuggestions = emptyList<ExpeditionSuggestion>()
    /**
     * The plan returned by ExpeditionPlannerService.planForActiveGoals, stored by the asynchronous
     * callback. It may be null.
     */
    private var expeditionActivePlan: ExpeditionPlan? = null

    // ==========================================
    // ÉTATS ET RECTANGLES DE LA MODALE DÉTAILLÉE DES CIBLES
    // ==========================================
    private var isTargetsDetailModalOpen = false
    /**
     * Title, subtitle and target list are filled by openTargetsDetailModal, which is called either
     * from the tracker modal's goals button or from an expedition card's targets button.
     */
    private var targetsDetailTitle = ""
    private var targetsDetailSubtitle = ""
    private var targetsDetailList = emptyList<PokemonTarget>()
    /**
     * Reset to 0 each time the modal opens and moved 20 px per wheel notch, clamped to
     * targetsDetailMaxScroll, which is recomputed on each draw from the number of target rows.
     */
    private var targetsDetailScrollOffset: Double = 0.0
    private var targetsDetailMaxScroll: Double = 0.0

    // ==========================================
    // ÉTATS ET RECTANGLES DU MENU DES FILTRES (ADVANCED FILTERS)
    // ==========================================
    private val filterState = PokedexFilterState()
    /**
     * Opening and closing go through openFilterModal and closeFilterModal, so that
     * updateFilterModalWidgetVisibility can disable the main search box and show the biome search
     * box only on the BIOME category.
     */
    private var isFilterModalOpen = false
    /**
     * The category shown in the filter modal's workspace. It persists across openings of the
     * modal, and changing it must be followed by updateFilterModalWidgetVisibility so the biome
     * search box appears or hides.
     */
    private var activeFilterCategory = FilterCategory.TYPE
    /**
     * Scroll of the biome list in pixels. It is reset to 0 whenever the biome search text changes,
     * then clamped in renderBiomeFilterPane against biomeMaxScroll, which that pane recomputes
     * from the filtered biome count.
     */
    private var biomeScrollOffset = 0.0
    private var biomeMaxScroll = 0.0
    /**
     * Set by handleFilterModalClick when the press lands on the scrollbar strip of the biome list.
     * mouseDragged honours it only while the filter modal is open and the list can scroll.
     */
    private var isDraggingBiomeScrollbar = false
    private var dragStartBiomeMouseY = 0.0
    /**
     * Offset at drag start, used the same way as dragStartRightScroll: each drag event recomputes
     * the offset from the total mouse travel.
     */
    private var dragStartBiomeScroll = 0.0

    private lateinit var filterBtn: Button
    private lateinit var quickResetFilterBtn: Button
    private lateinit var biomeSearchBox: EditBox

    private val cellSize = 26
    private var showShinyMode: Boolean = false

    // Animation Lens de Fouille
    private var currentLensRadius: Float = 0.1f
    private var targetLensRadius: Float = 0.1f
    private var lensSmoothX: Float = -1f
    private var lensSmoothY: Float = -1f

    private var userTrackerWatchlist: MutableSet<ResourceLocation> = mutableSetOf()

    // Tracker Modal
    private var trackerWatchlistTotalRows: Int = 0
    private var trackerModalBounds: String? = null

    // Filter Modal
    private var filterScrollOffset: Double = 0.0

    // ==========================================
    // LISTES FILTRÉES ET SÉLECTION
    // ==========================================
    private var allTracked: List<TrackedPokemon> = emptyList()
    /**
     * Output of applyFilters for the ALL and MISSING tabs. The grid renderer, recomputeMaxScroll
     * and the grid click handler all index into it, so it must be rebuilt whenever allTracked, the
     * query, the tab or filterState changes.
     */
    private var filteredTracked: List<TrackedPokemon> = emptyList()
    /**
     * The entry shown in the right panel. init picks the first tracked entry when nothing is
     * selected, and the right panel and zoom modal fall back to allTracked.firstOrNull() when it
     * is null. Selecting through a click also resets selectedForm, the per-form shiny toggles,
     * zoomModalForm and the right panel scroll.
     */
    private var selectedTracked: TrackedPokemon? = null

    // Caches des comptes par catégorie de filtre, calculés à la demande
    private var biomeCountsCache: Map<CobblemonBiomeFilter, PokedexFilterManager.FilterCount>? = null

    /**
     * Per-option totals and missing counts for the filter modal, built lazily by the getters below
     * and dropped by invalidateFilterCountsCache. They come from allTracked, not filteredTracked,
     * so they do not change with the search query or the other active filters.
     */
    private var rarityCountsCache: Map<SpawnRarityFilter, PokedexFilterManager.FilterCount>? = null

    private var genCountsCache: Map<GenerationFilter, PokedexFilterManager.FilterCount>? = null

    // Infobulle de la modale active
    private var activeModalTooltip: List<Component>? = null

    /**
     * Must run whenever allTracked is replaced. init calls it right after reloading tracker data,
     * so the filter modal never shows counts from an older tracking snapshot.
     */
    private fun invalidateFilterCountsCache() {
        biomeCountsCache = null
        rarityCountsCache = null
        genCountsCache = null
    }

    /**
     * Memoized with an Elvis operator followed by also: the first call computes the map from
     * allTracked and stores it, and later calls return the stored map until the cache is
     * invalidated.
     */
    private fun getBiomeCounts(): Map<CobblemonBiomeFilter, PokedexFilterManager.FilterCount> {
        return biomeCountsCache ?: PokedexFilterManager.computeBiomeCounts(allTracked).also { biomeCountsCache = it }
    }

    /**
     * Same lazy pattern as getBiomeCounts, keyed by rarity option. It is used only by
     * renderRarityFilterPane.
     */
    private fun getRarityCounts(): Map<SpawnRarityFilter, PokedexFilterManager.FilterCount> {
        return rarityCountsCache ?: PokedexFilterManager.computeRarityCounts(allTracked).also { rarityCountsCache = it }
    }

    /**
     * Same lazy pattern, keyed by generation option. It is used only by renderGenFilterPane.
     */
    private fun getGenCounts(): Map<GenerationFilter, PokedexFilterManager.FilterCount> {
        return genCountsCache ?: PokedexFilterManager.computeGenCounts(allTracked).also { genCountsCache = it }
    }

    // ==========================================
    // ONGLET ÉVOLUTIONS PC
    // ==========================================
    private var allGoals: List<EvolutionGoal> = emptyList()
    /**
     * The goal list shown on the EVOLUTIONS tab, built by applyFilters from allGoals. The scroll
     * height and the click index are both computed from its size.
     */
    private var filteredGoals: List<EvolutionGoal> = emptyList()
    /**
     * Set when an evolution card is clicked. It is used to draw the selection stripe, by comparing
     * it with == against each goal in the list.
     */
    private var selectedGoal: EvolutionGoal? = null

    // ==========================================
    // CACHE DES DONNÉES ET ITEMSTACKS
    // ==========================================
    // Cache de rendu des ItemStacks pour éviter la charge d'objets répétitive
    private val itemStackCache = mutableMapOf<Triple<Species, FormData, Boolean>, ItemStack>()

    // ==========================================
    // ÉTATS DETAILLÉS DE LA FICHE DÉTAILLÉE DE DROITE
    // ==========================================
    private var selectedForm: FormData? = null
    /**
     * The global shiny switch for forms. individualShinyForms holds the lowercased names of forms
     * whose state is inverted relative to it, see isFormShiny.
     */
    private var globalShinyForms = false
    /**
     * Keys are lowercased form names, so forms whose names differ only in case share one entry.
     * The set is cleared when the global switch is toggled and whenever another species is
     * selected.
     */
    private val individualShinyForms = mutableSetOf<String>()

    // Boutons d'actions de l'en-tête
    private var shinyHeaderButtonRect: IntArray? = null
    /**
     * Both header rectangles are written by renderTabForms. mouseClicked honours them only while
     * the FORMS tab is active, because they are not cleared when another tab is drawn.
     */
    private var zoomHeaderButtonRect: IntArray? = null // Bouton dédié pour ouvrir le zoom

    // Cartes interactives de l'architecture UI dynamique
    private val shinyCardButtonRects = mutableListOf<Pair<IntArray, FormData>>()
    /**
     * Per-form hit areas rebuilt by renderTabForms on every frame, in scrolled screen coordinates.
     * The card body rectangle starts just right of the sprite column and ends 2 px before the zoom
     * icon, so the three areas do not overlap.
     */
    private val zoomCardButtonRects = mutableListOf<Pair<IntArray, FormData>>()
    private val selectCardButtonRects = mutableListOf<Pair<IntArray, FormData>>()
    /**
     * The preview frame, including its 4 px padding. A click inside it opens the zoom modal on the
     * current form.
     */
    private var topPreviewRect: IntArray? = null

    // Forme survolée dans la galerie
    private var hoveredZoomCardForm: FormData? = null

    // ==========================================
    // ÉTAT ET SÉLECTION DE LA MODALE DE ZOOM
    // ==========================================
    private var isZoomModalOpen = false
    /**
     * The form shown in the zoom modal. openZoomModal and cycleZoomModalForm also copy it into
     * selectedForm, so the right panel follows whatever the modal displays.
     */
    private var zoomModalForm: FormData? = null
    /**
     * Initialised from isFormShiny when the modal opens, then changed only by the modal's shiny
     * button. It does not write back into the per-form shiny state, and it keeps its value when
     * the modal cycles to another form.
     */
    private var zoomModalShiny = false

    // ==========================================
    // ÉTAT DU DÉFILEMENT DE LA GALERIE
    // ==========================================
    private var scrollOffset: Double = 0.0
    /**
     * The scroll limit of the left area. recomputeMaxScroll recomputes it from the filtered list
     * and the current width, and the wheel, drag and applyFilters clamp scrollOffset to it.
     */
    private var maxScroll: Double = 0.0
    /**
     * Set when a press lands on the 8 px strip at the left area's right edge, and cleared on
     * release of the left button.
     */
    private var isDraggingScrollbar = false
    private var dragStartMouseY: Double = 0.0
    private var dragStartScroll: Double = 0.0

    // Grid card dimensions
    private val cardWidth = 44
    /**
     * Grid cards are 44×52 with a 4 px gap, so each column step is 48 px and each row step is 56
     * px. Evolution cards are 46 px tall, 50 px apart. recomputeMaxScroll, the renderers and
     * mouseClicked all derive layout from these values, so they must change together.
     */
    private val cardHeight = 52
    private val cardGap = 4
    private val evoCardHeight = 46

    /**
     * The shown state is globalShinyForms XOR membership in individualShinyForms. Example: with
     * global on and "alola" in the set, the Alola form shows normal while every other form shows
     * shiny. A null form reports the global flag.
     */
    private fun isFormShiny(form: FormData?): Boolean {
        if (form == null) return globalShinyForms
        val key = form.name.lowercase()
        return if (globalShinyForms) {
            !individualShinyForms.contains(key)
        } else {
            individualShinyForms.contains(key)
        }
    }

    /**
     * Only flips membership. Combined with the XOR rule in isFormShiny, this inverts the form's
     * displayed state whichever way the global switch is set.
     */
    private fun toggleFormShiny(form: FormData) {
        val key = form.name.lowercase()
        if (individualShinyForms.contains(key)) {
            individualShinyForms.remove(key)
        } else {
            individualShinyForms.add(key)
        }
    }

    /**
     * The standard form always comes first. Other forms are appended unless a form with the same
     * name, ignoring case, is already in the list, so duplicates by name collapse to the first
     * one. The zoom modal's variant index and the forms tab both rely on this order.
     */
    private fun getSpeciesForms(sp: Species): List<FormData> {
        val allForms = mutableListOf<FormData>()
        allForms.add(sp.standardForm)
        for (f in sp.forms) {
            if (f != sp.standardForm) {
                // The name comparison also drops a non-standard form that shares the standard
                // form's name, since the standard form is already in the list.
                if (allForms.none { it.name.equals(f.name, ignoreCase = true) }) {
                    allForms.add(f)
                }
            }
        }
        return allForms
    }

    /**
     * Delegates to PokemonTrackerService so that every place showing a form name uses the same
     * wording.
     */
    private fun getFormDisplayName(form: FormData, sp: Species): String {
        return PokemonTrackerService.getFormDisplayName(form, sp)
    }

    /**
     * Builds the status for one form by priority: first the owned instances in currentTracked that
     * match the form, then the client Pokédex record. For the shiny view, only shiny owned
     * instances count, and the record must report that the shiny state has been seen.
     */
    private fun getFormStatusInfo(
        sp: Species,
        form: FormData,
        isShiny: Boolean,
        currentTracked: TrackedPokemon?
    ): FormStatusInfo {
        // Looks up the form record by lowercased form name, using "normal" for a blank name, then
        // by the raw lowercased name, then by the empty key. Any exception during the lookup
        // yields null, which later reads as undiscovered.
        val formRecord = try {
            val specRecord = CobblemonClient.clientPokedexData.speciesRecords[sp.resourceIdentifier]
            specRecord?.getFormRecord(form.name.lowercase().ifBlank { "normal" })
                ?: specRecord?.getFormRecord(form.name.lowercase())
                ?: specRecord?.getFormRecord("")
        } catch (e: Throwable) {
            null
        }

        // Shiny branch: owned shiny instances win, then a shiny-seen record that is also CAUGHT,
        // then a shiny-seen record of any knowledge, else undiscovered. Example: 0 owned and shiny
        // seen with knowledge ENCOUNTERED gives the "Vu Shiny" line.
        return if (isShiny) {
            val ownedShinyCount = currentTracked?.ownedInstances?.count {
                it.pokemon.shiny && PokemonTrackerService.isFormMatch(it.pokemon, form, sp)
            } ?: 0
            val isDexShinyCaught = formRecord?.let { it.hasSeenShinyState(true) && it.knowledge == PokedexEntryProgress.CAUGHT } == true
            val isDexShinySeen = formRecord?.hasSeenShinyState(true) == true

            when {
                ownedShinyCount > 0 -> FormStatusInfo("§6★ Possédé ($ownedShinyCount)§r", 0xFFF1C40F.toInt())
                isDexShinyCaught -> FormStatusInfo("§6★ Capturé Shiny§r", 0xFFF1C40F.toInt())
                isDexShinySeen -> FormStatusInfo("§e👁 Vu Shiny (Pokédex)§r", 0xFFE67E22.toInt())
                else -> FormStatusInfo("§c✕ Non découvert Shiny§r", 0xFFE74C3C.toInt())
            }
        } else {
            // Normal branch: counts owned instances whatever their shininess. Only CAUGHT and
            // ENCOUNTERED are mapped, and any other knowledge value falls through to the
            // undiscovered line.
            val ownedCount = currentTracked?.ownedInstances?.count {
                PokemonTrackerService.isFormMatch(it.pokemon, form, sp)
            } ?: 0
            val isDexCaught = formRecord?.knowledge == PokedexEntryProgress.CAUGHT
            val isDexSeen = formRecord?.knowledge == PokedexEntryProgress.ENCOUNTERED

            when {
                ownedCount > 0 -> FormStatusInfo("§a✔ Possédé ($ownedCount)§r", 0xFF2ECC71.toInt())
                isDexCaught -> FormStatusInfo("§a✔ Capturé§r", 0xFF2ECC71.toInt())
                isDexSeen -> FormStatusInfo("§6👁 Vu (Pokédex)§r", 0xFFE67E22.toInt())
                else -> FormStatusInfo("§c✕ Non découvert§r", 0xFFE74C3C.toInt())
            }
        }
    }

    /**
     * Does nothing without a selected species. The requested form falls back to selectedForm and
     * then to the standard form. It also becomes selectedForm, and the modal's shiny flag starts
     * from that form's current shiny state.
     */
    private fun openZoomModal(form: FormData?) {
        val selectedTracked = selectedTracked ?: return
        val sp = selectedTracked.species ?: return
        val targetForm = form ?: selectedForm ?: sp.standardForm

        zoomModalForm = targetForm
        selectedForm = zoomModalForm
        zoomModalShiny = isFormShiny(zoomModalForm ?: sp.standardForm)
        isZoomModalOpen = true

        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f)
        )
    }

    /**
     * Steps through getSpeciesForms with wrap-around and makes the new form the selected one as
     * well.
     */
    private fun cycleZoomModalForm(direction: Int) {
        val selectedTracked = selectedTracked ?: return
        val sp = selectedTracked.species ?: return
        val allForms = getSpeciesForms(sp)
        if (allForms.isEmpty()) return
        val currentName = zoomModalForm?.name ?: sp.standardForm.name
        val curIndex = allForms.indexOfFirst { it.name.equals(currentName, ignoreCase = true) }.coerceAtLeast(0)
        // The double modulo keeps negative steps in range: with 3 forms at index 0 and direction
        // -1, ((0 - 1) % 3 + 3) % 3 = 2. An unknown current name has already been coerced to index
        // 0 above.
        val newIndex = ((curIndex + direction) % allForms.size + allForms.size) % allForms.size
        zoomModalForm = allForms[newIndex]
        selectedForm = zoomModalForm
        Minecraft.getInstance().soundManager.play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f)
        )
    }

    /**
     * Cached per species, form and shininess, so shiny and normal variants of one form are
     * separate entries. The form's aspects are copied before "shiny" is added, leaving the
     * FormData's own set unchanged. A stack that cannot be built is cached as ItemStack.EMPTY.
     */
    private fun getItemStack(species: Species, form: FormData? = null, shiny: Boolean = false): ItemStack {
        val targetForm = form ?: species.standardForm
        val key = Triple(species, targetForm, shiny)
        // getOrPut runs the block only when the key is missing, so PokemonItem.from is called at
        // most once per species, form and shininess for this screen instance, including failed
        // builds stored as EMPTY.
        return itemStackCache.getOrPut(key) {
            try {
                val aspects = mutableSetOf<String>()
                aspects.addAll(targetForm.aspects)
                if (shiny) {
                    aspects.add("shiny")
                }
                PokemonItem.from(species, aspects, 1)
            } catch (e: Throwable) {
                ItemStack.EMPTY
            }
        }
    }

    /**
     * Minecraft calls this when the screen opens and again on resize. Each call reloads tracker
     * data, rebuilds every widget and reapplies filters. The selection, tab, filterState and modal
     * flags are plain fields, so they survive a resize.
     */
    override fun init() {
        // Initialiser/Rafraîchir les données de tracking
        PokemonTrackerService.refresh()
        // The refresh above must come first so that allTracked and allGoals come from the same
        // snapshot. The count caches are dropped right after because they were computed from the
        // previous list.
        allTracked = PokemonTrackerService.getAllTracked()
        invalidateFilterCountsCache()
        allGoals = PokemonTrackerService.getEvolutionGoals()

        // Sélectionner le premier pokémon si aucun n'est sélectionné
        if (selectedTracked == null) {
            // An existing selection is kept across re-inits. Otherwise the first entry is chosen,
            // or null when nothing is tracked.
            selectedTracked = allTracked.firstOrNull()
        }

        // Header geometry: every top button sits at y 26 and is 18 px tall. Tab buttons are 110 px
        // wide with 4 px spacing.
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

        // Counts goals that can evolve right now; a non-zero count is appended in green to the
        // Evolutions tab label. The label is built once per init, so it reflects the count loaded
        // at that time.
        val goalsCount = allGoals.count { it.feasibility == EvolutionFeasibility.READY_TO_EVOLVE }
        val evoLabel = if (goalsCount > 0) {
            Component.translatable(Tab.EVOLUTIONS.labelKey).append(" (§a$goalsCount§r)")
        } else {
            Component.translatable(Tab.EVOLUTIONS.labelKey)
        }
        // x = 12 + (110 + 4) × 2 + 10 = 250 and width 134. The Missing button is 10 px wider than
        // the first, hence the extra 10, which keeps a 4 px gap after it.
        tabEvolutionsBtn = Button.builder(evoLabel) { switchTab(Tab.EVOLUTIONS) }
            .bounds(12 + (tabWidth + 4) * 2 + 10, topY, tabWidth + 24, tabHeight)
            .build()

        addRenderableWidget(tabAllBtn)
        addRenderableWidget(tabMissingBtn)
        addRenderableWidget(tabEvolutionsBtn)

        // ── Filtre des évolutions faisables depuis le PC (visible uniquement sur l'onglet Évolutions) ──
        togglePcEvolutionsBtn = Button.builder(getTogglePcButtonText()) {
            // The lambda reads togglePcEvolutionsBtn, which is assigned by the time any click can
            // run it. The flag is flipped before the label is rebuilt, so the label shows the new
            // state.
            onlyPcFeasibleEvolutions = !onlyPcFeasibleEvolutions
            togglePcEvolutionsBtn.message = getTogglePcButtonText()
            applyFilters()
        }
            .bounds(tabEvolutionsBtn.x + tabEvolutionsBtn.width + 8, topY, 130, tabHeight)
            .build()
        // Set here as well as in switchTab, because init can run while the Evolutions tab is
        // already the current tab.
        togglePcEvolutionsBtn.visible = (currentTab == Tab.EVOLUTIONS)
        addRenderableWidget(togglePcEvolutionsBtn)

        // ── Tracker button (Qui positionner dynamiquement selon les boutons de tabulation) ──
        trackerBtn = Button.builder(getTrackerButtonText()) {
            openTrackerModal()
        }
            .bounds(getTrackerButtonX(), topY, 130, tabHeight)
            .build()
        // getTrackerButtonX reads tabEvolutionsBtn and togglePcEvolutionsBtn, so both must be
        // built before the tracker button is placed. The expedition button then goes 134 px to the
        // right of it.
        addRenderableWidget(trackerBtn)

        // ── Bouton de planification des Expéditions ──
        expeditionBtn = Button.builder(Component.literal("🏕 Expéditions")) { openExpeditionModal() }
            .bounds(getExpeditionButtonX(), topY, 100, tabHeight)
            .build()
        expeditionBtn.tooltip = Tooltip.create(Component.literal("Planificateur d'Expéditions & Détection de Hotspots"))
        addRenderableWidget(expeditionBtn)

        // ── Barre de recherche principale et filtres dynamiques ──
        val searchX = 12
        // The search row is as wide as the left area (width − 215, at least 180). Example at width
        // 500: the row is 285, the search box is max(70, 285 − 86 − 4 − 20 − 4) = 171, the filter
        // button sits at x 187 and the reset button at x 277.
        val searchY = 48
        val totalSearchRowWidth = max(180, width - 215)
        val filterBtnW = 86
        val gap = 4
        val quickResetW = 20
        val searchWidth = max(70, totalSearchRowWidth - filterBtnW - gap - quickResetW - gap)
        val searchHeight = 18

        // The search box keeps no value across re-inits of its own. A resize creates a fresh,
        // empty box, and the applyFilters at the end of init then uses the empty query.
        searchBox = EditBox(font, searchX, searchY, searchWidth, searchHeight, Component.literal(""))
        searchBox.setHint(Component.translatable("gui.cobblemon_jei.pokedex.search.hint"))
        // Every change of the text reruns applyFilters, which also recomputes scroll limits and
        // the filter button label.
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
        // The quick reset button appears only while some advanced filter is active, and
        // updateFilterButton keeps it in step afterwards.
        quickResetFilterBtn.visible = filterState.isActive
        quickResetFilterBtn.tooltip = Tooltip.create(Component.literal("Réinitialiser tous les filtres"))
        addRenderableWidget(quickResetFilterBtn)

        // ── Boutons latéraux de contrôle ──
        var rightOffset = 24
        // Right-side buttons are laid out from right to left. Each button that is added moves
        // rightOffset by 24, so an optional button that is absent leaves no gap.
        val closeBtn = Button.builder(Component.literal("✕")) { onClose() }
            .bounds(width - rightOffset, topY, 18, tabHeight)
            .build()
        addRenderableWidget(closeBtn)
        rightOffset += 24

        // The leaderboard button exists only when the scoreboard service reports that it is
        // available. The new screen receives this screen as its parent argument.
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

        // The trainer progression button is added only when RctCompat reports the mod as present,
        // and uses the same right-to-left slot logic.
        if (RctCompat.isAvailable) {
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
        // The hint is a translation key, unlike most other labels on this screen, which are
        // literal strings.
        biomeSearchBox.setHint(Component.translatable("gui.cobblemon_jei.pokedex.filter.biome_search"))
        // Typing in the biome search only resets the list scroll. The filtered biome list is
        // recomputed from the box text on every render and click, so no other state needs
        // updating.
        biomeSearchBox.setResponder {
            biomeScrollOffset = 0.0
        }
        // Registered with addWidget, not addRenderableWidget, so Screen.render never draws it.
        // renderBiomeFilterPane positions and draws it inside the modal, above the modal backdrop.
        addWidget(biomeSearchBox)

        // The order matters: styles and visibility use widgets built above, updateTrackerButton
        // positions for the current tab, and applyFilters needs searchBox to exist.
        updateTabButtonStyles()
        updateFilterModalWidgetVisibility()
        updateTrackerButton()
        applyFilters()
    }

    /**
     * On the Evolutions tab the tracker button follows the PC toggle with a 6 px gap. On other
     * tabs it follows the Evolutions tab button with an 8 px gap, since the toggle is hidden
     * there.
     */
    private fun getTrackerButtonX(): Int {
        return if (currentTab == Tab.EVOLUTIONS) {
            togglePcEvolutionsBtn.x + togglePcEvolutionsBtn.width + 6
        } else {
            tabEvolutionsBtn.x + tabEvolutionsBtn.width + 8
        }
    }

    /**
     * The tracker button is 130 px wide, so adding 134 leaves a 4 px gap before the expedition
     * button.
     */
    private fun getExpeditionButtonX(): Int {
        return getTrackerButtonX() + 134
    }

    /**
     * The text is rebuilt from the tracking manager each time, so it shows the mode at the moment
     * of the call.
     */
    private fun getTrackerButtonText(): Component {
        return Component.literal("🎯 " + PokemonTrackingManager.getModeSummary())
    }

    /**
     * Public so that code outside this screen can refresh the header after changing tracking. Both
     * isInitialized checks let it run before init without touching missing widgets.
     */
    fun updateTrackerButton() {
        if (::trackerBtn.isInitialized) {
            trackerBtn.x = getTrackerButtonX()
            trackerBtn.message = getTrackerButtonText()
            trackerBtn.tooltip = Tooltip.create(Component.literal("Mode Radar & Tracker : " + PokemonTrackingManager.getModeSummary() + " (Cliquer pour gérer)"))
        }
        if (::expeditionBtn.isInitialized) {
            expeditionBtn.x = getExpeditionButtonX()
        }
    }

    /**
     * Resets the grid scroll because row counts differ between tabs, updates the PC toggle
     * visibility, and repositions the tracker and expedition buttons, since the toggle is shown
     * only on the Evolutions tab.
     */
    private fun switchTab(tab: Tab) {
        currentTab = tab
        scrollOffset = 0.0
        togglePcEvolutionsBtn.visible = (currentTab == Tab.EVOLUTIONS)
        updateTabButtonStyles()
        updateTrackerButton()
        applyFilters()
    }

    /**
     * The button of the current tab is disabled, so it looks pressed and cannot be clicked again.
     */
    private fun updateTabButtonStyles() {
        tabAllBtn.active = (currentTab != Tab.ALL)
        tabMissingBtn.active = (currentTab != Tab.MISSING)
        tabEvolutionsBtn.active = (currentTab != Tab.EVOLUTIONS)
    }

    /**
     * The label shows the state that is now in effect: "OUI" when only PC-feasible goals are kept.
     */
    private fun getTogglePcButtonText(): Component {
        return if (onlyPcFeasibleEvolutions) {
            Component.literal("⭐ Faisables PC : §aOUI§r")
        } else {
            Component.literal("⭐ Faisables PC : §7Tous§r")
        }
    }

    /**
     * The count comes from filterState.activeCount(), so the label matches the badge drawn in the
     * modal header.
     */
    private fun getFilterButtonText(): Component {
        return if (filterState.isActive) {
            Component.literal("⚡ Filtres §a(" + filterState.activeCount() + ")§r")
        } else {
            Component.literal("⚡ Filtres")
        }
    }

    /**
     * Called at the end of every applyFilters, so the label count, the tooltip and the quick reset
     * button's visibility always follow filterState.
     */
    private fun updateFilterButton() {
        if (::filterBtn.isInitialized) {
            filterBtn.message = getFilterButtonText()
            filterBtn.tooltip = if (filterState.isActive) {
                Tooltip.create(Component.literal("Filtres actifs : ${filterState.activeCount()} (Cliquer pour modifier)"))
            } else {
                Tooltip.create(Component.literal("Ouvrir le panneau de filtres avancés"))
            }
        }
        if (::quickResetFilterBtn.isInitialized) {
            quickResetFilterBtn.visible = filterState.isActive
        }
    }

    /**
     * Removes focus from the main search box so typing goes to the modal. charTyped and keyPressed
     * also block the background while the modal is open.
     */
    private fun openFilterModal() {
        isFilterModalOpen = true
        searchBox.setFocused(false)
        updateFilterModalWidgetVisibility()
    }

    /**
     * updateFilterModalWidgetVisibility re-enables the main search box and hides the biome search
     * box.
     */
    private fun closeFilterModal() {
        isFilterModalOpen = false
        updateFilterModalWidgetVisibility()
    }

    /**
     * The biome search box is visible and active only while the modal is open on BIOME; in every
     * other case it also loses focus, so keyPressed cannot route keys to it. The main search box
     * stays inactive for as long as the filter modal is open.
     */
    private fun updateFilterModalWidgetVisibility() {
        val showBiome = isFilterModalOpen && activeFilterCategory == FilterCategory.BIOME
        if (::biomeSearchBox.isInitialized) {
            biomeSearchBox.visible = showBiome
            biomeSearchBox.active = showBiome
            if (!showBiome) biomeSearchBox.setFocused(false)
        }
        if (::searchBox.isInitialized) {
            searchBox.active = !isFilterModalOpen
            if (isFilterModalOpen) searchBox.setFocused(false)
        }
    }

    // Lowercases and strips diacritics so accented names match plain queries
    private fun normalizeText(text: String): String {
        // Lowercasing comes first, then NFD splits accented letters into a base letter plus
        // combining marks and \p{M} removes the marks: "Forêt" becomes "foret". œ and æ do not
        // decompose under NFD, so they are replaced explicitly.
        return Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD)
            .replace("\\p{M}".toRegex(), "")
            .replace("œ", "oe")
            .replace("æ", "ae")
    }

    /**
     * Used by the quick reset button next to the search box; the modal's own clear button does the
     * same two steps inline.
     */
    private fun resetFilters() {
        filterState.reset()
        applyFilters()
    }

    /**
     * At most 410×226, shrinking to keep a 10 px margin on small screens, and centered.
     * renderFilterModal, handleFilterModalClick and mouseDragged all derive their coordinates from
     * it, so the drawn and clickable areas stay aligned.
     */
    private fun getFilterModalBounds(): IntArray {
        val modalW = minOf(410, width - 20)
        val modalH = minOf(226, height - 20)
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        return intArrayOf(modalX, modalY, modalW, modalH)
    }

    /**
     * The query is trimmed and lowercased but not stripped of accents, so matchesQuery compares it
     * against lowercased translated names as they are.
     */
    private fun applyFilters() {
        val query = searchBox.value.trim().lowercase()
        when (currentTab) {
            // ALL keeps entries that match both the text query and the advanced filters, then
            // applies the chosen sort order.
            Tab.ALL -> {
                filteredTracked = allTracked
                    .filter { matchesQuery(it, query) && PokedexFilterManager.matches(it, filterState) }
                    .let { PokedexFilterManager.sort(it, filterState.selectedSort) }
            }
            // MISSING first keeps species not yet caught (missing or only encountered), then
            // applies the same query, filters and sort as ALL.
            Tab.MISSING -> {
                filteredTracked = allTracked.filter {
                    (it.isMissing || it.isEncountered)
                }.filter {
                    matchesQuery(it, query) && PokedexFilterManager.matches(it, filterState)
                }.let { PokedexFilterManager.sort(it, filterState.selectedSort) }
            }
            // Evolutions apply, in order, the PC feasibility toggle, the advanced filters and the
            // text query. No sort is applied, so goals keep the order of allGoals.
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
                        if (filterState.isActive) {
                            // The advanced filters work on TrackedPokemon, so each goal is wrapped
                            // in a temporary entry built from its target species and target
                            // status. The filters therefore judge the species the goal would
                            // produce, not the source.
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
        // The scroll limit is recomputed after the list changes and the offset is clamped into it,
        // so a shorter result never leaves the area scrolled past its end.
        recomputeMaxScroll()
        scrollOffset = scrollOffset.coerceIn(0.0, maxScroll)
        updateFilterButton()
    }

    /**
     * Substring match on the lowercased translated name, the zero-padded dex number with or
     * without '#', or a type name. Example: "25" matches "025", "#02" matches "#025", and "fire"
     * matches a species with the FIRE type. %03d only sets a minimum width, so dex numbers above
     * 999 keep four digits.
     */
    private fun matchesQuery(item: TrackedPokemon, query: String): Boolean {
        if (query.isBlank()) return true
        val cleanName = item.species.translatedName.string.lowercase()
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

    /**
     * Goals match on the source name, the target name or the requirement summary, so typing an
     * item or level text finds goals that need it.
     */
    private fun matchesGoalQuery(goal: EvolutionGoal, query: String): Boolean {
        if (query.isBlank()) return true
        val src = goal.sourceSpecies.translatedName.string.lowercase()
        val tgt = goal.targetSpecies.translatedName.string.lowercase()
        val req = goal.requirementsSummary.lowercase()
        return src.contains(query) || tgt.contains(query) || req.contains(query)
    }

    // ── Geometry ──────────────────────────────────────────────────────
    private fun getLeftAreaBounds(): IntArray {
        // The left area starts at (12, 73) and leaves 215 px on the right for the detail panel.
        // Width and height have floors of 180 and 80 px so very small windows still get a usable
        // area, and 26 px at the bottom are left for the footer.
        val x = 12
        val y = 73
        val w = maxOf(180, width - 215)
        val h = maxOf(80, height - y - 26)
        return intArrayOf(x, y, w, h)
    }

    /**
     * A fixed 192 px wide panel, 8 px from the right edge, with the same top and bottom as the
     * left area.
     */
    private fun getRightPanelBounds(): IntArray {
        val panelX = width - 200
        val panelY = 73
        val panelW = 192
        val panelH = maxOf(80, height - panelY - 26)
        return intArrayOf(panelX, panelY, panelW, panelH)
    }

    /**
     * Two rows of four tabs. Example with panelW 192: tabsW is 180 and tabW is (180 − 6) / 4 = 43.
     * Columns start at x0, +45, +90 and +135, and the last column gets 180 − 135 = 45 px,
     * absorbing the rounding remainder. Render and mouseClicked both call this, so hit areas match
     * what is drawn.
     */
    private fun getRightPanelTabRect(tab: RightPanelTab): IntArray {
        val (panelX, panelY, panelW, _) = getRightPanelBounds()
        val x0 = panelX + 6
        val tabsW = panelW - 12
        val gap = 2
        val row1H = 13
        val row2H = 13
        val row1Y = panelY + 74
        val row2Y = panelY + 89
        val tabW = (tabsW - gap * 3) / 4

        return when (tab) {
            RightPanelTab.DESCRIPTION -> intArrayOf(x0, row1Y, tabW, row1H)
            RightPanelTab.FORMS -> intArrayOf(x0 + tabW + gap, row1Y, tabW, row1H)
            RightPanelTab.ABILITIES -> intArrayOf(x0 + (tabW + gap) * 2, row1Y, tabW, row1H)
            RightPanelTab.STATS -> {
                val x = x0 + (tabW + gap) * 3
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

    /**
     * Drops one character at a time until the text plus an ellipsis fits. If nothing fits, it
     * returns the ellipsis alone, which can still be wider than maxW.
     */
    private fun truncateString(str: String, maxW: Int): String {
        if (font.width(str) <= maxW) return str
        var s = str
        while (s.isNotEmpty() && font.width("$s…") > maxW) s = s.dropLast(1)
        return "$s…"
    }

    // ── Scroll ────────────────────────────────────────────────────────
    private fun recomputeMaxScroll() {
        val (_, _, w, h) = getLeftAreaBounds()
        // The evolution list height is count × 50, a 46 px card plus 4 px gap. Example: 12 goals
        // give 600 px, and with a 400 px area the limit is 200.
        if (currentTab == Tab.EVOLUTIONS) {
            val totalH = filteredGoals.size * (evoCardHeight + 4)
            maxScroll = maxOf(0.0, (totalH - h).toDouble())
        } else {
            val usableW = w - 14
            // Worked example: w = 300 gives usableW = 286 and 286 / 48 = 5 columns. At least one
            // column is kept on narrow screens.
            val cols = maxOf(1, usableW / (cardWidth + cardGap))
            // Ceiling division, so a partial last row still counts. With 10 cards and 3 columns
            // this gives 4 rows, 4 * 56 = 224 px tall.
            val rows = (filteredTracked.size + cols - 1) / cols
            val totalH = rows * (cardHeight + cardGap)
            maxScroll = maxOf(0.0, (totalH - h).toDouble())
        }
    }

    // ── Render ───────────────────────────────────────────────────────
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Background
        guiGraphics.fill(0, 0, width, height, 0xE8_101217.toInt())
        // The header band covers y 0 to 70, with a one-pixel divider at y 69. The full-screen fill
        // above is the base background for the whole screen.
        guiGraphics.fill(0, 0, width, 70, 0xFF_14171E.toInt())

        // Top divider below header
        guiGraphics.fill(0, 69, width, 70, 0xFF_282D3C.toInt())

        // Statistics are read once per frame and passed to the footer.
        val stats = PokemonTrackerService.getStats()

        // Vanilla widgets are drawn before the custom content. The modals, drawn later with a z
        // translation of 400 or more, cover the header buttons as well.
        super.render(guiGraphics, mouseX, mouseY, partialTick)

        // While a modal is open, the content underneath gets an off-screen mouse position so nothing hovers
        val isAnyModalOpen = isZoomModalOpen || isFilterModalOpen || isTrackerModalOpen || 
                             isExpeditionModalOpen || isTargetsDetailModalOpen
        // An off-screen position of -1000 makes every hover test in the content fail, so nothing
        // under an open modal highlights or shows a tooltip.
        val contentMouseX = if (isAnyModalOpen) -1000 else mouseX
        val contentMouseY = if (isAnyModalOpen) -1000 else mouseY

        // Content is drawn in the order left area, right panel, footer. Each receives the masked
        // mouse position, while the modals below receive the real one.
        renderLeftContent(guiGraphics, contentMouseX, contentMouseY)
        renderRightPanel(guiGraphics, contentMouseX, contentMouseY)
        renderBottomProgressBar(guiGraphics, contentMouseX, contentMouseY, stats)

        // The modals are drawn in a fixed order. The target details modal can open while the
        // tracker or expedition modal stays open beneath it; it is drawn last and at z 600, so it
        // appears on top.
        renderZoomModal(guiGraphics, mouseX, mouseY)
        renderFilterModal(guiGraphics, mouseX, mouseY)
        renderTrackerModal(guiGraphics, mouseX, mouseY)
        renderExpeditionModal(guiGraphics, mouseX, mouseY)
        renderTargetsDetailModal(guiGraphics, mouseX, mouseY)

    }

    /**
     * total is floored at 1 so an empty Pokédex cannot divide by zero. Example: 1025 species with
     * 300 caught and 100 seen only gives 29.3% caught and 39.0% seen in total.
     */
    private fun renderBottomProgressBar(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, stats: PokedexTrackerStats) {
        val total = Math.max(1, stats.totalSpecies)
        val caught = stats.caughtCount
        val seenOnly = stats.encounteredCount
        val totalSeen = caught + seenOnly

        val caughtPct = (caught.toDouble() / total * 100.0)
        val seenOnlyPct = (seenOnly.toDouble() / total * 100.0)
        val totalSeenPct = (totalSeen.toDouble() / total * 100.0)
        val missingPct = (stats.missingCount.toDouble() / total * 100.0)

        // The footer takes the last 23 px of the screen: the text row sits 4 px below its top and
        // the 5 px bar 15 px below.
        val footerY = height - 23
        val barX = 14
        val barW = Math.max(50, width - 28)
        val barH = 5
        val barY = footerY + 15
        val textY = footerY + 4

        // 1. Footer background
        guiGraphics.fill(0, footerY, width, height, 0xFF14171E.toInt())
        guiGraphics.fill(0, footerY, width, footerY + 1, 0xFF282D3C.toInt()) // Border line

        var curX = barX

        // 2. Draw icons & stats text
        val pokeStack = try { ItemStack(CobblemonItems.POKE_BALL) } catch (e: Throwable) { ItemStack.EMPTY }
        // The Poké Ball item is built inside try/catch. If it cannot be built, a plain dot glyph
        // is drawn instead and the cursor advances 9 px instead of 13.
        if (!pokeStack.isEmpty) {
            val pose = guiGraphics.pose()
            pose.pushPose()
            pose.translate(curX.toFloat(), (textY - 2).toFloat(), 0f)
            // Scaling by 0.68 turns the 16 px item into about 11 px, so it fits the text row.
            pose.scale(0.68f, 0.68f, 1.0f)
            guiGraphics.renderItem(pokeStack, 0, 0)
            pose.popPose()
            curX += 13
        } else {
            guiGraphics.drawString(font, "●", curX, textY, 0xFF2ECC71.toInt(), false)
            curX += 9
        }

        // Caught text (left, green)
        val caughtStr = "§a§l$caught§r §7(${"%.1f".format(caughtPct)}%)§r"
        guiGraphics.drawString(font, caughtStr, curX, textY, 0xFFFFFFFF.toInt(), false)
        curX += font.width(caughtStr) + 16

        // Eye icon
        val eyeIcon = "§6👁§r"
        guiGraphics.drawString(font, eyeIcon, curX, textY, 0xFFFFFFFF.toInt(), false)
        curX += font.width(eyeIcon) + 4

        val encStr = "§6§l$seenOnly§r §8(§7Total: §e§l$totalSeen§r §7- ${"%.1f".format(totalSeenPct)}%§8)§r"
        guiGraphics.drawString(font, encStr, curX, textY, 0xFFFFFFFF.toInt(), false)

        // Total (right side)
        val totalStr = "§8/§r §f§l${stats.totalSpecies}§r §7(100%)§r"
        val totalX = width - 14 - font.width(totalStr)
        guiGraphics.drawString(font, totalStr, totalX, textY, 0xFFFFFFFF.toInt(), false)

        // Missing to the left of total
        val missingCount = stats.missingCount
        val missingStr = "§c✕ §l$missingCount§r §7(${"%.1f".format(missingPct)}%)§r"
        // The missing count sits 14 px left of the total. curX was never advanced past encStr, so
        // its width is added in the test below.
        val missingX = totalX - font.width(missingStr) - 14
        
        // The missing text is skipped rather than drawn over the encounter text when the window is
        // too narrow for both.
        if (missingX > curX + font.width(encStr) + 16) {
            guiGraphics.drawString(font, missingStr, missingX, textY, 0xFFFFFFFF.toInt(), false)
        }

        // 3. Draw stacked progress bar track
        // Border of track
        guiGraphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF282D3C.toInt())
        // Background track
        guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF141720.toInt())

        // Caught section (green)
        var caughtW = (caught.toDouble() / total * barW).toInt()
        // Seen only section (orange)
        var seenW = (seenOnly.toDouble() / total * barW).toInt()

        // Ensure non-zero active sections have at least 1 pixel of width
        if (caught > 0 && caughtW == 0) caughtW = 1
        // A non-zero count always gets at least 1 px. If the two segments together overflow the
        // track, the seen segment is shrunk so caught + seen never exceeds barW. Example: barW 400
        // with 300 of 1025 caught gives a 117 px caught segment.
        if (seenOnly > 0 && seenW == 0) seenW = 1

        // Clamp sum within track
        if (caughtW + seenW > barW) {
            // Only the seen segment is shortened, so the caught segment always keeps its
            // proportional width.
            seenW = Math.max(0, barW - caughtW)
        }

        if (caughtW > 0) {
            guiGraphics.fill(barX, barY, barX + caughtW, barY + barH, 0xFF2ECC71.toInt()) // Green fill
            guiGraphics.fill(barX, barY, barX + caughtW, barY + 1, 0xFF55FF55.toInt()) // Accent
        }

        if (seenW > 0) {
            val seenStartX = barX + caughtW
            guiGraphics.fill(seenStartX, barY, seenStartX + seenW, barY + barH, 0xFFE67E22.toInt() ) // Orange/Gold fill
            guiGraphics.fill(seenStartX, barY, seenStartX + seenW, barY + 1, 0xFFFFAA00.toInt() ) // Highlight color
        }

        // 4. Draw Tooltip if hovering over progress bar
        if (mouseX in barX..(barX + barW) && mouseY in footerY..(height)) {
            // The hover area spans the bar's width and the full footer height. The -1000 mouse
            // passed by render while a modal is open keeps this tooltip hidden.
            val tooltip = listOf(
                Component.literal("§e§lProgression globale du Pokédex§r"),
                Component.literal("§a✔ Capturés : §f$caught §7(${"%.1f".format(caughtPct)}%)§r"),
                Component.literal("§6👁 Vus uniquement : §f$seenOnly §7(${"%.1f".format(seenOnlyPct)}%)§r"),
                Component.literal("§e👁+✔ Total vus (Vus + Capturés) : §f$totalSeen §7(${"%.1f".format(totalSeenPct)}%)§r"),
                Component.literal("§c✕ Non découverts : §f${stats.missingCount} §7(${"%.1f".format(missingPct)}%)§r"),
                Component.literal("§8Total d'espèces possibles : §f${stats.totalSpecies}§r")
            )
            guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY)
        }
    }

    /**
     * Draws the bordered area, clips the tab content to it, and draws the scrollbar outside the
     * clip. Content starts 4 px in and is 14 px narrower, which leaves room for the scrollbar.
     */
    private fun renderLeftContent(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (leftX, topY, areaW, areaH) = getLeftAreaBounds()

        // Content background container
        guiGraphics.fill(leftX - 1, topY - 1, leftX + areaW + 1, topY + areaH + 1, 0xFF1D2029.toInt())
        guiGraphics.fill(leftX, topY, leftX + areaW, topY + areaH, 0xFF12141A.toInt())

        guiGraphics.enableScissor(leftX, topY, leftX + areaW, topY + areaH)

        if (currentTab == Tab.EVOLUTIONS) {
            renderEvolutionsTab(guiGraphics, leftX + 4, topY + 4, areaW - 14, areaH, mouseX, mouseY)
        } else {
            renderGridTab(guiGraphics, leftX + 4, topY + 4, areaW - 14, areaH, mouseX, mouseY)
        }

        guiGraphics.disableScissor()

        // Scrollbar
        renderScrollbar(guiGraphics, leftX + areaW - 6, topY + 2, 4, areaH - 4)
    }

    /**
     * Cards are laid out row by row, with the same column count as recomputeMaxScroll and the
     * click handler. For 286 px of usable width that is 5 columns, and item 7 sits at column 2,
     * row 1.
     */
    private fun renderGridTab(guiGraphics: GuiGraphics, startX: Int, startY: Int, usableW: Int, usableH: Int, mouseX: Int, mouseY: Int) {
        val cols = Math.max(1, usableW / (cardWidth + cardGap))
        
        // Calculate layout start y offset based on scroll offset
        val scrolledY = startY - scrollOffset.toInt()

        // An empty result shows a centered message and returns before the hover tooltip logic, so
        // no tooltip appears either.
        if (filteredTracked.isEmpty()) {
            val emptyMsg = "Aucun Pokémon ne correspond à votre recherche."
            guiGraphics.drawCenteredString(font, emptyMsg, startX + usableW / 2, startY + 40, 0xFF888888.toInt())
            return
        }

        var hoveredPokemon: TrackedPokemon? = null

        // Every card position is computed, but only cards overlapping the visible band are drawn.
        // The scissor set by renderLeftContent clips cards that are partly visible.
        filteredTracked.forEachIndexed { index, item ->
            val col = index % cols
            val row = index / cols

            val cardX = startX + col * (cardWidth + cardGap)
            val cardY = scrolledY + row * (cardHeight + cardGap)

            // Only render if visible in vertical scroll space
            if (cardY + cardHeight < startY || cardY > startY + usableH) {
                return@forEachIndexed
            }

            // The selection is matched by species with isSameSpecies, not by object identity, so
            // the highlight follows the species even when selectedTracked is a different instance
            // from the grid entry.
            val isSelected = selectedTracked?.let { selectedTracked?.species?.let { selectedSp ->
                PokemonTrackingManager.isSameSpecies(
                    selectedSp,
                    item.species
                )
            } } == true
            // A card partly scrolled out can be under the mouse outside the clip. The extra check
            // below limits hover to the visible band, so no tooltip appears for hidden parts.
            val isHovered = mouseX >= cardX && mouseX < cardX + cardWidth && mouseY >= cardY && mouseY < cardY + cardHeight

            // Track hovering card
            if (isHovered && mouseY >= startY && mouseY < startY + usableH) {
                hoveredPokemon = item
            }

            // Color scheme based on status
            val (cardBgColor, statusColor) = when (item.status) {
                // Each status gives a translucent background, drawn over the area fill, and an
                // opaque border color.
                PokedexStatus.CAUGHT -> Pair(0x44143D1A, 0xFF2ECC71.toInt())
                PokedexStatus.ENCOUNTERED -> Pair(0x444D3A14, 0xFFE67E22.toInt())
                PokedexStatus.MISSING -> Pair(0x441E2028, 0xFF353A47.toInt())
            }

            // Background
            guiGraphics.fill(cardX, cardY, cardX + cardWidth, cardY + cardHeight, cardBgColor)

            // Borders
            guiGraphics.fill(cardX, cardY, cardX + cardWidth, cardY + 1, statusColor)
            guiGraphics.fill(cardX, cardY + cardHeight - 1, cardX + cardWidth, cardY + cardHeight, statusColor)
            guiGraphics.fill(cardX, cardY, cardX + 1, cardY + cardHeight, statusColor)
            guiGraphics.fill(cardX + cardWidth - 1, cardY, cardX + cardWidth, cardY + cardHeight, statusColor)

            // Selection/Hover highlight
            if (isSelected) {
                guiGraphics.fill(cardX - 1, cardY - 1, cardX + cardWidth + 1, cardY + 1, 0xFF3498DB.toInt())
                guiGraphics.fill(cardX - 1, cardY + cardHeight - 1, cardX + cardWidth + 1, cardY + cardHeight + 1, 0xFF3498DB.toInt())
                guiGraphics.fill(cardX - 1, cardY - 1, cardX + 1, cardY + cardHeight + 1, 0xFF3498DB.toInt())
                guiGraphics.fill(cardX + cardWidth - 1, cardY - 1, cardX + cardWidth + 1, cardY + cardHeight + 1, 0xFF3498DB.toInt())
            } else if (isHovered) {
                guiGraphics.fill(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0x22FFFFFF)
            }

            // Pokédex Number
            val dexLabel = String.format("#%03d", item.nationalDexNumber)
            // The card label uses three-digit dex numbers, while the hover tooltip and the right
            // panel header use four digits.
            guiGraphics.drawString(font, dexLabel, cardX + 3, cardY + 3, 0xFF888E9B.toInt(), false)

            // Status Indicator mini-badge
            when (item.status) {
                PokedexStatus.CAUGHT -> guiGraphics.drawString(font, "✔", cardX + cardWidth - 9, cardY + 3, 0xFF2ECC71.toInt(), false)
                PokedexStatus.ENCOUNTERED -> guiGraphics.drawString(font, "👁", cardX + cardWidth - 11, cardY + 3, 0xFFE67E22.toInt(), false)
                PokedexStatus.MISSING -> guiGraphics.drawString(font, "✕", cardX + cardWidth - 9, cardY + 3, 0xFF5A6070.toInt(), false)
            }

            // Pokémon Sprite Render
            val speciesStack = getItemStack(item.species)

            if (!speciesStack.isEmpty) {
                // 16x16 item rendering, centered horizontally
                val spriteX = cardX + (cardWidth - 16) / 2
                val spriteY = cardY + 14
                guiGraphics.renderItem(speciesStack, spriteX, spriteY)
            }

            // Label
            val rawName = item.species.translatedName.string
            // Names longer than 6 characters become their first 5 plus an ellipsis, for example
            // "Pikachu" becomes "Pikac…". The cut counts characters, not pixels.
            val shortName = if (rawName.length > 6) rawName.substring(0, 5) + "…" else rawName

            val textColor = when {
                item.isCaught -> 0xFFE0E0E0.toInt()
                item.isEncountered -> 0xFFD4AC0D.toInt()
                else -> 0xFF7A8090.toInt()
            }
            guiGraphics.drawCenteredString(font, shortName, cardX + cardWidth / 2, cardY + cardHeight - 11, textColor)

            // Duplicate/Instance Count indicator
            if (item.ownedCount > 0) {
                // The count badge appears only when the player owns at least one instance, and its
                // width follows the text, so "x12" gets a wider backing than "x1".
                val countText = "x${item.ownedCount}"
                guiGraphics.fill(cardX + 2, cardY + cardHeight - 10, cardX + 3 + font.width(countText), cardY + cardHeight - 2, 0xCC113311.toInt())
                guiGraphics.drawString(font, countText, cardX + 3, cardY + cardHeight - 10, 0xFF55FF55.toInt(), false)
            }
        }

        // Render Hover Tooltip
        hoveredPokemon?.let { item ->
            val tooltip = mutableListOf<Component>()
            // The tooltip is built after the loop and drawn last, so it sits above every card. It
            // lists at most four owned locations.
            tooltip.add(Component.literal(String.format("#%04d ", item.nationalDexNumber))
                .withStyle(ChatFormatting.GOLD)
                .append(item.species.translatedName.copy().withStyle(ChatFormatting.BOLD, ChatFormatting.WHITE)))

            val typeDesc = item.species.standardForm.primaryType.displayName.copy()
            item.species.standardForm.secondaryType?.let { sec ->
                typeDesc.append(Component.literal(" / ")).append(sec.displayName)
            }
            tooltip.add(Component.literal("Types : ").withStyle(ChatFormatting.DARK_GRAY).append(typeDesc))

            when (item.status) {
                PokedexStatus.CAUGHT -> tooltip.add(Component.literal("✔ Capturé / Possédé").withStyle(ChatFormatting.GREEN))
                PokedexStatus.ENCOUNTERED -> tooltip.add(Component.literal("👁 Rencontré (non capturé)").withStyle(ChatFormatting.GOLD))
                PokedexStatus.MISSING -> tooltip.add(Component.literal("❌ Non découvert").withStyle(ChatFormatting.RED))
            }

            if (item.ownedCount > 0) {
                tooltip.add(Component.literal("Dans vos réserves (${item.ownedCount}) :").withStyle(ChatFormatting.AQUA))
                item.ownedInstances.take(4).forEach { info ->
                    tooltip.add(Component.literal(" • ${info.location} (Niv. ${info.level})").withStyle(ChatFormatting.GRAY))
                }
            }

            guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY)
        }
    }

    /**
     * One full-width card per goal, 50 px apart: source sprite and name at the left, an arrow at x
     * + 155, up to two required items, the chosen condition text, the target at the right, and a
     * feasibility badge at the bottom right.
     */
    private fun renderEvolutionsTab(
        guiGraphics: GuiGraphics,
        startX: Int,
        startY: Int,
        usableW: Int,
        usableH: Int,
        mouseX: Int,
        mouseY: Int
    ) {
        val scrolledY = startY - scrollOffset.toInt()
        if (filteredGoals.isEmpty()) {
            val emptyMsg = "Aucune \u00e9volution manquante trouv\u00e9e."
            guiGraphics.drawCenteredString(font, emptyMsg, startX + usableW / 2, startY + 40, -7829368)
            return
        }
        var hoveredGoal: EvolutionGoal? = null
        filteredGoals.forEachIndexed { index, goal ->
            val cardY = scrolledY + index * (evoCardHeight + 4)
            // Only cards overlapping the visible area are drawn
            if (cardY + evoCardHeight >= startY && cardY <= startY + usableH) {
                val cardW = usableW - 6
                // Compared with ==, so the stripe follows the goal that was clicked.
                val isSelected = selectedGoal == goal
                val isHovered = mouseX >= startX && mouseX < startX + cardW && mouseY >= cardY &&
                    mouseY < cardY + evoCardHeight
                if (isHovered && mouseY >= startY && mouseY < startY + usableH) {
                    hoveredGoal = goal
                }
                // Feasibility chooses the background, border, badge text and badge color. As a
                // when expression over the enum, it must list every EvolutionFeasibility value.
                val (bgColor, borderColor, badgeText, badgeColor) = when (goal.feasibility) {
                    EvolutionFeasibility.READY_TO_EVOLVE ->
                        Quad(1142177050, -13710223, "\u2b50 PR\u00caT \u00c0 \u00c9VOLUER !", -13710223)
                    EvolutionFeasibility.CAN_EVOLVE_WITH_PC ->
                        Quad(1144860692, -1671646, "\u23f3 EN STOCK DANS LE PC", -1671646)
                    EvolutionFeasibility.MISSING_BASE_POKEMON ->
                        Quad(857480742, -13749438, "POK\u00c9MON DE BASE REQUIS", -8551532)
                }
                guiGraphics.fill(startX, cardY, startX + cardW, cardY + evoCardHeight, bgColor)
                guiGraphics.fill(startX, cardY, startX + cardW, cardY + 1, borderColor)
                guiGraphics.fill(startX, cardY + evoCardHeight - 1, startX + cardW, cardY + evoCardHeight, borderColor)
                guiGraphics.fill(startX, cardY, startX + 1, cardY + evoCardHeight, borderColor)
                guiGraphics.fill(startX + cardW - 1, cardY, startX + cardW, cardY + evoCardHeight, borderColor)
                if (isSelected) {
                    guiGraphics.fill(startX, cardY, startX + 3, cardY + evoCardHeight, -13330213)
                }

                val srcStack = getItemStack(goal.sourceSpecies, goal.sourceForm)
                if (!srcStack.isEmpty) {
                    guiGraphics.renderItem(srcStack, startX + 6, cardY + 8)
                }
                val srcName = goal.sourceSpecies.translatedName.string
                // The form suffix appears only for a non-standard form with a non-blank name other
                // than "normal". The goal tooltip and the right panel's evolutions tab use the
                // same test.
                val formNameStr = if (goal.sourceForm != goal.sourceSpecies.standardForm &&
                    goal.sourceForm.name.isNotBlank() && goal.sourceForm.name != "normal"
                ) {
                    " (" + goal.sourceForm.name.replaceFirstChar { it.titlecase() } + ")"
                } else {
                    ""
                }
                // A gender symbol follows the name only when the goal requires a gender; any other
                // value adds nothing.
                val genderBadge = when (goal.requiredGender) {
                    Gender.FEMALE -> " \u00a7d\u2640\u00a7r"
                    Gender.MALE -> " \u00a79\u2642\u00a7r"
                    else -> ""
                }
                guiGraphics.drawString(font, srcName + formNameStr + genderBadge, startX + 26, cardY + 8, -2039584, false)

                // Checks in order: wrong form, wrong gender, source owned, not owned. The first
                // failing check wins, so a goal with both a form and a gender problem reports the
                // form.
                val locText = if (!goal.hasFormMatch) {
                    val fName = goal.sourceForm.name.replaceFirstChar { it.titlecase() }
                    "\u00a7c\u2715 Mauvaise forme (0 $fName)\u00a7r"
                } else if (!goal.hasGenderMatch) {
                    "\u00a7c\u2715 Mauvais sexe (0/${goal.ownedSourcePokemons.size})\u00a7r"
                } else if (goal.hasSourceInPC) {
                    "\u00a7a\u2714 ${goal.sourceLocationSummary}\u00a7r"
                } else {
                    "\u00a77\u2715 Non poss\u00e9d\u00e9\u00a7r"
                }
                guiGraphics.drawString(font, locText, startX + 26, cardY + 20, -5592406, false)

                val arrowX = startX + 155
                guiGraphics.drawString(font, "\u2794", arrowX, cardY + 14, -11230977, false)

                // Item icons start 18 px after the arrow and advance 24 px each. The condition
                // text is placed after the last item, so its x depends on how many items are
                // shown, at most two.
                var reqItemX = arrowX + 18
                if (goal.requiredItems.isNotEmpty()) {
                    for (reqStack in goal.requiredItems.take(2)) {
                        guiGraphics.renderItem(reqStack, reqItemX, cardY + 8)
                        // An item counts as held when no missing entry has the same Item, whatever
                        // the count or data on the stack.
                        val hasThis = !goal.missingItems.any { it.item == reqStack.item }
                        val checkMark = if (hasThis) "\u00a7a\u2714\u00a7r" else "\u00a7c\u2715\u00a7r"
                        guiGraphics.drawString(font, checkMark, reqItemX + 13, cardY + 22, -1, false)
                        reqItemX += 24
                    }
                }

                // The move name is resolved through Moves.getByName, falling back to the raw
                // requirement string when no move matches. The status picks the color and the hint
                // in brackets.
                val moveBadge = if (goal.requiredMove != null) {
                    val mvName = Moves.getByName(goal.requiredMove)?.displayName?.string ?: goal.requiredMove
                    when (goal.moveStatus) {
                        MoveRequirementStatus.KNOWN -> "\u00a7a\u26a1 $mvName\u00a7r"
                        MoveRequirementStatus.RELEARNABLE -> "\u00a7a\u26a1 $mvName (Menu)\u00a7r"
                        MoveRequirementStatus.TM_IN_INVENTORY -> "\u00a7e\u26a1 CT $mvName (Sac)\u00a7r"
                        MoveRequirementStatus.TM_MISSING -> "\u00a7c\u26a1 CT $mvName (Manquante)\u00a7r"
                        MoveRequirementStatus.LEVEL_UP -> "\u00a76\u26a1 $mvName (Niv. ${goal.moveLearnLevel})\u00a7r"
                        else -> "\u00a7c\u26a1 $mvName\u00a7r"
                    }
                } else {
                    null
                }
                val specialActionBadge = if (goal.stepsRequired != null) {
                    "\u00a7b\ud83d\udeb6 ${goal.stepsRequired} pas\u00a7r"
                } else if (goal.useMoveCount != null && goal.requiredMove != null) {
                    val mvName = Moves.getByName(goal.requiredMove)?.displayName?.string ?: goal.requiredMove
                    "\u00a76\u2694 $mvName (${goal.useMoveCount}x)\u00a7r"
                } else {
                    null
                }
                // Preference order: the move badge, then the step or move-use action, then the
                // generic summary. It is cut to 32 characters plus an ellipsis when longer than
                // 34, counting the § codes as characters.
                val conditionStr = moveBadge ?: specialActionBadge ?: goal.requirementsSummary
                val shortCond = if (conditionStr.length > 34) conditionStr.substring(0, 32) + "\u2026" else conditionStr
                guiGraphics.drawString(font, shortCond, reqItemX + 2, cardY + 10, -3355444, false)

                // The second text line shows the level check, else the gender check, else the
                // recipe's evolution variant text.
                val levelSummary = if (goal.minLevel != null) {
                    if (goal.isLevelMet) "\u00a7aNiv. ${goal.minLevel} atteint\u00a7r"
                    else "\u00a7cNiv. ${goal.minLevel} requis\u00a7r"
                } else if (goal.requiredGender != null) {
                    if (goal.hasGenderMatch) "\u00a7aSexe requis valid\u00e9\u00a7r"
                    else "\u00a7cSp\u00e9cimen " +
                        (if (goal.requiredGender == Gender.FEMALE) "Femelle \u2640" else "M\u00e2le \u2642") +
                        " requis\u00a7r"
                } else {
                    goal.recipe.evolutionVariant
                }
                guiGraphics.drawString(font, levelSummary, reqItemX + 2, cardY + 22, -5592406, false)

                // The target column is anchored 130 px from the card's right edge, so it moves
                // with the width of the area, not with the contents on the left.
                val tgtX = startX + cardW - 130
                val tgtStack = getItemStack(goal.targetSpecies, goal.targetForm)
                if (!tgtStack.isEmpty) {
                    guiGraphics.renderItem(tgtStack, tgtX, cardY + 8)
                }
                val tgtName = goal.targetSpecies.translatedName.string
                guiGraphics.drawString(font, tgtName, tgtX + 20, cardY + 8, -5465, false)
                val tgtDex = String.format("#%03d (Manquant)", goal.targetSpecies.nationalPokedexNumber)
                guiGraphics.drawString(font, tgtDex, tgtX + 20, cardY + 20, -1618884, false)

                // The badge is right-aligned, 6 px from the card edge, on the card's bottom text
                // row.
                val badgeX = startX + cardW - font.width(badgeText) - 6
                guiGraphics.drawString(font, badgeText, badgeX, cardY + 34, badgeColor, false)
            }
        }
        // The tooltip is drawn after the loop, so it sits above all cards.
        hoveredGoal?.let { renderGoalTooltip(guiGraphics, it, mouseX, mouseY) }
    }

    /**
     * Builds one tooltip: a header, a feasibility sentence, then optional sections (form, gender,
     * move or move type, special actions, source stock, items, other conditions). Each optional
     * section starts with a blank line.
     */
    private fun renderGoalTooltip(guiGraphics: GuiGraphics, goal: EvolutionGoal, mouseX: Int, mouseY: Int) {
        val tooltip = mutableListOf<Component>()

        // Header: Species A ➔ Species B
        tooltip.add(
            Component.literal("Évolution : ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
            .append(Component.literal(goal.sourceSpecies.translatedName.string).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" ➔ ").withStyle(ChatFormatting.AQUA))
            .append(Component.literal(goal.targetSpecies.translatedName.string).withStyle(ChatFormatting.YELLOW))
        )

        // Feasibility status
        val feasibilityText = when (goal.feasibility) {
            EvolutionFeasibility.READY_TO_EVOLVE -> "⭐ Tout est prêt ! Évolution faisable dès maintenant."
            // For CAN_EVOLVE_WITH_PC the reason is chosen in order: wrong form, wrong gender,
            // missing TM, then a general missing prerequisite.
            EvolutionFeasibility.CAN_EVOLVE_WITH_PC -> {
                if (!goal.hasFormMatch) "⏳ Pokémon présent mais pas sous la forme requise !"
                else if (!goal.hasGenderMatch) "⏳ Pokémon présent mais aucun spécimen du sexe requis !"
                else if (goal.moveStatus == MoveRequirementStatus.TM_MISSING) "⏳ Pokémon présent, mais la CT requise est manquante."
                else "⏳ Pokémon présent dans votre PC/équipe, prérequis manquants."
            }
            EvolutionFeasibility.MISSING_BASE_POKEMON -> {
                if (!goal.hasFormMatch) {
                    val formName = goal.sourceForm.name.replaceFirstChar { it.titlecase() }
                    "❌ Vous devez capturer la forme spécifique : $formName."
                } else {
                    "❌ Vous devez d'abord capturer le Pokémon de base."
                }
            }
        }

        // Green only when ready; every other feasibility uses gold.
        tooltip.add(Component.literal(feasibilityText).withStyle(if (goal.feasibility == EvolutionFeasibility.READY_TO_EVOLVE) ChatFormatting.GREEN else ChatFormatting.GOLD))

        // Form requirements
        if (goal.sourceForm != goal.sourceSpecies.standardForm && goal.sourceForm.name.isNotBlank() && goal.sourceForm.name != "normal") {
            tooltip.add(Component.empty())
            val formName = goal.sourceForm.name.replaceFirstChar { it.titlecase() }
            if (goal.hasFormMatch) {
                tooltip.add(Component.literal("Forme requise : $formName (✔ Spécimen valide en stock)").withStyle(ChatFormatting.GREEN))
            } else {
                tooltip.add(Component.literal("Forme requise : $formName (✕ Aucun spécimen de cette forme en stock !)").withStyle(ChatFormatting.RED))
            }
        }

        // Gender requirements
        if (goal.requiredGender != null) {
            tooltip.add(Component.empty())
            val genderName = if (goal.requiredGender == Gender.FEMALE) "Femelle ♀" else "Mâle ♂"
            if (goal.hasGenderMatch) {
                tooltip.add(Component.literal("Sexe requis : $genderName (✔ Spécimen valide en stock)").withStyle(ChatFormatting.GREEN))
            } else {
                tooltip.add(Component.literal("Sexe requis : $genderName (✕ Aucun spécimen de ce sexe en stock !)").withStyle(ChatFormatting.RED))
            }
        }

        // Move requirements
        if (goal.requiredMove != null) {
            tooltip.add(Component.empty())
            val moveTemplate = Moves.getByName(goal.requiredMove)
            val moveName = moveTemplate?.displayName?.string ?: goal.requiredMove
            tooltip.add(Component.literal("Capacité requise : ").withStyle(ChatFormatting.GRAY).append(Component.literal(moveName).withStyle(ChatFormatting.WHITE)))

            when (goal.moveStatus) {
                MoveRequirementStatus.KNOWN -> {
                    tooltip.add(Component.literal(" ✔ Déjà apprise par votre Pokémon").withStyle(ChatFormatting.GREEN))
                }
                MoveRequirementStatus.RELEARNABLE -> {
                    tooltip.add(Component.literal(" ✔ Réapprenable immédiatement (menu des capacités du Pokémon)").withStyle(ChatFormatting.GREEN))
                }
                MoveRequirementStatus.TM_IN_INVENTORY -> {
                    tooltip.add(Component.literal(" ✔ CT possédée dans votre inventaire (prêt à apprendre)").withStyle(ChatFormatting.YELLOW))
                }
                MoveRequirementStatus.TM_MISSING -> {
                    tooltip.add(Component.literal(" ✕ CT manquante (vous devez trouver ou fabriquer la CT : $moveName)").withStyle(ChatFormatting.RED))
                }
                MoveRequirementStatus.LEVEL_UP -> {
                    tooltip.add(Component.literal(" ⏳ S'apprend par montée de niveau (Niveau ${goal.moveLearnLevel})").withStyle(ChatFormatting.GOLD))
                }
                else -> {
                    tooltip.add(Component.literal(" ✕ Capacité non apprise").withStyle(ChatFormatting.RED))
                }
            }
        } else if (goal.requiredMoveType != null) {
            // For a move-type requirement only KNOWN counts as satisfied; every other status shows
            // the red line.
            tooltip.add(Component.empty())
            val typeName = goal.requiredMoveType.replaceFirstChar { it.uppercase() }
            tooltip.add(Component.literal("Capacité requise de type : ").withStyle(ChatFormatting.GRAY).append(Component.literal(typeName).withStyle(ChatFormatting.LIGHT_PURPLE)))

            if (goal.moveStatus == MoveRequirementStatus.KNOWN) {
                tooltip.add(Component.literal(" ✔ Capacité du type requis déjà connue").withStyle(ChatFormatting.GREEN))
            } else {
                tooltip.add(Component.literal(" ✕ Aucune capacité de ce type connue").withStyle(ChatFormatting.RED))
            }
        }

        // Physical/Other actions
        if (goal.specialActionSummary != null) {
            // The header is keyed on specialActionSummary, while each bullet below is keyed on its
            // own field of the goal or recipe.
            tooltip.add(Component.empty())
            tooltip.add(Component.literal("Actions requises :").withStyle(ChatFormatting.GRAY))

            if (goal.stepsRequired != null) {
                tooltip.add(Component.literal(" • 🚶 Marcher ${goal.stepsRequired} pas avec le Pokémon sorti").withStyle(ChatFormatting.AQUA))
            }
            if (goal.useMoveCount != null && goal.requiredMove != null) {
                val moveName = Moves.getByName(goal.requiredMove)?.displayName?.string ?: goal.requiredMove
                tooltip.add(Component.literal(" • ⚔ Utiliser la capacité $moveName ${goal.useMoveCount} fois en combat").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.criticalHits != null) {
                tooltip.add(Component.literal(" • 🎯 Infliger ${goal.recipe.criticalHits} coups critiques en un seul combat").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.damageTaken != null) {
                tooltip.add(Component.literal(" • 🛡 Subir ≥ ${goal.recipe.damageTaken} dégâts sans tomber K.O.").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.recoilDamage != null) {
                tooltip.add(Component.literal(" • 💥 Subir ≥ ${goal.recipe.recoilDamage} dégâts de contrecoup").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.defeatAmount != null) {
                tooltip.add(Component.literal(" • ⚔ Vaincre ${goal.recipe.defeatAmount} ${goal.recipe.defeatTarget ?: "adversaires"}").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.partyMember != null) {
                tooltip.add(Component.literal(" • 👥 Avoir ${goal.recipe.partyMember} dans l'équipe").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.moonPhase != null) {
                tooltip.add(Component.literal(" • 🌙 Phase lunaire requise : ${goal.recipe.moonPhase}").withStyle(ChatFormatting.AQUA))
            }
        }

        // Source Pokemon Stock details
        tooltip.add(Component.empty())
        tooltip.add(Component.literal("État du Pokémon source :").withStyle(ChatFormatting.GRAY))
        // Lists every owned source Pokémon with location, level, gender and friendship; there is
        // no cap like the four entries used in the grid tooltip.
        if (goal.hasSourceInPC) {
            goal.ownedSourcePokemons.forEach { owned ->
                val genderSym = when (owned.gender) {
                    Gender.FEMALE -> "§d♀§r"
                    Gender.MALE -> "§9♂§r"
                    else -> "§7⚲§r"
                }
                tooltip.add(Component.literal(" • ${owned.location} - Niv. ${owned.level} ($genderSym) - Bonheur: ${owned.friendship}").withStyle(ChatFormatting.AQUA))
            }
        } else {
            tooltip.add(Component.literal(" • Aucun spécimen dans l'équipe ou le PC").withStyle(ChatFormatting.RED))
        }

        // Required Items
        if (goal.requiredItems.isNotEmpty()) {
            tooltip.add(Component.empty())
            tooltip.add(Component.literal("Objets requis :").withStyle(ChatFormatting.GRAY))
            goal.requiredItems.forEach { item ->
                val hasIt = goal.missingItems.none { it.item == item.item }
                if (hasIt) {
                    tooltip.add(Component.literal(" ✔ ${item.hoverName.string} (Possédé dans l'inventaire)").withStyle(ChatFormatting.GREEN))
                } else {
                    tooltip.add(Component.literal(" ✕ ${item.hoverName.string} (Manquant)").withStyle(ChatFormatting.RED))
                }
            }
        }

        // Additional conditions
        if (goal.additionalConditions.isNotEmpty()) {
            tooltip.add(Component.empty())
            tooltip.add(Component.literal("Autres conditions :").withStyle(ChatFormatting.GRAY))
            goal.additionalConditions.forEach { cond ->
                tooltip.add(Component.literal(" • $cond").withStyle(ChatFormatting.DARK_AQUA))
            }
        }

        guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY)
    }

    /**
     * Thumb height is view² / (view + maxScroll), at least 16 px, and its position is proportional
     * to scrollOffset / maxScroll. Example: a 200 px view with maxScroll 200 gives a 100 px thumb,
     * 50 px down at offset 100. Nothing is drawn when the list does not scroll. The width and
     * height parameters shadow the screen's fields.
     */
    private fun renderScrollbar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int) {
        if (maxScroll <= 0.0) return

        // Background fade track
        guiGraphics.fill(x, y, x + width, y + height, 0x44000000)

        // Height ratio
        val viewHeight = height.toDouble()
        val totalScrollable = viewHeight + maxScroll
        val progressRatio = viewHeight / totalScrollable
        val thumbHeight = maxOf(16, (viewHeight * progressRatio).toInt())

        // Position ratio
        val scrollableTrack = (height - thumbHeight).toDouble()
        val currentRatio = scrollOffset / maxScroll
        val thumbY = y + (scrollableTrack * currentRatio).toInt()

        // Thumb color depends on whether it is being dragged
        val isDragging = isDraggingScrollbar
        val fillColor = if (isDragging) 0xFF54A0FF.toInt() else 0xFF353C4D.toInt()

        guiGraphics.fill(x, thumbY, x + width, thumbY + thumbHeight, fillColor)
    }

    /**
     * Draws the preview header with watchlist and target buttons, the eight tab buttons, the
     * scrolled content of the active tab, the scrollbar and the Track and Map buttons, then
     * tooltips in priority order. It updates rightPanelMaxScroll and several hit rectangles as it
     * goes.
     */
    private fun renderRightPanel(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val bounds = getRightPanelBounds()
        val rPX = bounds[0]
        val rPY = bounds[1]
        val rPW = bounds[2]
        val rPH = bounds[3]

        guiGraphics.fill(rPX - 1, rPY - 1, rPX + rPW + 1, rPY + rPH + 1, 0xFF242834.toInt())
        guiGraphics.fill(rPX, rPY, rPX + rPW, rPY + rPH, 0xFF14161F.toInt())

        // Falls back to the first tracked entry without storing it. When nothing is tracked, only
        // the empty panel frame is drawn and none of the hit rectangles are updated.
        val targetTracked = selectedTracked ?: allTracked.firstOrNull() ?: return
        val sp = targetTracked.species
        // The form shown is selectedForm, or the standard form when none is chosen; every later
        // part of the panel uses this same activeForm.
        val activeForm = selectedForm ?: sp.standardForm
        val isShiny = isFormShiny(activeForm)

        val previewSize = 36
        val previewX = rPX + (rPW - previewSize) / 2
        val previewY = rPY + 6

        val isHoveredPreview =
            mouseX >= previewX - 4 && mouseX <= previewX + previewSize + 4 && mouseY >= previewY - 4 && mouseY <= previewY + previewSize + 4
        // Stored for mouseClicked and covering the padded frame, so it matches the hover test
        // above it.
        topPreviewRect =
            intArrayOf(previewX - 4, previewY - 4, previewSize + 8, previewSize + 8) // For clicks detection

        val bgColor = if (isHoveredPreview) 0xFF282F42.toInt() else 0xFF1D212E.toInt()
        val borderColor = if (isHoveredPreview) 0xFF54A0FF.toInt() else 0xFF353B4F.toInt()
        guiGraphics.fill(
            previewX - 4, previewY - 4, previewX + previewSize + 4, previewY + previewSize + 4, bgColor
        )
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
        // The rectangle is stored for mouseClicked. Drawing and clicking use the same inclusive
        // bounds.
        watchlistHeaderButtonRect = intArrayOf(bStarX, bStarY, 14, 14)
        val bgStar = if (isWl) 0xFF4A3B18.toInt() else if (hStar) 0xFF2A2E3D.toInt() else 0xFF181B26.toInt()
        val bdStar = if (isWl) 0xFFF1C40F.toInt() else 0xFF353C4D.toInt()
        guiGraphics.fill(bStarX, bStarY, bStarX + 14, bStarY + 14, bgStar)
        guiGraphics.fill(bStarX, bStarY, bStarX + 14, bStarY + 1, bdStar) // Top
        guiGraphics.fill(bStarX, bStarY + 13, bStarX + 14, bStarY + 14, bdStar) // Bottom
        guiGraphics.fill(bStarX, bStarY, bStarX + 1, bStarY + 14, bdStar) // Left
        guiGraphics.fill(bStarX + 13, bStarY, bStarX + 14, bStarY + 14, bdStar) // Right
        val starSym = if (isWl) "§6★" else "§7☆"
        guiGraphics.drawString(font, starSym, bStarX + 3, bStarY + 3, 0xFFFFFFFF.toInt(), false)

        // Precision Tracker Toggle Target Button (Right of preview)
        val bTrkQX = previewX + previewSize + 6
        val bTrkQY = previewY + 10
        val hTrkQ = mouseX >= bTrkQX && mouseX <= bTrkQX + 14 && mouseY >= bTrkQY && mouseY <= bTrkQY + 14
        // The highlight depends on both the species and the form shown in the panel, so switching
        // forms can change it.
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
            // Translating by −6 and then scaling by 3 turns the 16 px item into 48 px, centered on
            // the 36 px preview square with 6 px of overhang on each side.
            poseStack.translate(previewX - 6.0f, previewY - 6.0f, 0f)
            poseStack.scale(3f, 3f, 1f)
            guiGraphics.renderItem(safeStack, 0, 0)
            poseStack.popPose()
        }

        // Small "🔍" tag in the preview corner
        val zColor = if (isHoveredPreview) 0xFF54A0FF.toInt() else 0x88AAAAAA.toInt()
        guiGraphics.drawString(font, "🔍", previewX + previewSize - 6, previewY + previewSize - 6, zColor, false)

        val numStr = String.format("#%04d", sp.nationalPokedexNumber)
        val nameStr = sp.translatedName.string
        guiGraphics.drawCenteredString(font, "§6$numStr§r §f§l$nameStr§r", rPX + rPW / 2, previewY + previewSize + 4, 0xFFFFFFFF.toInt())

        val primaryType = activeForm.primaryType
        val secondaryType = activeForm.secondaryType
        val typeDesc =
            if (secondaryType != null) "§b${primaryType.name}§r/§b${secondaryType.name}§r" else "§b${primaryType.name}§r"
        // The header's status line uses the same priority rules as the form cards, for the form
        // and shininess now shown.
        val statusInfo = getFormStatusInfo(sp, activeForm, isShiny, targetTracked)

        // The form name is appended only for a non-standard form, so the base form's line stays
        // short.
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

        var hoveredTabTooltip: String? = null
        // Tabs are drawn from getRightPanelTabRect, which mouseClicked also uses, so each drawn
        // tab is its own hit area. The hovered tab's tooltip is remembered and shown at the end.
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
        // The content area starts 107 px below the panel top, after the header, tabs and
        // separator, and ends 26 px above the panel bottom, which leaves room for the Track and
        // Map buttons. mouseClicked, mouseDragged and mouseScrolled repeat these offsets.
        val contentH = (rPY + rPH - 26) - contentY
        val contentX = rPX + 6
        val contentW = rPW - 12

        // Clip tab content to the content area
        guiGraphics.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH)

        // Tab methods draw from this y, already shifted by the scroll offset, and return the y
        // after their last element. The difference between the two is the content height.
        val startY = contentY + 2 - rightPanelScrollOffset.toInt()
        // Tab methods rebuild their hit rectangles while drawing, so those lists always hold the
        // scrolled positions of this frame.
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

        guiGraphics.disableScissor()
        // Drawn after disableScissor, so the badge tooltip is not clipped by the content area.
        spawnBadgeTooltip?.let { guiGraphics.renderComponentTooltip(font, it, mouseX, mouseY) }
        spawnBadgeTooltip = null

        // Calculate scroll extent
        val totalH = endY - startY
        // Example: a tab returning 520 px of content in a 300 px area gives a limit of 220, and
        // the scrollbar thumb below is 300 × 300 / 520 = 173 px.
        rightPanelMaxScroll = maxOf(0.0, (totalH - contentH).toDouble())

        // Draw right scrollbar indicator if needed
        if (rightPanelMaxScroll > 0) {
            val sbX = rPX + rPW - 5
            val scrollbarHeight = maxOf(10, (contentH * (contentH.toDouble() / totalH)).toInt())
            val maxSThumbTravel = contentH - scrollbarHeight
            val scrollPercent = rightPanelScrollOffset / rightPanelMaxScroll
            val thumbY = contentY + (maxSThumbTravel * scrollPercent).toInt()
            val thumbColor = if (isDraggingRightScrollbar) 0xFF54A0FF.toInt() else 0xFF353C4D.toInt()
            guiGraphics.fill(sbX, contentY, sbX + 2, contentY + contentH, 0xFF181B24.toInt())
            guiGraphics.fill(sbX, thumbY, sbX + 2, thumbY + scrollbarHeight, thumbColor)
        }

        // Action Buttons at the bottom of Dashboard (Track + Map)
        val btnY = rPY + rPH - 22
        // With a 192 px panel, halfW is (192 − 20) / 2 = 86 for both buttons, with a 4 px gap; the
        // click handler's (rpW − 16 − 4) / 2 gives the same width.
        val halfW = (rPW - 20) / 2

        // 1. Track Button
        val bTrkX = rPX + 8
        // The Track button's look follows isTarget, but a click on it opens the tracker modal
        // instead of toggling.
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
        // The Map button counts as active only when the spawn overlay is on and showing this same
        // species.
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
                // Tooltips are tested in a fixed priority, and each early return ends
                // renderRightPanel, which is why this block is the method's last step. The mouse
                // is already -1000 while any modal is open.
                val r = watchlistHeaderButtonRect!!
                val bx = r[0]
                val by = r[1]
                val bw = r[2]
                val bh = r[3]
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    val tooltip =
                        if (PokemonTrackingManager.isInWatchlist(sp)) "Retirer de la liste de tracking" else "Ajouter à la liste de tracking personnalisée"
                    guiGraphics.renderTooltip(font, Component.literal(tooltip), mouseX, mouseY)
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
                // The hovered tab tooltip wins over the Poké Snack item, the preview hint and the
                // forms-tab hints.
                guiGraphics.renderTooltip(font, Component.literal(hoveredTabTooltip), mouseX, mouseY)
            } else if (hoveredPokeSnackStack != null) {
                // Uses the item tooltip overload, so the player sees the normal tooltip for that
                // stack.
                guiGraphics.renderTooltip(this.font, hoveredPokeSnackStack!!, mouseX, mouseY)
            } else if (isHoveredPreview) {
                guiGraphics.renderComponentTooltip(
                    font, listOf(Component.literal("§b🔍 Cliquer pour voir en grand format")), mouseX, mouseY
                )
            } else if (currentRightPanelTab == RightPanelTab.FORMS) {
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

                // A hovered zoom icon wins over the sprite-column hint, because the zoom icon lies
                // inside the content area too.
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

    /**
     * Draws the Pokédex text, size and weight, gender ratio, breeding data, traits and up to four
     * owned instances, and returns the y after the last line.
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
        // A Pokédex key is shown only when its translation is non-blank and differs from the key,
        // which skips keys that have no translation.
        sp.pokedex.forEach { entry ->
            val text = Component.translatable(entry).string
            if (text.isNotBlank() && text != entry) {
                hasDesc = true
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
        // Height and weight are stored in tenths: 7 becomes "0.7 m" and 69 becomes "6.9 kg".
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
            // A negative maleRatio means genderless. Otherwise the male percentage is truncated
            // and the female share is the remainder: 0.875 gives 87 and 13.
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
            sp.eggGroups.joinToString { eg -> eg.name.lowercase().replaceFirstChar { it.titlecase() } }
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
        val activeForm = selectedForm ?: sp.standardForm

        // Riding is allowed when the form's riding data, or failing that the species' data, has
        // seats or behaviours. Any exception while reading counts as not rideable.
        fun ridingAllowed(r: RidingProperties): Boolean =
            r.seats.isNotEmpty() || r.behaviours?.isNotEmpty() == true
        val isRideable = runCatching {
            val ownRiding = activeForm.riding?.let { ridingAllowed(it) } == true
            ownRiding || ridingAllowed(sp.riding)
        }.getOrDefault(false)
        if (isRideable) {
            traits.add("§a🏇 Monture chevauchable§r")
        }

        // Shoulder mounting is shown when either the form or the species allows it.
        if (activeForm.shoulderMountable || sp.shoulderMountable) {
            traits.add("§b🐾 Portable sur l'épaule§r")
        }

        // The form's behaviour takes precedence over the species' behaviour. runCatching turns any
        // failure into false.
        val isFireImmune = runCatching {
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

        // Any failure of canGmax counts as false, so the Gigantamax line is then simply omitted.
        val canGmax = runCatching { sp.canGmax() }.getOrDefault(false)
        if (canGmax) {
            traits.add("§e⚡ Forme Gigamax disponible§r")
        }

        // The traits heading is drawn only when at least one trait applies.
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

        // The first four owned instances are listed, followed by a "+N" line for the rest.
        // Example: 6 owned gives four lines and "+2 autre(s)".
        if (currentTracked.ownedCount > 0) {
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

    // ------------------------------------------------------------------ //
    // Variantes
    // ------------------------------------------------------------------ //
    private fun renderTabForms(g: GuiGraphics, sp: Species, currentTracked: TrackedPokemon?, cx: Int, startY: Int, contentW: Int, mx: Int, my: Int): Int {
        var y = startY
        shinyCardButtonRects.clear(); zoomCardButtonRects.clear(); selectCardButtonRects.clear()
        hoveredZoomCardForm = null
        val forms = getSpeciesForms(sp)
        g.drawString(font, "§e§lVariantes (${forms.size})§r", cx + 2, y + 1, -1, false)

        // Toggle "Toutes les formes en shiny" comme bouton dans l'en-tête
        val hBtnW = 46; val hBtnH = 12
        val hBtnX = cx + contentW - hBtnW; val hBtnY = y - 1
        // The header buttons are right-aligned: the shiny toggle sits flush right and the zoom
        // button 4 px to its left, both 1 px above the title line.
        shinyHeaderButtonRect = intArrayOf(hBtnX, hBtnY, hBtnW, hBtnH)
        val zBtnW = 44; val zBtnH = 12
        val zBtnX = hBtnX - zBtnW - 4; val zBtnY = y - 1
        zoomHeaderButtonRect = intArrayOf(zBtnX, zBtnY, zBtnW, zBtnH)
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

        // Evolution recipes are fetched once per draw and filtered for each form in the loop
        // below.
        val recipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
        val cardH = 52
        for (form in forms) {
            // Recomputed for each card, so exactly one card, the one equal to selectedForm or the
            // standard form, gets the selected style.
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
            val colW = 26; val colH = cardH - 6
            // Enregistrer le rect de la colonne sprite pour le clic shiny individuel
            shinyCardButtonRects.add(intArrayOf(iconX, iconY, colW, colH) to form)
            // The hover test uses inclusive ranges, matching mouseClicked's inclusive bounds for
            // the same rectangle.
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
            g.drawCenteredString(font, shinyBtnTxt, iconX + colW / 2, iconY + 28, -1)

            // Zone de clic du corps de la carte
            selectCardButtonRects.add(intArrayOf(cx + colW + 4, cardY, contentW - colW - 22, cardH) to form)
            // Icône zoom en haut à droite — coin sup. droit
            val zoomX = cx + contentW - 16; val zoomY = cardY + 3
            // The zoom icon's 13×12 area sits 16 px from the card's right edge and 3 px below its
            // top.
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
                            !r.sourceForm.name.isBlank() && r.sourceForm.name.equals(form.name, ignoreCase = true)
                        }
            }
            // Target names are deduplicated, so two recipes into the same species appear once. The
            // "no evolution for this form" wording is used only when the species has several
            // forms.
            val evoText = if (formEvos.isNotEmpty()) {
                val targets = formEvos.map { it.targetSpecies.translatedName.string }.distinct()
                "§7Évolue en : §e${targets.joinToString(", ")}§r"
            } else if (forms.size > 1) {
                "§8✕ Pas d'évolution (cette forme)§r"
            } else {
                "§8• Aucune évolution connue§r"
            }
            g.drawString(font, evoText, titleX, cardY + 39, 0xFFCCCCCC.toInt(), false)

            // Each card takes 56 px including the 4 px gap, and 2 px are added after the last one.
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
        // Abilities are read from the standard form only, so this tab does not change when another
        // form is selected.
        val abilities = sp.standardForm.abilities
        if (abilities.isEmpty()) {
            g.drawString(font, "§7• Aucun talent enregistré§r", cx + 4, y, 0xFF888888.toInt(), false); return y + 14
        }
        for (pot in abilities) {
            val t        = pot.template
            // Counted as hidden when it is a HiddenAbility or has LOWEST priority.
            val isHidden = pot is HiddenAbility || pot.priority == Priority.LOWEST
            val tag      = if (isHidden) "§d[Caché]§r" else "§b[Normal]§r"
            // displayName is used as a translation key, falling back to the template name. The
            // translated text is used only when it differs from the key; otherwise the key is
            // shown with its first letter upper-cased.
            val rawName  = t.displayName.ifBlank { t.name }
            val nameComp = Component.translatable(rawName)
            val name     = if (nameComp.string.isNotBlank() && nameComp.string != rawName) nameComp.string
                           else rawName.replaceFirstChar { it.titlecase() }
            g.drawString(font, "$tag §f§l$name§r", cx + 2, y, -1, false); y += 11
            val rawDesc  = t.description
            if (rawDesc.isNotBlank()) {
                val descComp = Component.translatable(rawDesc)
                // A description is shown only when its key has a real translation, so an
                // untranslated key produces no text.
                val desc = if (descComp.string.isNotBlank() && descComp.string != rawDesc) descComp.string else ""
                if (desc.isNotBlank()) {
                    for (line in font.split(Component.literal(desc), contentW - 8)) { g.drawString(font, line, cx + 4, y, 0xFFAAAAAA.toInt(), false); y += 9 }
                }
            }
            y += 6
        }
        return y + 4
    }

    private fun renderTabStats(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        guiGraphics.drawString(font, "§e§lStatistiques de base§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        val bStats = sp.baseStats
        // A stat missing from the map counts as 0 and still gets a row.
        val statsList = listOf(
            "PV" to (bStats[Stats.HP] ?: 0),
            "Attaque" to (bStats[Stats.ATTACK] ?: 0),
            "Défense" to (bStats[Stats.DEFENCE] ?: 0),
            "Att. Spé" to (bStats[Stats.SPECIAL_ATTACK] ?: 0),
            "Déf. Spé" to (bStats[Stats.SPECIAL_DEFENCE] ?: 0),
            "Vitesse" to (bStats[Stats.SPEED] ?: 0)
        )

        // The base stat total is the sum of the six values in the list above.
        val bst = statsList.sumOf { it.second }

        statsList.forEach { (name, value) ->
            guiGraphics.drawString(font, name, contentX + 2, y, 0xFFCCCCCC.toInt(), false)

            val valStr = value.toString()
            guiGraphics.drawString(font, valStr, contentX + 48, y, 0xFFFFFFFF.toInt(), false)

            // Dessin d'une barre graphique stylisée
            val barX = contentX + 70
            val barW = maxOf(20, contentW - 74)
            // Bars are scaled to 160: a value of 80 fills half the bar, and 160 or more fills it
            // completely.
            val percent = (value / 160.0).coerceIn(0.0, 1.0)
            val fillW = (percent * barW).toInt()

            // Color bands at 50, 80, 100 and 130. Example: 95 falls in the third band, below 100.
            val color = when {
                value < 50 -> 0xFFE74C3C.toInt()   // Rouge faible
                value < 80 -> 0xFFE67E22.toInt()   // Orange moyen
                value < 100 -> 0xFFF1C40F.toInt()   // Jaune bon
                value < 130 -> 0xFF2ECC71.toInt()   // Vert excellent
                else -> 0xFF1ABC9C.toInt()   // Bleu/Cyan exceptionnel
            }

            // Fond de la barre
            guiGraphics.fill(barX, y + 2, barX + barW, y + 7, 0xFF20232E.toInt())
            // Remplissage de la barre
            if (fillW > 0) {
                guiGraphics.fill(barX, y + 2, barX + fillW, y + 7, color)
            }
            y += 12
        }

        y += 2
        guiGraphics.drawString(font, "Total (BST) : §e§l$bst§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 16

        // Éléments de rendement en EV
        guiGraphics.drawString(font, "§e§lRendement EV§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        val evs = sp.evYield
        val evParts = mutableListOf<String>()
        // Only positive yields are listed, so a species with none gets the "no EV" line.
        if ((evs[Stats.HP] ?: 0) > 0) evParts.add("+${evs[Stats.HP]} PV")
        if ((evs[Stats.ATTACK] ?: 0) > 0) evParts.add("+${evs[Stats.ATTACK]} Attaque")
        if ((evs[Stats.DEFENCE] ?: 0) > 0) evParts.add("+${evs[Stats.DEFENCE]} Défense")
        if ((evs[Stats.SPECIAL_ATTACK] ?: 0) > 0) evParts.add("+${evs[Stats.SPECIAL_ATTACK]} Att. Spé")
        if ((evs[Stats.SPECIAL_DEFENCE] ?: 0) > 0) evParts.add("+${evs[Stats.SPECIAL_DEFENCE]} Déf. Spé")
        if ((evs[Stats.SPEED] ?: 0) > 0) evParts.add("+${evs[Stats.SPEED]} Vitesse")

        if (evParts.isNotEmpty()) {
            val evStr = evParts.joinToString(", ")
            val lines = font.split(Component.literal("§a$evStr§r"), contentW - 4)
            lines.forEach { l ->
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                y += 10
            }
        } else {
            guiGraphics.drawString(font, "§7• Aucun EV à la défaite§r", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 10
        }

        return y + 6
    }

    /**
     * Lists the items the species drops when defeated, with chance, quantity range and an
     * evolution-item tag, and returns the next y.
     */
    private fun renderTabDrops(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        guiGraphics.drawString(font, "§e§lObjets lâchés à la défaite§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 14

        // Any failure while loading drop recipes yields an empty list, which then shows the "no
        // loot" line.
        val recipes = runCatching {
            PokemonDropDataLoader.loadDropRecipes().filter { PokemonTrackingManager.isSameSpecies(it.species, sp) }
        }.getOrDefault(emptyList())

        val drops = recipes
            .flatMap { it.drops }
            .distinctBy { "${it.itemStack.item.descriptionId}:${it.percentage}" }

        // Drops are deduplicated by item description id plus chance, so the same item at two
        // different chances appears twice, while repeated identical entries appear once.
        if (drops.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucun butin répertorié.§r", contentX + 4, y, 0xFF888888.toInt(), false)
            return y + 14
        }

        drops.forEach { drop ->
            guiGraphics.renderItem(drop.itemStack, contentX + 2, y)
            guiGraphics.renderItemDecorations(font, drop.itemStack, contentX + 2, y)

            val name = truncateString(drop.itemStack.hoverName.string, contentW - 24)
            guiGraphics.drawString(font, name, contentX + 22, y + 1, 0xFFFFFFFF.toInt(), false)

            // 100% and above print as "100%"; lower chances get one decimal, for example 12.5%.
            val pctStr = if (drop.percentage >= 100.0f) "100%" else "%.1f%%".format(drop.percentage)
            // Quantities print as one number when min equals max, else as a range such as "1-3".
            val qStr = if (drop.minCount == drop.maxCount) drop.minCount.toString() else "${drop.minCount}-${drop.maxCount}"

            val evoTag = if (drop.isEvolutionItem) " §d[Évol.]§r" else ""
            guiGraphics.drawString(font, "§a$pctStr§r · §e${qStr}x§r$evoTag", contentX + 22, y + 10, 0xFFCCCCCC.toInt(), false)

            y += 22
        }
        return y + 4
    }

    /**
     * Lists pasture jobs from the Cobbleworkers data loader for which this species is eligible, or
     * an install hint when that mod is missing, and returns the next y.
     */
    private fun renderTabPasture(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        guiGraphics.drawString(font, "§e§lMétiers au Pâturage§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 14

        // Without the mod loaded, the loader is not called at all.
        if (!CobbleworkersCompat.isLoaded) {
            guiGraphics.drawString(font, "§c✕ Mod Cobbleworkers absent§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
            y += 11
            val lines = font.split(Component.literal("§7Installez Cobbleworkers pour attribuer des tâches de travail dans l'enclos.§r"), contentW - 8)
            lines.forEach { l ->
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                y += 9
            }
            return y + 6
        }

        // A job is listed when any of its eligible Pokémon is the same species as the one shown.
        val jobs = CobbleworkersJobDataLoader.loadPastureRecipes().filter { recipe ->
            recipe.eligiblePokemon.any { PokemonTrackingManager.isSameSpecies(it.species, sp) }
        }

        if (jobs.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucun métier de travail assignable.§r", contentX + 4, y, 0xFF888888.toInt(), false)
            return y + 14
        }

        jobs.forEach { job ->
            guiGraphics.drawString(font, "§6§l${job.jobTitle.string}§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
            y += 11

            val cadenceStr = if (job.isContinuous) "§aCadence : Continue§r" else "§eCooldown : ${job.cooldownSeconds}s§r"
            guiGraphics.drawString(font, cadenceStr, contentX + 4, y, 0xFFCCCCCC.toInt(), false)
            y += 10

            val descLines = font.split(job.actionDescription, contentW - 8)
            descLines.forEach { l ->
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                y += 9
            }

            // Output stacks from all output groups are flattened and deduplicated by item, and at
            // most five icons are drawn in one row.
            val allOutputs = job.outputs.flatten().distinctBy { it.item.descriptionId }
            if (allOutputs.isNotEmpty()) {
                guiGraphics.drawString(font, "§7Produits :§r", contentX + 4, y, 0xFF888888.toInt(), false)
                y += 10

                var outX = contentX + 4
                allOutputs.take(5).forEach { out ->
                    guiGraphics.renderItem(out, outX, y)
                    guiGraphics.renderItemDecorations(font, out, outX, y)
                    outX += 18
                }
                y += 20
            }

            guiGraphics.fill(contentX + 4, y, contentX + contentW - 4, y + 1, 0xFF282D3C.toInt())
            y += 6
        }
        return y + 4
    }

    /**
     * Draws the two sub-category buttons, then either the Poké Snack view or the natural view: a
     * live eligibility badge and up to five spawn entries, with monument spawns drawn as a
     * separate block. Returns the next y.
     */
    private fun renderTabSpawns(
        guiGraphics: GuiGraphics,
        sp: Species,
        contentX: Int,
        startY: Int,
        contentW: Int,
        mouseX: Int,
        mouseY: Int
    ): Int {
        var y = startY
        hoveredPokeSnackStack = null
        // Hit areas are rebuilt on every draw, as in the evolutions tab.
        rightPanelClickablePokemon.clear()
        monumentTrackerToggleRect = null

        // Sub-category selector tabs
        val tabBtnW = (contentW - 6) / 2
        val tabBtnH = 15
        val naturalX = contentX + 2
        val snackX = naturalX + tabBtnW + 2
        val tabBtnY = y
        // The two buttons split the width in half with a 2 px gap. For contentW 180 each is (180 −
        // 6) / 2 = 87 px wide.
        spawnCategoryNaturalBtnRect = intArrayOf(naturalX, tabBtnY, tabBtnW, tabBtnH)
        spawnCategorySnackBtnRect = intArrayOf(snackX, tabBtnY, tabBtnW, tabBtnH)

        val isNatActive = currentSpawnCategory == SpawnSubCategory.NATURAL
        val isSnackActive = currentSpawnCategory == SpawnSubCategory.POKE_SNACK
        val isNatHovered = mouseX >= naturalX && mouseX <= naturalX + tabBtnW && mouseY >= tabBtnY && mouseY <= tabBtnY + tabBtnH
        val isSnackHovered = mouseX >= snackX && mouseX <= snackX + tabBtnW && mouseY >= tabBtnY && mouseY <= tabBtnY + tabBtnH

        val natBg = when {
            isNatActive -> 0xFF3498DB.toInt()
            isNatHovered -> 0xFF2D3345.toInt()
            else -> 0xFF1D212E.toInt()
        }
        val natBorder = when {
            isNatActive -> 0xFF54A0FF.toInt()
            else -> 0xFF282D3C.toInt()
        }
        guiGraphics.fill(naturalX, tabBtnY, naturalX + tabBtnW, tabBtnY + tabBtnH, natBg)
        guiGraphics.fill(naturalX, tabBtnY, naturalX + tabBtnW, tabBtnY + 1, natBorder)
        guiGraphics.fill(naturalX, tabBtnY + tabBtnH - 1, naturalX + tabBtnW, tabBtnY + tabBtnH, natBorder)
        guiGraphics.fill(naturalX, tabBtnY, naturalX + 1, tabBtnY + tabBtnH, natBorder)
        guiGraphics.fill(naturalX + tabBtnW - 1, tabBtnY, naturalX + tabBtnW, tabBtnY + tabBtnH, natBorder)
        guiGraphics.drawCenteredString(
            font, "🌲 Naturel", naturalX + tabBtnW / 2, tabBtnY + 4,
            if (isNatActive) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
        )

        val snackBg = when {
            isSnackActive -> 0xFF3498DB.toInt()
            isSnackHovered -> 0xFF2D3345.toInt()
            else -> 0xFF1D212E.toInt()
        }
        val snackBorder = when {
            isSnackActive -> 0xFF54A0FF.toInt()
            else -> 0xFF282D3C.toInt()
        }
        guiGraphics.fill(snackX, tabBtnY, snackX + tabBtnW, tabBtnY + tabBtnH, snackBg)
        guiGraphics.fill(snackX, tabBtnY, snackX + tabBtnW, tabBtnY + 1, snackBorder)
        guiGraphics.fill(snackX, tabBtnY + tabBtnH - 1, snackX + tabBtnW, tabBtnY + tabBtnH, snackBorder)
        guiGraphics.fill(snackX, tabBtnY, snackX + 1, tabBtnY + tabBtnH, snackBorder)
        guiGraphics.fill(snackX + tabBtnW - 1, tabBtnY, snackX + tabBtnW, tabBtnY + tabBtnH, snackBorder)
        guiGraphics.drawCenteredString(
            font, "🍪 Poké Snack", snackX + tabBtnW / 2, tabBtnY + 4,
            if (isSnackActive) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
        )

        y += tabBtnH + 6

        // Returns directly with the snack view's end y, so the natural spawn content below is not
        // drawn.
        if (currentSpawnCategory == SpawnSubCategory.POKE_SNACK) {
            return renderTabPokeSnack(guiGraphics, sp, contentX, y, contentW, mouseX, mouseY)
        }

        // Titre standard
        guiGraphics.drawString(font, "§e§lZones d'apparition§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        // Live Status Evaluator Badge
        val mc = Minecraft.getInstance()
        val player: LocalPlayer? = mc.player
        val level: ClientLevel? = mc.level
        val activeForm = selectedForm ?: sp.standardForm
        // The evaluator receives the current player and level, either of which may be null,
        // together with the form shown in the panel.
        val statusRes = SpawnConditionEvaluator.evaluate(player, level, sp, activeForm)
        
        val badgeX = contentX + 2
        val badgeY = y
        val badgeW = contentW - 8
        val badgeH = 14
        
        val isBadgeHovered = mouseX >= badgeX && mouseX <= badgeX + badgeW && mouseY >= badgeY && mouseY <= badgeY + badgeH
        // The badge background is a translucent tint that gets stronger on hover; the border color
        // comes from the status itself.
        val badgeBg = when (statusRes.status) {
            SpawnEligibilityStatus.AVAILABLE_NOW -> if (isBadgeHovered) 0x662ED573 else 0x442ED573
            SpawnEligibilityStatus.ENVIRONMENT_MATCH -> if (isBadgeHovered) 0x66FFA502 else 0x44FFA502
            SpawnEligibilityStatus.UNAVAILABLE -> if (isBadgeHovered) 0x66FF4757 else 0x44FF4757
        }
        val badgeBorder = statusRes.status.badgeColor
        
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, badgeBg)
        guiGraphics.renderOutline(badgeX, badgeY, badgeW, badgeH, badgeBorder)
        
        val badgeText = "${statusRes.status.icon} ${statusRes.summary.string}"
        guiGraphics.drawString(font, badgeText, badgeX + 4, badgeY + 3, 0xFFFFFFFF.toInt(), false)
        
        // The tooltip is only stored here and drawn later, unclipped, by renderRightPanel.
        if (isBadgeHovered && statusRes.blockingReasons.isNotEmpty()) {
            val tooltipLines = mutableListOf<Component>()
            tooltipLines.add(Component.literal("§6Conditions manquantes ici :"))
            for (reason in statusRes.blockingReasons) {
                tooltipLines.add(Component.literal("§7 • $reason"))
            }
            spawnBadgeTooltip = tooltipLines
        }
        y += badgeH + 6

        // When there are no spawn recipes, a fixed explanation is shown and the method returns
        // before the per-entry loop.
        val spawns = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(sp)
        if (spawns.isEmpty()) {
            guiGraphics.drawString(font, "§c✕ N'apparaît pas dans la nature§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
            y += 11

            val lines = font.split(
                Component.literal("§7Ce Pokémon s'obtient uniquement par évolution, œuf, fossile ou échange.§r"),
                contentW - 8
            )
            for (l in lines) {
                guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                y += 9
            }
            return y + 6
        }

        // monumentTrackerToggleRect, cleared at the top of this draw, is set only if a monument
        // entry is drawn. With several monument entries, the last one drawn wins.

        // Display up to 5 spawn recipes
        for (spawn in spawns.take(5)) {
            // Monument spawns get their own block and skip the regular details through continue.
            if (spawn.isMonumentSpawn) {
                guiGraphics.drawString(font, "§6★ [Monument Légendaire]§r", contentX + 2, y, 0xFFFFD700.toInt(), false)
                y += 10

                val knownMonuments = LegendaryMonumentsCompat.KNOWN_MONUMENTS
                // Monument data is looked up by the lowercased species name. A missing entry falls
                // back to a generic sanctuary label.
                val info = knownMonuments[sp.name.lowercase()]
                val structName = info?.structureDisplayName ?: "Sanctuaire d'invocation"
                guiGraphics.drawString(font, "§eStructure : §f$structName§r", contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                y += 9

                // The block id is reduced to its path, with underscores replaced by spaces and the
                // first letter upper-cased: "mod:ancient_altar" becomes "Ancient altar". A null id
                // falls back to a fixed label.
                val pedestal = spawn.monumentPedestalBlock?.substringAfter(":")?.replace('_', ' ')?.let {
                    if (it.isNotEmpty()) it.substring(0, 1).uppercase() + it.substring(1) else it
                } ?: "Piédestal d'autel"
                guiGraphics.drawString(font, "§7Bloc rituel : §b$pedestal§r", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                y += 9

                // Only the first dimension is shown, formatted like the block id. An empty list
                // falls back to "Overworld".
                val dimension = spawn.dimensions.firstOrNull()?.substringAfter(":")?.let {
                    if (it.isNotEmpty()) it.substring(0, 1).uppercase() + it.substring(1) else it
                } ?: "Overworld"
                guiGraphics.drawString(font, "§7Dimension : §a$dimension§r", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                y += 9

                // LegendaryMonuments: Tracker Toggle Controls
                val currentMode = StructureOverlayManager.trackingMode
                val badgeX1 = contentX + 4
                val badgeY1 = y
                val badgeW1 = contentW - 12
                val badgeH1 = 14
                val isHovered = mouseX >= badgeX1 && mouseX <= badgeX1 + badgeW1 && mouseY >= badgeY1 && mouseY <= badgeY1 + badgeH1

                // The current structure tracking mode picks the badge tint, border and text, and
                // clicking the badge cycles through the modes.
                val (badgeBg1, borderCol, modeText) = when (currentMode) {
                    LegendaryMonumentsCompat.MonumentTrackingMode.DISABLED ->
                        Triple(if (isHovered) 0x66FF4757 else 0x44FF4757, 0xFFFF4757.toInt(), "§c⛔ Tracker : Désactivé (Cliquer pour activer)")
                    LegendaryMonumentsCompat.MonumentTrackingMode.MAJOR_ONLY ->
                        Triple(if (isHovered) 0x662ED573 else 0x442ED573, 0xFF2ED573.toInt(), "§a🏛 Tracker : Monuments Majeurs (Actif)")
                    LegendaryMonumentsCompat.MonumentTrackingMode.FOOTPRINTS_ONLY ->
                        Triple(if (isHovered) 0x661E90FF else 0x441E90FF, 0xFF1E90FF.toInt(), "§b🐾 Tracker : Empreintes Seules (Actif)")
                    LegendaryMonumentsCompat.MonumentTrackingMode.ALL ->
                        Triple(if (isHovered) 0x66FFA502 else 0x44FFA502, 0xFFFFA502.toInt(), "§6🏛+🐾 Tracker : Tout Tracker (Actif)")
                }

                guiGraphics.fill(badgeX1, badgeY1, badgeX1 + badgeW1, badgeY1 + badgeH1, badgeBg1)
                guiGraphics.renderOutline(badgeX1, badgeY1, badgeW1, badgeH1, borderCol)
                guiGraphics.drawString(font, modeText, badgeX1 + 4, badgeY1 + 3, 0xFFFFFFFF.toInt(), false)

                // Each drawn monument entry overwrites this rectangle, so with several monument
                // entries the last one drawn is the clickable one.
                monumentTrackerToggleRect = intArrayOf(badgeX1, badgeY1, badgeW1, badgeH1)
                y += badgeH1 + 4

                // Show if it is active/discovered
                val discovered = StructureOverlayManager.getDiscoveredMonumentForSpecies(sp.name)
                // The pedestal position is shown when known, else the structure position.
                if (discovered != null) {
                    val p = discovered.pedestalPos ?: discovered.pos
                    val sName = discovered.metadata.displayName
                    guiGraphics.drawString(font, "§a✔ $sName à [${p.x}, ${p.y}, ${p.z}]§r", contentX + 4, y, 0xFF2ED573.toInt(), false)
                    y += 9
                    guiGraphics.drawString(font, "§6★ Waypoint actif sur la minimap§r", contentX + 4, y, 0xFFFFD700.toInt(), false)
                    y += 10
                } else {
                    guiGraphics.drawString(font, "§c✗ Non localisé dans ce monde§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
                    y += 9
                    guiGraphics.drawString(font, "§8(Explorez les chunks pour cartographier le monument)§r", contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                    y += 10
                }

                guiGraphics.fill(contentX + 2, y, contentX + contentW - 4, y + 1, 0xFF3D4050.toInt())
                y += 5
                continue
            }

            // The bucket name is matched after lowercasing. Any other value, including "common",
            // falls back to "Commun".
            val rarity = when (spawn.bucket.lowercase()) {
                "uncommon" -> "§ePeu commun§r"
                "rare" -> "§6§l★ Rare§r"
                "ultra-rare" -> "§d§l★ Ultra-rare§r"
                else -> "§aCommun§r"
            }

            guiGraphics.drawString(
                font,
                "$rarity §8|§r Niv. §b${spawn.levelMin}-${spawn.levelMax}§r",
                contentX + 2, y, 0xFFFFFFFF.toInt(), false
            )
            y += 10

            // Only "day" and "night" get a label; any other time range reads as any time. Weather
            // works the same way with three known values.
            val timeStr = when (spawn.timeRange) {
                "day" -> "Jour ☀"
                "night" -> "Nuit 🌙"
                else -> "Tout temps"
            }
            val weatherStr = when (spawn.weather) {
                "clear" -> "Clair ☀"
                "rain" -> "Pluie 🌧"
                "thundering" -> "Orage ⚡"
                else -> "Toute météo"
            }
            guiGraphics.drawString(font, "§7$timeStr · $weatherStr · ${spawn.context}§r", contentX + 4, y, 0xFFCCCCCC.toInt(), false)
            y += 10

            // Y level range
            if (spawn.minY != null || spawn.maxY != null) {
                // One or both altitude bounds may be set; each combination has its own wording.
                val yRangeStr = if (spawn.minY != null && spawn.maxY != null) {
                    "Y: ${spawn.minY} à ${spawn.maxY}"
                } else if (spawn.minY != null) {
                    "Y ≥ ${spawn.minY}"
                } else {
                    "Y ≤ ${spawn.maxY}"
                }
                guiGraphics.drawString(font, "§6Altitude :§r §b$yRangeStr§r", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                y += 9
            }

            // Base blocks
            if (spawn.neededBaseBlocks.isNotEmpty()) {
                // Up to three base blocks are named, followed by "(+N)" for the rest. Example: 5
                // blocks shows three names and "(+2)".
                val formattedBases = spawn.neededBaseBlocks.take(3).map { formatBlockOrTagId(it) }
                val suffix = if (spawn.neededBaseBlocks.size > 3) " (+${spawn.neededBaseBlocks.size - 3})" else ""
                val basesStr = "§6Sol :§r §f${formattedBases.joinToString(", ")}$suffix§r"
                val baseLines = font.split(Component.literal(basesStr), contentW - 8)
                for (l in baseLines) {
                    guiGraphics.drawString(font, l, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            // Nearby blocks
            if (spawn.neededNearbyBlocks.isNotEmpty()) {
                val formattedNearby = spawn.neededNearbyBlocks.take(3).map { formatBlockOrTagId(it) }
                val suffix = if (spawn.neededNearbyBlocks.size > 3) " (+${spawn.neededNearbyBlocks.size - 3})" else ""
                val nearbyStr = "§6Proche :§r §b${formattedNearby.joinToString(", ")}$suffix§r"
                val nearbyLines = font.split(Component.literal(nearbyStr), contentW - 8)
                for (l in nearbyLines) {
                    guiGraphics.drawString(font, l, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            // Environment conditions
            val envBadges = mutableListOf<String>()
            // canSeeSky is a three-state value: true, false, or null, which adds no badge.
            if (spawn.canSeeSky == true) {
                envBadges.add("§b☀ Ciel ouvert§r")
            } else if (spawn.canSeeSky == false) {
                envBadges.add("§7⛏ En sous-sol / abri§r")
            }
            if (spawn.isSlimeChunk == true) {
                envBadges.add("§a🧪 Chunk Slime§r")
            }
            // Missing light bounds default to 0 and 15 in the text, so a spawn with only a maximum
            // of 7 reads "0-7".
            if (spawn.minSkyLight != null || spawn.maxSkyLight != null) {
                val minSky = spawn.minSkyLight ?: 0
                envBadges.add("§eLumière: $minSky-${spawn.maxSkyLight ?: 15}§r")
            }
            if (spawn.minLight != null || spawn.maxLight != null) {
                val minLight = spawn.minLight ?: 0
                envBadges.add("§cLumière bloc: $minLight-${spawn.maxLight ?: 15}§r")
            }
            if (envBadges.isNotEmpty()) {
                val envStr = envBadges.joinToString(" · ")
                val envLines = font.split(Component.literal(envStr), contentW - 8)
                for (l in envLines) {
                    guiGraphics.drawString(font, l, contentX + 4, y, 0xFFE0E0E0.toInt(), false)
                    y += 9
                }
            }

            // Structures
            if (spawn.structures.isNotEmpty()) {
                val formattedStructures = spawn.structures.take(2).map { formatBlockOrTagId(it) }
                val suffix = if (spawn.structures.size > 2) " (+${spawn.structures.size - 2})" else ""
                val structsStr = "§d🏛 Structure :§r §f${formattedStructures.joinToString(", ")}$suffix§r"
                val structLines = font.split(Component.literal(structsStr), contentW - 8)
                for (sl in structLines) {
                    guiGraphics.drawString(font, sl, contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            // Moon phase / fishing
            val extraList = mutableListOf<String>()
            if (spawn.moonPhase != null) {
                // Phase 0 is labelled full moon and 4 new moon; any other phase is shown by its
                // number.
                val moonName = when (spawn.moonPhase) {
                    0 -> "Pleine lune"
                    4 -> "Nouvelle lune"
                    else -> "Phase ${spawn.moonPhase}"
                }
                extraList.add("§d🌙 $moonName§r")
            }
            // The fishing line lists the rod type, minimum lure level and bait that are present,
            // in that order.
            if (spawn.minLureLevel != null || spawn.rodType != null || spawn.bait != null) {
                val rodStrs = mutableListOf<String>()
                spawn.rodType?.let { rodStrs.add(it.substringAfter(":").replace("_", " ")) }
                spawn.minLureLevel?.let { rodStrs.add("Leurre $it+") }
                spawn.bait?.let { rodStrs.add("Appât: ${it.substringAfter(":")}") }
                extraList.add("§9🎣 ${rodStrs.joinToString(", ")}§r")
            }
            if (extraList.isNotEmpty()) {
                guiGraphics.drawString(font, extraList.joinToString(" · "), contentX + 4, y, 0xFFFFFFFF.toInt(), false)
                y += 9
            }

            // Biomes
            if (spawn.biomes.isNotEmpty()) {
                // Biome ids lose their namespace, underscores become spaces and the first letter
                // is upper-cased. At most three are named, plus "(+N)".
                val formattedBiomes = spawn.biomes.take(3).map { biome ->
                    biome.substringAfter(":").replace("_", " ").let { str ->
                        if (str.isNotEmpty()) str[0].titlecase() + str.substring(1) else str
                    }
                }
                val suffix = if (spawn.biomes.size > 3) " (+${spawn.biomes.size - 3})" else ""
                val biomeStr = "§7Biomes :§r §e${formattedBiomes.joinToString(", ")}$suffix§r"
                val biomeLines = font.split(Component.literal(biomeStr), contentW - 8)
                for (bl in biomeLines) {
                    guiGraphics.drawString(font, bl, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
                    y += 9
                }
            }

            // Separator
            guiGraphics.fill(contentX + 4, y, contentX + contentW - 4, y + 1, 0xFF282D3C.toInt())
            y += 5
        }

        return y + 4
    }

    // Draws the Poke Snack tab (wild spawn status, base recipe pot, seasoning cards, tips box) and returns the next y.
    private fun renderTabPokeSnack(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int, mouseX: Int, mouseY: Int): Int {
        var y = startY
        hoveredPokeSnackStack = null

        val form = selectedForm ?: sp.standardForm
        // The advice is resolved from the species and the form shown in the panel.
        val advice = PokemonPokeSnackResolver.resolvePokeSnack(sp, form)

        guiGraphics.drawString(font, "§e§lPoké Snack Dédié§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        if (advice.hasWildSpawns) {
            val rarityBadge = when (advice.baseRarity) {
                "uncommon" -> "§ePeu commun§r"
                "rare" -> "§6§l★ Rare§r"
                "ultra-rare" -> "§d§l★ Ultra-rare§r"
                else -> "§aCommun§r"
            }
            guiGraphics.drawString(font, "§7Cible sauvage : §r$rarityBadge", contentX + 4, y, 0xFFE0E0E0.toInt(), false)
            y += 11
        } else {
            guiGraphics.drawString(font, "§c✕ N'apparaît pas à l'état sauvage§r", contentX + 4, y, 0xFFFF7675.toInt(), false)
            y += 10

            // Show pre-evolution shortcut
            val preSp = advice.fallbackPreEvolution
            // When the species has no wild spawns but a pre-evolution is given as fallback, a
            // clickable card is drawn and recorded in rightPanelClickablePokemon. mouseClicked
            // checks that list on the SPAWNS tab too, so clicking switches the selection to the
            // pre-evolution.
            if (preSp != null) {
                val evoCardH = 20
                val evoCardW = contentW - 8
                val evoCardX = contentX + 4

                val isEvoHovered = mouseX in evoCardX..(evoCardX + evoCardW) && mouseY in y..(y + evoCardH)
                guiGraphics.fill(evoCardX, y, evoCardX + evoCardW, y + evoCardH, if (isEvoHovered) 0xFF2D3345.toInt() else 0xFF1D212E.toInt())
                guiGraphics.fill(evoCardX, y, evoCardX + evoCardW, y + 1, 0xFF54A0FF.toInt())
                guiGraphics.fill(evoCardX, y + evoCardH - 1, evoCardX + evoCardW, y + evoCardH, 0xFF54A0FF.toInt())
                guiGraphics.fill(evoCardX, y, evoCardX + 1, y + evoCardH, 0xFF54A0FF.toInt())
                guiGraphics.fill(evoCardX + evoCardW - 1, y, evoCardX + evoCardW, y + evoCardH, 0xFF54A0FF.toInt())

                val preStack = PokemonItem.from(preSp.create())
                guiGraphics.renderItem(preStack, evoCardX + 3, y + 2)
                guiGraphics.drawString(font, "§b➜ ${preSp.name}§r §7(Cliquer pour afficher)§r", evoCardX + 22, y + 6, 0xFFFFFFFF.toInt(), false)

                rightPanelClickablePokemon.add(Triple(intArrayOf(evoCardX, y, evoCardW, evoCardH), preSp, false))
                y += evoCardH + 4
            }
        }

        // The explanation text is wrapped to the content width.
        val explLines = font.split(Component.literal("§7${advice.explanationSummary}§r"), contentW - 8)
        for (l in explLines) {
            guiGraphics.drawString(font, l, contentX + 4, y, 0xFFAAAAAA.toInt(), false)
            y += 9
        }
        y += 4

        // Base Recipe Box
        val potBoxH = 36
        // The recipe box has a fixed height of 36 px, with the title on top and one row of
        // ingredient icons below.
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + potBoxH, 0xFF181B24.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + 1, 0xFF282D3C.toInt())
        guiGraphics.fill(contentX + 2, y + potBoxH - 1, contentX + contentW - 2, y + potBoxH, 0xFF282D3C.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + 3, y + potBoxH, 0xFF282D3C.toInt())
        guiGraphics.fill(contentX + contentW - 3, y, contentX + contentW - 2, y + potBoxH, 0xFF282D3C.toInt())

        guiGraphics.drawString(font, "§6🥘 Recette de Base (Chaudron)§r", contentX + 6, y + 3, 0xFFFFAA00.toInt(), false)

        var itemX = contentX + 6
        // Ingredients are placed 20 px apart. The icon under the mouse becomes
        // hoveredPokeSnackStack, which renderRightPanel shows as an item tooltip.
        for (ing in advice.potBaseIngredients) {
            guiGraphics.renderItem(ing, itemX, y + 15)
            guiGraphics.renderItemDecorations(font, ing, itemX, y + 15)
            if (mouseX in itemX..(itemX + 16) && mouseY in (y + 15)..(y + 31)) {
                hoveredPokeSnackStack = ing
            }
            itemX += 20
        }
        guiGraphics.drawString(font, "§7+ 3 Assaisonnements :§r", itemX + 4, y + 19, 0xFF888888.toInt(), false)
        y += potBoxH + 6

        // Recommendations Title
        guiGraphics.drawString(font, "§e§l3 Meilleurs Assaisonnements§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12

        // Each seasoning card shows the item, its slot and role, how it is obtained, and where to
        // find it. Every part moves y down, so card heights differ.
        for (rec in advice.seasonings) {
            val cardX = contentX + 2
            val cardW = contentW - 4

            guiGraphics.fill(cardX, y, cardX + cardW, y + 1, 0xFF282D3C.toInt())
            y += 4

            guiGraphics.renderItem(rec.itemStack, cardX + 4, y)
            guiGraphics.renderItemDecorations(font, rec.itemStack, cardX + 4, y)

            if (mouseX in (cardX + 4)..(cardX + 20) && mouseY in y..(y + 16)) {
                hoveredPokeSnackStack = rec.itemStack
            }

            guiGraphics.drawString(font, "§6Slot ${rec.slotNumber} : §f${rec.itemStack.hoverName.string}§r", cardX + 24, y + 1, 0xFFFFFFFF.toInt(), false)

            val roleLines = font.split(Component.literal("§b${rec.roleDescription}§r"), cardW - 26)
            var ry = y + 11
            for (rl in roleLines) {
                guiGraphics.drawString(font, rl, cardX + 24, ry, 0xFFE0E0E0.toInt(), false)
                ry += 9
            }

            // The card continues below whichever is lower: the 20 px icon row or the end of the
            // wrapped role text.
            y = maxOf(y + 20, ry + 2)

            // How to create
            when (val create = rec.howToCreate) {
                is HowToCreate.Crafting -> {
                    // Each of the three creation variants draws its own lines and moves y by its
                    // own height.
                    guiGraphics.drawString(font, "§a🔨 Fabrication :§r §f${create.recipeDescription}§r", cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 10
                }
                is HowToCreate.BerryMutation -> {
                    guiGraphics.drawString(font, "§e🧬 Mutation :§r §f${create.description}§r", cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 10

                    // The mutation row shows parent 1 + parent 2 → result, each icon with its own
                    // hover area.
                    val mutY = y
                    guiGraphics.renderItem(create.parent1, cardX + 8, mutY)
                    guiGraphics.renderItemDecorations(font, create.parent1, cardX + 8, mutY)
                    if (mouseX in (cardX + 8)..(cardX + 24) && mouseY in mutY..(mutY + 16)) {
                        hoveredPokeSnackStack = create.parent1
                    }

                    guiGraphics.drawString(font, "§7+§r", cardX + 28, mutY + 4, 0xFFFFFFFF.toInt(), false)

                    guiGraphics.renderItem(create.parent2, cardX + 38, mutY)
                    guiGraphics.renderItemDecorations(font, create.parent2, cardX + 38, mutY)
                    if (mouseX in (cardX + 38)..(cardX + 54) && mouseY in mutY..(mutY + 16)) {
                        hoveredPokeSnackStack = create.parent2
                    }

                    guiGraphics.drawString(font, "§7➜§r", cardX + 58, mutY + 4, 0xFFFFFFFF.toInt(), false)

                    guiGraphics.renderItem(rec.itemStack, cardX + 70, mutY)
                    guiGraphics.renderItemDecorations(font, rec.itemStack, cardX + 70, mutY)
                    if (mouseX in (cardX + 70)..(cardX + 86) && mouseY in mutY..(mutY + 16)) {
                        hoveredPokeSnackStack = rec.itemStack
                    }

                    y += 19
                }
                is HowToCreate.NonCraftable -> {
                    guiGraphics.drawString(font, "§7🔨 Fabrication :§r §8${create.reason}§r", cardX + 6, y, 0xFFAAAAAA.toInt(), false)
                    y += 10
                }
            }

            // Where to find
            val where = rec.whereToFind
            // Biome, drop and chest lines are each optional. Biomes are capped at four names and
            // chests at three, while every mob drop is listed.
            if (where.naturalBiomes.isNotEmpty()) {
                val bText = "§2🌲 Biomes sauvages :§r §e${where.naturalBiomes.take(4).joinToString(", ")}§r"
                val bLines = font.split(Component.literal(bText), cardW - 12)
                for (bl in bLines) {
                    guiGraphics.drawString(font, bl, cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }
            if (where.mobDrops.isNotEmpty()) {
                // percentage is already 0-100. String.format uses the default locale, so 12.345
                // prints as "12.3" or "12,3" depending on the locale.
                val dText = "§d⚔ Butin Pokémon :§r §f${where.mobDrops.joinToString(", ") { "${it.speciesName} (${String.format("%.1f", it.percentage)}%)" }}§r"
                val dLines = font.split(Component.literal(dText), cardW - 12)
                for (dl in dLines) {
                    guiGraphics.drawString(font, dl, cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }
            if (where.specialLocations.isNotEmpty()) {
                val sText = "§6🏛 Coffres :§r §f${where.specialLocations.take(3).joinToString(", ")}§r"
                val sLines = font.split(Component.literal(sText), cardW - 12)
                for (sl in sLines) {
                    guiGraphics.drawString(font, sl, cardX + 6, y, 0xFFFFFFFF.toInt(), false)
                    y += 9
                }
            }

            y += 5
        }

        // Pro Tips
        val tipsH = 46
        // The tips box has a fixed height with three fixed lines, and it is the last element of
        // the tab.
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + tipsH, 0xFF141720.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + contentW - 2, y + 1, 0xFF2D3345.toInt())
        guiGraphics.fill(contentX + 2, y + tipsH - 1, contentX + contentW - 2, y + tipsH, 0xFF2D3345.toInt())
        guiGraphics.fill(contentX + 2, y, contentX + 3, y + tipsH, 0xFF2D3345.toInt())
        guiGraphics.fill(contentX + contentW - 3, y, contentX + contentW - 2, y + tipsH, 0xFF2D3345.toInt())

        guiGraphics.drawString(font, "§e💡 Bon à savoir :§r", contentX + 6, y + 3, 0xFFFFFF55.toInt(), false)
        guiGraphics.drawString(font, "§7• Rayon d'action : 8 blocs autour du snack.§r", contentX + 6, y + 13, 0xFFCCCCCC.toInt(), false)
        guiGraphics.drawString(font, "§7• Durabilité : 9 bouchées (1 spawn / bouchée).§r", contentX + 6, y + 23, 0xFFCCCCCC.toInt(), false)
        guiGraphics.drawString(font, "§7• Les baies de type cumulent jusqu'à ×100 !§r", contentX + 6, y + 33, 0xFFCCCCCC.toInt(), false)
        y += tipsH + 6

        return y + 4
    }

    /**
     * Strips a leading '#', drops the namespace, and upper-cases the first letter of each
     * underscore-separated word: "#minecraft:deep_dark_stone" becomes "Deep Dark Stone".
     */
    private fun formatBlockOrTagId(id: String): String {
        val clean = id.removePrefix("#").substringAfter(":")
        return clean.replace("_", " ").split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { char -> char.titlecase() }
        }
    }

    /**
     * Lists the recipes that evolve into this species, then those it evolves into, each with
     * conditions and stock or Pokédex status. Each entry is registered as a clickable row that
     * selects that species.
     */
    private fun renderTabEvolutions(guiGraphics: GuiGraphics, sp: Species, contentX: Int, startY: Int, contentW: Int): Int {
        var y = startY
        
        // Cleared here because this tab's rows replace any clickable cards from the spawns tab.
        rightPanelClickablePokemon.clear()

        // Section Parents
        guiGraphics.drawString(font, "§e§l1. Forme(s) d'origine§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12
        val allRecipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
        // Pre-evolutions are recipes whose target is this species, matched with isSameSpecies.
        val preEvos = allRecipes.filter { PokemonTrackingManager.isSameSpecies(it.targetSpecies, sp) }
        if (preEvos.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucune pré-évolution (base)§r", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 12
        } else {
            preEvos.forEach { pre ->
                val preSp = pre.sourceSpecies
                val stack = getItemStack(preSp, pre.sourceForm)
                if (!stack.isEmpty) {
                    guiGraphics.renderItem(stack, contentX + 2, y)
                }
                val preFormStr = if (pre.sourceForm != preSp.standardForm && pre.sourceForm.name.isNotBlank() && pre.sourceForm.name != "normal") {
                    val c = pre.sourceForm.name.replaceFirstChar { it.titlecase() }
                    " (${c})"
                } else ""
                guiGraphics.drawString(font, "➔ §f§l${preSp.translatedName.string}$preFormStr§r", contentX + 20, y + 4, 0xFFFFFFFF.toInt(), false)
                // The 18 px row is clickable, and mouseClicked selects the pre-evolution species
                // when it is tracked.
                rightPanelClickablePokemon.add(Triple(intArrayOf(contentX + 2, y, contentW - 4, 18), preSp, true))
                y += 18

                // Conditions
                val condLines = font.split(Component.literal("  §e${pre.requirementsSummary}§r"), contentW - 8)
                condLines.forEach { l ->
                    guiGraphics.drawString(font, l, contentX + 2, y, 0xFFE0E0E0.toInt(), false)
                    y += 9
                }

                // Owned count of the required form
                val pokemon = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, preSp) }
                // Counts owned instances of the pre-evolution in the exact source form the recipe
                // needs, not every instance of the species.
                val ownedCount = pokemon?.ownedInstances?.count { PokemonTrackerService.isFormMatch(it.pokemon, pre.sourceForm, preSp) } ?: 0
                val resTxt = if (ownedCount > 0) "  §a✔ En stock dans le PC/Équipe ($ownedCount)§r" else "  §c✕ Aucun spécimen valide en réserve§r"
                guiGraphics.drawString(font, resTxt, contentX + 2, y, 0xFFFFFFFF.toInt(), false)
                y += 13
            }
        }
        y += 4

        // Section Children
        guiGraphics.drawString(font, "§e§l2. Évolution(s) suivante(s)§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
        y += 12
        // Next evolutions are recipes whose source is this species; each recipe, including
        // form-specific ones, gets its own row.
        val nextEvos = allRecipes.filter { PokemonTrackingManager.isSameSpecies(it.sourceSpecies, sp) }
        if (nextEvos.isEmpty()) {
            guiGraphics.drawString(font, "§7• Aucune évolution suivante (final)§r", contentX + 4, y, 0xFF888888.toInt(), false)
            y += 12
        } else {
            nextEvos.forEach { next ->
                val tgtSp = next.targetSpecies
                val stack = getItemStack(tgtSp, next.targetForm)
                if (!stack.isEmpty) {
                    guiGraphics.renderItem(stack, contentX + 2, y)
                }
                // A source form tag appears when the recipe needs a non-standard form of this
                // species.
                val srcFormReqStr = if (next.sourceForm != sp.standardForm && next.sourceForm.name.isNotBlank() && next.sourceForm.name != "normal") {
                    val c = next.sourceForm.name.replaceFirstChar { it.titlecase() }
                    " [Forme: $c]"
                } else ""
                val tgtFormStr = if (next.targetForm != tgtSp.standardForm && next.targetForm.name.isNotBlank() && next.targetForm.name != "normal") {
                    val c = next.targetForm.name.replaceFirstChar { it.titlecase() }
                    " (${c})"
                } else ""
                guiGraphics.drawString(font, "➔ §f§l${tgtSp.translatedName.string}$tgtFormStr$srcFormReqStr§r", contentX + 20, y + 4, 0xFFFFFFFF.toInt(), false)
                rightPanelClickablePokemon.add(Triple(intArrayOf(contentX + 2, y, contentW - 4, 18), tgtSp, false))
                y += 18

                // Conditions
                val condLines = font.split(Component.literal("  §e${next.requirementsSummary}§r"), contentW - 8)
                condLines.forEach { l ->
                    guiGraphics.drawString(font, l, contentX + 2, y, 0xFFE0E0E0.toInt(), false)
                    y += 9
                }

                // Required form warning and caught status
                val currentTracked = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, sp) }
                val hasReqForm = currentTracked?.ownedInstances?.any { PokemonTrackerService.isFormMatch(it.pokemon, next.sourceForm, sp) } ?: false
                // The warning appears only when the player owns this species but none in the
                // required non-standard form, so an unowned species shows no warning.
                if (!hasReqForm && (currentTracked?.ownedCount ?: 0) > 0 && next.sourceForm != sp.standardForm && next.sourceForm.name.isNotBlank() && next.sourceForm.name != "normal") {
                    val c = next.sourceForm.name.replaceFirstChar { it.titlecase() }
                    guiGraphics.drawString(font, "  §c⚠ Nécessite la forme $c !§r", contentX + 2, y, 0xFFFFFFFF.toInt(), false)
                    y += 10
                }
                // The caught line looks at the target species' Pokédex state in allTracked; a
                // species missing from allTracked counts as not caught.
                val pokemon = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, tgtSp) }
                val isCaught = pokemon?.isCaught ?: false
                val caughtTxt = if (isCaught) "  §a✔ Déjà enregistré au Pokédex§r" else "  §6✕ Non découvert au Pokédex§r"
                guiGraphics.drawString(font, caughtTxt, contentX + 2, y, 0xFFFFFFFF.toInt(), false)
                y += 13
            }
        }

        return y + 4
    }

    /**
     * Draws the zoom modal above everything: a dimmed screen, a 240×226 box with the species
     * title, a 5× enlarged item, previous, shiny and next controls, the variant index, type
     * badges, status and a close button.
     */
    private fun renderZoomModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isZoomModalOpen) return
        // Flushing first makes sure everything drawn so far is on screen before the z translation,
        // so the modal layers cleanly above it.
        guiGraphics.flush()
        val pose = guiGraphics.pose()
        pose.pushPose()
        pose.translate(0f, 0f, 400f)

        val currentTracked = selectedTracked ?: allTracked.firstOrNull() ?: return
        val sp = currentTracked.species
        val allForms = getSpeciesForms(sp)
        val activeZoomForm = zoomModalForm ?: selectedForm ?: sp.standardForm
        // The index is found by name, ignoring case, and is clamped to 0 when the form is not in
        // the list.
        val formIndex = allForms.indexOfFirst { it.name.equals(activeZoomForm.name, true) }.coerceAtLeast(0)

        // 1. Dim background full screen
        guiGraphics.fill(0, 0, width, height, 0xCC080A10.toInt())

        // 2. Modal Box Geometry
        val modalW = 240
        // The geometry is fixed and centered; handleZoomModalClick repeats the same numbers, so
        // both must change together.
        val modalH = 226
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2

        // Draw modal box background & border
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, 0xFF141722.toInt())
        // Border outline
        guiGraphics.fill(modalX - 1, modalY - 1, modalX + modalW + 1, modalY, 0xFF353C4D.toInt()) // Top
        guiGraphics.fill(modalX - 1, modalY + modalH, modalX + modalW + 1, modalY + modalH + 1, 0xFF353C4D.toInt()) // Bottom
        guiGraphics.fill(modalX - 1, modalY, modalX, modalY + modalH, 0xFF353C4D.toInt()) // Left
        guiGraphics.fill(modalX + modalW, modalY, modalX + modalW + 1, modalY + modalH, 0xFF353C4D.toInt()) // Right

        // 3. Header Title
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + 22, 0xFF1A1F2C.toInt())
        guiGraphics.fill(modalX, modalY + 21, modalX + modalW, modalY + 22, 0xFF2A3144.toInt())
        val dexName = "§e§l${sp.translatedName.string}§r §7#${"%04d".format(sp.nationalPokedexNumber)}§r"
        guiGraphics.drawString(font, dexName, modalX + 8, modalY + 7, 0xFFFFFFFF.toInt(), false)

        // Close "X" button at top right
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        val isCloseHovered = mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14
        val closeColor = if (isCloseHovered) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
        guiGraphics.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeColor, false)

        // 4. Form Title below header
        val formDisplayName = getFormDisplayName(activeZoomForm, sp)
        guiGraphics.drawCenteredString(font, "§f§l$formDisplayName§r", modalX + modalW / 2, modalY + 27, 0xFFFFFFFF.toInt())

        // 5. Stage/model background box
        val stageW = 180
        val stageH = 100
        val stageX = modalX + (modalW - stageW) / 2
        val stageY = modalY + 40
        guiGraphics.fill(stageX, stageY, stageX + stageW, stageY + stageH, 0xFF0D0F17.toInt())
        // Stylish border
        guiGraphics.fill(stageX, stageY, stageX + stageW, stageY + 1, 0xFF2A3144.toInt())
        guiGraphics.fill(stageX, stageY + stageH - 1, stageX + stageW, stageY + stageH, 0xFF2A3144.toInt())
        guiGraphics.fill(stageX, stageY, stageX + 1, stageY + stageH, 0xFF2A3144.toInt())
        guiGraphics.fill(stageX + stageW - 1, stageY, stageX + stageW, stageY + stageH, 0xFF2A3144.toInt())

        // 6. Draw larger item
        val zoomStack = getItemStack(sp, activeZoomForm, zoomModalShiny)
        // In the 180×100 stage the 80 px item sits 50 px from the left and 10 px from the top.
        if (!zoomStack.isEmpty) {
            pose.pushPose()
            val modelScale = 5.0f // 5x scale (16 * 5 = 80 px)
            val modelRenderSize = 16f * modelScale
            val modelX = stageX + (stageW - modelRenderSize) / 2f
            val modelY = stageY + (stageH - modelRenderSize) / 2f
            pose.translate(modelX, modelY, 0f)
            pose.scale(modelScale, modelScale, 1f)
            guiGraphics.renderItem(zoomStack, 0, 0)
            pose.popPose()
        }

        // 7. Modal Navigation & Shiny Controls
        val ctrlY = stageY + stageH + 6
        // Prev arrow button
        val prevBtnX = stageX
        // The controls row is 6 px below the stage: previous at the stage's left edge, next at its
        // right edge, and shiny centered in the modal.
        val prevBtnW = 24
        val prevBtnH = 15
        val isPrevHovered = mouseX >= prevBtnX && mouseX <= prevBtnX + prevBtnW && mouseY >= ctrlY && mouseY <= ctrlY + prevBtnH
        val prevBg = if (isPrevHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        val prevBorder = if (isPrevHovered) 0xFF54A0FF.toInt() else 0xFF2A3144.toInt()
        guiGraphics.fill(prevBtnX, ctrlY, prevBtnX + prevBtnW, ctrlY + prevBtnH, prevBg)
        guiGraphics.fill(prevBtnX, ctrlY, prevBtnX + prevBtnW, ctrlY + 1, prevBorder)
        guiGraphics.fill(prevBtnX, ctrlY + prevBtnH - 1, prevBtnX + prevBtnW, ctrlY + prevBtnH, prevBorder)
        guiGraphics.fill(prevBtnX, ctrlY, prevBtnX + 1, ctrlY + prevBtnH, prevBorder)
        guiGraphics.fill(prevBtnX + prevBtnW - 1, ctrlY, prevBtnX + prevBtnW, ctrlY + prevBtnH, prevBorder)
        guiGraphics.drawCenteredString(font, "◀", prevBtnX + prevBtnW / 2, ctrlY + 3, 0xFFFFFFFF.toInt())

        // Shiny toggle button in the center
        val shinyBtnW = 68
        val shinyBtnH = 15
        val shinyBtnX = modalX + (modalW - shinyBtnW) / 2
        val isShinyHovered = mouseX >= shinyBtnX && mouseX <= shinyBtnX + shinyBtnW && mouseY >= ctrlY && mouseY <= ctrlY + shinyBtnH
        // The shiny button reflects zoomModalShiny, the modal's own flag, not the per-form state.
        val shinyBg = if (zoomModalShiny) {
            if (isShinyHovered) 0xFFD4AC0D.toInt() else 0xFFB7950B.toInt()
        } else {
            if (isShinyHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        }
        val shinyBorder = if (zoomModalShiny) 0xFFF1C40F.toInt() else 0xFF2A3144.toInt()
        val shinyText = if (zoomModalShiny) "§6★ Shiny§r" else "§7☆ Shiny§r"
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + shinyBtnW, ctrlY + shinyBtnH, shinyBg)
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + shinyBtnW, ctrlY + 1, shinyBorder)
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + shinyBtnW, ctrlY + 1, shinyBorder)
        guiGraphics.fill(shinyBtnX, ctrlY + shinyBtnH - 1, shinyBtnX + shinyBtnW, ctrlY + shinyBtnH, shinyBorder)
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + 1, ctrlY + shinyBtnH, shinyBorder)
        guiGraphics.fill(shinyBtnX + shinyBtnW - 1, ctrlY, shinyBtnX + shinyBtnW, ctrlY + shinyBtnH, shinyBorder)
        guiGraphics.drawCenteredString(font, shinyText, shinyBtnX + shinyBtnW / 2, ctrlY + 4, 0xFFFFFFFF.toInt())

        // Next arrow button
        val nextBtnX = stageX + stageW - 24
        val nextBtnW = 24
        val nextBtnH = 15
        val isNextHovered = mouseX >= nextBtnX && mouseX <= nextBtnX + nextBtnW && mouseY >= ctrlY && mouseY <= ctrlY + nextBtnH
        val nextBg = if (isNextHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        val nextBorder = if (isNextHovered) 0xFF54A0FF.toInt() else 0xFF2A3144.toInt()
        guiGraphics.fill(nextBtnX, ctrlY, nextBtnX + nextBtnW, ctrlY + nextBtnH, nextBg)
        guiGraphics.fill(nextBtnX, ctrlY, nextBtnX + nextBtnW, ctrlY + 1, nextBorder)
        guiGraphics.fill(nextBtnX, ctrlY + nextBtnH - 1, nextBtnX + nextBtnW, ctrlY + nextBtnH, nextBorder)
        guiGraphics.fill(nextBtnX, ctrlY, nextBtnX + 1, ctrlY + nextBtnH, nextBorder)
        guiGraphics.fill(nextBtnX + nextBtnW - 1, ctrlY, nextBtnX + nextBtnW, ctrlY + nextBtnH, nextBorder)
        guiGraphics.drawCenteredString(font, "▶", nextBtnX + nextBtnW / 2, ctrlY + 3, 0xFFFFFFFF.toInt())

        // Form index label, e.g. "Variante 1 / 2"
        guiGraphics.drawCenteredString(font, "§7Variante ${formIndex + 1} / ${allForms.size}§r", modalX + modalW / 2, ctrlY + 19, 0xFFAAAAAA.toInt())

        // 8. Elemental Types row
        val primColor = CobblemonOverlayManager.getElementColor(activeZoomForm.primaryType.name)
        // Type badges are centered as a group: the total width includes both badges and the 4 px
        // gap between them.
        val primName = activeZoomForm.primaryType.displayName.string.uppercase()
        val primW = font.width(primName) + 6
        val sec = activeZoomForm.secondaryType
        val totalTypeW = if (sec != null) {
            val secName = sec.displayName.string.uppercase()
            primW + 4 + font.width(secName) + 6
        } else {
            primW
        }
        var typeStartX = modalX + (modalW - totalTypeW) / 2
        val typeY = ctrlY + 30
        guiGraphics.fill(typeStartX, typeY, typeStartX + primW, typeY + 10, primColor)
        guiGraphics.drawString(font, primName, typeStartX + 3, typeY + 1, 0xFFFFFFFF.toInt(), true)
        
        typeStartX += primW + 4
        if (sec != null) {
            val secColor = CobblemonOverlayManager.getElementColor(sec.name)
            val secName = sec.displayName.string.uppercase()
            val secW = font.width(secName) + 6
            guiGraphics.fill(typeStartX, typeY, typeStartX + secW, typeY + 10, secColor)
            guiGraphics.drawString(font, secName, typeStartX + 3, typeY + 1, 0xFFFFFFFF.toInt(), true)
        }

        // 9. Status display text
        val statusInfo = getFormStatusInfo(sp, activeZoomForm, zoomModalShiny, currentTracked)
        // The status uses zoomModalShiny, so toggling shiny in the modal switches between the
        // normal and the shiny status rules.
        guiGraphics.drawCenteredString(font, statusInfo.text, modalX + modalW / 2, ctrlY + 44, statusInfo.color)
        
        // 10. Bottom main "Fermer" button to dismiss modal
        val bottomCloseW = 90
        val bottomCloseH = 14
        val bottomCloseX = modalX + (modalW - bottomCloseW) / 2
        val bottomCloseY = modalY + modalH - 18
        val isBottomCloseHovered = mouseX >= bottomCloseX && mouseX <= bottomCloseX + bottomCloseW && mouseY >= bottomCloseY && mouseY <= bottomCloseY + bottomCloseH
        val bCloseBg = if (isBottomCloseHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        val bCloseBorder = if (isBottomCloseHovered) 0xFF54A0FF.toInt() else 0xFF2A3144.toInt()
        guiGraphics.fill(bottomCloseX, bottomCloseY, bottomCloseX + bottomCloseW, bottomCloseY + bottomCloseH, bCloseBg)
        guiGraphics.fill(bottomCloseX, bottomCloseY, bottomCloseX + bottomCloseW, bottomCloseY + 1, bCloseBorder)
        guiGraphics.fill(bottomCloseX, bottomCloseY + bottomCloseH - 1, bottomCloseX + bottomCloseW, bottomCloseY + bottomCloseH, bCloseBorder)
        guiGraphics.fill(bottomCloseX, bottomCloseY, bottomCloseX + 1, bottomCloseY + bottomCloseH, bCloseBorder)
        guiGraphics.fill(bottomCloseX + bottomCloseW - 1, bottomCloseY, bottomCloseX + bottomCloseW, bottomCloseY + bottomCloseH, bCloseBorder)
        guiGraphics.drawCenteredString(font, "§7Fermer (Échap)§r", bottomCloseX + bottomCloseW / 2, bottomCloseY + 3, 0xFFFFFFFF.toInt())

        // Flushing again before popPose draws the modal at its raised z before later draws
        // continue.
        guiGraphics.flush()
        pose.popPose()
    }

    /**
     * Repeats renderZoomModal's geometry. Checked in order: the close X, the bottom close button,
     * previous, next, shiny, then an outside click. A click inside the box that hits nothing is
     * ignored.
     */
    private fun handleZoomModalClick(mouseX: Double, mouseY: Double) {
        val modalW = 240
        val modalH = 226
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2

        // Close X button
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        if (mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14) {
            isZoomModalOpen = false
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Bottom main "Fermer" button
        val bottomCloseW = 90
        val bottomCloseH = 14
        val bottomCloseX = modalX + (modalW - bottomCloseW) / 2
        val bottomCloseY = modalY + modalH - 18
        if (mouseX >= bottomCloseX && mouseX <= bottomCloseX + bottomCloseW && mouseY >= bottomCloseY && mouseY <= bottomCloseY + bottomCloseH) {
            isZoomModalOpen = false
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        val stageW = 180
        val stageH = 100
        val stageX = modalX + (modalW - stageW) / 2
        val stageY = modalY + 40
        val ctrlY = stageY + stageH + 6

        // Prev button
        val prevBtnX = stageX
        val prevBtnW = 24
        val prevBtnH = 15
        if (mouseX >= prevBtnX && mouseX <= prevBtnX + prevBtnW && mouseY >= ctrlY && mouseY <= ctrlY + prevBtnH) {
            cycleZoomModalForm(-1)
            return
        }

        // Next button
        val nextBtnX = stageX + stageW - 24
        val nextBtnW = 24
        val nextBtnH = 15
        if (mouseX >= nextBtnX && mouseX <= nextBtnX + nextBtnW && mouseY >= ctrlY && mouseY <= ctrlY + nextBtnH) {
            cycleZoomModalForm(1)
            return
        }

        // Shiny button
        val shinyBtnW = 68
        val shinyBtnH = 15
        val shinyBtnX = modalX + (modalW - shinyBtnW) / 2
        if (mouseX >= shinyBtnX && mouseX <= shinyBtnX + shinyBtnW && mouseY >= ctrlY && mouseY <= ctrlY + shinyBtnH) {
            // Only the modal's flag changes; the form cards and the header keep their own shiny
            // state.
            zoomModalShiny = !zoomModalShiny
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
            return
        }

        // If click outside box, close
        if (mouseX < modalX || mouseX > modalX + modalW || mouseY < modalY || mouseY > modalY + modalH) {
            isZoomModalOpen = false
        }
    }

    /**
     * Draws the advanced filter modal: a header with an active-count badge, a category sidebar,
     * the workspace pane of the active category, and a footer with clear, match count and apply.
     */
    private fun renderFilterModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isFilterModalOpen) return
        // Cleared each frame; the pane methods set it on hover, and it is drawn at the end so it
        // sits above the panes.
        activeModalTooltip = null

        guiGraphics.flush()

        val pose = guiGraphics.pose()
        pose.pushPose()
        pose.translate(0f, 0f, 400f) // above everything

        // Darken background
        guiGraphics.fill(0, 0, width, height, 0xD0080A10.toInt())

        val b = getFilterModalBounds()
        val mx = b[0]; val my = b[1]; val mw = b[2]; val mh = b[3]

        // Main background and border
        guiGraphics.fill(mx, my, mx + mw, my + mh, 0xFF141722.toInt())
        guiGraphics.fill(mx - 1, my - 1, mx + mw + 1, my, 0xFF353C4D.toInt()) // top
        guiGraphics.fill(mx - 1, my + mh, mx + mw + 1, my + mh + 1, 0xFF353C4D.toInt()) // bottom
        guiGraphics.fill(mx - 1, my, mx, my + mh, 0xFF353C4D.toInt()) // left
        guiGraphics.fill(mx + mw, my, mx + mw + 1, my + mh, 0xFF353C4D.toInt()) // right

        // Header (height 22)
        guiGraphics.fill(mx, my, mx + mw, my + 22, 0xFF1A1F2C.toInt())
        guiGraphics.fill(mx, my + 21, mx + mw, my + 22, 0xFF2A3144.toInt())
        val modalTitle = "§6§lFILTRES DU POKÉDEX§r"
        guiGraphics.drawString(font, modalTitle, mx + 8, my + 7, 0xFFFFFFFF.toInt(), false)

        // Active filter count badge
        val count = filterState.activeCount()
        if (filterState.isActive) {
            val badge = "§a($count actif${if (count > 1) "s" else ""})§r"
            guiGraphics.drawString(font, badge, mx + 8 + font.width("FILTRES DU POKÉDEX ") + 4, my + 7, 0xFFFFFFFF.toInt(), false)
        }

        // Close button [✕]
        val closeBtnX = mx + mw - 18
        val closeBtnY = my + 4
        val closeHovered = mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14
        val closeCol = if (closeHovered) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
        guiGraphics.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeCol, false)

        // Left categories side bar
        val sbX = mx + 5
        val sbY = my + 24
        val sbW = 96
        val sbH = mh - 48
        // The sidebar height is split evenly among the six categories, and the last one takes the
        // remainder. Example with mh 226: sbH is 178, each row is 29 px, and the last row gets 33.
        val catHeight = sbH / FilterCategory.values().size
        guiGraphics.fill(sbX, sbY, sbX + sbW, sbY + sbH, 0xFF10131B.toInt())
        guiGraphics.fill(sbX + sbW - 1, sbY, sbX + sbW, sbY + sbH, 0xFF222736.toInt()) // vertical separator

        for ((idx, cat) in FilterCategory.values().withIndex()) {
            val cy = sbY + idx * catHeight
            val ch = if (idx == FilterCategory.values().size - 1) (sbY + sbH - cy) else catHeight
            val isSel = cat == activeFilterCategory
            val isHov = mouseX >= sbX && mouseX <= sbX + sbW && mouseY >= cy && mouseY <= cy + ch

            // Indicator if category has active filters
            val isCatActive = when (cat) {
                // A green dot marks a category whose setting differs from its default, for example
                // any selected type or a sort other than DEX_ASC.
                FilterCategory.TYPE -> filterState.selectedTypes.isNotEmpty()
                FilterCategory.RARITY -> filterState.selectedRarity != SpawnRarityFilter.ALL
                FilterCategory.BIOME -> filterState.selectedBiome != CobblemonBiomeFilter.ALL
                FilterCategory.GEN -> filterState.selectedGen != GenerationFilter.ALL
                FilterCategory.STATUS -> filterState.selectedStatus != StatusFilter.ALL || filterState.selectedEvolution != EvolutionFilter.ALL
                FilterCategory.SORT -> filterState.selectedSort != PokedexSortOrder.DEX_ASC
            }

            if (isSel) {
                guiGraphics.fill(sbX, cy, sbX + sbW, cy + ch, 0xFF222A3B.toInt())
                guiGraphics.fill(sbX, cy, sbX + 3, cy + ch, 0xFFFFA502.toInt()) // left selection marker
            } else if (isHov) {
                guiGraphics.fill(sbX, cy, sbX + sbW, cy + ch, 0xFF181D29.toInt())
            }

            val textCol = if (isSel) 0xFFFFFFFF.toInt() else if (isHov) 0xFFCCCCCC.toInt() else 0xFF888888.toInt()
            val textY = cy + (ch - 8) / 2
            val catStr = "${cat.icon} ${cat.label}${if (isCatActive) " §a●§r" else ""}"
            guiGraphics.drawString(font, catStr, sbX + 6, textY, textCol, false)
        }

        // Workspace pane
        val wsX = sbX + sbW + 6
        val wsY = my + 24
        // The workspace spans from 6 px right of the sidebar to 5 px inside the modal's right
        // edge, and has the sidebar's height.
        val wsW = mx + mw - wsX - 5
        val wsH = sbH
        guiGraphics.fill(wsX, wsY, wsX + wsW, wsY + wsH, 0xFF0D0F17.toInt())
        guiGraphics.fill(wsX, wsY, wsX + wsW, wsY + 1, 0xFF1E2331.toInt()) // top border
        guiGraphics.fill(wsX, wsY + wsH - 1, wsX + wsW, wsY + wsH, 0xFF1E2331.toInt()) // bottom border
        guiGraphics.fill(wsX, wsY, wsX + 1, wsY + wsH, 0xFF1E2331.toInt()) // left border
        guiGraphics.fill(wsX + wsW - 1, wsY, wsX + wsW, wsY + wsH, 0xFF1E2331.toInt()) // right border

        // Draw specific workspace category controls
        when (activeFilterCategory) {
            // Each pane gets the workspace rectangle and draws everything inside it;
            // handleFilterModalClick repeats each pane's layout.
            FilterCategory.TYPE -> renderTypeFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.RARITY -> renderRarityFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.BIOME -> renderBiomeFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.GEN -> renderGenFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.STATUS -> renderStatusFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.SORT -> renderSortFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
        }

        // Footer area
        val ftY = my + mh - 22
        guiGraphics.fill(mx, ftY, mx + mw, my + mh, 0xFF161924.toInt())
        guiGraphics.fill(mx, ftY, mx + mw, ftY + 1, 0xFF282D3C.toInt())

        // Action buttons: "Tout effacer" / "Appliquer"
        // Clear button (red)
        val clrBtnW = 84
        val clrBtnX = mx + 6
        val clrBtnY = ftY + 3
        val clrBtnH = 15
        val clrHov = mouseX >= clrBtnX && mouseX <= clrBtnX + clrBtnW && mouseY >= clrBtnY && mouseY <= clrBtnY + clrBtnH
        val clrBg = if (clrHov) 0xFF4A1A1A.toInt() else 0xFF2A1515.toInt()
        val clrBorder = if (clrHov) 0xFFFF5555.toInt() else 0xFF882222.toInt()
        guiGraphics.fill(clrBtnX, clrBtnY, clrBtnX + clrBtnW, clrBtnY + clrBtnH, clrBg)
        guiGraphics.fill(clrBtnX, clrBtnY, clrBtnX + clrBtnW, clrBtnY + 1, clrBorder)
        guiGraphics.fill(clrBtnX, clrBtnY + clrBtnH - 1, clrBtnX + clrBtnW, clrBtnY + clrBtnH, clrBorder)
        guiGraphics.fill(clrBtnX, clrBtnY, clrBtnX + 1, clrBtnY + clrBtnH, clrBorder)
        guiGraphics.fill(clrBtnX + clrBtnW - 1, clrBtnY, clrBtnX + clrBtnW, clrBtnY + clrBtnH, clrBorder)
        guiGraphics.drawCenteredString(font, "§c⟲ Tout effacer§r", clrBtnX + clrBtnW / 2, clrBtnY + 4, 0xFFFFFFFF.toInt())

        // Match count text
        val matchCountStr = "§e${filteredTracked.size}§r §7correspondance(s)§r"
        // Shows filteredTracked.size, the grid result, which applyFilters updates on every filter
        // click, so it changes live.
        guiGraphics.drawCenteredString(font, matchCountStr, mx + mw / 2 + 10, ftY + 7, 0xFFCCCCCC.toInt())

        // Apply button (green)
        val appBtnW = 104
        val appBtnX = mx + mw - appBtnW - 6
        val appBtnY = ftY + 3
        val appBtnH = 15
        val appHov = mouseX >= appBtnX && mouseX <= appBtnX + appBtnW && mouseY >= appBtnY && mouseY <= appBtnY + appBtnH
        val appBg = if (appHov) 0xFF1E3A28.toInt() else 0xFF14261B.toInt()
        val appBorder = if (appHov) 0xFF2ECC71.toInt() else 0xFF1E824C.toInt()
        guiGraphics.fill(appBtnX, appBtnY, appBtnX + appBtnW, appBtnY + appBtnH, appBg)
        guiGraphics.fill(appBtnX, appBtnY, appBtnX + appBtnW, appBtnY + 1, appBorder)
        guiGraphics.fill(appBtnX, appBtnY + appBtnH - 1, appBtnX + appBtnW, appBtnY + appBtnH, appBorder)
        guiGraphics.fill(appBtnX, appBtnY, appBtnX + 1, appBtnY + appBtnH, appBorder)
        guiGraphics.fill(appBtnX + appBtnW - 1, appBtnY, appBtnX + appBtnW, appBtnY + appBtnH, appBorder)
        guiGraphics.drawCenteredString(font, "§a✓ Appliquer§r", appBtnX + appBtnW / 2, appBtnY + 4, 0xFFFFFFFF.toInt())

        // Render tooltip if hovered
        val tt = activeModalTooltip
        if (tt != null) {
            guiGraphics.renderComponentTooltip(font, tt, mouseX, mouseY)
        }

        guiGraphics.flush()
        pose.popPose()
    }

    /**
     * Three-column grid of type toggles; the label states that several selected types combine with
     * OR. A clear button appears once at least one type is selected.
     */
    private fun renderTypeFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        val selAmount = filterState.selectedTypes.size
        val infoStr = if (selAmount == 0) "§7Types élémentaires : §fTous acceptés§r" else "§7Types sélectionnés : §a$selAmount type(s) (OU)§r"
        guiGraphics.drawString(font, infoStr, x + 6, y + 6, 0xFFFFFFFF.toInt(), false)

        // Red reset small button
        if (selAmount > 0) {
            val rBtnW = 52
            val rBtnX = x + w - rBtnW - 6
            val rBtnY = y + 4
            val rBtnH = 12
            val rHov = mouseX >= rBtnX && mouseX <= rBtnX + rBtnW && mouseY >= rBtnY && mouseY <= rBtnY + rBtnH
            val rCol = if (rHov) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
            guiGraphics.drawString(font, "§c[✕ Tous]§r", rBtnX, rBtnY + 2, rCol, false)
        }

        val allTypes = PokedexFilterManager.ALL_TYPES
        val cols = 3
        // Example with a 298 px pane: each cell is (298 − 18) / 3 = 93 px wide, and cells are 3 px
        // apart.
        val cellW = (w - 18) / cols
        val cellH = 16
        val startY = y + 18

        allTypes.forEachIndexed { idx, t ->
            val col = idx % cols
            val row = idx / cols
            val bx = x + 6 + col * (cellW + 3)
            val by = startY + row * (cellH + 3)

            val isSelected = filterState.selectedTypes.contains(t.id)
            val isHover = mouseX >= bx && mouseX <= bx + cellW && mouseY >= by && mouseY <= by + cellH

            // A selected cell uses the type's RGB with a fixed partial alpha, so the dark
            // background shows through.
            val bg = if (isSelected) 0x55000000 or (t.color and 0xFFFFFF) else if (isHover) 0xFF1D2230.toInt() else 0xFF141722.toInt()
            val bd = if (isSelected) t.color else if (isHover) 0xFF3E4860.toInt() else 0xFF242A3B.toInt()

            guiGraphics.fill(bx, by, bx + cellW, by + cellH, bg)
            guiGraphics.fill(bx, by, bx + cellW, by + 1, bd)
            guiGraphics.fill(bx, by + cellH - 1, bx + cellW, by + cellH, bd)
            guiGraphics.fill(bx, by, bx + 1, by + cellH, bd)
            guiGraphics.fill(bx + cellW - 1, by, bx + cellW, by + cellH, bd)

            // Color indicator swatch
            val swatchX = bx + 4
            val swatchY = by + 5
            guiGraphics.fill(swatchX, swatchY, swatchX + 6, swatchY + 6, t.color)

            val typeName = if (isSelected) "§l${t.displayName}§r" else t.displayName
            val nameCol = if (isSelected) 0xFFFFFFFF.toInt() else 0xFFCCCCCC.toInt()
            guiGraphics.drawString(font, typeName, bx + 14, by + 4, nameCol, false)

            if (isSelected) {
                guiGraphics.drawString(font, "§a✔§r", bx + cellW - 10, by + 4, 0xFF55FF55.toInt(), false)
            }
        }
    }

    /**
     * One radio row per rarity option with its total and missing counts; hovering sets a tooltip
     * with the same numbers.
     */
    private fun renderRarityFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§7Rareté des apparitions sauvages :§r", x + 6, y + 6, 0xFFFFFFFF.toInt(), false)

        val rarityOptions = SpawnRarityFilter.values()
        val counts = getRarityCounts()

        var ry = y + 20
        val stepH = 20
        rarityOptions.forEachIndexed { idx, opt ->
            val isSelected = filterState.selectedRarity == opt
            val isHover = mouseX >= x + 6 && mouseX <= x + w - 6 && mouseY >= ry && mouseY <= ry + stepH

            val bg = if (isSelected) 0xFF222A5D.toInt() else if (isHover) 0xFF181D29.toInt() else 0xFF12151F.toInt()
            val bd = if (isSelected) 0xFFFFA502.toInt() else if (isHover) 0xFF353D50.toInt() else 0xFF202636.toInt()

            guiGraphics.fill(x + 6, ry, x + w - 6, ry + stepH, bg)
            guiGraphics.fill(x + 6, ry, x + w - 6, ry + 1, bd)
            guiGraphics.fill(x + 6, ry + stepH - 1, x + w - 6, ry + stepH, bd)
            guiGraphics.fill(x + 6, ry, x + 7, ry + stepH, bd)
            guiGraphics.fill(x + w - 7, ry, x + w - 6, ry + stepH, bd)

            // Radio indicator
            val radioType = if (isSelected) "§6● §r" else "§7○ §r"
            val labelText = "$radioType${opt.formatCode}§l${opt.displayName}§r"
            guiGraphics.drawString(font, labelText, x + 12, ry + 6, 0xFFFFFFFF.toInt(), false)

            // Number aggregates
            val c = counts[opt] ?: PokedexFilterManager.FilterCount(0, 0)
            // The missing count is red when anything is missing and green at zero.
            val missingColor = if (c.missing > 0) "§c" else "§a"
            val countStr = "§7${c.total} §8| $missingColor${c.missing}§r"
            val countWidth = font.width(countStr)
            guiGraphics.drawString(font, countStr, x + w - 6 - countWidth - 8, ry + 6, 0xFFFFFFFF.toInt(), false)

            // Custom hover info
            if (isHover) {
                activeModalTooltip = listOf(
                    Component.literal("${opt.formatCode}§l${opt.displayName}"),
                    Component.literal("§7Total : §f${c.total} §7Pokémon"),
                    Component.literal(if (c.missing > 0) "§cManquants : §f${c.missing} §7à capturer" else "§a✔ Tous capturés (0 manquant)")
                )
            }
            ry += stepH + 2
        }
    }

    /**
     * Shows the selected biome with a clear button, positions and draws the biome search box, then
     * a scrolled, clipped list of biomes that match the query, with counts.
     */
    private fun renderBiomeFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        // Label de description du biome sélectionné
        val selectedName = filterState.selectedBiome.displayName
        guiGraphics.drawString(font, "§7Biome actif : §e$selectedName§r", x + 6, y + 6, -1, false)
        
        // Bouton d'effacement / Clear de la sélection biome
        if (filterState.selectedBiome != CobblemonBiomeFilter.ALL) {
            val clearBtnX = x + w - 64
            val clearBtnY = y + 4
            val isClearHov = mouseX >= clearBtnX && mouseX <= clearBtnX + 58 && mouseY >= clearBtnY && mouseY <= clearBtnY + 12
            val clearCol = if (isClearHov) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
            guiGraphics.drawString(font, "§c[✕ Réinit]§r", clearBtnX, clearBtnY + 2, clearCol, false)
        }
        
        // Champ de recherche sur la sidebar
        if (::biomeSearchBox.isInitialized) {
            // The box is placed on every frame, because it has no fixed position of its own.
            biomeSearchBox.setPosition(x + 6, y + 20)
            biomeSearchBox.width = w - 12
            biomeSearchBox.render(guiGraphics, mouseX, mouseY, 0f)

            // Afficher bouton ✕ (Clear) si texte saisi
            if (biomeSearchBox.value.isNotEmpty()) {
                val clearSearchX = x + w - 18
                val clearSearchY = y + 24
                val isClearHov = mouseX >= clearSearchX - 2 && mouseX <= clearSearchX + 8 && mouseY >= clearSearchY - 2 && mouseY <= clearSearchY + 10
                val col = if (isClearHov) 0xFFFF5555.toInt() else 0xFF888888.toInt()
                guiGraphics.drawString(font, "✕", clearSearchX, clearSearchY, col, false)
            }
        }

        // The query is normalized like the names it is compared with, so accents and case do not
        // matter.
        val normQuery = if (::biomeSearchBox.isInitialized) normalizeText(biomeSearchBox.value) else ""
        val biomes = if (normQuery.isEmpty()) {
            CobblemonBiomeFilter.values().toList()
        } else {
            CobblemonBiomeFilter.values().filter {
                normalizeText(it.displayName).contains(normQuery) ||
                it.id.lowercase().contains(normQuery) ||
                it.tagKeywords.any { kw -> normalizeText(kw).contains(normQuery) }
            }
        }

        // Lister les biomes avec Scrollbar
        val listY = y + 40
        val listH = h - 44
        val rowH = 15
        
        if (biomes.isEmpty()) {
            val emptyMsg = "§7Aucun biome correspondant à \"${biomeSearchBox.value}\"§r"
            guiGraphics.drawCenteredString(font, emptyMsg, x + w / 2, listY + 20, 0xFF888888.toInt())
            biomeMaxScroll = 0.0
            biomeScrollOffset = 0.0
            return
        }

        val totalH = biomes.size * (rowH + 2)
        // Each row takes 17 px. Example: 40 biomes give 680 px, and with a 134 px list the limit
        // is 546.
        biomeMaxScroll = maxOf(0.0, (totalH - listH).toDouble())
        biomeScrollOffset = biomeScrollOffset.coerceIn(0.0, biomeMaxScroll)

        // Ajustement de la grille pour la barre de défilement
        val usableW = if (biomeMaxScroll > 0) w - 18 else w - 12

        // Counts come from the lazy cache, so they are computed once from allTracked, not on every
        // frame.
        val biomeCounts = getBiomeCounts()

        guiGraphics.enableScissor(x + 6, listY, x + w - 6, listY + listH)

        for ((idx, opt) in biomes.withIndex()) {
            val by = listY + (idx * (rowH + 2)) - biomeScrollOffset.toInt()
            if (by + rowH < listY || by > listY + listH) continue
            
            val isSel = filterState.selectedBiome == opt
            val isHov = mouseX >= x + 6 && mouseX <= x + 6 + usableW && mouseY >= by && mouseY <= by + rowH

            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF191E2A.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()

            // Dessin de la ligne du biome
            guiGraphics.fill(x + 6, by, x + 6 + usableW, by + rowH, bg)
            guiGraphics.fill(x + 6, by, x + 6 + usableW, by + 1, border)
            guiGraphics.fill(x + 6, by + rowH - 1, x + 6 + usableW, by + rowH, border)
            guiGraphics.fill(x + 6, by, x + 7, by + rowH, border)
            guiGraphics.fill(x + 5 + usableW, by, x + 6 + usableW, by + rowH, border)

            val radio = if (isSel) "§6● " else "§7○ "
            val text = "$radio${opt.icon} ${if (isSel) "§e§l${opt.displayName}§r" else opt.displayName}"
            
            guiGraphics.drawString(font, text, x + 10, by + 4, -1, false)

            // Affichage des statistiques de complétude
            val counts = biomeCounts[opt] ?: PokedexFilterManager.FilterCount(0, 0)
            val missingColor = if (counts.missing > 0) "§c" else "§a"
            val countStr = "§7${counts.total} §8| ${missingColor}${counts.missing}§r"
            val countW = font.width(countStr)
            val countX = x + 6 + usableW - countW - 6
            guiGraphics.drawString(font, countStr, countX, by + 4, -1, false)

            if (isHov) {
                activeModalTooltip = listOf(
                    Component.literal("§e${opt.displayName}"),
                    Component.literal("§7Total : §f${counts.total} §7Pokémon"),
                    Component.literal(if (counts.missing > 0) "§cManquants : §f${counts.missing} §7à capturer" else "§a✔ Tous capturés (0 manquant)")
                )
            }
        }
        guiGraphics.disableScissor()

        // Scrollbar custom
        if (biomeMaxScroll > 0) {
            val sbX = x + w - 10
            val sbW = 4
            guiGraphics.fill(sbX, listY, sbX + sbW, listY + listH, 0xFF141720.toInt())
            // Thumb height is list² / content, at least 16 px. Example: 134² / 680 = 26 px.
            val thumbH = maxOf(16, (listH * listH / totalH))
            val thumbY = listY + (biomeScrollOffset / biomeMaxScroll * (listH - thumbH)).toInt()
            val thumbBg = if (isDraggingBiomeScrollbar) 0xFFFFA502.toInt() else 0xFF4A5568.toInt()
            guiGraphics.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, thumbBg)
        }
    }

    /**
     * Generations are laid out in two columns, with the same count display and hover tooltip as
     * the rarity pane.
     */
    private fun renderGenFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§7Génération et région d'origine du Pokémon :§r", x + 6, y + 6, -1, false)

        val gens = GenerationFilter.values()
        val genCounts = getGenCounts()

        // Dessiner chaque région sur 2 colonnes
        val colW = (w - 18) / 2
        val rowH = 21
        val startY = y + 18

        for ((idx, gen) in gens.withIndex()) {
            val col = idx % 2
            val row = idx / 2
            val gx = x + 6 + col * (colW + 4)
            val gy = startY + row * (rowH + 2)

            val isSel = filterState.selectedGen == gen
            val isHov = mouseX >= gx && mouseX <= gx + colW && mouseY >= gy && mouseY <= gy + rowH

            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()

            guiGraphics.fill(gx, gy, gx + colW, gy + rowH, bg)
            guiGraphics.fill(gx, gy, gx + colW, gy + 1, border)
            guiGraphics.fill(gx, gy + rowH - 1, gx + colW, gy + rowH, border)
            guiGraphics.fill(gx, gy, gx + 1, gy + rowH, border)
            guiGraphics.fill(gx + colW - 1, gy, gx + colW, gy + rowH, border)

            val radio = if (isSel) "§6● " else "§7○ "
            val title = "$radio${if (isSel) "§e§l${gen.displayName}§r" else gen.displayName}"
            guiGraphics.drawString(font, title, gx + 6, gy + 6, -1, false)

            // Stats dynamiques
            val counts = genCounts[gen] ?: PokedexFilterManager.FilterCount(0, 0)
            val missingColor = if (counts.missing > 0) "§c" else "§a"
            val countStr = "§7${counts.total} §8| ${missingColor}${counts.missing}§r"
            val countW = font.width(countStr)
            val countX = gx + colW - countW - 5
            guiGraphics.drawString(font, countStr, countX, gy + 6, -1, false)

            // Modal tooltip de stats / manquants
            if (isHov) {
                activeModalTooltip = listOf(
                    Component.literal("§e${gen.displayName}"),
                    Component.literal("§7Total : §f${counts.total} §7Pokémon"),
                    Component.literal(if (counts.missing > 0) "§cManquants : §f${counts.missing} §7à capturer" else "§a✔ Tous capturés (0 manquant)")
                )
            }
        }
    }

    /**
     * Four status columns on top and a list of evolution-stage rows below; each section is a
     * separate single choice.
     */
    private fun renderStatusFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§e§l1. Statut dans le Pokédex :§r", x + 6, y + 6, -1, false)
        
        val statuses = StatusFilter.values()
        // Four columns, one for each StatusFilter value: (w − 20) / 4 leaves room for the 3 px
        // gaps between them.
        val sColW = (w - 20) / 4
        val sRowH = 20
        val sY = y + 18
        
        for ((idx, st) in statuses.withIndex()) {
            val sx = x + 6 + idx * (sColW + 3)
            val isSel = filterState.selectedStatus == st
            val isHov = mouseX >= sx && mouseX <= sx + sColW && mouseY >= sY && mouseY <= sY + sRowH
            
            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()
            
            guiGraphics.fill(sx, sY, sx + sColW, sY + sRowH, bg)
            guiGraphics.fill(sx, sY, sx + sColW, sY + 1, border)
            guiGraphics.fill(sx, sY + sRowH - 1, sx + sColW, sY + sRowH, border)
            guiGraphics.fill(sx, sY, sx + 1, sY + sRowH, border)
            guiGraphics.fill(sx + sColW - 1, sY, sx + sColW, sY + sRowH, border)
            
            val label = when (st) {
                StatusFilter.ALL -> "Tous"
                StatusFilter.CAUGHT -> "§a✔ Capturés§r"
                StatusFilter.ENCOUNTERED -> "§6👁 Vus§r"
                StatusFilter.MISSING -> "§c❓ Manquants§r"
            }
            guiGraphics.drawCenteredString(font, label, sx + sColW / 2, sY + 6, -1)
        }
        
        // Section EVO en dessous
        val evoSectionY = y + 46
        // The evolution section starts at a fixed 46 px below the pane top; the click handler uses
        // the same offset.
        guiGraphics.drawString(font, "§e§l2. Stade et potentiel évolutif :§r", x + 6, evoSectionY, -1, false)
        
        val evos = EvolutionFilter.values()
        val eRowH = 18
        val eStartY = evoSectionY + 12
        
        for ((idx, evo) in evos.withIndex()) {
            val ey = eStartY + idx * (eRowH + 2)
            val isSel = filterState.selectedEvolution == evo
            val isHov = mouseX >= x + 6 && mouseX <= x + w - 6 && mouseY >= ey && mouseY <= ey + eRowH
            
            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()
            
            guiGraphics.fill(x + 6, ey, x + w - 6, ey + eRowH, bg)
            guiGraphics.fill(x + 6, ey, x + w - 6, ey + 1, border)
            guiGraphics.fill(x + 6, ey + eRowH - 1, x + w - 6, ey + eRowH, border)
            guiGraphics.fill(x + 6, ey, x + 7, ey + eRowH, border)
            guiGraphics.fill(x + w - 7, ey, x + w - 6, ey + eRowH, border)
            
            val radio = if (isSel) "§6● " else "§7○ "
            val title = "$radio${if (isSel) "§e§l${evo.displayName}§r" else evo.displayName}"
            guiGraphics.drawString(font, title, x + 12, ey + 5, -1, false)
        }
    }

    /**
     * One radio row per sort order; the choice is applied by PokedexFilterManager.sort on the ALL
     * and MISSING tabs.
     */
    private fun renderSortFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§7Ordre d'affichage des Pokémon dans la grille :§r", x + 6, y + 6, -1, false)

        val orders = PokedexSortOrder.values()
        val rowH = 20
        val startY = y + 20

        for ((idx, sort) in orders.withIndex()) {
            val sy = startY + idx * (rowH + 2)

            val isSel = filterState.selectedSort == sort
            val isHov = mouseX >= x + 6 && mouseX <= x + w - 6 && mouseY >= sy && mouseY <= sy + rowH

            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()

            guiGraphics.fill(x + 6, sy, x + w - 6, sy + rowH, bg)
            guiGraphics.fill(x + 6, sy, x + w - 6, sy + 1, border)
            guiGraphics.fill(x + 6, sy + rowH - 1, x + w - 6, sy + rowH, border)
            guiGraphics.fill(x + 6, sy, x + 7, sy + rowH, border)
            guiGraphics.fill(x + w - 7, sy, x + w - 6, sy + rowH, border)

            val radio = if (isSel) "§6● " else "§7○ "
            val title = "$radio${if (isSel) "§e§l${sort.displayName}§r" else sort.displayName}"
            guiGraphics.drawString(font, title, x + 12, sy + 6, -1, false)
        }
    }

    // ─── Filter Modal ────────────────────────────────────────

    fun isPointerPassive(): Boolean = isTrackerModalOpen || isFilterModalOpen || isExpeditionModalOpen || isTargetsDetailModalOpen || isZoomModalOpen

    /**
     * Repeats renderFilterModal's geometry. Checked in order: close, clear all, apply, sidebar,
     * workspace pane, then an outside click.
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
            // Clears every filter category at once and reapplies, so the grid and the counts
            // update while the modal stays open.
            filterState.reset()
            applyFilters()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
            return
        }

        // Apply/Close button
        val closeApplyW = 104
        val closeApplyX = modalX + modalW - closeApplyW - 6
        val closeApplyY = botY + 3
        val closeApplyH = 15
        // The apply button only closes the modal; each option click has already applied its
        // filter.
        if (mouseX >= closeApplyX && mouseX <= closeApplyX + closeApplyW && mouseY >= closeApplyY && mouseY <= closeApplyY + closeApplyH) {
            closeFilterModal()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Left panel category selection
        val sideX = modalX + 5
        val sideY = modalY + 24
        val sideW = 96
        val sideH = modalH - 48
        val categories = FilterCategory.values()
        val catH = sideH / categories.size
        if (mouseX >= sideX && mouseX <= sideX + sideW && mouseY >= sideY && mouseY <= sideY + sideH) {
            // The row index is derived from the click's y and clamped, so a click in the taller
            // last row still selects the last category.
            val idx = ((mouseY - sideY) / catH).toInt().coerceIn(0, categories.size - 1)
            activeFilterCategory = categories[idx]
            updateFilterModalWidgetVisibility()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
            return
        }

        // Right panel content click handlers
        val paneX = sideX + sideW + 6
        val paneY = modalY + 24
        val paneW = modalX + modalW - paneX - 5
        val paneH = sideH

        // Any click inside the workspace returns after its category handler, even if it hit
        // nothing.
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
                            // Clicking a type toggles its id in the selected set.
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
                            filterState.selectedRarity = opt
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
                        filterState.selectedBiome = CobblemonBiomeFilter.ALL
                        applyFilters()
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
                        return
                    }

                    if (::biomeSearchBox.isInitialized && biomeSearchBox.value.isNotEmpty()) {
                        // The search clear hit area is a little larger than the drawn glyph, 4 px
                        // on each side, and is tested only while the box holds text.
                        val clearSearchX = paneX + paneW - 18
                        val clearSearchY = paneY + 24
                        if (mouseX >= clearSearchX - 4 && mouseX <= clearSearchX + 10 && mouseY >= clearSearchY - 4 && mouseY <= clearSearchY + 12) {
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
                            // The box gets focus and the click is forwarded, so the caret lands
                            // where the user clicked. A click elsewhere removes focus, so typing
                            // no longer goes to it.
                            biomeSearchBox.isFocused = true
                            biomeSearchBox.mouseClicked(mouseX, mouseY, 0)
                            return
                        } else {
                            biomeSearchBox.isFocused = false
                        }
                    }

                    // Biomes matching the search query by name, id or tag keyword
                    val query = if (::biomeSearchBox.isInitialized) normalizeText(biomeSearchBox.value) else ""
                    // The same filter as renderBiomeFilterPane, so click indexes line up with the
                    // drawn rows.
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

                    // When the list scrolls, the rightmost 12 px of the pane start a scrollbar
                    // drag instead of selecting a row.
                    val usableW = if (biomeMaxScroll > 0.0) paneW - 18 else paneW - 12
                    if (biomeMaxScroll > 0.0 && mouseX >= paneX + paneW - 12 && mouseX <= paneX + paneW) {
                        isDraggingBiomeScrollbar = true
                        dragStartBiomeMouseY = mouseY
                        dragStartBiomeScroll = biomeScrollOffset
                        return
                    }

                    // The row under the click is found with the current scroll offset. Rows
                    // scrolled out of view are skipped, so a click in the list's padding selects
                    // nothing.
                    if (mouseY >= listY && mouseY <= listY + listH) {
                        filteredBiomes.forEachIndexed { idx, opt ->
                            val by = listY + idx * (rowH + 2) - biomeScrollOffset.toInt()
                            if (by + rowH < listY || by > listY + listH) return@forEachIndexed // row scrolled out of view
                            if (mouseX >= paneX + 6 && mouseX <= paneX + 6 + usableW && mouseY >= by && mouseY <= by + rowH) {
                                filterState.selectedBiome = opt
                                applyFilters()
                                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                                return
                            }
                        }
                    }
                }
                FilterCategory.GEN -> {
                    val gens = GenerationFilter.values()
                    val colW = (paneW - 18) / 2
                    val rowH = 21
                    val startY = paneY + 18
                    gens.forEachIndexed { idx, gen ->
                        val col = idx % 2
                        val row = idx / 2
                        val gx = paneX + 6 + col * (colW + 4)
                        val gy = startY + row * (rowH + 2)
                        if (mouseX >= gx && mouseX <= gx + colW && mouseY >= gy && mouseY <= gy + rowH) {
                            filterState.selectedGen = gen
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                }
                FilterCategory.STATUS -> {
                    val statuses = StatusFilter.values()
                    val sColW = (paneW - 20) / 4
                    val sRowH = 20
                    val sY = paneY + 18
                    statuses.forEachIndexed { idx, st ->
                        val sx = paneX + 6 + idx * (sColW + 3)
                        if (mouseX >= sx && mouseX <= sx + sColW && mouseY >= sY && mouseY <= sY + sRowH) {
                            filterState.selectedStatus = st
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                    val evoSectionY = paneY + 46
                    val evos = EvolutionFilter.values()
                    val eRowH = 18
                    val eStartY = evoSectionY + 12
                    evos.forEachIndexed { idx, evo ->
                        val ey = eStartY + idx * (eRowH + 2)
                        if (mouseX >= paneX + 6 && mouseX <= paneX + paneW - 6 && mouseY >= ey && mouseY <= ey + eRowH) {
                            filterState.selectedEvolution = evo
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
                            filterState.selectedSort = sort
                            applyFilters()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                            return
                        }
                    }
                }
            }
            // The click has already been consumed by the pane, so the outside-click test below is
            // not reached.
            return
        }

        // Click outside modal -> close it
        if (mouseX < modalX || mouseX > modalX + modalW || mouseY < modalY || mouseY > modalY + modalH) {
            // A click outside the modal closes it, and the filters stay as they were set.
            closeFilterModal()
        }
    }

    // ─── Tracker Modal ───────────────────────────────────────

    private fun getTrackerModalBounds(): IntArray {
        // A fixed 350×295 box, centered and not shrunk on small screens.
        val modalW = 350
        val modalH = 295
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        return intArrayOf(modalX, modalY, modalW, modalH)
    }
    /**
     * Disables the main search box so typing does not reach it while the modal is open, and starts
     * the watchlist at the top.
     */
    fun openTrackerModal() { isTrackerModalOpen = true; searchBox.active = false; trackerWatchlistScrollOffset = 0.0 }
    /**
     * Re-enables the search box and refreshes the header tracker button, since the mode may have
     * changed inside the modal.
     */
    fun closeTrackerModal() { isTrackerModalOpen = false; searchBox.active = true; updateTrackerButton() }

    /**
     * Draws the tracker modal: mode status and radar counts, mode buttons for all uncaught,
     * single, evolution line, goals and stop, six advanced filter toggles, and the scrollable
     * custom watchlist.
     */
    private fun renderTrackerModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isTrackerModalOpen) {
            return
        }
        guiGraphics.flush()
        val poseStack = guiGraphics.pose()
        poseStack.pushPose()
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

        val currentMode = PokemonTrackingManager.currentMode
        // A summary for each tracking mode. SINGLE and EVOLUTION_LINE show "Inconnu" when their
        // species is null.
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
                "§6Objectifs d'expéd. §7(${GoalService.getActiveGoals().size} actifs)"
            }
        }
        guiGraphics.drawString(this.font, "Mode actif : $modeText", modalX + 12, statusBarY + 4, -1, false)

        // Goals targets button, shown only in GOALS mode
        if (currentMode == TrackingMode.GOALS) {
            // The goals button appears only in GOALS mode, and the click handler checks the same
            // mode before testing it.
            val goalsBtnW = 68
            val goalsBtnH = 14
            val goalsBtnX = modalX + modalW - 8 - goalsBtnW - 4
            val goalsBtnY = statusBarY + 4
            val isGoalsHovered = mouseX >= goalsBtnX && mouseX <= goalsBtnX + goalsBtnW &&
                    mouseY >= goalsBtnY && mouseY <= goalsBtnY + goalsBtnH
            val goalsBg = if (isGoalsHovered) 0xFFD35400.toInt() else 0xFFE67E22.toInt()
            guiGraphics.fill(goalsBtnX, goalsBtnY, goalsBtnX + goalsBtnW, goalsBtnY + goalsBtnH, goalsBg)
            guiGraphics.drawCenteredString(this.font, "🔍 Cibles", goalsBtnX + goalsBtnW / 2, goalsBtnY + 3, -1)
        }

        // Radar counts are read from PokemonRadarService; a shiny count above zero switches to the
        // shiny wording.
        val detCount = PokemonRadarService.detectedCount
        val shinyCount = PokemonRadarService.shinyNearbyCount
        val radarStatusText = if (shinyCount > 0) {
            "§6★ $shinyCount Shiny§r | §a$detCount cible(s) à portée (160m)"
        } else if (detCount > 0) {
            "§a$detCount cible(s) à portée du radar (160m)"
        } else {
            "§7Aucun spécimen traqué à portée"
        }
        guiGraphics.drawString(this.font, radarStatusText, modalX + 12, statusBarY + 13, 0xFFBBBBBB.toInt(), false)

        val curSp = selectedTracked?.species
        val curSpName = curSp?.translatedName?.string ?: "ce Pokémon"
        
        // Shared button dimensions
        val btnRow1Y = modalY + 52
        // Three button rows, 20 px apart: the full-width all-uncaught button, then two half-width
        // pairs.
        val btnRow2Y = modalY + 72
        val fullW = modalW - 16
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
        // Single mode counts as active only when its target is the species selected now, so the
        // button shows which action a click takes.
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
        // The species name is cut to fit the half button, leaving room for the icon.
        val shortSpName = font.plainSubstrByWidth(curSpName, halfW - 24)
        val b2Text = if (isSingleActive) "✔ $shortSpName" else "🎯 $shortSpName"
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
        val b3Text = if (isLineActive) "✔ Lignée ($shortSpName)" else "🧬 Lignée ($shortSpName)"
        guiGraphics.drawCenteredString(this.font, b3Text, b3X + halfW / 2, btnRow2Y + 4, -1)

        val btnRow3Y = modalY + 92
        val activeGoalsCount = GoalService.getActiveGoals().size
        
        // ROW 3: GOALS Mode & CLEAR / TURN OFF
        // GOALS Mode Button
        val isGoalsActive = currentMode == TrackingMode.GOALS || currentMode == TrackingMode.CUSTOM_LIST
        // The left button on the third row is highlighted for both GOALS and CUSTOM_LIST, and
        // clicking it while either is active stops tracking.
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

        // The advanced filter object is shared with the tracking manager; the click handler
        // changes it in place and saves the config.
        val activeFilter = PokemonTrackingManager.advancedFilter
        val col1X = modalX + 8
        // Columns at +8, +120 and +232 from the modal's left edge; the click handler computes the
        // same positions from 108 px columns with 4 px gaps.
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
            // Only 0, 1, 3 and 6 are expected; any other value shows the same text as 0.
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
        // The reset button looks disabled when no filter is set, and a click then does nothing.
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
        // The list heading shows the size of the custom watchlist, whatever the current tracking
        // mode.
        guiGraphics.fill(modalX + 8, listSectionY, modalX + modalW - 8, listSectionY + 1, -0xD7D2C4)
        guiGraphics.drawString(this.font, "§e§lMA LISTE DE TRACKING§r §7(${PokemonTrackingManager.customWatchlist.size})§r", modalX + 10, listSectionY + 5, -1, false)

        // Clear All & Toggle in Watchlist Button
        val inList = curSp != null && PokemonTrackingManager.isInWatchlist(curSp)
        // The toggle acts on the species selected in the Pokédex, with the name shortened to fit.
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
        val toggleText = if (inList) "− Retirer $shortSpName" else "+ Ajouter $shortSpName"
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
        // The list box fills the rest of the modal: 295 − 185 − 8 = 102 px tall.
        val listBoxH = modalH - (listSectionY + 19 - modalY) - 8
        val listBoxX = modalX + 8
        val listBoxY = listSectionY + 19
        
        guiGraphics.fill(listBoxX, listBoxY, listBoxX + listBoxW, listBoxY + listBoxH, -0xF2F0EA)
        guiGraphics.fill(listBoxX, listBoxY, listBoxX + listBoxW, listBoxY + 1, -0xE0DBCE)
        guiGraphics.fill(listBoxX, listBoxY + listBoxH - 1, listBoxX + listBoxW, listBoxY + listBoxH, -0xE0DBCE)
        guiGraphics.fill(listBoxX, listBoxY, listBoxX + 1, listBoxY + listBoxH, -0xE0DBCE)
        guiGraphics.fill(listBoxX + listBoxW - 1, listBoxY, listBoxX + listBoxW, listBoxY + listBoxH, -0xE0DBCE)

        // A snapshot of the watchlist is taken once and used for the whole draw.
        val customWatchlistList = PokemonTrackingManager.customWatchlist.toList()
        if (customWatchlistList.isEmpty()) {
            val msg1 = "§7Votre liste de tracking est actuellement vide."
            val msg2 = "§8Cliquez sur \"+ Ajouter\" ou sur l'étoile ⭐ pour y inscrire un Pokémon."
            guiGraphics.drawCenteredString(this.font, msg1, listBoxX + listBoxW / 2, listBoxY + listBoxH / 2 - 8, 0xFF888888.toInt())
            guiGraphics.drawCenteredString(this.font, msg2, listBoxX + listBoxW / 2, listBoxY + listBoxH / 2 + 3, 0xFF666666.toInt())
        } else {
            val rowHeight = 19
            val totalListH = customWatchlistList.size * rowHeight
            // Example: 8 entries are 152 px, so with a 102 px box the limit is 50.
            trackerWatchlistMaxScroll = max(0.0, (totalListH - listBoxH).toDouble())
            
            guiGraphics.enableScissor(listBoxX + 1, listBoxY + 1, listBoxX + listBoxW - 1, listBoxY + listBoxH - 1)
            val renderListY = listBoxY + 2 - trackerWatchlistScrollOffset.toInt()
            
            customWatchlistList.forEachIndexed { idx, sp ->
                val rowY = renderListY + idx * rowHeight
                // Skip items outside the visible viewport boundaries
                if (rowY + rowHeight < listBoxY || rowY > listBoxY + listBoxH) return@forEachIndexed
                
                val isRowHovered = mouseX >= listBoxX + 2 && mouseX <= listBoxX + listBoxW - 20 &&
                        mouseY >= rowY && mouseY <= rowY + rowHeight - 1
                // Rows alternate between two background shades, with a lighter shade under the
                // mouse.
                val rowBg = if (isRowHovered) 0xFF1B202D.toInt() else (if (idx % 2 == 0) 0xFF131722.toInt() else 0xFF0F121C.toInt())
                
                guiGraphics.fill(listBoxX + 2, rowY, listBoxX + listBoxW - 2, rowY + rowHeight - 1, rowBg)
                
                // Item stack icon
                val iconStack = getItemStack(sp, sp.standardForm)
                if (!iconStack.isEmpty) {
                    guiGraphics.renderItem(iconStack, listBoxX + 4, rowY + 1)
                }
                
                // Pokedex ID + Name
                val dexNum = "#%04d".format(sp.nationalPokedexNumber)
                val rowText = "§6$dexNum§r §f${sp.translatedName.string}§r"
                guiGraphics.drawString(this.font, rowText, listBoxX + 24, rowY + 5, -1, false)
                
                // Remove button "✕", highlighted on hover
                val removeBtnX = listBoxX + listBoxW - 16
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
                // Thumb height is box² / content, at least 10 px.
                val scrollBarH = max(10, (listBoxH * listBoxH) / totalListH)
                val scrollBarY = listBoxY + ((listBoxH - scrollBarH) * (trackerWatchlistScrollOffset / trackerWatchlistMaxScroll)).toInt()
                guiGraphics.fill(scrollBarX, listBoxY, scrollBarX + scrollBarW, listBoxY + listBoxH, -0xE7E3D8)
                guiGraphics.fill(scrollBarX, scrollBarY, scrollBarX + scrollBarW, scrollBarY + scrollBarH, -0xAB5F01)
            }
        }

        poseStack.popPose()
    }

    /**
     * Repeats renderTrackerModal's geometry. Checked in order: close, expeditions, goals list,
     * outside click, mode buttons, filter toggles, watchlist toggle, clear, then the list rows.
     */
    private fun handleTrackerModalClick(mouseX: Double, mouseY: Double) {
        val (modalX, modalY, modalW, modalH) = getTrackerModalBounds()

        // 1. Bouton Fermer (Croix)
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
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
            // The goals button exists only in GOALS mode, so the test runs only then, and it opens
            // the target details modal over this one.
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
            // Only the close and expedition buttons above can act outside the modal bounds, since
            // this check comes after them.
            closeTrackerModal()
            return
        }

        // A null species makes the single, line and watchlist buttons do nothing, though the click
        // is still consumed.
        val curSp       = selectedTracked?.species

        val fullW       = modalW - 16
        val halfW       = (fullW - 4) / 2
        val pad         = 8

        // ── Row 1 : All Uncaught
        val btnRow1Y = modalY + 52
        if (mouseX >= modalX + pad && mouseX <= modalX + pad + fullW && mouseY >= btnRow1Y && mouseY <= btnRow1Y + 16) {
            // The first row toggles: a click while all uncaught are tracked stops tracking,
            // otherwise it starts.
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
            if (curSp != null) {
                // Clicking the same single target again stops tracking; another species replaces
                // the target, together with the selected form.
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
            if (PT.currentMode == TrackingMode.GOALS || PT.currentMode == TrackingMode.CUSTOM_LIST) {
                PT.stopTracking()
            } else {
                // With active goals the button tracks goals; without any it falls back to the
                // custom watchlist.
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
        // Filter changes write into the manager's object and call saveConfig, so they persist.
        val advFilter = PT.advancedFilter

        // Row 1
        val row1Y = filterSectionY + 16
        val colW = 108
        val col1X = modalX + pad
        // These positions come out at +120 and +232 from the modal's left edge, the same as in
        // renderTrackerModal.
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
            // The IV requirement cycles 0 → 1 → 3 → 6 → 0, and any other value goes back to 0.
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
            // The size filter advances through its own next() order.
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
            // Reset saves only when a filter was active; otherwise the click is consumed silently.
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
        // Adds or removes the selected species from the custom watchlist.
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
            // The clear button sits 44 px left of the toggle and is 40 px wide, as drawn, and it
            // exists only when the list is not empty.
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
        val boxH = modalH - (boxY - modalY) - pad

        // Any click inside the box is consumed. A row click either removes the species (the
        // right-hand ✕ area) or selects it in the Pokédex.
        if (mouseX >= boxX && mouseX <= boxX + boxW && mouseY >= boxY && mouseY <= boxY + boxH) {
            val list = PT.customWatchlist.toList()
            val rowH = 19
            val startY = boxY + 2 - trackerWatchlistScrollOffset.toInt()
            for ((idx, spInList) in list.withIndex()) {
                val rowY = startY + idx * rowH
                // Rows are found with the current scroll offset, the same offset the draw used.
                if (mouseY >= rowY && mouseY <= rowY + rowH - 1) {
                    val delX = boxX + boxW - 16
                    // The remove hit area is wider than the ✕ glyph, from 4 px left of it to 12 px
                    // right.
                    if (mouseX >= delX - 4 && mouseX <= delX + 12) {
                        // Suppression
                        PT.removeFromWatchlist(spInList)
                        updateTrackerButton()
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f))
                    } else {
                        // Sélection du Pokémon
                        val tracked = allTracked.find { PT.isSameSpecies(it.species, spInList) }
                        // Selection changes only when the species exists in allTracked, and then
                        // shows its standard form.
                        if (tracked != null) {
                            selectedTracked = tracked
                            selectedForm = spInList.getStandardForm()
                            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f))
                        }
                    }
                    return
                }
            }
            return
        }
    }

    /**
     * Closes the tracker modal and computes the suggestions and the goal plan off the client
     * thread, on the common ForkJoin pool. thenAcceptAsync runs the result on the Minecraft
     * executor, so the fields are updated on the client thread.
     */
    fun openExpeditionModal() {
        isExpeditionModalOpen = true
        isTrackerModalOpen   = false
        searchBox.active     = false
        isExpeditionLoading  = true
        expeditionScrollOffset = 0.0

        CompletableFuture.supplyAsync {
            val suggestions = ExpeditionSuggestionEngine.generateSuggestions()
            val plan        = ExpeditionPlannerService.planForActiveGoals()
            suggestions to plan
        }.thenAcceptAsync({ (suggestions, plan) ->
            // The plan may be null.
            expeditionSuggestions = suggestions
            // The suggestions, the plan and the loading flag are all set in the same callback, so
            // the modal switches from loading to results in one frame.
            expeditionActivePlan  = plan
            isExpeditionLoading = false
        }, Minecraft.getInstance())
    }

    /**
     * Only re-enables the search box; fields from the last computation are kept until the next
     * opening replaces them.
     */
    fun closeExpeditionModal() {
        isExpeditionModalOpen = false
        searchBox.active      = true
    }

    /**
     * At most 580×320, keeping a 10 px margin, centered.
     */
    private fun getExpeditionModalBounds(): IntArray {
        val modalW = minOf(580, width - 20)
        val modalH = minOf(320, height - 20)
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        return intArrayOf(modalX, modalY, modalW, modalH)
    }

    /**
     * Draws the expedition modal: a loading message while computing, an empty message when there
     * are no suggestions, or up to five clipped suggestion cards with a scrollbar.
     */
    private fun renderExpeditionModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isExpeditionModalOpen) return

        val poseStack = guiGraphics.pose()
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
        val isCloseHov = mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14
        guiGraphics.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, if (isCloseHov) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt(), false)

        val viewportTop = my + 28
        // The viewport starts 28 px below the modal top and takes the rest of the height minus 6.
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
            // Each card takes 66 px, 60 plus a 6 px gap. Example: 5 cards give 330 px.
            val contentH = expeditionSuggestions.size * (itemH + gap)
            expeditionMaxScroll = Math.max(0.0, (contentH - viewportHeight).toDouble())

            guiGraphics.enableScissor(mx + 6, viewportTop, mx + mw - 6, viewportTop + viewportHeight)

            // Only the first five suggestions are drawn, and only those overlapping the viewport.
            for ((index, sug) in expeditionSuggestions.take(5).withIndex()) {
                val cardY = (viewportTop + index * (itemH + gap) - expeditionScrollOffset).toInt()
                if (cardY + itemH >= viewportTop && cardY <= viewportTop + viewportHeight) {
                    drawExpeditionSuggestionCard(guiGraphics, mx + 8, cardY, mw - 16, itemH, sug, mouseX, mouseY)
                }
            }
            guiGraphics.disableScissor()

            if (expeditionMaxScroll > 0) {
                val scrollbarW = 4
                val scrollbarX = mx + mw - scrollbarW - 3
                // Thumb height is at least 20 px and proportional to viewport / content.
                val thumbH = Math.max(20, (viewportHeight * (viewportHeight.toDouble() / contentH)).toInt())
                val thumbY = viewportTop + ((viewportHeight - thumbH) * (expeditionScrollOffset / expeditionMaxScroll)).toInt()

                guiGraphics.fill(scrollbarX, viewportTop, scrollbarX + scrollbarW, viewportTop + viewportHeight, 0xFF1B2030.toInt())
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + scrollbarW, thumbY + thumbH, 0xFFF39C12.toInt())
            }
        }

        poseStack.popPose()
    }

    /**
     * Draws one suggestion: title with an active-now flag, a score badge, zone and coordinates, up
     * to five target names, the description, and the Partir, Repère and Cibles buttons.
     * handleExpeditionModalClick repeats the button positions.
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
        // The score badge sits 156 px left of the card's right edge, which clears the button
        // column.
        val scoreX = x + w - scoreW - 156
        guiGraphics.fill(scoreX, y + 4, scoreX + scoreW, y + 16, 0xFF2E220D.toInt())
        guiGraphics.fill(scoreX, y + 4, scoreX + scoreW, y + 5, 0xFFD35400.toInt())
        guiGraphics.drawString(font, "§e§l$scoreStr§r", scoreX + 4, y + 6, 0xFFFFAA00.toInt(), false)

        // Distance is shown only when positive; subterranean zones also show the Y coordinate and
        // a pick icon.
        val distStr = if (zone.distanceToPlayer > 0) " (${zone.distanceToPlayer.toInt()}m)" else ""
        val coordsStr = if (zone.isSubterranean) "[${zone.centerPos.x}, Y=${zone.centerPos.y}, ${zone.centerPos.z}] §6⛏" else "[${zone.centerPos.x}, ${zone.centerPos.z}]"
        guiGraphics.drawString(font, "§b📍 Région : §f${zone.name} §7• Coord: $coordsStr§e$distStr", x + 8, y + 18, 0xFFE0E0E0.toInt(), false)

        // At most five target names are joined, followed by "+N" for the rest.
        val shortTargets = suggestion.targets.take(5).joinToString(", ") { PokemonTrackerService.getSpeciesTranslatedName(it.speciesId) }
        val moreTargets = if (suggestion.targets.size > 5) " +${suggestion.targets.size - 5}" else ""
        guiGraphics.drawString(font, "§d🎯 Cibles (${suggestion.targets.size}) : §f$shortTargets$moreTargets", x + 8, y + 31, 0xFFFFFFFF.toInt(), false)

        val desc = suggestion.description
        guiGraphics.drawString(font, "§8ℹ $desc", x + 8, y + 45, 0xFFAAAAAA.toInt(), false)

        val btnW = 84
        val btnH = 18
        // The buttons are anchored to the card's right edge: Partir at the top, Repère and Cibles
        // side by side below it.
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
     * Checked in order: close, outside click, then each visible card's three buttons. Card clicks
     * are ignored while loading or when there are no suggestions.
     */
    private fun handleExpeditionModalClick(mouseX: Double, mouseY: Double) {
        val bounds = getExpeditionModalBounds()
        val mx = bounds[0]
        val my = bounds[1]
        val mw = bounds[2]
        val mh = bounds[3]

        val closeBtnX = mx + mw - 18
        val closeBtnY = my + 4
        if (mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14) {
            closeExpeditionModal()
            return
        }

        if (mouseX < mx || mouseX > mx + mw || mouseY < my || mouseY > my + mh) {
            closeExpeditionModal()
            return
        }

        if (isExpeditionLoading || expeditionSuggestions.isEmpty()) return

        val viewportTop = my + 28
        val viewportHeight = mh - 34
        val itemH = 60
        val gap = 6

        for ((index, sug) in expeditionSuggestions.take(5).withIndex()) {
            val cardY = (viewportTop + index * (itemH + gap) - expeditionScrollOffset).toInt()
            if (cardY + itemH >= viewportTop && cardY <= viewportTop + viewportHeight) {
                val btnW = 84
                val btnH = 18
                // The card spans mx + 8 to mx + mw − 8, so this is the same position
                // drawExpeditionSuggestionCard computes from its own x and w.
                val btnX = mx + 8 + (mw - 16) - btnW - 6
                val btnY = cardY + 7
                if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                    // Accepting a suggestion also shows its zone on the map overlay and closes the
                    // modal.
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
                    // Creates a waypoint for the zone and leaves the modal open.
                    ExpeditionMapOverlay.createZoneWaypoint(sug.primaryZone)
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
                    return
                }
                val detW = 60
                val detH = 16
                val detX = wptX - detW - 4
                val detY = cardY + 33
                if (mouseX >= detX && mouseX <= detX + detW && mouseY >= detY && mouseY <= detY + detH) {
                    // Opens the target details modal above this one; the expedition modal stays
                    // open beneath it.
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
     * Stores the content, resets the scroll and disables the main search box. It can open above
     * the tracker or expedition modal without closing it.
     */
    fun openTargetsDetailModal(title: String, subtitle: String, targets: List<PokemonTarget>) {
        targetsDetailTitle = title
        targetsDetailSubtitle = subtitle
        targetsDetailList = targets
        targetsDetailScrollOffset = 0.0
        isTargetsDetailModalOpen = true
        searchBox.active = false
    }

    /**
     * The search box comes back only if no other modal is still open beneath.
     */
    fun closeTargetsDetailModal() {
        isTargetsDetailModalOpen = false
        if (!isFilterModalOpen && !isTrackerModalOpen && !isExpeditionModalOpen) {
            searchBox.active = true
        }
    }

    /**
     * At most 420×280, keeping a 12 px margin, centered.
     */
    private fun getTargetsDetailModalBounds(): IntArray {
        val mw = Math.min(420, width - 24)
        val mh = Math.min(280, height - 24)
        val mx = (width - mw) / 2
        val my = (height - mh) / 2
        return intArrayOf(mx, my, mw, mh)
    }

    /**
     * Draws the target details modal: a header with title and subtitle, then a clipped two-column
     * grid of targets showing icon, Pokédex state, shininess, dex number and id path.
     */
    private fun renderTargetsDetailModal(g: GuiGraphics, mx: Int, my: Int) {
        if (!isTargetsDetailModalOpen) return

        // Full-screen overlay
        g.flush()
        g.pose().pushPose()
        // z 600 puts this modal above the others drawn at 400, which matters when it opens over
        // the tracker or expedition modal.
        g.pose().translate(0f, 0f, 600f)
        g.fill(0, 0, width, height, 0xD0050810.toInt())

        val (mx0, my0, mw, mh) = getTargetsDetailModalBounds()
        val mx1 = mx0 + mw
        val my1 = my0 + mh

        // 1. Background & Border
        g.fill(mx0, my0, mx1, my1, 0xFA121622.toInt())
        g.fill(mx0, my0, mx1, my0 + 1, 0xFF354464.toInt())
        g.fill(mx0, my1 - 1, mx1, my1, 0xFF354464.toInt())
        g.fill(mx0, my0, mx0 + 1, my1, 0xFF354464.toInt())
        g.fill(mx1 - 1, my0, mx1, my1, 0xFF354464.toInt())

        // 2. Header Area (Distinct background)
        val headerH = 26
        g.fill(mx0 + 1, my0 + 1, mx1 - 1, my0 + headerH, 0xFF192030.toInt())
        g.fill(mx0 + 1, my0 + headerH - 1, mx1 - 1, my0 + headerH, 0xFF2F3C55.toInt())

        g.drawString(font, "🔍 §6§l$targetsDetailTitle§r", mx0 + 8, my0 + 5, -1, false)
        g.drawString(font, "§7$targetsDetailSubtitle", mx0 + 8, my0 + 15, 0xFFAAAAAA.toInt(), false)

        // 3. Close Button
        val closeBtnX = mx1 - 18
        val closeBtnY = my0 + 4
        val closeHover = mx >= closeBtnX && mx <= closeBtnX + 14 && my >= closeBtnY && my <= closeBtnY + 14
        val closeColor = if (closeHover) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
        g.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeColor, false)

        // 4. Content Area with Scissor
        val contentPad = 8
        val contentX = mx0 + contentPad
        val contentY = my0 + headerH + 2
        val contentW = mw - contentPad * 2
        val contentH = mh - headerH - 8

        val cols = 2
        val colGap = 6
        val targetW = (contentW - colGap) / cols
        val targetH = 22
        val targetGap = 4

        // The row count is a ceiling division. Example: 7 targets in 2 columns give 4 rows, 4 × 26
        // = 104 px.
        val rows = (targetsDetailList.size + cols - 1) / cols
        val totalH = rows * (targetH + targetGap)
        targetsDetailMaxScroll = max(0.0, (totalH - contentH).toDouble())

        g.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH)

        for ((i, target) in targetsDetailList.withIndex()) {
            val col = i % cols
            val row = i / cols
            val tx = contentX + col * (targetW + colGap)
            val ty = (contentY + row * (targetH + targetGap) - targetsDetailScrollOffset).toInt()

            if (ty + targetH < contentY || ty > contentY + contentH) continue

            val isHovered = mx >= tx && mx <= tx + targetW && my >= ty && my <= ty + targetH
            val targetBg = if (isHovered) 0xFF222B3D.toInt() else 0xFF161B27.toInt()
            val targetBorder = if (isHovered) 0xFF4A658E.toInt() else 0xFF252D3F.toInt()

            g.fill(tx, ty, tx + targetW, ty + targetH, targetBg)
            g.fill(tx, ty, tx + targetW, ty + 1, targetBorder)
            g.fill(tx, ty + targetH - 1, tx + targetW, ty + targetH, targetBorder)
            g.fill(tx, ty, tx + 1, ty + targetH, targetBorder)
            g.fill(tx + targetW - 1, ty, tx + targetW, ty + targetH, targetBorder)

            // Pokemon Icon
            val species = PokemonSpecies.getByIdentifier(target.speciesId)
            // The species may be unknown; then no icon and no dex number are shown, but the name
            // and id path still are.
            val speciesName = PokemonTrackerService.getSpeciesTranslatedName(target.speciesId)
            if (species != null) {
                val itemStack = getItemStack(species, shiny = target.shiny)
                if (!itemStack.isEmpty) g.renderItem(itemStack, tx + 2, ty + 3)
            }

            // Content
            val trackedData = allTracked.find { it.species.resourceIdentifier == target.speciesId }
            // Pokédex state is looked up in allTracked by resource identifier, and a species that
            // is not tracked shows the undiscovered mark.
            val caught = trackedData?.isCaught ?: false
            val seen = trackedData?.isEncountered ?: false
            val statusEmoji = if (caught) "§a✔" else if (seen) "§e👁" else "§7✕"
            val shiny = if (target.shiny) "§e★ " else ""
            val nameStr = "$statusEmoji $shiny§f$speciesName"

            val numberStr = species?.let { "#%04d • ".format(it.nationalPokedexNumber) } ?: ""

            g.drawString(font, nameStr, tx + 22, ty + 3, -1, false)
            // Display both number and path
            g.drawString(font, "§8$numberStr${target.speciesId.path}", tx + 22, ty + 12, 0xFF888888.toInt(), false)
        }

        g.disableScissor()

        // Scroll indicator
        if (targetsDetailMaxScroll > 0) {
            val indW = 4
            val indX = mx1 - indW - 3
            val thumbH = max(20, (contentH * (contentH.toDouble() / totalH)).toInt())
            val thumbY = contentY + ((contentH - thumbH) * (targetsDetailScrollOffset / targetsDetailMaxScroll)).toInt()
            g.fill(indX, contentY, indX + indW, contentY + contentH, 0xFF1B2030.toInt())
            g.fill(indX, thumbY, indX + indW, thumbY + thumbH, 0xFF3498DB.toInt())
        }

        g.pose().popPose()
    }

    /**
     * Only the close button and outside clicks do anything; clicks on target entries are ignored.
     */
    private fun handleTargetsDetailModalClick(mx: Double, my: Double) {
        val (mx0, my0, mw, mh) = getTargetsDetailModalBounds()
        val mx1 = mx0 + mw
        val my1 = my0 + mh

        // Close button
        val closeBtnX = mx1 - 18
        val closeBtnY = my0 + 4
        if (mx >= closeBtnX && mx <= closeBtnX + 14 && my >= closeBtnY && my <= closeBtnY + 14) {
            closeTargetsDetailModal()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Close on outside click
        if (mx < mx0 || mx > mx1 || my < my0 || my > my1) {
            closeTargetsDetailModal()
            return
        }
    }

    /**
     * Left clicks only. Open modals get the click first, target details before the others; then
     * the header buttons, tab switches, tab-specific hit areas, the right scrollbar, clickable
     * species, the bottom buttons, the left scrollbar and finally the grid or goal list.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Other buttons go straight to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)

        // Handle modals first if open
        if (isTargetsDetailModalOpen) {
            // The target details modal comes first because it can sit above the tracker or
            // expedition modal.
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
                // The click is consumed even without a selection, so it never reaches the content
                // below.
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
                // The target button opens the tracker modal rather than changing tracking
                // directly.
                openTrackerModal()
                return true
            }
        }

        // Large preview in header opens the zoom modal
        topPreviewRect?.let { (px, py, pw, ph) ->
            if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
                // The preview opens the zoom modal on the form now shown.
                val formForPreview = selectedForm ?: selectedTracked?.species?.standardForm
                openZoomModal(formForPreview)
                return true
            }
        }

        // Check Tab Switches
        for (tab in RightPanelTab.values()) {
            // The tab switch resets the right panel scroll, because the new tab's content height
            // differs.
            val tr = getRightPanelTabRect(tab)
            val tx = tr[0]
            val ty = tr[1]
            val tw = tr[2]
            val th = tr[3]
            if (mouseX >= tx && mouseX <= tx + tw && mouseY >= ty && mouseY <= ty + th) {
                currentRightPanelTab = tab
                rightPanelScrollOffset = 0.0
                return true
            }
        }

        val rp = getRightPanelBounds()
        val rpX = rp[0]
        val rpY = rp[1]
        val rpW = rp[2]
        val rpH = rp[3]
        // Repeats the content area offsets from renderRightPanel: 107 px from the panel top down
        // to 26 px above its bottom.
        val contentStartY = rpY + 107
        val contentHeight = rpY + rpH - 26 - contentStartY
        val rightScrollbarX = rpX + rpW - 5
        
        // Modal Screen Buttons if in FORMS tab
        if (currentRightPanelTab == RightPanelTab.FORMS) {
            // These rectangles come from the last renderTabForms, so they are tested only while
            // FORMS is the active tab.
            zoomHeaderButtonRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    val form = selectedForm ?: selectedTracked?.species?.standardForm
                    openZoomModal(form)
                    return true
                }
            }

            shinyHeaderButtonRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    // Toggling the global shiny switch also clears every per-form override, so all
                    // forms then share the new state.
                    globalShinyForms = !globalShinyForms
                    individualShinyForms.clear()
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
                    return true
                }
            }

            // Mouse clicked toggles for zoom, select, shiny
            if (mouseX >= rpX && mouseX <= rpX + rpW && mouseY >= contentStartY && mouseY <= contentStartY + contentHeight) {
                // Zoom icons are tested first, then the card bodies, then the sprite columns. A
                // click is honoured only inside the content area, so rectangles scrolled behind
                // the header cannot be hit.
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
            // The monument badge cycles the structure tracking mode.
            monumentTrackerToggleRect?.let { (bx, by, bw, bh) ->
                if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                    StructureOverlayManager.cycleTrackingMode()
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    return true
                }
            }

            // Switching the spawn sub-category resets the scroll, since the two views differ in
            // height.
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
            // Starts a drag of the right scrollbar from this mouse y and offset.
            isDraggingRightScrollbar = true
            dragStartRightMouseY = mouseY
            dragStartRightScroll = rightPanelScrollOffset
            return true
        }

        // Right Panel Interactions
        if (currentRightPanelTab == RightPanelTab.EVOLUTIONS || currentRightPanelTab == RightPanelTab.SPAWNS) {
            // Clickable species rows exist on the EVOLUTIONS and SPAWNS tabs. A hit selects that
            // species and resets the form, shiny overrides, zoom form and scroll; an untracked
            // species is ignored.
            if (mouseX >= rpX && mouseX <= rpX + rpW && mouseY >= contentStartY && mouseY <= contentStartY + contentHeight) {
                for ((rect, clickedSp, _) in rightPanelClickablePokemon) {
                    val (rx, ry, rw, rh) = rect
                    if (mouseX >= rx && mouseX <= rx + rw && mouseY >= ry && mouseY <= ry + rh) {
                        val found = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, clickedSp) }
                        if (found != null) {
                            selectedTracked = found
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
        // (rpW − 16 − 4) / 2 gives the same 86 px as the (rpW − 20) / 2 used for drawing.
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
            // The map button shows the overlay for the selected species and form; it does not turn
            // an active overlay off.
            if (mouseX >= jmBtnX && mouseX <= jmBtnX + halfW) {
                selectedTracked?.let {
                    val form = selectedForm ?: it.species.standardForm
                    CobblemonOverlayManager.setOverlay(it.species, form)
                }
                return true
            }
        }

        // Left panel: scrollbar drag check
        val (leftX, topY, areaW, areaH) = getLeftAreaBounds()
        // The rightmost 8 px of the left area act as the scrollbar strip.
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

            // The same start y as the renderers: 4 px inside the area, shifted by the scroll
            // offset.
            val startY = topY + 4 - scrollOffset.toInt()

            if (currentTab == Tab.EVOLUTIONS) {
                // Example: a click 120 px below startY gives 120 / 50 = 2, the third goal. A click
                // in the 4 px gap under a card selects that card.
                val index = ((mouseY - startY) / (evoCardHeight + 4)).toInt()
                if (index in 0 until filteredGoals.size) {
                    val goal = filteredGoals[index]
                    selectedGoal = goal
                    selectedTracked = allTracked.find { PokemonTrackingManager.isSameSpecies(it.species, goal.targetSpecies) }
                    selectedForm = null
                    individualShinyForms.clear()
                    zoomModalForm = null
                    rightPanelScrollOffset = 0.0
                    return true
                }
            } else {
                val usableW = areaW - 14
                val cols = maxOf(1, usableW / (cardWidth + cardGap))

                // Example: a click 100 px right of leftX + 4 gives column 100 / 48 = 2; the row
                // works the same way with the 56 px step.
                val col = ((mouseX - (leftX + 4)) / (cardWidth + cardGap)).toInt()
                val row = ((mouseY - startY) / (cardHeight + cardGap)).toInt()
                if (col in 0 until cols && row >= 0) {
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

        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Each drag recomputes the offset from the total mouse travel since the press, scaled by
     * maxScroll / trackH and clamped. Example: a 130 px track with maxScroll 546 turns 13 px of
     * travel into 54.6 px of scroll.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (isFilterModalOpen && isDraggingBiomeScrollbar && biomeMaxScroll > 0) {
            val bounds = getFilterModalBounds()
            val mx = bounds[0]
            val my = bounds[1]
            val mw = bounds[2]
            val mh = bounds[3]
            val sideBarW = 96
            val contentX = mx + 5 + sideBarW + 6
            val contentY = my + 24
            // The biome list height here repeats renderBiomeFilterPane's list height, h − 44.
            val contentH = mh - 48
            val listH = contentH - 44
            val trackH = listH - 4
            val deltaY = mouseY - dragStartBiomeMouseY
            val scrollDelta = (deltaY / trackH) * biomeMaxScroll
            biomeScrollOffset = (dragStartBiomeScroll + scrollDelta).coerceIn(0.0, biomeMaxScroll)
            return true
        }

        if (isDraggingScrollbar && maxScroll > 0) {
            val bounds = getLeftAreaBounds()
            val startY = bounds[1]
            val areaHeight = bounds[3]
            // The left track is the area height minus 4, the same inset as renderScrollbar.
            val trackH = areaHeight - 4
            val deltaY = mouseY - dragStartMouseY
            val scrollDelta = (deltaY / trackH) * maxScroll
            scrollOffset = (dragStartScroll + scrollDelta).coerceIn(0.0, maxScroll)
            return true
        }
        if (isDraggingRightScrollbar && rightPanelMaxScroll > 0) {
            val bounds = getRightPanelBounds()
            val rps = bounds[1]
            val rph = bounds[3]
            // 89 + 18 = 107, the same content start as in renderRightPanel.
            val yOffset = rps + 89 + 18
            val contentHeight = rps + rph - 26 - yOffset
            val trackH = contentHeight - 4
            val deltaY = mouseY - dragStartRightMouseY
            val scrollDelta = (deltaY / trackH) * rightPanelMaxScroll
            rightPanelScrollOffset = (dragStartRightScroll + scrollDelta).coerceIn(0.0, rightPanelMaxScroll)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * All three drag flags are cleared on left release, whichever drag was active.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            isDraggingScrollbar = false
            isDraggingRightScrollbar = false
            isDraggingBiomeScrollbar = false
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * Open modals consume the wheel in the same priority as clicks. A positive scrollY means
     * scrolling up, so it is subtracted from the offset.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (isTargetsDetailModalOpen) {
            targetsDetailScrollOffset = (targetsDetailScrollOffset - scrollY * 20.0).coerceIn(0.0, targetsDetailMaxScroll)
            return true
        }

        if (isExpeditionModalOpen) {
            expeditionScrollOffset = (expeditionScrollOffset - scrollY * 20.0).coerceIn(0.0, expeditionMaxScroll)
            return true
        }

        if (isTrackerModalOpen) {
            trackerWatchlistScrollOffset = (trackerWatchlistScrollOffset - scrollY * 18.0).coerceIn(0.0, trackerWatchlistMaxScroll)
            return true
        }

        if (isFilterModalOpen) {
            if (activeFilterCategory == FilterCategory.BIOME && biomeMaxScroll > 0) {
                biomeScrollOffset = (biomeScrollOffset - scrollY * 20.0).coerceIn(0.0, biomeMaxScroll)
            }
            // The filter modal swallows the wheel even on other categories, so the grid behind it
            // does not move.
            return true // Block background scrolling
        }

        if (isZoomModalOpen) {
            val scrollUp = scrollY > 0
            // In the zoom modal the wheel cycles forms: up goes to the previous form and down to
            // the next.
            cycleZoomModalForm(if (scrollUp) -1 else 1)
            return true
        }
        val bounds = getRightPanelBounds()
        val rightPanelStart = bounds[0]
        val rps = bounds[1]
        val rightPanelWidth = bounds[2]
        val rph = bounds[3]
        // The panel's content area gets 20 px per notch and the left area below gets 24 px;
        // anything else falls back to the default handling.
        val yOffset = rps + 89 + 18
        val contentHeight = rps + rph - 26 - yOffset

        if (mouseX >= rightPanelStart && mouseX <= rightPanelStart + rightPanelWidth && mouseY >= yOffset && mouseY <= yOffset + contentHeight) {
            rightPanelScrollOffset = (rightPanelScrollOffset - scrollY * 20.0).coerceIn(0.0, rightPanelMaxScroll)
            return true
        }

        val leftBounds = getLeftAreaBounds()
        val lx = leftBounds[0]
        val ly = leftBounds[1]
        val lw = leftBounds[2]
        val lh = leftBounds[3]
        if (mouseX >= lx && mouseX <= lx + lw && mouseY >= ly && mouseY <= ly + lh) {
            scrollOffset = (scrollOffset - scrollY * 24.0).coerceIn(0.0, maxScroll)
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    /**
     * While the filter modal is open, characters reach only the biome search box, and only while
     * it has focus on the BIOME category. The other modals swallow every character.
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        if (isFilterModalOpen) {
            if (activeFilterCategory == FilterCategory.BIOME && ::biomeSearchBox.isInitialized) {
                if (biomeSearchBox.isFocused) {
                    if (biomeSearchBox.charTyped(codePoint, modifiers)) {
                        return true
                    }
                }
            }
            // Returning true here keeps characters from reaching the main search box behind the
            // modal.
            return true // Prevent background search box typing
        }
        if (isTrackerModalOpen || isExpeditionModalOpen || isTargetsDetailModalOpen || isZoomModalOpen) return true
        return super.charTyped(codePoint, modifiers)
    }

    /**
     * Escape closes the topmost modal, in the same priority as clicks, and every modal swallows
     * all other keys. The zoom modal also takes left and right arrows, and the biome search box
     * gets keys while focused.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (isTargetsDetailModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeTargetsDetailModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true
        }

        if (isExpeditionModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeExpeditionModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true
        }

        if (isTrackerModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeTrackerModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true
        }

        if (isFilterModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeFilterModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            if (activeFilterCategory == FilterCategory.BIOME && ::biomeSearchBox.isInitialized) {
                if (biomeSearchBox.isFocused) {
                    // Other keys go to the focused biome search box, so editing keys such as
                    // backspace work there.
                    if (biomeSearchBox.keyPressed(keyCode, scanCode, modifiers)) {
                        return true
                    }
                }
            }
            return true
        }

        if (isZoomModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                isZoomModalOpen = false
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            // The arrow keys cycle forms like the prev and next buttons.
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) {
                cycleZoomModalForm(-1)
                return true
            }
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) {
                cycleZoomModalForm(1)
                return true
            }
            return true
        }
        // With no modal open, Escape closes the screen.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            onClose(); return true
        }

        // Fermer si on appuie sur la touche configurée (seulement si la barre de recherche n'a pas le focus)
        if (!searchBox.isFocused && CobblemonKeyBindings.OPEN_POKEDEX_KEY.matches(keyCode, scanCode)) {
            onClose(); return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Returns false, so a single-player game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false
}
