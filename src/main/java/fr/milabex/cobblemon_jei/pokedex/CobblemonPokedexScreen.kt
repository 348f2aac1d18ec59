package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionPlan
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionSuggestion
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack

/**
 * parentScreen is optional; null means there is no screen recorded to go back to.
 */
class CobblemonPokedexScreen(private val parentScreen: Screen? = null) : Screen(Component.translatable("gui.cobblemon_jei.pokedex.title")) {

    // ==========================================
    // ENUMÉRATIONS ET ÉTATS
    // ==========================================

    enum class Tab(val labelKey: String) {
        ALL("gui.cobblemon_jei.pokedex.tab.all"),
        MISSING("gui.cobblemon_jei.pokedex.tab.missing"),
        EVOLUTIONS("gui.cobblemon_jei.pokedex.tab.evolutions")
    }

    private var currentTab = Tab.ALL
    private var onlyPcFeasibleEvolutions = false

    private var currentRightPanelTab = RightPanelTab.DESCRIPTION

    // ==========================================
    // ÉTAT ET RECTANGLES DE SOUS-CATÉGORIES DE SPAWNS (POKÉ SNACKS)
    // ==========================================
    enum class SpawnSubCategory(val label: String, val tooltip: String) {
        NATURAL("🌲 Naturel", "Zones et conditions d'apparition sauvage"),
        POKE_SNACK("🍪 Poké Snack", "Assaisonnements optimaux et recette pour attirer ce Pokémon")
    }
    private var currentSpawnCategory = SpawnSubCategory.NATURAL

    private var spawnCategoryNaturalBtnRect: IntArray? = null
    private var spawnCategorySnackBtnRect: IntArray? = null
    private var monumentTrackerToggleRect: IntArray? = null
    private var hoveredPokeSnackStack: ItemStack? = null

    // ==========================================
    // ÉTAT DU DÉFILEMENT DU PANNEAU DROIT (SCROLL)
    // ==========================================
    private var rightPanelScrollOffset: Double = 0.0
    private var rightPanelMaxScroll: Double = 0.0
    private var isDraggingRightScrollbar = false
    private var dragStartRightMouseY: Double = 0.0
    private var dragStartRightScroll: Double = 0.0

    // Rectangles cliquables des Pokémon affichés dans le panneau droit
    private val rightPanelClickablePokemon = mutableListOf<Triple<IntArray, Species, Boolean>>() // Triple(rect, species, shinyState)

    // ==========================================
    // COMPOSANTS ET ÉTATS DE L'INTERFACE (WIDGETS)
    // ==========================================
    private lateinit var searchBox: EditBox
    private lateinit var tabAllBtn: Button
    private lateinit var tabMissingBtn: Button
    private lateinit var tabEvolutionsBtn: Button
    private lateinit var togglePcEvolutionsBtn: Button

    private lateinit var trackerBtn: Button
    private lateinit var expeditionBtn: Button

    // ==========================================
    // ÉTATS DE LA MODALE DE SUIVI (watchlist)
    // ==========================================
    private var isTrackerModalOpen = false
    private var trackerWatchlistScrollOffset: Double = 0.0
    private var trackerWatchlistMaxScroll: Double = 0.0

    private var watchlistHeaderButtonRect: IntArray? = null

    private var trackHeaderButtonRect: IntArray? = null

    // ==========================================
    // ÉTATS ET RECTANGLES DE LA MODALE D'EXPÉDITION
    // ==========================================
    private var isExpeditionModalOpen = false
    private var isExpeditionLoading = false
    private var expeditionScrollOffset: Double = 0.0
    private var expeditionMaxScroll: Double = 0.0
    private var expeditionSuggestions = emptyList<ExpeditionSuggestion>()
    private var expeditionActivePlan: ExpeditionPlan? = null

    // ==========================================
    // ÉTATS ET RECTANGLES DE LA MODALE DÉTAILLÉE DES CIBLES
    // ==========================================
    private var isTargetsDetailModalOpen = false
    private var targetsDetailTitle = ""
    private var targetsDetailSubtitle = ""
    private var targetsDetailList = emptyList<PokemonTarget>()
    private var targetsDetailScrollOffset: Double = 0.0
    private var targetsDetailMaxScroll: Double = 0.0

    // ==========================================
    // ÉTATS ET RECTANGLES DU MENU DES FILTRES (ADVANCED FILTERS)
    // ==========================================
    private val filterState = PokedexFilterState()
    private var isFilterModalOpen = false
    private var activeFilterCategory = FilterCategory.TYPE
    private var biomeScrollOffset = 0.0
    private var biomeMaxScroll = 0.0
    private var isDraggingBiomeScrollbar = false
    private var dragStartBiomeMouseY = 0.0
    private var dragStartBiomeScroll = 0.0

    private lateinit var filterBtn: Button
    private lateinit var quickResetFilterBtn: Button
    private lateinit var biomeSearchBox: EditBox

