/*
 * Six tracking modes for the tracker, from OFF to GOALS, each holding only a translation key
 * string; declaration order fixes their ordinals.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class TrackingMode(val translationKey: String) {
    OFF("gui.cobblemon_jei.tracker.mode.off"),
    ALL_UNCAUGHT("gui.cobblemon_jei.tracker.mode.all_uncaught"),
    SINGLE("gui.cobblemon_jei.tracker.mode.single"),
    EVOLUTION_LINE("gui.cobblemon_jei.tracker.mode.evolution_line"),
    CUSTOM_LIST("gui.cobblemon_jei.tracker.mode.custom_list"),
    GOALS("gui.cobblemon_jei.tracker.mode.goals")
}
