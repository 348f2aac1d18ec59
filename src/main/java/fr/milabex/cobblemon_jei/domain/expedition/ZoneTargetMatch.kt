package fr.milabex.cobblemon_jei.domain.expedition

import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget

/**
 * Omitted arguments give a primary-biome match with confidence "EXACT_DATA" and null weather and
 * time.
 */
data class ZoneTargetMatch(
    val target: PokemonTarget,
    val spawnConfidence: String = "EXACT_DATA",
    val requiredWeather: String? = null,
    val requiredTime: String? = null,
    val isPrimaryBiome: Boolean = true
)
