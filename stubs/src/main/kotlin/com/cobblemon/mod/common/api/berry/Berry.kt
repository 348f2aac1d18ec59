// Stand-in for Cobblemon: a berry's data (the biome tags its trees prefer, what it gives when crossed with another berry).
package com.cobblemon.mod.common.api.berry

import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.level.biome.Biome

class Berry(
    val identifier: ResourceLocation,
    val preferredBiomeTags: List<TagKey<Biome>> = emptyList(),
    /** Partner berry id → the berry grown when crossed with it. */
    val mutations: Map<ResourceLocation, ResourceLocation> = emptyMap()
) {
    override fun toString(): String = "Berry($identifier)"
}
