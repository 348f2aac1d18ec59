/*
 * Holds the conditions under which one Pokémon species and form appears, covering natural spawn
 * settings, fishing lure/rod/bait needs, structure limits and monument pedestal data. The only
 * derived value is an ingredient built from the species and form.
 */
package fr.milabex.cobblemon_jei.recipe

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient

/**
 * The form defaults to the species' standard form. Equality, hashCode and copy() in this data
 * class use only these constructor values.
 */
data class PokemonSpawnRecipe(
    val species: Species,
    val form: FormData = species.standardForm,

    val isNaturalSpawn: Boolean = true,
    val bucket: String = "common",
    val weight: Float = 0f,
    val levelMin: Int = 1,
    val levelMax: Int = 100,
    val context: String = "grounded",

    val biomes: Set<String> = emptySet(),
    val antiBiomes: Set<String> = emptySet(),
    val dimensions: Set<String> = emptySet(),
    val timeRange: String = "any",
    val weather: String = "any",
    val canSeeSky: Boolean? = null,
    val minSkyLight: Int? = null,
    val maxSkyLight: Int? = null,
    val minY: Int? = null,
    val maxY: Int? = null,

    val neededBaseBlocks: Set<String> = emptySet(),
    val neededNearbyBlocks: Set<String> = emptySet(),
    val minLight: Int? = null,
    val maxLight: Int? = null,
    val moonPhase: Int? = null,
    val isSlimeChunk: Boolean? = null,

    val minLureLevel: Int? = null,
    val maxLureLevel: Int? = null,
    val rodType: String? = null,
    val bait: String? = null,
    val structures: Set<String> = emptySet(),
    val antiStructures: Set<String> = emptySet(),

    val notes: String = "",

    val isMonumentSpawn: Boolean = false,
    val monumentStructureId: String? = null,
    val monumentPedestalBlock: String? = null
) {
    /**
     * Built once per instance, so copy() with another form makes a new ingredient. Declared in the
     * body, so it stays out of equals and toString.
     */
    val pokemonIngredient = PokemonSpeciesIngredient(species, form)
}
