/*
 * Event carrying the complete active target list, which may be empty.
 */
package fr.milabex.cobblemon_jei.domain.events

import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget

data class TargetSelectionChanged(val activeTargets: List<PokemonTarget>) : ExplorationEvent
