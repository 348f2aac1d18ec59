/*
 * Value-compared holder pairing food item stacks with a separate list of food name strings.
 */
package fr.milabex.cobblemon_jei.data

import net.minecraft.world.item.ItemStack

data class SpeciesFoodData(
    val foodItems: List<ItemStack>,
    val specificFoodNames: List<String>
)
