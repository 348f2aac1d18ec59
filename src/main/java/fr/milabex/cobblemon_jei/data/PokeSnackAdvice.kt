package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.world.item.ItemStack

/**
 * Advice for one specific Pokemon species/form.
 */
data class PokeSnackAdvice(
    val targetSpecies: Species,
    val targetForm: FormData,
    val hasWildSpawns: Boolean,
    val baseRarity: String?,
    val fallbackPreEvolution: Species?,
    val seasonings: List<SeasoningRecommendation>,
    val potBaseIngredients: List<ItemStack>,
    val explanationSummary: String,
)
