/*
 * Snapshot of Pokédex progress counts, with completion derived from caught versus total species.
 */
package fr.milabex.cobblemon_jei.pokedex

data class PokedexTrackerStats(
    val totalSpecies: Int,
    val caughtCount: Int,
    val encounteredCount: Int,
    val missingCount: Int,
    val readyEvolutionsCount: Int,
    val pcEvolutionsCount: Int
) {
    /**
     * Caught as a percentage of all species, so 150 of 300 gives 50.0; a total of zero returns 0
     * instead of dividing.
     */
    val completionPercent: Float
        get() = if (totalSpecies > 0) (caughtCount.toFloat() / totalSpecies * 100f) else 0f
}
