/*
 * Builds and caches tag profiles for biomes, so that spawn filters written as tag strings can be
 * matched against them with plain set lookups. A profile comes from a registry holder, or from a
 * bare id string when no holder is found. Its tags are the biome's real tags plus synthetic "is_*"
 * tags guessed from the id and path, each stored in bare, namespaced and "#"-prefixed forms.
 * Profiles are then recorded per dimension and chunk, per chunk and Y level for underground
 * biomes, and next to a string-keyed cache of spawn match results. Every cache is a concurrent
 * map, and clearAll resets them together.
 */
package fr.milabex.cobblemon_jei.journeymap

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Collectors
import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.biome.Biome

/**
 * Biome tag profile cache for Cobblemon JourneyMap overlay.
 * Caches biome-to-tag mappings for fast spawn biome matching.
 */
object ChunkBiomeTagCache {

    // Biome classification constants
    private val NETHER_BIOMES = setOf(
        "minecraft:nether_wastes",
        "minecraft:basalt_deltas",
        "minecraft:crimson_forest",
        "minecraft:warped_forest",
        "minecraft:soul_sand_valley"
    )

    /**
     * Like NETHER_BIOMES, these entries are full namespaced ids and are compared against biomeId,
     * never against the bare path.
     */
    private val END_BIOMES = setOf(
        "minecraft:the_end",
        "minecraft:end_highlands",
        "minecraft:end_midlands",
        "minecraft:small_end_islands",
        "minecraft:end_barrens"
    )

    // Caches
    private val biomeProfileCache = ConcurrentHashMap<Holder<Biome>, BiomeTagProfile>()
    /**
     * Holds fallback profiles built only from an id string, keyed by the raw id exactly as passed
     * in, so "x" and "#x" get separate but identical entries.
     */
    private val profileByIdCache = ConcurrentHashMap<String, BiomeTagProfile>()
    /**
     * Holds one profile per (dimension, chunk) pair; a later put for the same chunk replaces the
     * earlier one.
     */
    private val chunkProfileCache = ConcurrentHashMap<Pair<ResourceKey<Level>, ChunkPos>, BiomeTagProfile>()
    // Special marker for "no match" in evaluation cache (ConcurrentHashMap doesn't allow null values)
    val NO_MATCH: Any = Any()

    /**
     * A lookup that returns null means nothing is cached, while a stored NO_MATCH means a cached
     * negative result.
     */
    private val spawnMatchEvaluationCache = ConcurrentHashMap<String, Any>() // Null results are stored as the NO_MATCH marker
    /**
     * Holds for each chunk a list of (Y level, profile) entries, so one column can record several
     * underground biomes at different heights.
     */
    private val subterraneanProfileCache = ConcurrentHashMap<Pair<ResourceKey<Level>, ChunkPos>, CopyOnWriteArrayList<SubterraneanProfileEntry>>()

    /**
     * Data class for subterranean biome caching
     */
    data class SubterraneanProfileEntry(
        val yLevel: Int,
        val profile: BiomeTagProfile
    )

    // ========== Profile Creation ==========

