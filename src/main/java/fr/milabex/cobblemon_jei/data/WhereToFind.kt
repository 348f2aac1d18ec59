/*
 * Value-compared record grouping biome names, mob drop entries and special location names into
 * three lists.
 */
package fr.milabex.cobblemon_jei.data

data class WhereToFind(
    val naturalBiomes: List<String>,
    val mobDrops: List<MobDropInfo>,
    val specialLocations: List<String>
)
