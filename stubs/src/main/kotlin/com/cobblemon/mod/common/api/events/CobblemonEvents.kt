// Stand-in for Cobblemon: the event streams the mod subscribes to; the host posts to them (capture, scan, evolution, Pokédex change).
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.events.pokedex.PokedexDataChangedEvent
import com.cobblemon.mod.common.api.events.pokemon.EvolutionCompleteEvent
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent
import com.cobblemon.mod.common.api.events.pokemon.PokemonScannedEvent
import com.cobblemon.mod.common.api.reactive.EventObservable

object CobblemonEvents {
    @JvmField val POKEMON_CAPTURED = EventObservable<PokemonCapturedEvent>()
    @JvmField val EVOLUTION_COMPLETE = EventObservable<EvolutionCompleteEvent>()
    @JvmField val POKEMON_SCANNED = EventObservable<PokemonScannedEvent>()
    @JvmField val POKEDEX_DATA_CHANGED_POST = EventObservable<PokedexDataChangedEvent.Post>()
}
