/*
 * Builds up to five contextual expedition suggestions from the player's tracked species, and turns
 * an accepted suggestion into capture goals. generateSuggestions gathers eligible uncaught targets
 * and asks ExpeditionPlannerService for a ranked zone plan. It then fills five suggestion slots in
 * a fixed order, and a shared set of used zone ids steers each slot toward a zone not already
 * picked. Current rain, thunder and day time shape the fifth suggestion, and a rank-based score is
 * written into each suggestion's zone copy. acceptSuggestion registers every target as a CAPTURE
 * goal, resyncs spawn tracking, then reports to the player.
 */
package fr.milabex.cobblemon_jei.application.expedition

import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.data.repository.PokemonDataRepository
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionSuggestion
import fr.milabex.cobblemon_jei.domain.expedition.SuggestionType
import fr.milabex.cobblemon_jei.domain.goals.GoalType
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackerService
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import org.slf4j.LoggerFactory

/**
 * Singleton with no state kept between calls besides the logger, so each generateSuggestions call
 * recomputes everything from current data.
 */
object ExpeditionSuggestionEngine {

    private val logger = LoggerFactory.getLogger("CobblemonJEI/SuggestionEngine")

    /**
     * Génère dynamiquement les suggestions d'expéditions contextuelles en temps réel.
     */
    fun generateSuggestions(): List<ExpeditionSuggestion> {
        // Any throwable from getInstance is turned into null, so the engine yields an empty list
        // instead of failing when no client or world is available.
        val mc = try { Minecraft.getInstance() } catch (e: Throwable) { null }
        val level = mc?.level ?: return emptyList()

        // 1. Collecter les cibles (espèces suivies éligibles et non encore capturées par le joueur)
        var uncaughtTargets = getUncaughtPokemonTargets()

        // 2. Si tout est capturé, prendre les 80 premières espèces éligibles pour le challenge
        if (uncaughtTargets.isEmpty()) {
            // Fallback when every eligible species is caught: the same eligibility filter is
            // applied without the caught check, capped at 80 in the tracker's order.
            val allTracked = PokemonTrackerService.getAllTracked()
            val snapshot = PokemonDataRepository.snapshot
            uncaughtTargets = allTracked
                .filter { ExpeditionPlannerService.isSpeciesEligibleForExpedition(it.species.name, snapshot) }
                .take(80)
                .map { PokemonTarget(it.species.resourceIdentifier) }
        }

        // Still empty here only when no tracked species passes eligibility at all.
        if (uncaughtTargets.isEmpty()) return emptyList()

        // 3. Créer un plan d'expédition de base
        val basePlan = ExpeditionPlannerService.createPlan("Opportunités Pokédex", uncaughtTargets)
        // Zone order is taken as given by the plan, and the first zone is treated as the best one.
        val rankedZones = basePlan.rankedZones
        if (rankedZones.isEmpty()) return emptyList()

        // 4. Analyser les conditions actuelles du monde
        val isRaining = level.isRaining
        val isThundering = level.isThundering
        // The modulo gives the position within one day; for example a dayTime of 37500 becomes
        // 13500, which counts as night.
        val dayTime = level.dayTime % 24000
        val isNight = dayTime in 13000..23000
        // The ranges share their boundaries, so 13000 and 23000 are both night and dusk or dawn.
        // The when blocks below test isNight first, so night wins there, while 12500 counts as
        // dusk only.
        val isDuskOrDawn = dayTime in 12000..13000 || dayTime in 23000..24000 || dayTime in 0..1000

        val suggestions = mutableListOf<ExpeditionSuggestion>()
        // Each slot's fallback chain can still return an already used zone, so suggestions repeat
        // zones when fewer than five zones are ranked.
        val usedZoneIds = mutableSetOf<String>()

        // --- Suggestion 1 : Opportunité Majeure (Zone #1 absolue) ---
        val z1 = rankedZones.first()
        usedZoneIds.add(z1.id)
        suggestions.add(
            ExpeditionSuggestion(
                id = "sugg_1_major_${z1.id}",
                title = "🌟 Grand Foyer de Découverte : ${z1.name}",
                subtitle = "${z1.matchingTargets.size} espèces non capturées réunies",
                description = "Concentration maximale d'espèces manquantes dans ce secteur.",
                type = SuggestionType.POKEDEX_OPPORTUNITY,
                targets = z1.matchingTargets.map { it.target },
                primaryZone = z1,
                isConditionActiveNow = true
            )
        )

        // --- Suggestion 2 : Spawn Rare / Ultra-Rare ---
        val z2 = rankedZones.firstOrNull { zone ->
            zone.id !in usedZoneIds && zone.matchingTargets.any { it.spawnConfidence == "rare" || it.spawnConfidence == "ultra-rare" }
        } ?: rankedZones.getOrNull(1) ?: z1
        // Picks the best-ranked unused zone holding a rare or ultra-rare target. Otherwise it
        // takes the second-ranked zone even without rare targets, and with a single zone it reuses
        // z1.
        usedZoneIds.add(z2.id)
        suggestions.add(
            ExpeditionSuggestion(
                id = "sugg_2_rare_${z2.id}",
                title = "💎 Piste aux Espèces Rares : ${z2.name}",
                subtitle = "Spécimens inhabituels et précieux à débusquer",
                description = "Ce biotope abrite des espèces à faible taux d'apparition.",
                type = SuggestionType.POKEDEX_OPPORTUNITY,
                targets = z2.matchingTargets.map { it.target },
                primaryZone = z2,
                isConditionActiveNow = true
            )
        )

        // --- Suggestion 3 : Proche de Vous (Distance la plus courte) ---
        val z3 = rankedZones
            .filter { it.id !in usedZoneIds }
            .minByOrNull { it.distanceToPlayer }
            ?: rankedZones.getOrNull(2)
            ?: rankedZones.minByOrNull { it.distanceToPlayer }
            ?: z1
        // z3 is the nearest unused zone. The later fallbacks only run when every zone is used,
        // which means at most two zones, so getOrNull(2) is null and the nearest zone overall is
        // chosen.
        usedZoneIds.add(z3.id)
        suggestions.add(
            ExpeditionSuggestion(
                id = "sugg_3_close_${z3.id}",
                title = "🚶 Exploration Rapide : ${z3.name}",
                subtitle = "Proche de vous (${z3.distanceToPlayer.toInt()}m)",
                description = "Secteur directement accessible pour une session de capture express.",
                type = SuggestionType.THEMATIC,
                targets = z3.matchingTargets.map { it.target },
                primaryZone = z3,
                isConditionActiveNow = true
            )
        )

        // --- Suggestion 4 : Biotope / Souterrain / Cavité Profonde ---
        val z4 = rankedZones.firstOrNull { it.id !in usedZoneIds && it.isSubterranean }
            ?: rankedZones.firstOrNull { it.id !in usedZoneIds }
            ?: rankedZones.getOrNull(3)
            ?: rankedZones.getOrNull(0)
            ?: z1
        // Prefers an unused underground zone, then any unused zone. If all are used there are at
        // most three zones, so getOrNull(3) is null and the first ranked zone is reused.
        usedZoneIds.add(z4.id)
        // With more than three targets, four are drawn at random, so repeated calls can list
        // different species. Otherwise all targets are kept.
        val biomeTargets = if (z4.matchingTargets.size > 3) z4.matchingTargets.map { it.target }.shuffled().take(4) else z4.matchingTargets.map { it.target }
        suggestions.add(
            ExpeditionSuggestion(
                id = "sugg_4_habitat_${z4.id}",
                title = if (z4.isSubterranean) "⛏ Exploration Souterraine : ${z4.name}" else "🌿 Expédition d'Habitat : ${z4.name}",
                subtitle = if (z4.isSubterranean) "Cavités, spéléologie et Pokémon des profondeurs" else "Faune endémique de l'environnement",
                description = if (z4.isSubterranean) "Explorez ces cavités profondes pour débusquer les espèces cavernicoles." else "Explorez cet écosystème singulier pour capturer ses résidents.",
                type = SuggestionType.THEMATIC,
                targets = biomeTargets,
                primaryZone = z4,
                isConditionActiveNow = z4.isSubterranean
            )
        )

        // --- Suggestion 5 : Conditions Favorables (Jour, Nuit, Crépuscule ou Pluie) ---
        val z5 = rankedZones.firstOrNull { it.id !in usedZoneIds } ?: rankedZones.getOrNull(4) ?: z1

        // Adapter dynamiquement le scénario météo, la tranche horaire ou l'état jour/nuit
        val isCondActive = isRaining || isThundering || isNight || isDuskOrDawn
        // Rain or thunder selects the weather type. Otherwise it is a time trigger, even in plain
        // daytime, where isCondActive is false.
        val condType = if (isRaining || isThundering) SuggestionType.WEATHER_TRIGGER else SuggestionType.TIME_TRIGGER

        // Branch order sets priority: weather over night over dusk or dawn. The day text is used
        // only when none of these hold.
        val condTitle = when {
            isRaining || isThundering -> "⚡ Alerte Météo : Averse Favorable !"
            isNight -> "🌙 Expédition Nocturne"
            isDuskOrDawn -> "🌅 Crépuscule & Aube : Spécimens Clés"
            else -> "☀️ Observation Diurne Approfondie"
        }

        val condSubtitle = when {
            isRaining || isThundering -> "Spawns exclusifs activés sous la pluie"
            isNight -> "Créatures actives au clair de lune"
            isDuskOrDawn -> "Tranche horaire privilégiée pour certaines espèces"
            else -> "Conditions favorables pour le Pokédex"
        }

        // Sélectionner les 4 dernières espèces de la zone
        val condTargets = z5.matchingTargets.map { it.target }.takeLast(4)
        // condTargets keeps the last four targets in zone order, or fewer when the zone has fewer.
        suggestions.add(
            ExpeditionSuggestion(
                id = "sugg_5_cond_${z5.id}",
                title = "$condTitle : ${z5.name}",
                subtitle = condSubtitle,
                description = "Conditions environnementales idéales pour compléter votre collection.",
                type = condType,
                targets = condTargets,
                primaryZone = z5,
                isConditionActiveNow = isCondActive
            )
        )

        // Attribuer un score décroissant selon le rang de chaque suggestion (minimum 20)
        val baseScore = 94.0
        // Scores by position are 94, 86, 78, 70 and 62. The floor of 20 would only apply from the
        // tenth suggestion on, so it never triggers with five.
        return suggestions.mapIndexed { index, sugg ->
            val modifiedZone = sugg.primaryZone.copy(
                score = (baseScore - (index * 8.0)).coerceAtLeast(20.0)
            )
            // The score goes into a copied zone placed in a copied suggestion, so each suggestion
            // carries its own rank score.
            sugg.copy(primaryZone = modifiedZone)
        }
    }

