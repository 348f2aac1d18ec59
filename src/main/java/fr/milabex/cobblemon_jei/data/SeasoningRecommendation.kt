/*
 * Holds one recommended seasoning for a numbered slot, with its item, text, and how to create and
 * find it.
 */
package fr.milabex.cobblemon_jei.data

import net.minecraft.world.item.ItemStack

data class SeasoningRecommendation(
    val slotNumber: Int,
    val itemStack: ItemStack,
    val itemId: String,
    val title: String,
    val roleDescription: String,
    val howToCreate: HowToCreate,
    val whereToFind: WhereToFind
)
