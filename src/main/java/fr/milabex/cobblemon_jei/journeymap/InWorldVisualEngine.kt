package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level

/**
 * Gestionnaire des effets visuels in-world (particules, mise en surbrillance avec l'effet d'aura brillant)
 * pour les Pokémon spéciaux (shiny ou cible de l'utilisateur à portée).
 */
object InWorldVisualEngine {

    /**
     * Holds the entities this engine has set the glowing tag on, by UUID. processVisuals prunes it
     * on every call.
     */
    private val activeGlowingEntities = ConcurrentHashMap<UUID, PokemonEntity>()
    
    // Rayons d'effet autour du joueur (48 et 64 blocs)
    const val MAX_GLOWING_DISTANCE_SQ = 2304.0 // 48 * 48 = 2304
    /**
     * Both limits are squared so they can be compared with distanceToSqr without taking a square
     * root.
     */
    const val MAX_PARTICLE_DISTANCE_SQ = 4096.0 // 64 * 64 = 4096

    /**
     * Applique l'effet de surbrillance et lance les particules d'étincelles sur les Pokémon cibles.
     */
    fun processVisuals(
        level: Level,
        player: Player,
        trackedEntities: Collection<PokemonEntity>
    ) {
        val playerPos = player.position()
        val filter = PokemonTrackingManager.advancedFilter
        val shouldGlow = filter.inWorldGlowing
        val shouldSpawnParticles = filter.inWorldParticles

        val currentGlowCandidates = mutableSetOf<UUID>()

        for (entity in trackedEntities) {
            // Dead or removed entities never become candidates, so their UUIDs are pruned below.
            if (!entity.isAlive || entity.isRemoved) continue

            val uuid = entity.uuid
            val distSq = entity.distanceToSqr(playerPos.x, playerPos.y, playerPos.z)
            val pokemon = entity.pokemon
            val isShiny = pokemon.shiny
            val isTarget = PokemonTrackingManager.isTarget(entity)

            // 1. Effet de surbrillance (Glowing)
            if (shouldGlow && (isShiny || isTarget) && distSq <= MAX_GLOWING_DISTANCE_SQ) {
                currentGlowCandidates.add(uuid)
                // The UUID is recorded only if this call set the tag itself and setGlowingTag did
                // not throw.
                if (!entity.hasGlowingTag()) {
                    try {
                        entity.setGlowingTag(true)
                        activeGlowingEntities[uuid] = entity
                    } catch (_: Throwable) {
                    }
                }
            }

            // 2. Particules d'étincelles autour du mob
            if (shouldSpawnParticles && (isShiny || isTarget) && distSq <= MAX_PARTICLE_DISTANCE_SQ) {
                spawnEntityParticles(level, entity, isShiny)
            }
        }

        // Oublier les mobs disparus ou s'étant éloignés
        val toClean = activeGlowingEntities.keys.filter { it !in currentGlowCandidates }
        for (deadUuid in toClean) {
            try {
                activeGlowingEntities.remove(deadUuid)?.setGlowingTag(false)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Éteint puis oublie toutes les entités mises en surbrillance.
     */
    fun clearVisuals() {
        for (entity in activeGlowingEntities.values) {
            try {
                entity.setGlowingTag(false)
            } catch (_: Throwable) {
            }
        }
        activeGlowingEntities.clear()
    }

    private fun spawnEntityParticles(level: Level, entity: PokemonEntity, isShiny: Boolean) {
        val pos = entity.position()
        // The 0.4 minimum keeps particles spread out around very small hitboxes.
        val width = entity.bbWidth.coerceAtLeast(0.4f).toDouble()
        val height = entity.bbHeight.coerceAtLeast(0.4f).toDouble()

        val particleCount = if (isShiny) 6 else 3
        val particleType = if (isShiny) ParticleTypes.WAX_ON else ParticleTypes.GLOW // On utilise WAX_ON (étincelles dorées) ou GLOW (étincelles d'éclairage bleu)

        for (i in 0 until particleCount) {
            // Horizontal offsets fall within ±(width + 0.3)/2, e.g. ±0.45 for a width of 0.6.
            // Vertical offsets run from 0 to height + 0.2.
            val ox = (level.random.nextDouble() - 0.5) * (width + 0.3)
            val oy = level.random.nextDouble() * (height + 0.2)
            val oz = (level.random.nextDouble() - 0.5) * (width + 0.3)

            val vx = (level.random.nextDouble() - 0.5) * 0.05
            // Vertical speed is between 0.02 and 0.07, so particles always drift upward.
            val vy = level.random.nextDouble() * 0.05 + 0.02
            val vz = (level.random.nextDouble() - 0.5) * 0.05

            level.addParticle(
                particleType,
                pos.x + ox, pos.y + oy, pos.z + oz,
                vx, vy, vz
            )
        }

        // Un petit bonus aléatoire d'étoiles scintillantes (sparkles) pour les shiny
        if (isShiny && level.random.nextBoolean()) {
            level.addParticle(
                ParticleTypes.END_ROD,
                pos.x + (level.random.nextDouble() - 0.5) * width,
                pos.y + height + 0.1,
                pos.z + (level.random.nextDouble() - 0.5) * width,
                0.0, 0.04, 0.0
            )
        }
    }
}
