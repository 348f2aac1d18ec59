/*
 * Holds species, spawn and evolution records and answers lookups over them. Species lookups read
 * the two maps, while spawn and evolution queries scan the full lists on each call and compare
 * names without regard to case. getSpawnConfidence builds on getSpawnsForSpecies, and EMPTY is a
 * snapshot with no data.
 */
package fr.milabex.cobblemon_jei.data.repository

import fr.milabex.cobblemon_jei.domain.model.EvolutionInfo
import fr.milabex.cobblemon_jei.domain.model.PokemonSpeciesInfo
import fr.milabex.cobblemon_jei.domain.model.SpawnDataConfidence
import fr.milabex.cobblemon_jei.domain.model.SpawnEntryInfo
import net.minecraft.resources.ResourceLocation

/**
 * Immutable snapshot of Pokemon data collected from all sources.
 */
data class PokemonDataSnapshot(
    /** All known species indexed by species resource ID */
    val speciesById: Map<ResourceLocation, PokemonSpeciesInfo>,

    /** All known species indexed by species name (lowercase) */
    val speciesByName: Map<String, PokemonSpeciesInfo>,

    /** All spawn entries */
    val allSpawns: List<SpawnEntryInfo>,

    /** All evolution entries */
    val allEvolutions: List<EvolutionInfo>,

    /** Timestamp when this snapshot was created */
    val createdAtMillis: Long = System.currentTimeMillis(),
) {
    fun getSpecies(id: ResourceLocation): PokemonSpeciesInfo? = speciesById[id]

    /**
     * Lowercases the query, so a hit requires the map's keys to be stored in lowercase.
     */
    fun getSpeciesByName(name: String): PokemonSpeciesInfo? =
        speciesByName[name.lowercase()]

    fun getSpawnsForSpecies(speciesName: String, formName: String? = null): List<SpawnEntryInfo> {
        // A null formName matches every form. Otherwise, monument spawns and spawns with an empty
        // form name also match, so a query for form "alolan" returns form-less entries as well.
        return allSpawns.filter { spawn ->
            spawn.speciesName.equals(speciesName, ignoreCase = true) &&
                (formName == null || spawn.isMonumentSpawn || spawn.formName.equals(formName, ignoreCase = true) || spawn.formName.isEmpty())
        }
    }

    fun getEvolutionsForSpecies(speciesName: String, formName: String? = null): List<EvolutionInfo> {
        // Unlike the spawn query, an empty source form does not match a specific formName here.
        return allEvolutions.filter { evo ->
            evo.sourceSpeciesName.equals(speciesName, ignoreCase = true) &&
                (formName == null || evo.sourceFormName.equals(formName, ignoreCase = true))
        }
    }

    fun getSpawnsForDimensionAndBiome(dimension: String, biome: String): List<SpawnEntryInfo> {
        val normalizedDim = dimension.lowercase()
        val normalizedBiome = biome.lowercase()
        // Empty dimension or biome lists act as wildcards. A dimension matches by full ID or by
        // path alone, so "overworld" matches "minecraft:overworld". Biome entries are also
        // compared with a leading "#" removed, but anti-biomes need an exact match. Any anti-biome
        // match excludes the spawn.
        return allSpawns.filter { spawn ->
            val dimMatch = spawn.condition.dimensions.isEmpty() ||
                spawn.condition.dimensions.any {
                    it.toString().equals(normalizedDim, ignoreCase = true) ||
                        it.path.equals(normalizedDim, ignoreCase = true)
                }
            val biomeMatch = spawn.condition.biomes.isEmpty() ||
                spawn.condition.biomes.any {
                    it.equals(normalizedBiome, ignoreCase = true) ||
                        it.removePrefix("#").equals(normalizedBiome, ignoreCase = true)
                }
            val antiBiomeMatch = spawn.condition.antiBiomes.any {
                it.equals(normalizedBiome, ignoreCase = true)
            }
            dimMatch && biomeMatch && !antiBiomeMatch
        }
    }

    fun getSpawnConfidence(speciesName: String): SpawnDataConfidence {
        // Passes no form, so spawns of every form count. The result is the confidence with the
        // lowest enum ordinal, or UNKNOWN when the species has no spawns.
        val spawns = getSpawnsForSpecies(speciesName)
        if (spawns.isEmpty()) return SpawnDataConfidence.UNKNOWN
        // Return the confidence with the lowest ordinal found
        return spawns.minByOrNull { it.confidence.ordinal }?.confidence
            ?: SpawnDataConfidence.EXACT_DATA
    }

    companion object {
        val EMPTY = PokemonDataSnapshot(
            speciesById = emptyMap(),
            speciesByName = emptyMap(),
            allSpawns = emptyList(),
            allEvolutions = emptyList(),
        )
    }
}
