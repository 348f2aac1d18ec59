/*
 * Data-class event carrying one goal; equality compares the wrapped goal.
 */
package fr.milabex.cobblemon_jei.domain.events

import fr.milabex.cobblemon_jei.domain.goals.ExplorationGoal

data class ExplorationGoalAdded(val goal: ExplorationGoal) : ExplorationEvent
