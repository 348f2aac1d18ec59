// Stand-in for Cobblemon: a condition of an evolution, read from a requirement's "variant" in species files.
package com.cobblemon.mod.common.api.pokemon.evolution.requirement

interface EvolutionRequirement {
    /** The "variant" name it is read from, e.g. "level". */
    val variant: String
}