    // ==========================================
    // LISTES FILTRÉES ET SÉLECTION
    // ==========================================
    private var allTracked: List<TrackedPokemon> = emptyList()
    private var filteredTracked: List<TrackedPokemon> = emptyList()
    private var selectedTracked: TrackedPokemon? = null

    // Caches des comptes par catégorie de filtre, calculés à la demande
    private var biomeCountsCache: Map<CobblemonBiomeFilter, PokedexFilterManager.FilterCount>? = null

    private var rarityCountsCache: Map<SpawnRarityFilter, PokedexFilterManager.FilterCount>? = null

    private var genCountsCache: Map<GenerationFilter, PokedexFilterManager.FilterCount>? = null

    // Infobulle de la modale active
    private var activeModalTooltip: List<Component>? = null

    /**
     * Clearing all three caches forces each count map to be recomputed on its next read.
     */
    private fun invalidateFilterCountsCache() {
        biomeCountsCache = null
        rarityCountsCache = null
        genCountsCache = null
    }

    /**
     * Counts are computed from allTracked on first request and reused. invalidateFilterCountsCache
     * must be called whenever allTracked changes, or the counts go stale.
     */
    private fun getBiomeCounts(): Map<CobblemonBiomeFilter, PokedexFilterManager.FilterCount> {
        return biomeCountsCache ?: PokedexFilterManager.computeBiomeCounts(allTracked).also { biomeCountsCache = it }
    }

    private fun getRarityCounts(): Map<SpawnRarityFilter, PokedexFilterManager.FilterCount> {
        return rarityCountsCache ?: PokedexFilterManager.computeRarityCounts(allTracked).also { rarityCountsCache = it }
    }

    private fun getGenCounts(): Map<GenerationFilter, PokedexFilterManager.FilterCount> {
        return genCountsCache ?: PokedexFilterManager.computeGenCounts(allTracked).also { genCountsCache = it }
    }

    // ==========================================
    // ONGLET ÉVOLUTIONS PC
    // ==========================================
    private var allGoals: List<EvolutionGoal> = emptyList()
    private var filteredGoals: List<EvolutionGoal> = emptyList()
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
    private var globalShinyForms = false
    /**
     * Keys are lowercased form names, so lookups and toggles must lowercase too or they will miss.
     */
    private val individualShinyForms = mutableSetOf<String>()

    // Boutons d'actions de l'en-tête
    private var shinyHeaderButtonRect: IntArray? = null
    private var zoomHeaderButtonRect: IntArray? = null // Bouton dédié pour ouvrir le zoom

    // Cartes interactives de l'architecture UI dynamique
    private val shinyCardButtonRects = mutableListOf<Pair<IntArray, FormData>>()
    private val zoomCardButtonRects = mutableListOf<Pair<IntArray, FormData>>()
    private val selectCardButtonRects = mutableListOf<Pair<IntArray, FormData>>()
    private var topPreviewRect: IntArray? = null

    // Forme survolée dans la galerie
    private var hoveredZoomCardForm: FormData? = null

    // ==========================================
    // ÉTAT ET SÉLECTION DE LA MODALE DE ZOOM
    // ==========================================
    private var isZoomModalOpen = false
    private var zoomModalForm: FormData? = null
    private var zoomModalShiny = false

    // ==========================================
    // ÉTAT DU DÉFILEMENT DE LA GALERIE
    // ==========================================
    private var scrollOffset: Double = 0.0
    private var maxScroll: Double = 0.0
    private var isDraggingScrollbar = false
    private var dragStartMouseY: Double = 0.0
    private var dragStartScroll: Double = 0.0

    private val cardWidth = 44
    private val cardHeight = 52
    private val cardGap = 4
    private val evoCardHeight = 46

    /**
     * individualShinyForms holds exceptions to globalShinyForms, so a form is shiny when exactly
     * one of the two applies. With the global flag on, a listed form shows normal; with it off, a
     * listed form shows shiny. A null form follows the global flag alone.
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
     * Flipping membership inverts this form's displayed state whatever the global flag is, because
     * the set only stores deviations from that flag.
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
     * The standard form always comes first, and later forms are skipped when their name matches
     * one already listed, ignoring case. The list therefore always holds at least one entry, and
     * its order is what cycleZoomModalForm steps through.
     */
    private fun getSpeciesForms(sp: Species): List<FormData> {
        val allForms = mutableListOf<FormData>()
        allForms.add(sp.standardForm)
        for (f in sp.forms) {
            if (f != sp.standardForm) {
                if (allForms.none { it.name.equals(f.name, ignoreCase = true) }) {
                    allForms.add(f)
                }
            }
        }
        return allForms
    }

    private fun getFormDisplayName(form: FormData, sp: Species): String {
        return PokemonTrackerService.getFormDisplayName(form, sp)
    }

