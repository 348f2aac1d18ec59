/*
 * Builds a small client world, plans expedition zones from the chunk biome cache, generates
 * suggestions, and draws a zone on the map overlay. The @BeforeAll setup is shared by all tests.
 * It puts a spawn pool in a jar under mods, reloads seven species, and wires a connection, a level
 * and a player at (0.5, 70, 0.5). It then records explored chunks in ChunkBiomeTagCache.
 * ExpeditionPlannerService and ExpeditionSuggestionEngine work from this cache and from the
 * level's time and weather, so the suggestion test sets both before each call.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionPlannerService
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionSuggestionEngine
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionZone
import fr.milabex.cobblemon_jei.domain.expedition.SuggestionType
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import java.io.File
import java.io.StringReader
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import journeymap.api.v2.client.display.PolygonOverlay
import journeymap.client.api.ClientAPI
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.RegistryAccess
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.scores.Scoreboard
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Expedition zones planned from the explored-chunk biome cache, suggested, then drawn on the map. */
class ExpeditionZoneTest {

    companion object {
        private lateinit var level: ClientLevel
        /**
         * The order matters: species get national dex numbers 1 to 7 in this order, and the
         * expected targets are the first five.
         */
        private val names = listOf("mossling", "nightowl", "glimmer", "dunecrawl", "cavebat", "angler", "roamer")

        // angler needs a bee nest nearby and roamer names only the whole overworld: neither can be planned.
        private const val SPAWNS = """{"spawns": [
            {"pokemon": "mossling", "bucket": "common", "condition": {"biomes": ["#minecraft:is_forest"]},
             "anticondition": {"biomes": ["minecraft:birch_forest"]}},
            {"pokemon": "nightowl", "bucket": "common", "condition": {"biomes": ["minecraft:forest"], "timeRange": "night"}},
            {"pokemon": "glimmer", "bucket": "rare", "condition": {"biomes": ["minecraft:meadow"], "isRaining": true}},
            {"pokemon": "dunecrawl", "bucket": "common", "condition": {"biomes": ["#c:is_desert"]}},
            {"pokemon": "cavebat", "bucket": "uncommon", "condition": {"biomes": ["minecraft:lush_caves"]}},
            {"pokemon": "angler", "bucket": "common", "condition": {"biomes": ["#minecraft:is_forest"], "neededNearbyBlocks": ["minecraft:bee_nest"]}},
            {"pokemon": "roamer", "bucket": "common", "condition": {"biomes": ["#minecraft:is_overworld"]}}
        ]}"""

        private fun id(name: String) = ResourceLocation.fromNamespaceAndPath("cobblemon", name)

        @JvmStatic
        @BeforeAll
        fun world(@TempDir dir: Path) {
            val gameDir = dir.toFile()
            val mc = Minecraft(gameDir)
            Minecraft.setInstance(mc)
            // The spawn pool ships in a mod jar, as a data pack would.
            File(gameDir, "mods").mkdirs()
            ZipOutputStream(File(gameDir, "mods/expedition-data.jar").outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("data/expedition/spawn_pool_world/expedition.json"))
                zip.write(SPAWNS.toByteArray())
            }
            // Species i gets nationalPokedexNumber i + 1, so mossling is 1 and roamer is 7.
            PokemonSpecies.reload(names.withIndex().associate { (i, n) ->
                id(n) to PokemonSpecies.parse(StringReader("""{"name": "$n", "nationalPokedexNumber": ${i + 1}}"""), id(n))
            })
            val scoreboard = Scoreboard()
            val connection = ClientPacketListener(scoreboard)
            mc.connection = connection
            // The level shares its scoreboard with the connection, and its weather and day time
            // are what the suggestion test changes.
            level = ClientLevel(Level.OVERWORLD, RegistryAccess(), scoreboard)
            mc.level = level
            // The player stands in chunk (0, 0), which is what distance ranks from: the forest at
            // x 2 to 5 is nearer than the one at (20, 20).
            mc.player = LocalPlayer(level, connection, "Ash").apply { setPos(0.5, 70.0, 0.5) }

            // Each listed chunk gets the level's biome holder for the id, so tags known to the
            // level come along with the biome.
            fun explore(biome: String, vararg xz: Pair<Int, Int>) = xz.forEach {
                ChunkBiomeTagCache.putChunkProfile(Level.OVERWORLD, ChunkPos(it.first, it.second), level.biome(ResourceLocation.parse(biome)))
            }
            // A forest with a one-chunk gap and a birch edge, a desert right next to it, a meadow,
            // a smaller forest and a bigger desert far away, and a cave sampled underground.
            explore("minecraft:forest", 2 to 0, 3 to 0, 5 to 0, 20 to 20, 21 to 20)
            // Birch forest ends up in no zone: mossling excludes it by its anticondition, and
            // nightowl names only minecraft:forest.
            explore("minecraft:birch_forest", 2 to 1)
            explore("minecraft:desert", 6 to 0, 7 to 0, 30 to 0, 31 to 0, 32 to 0, 33 to 0)
            explore("minecraft:meadow", 0 to -3)
            // The cave is stored as a subterranean sample at y -20, apart from any surface chunk.
            ChunkBiomeTagCache.putSubterraneanProfile(Level.OVERWORLD, ChunkPos(-12, -12), -20,
                level.biome(ResourceLocation.parse("minecraft:lush_caves")))
        }

