/*
 * Pairs a type identifier with a display name and a color value.
 */
package fr.milabex.cobblemon_jei.pokedex

data class PokemonTypeOption(
    val id: String,
    val displayName: String,
    val color: Int
)
