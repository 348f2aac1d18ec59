/*
 * Lists the evolution-stage filter choices, each with a string id and a French display label.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class EvolutionFilter(val id: String, val displayName: String) {
    ALL("all", "Tous les stades"),
    CAN_EVOLVE("can_evolve", "Peut encore évoluer"),
    FULLY_EVOLVED("fully_evolved", "Forme finale (Ne peut plus évoluer)"),
    NO_EVOLUTION("no_evolution", "Sans évolution (Pokémon unique)")
}
