// Stand-in for Cobblemon: how much the Pokédex knows of a species or form, in rising order.
package com.cobblemon.mod.common.api.pokedex

enum class PokedexEntryProgress {
    NONE,
    ENCOUNTERED,
    CAUGHT
}
