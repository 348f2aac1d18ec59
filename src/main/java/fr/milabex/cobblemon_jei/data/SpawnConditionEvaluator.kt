/*
 * Judges whether a species or form can spawn where the player stands by narrowing its spawn
 * recipes in stages. The stages are the current dimension, then the biome profile at the player's
 * block, then each recipe's time of day, weather, sky exposure and height. The stateless time and
 * weather helpers feed that last stage. The outcome carries one of three statuses and French
 * blocking reasons.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species

import fr.milabex.cobblemon_jei.journeymap.ChunkBiomeTagCache
import fr.milabex.cobblemon_jei.journeymap.CobblemonSpawnMatcher

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level

object SpawnConditionEvaluator {
    /**
     * Reduces the tick count to a 24000-tick day and buckets it; for example, 38000 becomes 14000,
     * which lies past dusk and so counts as "night".
     */
    fun getTimeRange(dayTime: Long): String {
        val timeOfDay = dayTime % 24000
        return when {
            timeOfDay in 23000..24000 || timeOfDay in 0..1000 -> "dawn"
            timeOfDay in 1001..11999 -> "day"
            timeOfDay in 12000..13000 -> "dusk"
            else -> "night"
        }
    }

    /**
     * A recipe asking for "day" also accepts dawn and one asking for "night" also accepts dusk,
     * but not the reverse. Blank or "any" always matches, and any other mismatch fails.
     */
    fun matchesTime(timeRange: String, currentTime: String): Boolean {
        if (timeRange.equals("any", ignoreCase = true) || timeRange.isBlank()) return true
        if (timeRange.equals(currentTime, ignoreCase = true)) return true
        if (timeRange.equals("day", ignoreCase = true)) {
            return currentTime == "day" || currentTime == "dawn"
        }
        if (timeRange.equals("night", ignoreCase = true)) {
            return currentTime == "night" || currentTime == "dusk"
        }
        return false
    }

    /**
     * Counts ticks to the fixed start tick of the required range, wrapping past midnight, at 20
     * ticks per second. For example, at tick 14000 asking for "day" gives 24000 - 14000 + 1000 =
     * 11000 ticks, or 550 s, shown as "9m 10s".
     */
    fun getRemainingTimeDescription(currentDayTime: Long, requiredTime: String): String? {
        if (requiredTime.isBlank() || requiredTime.equals("any", ignoreCase = true)) return null
        val req = requiredTime.lowercase()
        val timeOfDay = currentDayTime % 24000
        
        val targetTick = when (req) {
            "day" -> 1000L
            "night" -> 13000L
            "dawn" -> 23000L
            "dusk" -> 12000L
            else -> return null
        }
        
        val diffTicks = if (targetTick >= timeOfDay) {
            targetTick - timeOfDay
        } else {
            24000L - timeOfDay + targetTick
        }
        
        val seconds = diffTicks / 20
        val minutes = seconds / 60
        val secRemainder = seconds % 60
        
        return if (minutes > 0) {
            "${minutes}m ${secRemainder}s"
        } else {
            "${seconds}s"
        }
    }

    /**
     * Thunder counts as rain, so a "rain" recipe passes during a storm; an unrecognised weather
     * word never blocks.
     */
    fun matchesWeather(recipeWeather: String, isRaining: Boolean, isThundering: Boolean): Boolean {
        if (recipeWeather.equals("any", ignoreCase = true) || recipeWeather.isBlank()) return true
        val w = recipeWeather.lowercase()
        return when (w) {
            "rain", "raining" -> isRaining || isThundering
            "thunder", "thundering" -> isThundering
            "clear" -> !isRaining && !isThundering
            else -> true
        }
    }

    fun evaluate(
        player: Player?,
        level: Level?,
        species: Species,
        form: FormData? = null
    ): SpawnEligibilityResult {
        // Without a player or level there is no position to test, so the result is unavailable
        // with a fixed literal message and no recipe.
        if (player == null || level == null) {
            return SpawnEligibilityResult(
                SpawnEligibilityStatus.UNAVAILABLE,
                Component.literal("§7Information non disponible"),
                emptyList(),
                null
            )
        }

        val dim = level.dimension()
        val pos = player.blockPosition()
        val targetForm = form ?: species.standardForm

        // Check recipe availability in current dimension
        val recipes = CobblemonSpawnMatcher.getValidRecipes(species, targetForm, dim)
        // Once no recipe fits the dimension, the reason names the dimension path and the later
        // checks are skipped.
        if (recipes.isEmpty()) {
            return SpawnEligibilityResult(
                SpawnEligibilityStatus.UNAVAILABLE,
                Component.translatable(SpawnEligibilityStatus.UNAVAILABLE.translationKey),
                listOf("Dimension incompatible (${dim.location().path})"),
                null
            )
        }

        // Check current biome matching
        val biomeHolder = level.getBiome(pos)
        val profile = ChunkBiomeTagCache.getOrCreateProfile(biomeHolder)
        val biomeMatchingRecipes = recipes.filter { CobblemonSpawnMatcher.matchesProfile(profile, it) }

        if (biomeMatchingRecipes.isEmpty()) {
            return SpawnEligibilityResult(
                SpawnEligibilityStatus.UNAVAILABLE,
                Component.translatable(SpawnEligibilityStatus.UNAVAILABLE.translationKey),
                listOf("Biome incompatible (${profile.biomePath})"),
                null
            )
        }

        val currentTime = getTimeRange(level.dayTime)
        val isRaining = level.isRaining
        val isThundering = level.isThundering
        val canSeeSky = level.canSeeSky(pos)
        val playerY = pos.y

        val blockingReasons = mutableListOf<String>()
        // Recipes are tried in list order, and the first one with no blocking reason returns at
        // once as available now.
        for (recipe in biomeMatchingRecipes) {
            val reasons = mutableListOf<String>()

            if (!matchesTime(recipe.timeRange, currentTime)) {
                reasons.add("Heure requise : ${recipe.timeRange} (actuel : $currentTime)")
            }
            if (!matchesWeather(recipe.weather, isRaining, isThundering)) {
                reasons.add("Météo requise : ${recipe.weather}")
            }
            // A null sky requirement means the recipe accepts both open sky and shelter.
            if (recipe.canSeeSky != null && recipe.canSeeSky != canSeeSky) {
                if (recipe.canSeeSky) {
                    reasons.add("Exige le ciel découvert")
                } else {
                    reasons.add("Exige d'être abrité / sous terre")
                }
            }
            // Height bounds are inclusive: with minY 50, a player at Y 50 passes and one at Y 49
            // gets the "too low" reason.
            if (recipe.minY != null && playerY < recipe.minY) {
                reasons.add("Altitude trop basse (min Y=${recipe.minY}, actuel Y=$playerY)")
            }
            if (recipe.maxY != null && playerY > recipe.maxY) {
                reasons.add("Altitude trop haute (max Y=${recipe.maxY}, actuel Y=$playerY)")
            }

            if (reasons.isEmpty()) {
                return SpawnEligibilityResult(
                    SpawnEligibilityStatus.AVAILABLE_NOW,
                    Component.translatable(SpawnEligibilityStatus.AVAILABLE_NOW.translationKey),
                    emptyList(),
                    recipe
                )
            } else {
                // Reasons from every failing recipe are pooled, so the list can mix conditions
                // from different recipes.
                blockingReasons.addAll(reasons)
            }
        }

        // Dimension and biome matched but every recipe failed some condition; duplicates are
        // dropped and the first biome-matching recipe is reported.
        return SpawnEligibilityResult(
            SpawnEligibilityStatus.ENVIRONMENT_MATCH,
            Component.translatable(SpawnEligibilityStatus.ENVIRONMENT_MATCH.translationKey),
            blockingReasons.distinct(),
            biomeMatchingRecipes.firstOrNull()
        )
    }
}
