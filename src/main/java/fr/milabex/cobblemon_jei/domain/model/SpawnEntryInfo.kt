package fr.milabex.cobblemon_jei.domain.model

import net.minecraft.resources.ResourceLocation

/**
 * A single spawn-entry data point for one species/form.
 *
 * @property speciesId        Full identifier as `namespace:path`.
 * @property speciesName      Human-readable species name.
 * @property formName         Form label, defaults to `"normal"`.
 * @property bucket           Rarity bucket value, defaults to `"common"`.
 * @property weight           Relative spawn weight.
 * @property levelMin         Minimum spawn level.
 * @property levelMax         Maximum spawn level.
 * @property condition        All conditions required for this species to be eligible.
 * @property confidence       How reliable this data point is — see [SpawnDataConfidence].
 * @property sourceId         Identifies the source that produced this entry.
 * @property notes            Free-text notes from the source.
 */
data class SpawnEntryInfo(
    val speciesId: ResourceLocation,
    val speciesName: String,
    val formName: String = "normal",
    val isNaturalSpawn: Boolean = true,
    val bucket: String = "common",
    val weight: Float = 0f,
    val levelMin: Int = 1,
    val levelMax: Int = 100,
    val condition: SpawnConditionInfo = SpawnConditionInfo(),
    val confidence: SpawnDataConfidence = SpawnDataConfidence.EXACT_DATA,
    val sourceId: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemon", "spawn_pool_world"),
    val notes: String = "",
    val isMonumentSpawn: Boolean = false,
    val monumentStructureId: String? = null,
    val monumentPedestalBlock: String? = null,
) {
}
