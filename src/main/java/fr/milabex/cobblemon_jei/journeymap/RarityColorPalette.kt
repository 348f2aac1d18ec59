/*
 * Styles JourneyMap minimap shapes by spawn rarity and builds Minecraft-formatted tooltip text for
 * a species' spawn data. The object holds no state: createShapeProperties picks one tier's
 * constants and dims the opacities for inactive areas. buildTooltip summarises the recipe with the
 * highest weight. When a Level is given, it also checks that recipe's time and weather against the
 * world through SpawnConditionEvaluator. The private formatters turn raw recipe strings into
 * French labels, which are written into the tooltip lines joined by newlines.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.data.SpawnConditionEvaluator
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe
import journeymap.api.v2.client.model.ShapeProperties
import net.minecraft.world.level.Level

/**
 * Palette cohérente de couleurs et styles pour l'affichage sur la minimap JourneyMap selon la rareté.
 */
object RarityColorPalette {

    //  Palette de couleurs normalisée (RGB int values)
    const val COMMON_FILL_COLOR = 0x2ECC71       // Emeraude (Commun)
    /**
     * These are the active opacities; createShapeProperties replaces them with lower fixed values
     * when isInactive is true.
     */
    const val COMMON_FILL_OPACITY = 0.25f
    const val COMMON_STROKE_COLOR = 0x27AE60
    const val COMMON_STROKE_OPACITY = 0.8f
    /**
     * Stroke width and opacity rise with rarity (widths 1.5, 1.5, 2.0, 2.5), so rarer areas get
     * heavier outlines.
     */
    const val COMMON_STROKE_WIDTH = 1.5f

    const val UNCOMMON_FILL_COLOR = 0x3498DB     // Bleu Saphir (Peu Commun)
    const val UNCOMMON_FILL_OPACITY = 0.25f
    const val UNCOMMON_STROKE_COLOR = 0x2980B9
    const val UNCOMMON_STROKE_OPACITY = 0.8f
    const val UNCOMMON_STROKE_WIDTH = 1.5f

    const val RARE_FILL_COLOR = 0x9B59B6         // Violet Amethyst (Rare)
    const val RARE_FILL_OPACITY = 0.30f
    const val RARE_STROKE_COLOR = 0x8E44AD
    const val RARE_STROKE_OPACITY = 0.85f
    const val RARE_STROKE_WIDTH = 2.0f

    const val ULTRA_RARE_FILL_COLOR = 0xF1C40F   // Or (Ultra-Rare)
    const val ULTRA_RARE_FILL_OPACITY = 0.35f
    const val ULTRA_RARE_STROKE_COLOR = 0xF39C12
    const val ULTRA_RARE_STROKE_OPACITY = 0.90f
    const val ULTRA_RARE_STROKE_WIDTH = 2.5f

    /**
     * Génère les propriétés de forme (ShapeProperties) pour le rendu minimap.
     */
    fun createShapeProperties(rarity: SpawnRarity, isInactive: Boolean = false): ShapeProperties {
        // A new instance is built on every call, so callers can change the result without
        // affecting other shapes.
        val props = ShapeProperties()

        when (rarity) {
            SpawnRarity.COMMON -> {
                props.setFillColor(COMMON_FILL_COLOR)
                     .setFillOpacity(if (isInactive) 0.10f else COMMON_FILL_OPACITY)
                     .setStrokeColor(COMMON_STROKE_COLOR)
                     .setStrokeOpacity(if (isInactive) 0.35f else COMMON_STROKE_OPACITY)
                     .setStrokeWidth(COMMON_STROKE_WIDTH)
            }
            SpawnRarity.UNCOMMON -> {
                props.setFillColor(UNCOMMON_FILL_COLOR)
                     .setFillOpacity(if (isInactive) 0.10f else UNCOMMON_FILL_OPACITY)
                     .setStrokeColor(UNCOMMON_STROKE_COLOR)
                     .setStrokeOpacity(if (isInactive) 0.35f else UNCOMMON_STROKE_OPACITY)
                     .setStrokeWidth(UNCOMMON_STROKE_WIDTH)
            }
            SpawnRarity.RARE -> {
                props.setFillColor(RARE_FILL_COLOR)
                     .setFillOpacity(if (isInactive) 0.12f else RARE_FILL_OPACITY)
                     .setStrokeColor(RARE_STROKE_COLOR)
                     .setStrokeOpacity(if (isInactive) 0.40f else RARE_STROKE_OPACITY)
                     .setStrokeWidth(RARE_STROKE_WIDTH)
            }
            // The inactive values also rise with rarity (fill 0.10, 0.10, 0.12, 0.15), so dimmed
            // rare areas stay easier to see than dimmed common ones.
            SpawnRarity.ULTRA_RARE -> {
                props.setFillColor(ULTRA_RARE_FILL_COLOR)
                     .setFillOpacity(if (isInactive) 0.15f else ULTRA_RARE_FILL_OPACITY)
                     .setStrokeColor(ULTRA_RARE_STROKE_COLOR)
                     .setStrokeOpacity(if (isInactive) 0.45f else ULTRA_RARE_STROKE_OPACITY)
                     .setStrokeWidth(ULTRA_RARE_STROKE_WIDTH)
            }
        }

        // Trait centré sur le contour de la forme
        props.setStrokePosition(ShapeProperties.StrokePosition.CENTER)
        // The stroke position is set after the when block, so every tier gets it.
        return props
    }

