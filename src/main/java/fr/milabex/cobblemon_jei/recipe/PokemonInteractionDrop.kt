/*
 * Holds an item stack with a count range; getQuantityDisplay gives "2" when min equals max,
 * otherwise "1 - 3".
 */
package fr.milabex.cobblemon_jei.recipe

import net.minecraft.world.item.ItemStack

data class PokemonInteractionDrop(
    val itemStack: ItemStack,
    val minCount: Int = 1,
    val maxCount: Int = 1
) {
    fun getQuantityDisplay(): String {
        return if (minCount == maxCount) {
            "$minCount"
        } else {
            "$minCount - $maxCount"
        }
    }
}
