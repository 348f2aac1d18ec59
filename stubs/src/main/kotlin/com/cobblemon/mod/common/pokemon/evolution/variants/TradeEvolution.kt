// Stand-in for Cobblemon: an evolution on being traded ("variant": "trade"), optionally for a given partner.
package com.cobblemon.mod.common.pokemon.evolution.variants

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement

open class TradeEvolution(
    override val id: String,
    override val result: PokemonProperties,
    /** The partner the trade must be for, when any ("requiredContext"). */
    val requiredContext: PokemonProperties? = null,
    override val requirements: MutableSet<EvolutionRequirement> = LinkedHashSet()
) : Evolution {
    override fun toString(): String = "TradeEvolution($id -> $result)"
}
