/*
 * Provides a paged, searchable list of Pokémon species over the JourneyMap fullscreen map, with a
 * detail panel on the right and buttons that set or clear a species overlay on the map. Each
 * init() pass first builds the dimension filters from spawn recipes and structure data, then
 * precomputes the set of species allowed by the active filter, and finally runs the text search.
 * The text search narrows that set into filteredSpecies, and both the renderer and the click
 * handler page through that list. The list's geometry (left edge, top 60, row height 22, width
 * 170, seven rows) appears in both render() and mouseClicked(), so the two must change together.
 * Closing goes back to the JourneyMap fullscreen screen rather than to the game.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import fr.milabex.cobblemon_jei.journeymap.structure.DynamicStructureRegistryService
import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager
import fr.milabex.cobblemon_jei.pokedex.CobblemonPokedexScreen
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe
import journeymap.api.v2.client.fullscreen.IFullscreen
import journeymap.api.v2.client.fullscreen.IThemeButton
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

/**
 * Écran personnalisé de recherche et visualisation des apparitions de Pokémon sur la carte interactive JourneyMap.
 */
class CobblemonJourneyMapSearchScreen(
    private val themeButton: IThemeButton?,
    private val fullscreen: IFullscreen?
) : Screen(Component.translatable("gui.cobblemon_jm.search.title")) {

    

    /**
     * Représente les filtres dimensionnels de la liste des Pokémon
     */
    sealed class DimensionFilter {
        /**
         * Short label shown on the filter button and in the page-info suffix; fullName is used
         * only in the filter button's tooltip.
         */
        abstract val shortName: String
        abstract val fullName: Component

        /**
         * The single no-restriction filter; recomputeDimensionCompatibleSpecies turns it into a
         * null compatible set, which means no dimension filtering.
         */
        data object All : DimensionFilter() {
            override val shortName = "Tous"
            override val fullName = Component.translatable("gui.cobblemon_jm.filter.all_dimensions")
        }

        /**
         * Being a data class, two Current filters for the same dimension key compare equal, so a
         * selection kept across init() calls is still found in a rebuilt filter list.
         */
        data class Current(val dimKey: ResourceKey<Level>) : DimensionFilter() {
            /**
             * Resolved once when the filter is constructed, through the companion's name mapping.
             */
            val readableName = getReadableDimensionName(dimKey)
            override val shortName = "Actuel"
            override val fullName = Component.translatable("gui.cobblemon_jm.filter.current_dimension", readableName)
        }

        /**
         * Equality covers both the key and the label; the label always comes from
         * getReadableDimensionName, so rebuilding a filter for the same dimension yields an equal
         * value.
         */
        data class Specific(val dimKey: ResourceKey<Level>, val label: String) : DimensionFilter() {
            override val shortName = label
            override val fullName = Component.literal(label)
        }
    }

    /**
     * Récupère un nom de dimension lisible depuis sa clé de ressource.
     */
    companion object {
        /**
         * Only the path of the key is used and the namespace is dropped, so dimensions from two
         * namespaces with the same path get the same name.
         */
        fun getReadableDimensionName(dimKey: ResourceKey<Level>): String {
            return when (dimKey.location().path.lowercase()) {
                "overworld" -> "Overworld"
                "the_nether", "nether" -> "Nether"
                "the_end", "end" -> "The End"
                "the_aether", "aether" -> "L'Aether"
                "undergarden" -> "Undergarden"
                "twilight_forest" -> "Twilight Forest"
                else -> {
                    // Fallback for unlisted paths: underscores become spaces and each word gets a
                    // capital first letter, e.g. "crystal_caves" becomes "Crystal Caves".
                    dimKey.location().path.replace("_", " ").split(" ").joinToString(" ") { word ->
                        word.replaceFirstChar { it.uppercase() }
                    }
                }
            }
        }
    }

    /**
     * Snapshot of the species registry taken when the screen is constructed; every search and
     * dimension check iterates this list.
     */
    private val allSpecies: List<Species> = PokemonSpecies.getSpecies().toList()
    /**
     * The list currently paged and shown, after the text and dimension filters; applyFilters
     * replaces it.
     */
    private var filteredSpecies: List<Species> = allSpecies

    // Espèce actuellement sélectionnée (initialisée depuis l'overlay actif si existant)
    private var selectedSpecies: Species? = CobblemonOverlayManager.getActiveSpecies()
        ?: allSpecies.firstOrNull()

    // Liste des filtres dimensionnels disponibles
    private var availableFilters: List<DimensionFilter> = emptyList()
    /**
     * Kept across init() calls, which the screen gets again on resize; initDimensionFilters
     * replaces it only when it no longer appears in the rebuilt list.
     */
    private var currentDimensionFilter: DimensionFilter = DimensionFilter.All

    // Set précalculé d'espèces compatibles avec le filtre courant (Null si "All")
    private var dimensionCompatibleSpecies: Set<Species>? = null

    // Cache des ItemStacks affichés pour chaque espèce
    private val itemStackCache: MutableMap<Species, ItemStack> = mutableMapOf()

    /**
     * Builds each species' icon stack once and memoizes it. A failure in construction is cached as
     * ItemStack.EMPTY, so the failing species is not retried and is drawn without an icon.
     */
    private fun getItemStack(species: Species): ItemStack =
        itemStackCache.getOrPut(species) {
            try {
                PokemonSpeciesIngredient(species, species.standardForm).itemStack
            } catch (e: Throwable) {
                ItemStack.EMPTY
            }
        }

    /**
     * Zero-based page index; applyFilters resets it to 0 and the pagination buttons keep it within
     * 0..maxPage.
     */
    private var currentPage = 0
    /**
     * Also sets the list height, the page-info line position and the detail panel height (7 × 22 +
     * 14 = 168 px).
     */
    private val itemsPerPage = 7

    // Composants GUI widgets
    private lateinit var searchBox: EditBox
    /**
     * lateinit because widgets exist only after init(); code that may run earlier checks
     * isInitialized first.
     */
    private lateinit var dimFilterBtn: Button
    private lateinit var monumentModeBtn: Button
    private lateinit var prevPageBtn: Button
    private lateinit var nextPageBtn: Button
    private lateinit var showOverlayBtn: Button
    private lateinit var clearOverlayBtn: Button

    /**
     * Filters have to be built before the filter button is created, because the button's label and
     * tooltip read currentDimensionFilter. applyFilters runs last, after every widget exists, so
     * the search box value is read and filteredSpecies matches the chosen filter.
     */
    override fun init() {
        val centerX = width / 2
        val startY = 32

        // 1. Déduction des filtres dimensionnels disponibles
        initDimensionFilters()

        // 2. Barre de recherche
        val searchWidth = 236
        val filterWidth = 120
        val gap = 4

        // The search box shares its left edge (centerX − 180) with the species list, and the
        // filter button is placed right after it using searchWidth + gap.
        searchBox = EditBox(font, centerX - 180, startY, searchWidth, 20, Component.literal(""))
        searchBox.setHint(Component.translatable("gui.cobblemon_jm.search.hint"))
        // Every keystroke refilters, which also resets the page to 0 and may change the selection.
        searchBox.setResponder { applyFilters() }
        addRenderableWidget(searchBox)

        // 3. Bouton de filtre de dimension (à droite de la barre de recherche)
        dimFilterBtn = Button.builder(getFilterButtonText()) {
            // Left click moves forward through the filters; mouseClicked handles right click to
            // move backward.
            cycleDimensionFilter(true)
        }.bounds(centerX - 180 + searchWidth + gap, startY, filterWidth, 20).build()
        updateFilterButtonTooltip()
        addRenderableWidget(dimFilterBtn)

        // 4. Pagination
        prevPageBtn = Button.builder(Component.translatable("gui.cobblemon_jm.search.prev")) {
            // Steps back one page and never goes below page 0.
            if (currentPage > 0) currentPage--
        }.bounds(centerX - 180, height - 34, 80, 20).build()
        addRenderableWidget(prevPageBtn)

        nextPageBtn = Button.builder(Component.translatable("gui.cobblemon_jm.search.next")) {
            // Integer division gives the last page index, e.g. 15 species → 14 / 7 = 2, so pages
            // 0..2. With an empty list, −1 / 7 truncates to 0.
            val maxPage = (filteredSpecies.size - 1) / itemsPerPage
            if (currentPage < maxPage) currentPage++
        }.bounds(centerX - 95, height - 34, 80, 20).build()
        addRenderableWidget(nextPageBtn)

        // 5. Boutons d'interaction sur la carte
        showOverlayBtn = Button.builder(Component.translatable("gui.cobblemon_jm.search.show_overlay")) {
            // Does nothing when no species is selected; render also disables this button in that
            // case.
            selectedSpecies?.let {
                CobblemonOverlayManager.setOverlay(it)
                // Met en évidence les structures associées à l'espèce
                StructureOverlayManager.highlightStructureForSpecies(it)
                // Runs after the overlay state has changed so the plugin's map button reflects it,
                // then returns to the map.
                CobblemonJourneyMapPlugin.updateButton()
                onClose()
            }
        }.bounds(centerX + 10, height - 34, 110, 20).build()
        addRenderableWidget(showOverlayBtn)

        clearOverlayBtn = Button.builder(Component.translatable("gui.cobblemon_jm.search.clear_overlay")) {
            CobblemonOverlayManager.clearOverlay()
            // Passing null to the structure highlighter clears it together with the spawn overlay.
            StructureOverlayManager.highlightStructureForSpecies(null)
            CobblemonJourneyMapPlugin.updateButton()
            onClose()
        }.bounds(centerX + 125, height - 34, 110, 20).build()
        addRenderableWidget(clearOverlayBtn)

        // Bouton Pokédex — ouvre le Pokédex in-game
        addRenderableWidget(
            Button.builder(Component.literal("📖 Pokédex")) {
                // Passes this screen to the Pokédex screen as its parent.
                minecraft?.setScreen(CobblemonPokedexScreen(this@CobblemonJourneyMapSearchScreen))
            }.bounds(width - 130, 8, 95, 20).build()
        )

        // Bouton de bascule du tracking des structures / monuments
        monumentModeBtn = Button.builder(Component.literal("")) {
            // Moves the structure tracking mode to its next value in StructureOverlayManager, then
            // refreshes this button's label and tooltip.
            StructureOverlayManager.cycleTrackingMode()
            updateMonumentButton()
        }.bounds(10, 8, 125, 20).build()
        // Called before the widget is added so the button never shows its empty initial label.
        updateMonumentButton()
        addRenderableWidget(monumentModeBtn)

        // Bouton de fermeture
        addRenderableWidget(
            Button.builder(Component.literal("✕")) { onClose() }
                .bounds(width - 30, 8, 22, 20).build()
        )

        // Applies the search (empty right after creation) and the current dimension set to fill
        // filteredSpecies.
        applyFilters()
    }

    /**
     * Met à jour le label et le tooltip du bouton de bascule de tracking.
     */
    private fun updateMonumentButton() {
        // Label and tooltip are built from the mode's icon, shortLabel and translationKey, so any
        // new mode needs all three.
        val mode = StructureOverlayManager.trackingMode
        monumentModeBtn.message = Component.literal("${mode.icon} ${mode.shortLabel}")

        val tooltipLines = mutableListOf<Component>()
        tooltipLines.add(Component.translatable("gui.cobblemon_jm.monuments.tracker_title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
        tooltipLines.add(Component.translatable("gui.cobblemon_jm.filter.active", Component.translatable(mode.translationKey)).withStyle(ChatFormatting.AQUA))
        tooltipLines.add(Component.empty())
        tooltipLines.add(Component.translatable("gui.cobblemon_jm.monuments.tooltip_cycle").withStyle(ChatFormatting.DARK_GRAY))
        // Each tooltip line is flattened to its plain string and the lines are joined with
        // newlines into one literal component.
        monumentModeBtn.setTooltip(Tooltip.create(Component.literal(tooltipLines.joinToString("\n") { it.string })))
    }

    /**
     * Prépare les options de filtre dimensionnelles dynamiquement selon le contenu réel du monde
     */
    private fun initDimensionFilters() {
        // Null when no level is loaded; in that case no Current filter is offered.
        val currentDim = minecraft?.level?.dimension()
        // Loaded once here and passed to every hasPokemonInDimension call in this pass.
        val allSpawnRecipes = PokemonSpawnDataLoader.loadSpawnRecipes()
        val filters = mutableListOf<DimensionFilter>()

        // 1. Dimension actuelle (si possède des recettes de spawn)
        if (currentDim != null && hasPokemonInDimension(currentDim, allSpawnRecipes)) {
            filters.add(DimensionFilter.Current(currentDim))
        }

        // 2. Monde Entier (ALL) — toujours disponible
        filters.add(DimensionFilter.All)

        // 3. Tri et déduplication des mondes spécifiques ayant des Pokémon qui y apparaissent
        val seen = mutableSetOf<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>>()

        // Commencer par les mondes de base standards pour un ordre cohérent et logique
        val candidateDims = mutableListOf(Level.OVERWORLD, Level.NETHER, Level.END)

        // Récupérer les autres mondes (modés / enregistrés sur le serveur ou client actuel)
        val registeredLevels = minecraft?.connection?.levels()?.toSet() ?: emptySet()
        // The three vanilla dimensions come first in fixed order; other dimensions known to the
        // client connection follow, sorted by their full id string so the order stays stable
        // between openings.
        val extraRegistered = registeredLevels
            .filter { it !in candidateDims }
            .sortedBy { it.location().toString() }
        candidateDims.addAll(extraRegistered)

        // Each candidate becomes a Specific filter only if hasPokemonInDimension finds spawns or
        // structures for it.
        for (dimKey in candidateDims) {
            if (dimKey in seen) continue
            seen.add(dimKey)

            // Vérifier si au moins UN Pokémon spawn ou est disponible dans cette dimension
            val hasSpawns = hasPokemonInDimension(dimKey, allSpawnRecipes)
            if (hasSpawns) {
                val cleanName = getReadableDimensionName(dimKey)
                filters.add(DimensionFilter.Specific(dimKey, cleanName))
            }
        }

        // Resulting order: optional Current, then All, then Specific entries (e.g.
        // [Current(overworld), All, Overworld, Nether]).
        this.availableFilters = filters

        // Revert to default filter if previous selection is no longer valid
        if (currentDimensionFilter !in availableFilters) {
            // Falls back to Current if it exists, otherwise All. Equality is by value, so a
            // previous Specific(nether, "Nether") selection survives a rebuild.
            currentDimensionFilter = availableFilters.find { it is DimensionFilter.Current }
                ?: availableFilters.find { it is DimensionFilter.All }
                ?: DimensionFilter.All
        }

        // Always recomputed, since spawn data or discovered structures may have changed since the
        // last pass.
        recomputeDimensionCompatibleSpecies()
    }

    /**
     * Vérifie de façon booléenne si une dimension abrite des Pokémon (spawns ou structures).
     */
    private fun hasPokemonInDimension(
        dimKey: ResourceKey<Level>,
        allSpawnRecipes: List<PokemonSpawnRecipe>
    ): Boolean {
        // Checks in order, stopping at the first hit: natural spawn recipes in the dimension, then
        // (Overworld only) any species with registered structures, then any structure already
        // discovered in that dimension.
        if (allSpawnRecipes.any { recipe ->
                recipe.isNaturalSpawn && isRecipeInDimension(recipe, dimKey)
            }) {
            return true
        }

        try {
            // Species linked to registered structures count toward the Overworld only;
            // recomputeDimensionCompatibleSpecies uses the same rule, so a listed filter and its
            // species set agree.
            if (dimKey == Level.OVERWORLD) {
                val hasStructures = allSpecies.any { species ->
                    DynamicStructureRegistryService.getStructuresForSpecies(species).isNotEmpty()
                }
                if (hasStructures) return true
            }

            val hasDiscoveredStructures = allSpecies.any { species ->
                StructureOverlayManager.getDiscoveredStructuresForSpecies(species).any { it.dimension == dimKey }
            }
            if (hasDiscoveredStructures) return true
        } catch (e: Throwable) {}
        return false
    }

    /**
     * Bascule de manière circulaire sur les filtres de dimension.
     */
    private fun cycleDimensionFilter(forward: Boolean) {
        // Wraps around both ways. indexOf returns −1 for an unknown filter, which goes forward to
        // index 0 and backward to the last entry. With 4 filters, backward from index 0 gives
        // index 3.
        if (availableFilters.isEmpty()) return

        val currentIndex = availableFilters.indexOf(currentDimensionFilter)
        val nextIndex = if (forward) {
            (currentIndex + 1) % availableFilters.size
        } else {
            if (currentIndex <= 0) availableFilters.size - 1 else currentIndex - 1
        }
        currentDimensionFilter = availableFilters[nextIndex]

        // The button text, tooltip, compatible set and filtered list must all be refreshed
        // together; skipping the recompute would leave applyFilters using the previous dimension's
        // set.
        dimFilterBtn.message = getFilterButtonText()
        updateFilterButtonTooltip()

        recomputeDimensionCompatibleSpecies()
        applyFilters()
    }

    private fun getFilterButtonText(): Component {
        return Component.literal("🌐 ${currentDimensionFilter.shortName}")
    }

    /**
     * Construit et définit l'info-bulle au survol du bouton de filtre dimensionnel.
     */
    private fun updateFilterButtonTooltip() {
        // Read again here to add the raw dimension id line when the Current filter is active.
        val currentDim = minecraft?.level?.dimension()
        val tooltipLines = mutableListOf<Component>()

        tooltipLines.add(Component.translatable("gui.cobblemon_jm.filter.dimension_title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
        tooltipLines.add(Component.translatable("gui.cobblemon_jm.filter.active", currentDimensionFilter.fullName).withStyle(ChatFormatting.AQUA))

        if (currentDimensionFilter is DimensionFilter.Current && currentDim != null) {
            val dimName = getReadableDimensionName(currentDim)
            tooltipLines.add(Component.literal("• ID : ${currentDim.location()} ($dimName)").withStyle(ChatFormatting.GRAY))
        }

        tooltipLines.add(Component.empty())
        tooltipLines.add(Component.translatable("gui.cobblemon_jm.filter.hint_cycle").withStyle(ChatFormatting.DARK_GRAY))

        val tooltipString = tooltipLines.joinToString("\n") { it.string }
        dimFilterBtn.setTooltip(Tooltip.create(Component.literal(tooltipString)))
    }

    /**
     * Génère la liste cache de toutes les espèces compatibles avec le filtre actif.
     */
    private fun recomputeDimensionCompatibleSpecies() {
        // Returns early for All, leaving the set null so applyFilters skips dimension filtering.
        // Current and Specific are treated the same, by their key.
        val filter = currentDimensionFilter
        val targetDim = when (filter) {
            is DimensionFilter.All -> {
                dimensionCompatibleSpecies = null
                return
            }
            is DimensionFilter.Current -> filter.dimKey
            is DimensionFilter.Specific -> filter.dimKey
        }

        val matching = mutableSetOf<Species>()
        // Recipes are reloaded on each recompute, so a filter change sees the same data source as
        // initDimensionFilters.
        val allSpawnRecipes = PokemonSpawnDataLoader.loadSpawnRecipes()

        // Spawns naturels de la dimension
        for (recipe in allSpawnRecipes) {
            // A species enters the set if any of its natural spawn recipes matches the target
            // dimension, even if other recipes for it do not.
            if (recipe.isNaturalSpawn && isRecipeInDimension(recipe, targetDim)) {
                matching.add(recipe.species)
            }
        }

        // Structures et découvertes JourneyMap de la dimension
        try {
            for (species in allSpecies) {
                val templates = DynamicStructureRegistryService.getStructuresForSpecies(species)
                // Registered structure templates place a species in the Overworld only; discovered
                // structures place it in whatever dimension they were found in.
                if (templates.isNotEmpty() && targetDim == Level.OVERWORLD) {
                    matching.add(species)
                }
                val discovered = StructureOverlayManager.getDiscoveredStructuresForSpecies(species)
                if (discovered.any { it.dimension == targetDim }) {
                    matching.add(species)
                }
            }
        } catch (e: Throwable) {}

        dimensionCompatibleSpecies = matching
    }

    /**
     * Vérifie si une recette de spawn contient ou s'applique à une dimension.
     */
    private fun isRecipeInDimension(
        recipe: PokemonSpawnRecipe,
        dimension: ResourceKey<Level>
    ): Boolean {
        // Thin wrapper so the screen and the detail panel share one dimension rule from
        // CobblemonSpawnMatcher.
        return CobblemonSpawnMatcher.isRecipeInDimension(recipe, dimension)
    }

    private fun applyFilters() {
        // Uses an empty query if the search box doesn't exist yet, so this can run before the
        // widgets are created.
        val query = if (::searchBox.isInitialized) searchBox.value.trim().lowercase() else ""

        // 1. Filtrage Texte
        val textMatched = if (query.isEmpty()) {
            allSpecies
        } else {
            // A species matches on its internal name, its translated name, its zero-padded dex
            // number containing the query, or its exact dex number. For example "25" matches #0025
            // but also #0125 and #0250.
            allSpecies.filter { sp ->
                sp.name.lowercase().contains(query) ||
                        sp.translatedName.string.lowercase().contains(query) ||
                        String.format("%04d", sp.nationalPokedexNumber).contains(query) ||
                        sp.nationalPokedexNumber.toString() == query
            }
        }

        // 2. Filtrage par Dimension
        filteredSpecies = if (dimensionCompatibleSpecies == null) {
            // A null set means the All filter, so every text match is kept.
            textMatched
        } else {
            // Order follows allSpecies; the set is only used for membership tests.
            textMatched.filter { it in dimensionCompatibleSpecies!! }
        }

        // Retour à la première page après chaque filtrage
        currentPage = 0

        // Sélection automatique si la sélection actuelle est hors filtre
        if (selectedSpecies !in filteredSpecies) {
            // If the old selection is filtered out, the first visible species becomes selected, or
            // null if the list is empty.
            selectedSpecies = filteredSpecies.firstOrNull()
        }
    }

    /**
     * Right click on the filter button is handled before the widgets see the click. Remaining
     * clicks go to the widgets, then are hit-tested against the species rows.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Clic droit sur le bouton de dimension : reculer dans la liste
        if (button == 1 && ::dimFilterBtn.isInitialized) {
            if (dimFilterBtn.isMouseOver(mouseX, mouseY)) {
                // Moves backward, the reverse of the left-click action, and plays the button click
                // sound by hand because this path does not go through the button's own press
                // handling.
                cycleDimensionFilter(false)
                // Émet le même son que le clic gauche
                val soundManager = minecraft?.soundManager ?: Minecraft.getInstance().soundManager
                dimFilterBtn.playDownSound(soundManager)
                return true
            }
        }

        // Widgets come first, so the search box and buttons win over the list area when they
        // overlap.
        if (super.mouseClicked(mouseX, mouseY, button)) return true

        // Clic gauche classique sur la liste des Pokémon
        val listLeft = (width / 2) - 180
        val listTop = 60
        val itemHeight = 22

        // Only rows on the current page can be hit. Rows are 22 px tall from y = 60, e.g. y = 105
        // falls in row 2 (105 − 60 = 45, 45 / 22 = 2).
        val startIndex = currentPage * itemsPerPage
        val pageItems = filteredSpecies.drop(startIndex).take(itemsPerPage)

        pageItems.forEachIndexed { index, sp ->
            val itemY = listTop + (index * itemHeight)
            // Same bounds as the hover test in render(): the left and right edges are inclusive,
            // the bottom edge exclusive.
            if (mouseX >= listLeft && mouseX <= listLeft + 170 &&
                mouseY >= itemY && mouseY < itemY + itemHeight) {
                // A click only selects the species; the overlay is applied only through the show
                // button.
                selectedSpecies = sp
                return true
            }
        }

        // Clicks outside any row are reported as not handled.
        return false
    }

    override fun onClose() {
        // Goes back to the JourneyMap fullscreen screen; if there is none, setScreen(null) closes
        // the GUI and returns to the game.
        minecraft?.setScreen(fullscreen?.screen)
    }

    /**
     * Keeps a singleplayer world running while the search screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Translucent full-screen backdrop drawn first so the widgets and list draw over it.
        guiGraphics.fill(0, 0, width, height, 0xD0101116.toInt())
        guiGraphics.drawCenteredString(font, Component.translatable("gui.cobblemon_jm.search.title").string, width / 2, 8, 0xFFFFFFFF.toInt())

        val active = CobblemonOverlayManager.getActiveSpecies()
        // The "active on map" line shows only while an overlay is active and a species is set.
        if (CobblemonOverlayManager.isOverlayActive() && active != null) {
            val activeText = "§7Actif sur la carte : §e${active.translatedName.string}§r"
            guiGraphics.drawCenteredString(font, activeText, width / 2, 20, 0xFFE0E0E0.toInt())
        }

        // Widgets draw over the backdrop and title but under the list rows and detail panel drawn
        // after.
        super.render(guiGraphics, mouseX, mouseY, partialTick)

        // --- 1. Rendu de la liste (Gauche) ---
        val listLeft = (width / 2) - 180
        val listTop = 60
        val itemHeight = 22

        val startIndex = currentPage * itemsPerPage
        val pageItems = filteredSpecies.drop(startIndex).take(itemsPerPage)
        // Same last-page formula as the next button, but with an explicit empty-list guard so the
        // page info reads page 1 of 1.
        val maxPage = if (filteredSpecies.isEmpty()) 0 else (filteredSpecies.size - 1) / itemsPerPage

        // Button enabled states are updated every frame from the current state instead of only
        // when that state changes.
        prevPageBtn.active = currentPage > 0
        nextPageBtn.active = currentPage < maxPage
        showOverlayBtn.active = selectedSpecies != null
        clearOverlayBtn.active = CobblemonOverlayManager.isOverlayActive()

        // Each row: background by selection/hover, an accent bar when selected, the cached icon,
        // then "#dddd Name".
        pageItems.forEachIndexed { index, sp ->
            val itemY = listTop + (index * itemHeight)
            val isSelected = sp == selectedSpecies
            val isHovered = mouseX >= listLeft && mouseX <= listLeft + 170 &&
                    mouseY >= itemY && mouseY < itemY + itemHeight

            // Fond de ligne
            val bgColor = if (isSelected) 0x5554A0FF else if (isHovered) 0x3354A0FF else 0x22FFFFFF
            // Fill stops 2 px short of the row height, leaving a gap between rows.
            guiGraphics.fill(listLeft, itemY, listLeft + 170, itemY + itemHeight - 2, bgColor)

            // Bordure d'accentuation lors de la sélection
            if (isSelected) {
                guiGraphics.fill(listLeft, itemY, listLeft + 3, itemY + itemHeight - 2, 0xFF54A0FF.toInt())
            }

            // Icône
            val stack = getItemStack(sp)
            // Species whose stack failed to build are drawn without an icon.
            if (!stack.isEmpty) {
                guiGraphics.renderItem(stack, listLeft + 4, itemY + 3)
            }

            // Texte
            val dexStr = String.format("#%04d", sp.nationalPokedexNumber)
            val nameStr = sp.translatedName.string
            val label = "$dexStr $nameStr"

            val textColor = if (isSelected) 0xFFFFFFFF.toInt() else 0xFFCCCCCC.toInt()
            guiGraphics.drawString(font, label, listLeft + 24, itemY + 6, textColor, false)
        }

        // Indicateur de page
        val filterSuffix = if (currentDimensionFilter !is DimensionFilter.All) " [${currentDimensionFilter.shortName}]" else ""
        
        // Passes 1-based page numbers, e.g. currentPage 0 and maxPage 2 with 15 species gives page
        // 1 of 3, 15 results.
        val pageInfo = Component.translatable(
            "gui.cobblemon_jm.search.page_info",
            currentPage + 1,
            maxPage + 1,
            filteredSpecies.size,
            filterSuffix
        ).string
        // Drawn just below the last possible row: 60 + 7 × 22 + 4 = 218.
        guiGraphics.drawString(font, pageInfo, listLeft, listTop + itemsPerPage * itemHeight + 4, 0xFFAAAAAA.toInt(), false)

        // --- 2. Rendu du Panel de Détail (Droite) ---
        val detailLeft = (width / 2) + 5
        val detailTop = 60
        val detailWidth = 175
        // Matches the list height (7 rows × 22) plus 14 px of padding.
        val detailHeight = itemsPerPage * itemHeight + 14

        guiGraphics.fill(detailLeft, detailTop, detailLeft + detailWidth, detailTop + detailHeight, 0xFF181A22.toInt())
        // The next four fills are 1 px strips forming the border: top, bottom, left, right.
        guiGraphics.fill(detailLeft - 1, detailTop - 1, detailLeft + detailWidth + 1, detailTop, 0xFF2D3142.toInt())
        guiGraphics.fill(detailLeft - 1, detailTop + detailHeight, detailLeft + detailWidth + 1, detailTop + detailHeight + 1, 0xFF2D3142.toInt())
        guiGraphics.fill(detailLeft - 1, detailTop, detailLeft, detailTop + detailHeight, 0xFF2D3142.toInt())
        guiGraphics.fill(detailLeft + detailWidth, detailTop, detailLeft + detailWidth + 1, detailTop + detailHeight, 0xFF2D3142.toInt())

        // The detail content is inset 8 px, so its usable width is 175 − 16 = 159.
        selectedSpecies?.let { sp ->
            renderPokemonDetail(guiGraphics, sp, detailLeft + 8, detailTop + 8, detailWidth - 16)
        } ?: run {
            guiGraphics.drawCenteredString(font, Component.translatable("gui.cobblemon_jm.search.no_selection").string, detailLeft + detailWidth / 2, detailTop + 40, 0xFF888888.toInt())
        }
    }

    /**
     * Lays out a fixed-height card: a preview box on the right, the dex number and name, type
     * badges, a separator at +46, spawn info from +51, an optional structure section, and an
     * overlay status bar at +138.
     */
    private fun renderPokemonDetail(guiGraphics: GuiGraphics, sp: Species, x: Int, y: Int, maxWidth: Int) {
        val dexStr = String.format("#%04d", sp.nationalPokedexNumber)
        val nameStr = sp.translatedName.string

        // ── (1) Cadre prévisualisation item — positionné à droite, HORS zone de texte ──────────
        val previewSize = 42
        // With maxWidth 159 the preview box starts at x + 117, and text and badges must stay left
        // of it.
        val previewX = x + maxWidth - previewSize
        val previewY = y
        // Dark square plus a 1 px frame made of four strips, the same pattern as the outer panel.
        guiGraphics.fill(previewX,      previewY,      previewX + previewSize,     previewY + previewSize,     0xFF0E0F12.toInt())
        guiGraphics.fill(previewX - 1,  previewY - 1,  previewX + previewSize + 1, previewY,                   0xFF3D4050.toInt())
        guiGraphics.fill(previewX - 1,  previewY + previewSize, previewX + previewSize + 1, previewY + previewSize + 1, 0xFF3D4050.toInt())
        guiGraphics.fill(previewX - 1,  previewY,      previewX,                    previewY + previewSize,   0xFF3D4050.toInt())
        guiGraphics.fill(previewX + previewSize, previewY, previewX + previewSize + 1, previewY + previewSize, 0xFF3D4050.toInt())

        val stack = getItemStack(sp)
        if (!stack.isEmpty) {
            // Scaling and translation are pushed and then popped so they affect only this item
            // draw.
            guiGraphics.pose().pushPose()
            // Item agrandi ×2.2 dans le cadre 42px, décalé de 3px depuis le bord
            guiGraphics.pose().translate((previewX + 3).toFloat(), (previewY + 3).toFloat(), 0f)
            // A 16 px item drawn at 2.2× is about 35 px, which fits in the 42 px box after the 3
            // px offset.
            guiGraphics.pose().scale(2.2f, 2.2f, 1f)
            guiGraphics.renderItem(stack, 0, 0)
            guiGraphics.pose().popPose()
        }

        // ── (2) En-tête : numéro et nom ─────────────────────────────────────────────────────────
        guiGraphics.drawString(font, dexStr, x, y, 0xFFFFD32A.toInt(), false)
        // With maxWidth 159 this gives 113 px for the name.
        val maxTextW = previewX - x - 4   // évite de chevaucher le cadre item
        // A long name is cut to 6 px less than the limit so the appended ellipsis still fits.
        val displayName = if (font.width(nameStr) > maxTextW) font.plainSubstrByWidth(nameStr, maxTextW - 6) + "…" else nameStr
        guiGraphics.drawString(font, displayName, x, y + 11, 0xFFFFFFFF.toInt(), false)

        // ── Badges de Type ───────────────────────────────────────────────────────────────────────
        var typeX = x
        // Local helper that closes over typeX and moves it right by the badge width plus 4 px
        // after each badge.
        fun drawTypeBadge(name: String, color: Int) {
            val w = font.width(name) + 6
            guiGraphics.fill(typeX, y + 24, typeX + w, y + 33, color)
            guiGraphics.drawString(font, name, typeX + 3, y + 25, 0xFFFFFFFF.toInt(), false)
            typeX += w + 4
        }
        val type1 = sp.primaryType.displayName.string.uppercase()
        // Badge colour comes from CobblemonOverlayManager, looked up by the type's name.
        drawTypeBadge(type1, CobblemonOverlayManager.getElementColor(sp.primaryType.name))
        val sec = sp.secondaryType
        if (sec != null) {
            val type2 = sec.displayName.string.uppercase()
            val w2 = font.width(type2) + 6
            // The second badge is skipped entirely, not truncated, if it would reach within 2 px
            // of the preview box.
            if (typeX + w2 <= previewX - 2) {   // ne pas pousser sur le cadre item
                drawTypeBadge(type2, CobblemonOverlayManager.getElementColor(sec.name))
            }
        }

        // ── Séparateur ──────────────────────────────────────────────────────────────────────────
        guiGraphics.fill(x - 2, y + 46, x + maxWidth + 2, y + 47, 0xFF2D3142.toInt())

        val infoY = y + 51

        // ── (3) Section Spawn naturel ────────────────────────────────────────────────────────────
        val recipes = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(sp)
        val natural = recipes.filter { it.isNaturalSpawn }

        // Filtrage dimensionnel selon le dimension filter courant
        val filterDim = when (val filter = currentDimensionFilter) {
            is DimensionFilter.Current      -> filter.dimKey
            is DimensionFilter.Specific     -> filter.dimKey
            else                            -> null
        }
        val dimFiltered = if (filterDim != null) {
            natural.filter { isRecipeInDimension(it, filterDim) }
        } else natural

        // Les recettes effectivement visibles dans le contexte dimensionnel (ou toutes si pas de filtre)
        val displayRecipes = if (dimFiltered.isNotEmpty()) dimFiltered else natural

        guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.spawns_title").string, x, infoY, 0xFFFF9F43.toInt(), false)

        // Three cases: no natural spawns at all; spawns exist but none in the filtered dimension
        // (lists where they do occur); otherwise details of the best recipe.
        if (natural.isEmpty()) {
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.no_natural_spawns").string, x, infoY + 12, 0xFFFF4757.toInt(), false)
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.no_natural_spawns_sub").string, x, infoY + 23, 0xFFAAAAAA.toInt(), false)
        } else if (filterDim != null && dimFiltered.isEmpty()) {
            // Le Pokémon est connus mais absent du contexte dimensionnel actuel
            val filterName = currentDimensionFilter.shortName
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.absent_from", filterName).string, x, infoY + 12, 0xFFFF4757.toInt(), false)
            // Lister les dimensions où il apparaît
            val allDims = natural.flatMap { it.dimensions }.toSet()
            val dimsDesc = if (allDims.isEmpty()) "Overworld" else allDims.joinToString(", ") { dim ->
                val clean = if (dim.contains(":")) dim.substringAfter(":") else dim
                when (clean.lowercase()) {
                    "overworld"                         -> "Overworld"
                    "the_nether", "nether"              -> "Nether"
                    "the_end", "end"                    -> "The End"
                    "the_aether", "aether"              -> "L'Aether"
                    else                                -> clean.replaceFirstChar { it.uppercase() }
                }
            }
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.present_in", dimsDesc).string, x, infoY + 23, 0xFFAAAAAA.toInt(), false)
        } else {
            // Picks the recipe with the highest weight; maxByOrNull is non-null here because this
            // branch only runs with recipes to show.
            val best = displayRecipes.maxByOrNull { it.weight } ?: displayRecipes.first()
            // Rarity is derived from the chosen recipe's bucket and weight, and its stroke colour
            // is forced fully opaque for the text.
            val rarity = SpawnRarity.fromBucketOrWeight(best.bucket, best.weight)
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.wild_spawns_active").string, x, infoY + 12, 0xFF2ED573.toInt(), false)
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.rarity", rarity.displayName).string, x, infoY + 23, (0xFF000000L or RarityColorPalette.createShapeProperties(rarity).strokeColor.toLong()).toInt(), false)
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.levels", best.levelMin, best.levelMax).string, x, infoY + 34, 0xFFCCCCCC.toInt(), false)
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.time_weather", best.timeRange, best.weather).string, x, infoY + 45, 0xFFCCCCCC.toInt(), false)
            // Monde : depuis les recettes filtrées ou globales
            val dims = displayRecipes.flatMap { it.dimensions }.toSet()
            val worldDesc = if (dims.isEmpty()) "Overworld" else dims.joinToString(", ") { dim ->
                val clean = if (dim.contains(":")) dim.substringAfter(":") else dim
                when (clean.lowercase()) {
                    "overworld"               -> "Overworld"
                    "the_nether", "nether"    -> "Nether"
                    "the_end", "end"          -> "The End"
                    "the_aether", "aether"    -> "L'Aether"
                    else                      -> clean.replaceFirstChar { it.uppercase() }
                }
            }
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.world", worldDesc).string, x, infoY + 56, 0xFF1DD1A1.toInt(), false)
            // Biomes
            val biomesCount = displayRecipes.flatMap { it.biomes }.toSet().size
            val biomesLine = if (biomesCount > 0) Component.translatable("gui.cobblemon_jm.detail.locations_count", biomesCount).string else Component.translatable("gui.cobblemon_jm.detail.locations_all").string
            guiGraphics.drawString(font, biomesLine, x, infoY + 67, 0xFF54A0FF.toInt(), false)
        }

        // ── (4) Section Fossiles / Légendaires ───────────────────────────────────────────────────
        val matchingStructs = StructureOverlayManager.getDiscoveredStructuresForSpecies(sp)
        // A species gets the structure section if it has registered structure templates or any
        // discovered structure, regardless of the dimension filter.
        val isFossilOrLegendary = DynamicStructureRegistryService.getStructuresForSpecies(sp).isNotEmpty() || matchingStructs.isNotEmpty()

        if (isFossilOrLegendary) {
            // Placed under two lines of spawn text when there are no natural spawns, otherwise
            // under the full seven-line detail block (infoY + 78).
            val structY = if (natural.isEmpty()) infoY + 38 else infoY + 78
            guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jm.detail.structures_title").string, x, structY, 0xFFFFA502.toInt(), false)

            if (matchingStructs.isNotEmpty()) {
                // Only the first discovered structure is shown, with its name and x/z position.
                val first = matchingStructs.first()
                val structName = first.metadata.displayName
                guiGraphics.drawString(font, "  ★ $structName", x, structY + 11, 0xFFFFD700.toInt(), false)
                guiGraphics.drawString(font, "  [${first.pos.x}, ${first.pos.z}]", x, structY + 22, 0xFF2ED573.toInt(), false)
            } else {
                // Fallback using known monuments
                val known = LegendaryMonumentsCompat.KNOWN_MONUMENTS[sp.name.lowercase()]
                val structureDisplayName = known?.structureDisplayName ?: Component.translatable("gui.cobblemon_jm.detail.sites_not_discovered").string
                guiGraphics.drawString(font, "  ★ $structureDisplayName", x, structY + 11, 0xFFFFA500.toInt(), false)
                guiGraphics.drawString(font, "  Inexploré dans ce monde", x, structY + 22, 0xFFFF7675.toInt(), false)
            }
        }

        // ── (5) Statut overlay actif ──────────────────────────────────────────────────────────────
        val statusY = y + 138   // position fixe en bas du panneau
        // The green status bar appears only when the active overlay is for this exact species.
        if (CobblemonOverlayManager.isOverlayActive() && CobblemonOverlayManager.getActiveSpecies() == sp) {
            guiGraphics.fill(x - 2, statusY - 2, x + maxWidth + 2, statusY + 12, 0x332ED573)
            // Sums the per-rarity counts held by SpawnOverlayManager; a sum of zero shows the
            // plain "layer active" text without a number.
            val count = SpawnOverlayManager.activeRarityCounts.values.sum()
            val text = if (count > 0) Component.translatable("gui.cobblemon_jm.detail.layer_active_chunks", count).string else Component.translatable("gui.cobblemon_jm.detail.layer_active").string
            guiGraphics.drawString(font, text, x, statusY, 0xFF2ED573.toInt(), false)
        }
    }
}
