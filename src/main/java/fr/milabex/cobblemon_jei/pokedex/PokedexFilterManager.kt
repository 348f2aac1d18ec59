/*
 * Filters, sorts and counts tracked Pokedex entries against a PokedexFilterState. Spawn and
 * evolution metadata are built lazily from the data loaders on first request and kept in caches
 * keyed by lowercased species name, while base stat totals are memoized per species. matches
 * checks each active criterion in turn and stops at the first failure. The count helpers reuse the
 * same metadata and matchesBiome, so the numbers shown next to each option agree with what
 * filtering would keep. Nothing in this object resets the caches once they are filled.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.journeymap.SpawnRarity

/**
 * Filtering, counting and sorting helpers for the Pokedex.
 */
object PokedexFilterManager {

    // --- Static Definitions ---

    val ALL_TYPES = listOf(
        PokemonTypeOption("normal", "Normal", 0xFFA8A878.toInt()),
        PokemonTypeOption("fire", "Feu", 0xFFEB4D4B.toInt()),
        PokemonTypeOption("water", "Eau", 0xFF3867D6.toInt()),
        PokemonTypeOption("grass", "Plante", 0xFF20BF6B.toInt()),
        PokemonTypeOption("electric", "Électrik", 0xFFF7B731.toInt()),
        PokemonTypeOption("ice", "Glace", 0xFF45AAF2.toInt()),
        PokemonTypeOption("fighting", "Combat", 0xFFB71540.toInt()),
        PokemonTypeOption("poison", "Poison", 0xFF8854D0.toInt()),
        PokemonTypeOption("ground", "Sol", 0xFFE1B12C.toInt()),
        PokemonTypeOption("flying", "Vol", 0xFF9980FA.toInt()),
        PokemonTypeOption("psychic", "Psy", 0xFFED4C67.toInt()),
        PokemonTypeOption("bug", "Insecte", 0xFF26DE81.toInt()),
        PokemonTypeOption("rock", "Roche", 0xFF778CA3.toInt()),
        PokemonTypeOption("ghost", "Spectre", 0xFF57606F.toInt()),
        PokemonTypeOption("dragon", "Dragon", 0xFF3B3B98.toInt()),
        PokemonTypeOption("dark", "Ténèbres", 0xFF2F3542.toInt()),
        PokemonTypeOption("steel", "Acier", 0xFF718093.toInt()),
        PokemonTypeOption("fairy", "Fée", 0xFFFDA7DF.toInt())
    )

    // --- Caches ---

    private var spawnMetadataCache: Map<String, SpeciesSpawnMetadata>? = null
    /**
     * Stays null until the first getEvolutionMetadata call fills it.
     */
    private var evolutionMetadataCache: Map<String, EvolutionMetadata>? = null
    /**
     * Filled one species at a time through computeIfAbsent in getBaseStatTotal, keyed by
     * lowercased species name.
     */
    private val bstCache = mutableMapOf<String, Int>()

    // --- Metadata Extraction ---

    data class SpeciesSpawnMetadata(
        val rarities: Set<SpawnRarity>,
        val biomes: Set<String>,
        val dimensions: Set<String>,
        val hasWildSpawns: Boolean
    )

    /**
     * canEvolve means the species appears as the source of some evolution recipe, and
     * isEvolutionOfSomething means it appears as a target. Together they separate the CAN_EVOLVE,
     * FULLY_EVOLVED and NO_EVOLUTION filters.
     */
    data class EvolutionMetadata(
        val canEvolve: Boolean,
        val isEvolutionOfSomething: Boolean
    )

