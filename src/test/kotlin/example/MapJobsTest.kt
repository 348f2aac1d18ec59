/*
 * Checks the JourneyMap overlays, the compass and radar, and the structure cache through one
 * shared example host loaded with legendarymonuments. The setup lays plains, desert and river
 * biomes in chunk coordinates around the spawn, and the spawn polygons and zone distances follow
 * from those boxes. Because all tests share the host and its tracked species, each one starts by
 * closing screens and then either stops tracking or tracks the species it needs. Files written in
 * the background are polled through awaitFile. j7 starts a second JVM on the same directory to
 * check that cached structures come back without any chunk being loaded.
 */
package example

import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The JourneyMap jobs (J28-J33) and the radar and structure jobs of the mod entry (J5-J7), played through the
 * example host as a player would. Each test sets up the tracking it needs; the Pokémon each one places stand
 * far apart (the radar looks 160 blocks around the player).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MapJobsTest {
    /**
     * Parent of the host's game directory; j7 starts its second process with this as the working
     * directory.
     */
    private lateinit var root: File
    private lateinit var host: ExampleHost

    /** Tracks the species of the Pokédex grid cell at x (🗺 Carte of its panel), closes the Pokédex, lets its spawn scan end. */
    private fun track(cellX: Int) = host.run("key P", "tick", "click $cellX 97", "click 780 438", "key ESCAPE", "map")

    /** Stops tracking (tracker modal, ✕ Arrêter le suivi). */
    private fun stopTracking() = host.run("key P", "tick", "click 450 35", "click 520 192", "key ESCAPE", "key ESCAPE")

    /**
     * Keeps only the spawn-zone polygon lines of the map dump, so an empty list means no species
     * is drawn.
     */
    private fun spawnPolygons() = host.run("map").lines().filter { it.startsWith("polygon [Cobblemon Spawns]") }

    /** The file under the game directory once it holds every part (it is written in the background). */
    private fun awaitFile(path: String, vararg parts: String): String {
        // Polls every 50 ms for up to 5 s. The last text is returned even when parts are missing,
        // so the caller's assertion shows what was there.
        val deadline = System.currentTimeMillis() + 5000
        // Uses exec rather than run, so a reply starting with "error", as when the file is not
        // written yet, does not fail the test while polling.
        var text = host.exec("file $path")
        while (!parts.all { it in text } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            text = host.exec("file $path")
        }
        return text
    }

    @BeforeAll
    fun start(@TempDir dir: Path) {
        root = dir.toFile()
        host = startHost(File(root, "run"))
        // Biome boxes are chunk ranges. The desert at chunk x -6..-3, z -2..2 covers blocks x
        // -96..-33, z -32..47. The river at chunk x -2..2, z -4..-3 covers blocks x -32..47, z
        // -64..-33. j29's polygons are the outer edges of these boxes.
        host.run("mod legendarymonuments", "start", "biome -2 -2 2 2 plains #minecraft:is_overworld #minecraft:is_plains",
            "biome -6 -2 -3 2 desert #minecraft:is_overworld #minecraft:is_desert",
            "biome -2 -4 2 -3 river #minecraft:is_overworld #minecraft:is_river", "tp 8 64 8", "time 1000", "weather clear")
    }

    /** Each test starts in the world, with no screen open. */
    @BeforeEach
    fun closeScreens() {
        // Up to three ESCAPE presses are made, one for each screen still open.
        repeat(3) { if (host.run("screen") != "screen: none") host.run("key ESCAPE") }
    }

    @Test
    fun `j5 the compass points to the zone, then to the tracked Pokemon`() {
        track(180) // Emberpup: uncommon, by day in clear weather, in the desert (chunks x -6..-3)
        // x -60 lies in chunk -4, inside the desert, so the compass reports the player inside
        // Emberpup's zone.
        assertTrue(host.run("tp -60 64 8", "render in 0 5 854 14").contains("\"✔ Dans la zone de Emberpup • Peut apparaître maintenant !\""))
        assertTrue(host.run("tp 8 64 8", "render in 0 5 854 14").contains("\"✦ ➡ Zone : Emberpup • 48m\""), "nearest desert chunk")
        val found = host.run("entity emberpup 40 70 40", "tick 20", "render in 0 5 854 14")
        // The Pokémon at 40,70,40 is 32 blocks away on both x and z, about 45 m, and 6 blocks
        // above the player at y 64.
        assertTrue(found.contains("\"⚡ ↖ Emberpup • 45m (+6m Y)\""), found)
    }

    @Test
    fun `j6 shiny Pokemon nearby get particles, and the glowing flag per the radar option`() {
        // The test moves far from the other tests' Pokémon, so the radar sees only this one. (450,
        // 35) opens the tracker modal, and (300, 246) is the glow option, which reads as off
        // before the spawn.
        host.run("tp -2000 64 -2000", "key P", "tick", "click 450 35", "click 300 246")
        assertTrue(host.run("render in 250 235 610 250").contains("Lueur 3D : NON"))
        host.run("key ESCAPE", "key ESCAPE", "nearby", "entity pebblit -2010 64 -1990 shiny")
        val plain = host.run("tick 20", "nearby")
        // At -2010,-1990 seen from -2000,-2000, the distance is √(10²+10²) ≈ 14 m. With the glow
        // option off, the Pokémon gets particles only.
        assertTrue(plain.contains("Pebblit shiny wild at -2010,64,-1990 (14 m)\n") && plain.contains("minecraft:wax_on"), plain)
        // A second click on the option turns the glow on.
        host.run("key P", "tick", "click 450 35", "click 300 246", "key ESCAPE", "key ESCAPE")
        assertTrue(host.run("tick 20", "nearby").contains("Pebblit shiny wild at -2010,64,-1990 (14 m) glowing"))
        // Leaving the dimension turns the glow off; back in reach, it comes again.
        host.run("tp -2000 64 -2000 minecraft:the_nether", "tick 20")
        assertTrue(host.run("tp -2000 64 -2000 minecraft:overworld", "tick 20", "nearby").contains("(14 m) glowing"))
        // Out of the glow's reach (48 blocks), the flag goes again.
        assertTrue(host.run("tp -2000 64 -2050", "tick 20", "nearby").contains("Pebblit shiny wild at -2010,64,-1990 (60 m)\n"))
    }

    @Test
    fun `j7 structures of a loaded chunk become markers, kept across runs`() {
        // Chunk -5, 0 spans x -80..-65, so the fossil marker sits at its middle, x -72, z 8. The
        // Azelf marker uses the pedestal block at 165,72,170 instead of a chunk centre.
        host.run("chunk -5 0 structure cobblemon:fossil/sandy_den",
            "chunk 10 10 structure legendarymonuments:azelf block 165 72 170 legendarymonuments:azelf_pedestal",
            "chunk 3 3 structure minecraft:monument") // the ocean monument is no legendary site
        val fossil = Regex("marker \\[Cobblemon Fossils] minecraft:overworld at -72,70,8 .* label \"⛏ Sandy Den\"")
        val monument = Regex("marker \\[Legendary Monuments] minecraft:overworld at 165,72,170 .* label \"★ Lake Valor \\(Azelf\\)\"")
        val map = host.run("map")
        // A marker for the ocean monument in chunk 3, 3 would sit at 56,70,56, and its absence
        // shows that it gets none.
        assertTrue(fossil.containsMatchIn(map) && monument.containsMatchIn(map) && !map.contains(" at 56,70,56 "), map)
        assertTrue(map.contains("waypoint \"★ Lake Valor (Azelf)\" group \"Legendary Monument\" minecraft:overworld at 165,72,170"), map)
        // StructureCacheStorage writes the cache on its IO thread, so the test waits until both
        // ids appear in the file.
        val saved = awaitFile("cobblemon_jei/cache/sp_Example/structures.json", "cobblemon:fossil/sandy_den", "legendarymonuments:azelf_pedestal")
        // The Azelf entry is saved under the pedestal block's id.
        assertTrue(saved.contains("\"id\": \"legendarymonuments:azelf_pedestal\""), saved)

        // The next run of the game on the same directory shows them again, no chunk loaded.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // A second JVM on the same classpath runs the host's own main and reads its commands from
        // stdin.
        val game = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "example.ExampleHost")
            .directory(root).redirectErrorStream(true).start()
        // The writer is closed after the three commands, so the host reaches the end of its input.
        game.outputStream.bufferedWriter().use { it.write("start\ntick 20\nmap\n") }
        // The output is read to the end before waitFor, so the child never blocks on a full output
        // pipe.
        val next = game.inputStream.bufferedReader().readText()
        assertTrue(game.waitFor(60, TimeUnit.SECONDS))
        // No chunk command was sent to this process, so these markers can only come from the saved
        // cache.
        assertTrue(fossil.containsMatchIn(next) && monument.containsMatchIn(next), next)
    }

    @Test
    fun `j28 the fullscreen map button follows the tracked species and opens the Pokedex`() {
        // Starts untracked, whatever earlier tests left behind.
        stopTracking()
        val idle = host.run("map fullscreen")
        assertTrue(idle.contains("add-on button \"Cobblemon Spawns\" off") && idle.contains("Aucun Pokémon sélectionné"), idle)
        host.run("key ESCAPE")
        track(180)
        val tracking = host.run("map fullscreen")
        assertTrue(tracking.contains("add-on button \"Cobblemon : Emberpup\" on") && tracking.contains("Pokémon suivi : Emberpup"), tracking)
        // The add-on button opens the Pokédex screen.
        assertTrue(host.run("map button").endsWith("screen: fr.milabex.cobblemon_jei.pokedex.CobblemonPokedexScreen"))
        host.run("key ESCAPE")
    }

    @Test
    fun `j29 tracking a species draws its explored spawn chunks coloured by rarity`() {
        stopTracking()
        assertEquals(emptyList<String>(), spawnPolygons())
        track(180) // Emberpup, uncommon, in the desert
        val ember = spawnPolygons()
        // Uncommon Emberpup's desert box is drawn as one polygon in the blue fill, with edges x
        // -96..-32 and z -32..48.
        assertEquals(listOf("polygon [Cobblemon Spawns] minecraft:overworld fill #3498DB@0.25 stroke #2980B9@0.80: " +
            "(-96,48) (-32,48) (-32,-32) (-96,-32)"), ember)
        track(372) // Drizzlet, common, in the river
        // Tracking Drizzlet replaces Emberpup's polygon with the river box, drawn in green as a
        // common species.
        assertEquals(listOf("polygon [Cobblemon Spawns] minecraft:overworld fill #2ECC71@0.25 stroke #27AE60@0.80: " +
            "(-32,-32) (48,-32) (48,-64) (-32,-64)"), spawnPolygons())
        // The explored chunk data goes to a binary file written in the background, and the test
        // waits until its dump ends in "binary".
        assertTrue(awaitFile("cobblemon_jei/cache/sp_Example/minecraft_overworld.dat", "binary").endsWith("binary"))
    }

    @Test
    fun `j30 the monument tracking mode hides and shows monument markers and is saved`() {
        // Places the Azelf site here so this test does not depend on j7 having run.
        host.run("chunk 10 10 structure legendarymonuments:azelf block 165 72 170 legendarymonuments:azelf_pedestal")
        // (516, 97) is Azelf's grid cell, and (805, 167) is the Zones tab.
        host.run("key P", "tick", "click 516 97", "click 805 167") // Azelf, Zones tab
        val zones = host.run("render in 650 175 854 450")
        assertTrue(zones.contains("🏛 Tracker : Monuments Majeurs (Actif)") && zones.contains("✔ Azelf à [165, 72, 170]"), zones)
        // Each click at (700, 277) moves to the next mode: major monuments, then footprints only,
        // then everything.
        host.run("click 700 277")
        assertTrue(host.run("render in 650 268 854 288").contains("🐾 Tracker : Empreintes Seules (Actif)"))
        assertFalse(host.run("map").contains("marker [Legendary Monuments]"), "footprints only: no monument marker")
        host.run("click 700 277")
        assertTrue(host.run("render in 650 268 854 288").contains("Tracker : Tout Tracker (Actif)"))
        assertTrue(host.run("map").contains("marker [Legendary Monuments] minecraft:overworld at 165,72,170"))
        // The chosen mode is saved in the config file by its constant name.
        assertTrue(host.run("file config/cobblemon_monument_tracker.json").contains("\"mode\": \"ALL\""))
        host.run("key ESCAPE")
        // With Legendary Monuments loaded, JEI gives Azelf its monument card.
        val index = Regex("\\n\\s*(\\d+) ").find(host.run("jei recipes pokemon_spawns azelf"))!!.groupValues[1]
        // With legendarymonuments loaded, the first index in Azelf's spawn listing holds the
        // monument card.
        assertShows(host.run("jei show pokemon_spawns $index"), "★ [MONUMENT LÉGENDAIRE]", "Structure : Lake Valor",
            "Bloc rituel : Azelf pedestal")
    }

    @Test
    fun `j31 an accepted expedition shows its zone and a waypoint`() {
        // (570, 35) opens the expedition screen, and the first offer's region and coordinates are
        // read from the render.
        host.run("tp 8 64 8", "key P", "tick", "click 570 35", "tick")
        val first = Regex("📍 Région : (.+?) • Coord: \\[(-?\\d+), (-?\\d+)]").find(host.run("render in 130 80 730 160"))
        assertNotNull(first)
        val (zone, x, z) = first!!.destructured
        // (660, 124) is the offer's start button.
        assertTrue(host.run("click 660 124", "chat").contains("[Expédition Lancée !]")) // ▶ Partir
        val map = host.run("map")
        // The expedition zone is drawn as a polygon labelled with its region name.
        assertTrue(Regex("polygon \\[Cobblemon Expeditions] .*\\n    \\[Expédition] $zone\\n").containsMatchIn(map), map)
        // In the reopened expedition screen, (670, 149) places the waypoint, which is checked at
        // the offered x and z with any y.
        host.run("click 570 35", "tick", "click 670 149", "key ESCAPE", "key ESCAPE") // 📍 Repère
        assertTrue(Regex("waypoint \"\\[Expédition] $zone\" group \"Expéditions\" minecraft:overworld at $x,-?\\d+,$z ")
            .containsMatchIn(host.run("map")), host.run("map"))
    }

    @Test
    fun `j32 the fullscreen map card of the tracked species opens the Pokedex and its cross stops tracking`() {
        track(372) // Drizzlet
        host.run("map fullscreen")
        val card = host.run("render in 660 0 854 120")
        // Drizzlet's river box is 5 chunks by 2, which matches the 10 zones shown on the card.
        assertTrue(listOf("\"Drizzlet\"", "\"Rareté : Commun\"", "10 zones").all { it in card }, card)
        // Clicking the card at (700, 60) opens the Pokédex.
        assertEquals("screen: CobblemonPokedexScreen", host.run("click 700 60", "screen"))
        // (838, 36) is the card's cross. Chat is read just before it, so the next read holds the
        // stop notice.
        host.run("key ESCAPE", "map fullscreen", "chat", "click 838 36")
        assertEquals(emptyList<String>(), spawnPolygons())
        assertTrue(host.run("chat").contains("Radar : suivi arrêté"))
        host.run("key ESCAPE")
    }

    @Test
    fun `j33 nearby target and shiny wild Pokemon become radar markers with a notice`() {
        track(372) // Drizzlet
        // The test moves far away, so only these Pokémon are within the radar's 160-block reach.
        host.run("tp 2000 64 2000", "chat", "entity drizzlet 2020 70 2020")
        // A tracked species within reach triggers an action bar notice.
        assertTrue(host.run("tick 20", "chat").contains("[action bar] Drizzlet suivi à proximité !"))
        host.run("entity buzzby 2010 64 1990 shiny")
        assertTrue(host.run("tick 20", "chat").contains("[action bar] ✨ Buzzby chromatique à proximité !"))
        val map = host.run("map")
        // The tracked, uncaught Drizzlet, 6 blocks above the player, gets the uncaught up icon,
        // and the shiny Buzzby gets the shiny icon.
        assertTrue(map.contains("marker [Cobblemon Radar] minecraft:overworld at 2020,70,2020 icon cobblemon_jei:textures/gui/radar_marker_uncaught_up.png"), map)
        assertTrue(map.contains("marker [Cobblemon Radar] minecraft:overworld at 2010,64,1990 icon cobblemon_jei:textures/gui/radar_marker_shiny.png"), map)
        host.run("tp 8 64 8")
    }
}
