/*
 * Bundles a species' identity, dex numbers, forms, evolutions and spawn entries, plus form
 * lookups.
 */
package fr.milabex.cobblemon_jei.domain.model

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

data class PokemonSpeciesInfo(
    val id: ResourceLocation,
    val name: String,
    val displayName: Component,
    val nationalDexNumber: Int,
    val generation: Int,
    val forms: List<PokemonFormInfo> = emptyList(),
    val evolutions: List<EvolutionInfo> = emptyList(),
    val spawnEntries: List<SpawnEntryInfo> = emptyList()
) {
    /**
     * Falls back to the first form when none is flagged standard; null only if forms is empty.
     */
    val standardForm: PokemonFormInfo?
        get() = forms.find { it.isStandard } ?: forms.firstOrNull()

    /**
     * Case-insensitive match; with duplicate names the first in list order wins.
     */
    fun findForm(formName: String): PokemonFormInfo? =
        forms.find { it.formName.equals(formName, ignoreCase = true) }
}
