/*
 * Holds one exploration goal: a target, goal type, priority and status, with creation and optional
 * completion times in epoch milliseconds and a random id by default.
 */
package fr.milabex.cobblemon_jei.domain.goals

import java.util.UUID

/**
 * Represents a single exploration goal
 */
data class ExplorationGoal(
    val id: UUID = UUID.randomUUID(),
    val target: PokemonTarget,
    val goalType: GoalType = GoalType.CAPTURE,
    val priority: Int = 0,
    val status: GoalStatus = GoalStatus.ACTIVE,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null
) {
    /**
     * These flags are computed from status on each read, so exactly one is true.
     */
    val isActive: Boolean get() = status == GoalStatus.ACTIVE
    val isCompleted: Boolean get() = status == GoalStatus.COMPLETED
    val isPaused: Boolean get() = status == GoalStatus.PAUSED
}
