// Stand-in for Cobblemon: a species' or form's behaviour traits (fire immunity, vibration damping, the items it wants).
package com.cobblemon.mod.common.pokemon.ai

class PokemonBehaviour(
    val fireImmune: Boolean = false,
    val dampensVibrations: Boolean = false,
    val itemInteract: ItemInteractBehaviour? = null
)

/** The items a Pokémon accepts to be fed or given. */
class ItemInteractBehaviour(val desiredItems: List<DesiredItem> = emptyList())

/** One accepted item: an item id or "#tag". */
class DesiredItem(val item: String) {
    override fun toString(): String = item
}
