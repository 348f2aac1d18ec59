package fr.milabex.cobblemon_jei.pokedex

/**
 * Marque la faisabilité de l'évolution
 */
enum class EvolutionFeasibility {
    READY_TO_EVOLVE,
    CAN_EVOLVE_WITH_PC,
    MISSING_BASE_POKEMON
}
