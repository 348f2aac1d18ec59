// Stand-in for Cobblemon: an evolution on levelling up ("variant": "level_up").
package com.cobblemon.mod.common.pokemon.evolution.variants

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement

open class LevelUpEvolution(
    override val id: String,
    override val result: PokemonProperties,
    override val requirements: MutableSet<EvolutionRequirement> = LinkedHashSet()
) : Evolution {
    override fun toString(): String = "LevelUpEvolution($id -> $result)"
}
