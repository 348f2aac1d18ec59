package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionPlannerService
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe
import net.minecraft.core.Holder
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.biome.Biome

/**
 * Matches spawn recipes against dimensions and biome tag profiles.
 */
object CobblemonSpawnMatcher {

    /**
     * Returns `true` when the recipe is a natural, non-monument spawn without
     * special requirements, none of its anti-biomes match the given profile
     * and at least one of its biomes does.
     */
    fun matchesProfile(profile: BiomeTagProfile, recipe: PokemonSpawnRecipe): Boolean {
        if (!recipe.isNaturalSpawn || recipe.isMonumentSpawn) return false
        // Any anti-biome match excludes the recipe, even when one of its biomes also matches.
        if (recipe.antiBiomes.isNotEmpty() && profile.matchesAny(recipe.antiBiomes)) return false
        // A recipe with no listed biomes never matches a profile.
        if (recipe.biomes.isEmpty()) return false
        if (ExpeditionPlannerService.hasSpecialSpawnRequirement(recipe)) return false
        return profile.matchesAny(recipe.biomes)
    }

    /** Wrapper taking a biome holder. */
    fun matchesRecipe(holder: Holder<Biome>, recipe: PokemonSpawnRecipe): Boolean {
        val profile = ChunkBiomeTagCache.getOrCreateProfile(holder)
        return matchesProfile(profile, recipe)
    }

    /** Best rarity together with the recipes that matched. */
    data class BiomeMatchResult(
        val rarity: SpawnRarity,
        val matchingRecipes: List<PokemonSpawnRecipe>
    )

    /** Core evaluation from a preclassified tag profile. */
    fun evaluateProfile(
        profile: BiomeTagProfile,
        recipes: List<PokemonSpawnRecipe>
    ): BiomeMatchResult? {
        val matching = recipes.filter { matchesProfile(profile, it) }
        if (matching.isEmpty()) return null

        /**
         * The highest-ranked rarity among matching recipes decides the chunk's group.
         */
        val bestRarity = matching
            .map { SpawnRarity.fromBucketOrWeight(it.bucket, it.weight) }
            .maxByOrNull { it.rank } ?: SpawnRarity.COMMON

        return BiomeMatchResult(bestRarity, matching)
    }

    /** Wrapper for a single biome holder. */
    fun evaluateBiome(
        holder: Holder<Biome>,
        recipes: List<PokemonSpawnRecipe>
    ): BiomeMatchResult? {
        val profile = ChunkBiomeTagCache.getOrCreateProfile(holder)
        return evaluateProfile(profile, recipes)
    }

    /** Groups chunk positions by the best rarity available in each chunk biome. */
    fun groupChunksByProfile(
        chunkProfiles: Map<ChunkPos, BiomeTagProfile>,
        recipes: List<PokemonSpawnRecipe>,
        speciesName: String = "",
        formName: String = ""
    ): Map<SpawnRarity, MutableSet<ChunkPos>> {
        if (recipes.isEmpty() || chunkProfiles.isEmpty()) return emptyMap()

        val profileEvaluationCache = LinkedHashMap<BiomeTagProfile, BiomeMatchResult?>()
        val result = LinkedHashMap<SpawnRarity, MutableSet<ChunkPos>>()

        for ((chunkPos, profile) in chunkProfiles) {
            // A profile that matches nothing yields null, and computeIfAbsent stores no entry for
            // null, so only matching profiles are reused within this call.
            val match = profileEvaluationCache.computeIfAbsent(profile) { p ->
                // Cache per (species, form, biome)
                val cacheKey = if (speciesName.isNotEmpty()) "$speciesName:$formName:${p.biomeId}" else null

                if (cacheKey != null) {
                    val cached = ChunkBiomeTagCache.getCachedMatchResult(cacheKey)
                    // NO_MATCH is compared by identity so a cached "no match" can be told apart
                    // from a missing entry.
                    if (cached === ChunkBiomeTagCache.NO_MATCH) return@computeIfAbsent null
                    if (cached is BiomeMatchResult) return@computeIfAbsent cached
                }

                val evaluated = evaluateProfile(p, recipes)
                if (cacheKey != null) {
                    ChunkBiomeTagCache.putCachedMatchResult(cacheKey, evaluated)
                }
                evaluated
            } ?: continue

            // Each chunk goes into exactly one rarity set, that of its best match.
            result.computeIfAbsent(match.rarity) { mutableSetOf() }.add(chunkPos)
        }

        return result
    }

    /** Wrapper for holder-based groupings. */
    fun groupChunksByRarity(
        chunkBiomes: Map<ChunkPos, Holder<Biome>>,
        recipes: List<PokemonSpawnRecipe>
    ): Map<SpawnRarity, MutableSet<ChunkPos>> {
        if (recipes.isEmpty() || chunkBiomes.isEmpty()) return emptyMap()
        val profiles = chunkBiomes.mapValues { (_, holder) -> ChunkBiomeTagCache.getOrCreateProfile(holder) }
        // Reconstruct species/form for cache key if possible
        val first = recipes.firstOrNull()
        // The cache key assumes every recipe shares the first recipe's species and form; any
        // failure reading them gives an empty name, which turns off the shared cache.
        val speciesName = runCatching { first?.species?.name ?: "" }.getOrDefault("")
        val formName = runCatching { first?.form?.name ?: "" }.getOrDefault("")
        return groupChunksByProfile(profiles, recipes, speciesName, formName)
    }

    /**
     * Checks if a spawn recipe is valid for the given dimension.
     */
    fun isRecipeInDimension(recipe: PokemonSpawnRecipe, dimension: ResourceKey<Level>): Boolean {
        if (!recipe.isNaturalSpawn) return false

        val dimString = dimension.location().toString()
        val dimNamespace = dimension.location().namespace
        val dimPath = dimension.location().path
        val isVanillaOverworld = dimension == Level.OVERWORLD

        // Recipes that list no dimensions count only for the vanilla overworld.
        return if (recipe.dimensions.isEmpty()) {
            isVanillaOverworld
        } else {
            recipe.dimensions.any { d ->
                if (d == dimString) return@any true

                // Vanilla dimensions also take keyword entries, so the_end accepts an entry such
                // as "x:is_end".
                if (dimNamespace == "minecraft") {
                    // Vanilla dimensions also accept entries containing their keywords
                    when (dimPath) {
                        "the_nether" -> d.contains("nether") || d == "minecraft:the_nether"
                        "the_end" -> d.contains("the_end") || d.contains("/end") || d.contains("is_end") || d == "minecraft:the_end"
                        "overworld" -> d.contains("overworld") || d == "minecraft:overworld"
                        else -> false
                    }
                } else {
                    // Modded dimensions match on namespace or path, ignoring case
                    d.contains(dimNamespace, true) || d.contains(dimPath, true)
                }
            }
        }
    }

    /**
     * Gets all recipes valid for the given species, form, and dimension.
     */
    fun getValidRecipes(
        species: Species, 
        form: FormData? = null, 
        dimension: ResourceKey<Level>
    ): List<PokemonSpawnRecipe> {
        val allRecipes = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(
            species,
            form
        )
        return allRecipes.filter { isRecipeInDimension(it, dimension) }
    }
}
