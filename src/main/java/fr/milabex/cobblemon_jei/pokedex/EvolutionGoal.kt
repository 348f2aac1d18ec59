/*
 * Holds one evolution candidate: source and target species and form, the recipe, and the state of
 * each requirement such as level, friendship, items, gender, form and move. Every field is fixed
 * at construction, and the derived properties read only the owned list, the missing items and the
 * form match. Gender, form and move default to unrestricted and met.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.recipe.PokemonEvolutionRecipe
import net.minecraft.world.item.ItemStack

data class EvolutionGoal(
    val sourceSpecies: Species,
    val sourceForm: com.cobblemon.mod.common.pokemon.FormData,
    val targetSpecies: Species,
    val targetForm: com.cobblemon.mod.common.pokemon.FormData,
    val recipe: PokemonEvolutionRecipe,
    val feasibility: EvolutionFeasibility,
    val ownedSourcePokemons: List<OwnedPokemonInfo>,
    val requiredItems: List<ItemStack>,
    val missingItems: List<ItemStack>,
    val minLevel: Int?,
    val isLevelMet: Boolean,
    val minFriendship: Int?,
    val isFriendshipMet: Boolean,
    val requirementsSummary: String,
    val additionalConditions: List<String>,
    val targetStatus: PokedexStatus,
    val requiredGender: Gender? = null,
    val hasGenderMatch: Boolean = true,
    val requiredForm: FormData? = null,
    val hasFormMatch: Boolean = true,
    val requiredMove: String? = null,
    val requiredMoveType: String? = null,
    val moveStatus: MoveRequirementStatus = MoveRequirementStatus.NOT_REQUIRED,
    val moveLearnLevel: Int? = null,
    val stepsRequired: Int? = null,
    val useMoveCount: Int? = null,
    val specialActionSummary: String? = null
) {
    /**
     * An owned source whose form does not match counts as not having the source at all.
     */
    val hasSourceInPC: Boolean get() = hasFormMatch && ownedSourcePokemons.isNotEmpty()
    /**
     * Only missingItems decides this, so the result is true whenever it is empty, whatever
     * requiredItems holds.
     */
    val hasAllRequiredItems: Boolean get() = missingItems.isEmpty()
    // First owned location, followed by how many more owned copies exist elsewhere
    val sourceLocationSummary: String get() = if (ownedSourcePokemons.isEmpty()) "Non possédé" else {
        // The list is known to be non-empty here, so its order decides which location is shown.
        val top = ownedSourcePokemons.first().location
        // With three owned copies and the first in "Box 2", this gives "Box 2 (+2)".
        if (ownedSourcePokemons.size == 1) top else "$top (+${ownedSourcePokemons.size - 1})"
    }
}