    /**
     * Gets or creates a BiomeTagProfile for the given biome holder.
     */
    fun getOrCreateProfile(holder: Holder<Biome>): BiomeTagProfile {
        // computeIfAbsent builds the profile at most once per holder key; later calls, including
        // those through getOrCreateProfileById, reuse the same instance.
        return biomeProfileCache.computeIfAbsent(holder) { h ->
            val biomeId = try {
                // An unbound holder or any exception gives an empty id, which makes biomePath
                // empty as well, so only the dimension fallback "is_overworld" can match in
                // enrichBiomeTags.
                h.unwrapKey().map { it.location().toString() }.orElse("")
            } catch (e: Throwable) { "" }
            // For example, "minecraft:dark_forest" gives the path "dark_forest"; an id without a
            // colon is used as it is.
            val biomePath = if (biomeId.contains(":")) biomeId.substringAfter(":") else biomeId

            val allTags = try {
                // Registry tag locations come without "#"; the hashed forms are added at the end.
                h.tags().map { it.location().toString() }.collect(Collectors.toSet())
            } catch (e: Throwable) { mutableSetOf<String>() }
            val isTagSet = mutableSetOf<String>()

            // The loop runs over a copy because addSyntheticTag adds to allTags inside the loop,
            // and changing the set while iterating it directly would throw a concurrent
            // modification error.
            for (t in allTags.toList()) {
                val clean = t.removePrefix("#")
                val p = if (clean.contains(":")) clean.substringAfter(":") else clean
                // A real tag such as "c:is_forest" is spread to the minecraft, cobblemon, c and
                // bare forms, so a filter written under any of these namespaces still matches.
                if (p.startsWith("is_")) {
                    addSyntheticTag(allTags, isTagSet, p)
                }
            }

            // Runs after the "is_" spreading so that the nether, end and aether checks also see
            // tags that came from the registry.
            enrichBiomeTags(biomePath, biomeId, allTags, isTagSet)

            // Add hash versions for tag matching
            val hashVersions = allTags.map { "#$it" }.toSet()
            // Every tag collected so far also gets a "#" form, so "minecraft:is_forest" also
            // matches the filter "#minecraft:is_forest".
            allTags.addAll(hashVersions)

            BiomeTagProfile(
                biomeId = biomeId,
                biomePath = biomePath,
                tags = allTags,
                isTags = isTagSet
            )
        }
    }

    /**
     * Gets or creates a BiomeTagProfile for the given biome ID string.
     */
    fun getOrCreateProfileById(biomeId: String, biomeRegistry: Registry<Biome>? = null): BiomeTagProfile {
        // With a registry, a known id is turned into its holder and handled by getOrCreateProfile.
        // A parse failure, an unknown key, a null registry or any exception falls through to the
        // id-only path below.
        if (biomeRegistry != null) {
            try {
                val loc = ResourceLocation.parse(biomeId)
                val key = ResourceKey.create(Registries.BIOME, loc)
                val holder = biomeRegistry.getHolder(key).orElse(null)
                if (holder != null) {
                    return getOrCreateProfile(holder)
                }
            } catch (e: Throwable) {
                // fallback to synthetic
            }
        }
        return profileByIdCache.computeIfAbsent(biomeId) { id ->
            val cleanId = if (id.startsWith("#")) id.substring(1) else id
            val path = if (cleanId.contains(":")) cleanId.substringAfter(":") else cleanId
            // Without registry tags, the profile starts from the id and its path in bare and
            // hashed forms, so a filter naming the biome directly still matches.
            val allTags = mutableSetOf(cleanId, "#$cleanId", path, "#$path")
            val isTagSet = mutableSetOf<String>()
            
            enrichBiomeTags(path, cleanId, allTags, isTagSet)
            
            val hashVersions = allTags.map { "#$it" }.toSet()
            allTags.addAll(hashVersions)

            BiomeTagProfile(
                biomeId = cleanId,
                biomePath = path,
                tags = allTags,
                isTags = isTagSet
            )
        }
    }

