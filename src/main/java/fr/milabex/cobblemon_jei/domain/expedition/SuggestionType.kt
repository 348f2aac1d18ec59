/*
 * Lists five kinds of expedition suggestion; the order of declaration fixes each constant's
 * ordinal.
 */
package fr.milabex.cobblemon_jei.domain.expedition

enum class SuggestionType {
    POKEDEX_OPPORTUNITY,
    WEATHER_TRIGGER,
    TIME_TRIGGER,
    EVOLUTION_LINE,
    THEMATIC
}
