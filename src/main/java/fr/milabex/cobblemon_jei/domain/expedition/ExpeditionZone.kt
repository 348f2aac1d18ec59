/*
 * Describes one candidate zone in a dimension, bundling its matched targets with a score, player
 * distance and optional weather, time and underground conditions.
 */
package fr.milabex.cobblemon_jei.domain.expedition

import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.ChunkPos

data class ExpeditionZone(
    val id: String,
    val name: String,
    val dimension: ResourceLocation,
    val centerPos: BlockPos,
    val sampleChunks: Set<ChunkPos>,
    val matchingTargets: List<ZoneTargetMatch>,
    val score: Double,
    val distanceToPlayer: Double,
    val weatherRequirements: Set<String> = emptySet(),
    val timeRequirements: Set<String> = emptySet(),
    val isSubterranean: Boolean = false,
    val yLevel: Int? = null
) {
    /**
     * Has no backing field, so it is recomputed from matchingTargets on every read and always
     * equals the list size.
     */
    val targetCount: Int get() = matchingTargets.size
}
