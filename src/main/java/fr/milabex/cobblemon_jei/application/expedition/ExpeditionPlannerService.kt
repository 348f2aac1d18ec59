package fr.milabex.cobblemon_jei.application.expedition

import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.data.repository.PokemonDataRepository
import fr.milabex.cobblemon_jei.data.repository.PokemonDataSnapshot
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionPlan
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionZone
import fr.milabex.cobblemon_jei.domain.expedition.ZoneTargetMatch
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.domain.model.SpawnConditionInfo
import fr.milabex.cobblemon_jei.domain.model.SpawnEntryInfo
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.infrastructure.persistence.DiskChunkCacheStorage
import fr.milabex.cobblemon_jei.journeymap.BiomeTagProfile
import fr.milabex.cobblemon_jei.journeymap.ChunkBiomeTagCache
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe

import java.util.UUID

import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keeps no mutable state of its own. createPlan may fill ChunkBiomeTagCache as a side effect of
 * sampling or disk restore.
 */
object ExpeditionPlannerService {

    private val logger: Logger = LoggerFactory.getLogger("CobblemonJEI/ExpeditionPlanner")

    /**
     * Engine exclusion filter: Hides biomes tagged as entire overworlds, the Nether, the End,
     * or other parallel dimensions that are NOT relevant tactical areas and cause "pollution" filtering.
     */
    private val BROAD_BIOME_PATTERNS = setOf(
        "is_overworld",
        "in_overworld",
        "overworld",
        "is_nether",
        "in_nether",
        "nether",
        "the_nether",
        "is_end",
        "in_the_end",
        "is_in_the_end",
        "the_end",
        "is_aether",
        "in_aether",
        "aether"
    )

    /**
     * Returns true if a given biome tag/ID represents a massive, cross-dimension parent
     * tag that should be excluded from sorting/farming/area optimization.
     */
    fun isBroadBiomeFilter(tagOrId: String): Boolean {
        // substringAfter keeps the whole string when there is no ':'. For example
        // "#c:is_overworld" and "is_overworld" both become "is_overworld".
        val clean = tagOrId.removePrefix("#").lowercase().substringAfter(':')
        if (BROAD_BIOME_PATTERNS.contains(clean)) return true
        // Catches tags filed under a folder, such as "c:biome/is_overworld", which the exact set
        // lookup misses.
        if (clean.endsWith("/is_overworld") || clean.endsWith("/overworld")) return true
        return false
    }

    fun hasSpecialSpawnRequirement(entry: SpawnEntryInfo): Boolean {
        // Non-natural and monument-gated entries count as special before their condition is
        // examined.
        if (!entry.isNaturalSpawn || entry.isMonumentSpawn) return true
        return hasSpecialSpawnRequirement(entry.condition)
    }

    /**
     * Returns true if the specific spawn condition contains artificial hooks
     * like custom blocks, structures, fishing rods, bait, or slime chunks.
     * Fluid and aquatic blocks are allowed to pass.
     */
    fun hasSpecialSpawnRequirement(condition: SpawnConditionInfo): Boolean {
        val nearby = condition.neededNearbyBlocks
        if (nearby.isNotEmpty()) {
            // Only fluid and aquatic-plant entries are ignored, by suffix. Any other nearby block
            // makes the spawn special.
            val withoutFluids = nearby.filterNot { b ->
                val clean = b.removePrefix("#").lowercase()
                clean.endsWith("water") || clean.endsWith("lava") || clean.endsWith("seagrass") ||
                clean.endsWith("kelp_plant") || clean.endsWith("lily_pad")
            }
            if (withoutFluids.isNotEmpty()) return true
        }

        if (condition.structures.isNotEmpty()) return true

        val base = condition.neededBaseBlocks
        if (base.isNotEmpty()) {
            val nonNatural = base.filterNot { b ->
                val clean = b.removePrefix("#").lowercase()
                // A substring match, so any base block whose name contains one of these words (for
                // example "sandstone" or "grass_block") counts as natural.
                clean.contains("sand") || clean.contains("dirt") || clean.contains("grass") ||
                clean.contains("stone") || clean.contains("gravel") || clean.contains("mud") ||
                clean.contains("clay") || clean.contains("snow") || clean.contains("ice")
            }
            if (nonNatural.isNotEmpty()) return true
        }

        if (condition.rodType != null || condition.bait != null) return true
        // isSlimeChunk is nullable, and null counts as no requirement.
        if (condition.isSlimeChunk == true) return true

        return false
    }