    /**
     * Adds synthetic tags in two passes: first a dimension guess from the id and the tags gathered
     * so far, then keyword checks on the path. For example, "minecraft:soul_sand_valley" counts as
     * nether through NETHER_BIOMES, gets "is_nether" and "cobblemon:nether/is_soul_sand", and has
     * no overworld tag.
     */
    private fun enrichBiomeTags(path: String, biomeId: String, allTags: MutableSet<String>, isTagSet: MutableSet<String>) {
        // Environment detection
        val hasNetherTag = allTags.any { it.contains("is_nether") || it.contains("in_nether") }
        // The "nether" substring test already covers ids such as "betternether:..." and several
        // entries in NETHER_BIOMES; the explicit checks add ids that lack the word.
        val isNether = biomeId.contains("nether") || biomeId in NETHER_BIOMES || biomeId == "biomesoplenty:crystalline_chasm" || 
                      biomeId == "byg:warped_desert" || biomeId.startsWith("incendium:") || 
                      biomeId.startsWith("betternether:") || hasNetherTag

        val hasEndTag = allTags.any { it.contains("is_end") || it.contains("in_the_end") }
        val isEnd = biomeId.contains("the_end") || biomeId in END_BIOMES || 
                    biomeId.startsWith("nullscape:") || biomeId.startsWith("betterend:") || hasEndTag

        val hasAetherTag = allTags.any { it.contains("is_aether") }
        // Any id containing "aether" passes, so the startsWith test only matters as part of the
        // same condition.
        val isAether = biomeId.startsWith("aether:") || biomeId.contains("aether") || hasAetherTag

        // Default to overworld if not in a special dimension
        val isOverworld = !isNether && !isEnd && !isAether

        // These sub-tags test the full id, not the path, so the namespace can also trigger them.
        if (isNether) {
            addSyntheticTag(allTags, isTagSet, "is_nether")
            if (biomeId.contains("basalt")) {
                addCustomTag(allTags, isTagSet, "cobblemon:nether/is_basalt")
                addSyntheticTag(allTags, isTagSet, "is_volcanic")
            }
            if (biomeId.contains("waste") || biomeId == "minecraft:nether_wastes") {
                addCustomTag(allTags, isTagSet, "cobblemon:nether/is_wasteland")
            }
            if (biomeId.contains("crimson")) {
                addCustomTag(allTags, isTagSet, "cobblemon:nether/is_crimson")
                addCustomTag(allTags, isTagSet, "cobblemon:nether/is_forest")
            }
            if (biomeId.contains("warped") || biomeId == "byg:warped_desert") {
                addCustomTag(allTags, isTagSet, "cobblemon:nether/is_warped")
                addCustomTag(allTags, isTagSet, "cobblemon:nether/is_fungus")
            }
            if (biomeId.contains("soul")) {
                addCustomTag(allTags, isTagSet, "cobblemon:nether/is_soul_sand")
            }
        }

        if (isAether) {
            addCustomTag(allTags, isTagSet, "aether:is_aether")
            addSyntheticTag(allTags, isTagSet, "is_aether")
        }
        
        if (isEnd) {
            addSyntheticTag(allTags, isTagSet, "is_end")
        }
        
        // Overworld is the fallback whenever no other dimension matched, including for an empty
        // id.
        if (isOverworld) {
            addSyntheticTag(allTags, isTagSet, "is_overworld")
        }

        // Add synthetic "is_*" tags based on biome path patterns
        // This ensures that native Cobblemon filter strings like "#minecraft:is_forest" always match these profiles

        // Vegetation
        if (path.contains("plains") || path == "meadow" || path.contains("prairie") ||
            path.contains("pasture") || path.contains("grassland") || path.contains("clearing")) {
            addSyntheticTag(allTags, isTagSet, "is_plains")
            addSyntheticTag(allTags, isTagSet, "is_grassland")
        }
        // Taiga paths count as forest here and also get "is_taiga" below. For example,
        // "snowy_taiga" ends up with is_forest, is_taiga, is_snowy, is_freezing and is_cold.
        if (path.contains("forest") || path.contains("wood") || path.contains("grove") ||
            path.contains("orchard") || path.contains("taiga")) {
            addSyntheticTag(allTags, isTagSet, "is_forest")
            if (path.contains("birch")) addSyntheticTag(allTags, isTagSet, "is_birch_forest")
            if (path.contains("dark")) {
                addSyntheticTag(allTags, isTagSet, "is_dark_forest")
                addSyntheticTag(allTags, isTagSet, "is_spooky")
            }
        }
        if (path.contains("jungle") || path.contains("bamboo") || path.contains("rainforest")) {
            addSyntheticTag(allTags, isTagSet, "is_jungle")
            if (path.contains("bamboo")) addSyntheticTag(allTags, isTagSet, "is_bamboo")
        }
        if (path.contains("desert") || path.contains("dune") || path.contains("oasis")) {
            addSyntheticTag(allTags, isTagSet, "is_desert")
            addSyntheticTag(allTags, isTagSet, "is_arid")
            addSyntheticTag(allTags, isTagSet, "is_sandy")
        }
        if (path.contains("savanna") || path.contains("steppe") || path.contains("outback")) {
            addSyntheticTag(allTags, isTagSet, "is_savanna")
            addSyntheticTag(allTags, isTagSet, "is_arid")
        }
        if (path.contains("badlands") || path.contains("mesa") || path.contains("canyon")) {
            addSyntheticTag(allTags, isTagSet, "is_badlands")
            addSyntheticTag(allTags, isTagSet, "is_arid")
            addSyntheticTag(allTags, isTagSet, "is_sandy")
        }
        if (path.contains("swamp") || path.contains("marsh") || path.contains("bog") ||
            path.contains("bayou") || path.contains("mangrove")) {
            addSyntheticTag(allTags, isTagSet, "is_swamp")
            addSyntheticTag(allTags, isTagSet, "is_freshwater")
        }
        if (path.contains("taiga")) addSyntheticTag(allTags, isTagSet, "is_taiga")
        
        // Temperature
        if (path.contains("snow") || path.contains("ice") || path.contains("frozen") ||
            path.contains("glacial") || path.contains("frost") || path.contains("tundra")) {
            // Plain substring tests, so any path containing "ice" or "snow" anywhere takes all
            // three cold tags.
            addSyntheticTag(allTags, isTagSet, "is_snowy")
            addSyntheticTag(allTags, isTagSet, "is_freezing")
            addSyntheticTag(allTags, isTagSet, "is_cold")
        }

        // Terrain
        if (path.contains("mountain") || path.contains("peak") || path.contains("slope") ||
            path.contains("cliff") || path.contains("hills") || path.contains("highlands") ||
            path == "meadow") {
            // "meadow" is listed both here and under plains, so it gets the grassland and the
            // mountain tags together.
            addSyntheticTag(allTags, isTagSet, "is_mountain")
            addSyntheticTag(allTags, isTagSet, "is_peak")
            addSyntheticTag(allTags, isTagSet, "is_highlands")
            addSyntheticTag(allTags, isTagSet, "is_hills")
        }
        // "deep_cold_ocean" matches here through "ocean" and then gets is_deep_ocean and
        // is_cold_ocean too.
        if (path.contains("ocean") || path.contains("sea") || path.contains("reef") ||
            path.contains("trench") || path.contains("abyss")) {
            addSyntheticTag(allTags, isTagSet, "is_ocean")
            if (path.contains("deep")) addSyntheticTag(allTags, isTagSet, "is_deep_ocean")
            if (path.contains("warm") || path.contains("lukewarm")) addSyntheticTag(allTags, isTagSet, "is_warm_ocean")
            if (path.contains("cold")) addSyntheticTag(allTags, isTagSet, "is_cold_ocean")
            if (path.contains("frozen")) addSyntheticTag(allTags, isTagSet, "is_frozen_ocean")
        }
        if (path.contains("river") || path.contains("stream") || path.contains("creek") || path.contains("lake")) {
            addSyntheticTag(allTags, isTagSet, "is_river")
            addSyntheticTag(allTags, isTagSet, "is_freshwater")
        }
        if (path.contains("beach") || path.contains("shore") || path.contains("coast")) {
            addSyntheticTag(allTags, isTagSet, "is_beach")
            addSyntheticTag(allTags, isTagSet, "is_coast")
        }
        // "deep_dark" contains neither "cave" nor "underground", so only its explicit equality
        // check brings it into this branch, where it also gets the ancient city and spooky tags.
        if (path.contains("cave") || path.contains("underground") || path == "lush_caves" || path == "dripstone_caves" || path == "deep_dark") {
            addSyntheticTag(allTags, isTagSet, "is_cave")
            addSyntheticTag(allTags, isTagSet, "is_underground")
            if (path.contains("lush")) addSyntheticTag(allTags, isTagSet, "is_lush")
            if (path.contains("dripstone")) addSyntheticTag(allTags, isTagSet, "is_dripstone")
            if (path.contains("deep_dark")) {
                addSyntheticTag(allTags, isTagSet, "is_deep_dark")
                addSyntheticTag(allTags, isTagSet, "deep_dark")
                addSyntheticTag(allTags, isTagSet, "ancient_city")
                addSyntheticTag(allTags, isTagSet, "is_ancient_city")
                addSyntheticTag(allTags, isTagSet, "is_spooky")
            }
        }

        // Special tags
        if (path.contains("cherry") || path.contains("sakura")) {
            addSyntheticTag(allTags, isTagSet, "is_cherry_blossom")
            addSyntheticTag(allTags, isTagSet, "is_floral")
            addSyntheticTag(allTags, isTagSet, "is_magical")
        }
        if (path.contains("mushroom")) {
            addSyntheticTag(allTags, isTagSet, "is_mushroom")
            addSyntheticTag(allTags, isTagSet, "is_magical")
        }
    }

