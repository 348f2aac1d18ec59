/*
 * Describes one obtainable item with its drop chance and count range, and formats both as short
 * strings for display.
 */
package fr.milabex.cobblemon_jei.recipe

import net.minecraft.world.item.ItemStack
import java.util.Locale

/**
 * Représente un objet pouvant être obtenu d'un Cobblemon.
 */
data class PokemonDropItem(
    val itemStack: ItemStack,
    val percentage: Float,
    val minCount: Int,
    val maxCount: Int,
    val isEvolutionItem: Boolean = false // Distingue les objets d'évolution des objets classiques
) {
    /**
     * Equal bounds show one number: 2..2 gives "x2", while 1..3 gives "x1-3".
     */
    val quantityDisplay: String
        get() = if (minCount == maxCount) {
            "x$minCount"
        } else {
            "x$minCount-$maxCount"
        }

    val percentageDisplay: String
        get() {
            // Anything at or above 100 caps at "100%", 25.0 shows "25%", and 12.5 shows "12.5%",
            // with the US locale keeping a dot as separator.
            return when {
                percentage >= 100f -> "100%"
                percentage % 1f == 0f -> "${percentage.toInt()}%"
                else -> String.format(Locale.US, "%.1f%%", percentage)
            }
        }
}