    /**
     * Applies the same rules as the SpawnConditionInfo overload. Keep both filters in step so
     * recipes and spawn entries are classified alike.
     */
    fun hasSpecialSpawnRequirement(recipe: PokemonSpawnRecipe): Boolean {
        if (!recipe.isNaturalSpawn || recipe.isMonumentSpawn) return true

        // 1. Check for non-natural blocks nearby
        val nearby = recipe.neededNearbyBlocks
        if (nearby.isNotEmpty()) {
            val withoutFluids = nearby.filterNot { b ->
                val clean = b.removePrefix("#").lowercase()
                clean.endsWith("water") || clean.endsWith("lava") || clean.endsWith("seagrass") ||
                clean.endsWith("kelp_plant") || clean.endsWith("lily_pad")
            }
            if (withoutFluids.isNotEmpty()) return true
        }

        // 2. Check for structures (e.g. bastion, fortress, stronghold)
        if (recipe.structures.isNotEmpty()) return true

        // 3. Check for non-natural base blocks
        val base = recipe.neededBaseBlocks
        if (base.isNotEmpty()) {
            val nonNatural = base.filterNot { b ->
                val clean = b.removePrefix("#").lowercase()
                clean.contains("sand") || clean.contains("dirt") || clean.contains("grass") ||
                clean.contains("stone") || clean.contains("gravel") || clean.contains("mud") ||
                clean.contains("clay") || clean.contains("snow") || clean.contains("ice")
            }
            if (nonNatural.isNotEmpty()) return true
        }

        // 4. Check for fishing rod/lure/bait requirements
        if (recipe.rodType != null || recipe.bait != null) return true

        // 5. Check for Slime Chunk requirement
        if (recipe.isSlimeChunk == true) return true

        return false
    }

    /**
     * Returns true if the species is stable enough to be optimized in an expedition zone:
     * - Not under Legendary Monuments coverage
     * - Has at least one natural spawn entry that is not monument-gated and has no special requirement.
     * - At least one of those spawns lists a biome that is not a broad dimension-wide filter.
     */
    fun isSpeciesEligibleForExpedition(speciesName: String, snapshot: PokemonDataSnapshot): Boolean {
        // The lowercased name is used both for the monument check and for the snapshot lookup.
        val normName = speciesName.lowercase()

        // 1. Exclude Legendary Monuments species
        if (LegendaryMonumentsCompat.isCoveredSpecies(normName)) {
            return false
        }

        // 2. Check if the species has any natural spawns in the cache
        val spawns = snapshot.getSpawnsForSpecies(normName)
        val wildSpawns = spawns.filter { s ->
            s.isNaturalSpawn && !s.isMonumentSpawn && !hasSpecialSpawnRequirement(s)
        }
        if (wildSpawns.isEmpty()) {
            return false
        }

        // 3. Require at least one biome that is not a broad dimension-wide filter;
        // species left with only overworld/dimension filters are hidden from the planner.
        val validBiomes = wildSpawns.filter { s ->
            s.condition.biomes.any { b -> !isBroadBiomeFilter(b) }
        }

        // A spawn with an empty biome list cannot pass any(), so it never makes a species
        // eligible.
        return validBiomes.isNotEmpty()
    }