    /**
     * The first call loads every spawn recipe and groups the recipes by lowercased species name.
     * Only natural spawn recipes feed the metadata, so a species with only non-natural recipes
     * still gets an entry, with empty sets and hasWildSpawns false. Species with no recipe at all
     * get a fresh empty result, which is not stored.
     */
    fun getSpawnMetadata(species: Species): SpeciesSpawnMetadata {
        val cache = spawnMetadataCache ?: run {
            val newCache = mutableMapOf<String, SpeciesSpawnMetadata>()
            val allRecipes = PokemonSpawnDataLoader.loadSpawnRecipes()
            
            // Group by species name to aggregate metadata
            allRecipes.groupBy { it.species.name.lowercase() }.forEach { (speciesName, recipes) ->
                val naturalRecipes = recipes.filter { it.isNaturalSpawn }
                // Each recipe maps to one rarity from its bucket and weight. A species with one
                // recipe in a common bucket and another in a rare bucket gets both rarities and so
                // matches either rarity filter.
                val rarities = naturalRecipes.map { SpawnRarity.fromBucketOrWeight(it.bucket, it.weight) }.toSet()
                val biomes = naturalRecipes.flatMap { it.biomes }.toSet()
                val dimensions = naturalRecipes.flatMap { it.dimensions }.toSet()
                
                newCache[speciesName] = SpeciesSpawnMetadata(
                    rarities = rarities,
                    biomes = biomes,
                    dimensions = dimensions,
                    hasWildSpawns = naturalRecipes.isNotEmpty()
                )
            }
            // The cache is assigned only after grouping finishes, so if loadSpawnRecipes throws,
            // it stays null and the next call tries the load again.
            spawnMetadataCache = newCache
            newCache
        }
        return cache[species.name.lowercase()] ?: SpeciesSpawnMetadata(emptySet(), emptySet(), emptySet(), false)
    }

    /**
     * With recipes A to B and B to C, A gets (canEvolve true, isEvolutionOfSomething false), B
     * gets (true, true) and C gets (false, true). A species in no recipe falls back to (false,
     * false).
     */
    fun getEvolutionMetadata(species: Species): EvolutionMetadata {
        val cache = evolutionMetadataCache ?: run {
            val newCache = mutableMapOf<String, EvolutionMetadata>()
            val recipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
            val sourceNames = recipes.map { it.sourceSpecies.name.lowercase() }.toSet()
            val targetNames = recipes.map { it.targetSpecies.name.lowercase() }.toSet()
            
            val allSpecies = (sourceNames + targetNames)
            allSpecies.forEach { name ->
                newCache[name] = EvolutionMetadata(
                    canEvolve = sourceNames.contains(name),
                    isEvolutionOfSomething = targetNames.contains(name)
                )
            }
            evolutionMetadataCache = newCache
            newCache
        }
        return cache[species.name.lowercase()] ?: EvolutionMetadata(false, false)
    }

    /**
     * Sums the six base stats of the standard form, and any stat missing from the map counts as 0.
     * The key is the species name only, so other forms never change the cached total.
     */
    fun getBaseStatTotal(species: Species): Int {
        return bstCache.computeIfAbsent(species.name.lowercase()) {
            val bStats = species.standardForm.baseStats
            (bStats[Stats.HP] ?: 0) +
                (bStats[Stats.ATTACK] ?: 0) +
                (bStats[Stats.DEFENCE] ?: 0) +
                (bStats[Stats.SPECIAL_ATTACK] ?: 0) +
                (bStats[Stats.SPECIAL_DEFENCE] ?: 0) +
                (bStats[Stats.SPEED] ?: 0)
        }
    }

    // --- Filtration Logic ---

