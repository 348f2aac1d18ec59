/*
 * Event naming a goal only by its UUID, without the goal object.
 */
package fr.milabex.cobblemon_jei.domain.events

import java.util.UUID

data class ExplorationGoalRemoved(val goalId: UUID) : ExplorationEvent
