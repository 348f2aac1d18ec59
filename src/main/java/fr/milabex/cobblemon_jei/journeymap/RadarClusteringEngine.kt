package fr.milabex.cobblemon_jei.journeymap

import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager
import fr.milabex.cobblemon_jei.pokedex.TrackingMode
import java.util.UUID
import net.minecraft.core.BlockPos

/**
 * Moteur de groupement (clustering) des Pokémon détectés affichés sur la carte.
 */
object RadarClusteringEngine {

    const val CLUSTER_DISTANCE_BLOCKS = 10.0
    /**
     * Gives 100.0, which is compared directly against squared block distances.
     */
    private const val CLUSTER_DIST_SQ = CLUSTER_DISTANCE_BLOCKS * CLUSTER_DISTANCE_BLOCKS

    data class ClusterGroup(
        val representative: PokemonRadarService.DetectedPokemon,
        val members: MutableList<PokemonRadarService.DetectedPokemon> = mutableListOf()
    ) {
        val count: Int get() = members.size
        /**
         * With no members, the representative's position is used. Otherwise the position is the
         * mean of the members, summed as Long to avoid Int overflow. The division truncates toward
         * zero, e.g. x values -3 and -4 give -7 / 2 = -3.
         */
        val centerPos: BlockPos get() = if (members.isEmpty()) representative.blockPos else {
            var sumX = 0L
            var sumY = 0L
            var sumZ = 0L
            for (m in members) {
                sumX += m.blockPos.x
                sumY += m.blockPos.y
                sumZ += m.blockPos.z
            }
            BlockPos((sumX / members.size).toInt(), (sumY / members.size).toInt(), (sumZ / members.size).toInt())
        }
    }

    /**
     * Vérifie si le Pokémon détecté est exempté d'être regroupé (shinys, espèces de monuments légendaires,
     * cible unique en mode SINGLE et espèces ultra-rares).
     */
    fun isExemptFromClustering(detected: PokemonRadarService.DetectedPokemon): Boolean {
        if (detected.isShiny) return true
        
        // Lowercased before the monument lookup.
        val speciesName = detected.species.name.lowercase()
        if (LegendaryMonumentsCompat.isCoveredSpecies(speciesName)) return true
        
        // Exempté si c'est l'unique cible en mode SINGLE
        if (PokemonTrackingManager.currentMode == TrackingMode.SINGLE) {
            val target = PokemonTrackingManager.targetSpecies
            if (target != null && PokemonTrackingManager.isSameSpecies(detected.species, target)) {
                return true
            }
        }

        val recipes = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(detected.species, detected.form)
        // The bucket name is accepted with either a hyphen or an underscore, ignoring case.
        if (recipes.any { it.bucket.equals("ultra-rare", ignoreCase = true) || it.bucket.equals("ultra_rare", ignoreCase = true) }) {
            return true
        }
        
        return false
    }

    /**
     * Regroupe les entités éligibles de même espèce par proximité spatiale dans un rayon de [CLUSTER_DISTANCE_BLOCKS] blocs.
     */
    fun clusterEntities(entities: Collection<PokemonRadarService.DetectedPokemon>): List<ClusterGroup> {
        val groups = mutableListOf<ClusterGroup>()
        val clusterable = mutableListOf<PokemonRadarService.DetectedPokemon>()

        // 1. Isoler les exemptés, les ajouter immédiatement à la liste des groupes (singletons de marqueurs uniques)
        for (e in entities) {
            // Exempt entities become single-member groups and never merge with others.
            if (isExemptFromClustering(e)) {
                val group = ClusterGroup(representative = e)
                group.members.add(e)
                groups.add(group)
            } else {
                clusterable.add(e)
            }
        }

        // 2. Grouper les éligibles localement
        val assigned = mutableSetOf<UUID>()
        // Grouping is greedy in input order. A group's seed is the first unassigned entity, and
        // only entities within 10 blocks of that seed join it, so two members can be up to 20
        // blocks apart.
        for (i in clusterable.indices) {
            val a = clusterable[i]
            if (a.uuid in assigned) continue

            val group = ClusterGroup(representative = a)
            group.members.add(a)
            assigned.add(a.uuid)

            for (j in i + 1 until clusterable.size) {
                val b = clusterable[j]
                if (b.uuid in assigned) continue

                if (PokemonTrackingManager.isSameSpecies(a.species, b.species)) {
                    val distSq = a.blockPos.distSqr(b.blockPos)
                    // The limit is inclusive, so entities exactly 10 blocks apart are grouped.
                    if (distSq <= CLUSTER_DIST_SQ) {
                        group.members.add(b)
                        assigned.add(b.uuid)
                    }
                }
            }
            groups.add(group)
        }

        return groups
    }
}
