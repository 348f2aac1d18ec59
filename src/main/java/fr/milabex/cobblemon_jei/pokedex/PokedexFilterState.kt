/*
 * Holds the mutable Pokédex filter and sort selections. isActive and activeCount both compare each
 * selection against its default, and reset puts every selection back to that same default.
 */
package fr.milabex.cobblemon_jei.pokedex

data class PokedexFilterState(
    var selectedTypes: MutableSet<String> = mutableSetOf(),
    var selectedRarity: SpawnRarityFilter = SpawnRarityFilter.ALL,
    var selectedBiome: CobblemonBiomeFilter = CobblemonBiomeFilter.ALL,
    var selectedGen: GenerationFilter = GenerationFilter.ALL,
    var selectedStatus: StatusFilter = StatusFilter.ALL,
    var selectedEvolution: EvolutionFilter = EvolutionFilter.ALL,
    var selectedSort: PokedexSortOrder = PokedexSortOrder.DEX_ASC
) {
    /**
     * True when any selection differs from its default, and a non-default sort order counts here
     * too.
     */
    val isActive: Boolean
        get() = selectedTypes.isNotEmpty() || 
                selectedRarity != SpawnRarityFilter.ALL || 
                selectedBiome != CobblemonBiomeFilter.ALL || 
                selectedGen != GenerationFilter.ALL || 
                selectedStatus != StatusFilter.ALL || 
                selectedEvolution != EvolutionFilter.ALL || 
                selectedSort != PokedexSortOrder.DEX_ASC
    
    /**
     * Sort order is counted as well, so this returns above zero exactly when isActive is true.
     */
    fun activeCount(): Int {
        var count = 0
        // Each selected type counts on its own, e.g. two types plus a generation filter gives 3.
        if (selectedTypes.isNotEmpty()) count += selectedTypes.size
        if (selectedRarity != SpawnRarityFilter.ALL) count++
        if (selectedBiome != CobblemonBiomeFilter.ALL) count++
        if (selectedGen != GenerationFilter.ALL) count++
        if (selectedStatus != StatusFilter.ALL) count++
        if (selectedEvolution != EvolutionFilter.ALL) count++
        if (selectedSort != PokedexSortOrder.DEX_ASC) count++
        return count
    }
    
    fun reset() {
        // clear() empties the existing set in place, so any other holder of that set sees it
        // emptied too.
        selectedTypes.clear()
        selectedRarity = SpawnRarityFilter.ALL
        selectedBiome = CobblemonBiomeFilter.ALL
        selectedGen = GenerationFilter.ALL
        selectedStatus = StatusFilter.ALL
        selectedEvolution = EvolutionFilter.ALL
        selectedSort = PokedexSortOrder.DEX_ASC
    }
}
