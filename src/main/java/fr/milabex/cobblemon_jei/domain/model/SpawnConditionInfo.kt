/*
 * Immutable value holding a spawn's conditions: time and weather, dimension and biome sets, sky
 * and block light, height, required blocks, moon phase, fishing lure, rod and bait, structures and
 * context.
 */
package fr.milabex.cobblemon_jei.domain.model

import net.minecraft.resources.ResourceLocation

/**
 * Every property has a default, so callers set only what they know; unset numbers and booleans
 * stay null, sets stay empty, and timeRange and weather start as "any".
 */
data class SpawnConditionInfo(
    val timeRange: String = "any",
    val weather: String = "any",
    val dimensions: Set<ResourceLocation> = emptySet(),
    val biomes: Set<String> = emptySet(),
    val antiBiomes: Set<String> = emptySet(),
    val canSeeSky: Boolean? = null,
    val minSkyLight: Int? = null,
    val maxSkyLight: Int? = null,
    val minLight: Int? = null,
    val maxLight: Int? = null,
    val minY: Int? = null,
    val maxY: Int? = null,
    val neededBaseBlocks: Set<String> = emptySet(),
    val neededNearbyBlocks: Set<String> = emptySet(),
    val moonPhase: Int? = null,
    val isSlimeChunk: Boolean? = null,
    val minLureLevel: Int? = null,
    val maxLureLevel: Int? = null,
    val rodType: String? = null,
    val bait: String? = null,
    val structures: Set<String> = emptySet(),
    val antiStructures: Set<String> = emptySet(),
    val context: String = "grounded",
)
