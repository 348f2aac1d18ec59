/*
 * Builds a client-side snapshot of Pokédex progress and ranks the evolutions that would fill its
 * gaps. refresh walks every registered species, merges the client Pokédex knowledge with the
 * Pokémon found in the party and PC boxes, and stores the result as a dex-ordered list plus a map
 * keyed by getSpeciesKey. From that map and the player's inventory it evaluates every loaded
 * evolution recipe whose target species is not caught, and keeps the most feasible recipe per
 * target species and form. The public getters reuse the stored snapshot and trigger refresh when
 * it is empty or older than two seconds. Only refresh is synchronized; the getters read the fields
 * without locking.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.requirements.FriendshipRequirement
import com.cobblemon.mod.common.pokemon.requirements.LevelRequirement
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import fr.milabex.cobblemon_jei.recipe.PokemonEvolutionRecipe
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import org.slf4j.LoggerFactory

/**
 * A single instance holds the last snapshot, so every caller shares the same list, map, goals and
 * timestamp.
 */
object PokemonTrackerService {

    /**
     * Récupère le nom de l'espèce depuis le Pokédex de manière sécurisée.
     */
    fun getSpeciesTranslatedName(speciesId: ResourceLocation): String {
        // Falls back to the identifier path with its first letter uppercased, both when the
        // species is unknown and when the lookup throws; for example, a path of pikachu yields
        // Pikachu.
        return try {
            val sp = PokemonSpecies.getByIdentifier(speciesId)
            sp?.translatedName?.string ?: speciesId.path.replaceFirstChar { it.uppercase() }
        } catch (e: Throwable) {
            speciesId.path.replaceFirstChar { it.uppercase() }
        }
    }

    private val logger = LoggerFactory.getLogger("CobblemonJEI/PokedexTracker")

    /**
     * Species in national Pokédex order, replaced as a whole on each refresh.
     */
    private var trackedSpeciesList = listOf<TrackedPokemon>()
    /**
     * The same TrackedPokemon objects as the list, keyed by getSpeciesKey so they line up with the
     * keys of the ownership scan.
     */
    private var trackedSpeciesMap = mapOf<String, TrackedPokemon>()
    private var evolutionGoalsList = listOf<EvolutionGoal>()
    /**
     * Epoch milliseconds of the last refresh; 0 until the first one, so the age check in the
     * getters then always passes.
     */
    private var lastScanTime = 0L

    /**
     * Force le rafraîchissement du scan complet.
     */
    @Synchronized
    fun refresh() {
        // Runs before the species registry is read on the next line.
        PokemonEvolutionDataLoader.ensureSpeciesLoaded()
        // sortedBy is stable, so species sharing a dex number keep their registry order.
        val allSpecies = PokemonSpecies.species.toList().sortedBy { it.nationalPokedexNumber }
        
        // Both scans run once per refresh and are shared by every species in the loop, rather than
        // being repeated per species.
        val ownedMap = scanPlayerOwnedPokemons()
        val inventoryItems = scanPlayerInventory()

        val trackedList = mutableListOf<TrackedPokemon>()
        val trackedMap = mutableMapOf<String, TrackedPokemon>()

        for (sp in allSpecies) {
            val key = getSpeciesKey(sp)
            val owned = ownedMap[key] ?: emptyList()
            
            // Any failure reading client Pokédex data counts as NONE, so the status then depends
            // only on ownership.
            val dexProgress = try {
                CobblemonClient.clientPokedexData.getHighestKnowledgeForSpecies(sp.resourceIdentifier)
            } catch (e: Throwable) {
                PokedexEntryProgress.NONE
            }
            
            // Ownership overrides the Pokédex: a species present in the party or a PC is CAUGHT
            // even if the dex only reports it as encountered or unknown.
            val status = if (dexProgress == PokedexEntryProgress.CAUGHT || owned.isNotEmpty()) {
                PokedexStatus.CAUGHT
            } else if (dexProgress == PokedexEntryProgress.ENCOUNTERED) {
                PokedexStatus.ENCOUNTERED
            } else {
                PokedexStatus.MISSING
            }

            val tracked = TrackedPokemon(
                species = sp,
                status = status,
                ownedInstances = owned
            )
            trackedList.add(tracked)
            trackedMap[key] = tracked
        }

        // New collections replace the old ones, so lists returned to earlier callers keep their
        // previous contents; the goals are computed from the new map, and the timestamp is written
        // last.
        this.trackedSpeciesList = trackedList
        this.trackedSpeciesMap = trackedMap

        this.evolutionGoalsList = computeEvolutionGoals(trackedMap, inventoryItems)
        this.lastScanTime = System.currentTimeMillis()

        logger.debug(
            "Pokédex Tracker actualisé : {} espèces, {} capturées, {} évolutions cibles.",
            trackedList.size, trackedList.count { it.isCaught }, evolutionGoalsList.size
        )
    }

