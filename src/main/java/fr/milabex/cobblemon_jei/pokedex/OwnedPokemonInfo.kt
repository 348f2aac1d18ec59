/*
 * Wraps an owned Pokemon with where it is kept, whether it is in the party, and its box index.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.world.item.ItemStack

data class OwnedPokemonInfo(
    val pokemon: Pokemon,
    val location: String,
    val isParty: Boolean,
    val boxIndex: Int = -1
) {
    /**
     * These getters read the wrapped Pokemon on every access, so they show its current values and
     * take no part in data-class equality.
     */
    val level: Int get() = pokemon.level
    val friendship: Int get() = pokemon.friendship
    val heldItem: ItemStack get() = pokemon.heldItem()
    val gender: Gender get() = pokemon.gender
}
