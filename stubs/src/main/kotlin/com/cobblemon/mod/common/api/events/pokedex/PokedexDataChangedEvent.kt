// Stand-in for Cobblemon: the event raised after a player's Pokédex learnt something about a Pokémon.
package com.cobblemon.mod.common.api.events.pokedex

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

/** Where the new knowledge came from: the Pokémon seen or caught. */
class PokedexEntryDataSource(val pokemon: Pokemon)

object PokedexDataChangedEvent {
    /** The Pokédex of the player playerUUID now holds knowledge of dataSource's Pokémon. */
    class Post(val dataSource: PokedexEntryDataSource, val knowledge: PokedexEntryProgress, val playerUUID: UUID) {
        constructor(pokemon: Pokemon, knowledge: PokedexEntryProgress, playerUUID: UUID) :
            this(PokedexEntryDataSource(pokemon), knowledge, playerUUID)
    }
}
