package fr.milabex.cobblemon_jei.domain.expedition

import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget

/**
 * spawnConfidence holds the spawn's rarity bucket ("common", "uncommon", "rare", "ultra-rare"),
 * which the zone score and the suggestions read. Omitted arguments give a primary-biome match in
 * the "common" bucket with null weather and time.
 */
data class ZoneTargetMatch(
    val target: PokemonTarget,
    val spawnConfidence: String = "common",
    val requiredWeather: String? = null,
    val requiredTime: String? = null,
    val isPrimaryBiome: Boolean = true
)
