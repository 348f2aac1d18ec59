/*
 * Immutable expedition record holding a name, its targets and an ordered zone list.
 */
package fr.milabex.cobblemon_jei.domain.expedition

import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import java.util.UUID

/**
 * Defaults give each plan a random UUID and its creation time in epoch milliseconds.
 */
data class ExpeditionPlan(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val targets: List<PokemonTarget>,
    val rankedZones: List<ExpeditionZone>,
    val generatedAt: Long = System.currentTimeMillis()
)
