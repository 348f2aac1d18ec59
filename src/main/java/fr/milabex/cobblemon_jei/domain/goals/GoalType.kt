package fr.milabex.cobblemon_jei.domain.goals

/**
 * Type of exploration goal
 */
enum class GoalType {
    /**
     * CAPTURE is the default when an ExplorationGoal is built without a type.
     */
    CAPTURE,      // Capture/obtain the Pokémon
    DISCOVER_FORM, // Discover a specific form
    EVOLVE,       // Evolve to the target
    FIND_SHINY    // Find the shiny variant
}