    /**
     * Returns a friendly, translated (FR) human-readable biome name from a Minecraft biome ID path.
     */
    fun getFriendlyBiomeName(biomePath: String): String {
        // Known paths match case-insensitively. The fallback formats the string as given:
        // "soul_sand_valley" becomes "Soul Sand Valley", and an empty path gives "".
        return when (biomePath.lowercase()) {
            "deep_dark" -> "Ténèbres Profondes (Deep Dark & Cité Antique)"

            "deep_frozen_ocean" -> "Océan Gelé Profond"

            "badlands" -> "Badlands"
            "dark_forest" -> "Forêt Sombre"
            "old_growth_birch_forest" -> "Forêt de Bouleaux Anciens"
            "lush_caves" -> "Grottes Végétalisées (Lush Caves)"
            "old_growth_pine_taiga" -> "Taïga de Pins Anciens"
            "sparse_jungle" -> "Jungle Clairsemée"
            "birch_forest" -> "Forêt de Bouleaux"
            "desert" -> "Désert"
            "forest" -> "Forêt"
            "deep_ocean" -> "Océan Profond"
            "jungle" -> "Jungle"
            "old_growth_spruce_taiga" -> "Taïga d'Épicéas Anciens"
            "meadow" -> "Prairie"
            "plains" -> "Plaines"
            "cherry_grove" -> "Bosquet de Cerisiers"
            "snowy_slopes" -> "Pentes Enneigées"
            "wooded_badlands" -> "Badlands Boisées"
            "bamboo_jungle" -> "Jungle de Bambou"
            "deep_cold_ocean" -> "Océan Froid Profond"
            "jagged_peaks" -> "Pics Déchiquetés"
            "dripstone_caves" -> "Grottes de Spéléothèmes (Dripstone Caves)"
            "cold_ocean" -> "Océan Froid"
            "windswept_hills" -> "Collines Venteuses"
            "sunflower_plains" -> "Plaines de Tournesols"
            "beach" -> "Plage"
            "grove" -> "Bosquet"
            "ocean" -> "Océan"
            "river" -> "Rivière"
            "swamp" -> "Marais"
            "taiga" -> "Taïga"
            "snowy_beach" -> "Plage Enneigée"
            "snowy_taiga" -> "Taïga Enneigée"
            "eroded_badlands" -> "Badlands Érodées"
            "stony_peaks" -> "Pics Rocheux"
            "stony_shore" -> "Rivage Rocheux"
            "warm_ocean" -> "Océan Chaud"
            "deep_lukewarm_ocean" -> "Océan Tiède Profond"
            "mangrove_swamp" -> "Mangrove"
            "windswept_forest" -> "Forêt Venteuse"
            "frozen_ocean" -> "Océan Gelé"
            "frozen_peaks" -> "Pics Gelés"
            "frozen_river" -> "Rivière Gelée"
            "savanna_plateau" -> "Plateau de Savane"
            "windswept_savanna" -> "Savane Venteuse"
            "windswept_gravelly_hills" -> "Collines Venteuses Gravillonneuses"
            "lukewarm_ocean" -> "Océan Tiède"
            "savanna" -> "Savane"
            "flower_forest" -> "Forêt Fleurie"

            else -> {
                // Formatting default: replace underscores with spaces and capitalize words
                biomePath.replace('_', ' ').split(' ').joinToString(" ") { word ->
                    word.replaceFirstChar { char -> char.uppercase() }
                }
            }
        }
    }

    /**
     * Returns a broad structural family identifier for a biome path.
     * Sub-biomes of the same family (e.g. birch and dark forests) return the
     * same ID, allowing flood-filling to grow clusters across regional variations.
     */
    fun getBiomeFamily(biomePath: String): String {
        val p = biomePath.lowercase()
        // Branches are tested top to bottom and the first substring hit wins, so the order matters
        // when a path holds several keywords. For example "frozen_ocean" reaches "ocean" before
        // the river branch, and "old_growth_pine_taiga" gives "taiga". An unmatched path is
        // returned lowercased as is, so it only groups with the identical path.
        return when {
            // Jungles
            p.contains("bamboo_jungle") || p.contains("sparse_jungle") || p.contains("jungle") -> "jungle"
            // Forests
            (p.contains("flower_forest") || p.contains("birch_forest") || p.contains("dark_forest") || p.contains("forest")) && !p.contains("crimson_forest") && !p.contains("warped_forest") -> "forest"
            // Taigas
            p.contains("snowy_taiga") || p.contains("pine_taiga") || p.contains("spruce_taiga") || p.contains("taiga") -> "taiga"
            // Plains
            p.contains("sunflower_plains") || p.contains("snowy_plains") || p.contains("meadow") || p.contains("plains") -> "plains"
            // Badlands
            p.contains("eroded_badlands") || p.contains("wooded_badlands") || p.contains("badlands") || p.contains("mesa") -> "badlands"
            // Savanna
            p.contains("windswept_savanna") || p.contains("savanna") -> "savanna"
            // Deserts
            p.contains("desert") -> "desert"
            // Swamps
            p.contains("mangrove") || p.contains("swamp") -> "swamp"
            // Oceans
            p.contains("deep_ocean") || p.contains("frozen_ocean") || p.contains("lukewarm_ocean") || p.contains("cold_ocean") || p.contains("ocean") -> "ocean"
            // Rivers
            p.contains("frozen_river") || p.contains("river") -> "river"
            // Beaches / Shores
            p.contains("beach") || p.contains("stony_shore") -> "beach"
            // Mountain Peaks / Slopes
            p.contains("jagged_peaks") || p.contains("frozen_peaks") || p.contains("stony_peaks") || p.contains("snowy_slopes") || p.contains("cherry_grove") || p.contains("grove") || p.contains("mountain") || p.contains("peaks") -> "mountain"
            // Caves
            p.contains("lush_caves") -> "lush_caves"
            p.contains("dripstone_caves") -> "dripstone_caves"
            p.contains("deep_dark") -> "deep_dark"
            // The Nether
            p.contains("nether_wastes") || p.contains("soul_sand_valley") || p.contains("crimson_forest") || p.contains("warped_forest") || p.contains("basalt_deltas") -> "nether"
            // The End
            p.contains("the_end") || p.contains("end_highlands") || p.contains("end_midlands") || p.contains("small_end_islands") || p.contains("end_barrens") -> "end"
            else -> p
        }
    }

