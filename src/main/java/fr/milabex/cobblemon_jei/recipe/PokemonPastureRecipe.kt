package fr.milabex.cobblemon_jei.recipe

import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

/**
 * Represents a single pasture job combination displayed in JEI.
 *
 * @property jobId          Unique key, e.g. "collect", "dig_blue", "fish_blue"
 * @property jobTitleKey    Translation key for the job name
 * @property eligiblePokemon List of Pokemon species that can do this job
 * @property targetInputs   Item(s) the Pokemon interacts with (e.g. grass, bucket on soil, fishing rod)
 * @property outputs        List of output item stacks; each inner list = one output slot
 * @property cooldownSeconds Pasture cooldown in seconds (0 or less = continuous)
 * @property requirementsDescription Human-readable unlock requirements
 * @property actionDescriptionKey    Translation key for the Pokemon's action
 */
data class PokemonPastureRecipe(
    val jobId: String,
    val jobTitleKey: String,
    val eligiblePokemon: List<PokemonSpeciesIngredient>,
    val targetInputs: List<ItemStack>,
    val outputs: List<List<ItemStack>>,
    val cooldownSeconds: Int = 0,
    val requirementsDescription: String,
    val actionDescriptionKey: String
) {
    /**
     * A new translatable Component is built on every read, so the title follows the current
     * language.
     */
    val jobTitle: Component get() = Component.translatable(jobTitleKey)
    val actionDescription: Component get() = Component.translatable(actionDescriptionKey)
    /**
     * A zero or negative cooldown counts as continuous. This picks the badge text and colour and
     * the cooldown line in the card.
     */
    val isContinuous: Boolean get() = cooldownSeconds <= 0
}