        private fun chunksOf(zone: ExpeditionZone) = zone.sampleChunks.map { it.x to it.z }.toSet()

        private val FOREST = setOf(2 to 0, 3 to 0, 5 to 0)
        private val FAR_FOREST = setOf(20 to 20, 21 to 20)
        private val MEADOW = setOf(0 to -3)
        private val CAVE = setOf(-12 to -12)
        private val NEAR_DESERT = setOf(6 to 0, 7 to 0)
        private val FAR_DESERT = setOf(30 to 0, 31 to 0, 32 to 0, 33 to 0)
    }

    @Test
    fun `matching chunks form one zone per region, ranked by species, rarity, size and distance`() {
        // angler and roamer cannot be planned, which leaves five targets.
        val plan = ExpeditionPlannerService.createPlan("Test", names.map { PokemonTarget(id(it)) })

        assertEquals(names.take(5).map(::id), plan.targets.map { it.speciesId })
        // The two-species forests lead, then the rare meadow, the uncommon cave and the common
        // deserts. Within each pair the nearer zone comes first, even though the far desert has
        // twice as many chunks.
        assertEquals(
            listOf(
                FOREST to setOf("mossling", "nightowl"),
                FAR_FOREST to setOf("mossling", "nightowl"),
                MEADOW to setOf("glimmer"),
                CAVE to setOf("cavebat"),
                NEAR_DESERT to setOf("dunecrawl"),
                FAR_DESERT to setOf("dunecrawl")
            ),
            plan.rankedZones.map { zone -> chunksOf(zone) to zone.matchingTargets.map { it.target.speciesId.path }.toSet() }
        )
        val cave = plan.rankedZones[3]
        assertTrue(cave.isSubterranean)
        // Chunk -12 starts at block -192, and its middle is -192 + 8 = -184 on x and z; y is the
        // sampled cave height -20.
        assertEquals(BlockPos(-184, -20, -184), cave.centerPos)
    }

    @Test
    fun `suggestions take the best, the rare, the nearest and the underground zone, and flag the conditions met now`() {
        // Clear weather at day time 6000, which is noon in the 24000-tick day.
        level.setWeather(false, false)
        level.setDayTime(6000L)
        val day = ExpeditionSuggestionEngine.generateSuggestions()

        // Five suggestions in a fixed order. The fifth is conditional: it is the far forest under
        // nightowl's night time range, and it is inactive at noon.
        assertEquals(listOf(FOREST, MEADOW, NEAR_DESERT, CAVE, FAR_FOREST), day.map { chunksOf(it.primaryZone) })
        // The cave suggestion has no condition, so it counts as active now.
        assertTrue(day[3].isConditionActiveNow)
        assertEquals(SuggestionType.TIME_TRIGGER to false, day[4].type to day[4].isConditionActiveNow)

        level.setWeather(true, false)
        // With rain, the fifth slot becomes a weather trigger that is active; the only isRaining
        // condition in the pool is glimmer's.
        val rain = ExpeditionSuggestionEngine.generateSuggestions()[4]
        assertEquals(SuggestionType.WEATHER_TRIGGER to true, rain.type to rain.isConditionActiveNow)

        level.setWeather(false, false)
        // 42000 is past one full day. The night range is met here only if the time is taken within
        // the day, where 18000 is midnight.
        level.setDayTime(24000L + 18000L)
        val night = ExpeditionSuggestionEngine.generateSuggestions()[4]
        assertEquals(SuggestionType.TIME_TRIGGER to true, night.type to night.isConditionActiveNow)
    }

    @Test
    fun `a zone is drawn as the merged outline of its chunks, with a waypoint at its centre`() {
        val api = ClientAPI(Minecraft.getInstance().gameDirectory)
        ExpeditionMapOverlay.initialize(api)
        val forest = ExpeditionPlannerService.createPlan("Test", listOf(PokemonTarget(id("mossling")))).rankedZones.first()

        ExpeditionMapOverlay.showZoneOverlay(forest)
        // Each overlay is cast to PolygonOverlay, and its hull's block coordinates are divided
        // back into chunks.
        val outlines = api.overlays.map { overlay ->
            (overlay as PolygonOverlay).outerArea.hull.points.map { it.x / 16 to it.z / 16 }.toSet()
        }.toSet()
        // Because chunk 4 is missing, the zone is drawn as two outlines: x 2 to 4 covers chunks 2
        // and 3, and x 5 to 6 covers chunk 5.
        assertEquals(setOf(setOf(2 to 0, 4 to 0, 4 to 1, 2 to 1), setOf(5 to 0, 6 to 0, 6 to 1, 5 to 1)), outlines)

        assertTrue(ExpeditionMapOverlay.createZoneWaypoint(forest))
        // x 56 is the middle of chunk 3 (3 * 16 + 8) and z 8 the middle of row 0. y 70 is the
        // player's height.
        assertEquals(listOf(BlockPos(56, 70, 8)), api.getWaypoints("cobblemon_jei").map { it.blockPos })
    }
}