    fun matches(item: TrackedPokemon, state: PokedexFilterState): Boolean {
        // 1. Types
        if (state.selectedTypes.isNotEmpty() && !matchesTypes(item.species, state.selectedTypes)) return false

        // 2. Spawn Rarity
        if (state.selectedRarity != SpawnRarityFilter.ALL) {
            // The spawn metadata is cached, so fetching it here and again in the biome step costs
            // only a map lookup after the first load.
            val spawnMeta = getSpawnMetadata(item.species)
            // NO_WILD_SPAWN keeps only species without any natural recipe. Every other option
            // needs its rarity in the species' set, and an option whose rarity is null rejects
            // every item.
            if (state.selectedRarity == SpawnRarityFilter.NO_WILD_SPAWN) {
                if (spawnMeta.hasWildSpawns) return false
            } else {
                val targetRarity = state.selectedRarity.rarity
                if (targetRarity == null || !spawnMeta.rarities.contains(targetRarity)) return false
            }
        }

        // 3. Biome
        if (state.selectedBiome != CobblemonBiomeFilter.ALL) {
            val spawnMeta = getSpawnMetadata(item.species)
            if (!matchesBiome(spawnMeta, state.selectedBiome)) return false
        }

        // 4. Generation
        if (state.selectedGen != GenerationFilter.ALL) {
            // A null range leaves the item in. With a range of 1..151, dex number 152 fails.
            val range = state.selectedGen.range
            if (range != null && !range.contains(item.nationalDexNumber)) return false
        }

        // 5. Status
        if (state.selectedStatus != StatusFilter.ALL) {
            // A when expression over the enum must be exhaustive, so the ALL branch is present
            // even though the guard above already excludes it.
            val ok = when (state.selectedStatus) {
                StatusFilter.ALL -> true
                StatusFilter.CAUGHT -> item.isCaught
                StatusFilter.ENCOUNTERED -> item.isEncountered
                StatusFilter.MISSING -> item.isMissing
            }
            if (!ok) return false
        }

        // 6. Evolution status
        if (state.selectedEvolution != EvolutionFilter.ALL) {
            val evo = getEvolutionMetadata(item.species)
            val ok = when (state.selectedEvolution) {
                EvolutionFilter.ALL -> true
                EvolutionFilter.CAN_EVOLVE -> evo.canEvolve
                // A species that is only a source, the start of a line, matches CAN_EVOLVE but
                // neither of the other two options.
                EvolutionFilter.FULLY_EVOLVED -> !evo.canEvolve && evo.isEvolutionOfSomething
                EvolutionFilter.NO_EVOLUTION -> !evo.canEvolve && !evo.isEvolutionOfSomething
            }
            if (!ok) return false
        }

        return true
    }

    /**
     * Selection uses OR: one selected type as primary or secondary type is enough. Type names are
     * lowercased, so the set must hold lowercase ids such as the first field of ALL_TYPES. The
     * standard form is checked first, then every form, so a form with a different typing also
     * makes the species match.
     */
    fun matchesTypes(species: Species, selectedTypes: Set<String>): Boolean {
        if (selectedTypes.isEmpty()) return true
        val primaryName = species.standardForm.primaryType.name.lowercase()
        val secondaryName = species.standardForm.secondaryType?.name?.lowercase()

        if (primaryName in selectedTypes || (secondaryName != null && secondaryName in selectedTypes)) return true
        
        // Also check all forms
        return species.forms.any { form ->
            val p = form.primaryType.name.lowercase()
            val s = form.secondaryType?.name?.lowercase()
            p in selectedTypes || (s != null && s in selectedTypes)
        }
    }

    fun matchesBiome(metadata: SpeciesSpawnMetadata, filter: CobblemonBiomeFilter): Boolean {
        if (filter == CobblemonBiomeFilter.ALL) return true
        if (!metadata.hasWildSpawns) return false

        // Spawns restricted only by dimension (no biome list) match the corresponding dimension filter
        if (filter == CobblemonBiomeFilter.OVERWORLD && metadata.dimensions.any { it.contains("overworld") } && metadata.biomes.isEmpty()) return true
        // These dimension shortcuts apply only when no natural recipe lists any biome. The check
        // is a plain substring test on the dimension id.
        if (filter == CobblemonBiomeFilter.NETHER && metadata.dimensions.any { it.contains("nether") } && metadata.biomes.isEmpty()) return true
        if (filter == CobblemonBiomeFilter.END && metadata.dimensions.any { it.contains("end") } && metadata.biomes.isEmpty()) return true

        // Each biome id or tag loses a leading "#" and its namespace before keyword matching.
        // "#minecraft:is_ocean" becomes "is_ocean", which matches any filter keyword that is a
        // substring of it, such as "ocean".
        return metadata.biomes.any { b ->
            val clean = b.removePrefix("#").substringAfter(":").lowercase()
            filter.tagKeywords.any { kw -> clean.contains(kw) }
        }
    }