    /**
     * Checks if a profile represents a subterranean biome.
     */
    fun isSubterraneanProfile(profile: BiomeTagProfile): Boolean {
        // Lowercasing covers mixed-case ids. Any one path keyword or cave-type "is_" tag is enough
        // for the profile to count as subterranean.
        val path = profile.biomePath.lowercase()
        return path == "lush_caves" || path == "dripstone_caves" || path == "deep_dark" ||
                path.contains("cave") || path.contains("underground") ||
                profile.isTags.contains("is_cave") ||
                profile.isTags.contains("is_lush") ||
                profile.isTags.contains("is_dripstone") ||
                profile.isTags.contains("is_deep_dark") ||
                profile.tags.contains("is_cave")
    }

    /**
     * Adds four variants of a tag: the full id, its "#" form, the part after the colon, and that
     * part's "#" form. For example, "minecraft:is_forest" adds minecraft:is_forest,
     * #minecraft:is_forest, is_forest and #is_forest.
     */
    private fun addCustomTag(allTags: MutableSet<String>, isTagSet: MutableSet<String>, fullTag: String) {
        val clean = fullTag.removePrefix("#")
        
        // 1. Add Full ID and Hash
        allTags.add(clean)
        allTags.add("#$clean")

        // 2. Add Path only (Common for "is_..." matches) and Hash
        val suffix = if (clean.contains(":")) clean.substringAfter(":") else clean
        allTags.add(suffix)
        allTags.add("#$suffix")

        // 3. Register "is_" suffixes in isTagSet
        if (suffix.startsWith("is_")) {
            // isTagSet receives the same four variants, but only when the part after the colon
            // begins with "is_".
            isTagSet.add(clean)
            isTagSet.add("#$clean")
            isTagSet.add(suffix)
            isTagSet.add("#$suffix")
        }
    }

