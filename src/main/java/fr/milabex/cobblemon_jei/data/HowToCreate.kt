package fr.milabex.cobblemon_jei.data

import net.minecraft.world.item.ItemStack

// Represents how a berry variant can be created
sealed class HowToCreate {
    // Can be crafted from a standard recipe
    data class Crafting(
        val recipeDescription: String,
        val ingredients: List<ItemStack>
    ) : HowToCreate()

    // Must be discovered through mutation between two parent berries
    data class BerryMutation(
        val parent1: ItemStack,
        val parent2: ItemStack,
        val description: String
    ) : HowToCreate()

    // Cannot be created by players
    data class NonCraftable(
        val reason: String
    ) : HowToCreate()
}
