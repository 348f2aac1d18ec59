package fr.milabex.cobblemon_jei.ingredient

import mezz.jei.api.ingredients.IIngredientHelper
import mezz.jei.api.ingredients.IIngredientType
import mezz.jei.api.ingredients.subtypes.UidContext
import net.minecraft.resources.ResourceLocation

/**
 * Helper for PokemonSpeciesIngredient with JEI.
 * Handles identification and data retrieval.
 */
class PokemonIngredientHelper : IIngredientHelper<PokemonSpeciesIngredient> {

    override fun getIngredientType(): IIngredientType<PokemonSpeciesIngredient> = PokemonSpeciesIngredient.TYPE

    override fun getDisplayName(ingredient: PokemonSpeciesIngredient): String {
        val baseName = ingredient.species.translatedName.string
        val form = ingredient.form
        // Blank forms and forms named exactly "normal" show the bare species name; this check is
        // case-sensitive.
        return if (form.name.isNotBlank() && form.name != "normal") {
            // Format the form name for display (e.g. "alolan" -> "Alolan")
            val formName = form.name.replaceFirstChar { it.uppercase() }
            "$baseName ($formName)"
        } else {
            baseName
        }
    }

    override fun getUniqueId(ingredient: PokemonSpeciesIngredient, context: UidContext): String {
        // ID unique for this specific species AND form (e.g. cobblemon:pikachu#alolan)
        return "${ingredient.id}#${ingredient.form.name}"
    }

    override fun getWildcardId(ingredient: PokemonSpeciesIngredient): String {
        // The wildcard ID represents the Pokémon independently of its form
        return ingredient.id.toString()
    }

    override fun getResourceLocation(ingredient: PokemonSpeciesIngredient): ResourceLocation {
        return ingredient.id
    }

    /**
     * Fixed label for every ingredient, whatever the id's namespace.
     */
    override fun getDisplayModId(ingredient: PokemonSpeciesIngredient): String = "Cobblemon"

    override fun copyIngredient(ingredient: PokemonSpeciesIngredient): PokemonSpeciesIngredient {
        // A shallow copy holding the same species and form, so it is equal to the original.
        return ingredient.copy()
    }

    override fun isValidIngredient(ingredient: PokemonSpeciesIngredient): Boolean {
        // Species are always valid if they exist
        return true
    }

    override fun getErrorInfo(ingredient: PokemonSpeciesIngredient?): String {
        return if (ingredient != null) {
            "PokemonSpeciesIngredient[species=${ingredient.species.name}, form=${ingredient.form.name}]"
        } else {
            "PokemonSpeciesIngredient[null]"
        }
    }

    /**
     * The primary hue is added before the secondary, so a failure reading the secondary type still
     * leaves the primary colour; a failure on the primary leaves an empty list.
     */
    override fun getColors(ingredient: PokemonSpeciesIngredient): Iterable<Int> {
        val colors = mutableListOf<Int>()
        // Use type colors
        try {
            colors.add(ingredient.form.primaryType.hue)
            ingredient.form.secondaryType?.let { colors.add(it.hue) }
        } catch (e: Throwable) {
            // Keep whatever colors were collected
        }
        return colors
    }
}
