// Stand-in for Cobblemon: an evolution on using an item on the Pokémon ("variant": "item_interact").
package com.cobblemon.mod.common.pokemon.evolution.variants

import com.cobblemon.mod.common.api.item.ItemCondition
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement

open class ItemInteractionEvolution(
    override val id: String,
    override val result: PokemonProperties,
    /** The item to use ("requiredContext": an item id or "#tag"). */
    val requiredContext: ItemCondition? = null,
    override val requirements: MutableSet<EvolutionRequirement> = LinkedHashSet()
) : Evolution {
    override fun toString(): String = "ItemInteractionEvolution($id -> $result)"
}