    /**
     * Primary regional parent tags that MUST match exactly for chunks to be in the same regional block.
     */
    val PRIMARY_REGIONAL_TAGS = setOf(
        "is_jungle",
        "is_forest",
        "is_taiga",
        "is_plains",
        "is_badlands",
        "is_savanna",
        "is_desert",
        "is_swamp",
        "is_ocean",
        "is_mountain",
        "is_river",
        "is_beach",
        "is_nether",
        "is_end"
    )

    /**
     * Deterministic logical fallback comparing two chunks based on structural families and
     * primary regional dimension tags to prevent cross-biome pollution.
     * Returns false if either profile is missing.
     */
    fun isSameBiomeRegion(seedProfile: BiomeTagProfile?, neighborProfile: BiomeTagProfile?): Boolean {
        // A neighbour without a profile is never joined to a region.
        if (seedProfile == null || neighborProfile == null) return false

        // 1. Exact biome ID match (always contiguous)
        val cId = seedProfile.biomeId.ifEmpty { seedProfile.biomePath }
        val aId = neighborProfile.biomeId.ifEmpty { neighborProfile.biomePath }
        // biomeId is preferred, with the path as fallback. Two empty identifiers never count as
        // equal.
        if (cId.isNotEmpty() && cId == aId) return true

        // 2. Map both to structural families (e.g. forest, jungle, taiga, plains)
        val cFam = getBiomeFamily(seedProfile.biomePath.ifEmpty { seedProfile.biomeId })
        val aFam = getBiomeFamily(neighborProfile.biomePath.ifEmpty { neighborProfile.biomeId })
        // A path that is literally "unknown" maps to itself through the fallback and is kept from
        // grouping.
        if (cFam.isNotEmpty() && cFam == aFam && cFam != "unknown") {
            return true
        }

        // 3. Check for intersections in our primary regional tags
        val sharedTags = seedProfile.isTags intersect neighborProfile.isTags
        // Only primary regional tags count, so sharing minor tags is not enough to merge two
        // chunks.
        return sharedTags.any { it in PRIMARY_REGIONAL_TAGS }
    }

    /**
     * Generates an ExpeditionPlan to hunt all current in-deck targets.
     */
    fun planForActiveGoals(name: String = "Expédition Objectifs"): ExpeditionPlan {
        val targets = GoalService.getActiveTargets()
        return createPlan(name, targets)
    }

