/*
 * Tests SpawnConditionEvaluator's live spawn check against a client level built by hand. world()
 * makes a level with one forest-tagged biome chunk and places a player at a chosen height.
 * Evalmon's single pool entry needs that biome, night, rain, open sky and y of at least 50. The
 * status moves from UNAVAILABLE (no world, wrong dimension or wrong biome) to ENVIRONMENT_MATCH,
 * with a French reason for each missing live condition, and then to AVAILABLE_NOW once all of them
 * hold. The static helpers for time range, weather and remaining time are also checked directly.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import java.nio.file.Path
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.RegistryAccess
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.scores.Scoreboard
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The live spawn badge (JEI spawn card, Zones tab, radar) for a player in the world. */
class SpawnConditionEvaluatorTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun setUp(@TempDir dir: Path) = PokemonSpawnDataLoaderTest.installPack(
            dir,
            mapOf("evalmon" to """{"name": "Evalmon", "nationalPokedexNumber": 9020}"""),
            mapOf("evalmon" to """{"spawns": [{"pokemon": "evalmon", "condition": {"biomes": ["#minecraft:is_forest"],
                "timeRange": "night", "isRaining": true, "canSeeSky": true, "minY": 50}}]}""")
        )
    }

    /**
     * Lazy, so recipes are loaded only after setUp has installed the pack. The species is looked
     * up after that load.
     */
    private val species by lazy { PokemonSpawnDataLoader.loadSpawnRecipes().let { PokemonSpecies.getByName("evalmon")!! } }

    /** A level whose chunk (1, 0) is the biome datatest:glade, tagged #minecraft:is_forest; the player stands at y in it. */
    private fun world(y: Double, dimension: ResourceKey<Level> = Level.OVERWORLD, x: Double = 20.5): Pair<ClientLevel, LocalPlayer> {
        val access = RegistryAccess()
        val level = ClientLevel(dimension, access, Scoreboard())
        val glade = ResourceLocation.fromNamespaceAndPath("datatest", "glade")
        // Chunk (1, 0) covers x 16 to 31. The default x of 20.5 stands in the glade, while x 0.5
        // falls in chunk (0, 0), which the test expects to read as plains.
        level.setBiome(ChunkPos(1, 0), level.biome(glade))
        // Binding the glade to #minecraft:is_forest is what lets the pool's biome tag match it.
        access.getOrCreate(Registries.BIOME).bindTag(TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_forest")), glade)
        val player = LocalPlayer(level, ClientPacketListener(Scoreboard()), "Tester")
        player.setPos(x, y, 4.5)
        level.addEntity(player)
        return level to player
    }

    @Test
    fun unavailableWithoutWorldOrOutsideTheSpawnDimensionAndBiome() {
        val none = SpawnConditionEvaluator.evaluate(null, null, species)
        assertEquals(SpawnEligibilityStatus.UNAVAILABLE, none.status)

        // Height 70 is above minY, so only the dimension fails and exactly one reason is expected.
        val (nether, inNether) = world(70.0, Level.NETHER)
        val wrongDim = SpawnConditionEvaluator.evaluate(inNether, nether, species)
        assertEquals(SpawnEligibilityStatus.UNAVAILABLE, wrongDim.status)
        assertTrue(wrongDim.blockingReasons.single().startsWith("Dimension incompatible"), wrongDim.blockingReasons.toString())

        val (level, onPlains) = world(70.0, x = 0.5)
        val wrongBiome = SpawnConditionEvaluator.evaluate(onPlains, level, species)
        assertEquals(SpawnEligibilityStatus.UNAVAILABLE, wrongBiome.status)
        // The reason names the biome path of the player's chunk.
        assertEquals(listOf("Biome incompatible (plains)"), wrongBiome.blockingReasons)
        assertNull(wrongBiome.matchingRecipe)
    }

    @Test
    fun liveTimeWeatherSkyAndHeightDecideTheBadge() {
        val (level, player) = world(70.0)
        // Tick 6000 reads as day. Together with the missing rain, that gives two reasons, while
        // biome and dimension already match.
        level.dayTime = 6000
        val waiting = SpawnConditionEvaluator.evaluate(player, level, species)
        assertEquals(SpawnEligibilityStatus.ENVIRONMENT_MATCH, waiting.status)
        assertEquals(listOf("Heure requise : night (actuel : day)", "Météo requise : rain"), waiting.blockingReasons)

        // 24000 × 3 + 12500 = 84500, which is tick 12500 of the fourth day, so the evaluator must
        // take the time modulo a 24000-tick day.
        level.dayTime = 24000L * 3 + 12500 // dusk counts as night
        level.setWeather(true, true) // thunder counts as rain
        val now = SpawnConditionEvaluator.evaluate(player, level, species)
        assertEquals(SpawnEligibilityStatus.AVAILABLE_NOW, now.status, now.blockingReasons.toString())
        assertEquals("night", now.matchingRecipe?.timeRange)

        player.setPos(20.5, 40.0, 4.5) // under the surface (y 64) and under minY 50
        val underground = SpawnConditionEvaluator.evaluate(player, level, species)
        assertEquals(SpawnEligibilityStatus.ENVIRONMENT_MATCH, underground.status)
        // The two reasons come in this order: open sky first, then height.
        assertEquals(listOf("Exige le ciel découvert", "Altitude trop basse (min Y=50, actuel Y=40)"), underground.blockingReasons)
    }

    @Test
    fun timeOfDayAndWeatherRulesOfTheMapOverlays() {
        // Ranges wrap around the day: 23500 and 1000 both give dawn, so dawn spans the day
        // boundary, and 1001 is already day.
        assertEquals(listOf("dawn", "dawn", "day", "dusk", "night"), listOf(23500L, 1000L, 1001L, 12000L, 13001L).map(SpawnConditionEvaluator::getTimeRange))
        // The required range comes first and the current one second. A day requirement accepts
        // dawn, but a dawn requirement does not accept day.
        assertTrue(SpawnConditionEvaluator.matchesTime("day", "dawn"))
        assertFalse(SpawnConditionEvaluator.matchesTime("dawn", "day"))
        assertTrue(SpawnConditionEvaluator.matchesTime("any", "night"))
        // The flags (true, false) match neither a clear requirement nor a thundering one.
        assertFalse(SpawnConditionEvaluator.matchesWeather("clear", true, false))
        assertFalse(SpawnConditionEvaluator.matchesWeather("thundering", true, false))
        // Day begins at 1001, so the wait is 24000 − 20000 + 1001 = 5001 ticks, which at 20 ticks
        // a second is about 250 s, shown as 4m 10s.
        assertEquals("4m 10s", SpawnConditionEvaluator.getRemainingTimeDescription(20000, "day")) // wraps into the next day
        assertEquals("0s", SpawnConditionEvaluator.getRemainingTimeDescription(13000, "night"))
        // A requirement of "any" has no time to wait for, so the result is null rather than a
        // duration.
        assertNull(SpawnConditionEvaluator.getRemainingTimeDescription(13000, "any"))
    }
}