    /**
     * Construit une infobulle formatée avec les codes couleur Minecraft.
     */
    fun buildTooltip(
        species: Species,
        rarity: SpawnRarity,
        matchingRecipes: List<PokemonSpawnRecipe>,
        chunkCount: Int = 0,
        level: Level? = null
    ): String {
        val tooltip = mutableListOf<String>()
        // The dex number is zero-padded to four digits; for example, 25 becomes "#0025".
        val nationalDexStr = "#%04d".format(species.nationalPokedexNumber)

        tooltip.add("§6=== §e${species.translatedName.string} §7($nationalDexStr) §6===")

        // Rareté et poids maximal des recettes
        val rarityColoredText = "${rarity.formatCode}● ${rarity.displayName}"
        // An empty recipe list gives 0f, shown as "0.0".
        val maxWeight = matchingRecipes.maxOfOrNull { it.weight } ?: 0f
        tooltip.add("§f• Rareté : $rarityColoredText §7(Poids max: ${"%.1f".format(maxWeight)})")

        // Analyse de la recette dominante (max weight)
        val bestRecipe = matchingRecipes.maxByOrNull { it.weight } ?: matchingRecipes.firstOrNull()
        // bestRecipe is null only when matchingRecipes is empty; then the level, condition and
        // status lines are all skipped.
        if (bestRecipe != null) {
            tooltip.add("§f• Niveaux : §aLv. ${bestRecipe.levelMin} §7- §aLv. ${bestRecipe.levelMax}")

            // Unrecognised time or weather values both show as "Tous", while unknown contexts keep
            // their own text.
            val timeStr = formatTime(bestRecipe.timeRange)
            val weatherStr = formatWeather(bestRecipe.weather)
            val ctxStr = formatContext(bestRecipe.context)

            tooltip.add("§f• Conditions : §e$timeStr §7| §b$weatherStr §7| §d$ctxStr")

            // Without a Level, no status line is written.
            if (level != null) {
                val currentTime = SpawnConditionEvaluator.getTimeRange(level.dayTime)
                val isRaining = level.isRaining
                val isThundering = level.isThundering

                val timeMatches = SpawnConditionEvaluator.matchesTime(bestRecipe.timeRange, currentTime)
                val weatherMatches = SpawnConditionEvaluator.matchesWeather(bestRecipe.weather, isRaining, isThundering)

                if (timeMatches && weatherMatches) {
                    tooltip.add("§f• Statut : §a✔ Actif maintenant ! (Conditions réunies)")
                } else {
                    // Time is checked first, so when both time and weather fail, only the missing
                    // time is reported.
                    if (!timeMatches) {
                        val remaining = SpawnConditionEvaluator.getRemainingTimeDescription(level.dayTime, bestRecipe.timeRange)
                        // If no estimate comes back, the suffix is left out and the line just
                        // names the required time.
                        val remainingStr = if (remaining != null) " dans ~$remaining" else ""
                        tooltip.add("§f• Statut : §6⏳ En attente (${timeStr} requis${remainingStr})")
                    } else {
                        tooltip.add("§f• Statut : §6⏳ En attente (Météo : ${weatherStr} requise)")
                    }
                }
            }
        }

        // A chunkCount of zero, the default, or a negative value leaves out the chunk line.
        if (chunkCount > 0) {
            tooltip.add("§f• Chunks éligibles : §e$chunkCount chunks fusionnés")
        }

        // The set removes biomes repeated across recipes. Kotlin's toSet keeps first-seen order,
        // so the sample shows the first three biomes encountered.
        val biomes = matchingRecipes.flatMap { it.biomes }.toSet()
        if (biomes.isNotEmpty()) {
            // Each id loses everything up to its first colon, has underscores turned into spaces
            // and gets a capital first letter; "minecraft:dark_forest" becomes "Dark forest". An
            // id with no colon is kept whole.
            val sampleBiomes = biomes.take(3).joinToString(", ") { it.substringAfter(":").replace("_", " ").replaceFirstChar { c -> c.uppercase() } }
            // With 5 distinct biomes, three are named and " +2" is added.
            val extra = if (biomes.size > 3) " +${biomes.size - 3}" else ""
            tooltip.add("§f• Biomes : §3$sampleBiomes$extra §7(${biomes.size} configurés)")
        } else {
            tooltip.add("§f• Biomes : §7Tous biomes de la dimension")
        }

        return tooltip.joinToString("\n")
    }

    /**
     * Matching ignores case, and any other context is returned with only its first letter
     * capitalised.
     */
    private fun formatContext(ctx: String): String {
        return when (ctx.lowercase()) {
            "grounded" -> "Sol"
            "surface" -> "Surface eau"
            "submerged" -> "Sous l'eau"
            "air" -> "Air / Vol"
            "seafloor" -> "Fond marin"
            else -> ctx.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Any value other than the four named times, in any case, maps to "Tous".
     */
    private fun formatTime(time: String): String {
        return when (time.lowercase()) {
            "day" -> "Jour"
            "night" -> "Nuit"
            "dusk" -> "Crépuscule"
            "dawn" -> "Aube"
            else -> "Tous"
        }
    }

    /**
     * Only "clear", "rain" and "thundering" are translated; every other value, in any case,
     * becomes "Tous".
     */
    private fun formatWeather(weather: String): String {
        return when (weather.lowercase()) {
            "clear" -> "Dégagé"
            "rain" -> "Pluie"
            "thundering" -> "Orage"
            else -> "Tous"
        }
    }
}