    /**
     * A suffix such as "is_nether" passes through addCustomTag under minecraft, cobblemon, c and
     * with no namespace. The sets remove repeats, so the bare form is only stored once.
     */
    private fun addSyntheticTag(allTags: MutableSet<String>, isTagSet: MutableSet<String>, tagSuffix: String) {
        // Strip any "#" and namespace prefix if present
        val clean = tagSuffix.removePrefix("#")
        val suffix = if (clean.contains(":")) clean.substringAfter(":") else clean
        
        // Add under the common namespaces and as the bare suffix
        addCustomTag(allTags, isTagSet, "minecraft:$suffix")
        addCustomTag(allTags, isTagSet, "cobblemon:$suffix")
        addCustomTag(allTags, isTagSet, "c:$suffix")
        addCustomTag(allTags, isTagSet, suffix)
    }

    // ========== Subterranean Profile Cache ==========

    fun putSubterraneanProfile(dimension: ResourceKey<Level>, chunkPos: ChunkPos, yLevel: Int, holder: Holder<Biome>): BiomeTagProfile {
        // Resolves the holder through the shared profile cache, so equal holders reuse one profile
        // object.
        val profile = getOrCreateProfile(holder)
        return putSubterraneanProfile(dimension, chunkPos, yLevel, profile)
    }

