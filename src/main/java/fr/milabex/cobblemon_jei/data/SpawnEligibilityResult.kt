/*
 * Carries an eligibility verdict with its status, summary text, blocking reasons and the relevant
 * recipe, which may be null.
 */
package fr.milabex.cobblemon_jei.data

import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe

import net.minecraft.network.chat.Component

data class SpawnEligibilityResult(
    val status: SpawnEligibilityStatus,
    val summary: Component,
    val blockingReasons: List<String>,
    val matchingRecipe: PokemonSpawnRecipe?
)
