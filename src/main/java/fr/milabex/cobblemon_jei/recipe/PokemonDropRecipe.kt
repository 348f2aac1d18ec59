/*
 * Ties a species form to its drops and roll range, deriving an ingredient and display labels from
 * them.
 */
package fr.milabex.cobblemon_jei.recipe

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient

/**
 * Représente une recette de loot/drop de Cobblemon pour une forme spécifique.
 */
data class PokemonDropRecipe(
    val species: Species,
    val form: FormData,
    val drops: List<PokemonDropItem>,
    val minRolls: Int = 1,
    val maxRolls: Int = 1
) {
    val pokemonIngredient = PokemonSpeciesIngredient(species, form)

    /**
     * Blank names and "Normal", in any letter case, give null, so only distinct forms keep a
     * label.
     */
    val formName: String? = form.name.let { name ->
        if (name.isNotBlank() && !name.equals("Normal", true)) name else null
    }

    val rollsDisplay: String
        get() = if (minRolls == maxRolls) {
            if (minRolls <= 1) "1" else minRolls.toString()
        } else {
            "$minRolls - $maxRolls"
        }
}
