// Stand-in for Cobblemon: the item that shows a Pokémon (a stack carries the species id, the aspects and the species name).
package com.cobblemon.mod.common.item

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.network.chat.Component
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

class PokemonItem : Item(Item.Properties().stacksTo(1)) {
    companion object {
        const val SPECIES_KEY = "cobblemon:species"
        const val ASPECTS_KEY = "cobblemon:aspects"

        /** A stack of count showing the species with these aspects ("shiny" among them for a shiny one). */
        @JvmStatic
        @JvmOverloads
        fun from(species: Species, aspects: Set<String> = emptySet(), count: Int = 1): ItemStack {
            val stack = ItemStack(CobblemonItems.POKEMON_MODEL, count)
            stack.setData(SPECIES_KEY, species.resourceIdentifier)
            stack.setData(ASPECTS_KEY, aspects.toSet())
            val name = species.translatedName
            if (aspects.any { it.equals("shiny", ignoreCase = true) }) name.append(Component.literal(" ★"))
            stack.setCustomName(name)
            return stack
        }

        @JvmStatic
        @JvmOverloads
        fun from(pokemon: Pokemon, count: Int = 1): ItemStack = from(pokemon.species, pokemon.aspects, count)
    }
}