    // --- Sorting ---

    fun sort(items: List<TrackedPokemon>, sortOrder: PokedexSortOrder): List<TrackedPokemon> {
        // Returns a new list and leaves the input untouched. Kotlin's sortedBy is stable, so items
        // with equal keys keep their input order. Name sorting compares lowercased translated
        // names, and BST sorting goes through the memoized totals.
        return when (sortOrder) {
            PokedexSortOrder.DEX_ASC -> items.sortedBy { it.nationalDexNumber }
            PokedexSortOrder.DEX_DESC -> items.sortedByDescending { it.nationalDexNumber }
            PokedexSortOrder.NAME_ASC -> items.sortedBy { it.species.translatedName.string.lowercase() }
            PokedexSortOrder.NAME_DESC -> items.sortedByDescending { it.species.translatedName.string.lowercase() }
            PokedexSortOrder.BST_DESC -> items.sortedByDescending { getBaseStatTotal(it.species) }
            PokedexSortOrder.BST_ASC -> items.sortedBy { getBaseStatTotal(it.species) }
        }
    }

    // --- Count helpers ---

    data class FilterCount(val total: Int, val missing: Int)

    /**
     * Spawn metadata and caught state are gathered once per item before looping over every biome
     * option, so the loader cache is consulted only once per item. Here "missing" counts items
     * that are not caught. The ALL option counts every item.
     */
    fun computeBiomeCounts(items: List<TrackedPokemon>): Map<CobblemonBiomeFilter, FilterCount> {
        val result = mutableMapOf<CobblemonBiomeFilter, FilterCount>()
        val itemMetaList = items.map { Triple(it, getSpawnMetadata(it.species), !it.isCaught) }
        for (biome in CobblemonBiomeFilter.values()) {
            var total = 0
            var missing = 0
            for ((_, meta, isMissing) in itemMetaList) {
                if (matchesBiome(meta, biome)) {
                    total++
                    if (isMissing) missing++
                }
            }
            result[biome] = FilterCount(total, missing)
        }
        return result
    }

    /**
     * The per-option tests mirror the rarity step of matches: ALL counts everything, NO_WILD_SPAWN
     * counts species without natural recipes, and other options need their rarity in the species'
     * set.
     */
    fun computeRarityCounts(items: List<TrackedPokemon>): Map<SpawnRarityFilter, FilterCount> {
        val result = mutableMapOf<SpawnRarityFilter, FilterCount>()
        val itemMetaList = items.map { Triple(it, getSpawnMetadata(it.species), !it.isCaught) }
        for (rarity in SpawnRarityFilter.values()) {
            var total = 0
            var missing = 0
            for ((_, meta, isMissing) in itemMetaList) {
                val matches = when (rarity) {
                    SpawnRarityFilter.NO_WILD_SPAWN -> !meta.hasWildSpawns
                    SpawnRarityFilter.ALL -> true
                    else -> rarity.rarity != null && meta.rarities.contains(rarity.rarity)
                }
                if (matches) {
                    total++
                    if (isMissing) missing++
                }
            }
            result[rarity] = FilterCount(total, missing)
        }
        return result
    }

    /**
     * An option whose range is null skips the range check and counts every item, the same way
     * matches lets such items through.
     */
    fun computeGenCounts(items: List<TrackedPokemon>): Map<GenerationFilter, FilterCount> {
        val result = mutableMapOf<GenerationFilter, FilterCount>()
        val itemInfoList = items.map { it.nationalDexNumber to !it.isCaught }
        for (gen in GenerationFilter.values()) {
            val range = gen.range
            var total = 0
            var missing = 0
            for ((dexNum, isMissing) in itemInfoList) {
                if (range != null && !range.contains(dexNum)) continue
                total++
                if (isMissing) missing++
            }
            result[gen] = FilterCount(total, missing)
        }
        return result
    }
}
