// Stand-in for Cobblemon: the events about one Pokémon: caught by a player, finished evolving, scanned with the Pokédex.
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.world.entity.player.Player

/** A player caught pokemon. */
class PokemonCapturedEvent(val pokemon: Pokemon, val player: Player)

/** pokemon has finished evolving (it is now the new species). */
class EvolutionCompleteEvent(val pokemon: Pokemon)

/** What a Pokédex scan saw of a Pokémon. */
class ScannedPokemonData(val pokemon: Pokemon)

/** player scanned a Pokémon with the Pokédex. */
class PokemonScannedEvent(val player: Player, val scannedPokemonEntityData: ScannedPokemonData) {
    constructor(player: Player, pokemon: Pokemon) : this(player, ScannedPokemonData(pokemon))
}
