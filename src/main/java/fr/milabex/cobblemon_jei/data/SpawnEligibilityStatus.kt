/*
 * Defines the three spawn badges, each with an ARGB colour, a symbol and a translation key.
 */
package fr.milabex.cobblemon_jei.data

enum class SpawnEligibilityStatus(val badgeColor: Int, val icon: String, val translationKey: String) {
    /**
     * Each hex literal exceeds Int range, so toInt keeps its bits as a negative Int.
     */
    AVAILABLE_NOW(0xFF2ED573.toInt(), "✔", "gui.cobblemon_jei.spawn_badge.available_now"), // Vert
    ENVIRONMENT_MATCH(0xFFFFA502.toInt(), "⏳", "gui.cobblemon_jei.spawn_badge.environment_match"), // Orange
    UNAVAILABLE(0xFFFF4757.toInt(), "✕", "gui.cobblemon_jei.spawn_badge.unavailable") // Rouge
}
