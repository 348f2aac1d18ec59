/*
 * Enumerates the states a move requirement can be in, from not needed to unlearnable.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class MoveRequirementStatus {
    NOT_REQUIRED,
    KNOWN,
    RELEARNABLE,
    LEVEL_UP,
    TM_IN_INVENTORY,
    TM_MISSING,
    CANNOT_LEARN
}
