/*
 * Describes one species form: name, aspect strings, up to two elemental types, and a standard-form
 * flag.
 */
package fr.milabex.cobblemon_jei.domain.model

import com.cobblemon.mod.common.api.types.ElementalType

data class PokemonFormInfo(
    val formName: String,
    val aspects: List<String> = emptyList(),
    val primaryType: ElementalType? = null,
    val secondaryType: ElementalType? = null,
    val isStandard: Boolean = false
)