    /**
     * Core pipeline for target location optimisation.
     * @param dimensionKey the Minecraft dimension to analyze (defaults to current player dimension).
     */
    fun createPlan(
        name: String,
        targets: List<PokemonTarget>,
        dimensionKey: ResourceKey<Level>? = null
    ): ExpeditionPlan {
        // Any failure to reach the client yields null. The plan then falls back to the overworld
        // and the world origin.
        val mc = try { Minecraft.getInstance() } catch (_: Throwable) { null }
        val player = mc?.player
        val level = mc?.level
        // Dimension priority: explicit argument, then the client level, then minecraft:overworld.
        val dim = dimensionKey ?: level?.dimension() ?: ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))
        // Without a player, distances and the surface Y are measured from the origin.
        val playerPos = player?.blockPosition() ?: BlockPos.ZERO

        if (targets.isEmpty()) {
            return ExpeditionPlan(
                name = name,
                targets = emptyList(),
                rankedZones = emptyList()
            )
        }

        // One snapshot is read for the whole plan, so eligibility and criteria see the same data.
        val snapshot = PokemonDataRepository.snapshot

        // 1. Try to query the exploration cache
        var chunkProfiles = ChunkBiomeTagCache.getChunkProfilesForDimension(dim)

        // If cache is empty, attempt to restore persistent disk cache
        if (chunkProfiles.isEmpty()) {
            val worldId = WorldSessionManager.activeSessionId ?: WorldSessionManager.resolveCurrentWorldId()
            // The disk cache is consulted only when the in-memory cache is empty. It is re-read
            // only if entries were actually restored.
            val restoredCount = DiskChunkCacheStorage.loadIntoCache(worldId, dim)
            if (restoredCount > 0) {
                chunkProfiles = ChunkBiomeTagCache.getChunkProfilesForDimension(dim)
            }
        }

        // Live sampling needs both a level and a player, and runs only when the memory and disk
        // caches gave nothing.
        if (chunkProfiles.isEmpty() && level != null && player != null) {
            // Cache is empty! Fall back to sampling biomes in a 17x17 chunk area around the player.
            val playerChunk = player.chunkPosition()
            // 17x17 = 289 chunks are sampled at the surface, plus up to three cave depths each in
            // the overworld.
            val caveSampleYs = intArrayOf(16, -20, -45)
            for (cx in -8..8) {
                for (cz in -8..8) {
                    val pos = ChunkPos(playerChunk.x + cx, playerChunk.z + cz)
                    val centerX = pos.minBlockX + 8
                    val centerZ = pos.minBlockZ + 8
                    
                    // getNoiseBiome takes quart coordinates (block >> 2, cells of 4x4x4 blocks).
                    // For chunk x = 3, minBlockX is 48, the centre is 56 and the quart x is 14.
                    // The surface sample uses the player's own Y.
                    val surfaceHolder = level.getNoiseBiome(centerX shr 2, player.blockY shr 2, centerZ shr 2)
                    ChunkBiomeTagCache.putChunkProfile(dim, pos, surfaceHolder)

                    // Subterranean / Underground Scan (cave zones) in Overworld only!
                    if (dim == Level.OVERWORLD) {
                        for (y in caveSampleYs) {
                            // The shift floors negative Y values: 16 becomes 4, -20 becomes -5 and
                            // -45 becomes -12, not -11.
                            val undergroundHolder = level.getNoiseBiome(centerX shr 2, y shr 2, centerZ shr 2)
                            val profile = ChunkBiomeTagCache.getOrCreateProfile(undergroundHolder)
                            // Only profiles recognised as subterranean are stored, keyed by their
                            // sample Y.
                            if (ChunkBiomeTagCache.isSubterraneanProfile(profile)) {
                                ChunkBiomeTagCache.putSubterraneanProfile(dim, pos, y, profile)
                            }
                        }
                    }
                }
            }
            // Re-read so the samples just written become candidates.
            chunkProfiles = ChunkBiomeTagCache.getChunkProfilesForDimension(dim)
        }

        // 2. Filter targets for eligibility: must have natural, un-restricted spawns and no monuments
        val eligibleTargets = targets.filter { target ->
            val speciesName = target.speciesId.path.lowercase()
            isSpeciesEligibleForExpedition(speciesName, snapshot)
        }

        // Unlike the no-match return below, no targets are listed here because none qualified.
        if (eligibleTargets.isEmpty()) {
            return ExpeditionPlan(
                name = name,
                targets = emptyList(),
                rankedZones = emptyList()
            )
        }

        // 2. Cross-reference cache with target spawns
        // For each eligible target, extract its unified spawn criteria
        val targetSpawnData = eligibleTargets.map { target ->
            val speciesName = target.speciesId.path.lowercase()
            // Same filter as in isSpeciesEligibleForExpedition, so the criteria are built from
            // exactly the spawns that made the target eligible.
            val spawns = snapshot.getSpawnsForSpecies(speciesName)
                .filter { s ->
                    s.isNaturalSpawn && !s.isMonumentSpawn && !hasSpecialSpawnRequirement(s)
                }
            
            // Collect rules
            val allBiomeFilters = spawns.flatMap { it.condition.biomes }.toSet()
            // Eligibility guarantees at least one spawn with a non-broad biome, so this set is not
            // empty for an eligible target.
            val filteredBiomeFilters = allBiomeFilters.filterNot { isBroadBiomeFilter(it) }.toSet()
            // Anti-biomes are pooled from every spawn. An anti-biome listed by one spawn therefore
            // excludes the chunk for the whole target, even if another spawn would allow it.
            val antiBiomes = spawns.flatMap { it.condition.antiBiomes }.toSet()
            
            // Only the first value of each set is used below. toSet keeps insertion order, so this
            // is the first spawn that names a weather or time, and any other distinct values are
            // dropped.
            val weatherReqs = spawns.mapNotNull { it.condition.weather }.toSet()
            val timeReqs = spawns.mapNotNull { it.condition.timeRange }.toSet()
            val confidence = snapshot.getSpawnConfidence(speciesName).name
            // The bucket is taken from the first kept spawn only, with "common" when there is
            // none.
            val rarityBucket = spawns.firstOrNull()?.bucket ?: "common"
            
            TargetSpawnCriteria(
                target = target,
                biomes = filteredBiomeFilters,
                antiBiomes = antiBiomes,
                weatherReq = weatherReqs.firstOrNull(),
                timeReq = timeReqs.firstOrNull(),
                confidence = confidence,
                rarity = rarityBucket
            )
        }

        // 3. Match explored chunks against target spawns
        // Maps each virtual spawn candidate spot (ChunkPos + optional subterranean Y) to matching targets
        val candidateProfiles = mutableMapOf<CandidateKey, BiomeTagProfile>()

        // Add surface candidates
        chunkProfiles.forEach { (pos, profile) ->
            candidateProfiles[CandidateKey(pos)] = profile
        }

        // Add subterranean candidates
        val allSubterranean = ChunkBiomeTagCache.getAllSubterraneanProfiles(dim)
        // The Y level is part of the key, so one chunk can be a candidate once at the surface and
        // once per sampled cave depth.
        allSubterranean.forEach { (pos, list) ->
            list.forEach { sub ->
                candidateProfiles[CandidateKey(pos, true, sub.yLevel)] = sub.profile
            }
        }

        val chunkTargetMatches = mutableMapOf<CandidateKey, MutableList<ZoneTargetMatch>>()

        for ((candidateKey, profile) in candidateProfiles) {
            for (targetData in targetSpawnData) {
                // 1. Match biomes inclusive filter category
                val biomeMatched = targetData.biomes.isNotEmpty() && profile.matchesAny(targetData.biomes) && !profile.matchesAny(targetData.antiBiomes)
                
                if (biomeMatched) {
                    chunkTargetMatches.getOrPut(candidateKey) { mutableListOf() }.add(
                        ZoneTargetMatch(
                            target = targetData.target,
                            spawnConfidence = targetData.rarity,
                            requiredWeather = targetData.weatherReq,
                            requiredTime = targetData.timeReq,
                            isPrimaryBiome = true
                        )
                    )
                }
            }
        }

        // Eligible targets are kept, but no explored chunk matched any of them.
        if (chunkTargetMatches.isEmpty()) {
            return ExpeditionPlan(
                name = name,
                targets = eligibleTargets,
                rankedZones = emptyList()
            )
        }

        // 4. Cluster candidate chunks by biome type / ID then spatial proximity
        val surfaceZones = clusterChunksIntoZones(dim, chunkTargetMatches, playerPos, candidateProfiles)
        // sortedByDescending is stable, so equal scores keep their clustering order.
        val zones = surfaceZones
            .sortedByDescending { it.score }

        return ExpeditionPlan(
            id = UUID.randomUUID(),
            name = name,
            targets = eligibleTargets,
            rankedZones = zones
        )
    }

    /**
     * A spawn candidate spot: a chunk, optionally at a sampled subterranean Y level.
     */
    data class CandidateKey(val chunkPos: ChunkPos, val isSubterranean: Boolean = false, val yLevel: Int? = null)

    private data class TargetSpawnCriteria(
        val target: PokemonTarget,
        val biomes: Set<String>,
        val antiBiomes: Set<String>,
        val weatherReq: String?,
        val timeReq: String?,
        val confidence: String,
        val rarity: String = "common"
    )

    /**
     * Clusters biome-matching CandidateKey candidates into tactical spawn Zones.
     * Grouping satisfies the logical fallback test: chunks must be contiguous (within a 1-chunk gap / 4x4x4 noise distance)
     * and share the same biome type/tags.
     */
    private fun clusterChunksIntoZones(
        dimension: ResourceKey<Level>,
        chunkMatches: Map<CandidateKey, List<ZoneTargetMatch>>,
        playerPos: BlockPos,
        profiles: Map<CandidateKey, BiomeTagProfile>
    ): List<ExpeditionZone> {
        /**
         * The visited set is shared across all seeds, so a candidate belongs to at most one zone.
         */
        val visited = mutableSetOf<CandidateKey>()
        val zones = mutableListOf<ExpeditionZone>()
        var zoneCounter = 1

        // Seeding flood-fill from matched chunks (highest target densities first)
        val sortedChunks = chunkMatches.entries.sortedByDescending { it.value.size }

        /**
         * Seeds are taken in descending match count. Ties keep map insertion order.
         */
        for ((startKey, _) in sortedChunks) {
            if (startKey in visited) continue
            
            // A seed without a profile is skipped without being marked visited.
            val startProfile = profiles[startKey] ?: continue
            val startBiomeId = startProfile.biomeId.ifEmpty { startProfile.biomePath }
            // A seed with no biome identifier is marked visited and never forms a zone.
            if (startBiomeId.isEmpty()) {
                visited.add(startKey)
                continue
            }

            // Neighbour keys copy the seed's layer and Y, so surface chunks and each sampled cave
            // depth are clustered separately, never together.
            val isSub = startKey.isSubterranean
            val yLevel = startKey.yLevel

            // Initialize Zone Cluster BFS
            val currentZoneChunks = mutableSetOf<CandidateKey>()
            val queue = ArrayDeque<CandidateKey>()
            queue.add(startKey)
            // Keys are marked visited when enqueued rather than when dequeued, so a key reachable
            // from several chunks is queued only once.
            visited.add(startKey)

            // Hard Constraints: 64 chunks = 1024 blocks radius maximum
            val maxZoneRadiusChunks = 64
            val maxChunks = 2000

            // Keys still queued when the 2000-chunk cap is reached stay marked visited. They
            // neither join this zone nor seed another one.
            while (queue.isNotEmpty() && currentZoneChunks.size < maxChunks) {
                val curr = queue.removeFirst()
                currentZoneChunks.add(curr)

                // Check neighbors within a 1-chunk gap (up to 2 chunks away)
                for (dx in -2..2) {
                    for (dz in -2..2) {
                        if (dx == 0 && dz == 0) continue

                        val neighborPos = ChunkPos(curr.chunkPos.x + dx, curr.chunkPos.z + dz)
                        val neighborKey = CandidateKey(neighborPos, isSub, yLevel)
                        
                        // 64-chunk clustering max-radius safety constraint (to prevent neighborhood runaway)
                        val distToStart = maxOf(
                            kotlin.math.abs(neighborPos.x - startKey.chunkPos.x),
                            kotlin.math.abs(neighborPos.z - startKey.chunkPos.z)
                        )
                        // Chebyshev distance from the seed, so a zone fits inside a 129x129 chunk
                        // square centred on the seed.
                        if (distToStart > maxZoneRadiusChunks) continue

                        // Matches a targeted chunk
                        if (neighborKey in chunkMatches && neighborKey !in visited) {
                            val neighborProfile = profiles[neighborKey]
                            // Contiguity is verified by checking if neighbor shares the same biome or regional tags
                            if (isSameBiomeRegion(startProfile, neighborProfile)) {
                                visited.add(neighborKey)
                                queue.add(neighborKey)
                            }
                        }
                    }
                }
            }

            // 5. Synthesize Zone rewards
            // Recompose zone targets by combining chunk targets
            val combinedMatches = mutableListOf<ZoneTargetMatch>()
            currentZoneChunks.forEach { cKey ->
                val list = chunkMatches[cKey] ?: emptyList()
                combinedMatches.addAll(list)
            }
            // The first match per species is kept, in zone-chunk order. The weather and time shown
            // for that species come from that match.
            val uniqueTargetsMatches = combinedMatches.distinctBy { it.target.speciesId }

            if (uniqueTargetsMatches.isNotEmpty()) {
                // Compute geometric center of the cluster
                // Map back to absolute chunks for center block mapping
                val chunkPositions = currentZoneChunks.map { it.chunkPos }.toSet()
                // average() then toInt() truncates toward zero. Chunks 2 and 3 average 2.5 and
                // give 2, so centre x is 2*16+8 = 40. Chunks -3 and -2 give -2, not -3.
                val avgChunkX = chunkPositions.map { it.x }.average().toInt()
                val avgChunkZ = chunkPositions.map { it.z }.average().toInt()
                val centerBX = (avgChunkX shl 4) + 8
                val centerBZ = (avgChunkZ shl 4) + 8
                // Surface zones use the player's Y. Cave zones use their sample Y.
                val centerBY = yLevel ?: playerPos.y
                val centerPos = BlockPos(centerBX, centerBY, centerBZ)

                val dx = (centerBX - playerPos.x).toDouble()
                val dz = (centerBZ - playerPos.z).toDouble()
                // Horizontal distance only; height is ignored.
                val direct2DDist = sqrt(dx * dx + dz * dz)

                // Compute required weather / time
                val activeWeathers = uniqueTargetsMatches.mapNotNull { it.requiredWeather }.toSet()
                val activeTimes = uniqueTargetsMatches.mapNotNull { it.requiredTime }.toSet()

                // Biome context path for descriptive context (pick the most common biome path in cluster)
                val biomePaths = currentZoneChunks.mapNotNull { profiles[it]?.biomePath }
                // On a tie, the path counted first is used.
                val dominantBiomePath = biomePaths.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: "territoire"
                val friendlyBiomeName = getFriendlyBiomeName(dominantBiomePath)
                val zoneName = if (isSub && yLevel != null) {
                    "$friendlyBiomeName [Sous-sol Y=$yLevel]"
                } else {
                    friendlyBiomeName
                }

                // Calculate Zone tactical rating score from target density, species rarity,
                // cluster size and distance; the final score is clamped to 20..98.
                var baseScore = 0.0
                
                // Target species density in this zone (capped at 60 pts)
                val coveredDensity = uniqueTargetsMatches.size.toDouble() * 15.0
                // 15 points per distinct species, so the 60 cap is reached at 4 species.
                baseScore += coveredDensity.coerceAtMost(60.0)

                // Rarity rating
                val rarityPoints = uniqueTargetsMatches.sumOf { match ->
                    when (match.spawnConfidence) {
                        "uncommon" -> 8.0
                        "rare" -> 15.0
                        "ultra-rare" -> 15.0
                        else -> 4.0 // common
                    }
                }
                baseScore += rarityPoints.coerceAtMost(25.0)

                // Chunks-density packs bonus (favoring massive clusters)
                baseScore += currentZoneChunks.size.coerceAtMost(30) * 0.8

                // Distance time penalty: zones located far away (> 250 blocks away) are harder to manage
                // but we do not hide them. We apply a smooth curve to the score
                val distancePenalty = if (direct2DDist > 250.0) {
                    ((direct2DDist - 250.0) / 45.0).coerceAtMost(25.0)
                } else {
                    0.0
                }
                baseScore -= distancePenalty

                // The raw score can reach 60 + 25 + 24 = 109, so the upper bound can take effect.
                // A zone with 2 species (30), two "rare" matches (capped 25), 10 chunks (8) and
                // 700 blocks away (penalty 10) scores 53.
                val score = baseScore.coerceIn(20.0, 98.0)

                zones.add(
                    ExpeditionZone(
                        id = if (isSub && yLevel != null) "zone_${zoneCounter}_${dominantBiomePath}_sub_$yLevel" else "zone_${zoneCounter}_${dominantBiomePath}",
                        name = zoneName,
                        dimension = dimension.location(),
                        centerPos = centerPos,
                        sampleChunks = chunkPositions,
                        matchingTargets = uniqueTargetsMatches,
                        score = score,
                        distanceToPlayer = direct2DDist,
                        weatherRequirements = activeWeathers,
                        timeRequirements = activeTimes,
                        isSubterranean = isSub,
                        yLevel = yLevel
                    )
                )
                // Incremented only for emitted zones, so ids run 1, 2, 3 without gaps.
                zoneCounter++
            }
        }

        return zones
    }
}
