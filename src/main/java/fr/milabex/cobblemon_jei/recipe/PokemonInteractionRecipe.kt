package fr.milabex.cobblemon_jei.recipe

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

/**
 * Represents a Pokemon interaction recipe: interact with a specific Pokemon species
 * to obtain items.
 *
 * @property species The Cobblemon species this interaction applies to.
 * @property form The Pokemon form this interaction applies to.
 * @property actionTranslationKey The translation key for the interaction name (e.g. "Harvest", "Shear").
 * @property requiredTools List of required tool item stacks. Empty if bare-hand.
 * @property outputs List of items produced by this interaction.
 * @property conditions List of condition translation keys (e.g. "Only during night").
 * @property cooldownTicks The cooldown in ticks before the interaction can be repeated.
 */
data class PokemonInteractionRecipe(
    val species: Species,
    val form: FormData,
    val actionTranslationKey: String,
    val requiredTools: List<ItemStack> = emptyList(),
    val outputs: List<PokemonInteractionDrop> = emptyList(),
    val conditions: List<String> = emptyList(),
    val cooldownTicks: Int = 0
) {
    /**
     * Built once per recipe and declared in the body, so the data class's equals, hashCode and
     * copy ignore it and compare only the constructor properties.
     */
    val pokemonIngredient = PokemonSpeciesIngredient(species, form)
    val actionName: Component get() = Component.translatable(actionTranslationKey)
    /**
     * Uses Minecraft's 20 ticks per second with integer division, e.g. 50 ticks gives 2 and 19
     * ticks gives 0. Zero or negative ticks also give 0, which the category shows as instant.
     */
    val cooldownSeconds: Int get() = if (cooldownTicks > 0) cooldownTicks / 20 else 0
}
