// Stand-in for Cobblemon: one evolution of a form (its result and requirements), and the link back to a pre-evolution.
package com.cobblemon.mod.common.api.pokemon.evolution

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species

interface Evolution {
    /** Id unique within the species, e.g. "pichu-pikachu". */
    val id: String
    /** What the Pokémon becomes, e.g. "raichu form=alola". */
    val result: PokemonProperties
    val requirements: MutableSet<EvolutionRequirement>
}

/** The species (and form) a species evolves from, resolved by name when first read. */
class PreEvolution(private val speciesName: String, private val formName: String? = null) {
    val species: Species
        get() = PokemonSpecies.getByName(speciesName) ?: throw IllegalStateException("Unknown pre-evolution species $speciesName")

    val form: FormData
        get() = formName?.let { name -> species.forms.firstOrNull { it.name.equals(name, ignoreCase = true) } } ?: species.standardForm

    override fun toString(): String = if (formName == null) speciesName else "$speciesName $formName"
}
