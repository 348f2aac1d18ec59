package fr.milabex.cobblemon_jei.recipe

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import net.minecraft.world.item.ItemStack

/**
 * Représente une recette d'évolution Pokémon pour l'affichage dans JEI.
 *
 * Cette classe stocke les informations nécessaires pour afficher une évolution
 * dans l'interface utilisateur de JEI, incluant le Pokémon de base, le Pokémon
 * évolué, les conditions requises et la variante d'évolution.
 *
 * @property sourceSpecies L'espèce Pokémon de base avant l'évolution
 * @property sourceForm La forme du Pokémon de base
 * @property targetSpecies L'espèce Pokémon évolué après l'évolution
 * @property targetForm La forme du Pokémon évolué
 * @property requiredItems Liste des items nécessaires pour déclencher l'évolution
 * @property evolutionVariant Variante de l'évolution
 * @property requirementsSummary Résumé des conditions d'évolution pour l'affichage
 * @property additionalConditions Conditions supplémentaires pour l'évolution
 */
data class PokemonEvolutionRecipe(
    val sourceSpecies: Species,
    val sourceForm: FormData,
    val targetSpecies: Species,
    val targetForm: FormData,
    val requiredItems: List<ItemStack> = emptyList(),
    val evolutionVariant: String,
    val requirementsSummary: String,
    val additionalConditions: List<String> = emptyList(),
    val requiredGender: Gender? = null,
    val requiredMove: String? = null,
    val requiredMoveType: String? = null,
    val useMoveCount: Int? = null,
    val stepsAmount: Int? = null,
    val criticalHits: Int? = null,
    val damageTaken: Int? = null,
    val recoilDamage: Int? = null,
    val defeatTarget: String? = null,
    val defeatAmount: Int? = null,
    val partyMember: String? = null,
    val statCompare: String? = null,
    val moonPhase: String? = null,
    val minLevel: Int? = null,
    val minFriendship: Int? = null
) {
    /**
     * Built once when the recipe is constructed, from the source species and form. Because it is
     * declared in the class body, it is left out of the generated equals, hashCode, toString and
     * componentN functions, while copy() rebuilds it from the copied values.
     */
    val inputIngredient = PokemonSpeciesIngredient(sourceSpecies, sourceForm)
    /**
     * Pairs the target species with the target form, never the source form, so the evolved form
     * stays distinct from the base one.
     */
    val outputIngredient = PokemonSpeciesIngredient(targetSpecies, targetForm)
}
