// Stand-in for Cobblemon: the "uncatchable" mark of a Pokémon, and the check whether a Pokémon entity can be caught.
package com.cobblemon.mod.common.pokemon.properties

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon

object UncatchableProperty {
    fun isCatchable(entity: PokemonEntity): Boolean = isCatchable(entity.pokemon)

    fun isCatchable(pokemon: Pokemon): Boolean = !pokemon.isUncatchable() && !pokemon.isPlayerOwned()

    @JvmOverloads
    fun mark(pokemon: Pokemon, uncatchable: Boolean = true) {
        pokemon.uncatchable = uncatchable
    }
}
