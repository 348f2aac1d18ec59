/*
 * Picks one compass target per call by reading shared state from the tracking, overlay, radar and
 * spawn-overlay managers, and keeps no state of its own. It tries three cases in turn. First, the
 * nearest scanned Pokémon that matches the tracked species or the current tracking mode. Next, if
 * a target species and a level exist, whether the player already stands in a spawn zone. Last, a
 * pointer toward the nearest eligible chunk. Arrows for the first and last cases come from
 * getRelativeDirectionArrow.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species

import fr.milabex.cobblemon_jei.data.SpawnConditionEvaluator
import fr.milabex.cobblemon_jei.data.SpawnEligibilityStatus
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager
import fr.milabex.cobblemon_jei.pokedex.TrackingMode

import kotlin.math.atan2
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import net.minecraft.world.level.ChunkPos

object RadarCompassService {

    /**
     * Calcule la direction relative d'une cible par rapport à la caméra de la vue du joueur.
     */
    fun getRelativeDirectionArrow(playerYaw: Float, targetPos: BlockPos, playerPos: BlockPos): String {
        val dx = targetPos.x - playerPos.x
        val dz = targetPos.z - playerPos.z

        // atan2 measures the angle from +X, so subtracting 90 puts it in the player's yaw frame: a
        // target straight along +Z (dx=0, dz=5) gives 90-90=0, matching yaw 0.
        val angleToTargetRad = atan2(dz.toDouble(), dx.toDouble())
        val targetAngleDeg = Math.toDegrees(angleToTargetRad) - 90.0

        var diff = targetAngleDeg - playerYaw
        // Wrapping to the -180..180 range keeps the sectors below valid: target angle 0 with yaw
        // 350 gives -350, which wraps to 10 and yields "⬆".
        diff = Mth.wrapDegrees(diff)

        // Sector bounds overlap and the first matching branch wins, so exactly 22.5 gives "⬆";
        // anything beyond ±157.5 falls through to "⬇".
        return when {
            -22.5 <= diff && diff <= 22.5 -> "⬆"
            22.5 <= diff && diff <= 67.5 -> "↗"
            67.5 <= diff && diff <= 112.5 -> "➡"
            112.5 <= diff && diff <= 157.5 -> "↘"
            -67.5 <= diff && diff <= -22.5 -> "↖"
            -112.5 <= diff && diff <= -67.5 -> "⬅"
            -157.5 <= diff && diff <= -112.5 -> "↙"
            else -> "⬇"
        }
    }

    /**
     * Carries everything the HUD banner needs; distanceBlocks is the straight-line distance
     * truncated to whole blocks.
     */
    data class CompassGuidance(
        val targetName: String,
        val targetPos: BlockPos,
        val distanceBlocks: Int,
        val relativeY: Int, // Altitude relative : Target Y - Player Y
        val arrowSymbol: String,
        val isPhysicallyPresent: Boolean,
        val isInZone: Boolean = false,
        val canSpawnNow: Boolean = false,
        val waitingReason: String? = null,
        val extraBadges: List<String> = emptyList()
    )

    /**
     * Détermine la cible de guidage la plus prioritaire du moment.
     */
    fun getCurrentGuidance(): CompassGuidance? {
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return null
        val level = mc.level

        val playerBlockPos = player.blockPosition()
        val playerYaw = player.yRot

        val overlaySpecies = CobblemonOverlayManager.getActiveSpecies()
        val overlayForm = CobblemonOverlayManager.getActiveForm()
        val trackingTarget = PokemonTrackingManager.targetSpecies
        /**
         * An explicit tracking target overrides the overlay's species.
         */
        val targetSpecies = trackingTarget ?: overlaySpecies

        // Priorité 1 : Pokémon physiquement détecté par le scanner
        val entities = PokemonRadarService.getTrackedEntities()
        if (entities.isNotEmpty()) {
            var closestEntity: PokemonRadarService.DetectedPokemon? = null
            var closestDistSq = Double.MAX_VALUE

            for (detected in entities.values) {
                // When a target species exists, the tracking modes below are not consulted at all.
                val matches = if (targetSpecies != null) {
                    PokemonTrackingManager.isSameSpecies(detected.species, targetSpecies)
                } else if (PokemonTrackingManager.currentMode == TrackingMode.ALL_UNCAUGHT) {
                    true
                } else if (PokemonTrackingManager.currentMode == TrackingMode.EVOLUTION_LINE) {
                    PokemonTrackingManager.evolutionFamily.any { PokemonTrackingManager.isSameSpecies(it, detected.species) }
                } else if (PokemonTrackingManager.currentMode == TrackingMode.CUSTOM_LIST) {
                    PokemonTrackingManager.customWatchlist.any { PokemonTrackingManager.isSameSpecies(it, detected.species) }
                } else {
                    false
                }

                if (matches) {
                    val distSq = detected.blockPos.distSqr(playerBlockPos)
                    // The strict comparison keeps the first entity found among equally distant
                    // ones, in the map's iteration order.
                    if (distSq < closestDistSq) {
                        closestDistSq = distSq
                        closestEntity = detected
                    }
                }
            }

            if (closestEntity != null) {
                // Truncation, not rounding: a squared distance of 50 reports 7 m.
                val dist = sqrt(closestDistSq).toInt()
                val arrow = getRelativeDirectionArrow(playerYaw, closestEntity.blockPos, playerBlockPos)
                val relY = closestEntity.blockPos.y - playerBlockPos.y

                // Badges des particularités de l'individu détecté
                val badges = mutableListOf<String>()
                if (closestEntity.isShiny) badges.add("§6★ Shiny")
                if (closestEntity.hasHiddenAbility) badges.add("§d[HA]")
                // Six perfect IVs get the gold badge; three to five show their count, and fewer
                // show nothing.
                if (closestEntity.perfectIvsCount == 6) {
                    badges.add("§6[6x31]")
                } else if (closestEntity.perfectIvsCount >= 3) {
                    badges.add("§e[${closestEntity.perfectIvsCount}x31]")
                }
                // Both bounds are inclusive, so a scale of exactly 0.75 counts as Micro, and
                // anything strictly between 0.75 and 1.25 gets no size badge.
                if (closestEntity.scaleModifier <= 0.75f) {
                    badges.add("§b[Micro]")
                } else if (closestEntity.scaleModifier >= 1.25f) {
                    badges.add("§6[Colossal]")
                }

                // A detected entity also sets isInZone and canSpawnNow, but the HUD checks
                // isPhysicallyPresent first.
                return CompassGuidance(
                    targetName = closestEntity.species.translatedName.string,
                    targetPos = closestEntity.blockPos,
                    distanceBlocks = dist,
                    relativeY = relY,
                    arrowSymbol = arrow,
                    isPhysicallyPresent = true,
                    isInZone = true,
                    canSpawnNow = true,
                    waitingReason = null,
                    extraBadges = badges
                )
            }
        }

        // Priorité 2 : zone d'apparition de l'espèce ciblée
        if (targetSpecies != null && level != null) {
            val eval = SpawnConditionEvaluator.evaluate(player, level, targetSpecies, overlayForm)
            
            val playerChunk = ChunkPos(playerBlockPos)
            val isEligibleChunk = SpawnOverlayManager.activeEligibleChunks.contains(playerChunk)
            // Membership in the overlay's eligible-chunk set counts as being in the zone even when
            // the evaluator reports another status.
            val isInZone = isEligibleChunk || 
                           eval.status == SpawnEligibilityStatus.AVAILABLE_NOW || 
                           eval.status == SpawnEligibilityStatus.ENVIRONMENT_MATCH

            if (isInZone) {
                val canSpawn = (eval.status == SpawnEligibilityStatus.AVAILABLE_NOW)
                // Only the first blocking reason is shown; null when the list is empty, which lets
                // the HUD fall back to its default text.
                val reason = eval.blockingReasons.firstOrNull()

                // The target is the player's own position, so distance and relative height are
                // zero.
                return CompassGuidance(
                    targetName = targetSpecies.translatedName.string,
                    targetPos = playerBlockPos,
                    distanceBlocks = 0,
                    relativeY = 0,
                    arrowSymbol = if (canSpawn) "✔" else "⏳",
                    isPhysicallyPresent = false,
                    isInZone = true,
                    canSpawnNow = canSpawn,
                    waitingReason = reason
                )
            }

            // Pas dans une zone compatible -> orienter vers le chunk éligible le plus proche
            val closestEligibleChunk = SpawnOverlayManager.findClosestEligibleChunk(playerBlockPos)
            if (closestEligibleChunk != null) {
                // Aims at the chunk's centre block: chunk x 3 gives 3*16+8 = 56. The player's own
                // Y is reused, so the distance is horizontal only.
                val targetCenter = BlockPos(
                    (closestEligibleChunk.x shl 4) + 8,
                    playerBlockPos.y,
                    (closestEligibleChunk.z shl 4) + 8
                )
                val dist = sqrt(targetCenter.distSqr(playerBlockPos)).toInt()
                val arrow = getRelativeDirectionArrow(playerYaw, targetCenter, playerBlockPos)

                return CompassGuidance(
                    targetName = targetSpecies.translatedName.string,
                    targetPos = targetCenter,
                    distanceBlocks = dist,
                    relativeY = 0,
                    arrowSymbol = arrow,
                    isPhysicallyPresent = false,
                    isInZone = false,
                    canSpawnNow = false
                )
            }
        }

        /**
         * Reached when nothing matched and either no target species or level exists, or no
         * eligible chunk was found.
         */
        return null
    }
}