    /**
     * Renvoie la liste de toutes les espèces scannées et triées.
     */
    fun getAllTracked(): List<TrackedPokemon> {
        // Rescans when nothing is stored or the snapshot is over 2000 ms old; a scan at 10000 ms
        // followed by a call at 12001 ms rescans. If the registry is empty, the list stays empty
        // and every call rescans.
        if (trackedSpeciesList.isEmpty() || System.currentTimeMillis() - lastScanTime > 2000L) {
            refresh()
        }
        return trackedSpeciesList
    }

    /**
     * Renvoie uniquement les Pokémon manquants ou juste rencontrés.
     */
    fun getMissingTracked(): List<TrackedPokemon> {
        // Encountered species count as missing here, so this returns every species that is not
        // caught.
        return getAllTracked().filter { it.isMissing || it.isEncountered }
    }

    /**
     * Renvoie uniquement les Pokémon capturés.
     */
    fun getCaughtTracked(): List<TrackedPokemon> {
        return getAllTracked().filter { it.isCaught }
    }

    /**
     * Renvoie la liste filtrée et classée des évolutions pertinentes.
     */
    fun getEvolutionGoals(): List<EvolutionGoal> {
        // Same staleness rule as getAllTracked, so whichever getter runs first after expiry
        // rebuilds both the species list and the goals.
        if (trackedSpeciesList.isEmpty() || System.currentTimeMillis() - lastScanTime > 2000L) {
            refresh()
        }
        return evolutionGoalsList
    }

    /**
     * Calcule les statistiques consolidées.
     */
    fun getStats(): PokedexTrackerStats {
        // getAllTracked refreshes if needed, and getEvolutionGoals then normally reuses that same
        // scan, so the species counts and goal counts come from one snapshot unless two seconds
        // pass in between.
        val all = getAllTracked()
        val caught = all.count { it.isCaught }
        val encountered = all.count { it.isEncountered }
        val missing = all.count { it.isMissing }
        val goals = getEvolutionGoals()
        val ready = goals.count { it.feasibility == EvolutionFeasibility.READY_TO_EVOLVE }
        val pcReady = goals.count { it.feasibility == EvolutionFeasibility.CAN_EVOLVE_WITH_PC }
        
        return PokedexTrackerStats(
            totalSpecies = all.size,
            caughtCount = caught,
            encounteredCount = encountered,
            missingCount = missing,
            readyEvolutionsCount = ready,
            pcEvolutionsCount = pcReady
        )
    }

    /**
     * Récupère le nom complet localisé et propre d'une forme, sans duplication de l'espèce de base.
     */
    fun getFormDisplayName(form: FormData?, sp: Species): String {
        // A form counts as standard when it is null, is the species' standard form, has a blank
        // name, or is named normal or standard in any case; the same test appears in isFormMatch.
        if (form == null || form == sp.standardForm || form.name.isNullOrBlank() || form.name.equals("normal", true) || form.name.equals("standard", true)) {
            return "Forme Standard"
        }
        
        val id = form.name.trim()
        val lower = id.lowercase()

        // Regional and Mega names map to fixed labels first. Other names take d' before a leading
        // a, e, i, o, u or y and de otherwise, keeping the trimmed name with its first letter
        // titlecased: origin gives Forme d'Origin and therian gives Forme de Therian. Without the
        // explicit entries, alolan would give Forme d'Alolan.
        return when {
            lower == "alola" || lower == "alolan" -> "Forme d'Alola"
            lower == "galar" || lower == "galarian" -> "Forme de Galar"
            lower == "hisui" || lower == "hisuian" -> "Forme de Hisui"
            lower == "paldea" || lower == "paldean" -> "Forme de Paldea"
            lower == "gmax" || lower == "gigantamax" || lower == "gigamax" -> "Forme Gigamax"
            lower == "mega" -> "Méga-Évolution"
            lower == "mega-x" || lower == "megax" -> "Méga-Évolution X"
            lower == "mega-y" || lower == "megay" -> "Méga-Évolution Y"
            lower.startsWith("a") || lower.startsWith("e") || lower.startsWith("i") || lower.startsWith("o") || lower.startsWith("u") || lower.startsWith("y") ->
                "Forme d'${id.first().titlecase()}${id.substring(1)}"
            else ->
                "Forme de ${id.first().titlecase()}${id.substring(1)}"
        }
    }

