package fr.milabex.cobblemon_jei.compat.rct

/**
 * État de progression d'une série de dresseurs.
 */
enum class RctProgressionStatus { DEFEATED, AVAILABLE, LOCKED }
