/*
 * Holds one biome's id, path and two tag sets, and checks whether a biome id, path or tag name,
 * alone or among a set of candidates, refers to this biome.
 */
package fr.milabex.cobblemon_jei.journeymap

data class BiomeTagProfile(
    val biomeId: String,
    val biomePath: String,
    val tags: Set<String>,
    val isTags: Set<String>
) {
    fun matchesTagOrId(tagOrId: String): Boolean {
        if (tagOrId == biomeId || tagOrId == biomePath) {
            return true
        }

        val cleanTag = tagOrId.removePrefix("#")
        // For "#minecraft:is_forest", cleanTag is "minecraft:is_forest" and cleanPath is
        // "is_forest".
        val cleanPath = if (cleanTag.contains(":")) cleanTag.substringAfter(":") else cleanTag

        return tags.contains(cleanTag) ||
                tags.contains(tagOrId) ||
                tags.contains(cleanPath) ||
                isTags.contains(cleanTag) ||
                isTags.contains(tagOrId) ||
                isTags.contains(cleanPath)
    }

    fun matchesAny(candidates: Set<String>): Boolean {
        // An empty candidate set never matches.
        if (candidates.isEmpty()) {
            return false
        }

        if (candidates.contains(biomeId) || candidates.contains(biomePath)) {
            return true
        }

        // Each candidate also gets the prefix and namespace stripping above.
        return candidates.any { matchesTagOrId(it) }
    }
}