    /**
     * Accepte une suggestion d'expédition : ajoute chaque cible à la liste de captures 
     * (Goals CAPTURE) et envoie un résumé au joueur si possible.
     */
    fun acceptSuggestion(suggestion: ExpeditionSuggestion) {
        // Counts every target handed to addGoal, whatever addGoal does with duplicates.
        var addedCount = 0
        suggestion.targets.forEach { pokeTarget ->
            GoalService.addGoal(pokeTarget, GoalType.CAPTURE)
            addedCount++
        }

        // Synchroniser les détections de spawns actives
        PokemonTrackingManager.trackGoals(notifyPlayer = false)

        // Afficher un message de confirmation dans le chat du joueur si possible
        try {
            // A failure while building or sending the chat message is swallowed, so the log line
            // below still runs.
            val mc = Minecraft.getInstance()
            val player = mc?.player
            if (player != null) {
                // The § codes are Minecraft formatting codes for gold bold, reset, green and gray
                // text.
                val message = Component.literal("§6§l[Expédition Lancée !]§r §a${suggestion.title} §7($addedCount objectifs suivis au radar)")
                player.displayClientMessage(message, false)
            }
        } catch (e: Throwable) {}

        // targets.size always equals addedCount, because each target increments the counter once.
        logger.info("Cobblemon JEI: Expédition '${suggestion.title}' acceptée avec ${suggestion.targets.size} cibles.")
    }

    /**
     * Retourne la liste des PokemonTargets correspondant à des espèces non capturées du Pokédex.
     */
    private fun getUncaughtPokemonTargets(): List<PokemonTarget> {
        val allTracked = PokemonTrackerService.getAllTracked()
        val snapshot = PokemonDataRepository.snapshot

        // Keeps only uncaught species that pass eligibility against the current repository
        // snapshot, in the tracker's order.
        return allTracked
            .filter { !it.isCaught && ExpeditionPlannerService.isSpeciesEligibleForExpedition(it.species.name, snapshot) }
            .map { PokemonTarget(it.species.resourceIdentifier) }
    }
}
