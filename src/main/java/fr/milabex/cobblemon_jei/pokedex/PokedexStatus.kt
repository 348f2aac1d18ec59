/*
 * Tracks whether a Pokédex entry is caught, encountered, or missing.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class PokedexStatus {
    CAUGHT, ENCOUNTERED, MISSING
}