    fun putSubterraneanProfile(dimension: ResourceKey<Level>, chunkPos: ChunkPos, yLevel: Int, profile: BiomeTagProfile): BiomeTagProfile {
        // computeIfAbsent creates the list for each chunk only once. CopyOnWriteArrayList lets
        // readers iterate while another thread adds entries.
        val list = subterraneanProfileCache.computeIfAbsent(dimension to chunkPos) { CopyOnWriteArrayList() }
        // Don't add duplicate at the same level
        if (!list.any { it.profile.biomePath == profile.biomePath && it.yLevel == yLevel }) {
            // An entry is skipped only if one with the same biome path and the same Y level exists
            // already; the same biome at a different Y is added as a new entry.
            list.add(SubterraneanProfileEntry(yLevel, profile))
        }
        return profile
    }

    fun getSubterraneanProfiles(dimension: ResourceKey<Level>, chunkPos: ChunkPos): List<SubterraneanProfileEntry> {
        // Returns the cached list itself rather than a copy, or an empty list for an unknown
        // chunk.
        return subterraneanProfileCache[dimension to chunkPos] ?: emptyList()
    }

    fun getAllSubterraneanProfiles(dimension: ResourceKey<Level>): Map<ChunkPos, List<SubterraneanProfileEntry>> {
        // Scans every key of every dimension, leaves out chunks with empty lists, and copies each
        // list so the result does not change with later puts.
        return subterraneanProfileCache.filter { it.key.first == dimension && it.value.isNotEmpty() }
            .map { it.key.second to it.value.toList() }
            .toMap()
    }

    // ========== Chunk Profile Cache ==========

    fun putChunkProfile(dimension: ResourceKey<Level>, chunkPos: ChunkPos, holder: Holder<Biome>): BiomeTagProfile {
        // The last write for a chunk wins; unlike the underground cache, only one profile is kept
        // per chunk.
        val profile = getOrCreateProfile(holder)
        chunkProfileCache[dimension to chunkPos] = profile
        return profile
    }

    fun putChunkProfile(dimension: ResourceKey<Level>, chunkPos: ChunkPos, profile: BiomeTagProfile): BiomeTagProfile {
        // Stores the given profile as it is, so a profile built by getOrCreateProfileById can also
        // be recorded for a chunk.
        chunkProfileCache[dimension to chunkPos] = profile
        return profile
    }

    fun getChunkProfile(dimension: ResourceKey<Level>, chunkPos: ChunkPos): BiomeTagProfile? {
        return chunkProfileCache[dimension to chunkPos]
    }

    fun getChunkProfilesForDimension(dimension: ResourceKey<Level>): Map<ChunkPos, BiomeTagProfile> {
        // Linear in the total number of cached chunks across all dimensions; the result is a new
        // map, unaffected by later puts.
        return chunkProfileCache.filter { it.key.first == dimension }
            .map { it.key.second to it.value }
            .toMap()
    }

    fun hasCachedChunksForDimension(dimension: ResourceKey<Level>): Boolean {
        // Stops at the first key from the given dimension, but scans every key when there is none.
        return chunkProfileCache.keys.any { it.first == dimension }
    }

    // ========== Spawn Evaluation Cache ==========

    fun getCachedMatchResult(cacheKey: String): Any? {
        // Callers must tell three cases apart: null means not evaluated yet, NO_MATCH means
        // evaluated with no result, and anything else is the cached result.
        return spawnMatchEvaluationCache[cacheKey]
    }

    fun putCachedMatchResult(cacheKey: String, result: Any?) {
        // A null result is stored as NO_MATCH because a ConcurrentHashMap rejects null values.
        spawnMatchEvaluationCache[cacheKey] = result ?: NO_MATCH
    }

    fun clearEvaluationCache() {
        // Clears only the match results; the profile and chunk caches stay filled.
        spawnMatchEvaluationCache.clear()
    }

    fun clearAll() {
        // Clears every cache, including the holder and id profile caches, so the next lookups
        // rebuild their profiles from scratch.
        biomeProfileCache.clear()
        profileByIdCache.clear()
        chunkProfileCache.clear()
        subterraneanProfileCache.clear()
        spawnMatchEvaluationCache.clear()
    }
}
