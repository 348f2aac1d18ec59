/*
 * Immutable suggestion holding display text, a type, targets and one primary zone.
 */
package fr.milabex.cobblemon_jei.domain.expedition

import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import java.util.UUID

/**
 * The id defaults to a random UUID string, unlike the UUID id on ExpeditionPlan, and the condition
 * flag defaults to false.
 */
data class ExpeditionSuggestion(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val subtitle: String,
    val description: String,
    val type: SuggestionType,
    val targets: List<PokemonTarget>,
    val primaryZone: ExpeditionZone,
    val isConditionActiveNow: Boolean = false
)
