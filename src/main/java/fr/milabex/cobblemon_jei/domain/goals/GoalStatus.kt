package fr.milabex.cobblemon_jei.domain.goals

/**
 * Status of an exploration goal
 */
enum class GoalStatus {
    /**
     * Each value backs exactly one ExplorationGoal flag: isActive, isCompleted or isPaused.
     */
    ACTIVE,     // Goal is active
    COMPLETED,  // Goal has been completed
    PAUSED      // Goal is paused
}