    private fun getFormStatusInfo(
        sp: Species,
        form: FormData,
        isShiny: Boolean,
        currentTracked: TrackedPokemon?
    ): FormStatusInfo {
        val formRecord = try {
            val specRecord = CobblemonClient.clientPokedexData.speciesRecords[sp.resourceIdentifier]
            // Records are looked up by lowercase name, with a blank name tried as "normal", then
            // the raw lowercase name, then the "" record. Any exception while reading client
            // Pokédex data counts as no record, which shows as not discovered.
            specRecord?.getFormRecord(form.name.lowercase().ifBlank { "normal" })
                ?: specRecord?.getFormRecord(form.name.lowercase())
                ?: specRecord?.getFormRecord("")
        } catch (e: Throwable) {
            null
        }

        // Status priority: owned instances in the tracked data win over Pokédex knowledge, and
        // caught wins over seen. Only the first match is shown.
        return if (isShiny) {
            val ownedShinyCount = currentTracked?.ownedInstances?.count {
                it.pokemon.shiny && PokemonTrackerService.isFormMatch(it.pokemon, form, sp)
            } ?: 0
            // A shiny counts as caught only if the entry has seen the shiny state and its
            // knowledge is CAUGHT. Seeing a shiny alone downgrades to "seen".
            val isDexShinyCaught = formRecord?.let { it.hasSeenShinyState(true) && it.knowledge == PokedexEntryProgress.CAUGHT } == true
            val isDexShinySeen = formRecord?.hasSeenShinyState(true) == true

            when {
                ownedShinyCount > 0 -> FormStatusInfo("§6★ Possédé ($ownedShinyCount)§r", 0xFFF1C40F.toInt())
                isDexShinyCaught -> FormStatusInfo("§6★ Capturé Shiny§r", 0xFFF1C40F.toInt())
                isDexShinySeen -> FormStatusInfo("§e👁 Vu Shiny (Pokédex)§r", 0xFFE67E22.toInt())
                else -> FormStatusInfo("§c✕ Non découvert Shiny§r", 0xFFE74C3C.toInt())
            }
        } else {
            val ownedCount = currentTracked?.ownedInstances?.count {
                PokemonTrackerService.isFormMatch(it.pokemon, form, sp)
            } ?: 0
            val isDexCaught = formRecord?.knowledge == PokedexEntryProgress.CAUGHT
            // Only ENCOUNTERED counts here; CAUGHT is handled by the previous check, which runs
            // first in the when.
            val isDexSeen = formRecord?.knowledge == PokedexEntryProgress.ENCOUNTERED

            when {
                ownedCount > 0 -> FormStatusInfo("§a✔ Possédé ($ownedCount)§r", 0xFF2ECC71.toInt())
                isDexCaught -> FormStatusInfo("§a✔ Capturé§r", 0xFF2ECC71.toInt())
                isDexSeen -> FormStatusInfo("§6👁 Vu (Pokédex)§r", 0xFFE67E22.toInt())
                else -> FormStatusInfo("§c✕ Non découvert§r", 0xFFE74C3C.toInt())
            }
        }
    }

    private fun openZoomModal(form: FormData?) {
        val selectedTracked = selectedTracked ?: return
        val sp = selectedTracked.species ?: return
        // Form precedence: explicit argument, then the current selection, then the species'
        // standard form.
        val targetForm = form ?: selectedForm ?: sp.standardForm

        zoomModalForm = targetForm
        // The main panel's selection follows the zoomed form, so closing the modal leaves the last
        // viewed form selected.
        selectedForm = zoomModalForm
        zoomModalShiny = isFormShiny(zoomModalForm ?: sp.standardForm)
        isZoomModalOpen = true

        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f)
        )
    }

    private fun cycleZoomModalForm(direction: Int) {
        val selectedTracked = selectedTracked ?: return
        val sp = selectedTracked.species ?: return
        val allForms = getSpeciesForms(sp)
        if (allForms.isEmpty()) return
        val currentName = zoomModalForm?.name ?: sp.standardForm.name
        // A current name not found in the list (-1) falls back to the first form instead of
        // indexing out of range.
        val curIndex = allForms.indexOfFirst { it.name.equals(currentName, ignoreCase = true) }.coerceAtLeast(0)
        // Kotlin's % keeps the dividend's sign, so adding size before the second modulo wraps
        // negatives: index 0, direction -1, size 3 gives ((-1 % 3) + 3) % 3 = 2, the last form.
        val newIndex = ((curIndex + direction) % allForms.size + allForms.size) % allForms.size
        zoomModalForm = allForms[newIndex]
        // Cycling also moves the panel selection, the same as opening the zoom.
        selectedForm = zoomModalForm
        Minecraft.getInstance().soundManager.play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f)
        )
    }

    /**
     * Cached per species, form and shininess, so shiny and normal variants of one form are
     * separate entries. The form's aspects are copied before "shiny" is added, leaving the
     * FormData's own set unchanged.
     */
    private fun getItemStack(species: Species, form: FormData? = null, shiny: Boolean = false): ItemStack {
        val targetForm = form ?: species.standardForm
        val key = Triple(species, targetForm, shiny)
        return itemStackCache.getOrPut(key) {
            val aspects = targetForm.aspects.toMutableSet()
            if (shiny) aspects.add("shiny")
            PokemonItem.from(species, aspects)
        }
    }
}
