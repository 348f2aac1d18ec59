package fr.milabex.cobblemon_jei.domain.goals

import net.minecraft.resources.ResourceLocation

/**
 * Represents a specific Pokémon target for exploration
 */
data class PokemonTarget(
    val speciesId: ResourceLocation,
    val formId: ResourceLocation? = null,
    val shiny: Boolean = false,
    val customLabel: String? = null
) {
    /**
     * Checks if this target matches a given species, form and shininess
     */
    fun matches(speciesRes: ResourceLocation, formRes: ResourceLocation? = null, isShiny: Boolean = false): Boolean {
        if (speciesRes != speciesId) return false
        // A null form on either side matches any form.
        if (formId != null && formRes != null && formRes != formId) return false
        // Only shiny targets restrict shininess; non-shiny targets also accept shiny Pokémon.
        if (shiny && !isShiny) return false
        return true
    }
}