    /**
     * Interroge l'équipe (Party) et les PC du client de manière sécurisée.
     */
    private fun scanPlayerOwnedPokemons(): Map<String, List<OwnedPokemonInfo>> {
        // Maps each species key to every owned individual of that species, in scan order.
        val map = mutableMapOf<String, MutableList<OwnedPokemonInfo>>()

        // 1. Équipe du joueur
        try {
            // Each source sits in its own try block, so a failure reading the party still lets the
            // PC scan run; slot numbers are shown 1-based.
            val party = CobblemonClient.storage.party
            party.slots.forEachIndexed { index, pokemon ->
                if (pokemon != null) {
                    val key = getSpeciesKey(pokemon.species)
                    val info = OwnedPokemonInfo(
                        pokemon = pokemon,
                        location = "Équipe (Slot ${index + 1})",
                        isParty = true
                    )
                    map.getOrPut(key) { mutableListOf() }.add(info)
                }
            }
        } catch (e: Throwable) {
            logger.debug("Erreur lecture équipe client : {}", e.message)
        }

        // 2. PC du joueur (Pour chaque PC synchronisé / boîte)
        try {
            // Reads every PC store synced to the client; unnamed boxes are labelled Boîte with a
            // 1-based number, while boxIndex keeps the 0-based position.
            val pcs = CobblemonClient.storage.pcStores
            for (pc in pcs.values) {
                pc.boxes.forEachIndexed { boxIdx, box ->
                    val boxName = box.name?.string ?: "Boîte ${boxIdx + 1}"
                    for (pokemon in box.slots) {
                        if (pokemon != null) {
                            val key = getSpeciesKey(pokemon.species)
                            val info = OwnedPokemonInfo(
                                pokemon = pokemon,
                                location = "PC : $boxName",
                                isParty = false,
                                boxIndex = boxIdx
                            )
                            map.getOrPut(key) { mutableListOf() }.add(info)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            logger.debug("Erreur lecture PC client : {}", e.message)
        }

        // 3. Serveur Intégré (Solo) - Lecture directe du PC SI le PCStore client est vide (non synchronisé)
        try {
            // Singleplayer fallback: only when an integrated server and a client player exist and
            // no PC store is synced does it read the server-side PC of the player with the same
            // UUID. Because it requires the client stores to be empty, it never adds boxes that
            // step 2 already added.
            val client = Minecraft.getInstance()
            val server = client.singleplayerServer
            val playerUUID = client.player?.uuid
            if (server != null && playerUUID != null) {
                val pcStores = CobblemonClient.storage.pcStores
                if (pcStores.isEmpty()) {
                    val actualPlayer = server.playerList.getPlayer(playerUUID)
                    if (actualPlayer != null) {
                        val pc = Cobblemon.storage.getPC(actualPlayer)
                        // Here the box name is used as a plain value instead of a text component,
                        // and errors in this step are dropped without logging.
                        pc.boxes.forEachIndexed { boxIdx, box ->
                            val boxName = box.name ?: "Boîte ${boxIdx + 1}"
                            for (pokemon in box) {
                                if (pokemon != null) {
                                    val key = getSpeciesKey(pokemon.species)
                                    val info = OwnedPokemonInfo(
                                        pokemon = pokemon,
                                        location = "PC : $boxName",
                                        isParty = false,
                                        boxIndex = boxIdx
                                    )
                                    map.getOrPut(key) { mutableListOf() }.add(info)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Ignore
        }

        return map
    }

    /**
     * Scanne l'inventaire principal et la main secondaire du joueur.
     */
    private fun scanPlayerInventory(): List<ItemStack> {
        // Without a client player, the result is an empty inventory, so every required item then
        // counts as missing unless a Pokémon holds it.
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return emptyList()
        
        val list = mutableListOf<ItemStack>()
        // Only the main inventory and the offhand are scanned, skipping empty stacks; armor slots
        // are not included.
        player.inventory.items.forEach { if (!it.isEmpty) list.add(it) }
        player.inventory.offhand.forEach { if (!it.isEmpty) list.add(it) }
        
        return list
    }

    /**
     * Calcule la capacité d'évolution réelle et les items manquants pour chaque évolution cible non capturée.
     */
    private fun computeEvolutionGoals(
        trackedMap: Map<String, TrackedPokemon>,
        inventoryItems: List<ItemStack>
    ): List<EvolutionGoal> {
        val allRecipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
        
        // Groups recipes by target species key plus lowercased target form name, so several source
        // paths to the same form compete with each other.
        val groupedByTarget = allRecipes.groupBy { recipe ->
            "${getSpeciesKey(recipe.targetSpecies)}:${recipe.targetForm.name.lowercase()}"
        }
        
        val filteredRecipes = mutableListOf<PokemonEvolutionRecipe>()
        for ((_, recipes) in groupedByTarget) {
            val first = recipes.first()
            val targetKey = getSpeciesKey(first.targetSpecies)
            val targetStatus = trackedMap[targetKey]?.status ?: PokedexStatus.MISSING
            // The status is looked up per species, not per form, so once a species is caught,
            // recipes for every one of its forms are dropped.
            if (targetStatus != PokedexStatus.CAUGHT) {
                filteredRecipes.addAll(recipes)
            }
        }

        val bestGoals = mutableListOf<EvolutionGoal>()
        
        // Regrouping the kept recipes by the same key gives back the groups kept above.
        for ((_, recipes) in filteredRecipes.groupBy { "${getSpeciesKey(it.targetSpecies)}:${it.targetForm.name.lowercase()}" }) {
            // Every recipe in a group is evaluated against the same owned map and inventory, and
            // the comparator below keeps one result.
            val evaluated = recipes.map { evaluateEvolutionRecipe(it, trackedMap, inventoryItems) }
            
            // At most one goal is kept per target species and form. A lower feasibility ordinal
            // wins first, then fewer entries in missingItems, the required items not found in the
            // inventory. After that, a gender match, then a met level, then the highest owned
            // source level, and finally the shortest summary decide.
            val best = evaluated.minWithOrNull(
                compareBy<EvolutionGoal> { it.feasibility.ordinal }
                    .thenBy { it.missingItems.size }
                    .thenBy { if (it.hasGenderMatch) 0 else 1 }
                    .thenBy { if (it.isLevelMet) 0 else 1 }
                    .thenByDescending { it.ownedSourcePokemons.maxOfOrNull { p -> p.level } ?: 0 }
                    // Préférence aux évolutions classiques simples
                    .thenBy { it.recipe.requirementsSummary.length }
            )
            
            // groupBy never yields an empty group, so minWithOrNull always finds a result here.
            if (best != null) {
                bestGoals.add(best)
            }
        }

        // Final order: feasibility ordinal, then target dex number, then source dex number.
        return bestGoals.sortedWith(
            compareBy<EvolutionGoal> { it.feasibility.ordinal }
                .thenBy { it.targetSpecies.nationalPokedexNumber }
                .thenBy { it.sourceSpecies.nationalPokedexNumber }
        )
    }

    /**
     * Helper de comparaison robuste de forme/aspect pour les Pokémon généralistes et régionaux.
     */
    fun isFormMatch(pokemon: Pokemon, requiredForm: FormData, species: Species): Boolean {
        // For a species with at most one form, any individual matches whatever form is required.
        if (species.forms.size <= 1) return true
        
        val isRequiredStandard = requiredForm == species.standardForm || 
                                requiredForm.name.isNullOrBlank() || 
                                requiredForm.name.equals("normal", true) || 
                                requiredForm.name.equals("standard", true)
                                
        val isPokemonStandard = pokemon.form == species.standardForm || 
                               pokemon.form.name.isNullOrBlank() || 
                               pokemon.form.name.equals("normal", true) || 
                               pokemon.form.name.equals("standard", true)

        // A standard requirement is met only by a standard individual that carries none of the
        // aspects hisui, galar, alola or paldea, compared case-insensitively; any non-standard
        // individual fails.
        if (isRequiredStandard) {
            if (isPokemonStandard) {
                // S'assurer que le Pokémon ne possède pas d'aspect régional (qui le transformerait en forme alternative)
                val rawAspects = pokemon.aspects
                val hasRegionalAspect = rawAspects.any {
                    val aspLower = it.lowercase()
                    aspLower in listOf("hisui", "galar", "alola", "paldea")
                }
                return !hasRegionalAspect
            }
            return false
        } else {
            // Otherwise it matches on the same form object, on form names that are equal or
            // contain one another, on a shared aspect, or on an aspect equal to the required form
            // name; for example, a form named galarian matches a required galar.
            if (pokemon.form == requiredForm) return true
            
            val reqName = requiredForm.name.lowercase()
            val pokeFormName = pokemon.form.name.lowercase()
            
            // The blank check matters because every string contains the empty string, so a blank
            // form name would otherwise match any requirement.
            if (pokeFormName.isNotBlank() && (pokeFormName == reqName || pokeFormName.contains(reqName) || reqName.contains(pokeFormName))) {
                return true
            }
            
            if (requiredForm.aspects.isNotEmpty()) {
                if (requiredForm.aspects.any { it in pokemon.aspects }) return true
            }
            
            if (pokemon.aspects.any { it.equals(reqName, ignoreCase = true) }) return true
            
            return false
        }
    }

    /**
     * Analyse la capacité d'évolution pour une recette donnée.
     */
    private fun evaluateEvolutionRecipe(
        recipe: PokemonEvolutionRecipe,
        trackedMap: Map<String, TrackedPokemon>,
        inventoryItems: List<ItemStack>
    ): EvolutionGoal {
        val targetKey = getSpeciesKey(recipe.targetSpecies)
        val targetStatus = trackedMap[targetKey]?.status ?: PokedexStatus.MISSING

        val sourceKey = getSpeciesKey(recipe.sourceSpecies)
        // A source species missing from the map, or owned by no individual, gives an empty list,
        // which later yields MISSING_BASE_POKEMON.
        val allOwnedSources = trackedMap[sourceKey]?.ownedInstances ?: emptyList()

        // 1. Matching de Forme !
        val validFormSources = allOwnedSources.filter { owned ->
            isFormMatch(owned.pokemon, recipe.sourceForm, recipe.sourceSpecies)
        }

        // Si l'espèce possède des formes alternatives, on exige la forme exacte
        val requiresSpecificForm = recipe.sourceSpecies.forms.size > 1
        val hasFormMatch = if (requiresSpecificForm) {
            allOwnedSources.isEmpty() || validFormSources.isNotEmpty()
        } else {
            true
        }

        // Narrows to form-matched individuals only when alternative forms exist and something is
        // owned; for single-form species, isFormMatch accepts everyone, so both lists are the
        // same.
        val matchedSourcesBeforeGender = if (requiresSpecificForm && allOwnedSources.isNotEmpty()) validFormSources else allOwnedSources

        // 2. Matching de Genre (M ou F strict si requis)
        val requiredGender = recipe.requiredGender
        val validGenderSources = if (requiredGender != null) {
            matchedSourcesBeforeGender.filter { it.pokemon.gender == requiredGender }
        } else {
            matchedSourcesBeforeGender
        }

        val hasGenderMatch = if (requiredGender != null) {
            matchedSourcesBeforeGender.isEmpty() || validGenderSources.isNotEmpty()
        } else {
            true
        }

        // 3. Vérification des Items
        val missingItems = mutableListOf<ItemStack>()
        // An item counts as present if a single inventory stack of it holds at least the required
        // count, since counts are not summed across stacks, or if any candidate holds that item at
        // any count. Needing 2 while carrying two stacks of 1 leaves it missing.
        for (reqStack in recipe.requiredItems) {
            val hasInInventory = inventoryItems.any { it.item == reqStack.item && it.count >= reqStack.count }
            val hasHeld = validGenderSources.any { it.heldItem.item == reqStack.item }
            
            if (!hasInInventory && !hasHeld) {
                missingItems.add(reqStack)
            }
        }
        val hasAllItems = missingItems.isEmpty()

        // 4. Niveau & Bonheur (conditions d'évolution, puis analyse textuelle)
        val (detectedLevel, detectedFriendship) = inspectEvolutionConditions(recipe)
        
        // Values set on the recipe take precedence over those inferred by
        // inspectEvolutionConditions.
        val minLevel = recipe.minLevel ?: detectedLevel
        val minFriendship = recipe.minFriendship ?: detectedFriendship

        // Level and friendship are checked independently with any, so they can be met by different
        // individuals; with no candidates, a set threshold is never met.
        val isLevelMet = if (minLevel != null) {
            validGenderSources.any { it.level >= minLevel }
        } else {
            true
        }

        val isFriendshipMet = if (minFriendship != null) {
            validGenderSources.any { it.friendship >= minFriendship }
        } else {
            true
        }

        // 5. Vérification d'attaque spécifique / Type d'attaque
        val reqMove = recipe.requiredMove
        val reqMoveType = recipe.requiredMoveType
        
        var moveStatus = MoveRequirementStatus.NOT_REQUIRED
        var moveToLearnLevel: Int? = null
        
        if (reqMove != null) {
            // The required name is lowercased and stripped of underscores, spaces and hyphens,
            // while the names it is compared with only lose underscores, so Ancient Power becomes
            // ancientpower.
            val cleanMove = reqMove.lowercase().replace("_", "").replace(" ", "").replace("-", "")
            
            // Le Pokémon connaît-il déjà l'attaque ?
            val hasKnown = validGenderSources.any { owned ->
                owned.pokemon.moveSet.any { 
                    // The checks go in order: known move, then relearnable or benched move, then a
                    // matching item in the bag, then the level-up learnset, then the TM pool; the
                    // first hit sets the status.
                    it.template.name.lowercase().replace("_", "") == cleanMove 
                }
            }
            if (hasKnown) {
                moveStatus = MoveRequirementStatus.KNOWN
            } else {
                val hasRelearnable = validGenderSources.any { owned ->
                    owned.pokemon.relearnableMoves.any { it.name.lowercase().replace("_", "") == cleanMove } ||
                    owned.pokemon.benchedMoves.any { it.moveTemplate.name.lowercase().replace("_", "") == cleanMove }
                }
                if (hasRelearnable) {
                    moveStatus = MoveRequirementStatus.RELEARNABLE
                } else {
                    // 1. Vérifier si une CT / Script correspondant à reqMove est dans l'inventaire du joueur
                    val hasTmInBag = inventoryItems.any { stack ->
                        val path = BuiltInRegistries.ITEM.getKey(stack.item).path.lowercase().replace("_", "").replace("-", "")
                        (path.contains("tm") || path.contains("tr") || path.contains("machine")) &&
                        path.contains(cleanMove)
                    }
                    
                    // An item matches when its normalized registry path contains tm, tr or machine
                    // together with the move name; for example, a path tm_thunderbolt becomes
                    // tmthunderbolt and matches thunderbolt.
                    if (hasTmInBag) {
                        moveStatus = MoveRequirementStatus.TM_IN_INVENTORY
                    } else {
                        // 2. Vérifier s'il l'apprend naturellement par montée de niveau
                        val learnLevel = recipe.sourceForm.moves.levelUpMoves.entries.find { entry ->
                            entry.value.any { it.name.lowercase().replace("_", "") == cleanMove }
                        }?.key
                        // Uses the first level in map iteration order whose move list contains the
                        // move, and records it for display.
                        if (learnLevel != null) {
                            moveStatus = MoveRequirementStatus.LEVEL_UP
                            moveToLearnLevel = learnLevel
                        } else {
                            // 3. Vérifier s'il existe déjà dans ses compatibilités TM Moves théoriques
                            val existsInTmPool = recipe.sourceForm.moves.tmMoves.any { it.name.lowercase().replace("_", "") == cleanMove }
                            // A move in the TM pool with no item in the bag still counts as not
                            // met, as does a level-up move.
                            moveStatus = if (existsInTmPool) {
                                MoveRequirementStatus.TM_MISSING
                            } else {
                                MoveRequirementStatus.CANNOT_LEARN
                            }
                        }
                    }
                }
            }
        } else if (reqMoveType != null) {
            // A move type requirement only checks the moves already known; no relearn, item or
            // learnset check applies, so the status is either KNOWN or CANNOT_LEARN.
            val cleanType = reqMoveType.lowercase()
            val hasKnownType = validGenderSources.any { owned ->
                owned.pokemon.moveSet.any { it.template.elementalType.name.lowercase() == cleanType }
            }
            moveStatus = if (hasKnownType) MoveRequirementStatus.KNOWN else MoveRequirementStatus.CANNOT_LEARN
        }

        // LEVEL_UP, TM_MISSING and CANNOT_LEARN leave the requirement unmet, which keeps the goal
        // out of READY_TO_EVOLVE.
        val isMoveMet = moveStatus == MoveRequirementStatus.NOT_REQUIRED ||
                        moveStatus == MoveRequirementStatus.KNOWN ||
                        moveStatus == MoveRequirementStatus.RELEARNABLE ||
                        moveStatus == MoveRequirementStatus.TM_IN_INVENTORY

        // 6. Actions On Spot (Marcher, Utiliser une capacité, etc.)
        val specialActionSummary = buildSpecialActionSummary(recipe)

        // 7. Déterminer la faisabilité
        val feasibility = when {
            // The first matching branch wins: a form mismatch counts as a missing base, and a
            // gender mismatch gives CAN_EVOLVE_WITH_PC whatever the items, level, friendship or
            // move.
            allOwnedSources.isEmpty() -> EvolutionFeasibility.MISSING_BASE_POKEMON
            !hasFormMatch -> EvolutionFeasibility.MISSING_BASE_POKEMON
            !hasGenderMatch -> EvolutionFeasibility.CAN_EVOLVE_WITH_PC
            hasAllItems && isLevelMet && isFriendshipMet && isMoveMet -> EvolutionFeasibility.READY_TO_EVOLVE
            else -> EvolutionFeasibility.CAN_EVOLVE_WITH_PC
        }

        return EvolutionGoal(
            sourceSpecies = recipe.sourceSpecies,
            sourceForm = recipe.sourceForm,
            targetSpecies = recipe.targetSpecies,
            targetForm = recipe.targetForm,
            recipe = recipe,
            feasibility = feasibility,
            ownedSourcePokemons = if (hasFormMatch && hasGenderMatch) {
                // The goal lists the narrowest set that still matched: gender-filtered when both
                // checks pass, form-filtered when only the form passed, otherwise every owned
                // individual.
                validGenderSources
            } else if (hasFormMatch) {
                validFormSources
            } else {
                allOwnedSources
            },
            requiredItems = recipe.requiredItems,
            missingItems = missingItems,
            minLevel = minLevel,
            isLevelMet = isLevelMet,
            minFriendship = minFriendship,
            isFriendshipMet = isFriendshipMet,
            requirementsSummary = recipe.requirementsSummary,
            additionalConditions = recipe.additionalConditions,
            targetStatus = targetStatus,
            requiredGender = requiredGender,
            hasGenderMatch = hasGenderMatch,
            requiredForm = recipe.sourceForm,
            hasFormMatch = hasFormMatch,
            requiredMove = reqMove,
            requiredMoveType = reqMoveType,
            moveStatus = moveStatus,
            moveLearnLevel = moveToLearnLevel,
            stepsRequired = recipe.stepsAmount,
            useMoveCount = recipe.useMoveCount,
            specialActionSummary = specialActionSummary
        )
    }

    /**
     * Compile les conditions On Spot et les phases de lune.
     */
    private fun buildSpecialActionSummary(recipe: PokemonEvolutionRecipe): String? {
        // Parts are joined with a bullet separator, and null is returned when the recipe sets none
        // of these conditions.
        val parts = mutableListOf<String>()
        
        recipe.stepsAmount?.let {
            parts.add("Marcher $it pas avec le Pokémon sorti")
        }
        
        val mv = recipe.requiredMove
        // The move-use count is shown only together with a required move; the display name comes
        // from the move registry, falling back to the raw string.
        recipe.useMoveCount?.let { count ->
            if (mv != null) {
                val dispMove = Moves.getByName(mv)?.displayName?.string ?: mv
                parts.add("Utiliser $dispMove $count fois en combat")
            }
        }
        
        recipe.criticalHits?.let {
            parts.add("Infliger $it coups critiques en 1 combat")
        }
        
        recipe.damageTaken?.let {
            parts.add("Subir ≥ $it dégâts sans tomber K.O.")
        }

        recipe.recoilDamage?.let {
            parts.add("Subir ≥ $it dégâts de contrecoup")
        }
        
        // Without a defeat target, the generic word adversaires is used.
        recipe.defeatAmount?.let { count ->
            val target = recipe.defeatTarget ?: "adversaires"
            parts.add("Vaincre $count $target")
        }
        
        recipe.partyMember?.let {
            parts.add("Avoir $it dans l'équipe")
        }
        
        recipe.moonPhase?.let {
            parts.add("Phase lunaire : $it")
        }
        
        return if (parts.isNotEmpty()) parts.joinToString(" • ") else null
    }

    /**
     * Extrait le niveau et le bonheur requis depuis les évolutions de la forme source,
     * puis via les conditions textuelles (français ou anglais).
     */
    private fun inspectEvolutionConditions(recipe: PokemonEvolutionRecipe): Pair<Int?, Int?> {
        var reqLevel: Int? = null
        var reqFriendship: Int? = null

        // 1. Lecture des conditions d'évolution de la forme source
        try {
            // Looks at the evolutions declared on the source form whose result species equals the
            // target name or identifier path, ignoring case; a later match overwrites values from
            // an earlier one.
            val evoIter = recipe.sourceForm.evolutions
            for (evo in evoIter) {
                val speciesRaw = evo.result.species ?: continue
                if (speciesRaw.equals(recipe.targetSpecies.name, ignoreCase = true) || 
                    speciesRaw.equals(recipe.targetSpecies.resourceIdentifier.path, ignoreCase = true)) {
                    
                    val requirements = evo.requirements
                    for (req in requirements) {
                        when (req) {
                            is LevelRequirement -> {
                                // A minimum level of 1 is ignored, leaving the level to the text
                                // scan below.
                                if (req.minLevel > 1) reqLevel = req.minLevel
                            }
                            is FriendshipRequirement -> {
                                reqFriendship = req.amount
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Repli sur l'analyse textuelle ci-dessous
        }

        // 2. Scanner le Regex textuel s'il n'a pas été détecté nativement
        if (reqLevel == null) {
            // The summary and the extra conditions are joined with spaces, and the first match
            // wins.
            val combined = recipe.requirementsSummary + " " + recipe.additionalConditions.joinToString(" ")
            // Support des termes français : "Niveau" ou en anglais
            val levelRegex = Regex("""(?:Niveau|Level)\s*[≥>=]?\s*(\d+)""", RegexOption.IGNORE_CASE)
            // After the keyword, the pattern allows spaces, at most one of the characters ≥, > or
            // =, then digits. Niveau ≥ 16 gives 16, but Level>=16 has no match at that keyword
            // because two symbols precede the number.
            val match = levelRegex.find(combined)
            if (match != null) {
                // Digits too large for an Int give null through toIntOrNull, so the level stays
                // unset.
                reqLevel = match.groupValues[1].toIntOrNull()
            }
        }

        // Friendship uses the same pattern with Bonheur or Friendship and is scanned only when no
        // FriendshipRequirement was found.
        if (reqFriendship == null) {
            val combined = recipe.requirementsSummary + " " + recipe.additionalConditions.joinToString(" ")
            val friendRegex = Regex("""(?:Bonheur|Friendship)\s*[≥>=]?\s*(\d+)""", RegexOption.IGNORE_CASE)
            val match = friendRegex.find(combined)
            if (match != null) {
                reqFriendship = match.groupValues[1].toIntOrNull()
            }
        }

        return Pair(reqLevel, reqFriendship)
    }

    /**
     * Identifiant unique d'espèce au format ResourceLocation sécurisé.
     */
    private fun getSpeciesKey(species: Species): String {
        // If reading the identifier throws, the key falls back to the cobblemon namespace with the
        // lowercased name and spaces turned into underscores, so a name Foo Bar gives
        // cobblemon:foo_bar.
        return try {
            species.resourceIdentifier.toString()
        } catch (e: Throwable) {
            "cobblemon:${species.name.lowercase().replace(" ", "_")}"
        }
    }
}
