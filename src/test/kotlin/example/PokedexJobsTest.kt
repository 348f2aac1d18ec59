/*
 * Drives the Pokédex screen through one shared example host and checks what it draws. Each test
 * sends host commands such as clicks, keys, typing and ticks, then reads back a text render whose
 * lines give positions, sizes, colours and strings. The start method builds the world once: three
 * biomes, the player's position, time and weather, five dex entries and three owned species. Every
 * count checked below comes from that setup. Each test first calls openPokedex, then matches the
 * render with regexes or substrings, so expected strings must match the screen's French labels
 * exactly.
 */
package example

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** The Pokédex screen's grid, filters, zoom, expeditions and footer (J8, J9, J11, J14, J15), played through the example host. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PokedexJobsTest {
    /**
     * One host serves every test in the class, so whatever a test changes in the world or on the
     * screen is still there for the next one; the filter test resets its filters before it ends.
     */
    private lateinit var host: ExampleHost

    /** The species drawn as grid cells, in order. */
    private fun grid(render: String) = Regex("item +\\(\\d+,\\d+\\) 16x16 1 (\\w+)").findAll(render).map { it.groupValues[1] }.toList()

    /**
     * The per-class lifecycle lets this non-static method run once for all tests, and the injected
     * temporary directory becomes the game directory.
     */
    @BeforeAll
    fun start(@TempDir dir: Path) {
        host = startHost(dir.toFile())
        // The dex commands give three caught and two seen out of the eleven species the grid
        // shows; the party and PC commands make exactly those three caught species owned, which is
        // where the three x1 counts below come from.
        host.run("start", "biome -2 -2 2 2 plains #minecraft:is_overworld #minecraft:is_plains",
            "biome 3 -2 6 2 forest #minecraft:is_overworld #minecraft:is_forest",
            "biome -2 -4 2 -3 river #minecraft:is_overworld #minecraft:is_river", "tp 8 64 8", "time 1000", "weather clear",
            "dex sproutle caught", "dex bloomtail seen", "dex emberpup caught", "dex pebblit caught", "dex drizzlet seen",
            "party sproutle 16", "pc emberpup 12", "pc pebblit 20")
    }

    @Test
    fun `j8 grid shows every species with its status, tabs and search`() {
        host.openPokedex()
        val all = host.run("render at 82 100 in 0 70 650 450")
        assertEquals(listOf("Sproutle", "Bloomtail", "Verdagon", "Emberpup", "Blazehound", "Pebblit", "Quarrox", "Drizzlet",
            "Fluffin", "Buzzby", "Azelf"), grid(all))
        // Status icons in grid order: Sproutle, Emberpup and Pebblit caught, Bloomtail and
        // Drizzlet seen, and the six other species unknown.
        assertEquals("✔👁✕✔✕✔✕👁✕✕✕", Regex("\"(✔|👁|✕)\"").findAll(all).joinToString("") { it.groupValues[1] })
        assertEquals(3, Regex("\"x1\"").findAll(all).count(), "owned counts of the party and PC species")
        assertTrue(all.contains("tooltip (82,100) #0002 Bloomtail | Types : Grass / Fairy | 👁 Rencontré (non capturé)"), all)
        // The Missing tab keeps every species not caught, seen ones included: 11 minus the 3
        // caught leaves these 8.
        assertEquals(listOf("Bloomtail", "Verdagon", "Blazehound", "Quarrox", "Drizzlet", "Fluffin", "Buzzby", "Azelf"),
            grid(host.run("click 186 35", "render in 0 70 650 450")), "the Missing tab")
        host.run("click 67 35", "click 100 57")
        assertEquals(listOf("Bloomtail"), grid(host.run("type bloom", "render in 0 70 650 450")))
        // Each BACKSPACE count equals the length of the text typed before it (5 for bloom, 2 for
        // 26, 4 for rock), so every query starts from an empty box; the number and the word reach
        // the same two species.
        assertEquals(listOf("Pebblit", "Quarrox"), grid(host.run("key BACKSPACE 5", "type 26", "render in 0 70 650 450")))
        assertEquals(listOf("Pebblit", "Quarrox"), grid(host.run("key BACKSPACE 2", "type rock", "render in 0 70 650 450")))
        val none = host.run("key BACKSPACE 4", "type zzz", "render in 0 70 650 450")
        assertTrue(grid(none).isEmpty() && none.contains("Aucun Pokémon ne correspond"), none)
    }

    @Test
    fun `j9 filter modal narrows, counts, sorts, applies and resets`() {
        host.openPokedex()
        val modal = "render in 220 125 640 350"
        val types = host.run("click 580 57", "click 360 192", modal)
        assertTrue(types.contains("(1 actif)") && types.contains("\"4 correspondance(s)\""), types)
        val rarity = host.run("click 250 190", modal)
        // The first pair, 11 and 8, agrees with the full grid's 11 cells and the Missing tab's 8;
        // the later pairs follow in render order.
        assertEquals(listOf("11 | 8", "4 | 2", "3 | 2", "1 | 1", "1 | 1", "3 | 3"),
            Regex("\"(\\d+ \\| \\d+)\"").findAll(rarity).map { it.groupValues[1] }.toList(), "species | not caught, per rarity")
        val biomes = host.run("click 250 219", "click 400 178", "type forest", modal)
        assertTrue(biomes.contains("○ 🌲 Forêts & Bois") && !biomes.contains("Plaines"), biomes)
        val generations = host.run("click 360 195", "click 250 248", modal)
        assertTrue(generations.contains("(2 actifs)") && generations.contains("\"3 correspondance(s)\""), generations)
        val stage = host.run("click 250 277", "click 380 234", modal)
        assertTrue(stage.contains("● Peut encore évoluer") && stage.contains("\"2 correspondance(s)\""), stage)
        assertTrue(host.run("click 250 308", "click 400 243", modal).contains("● Nom alphabétique (Z → A)"))
        // Applying closes the modal; the two species left are listed in the Z to A order chosen
        // just before, so Sproutle comes ahead of Bloomtail.
        val applied = host.run("click 560 340", "render in 0 45 650 450")
        assertEquals(listOf("Sproutle", "Bloomtail"), grid(applied))
        assertTrue(applied.contains("⚡ Filtres (4)"), applied)
        // Reset brings back all eleven cells and drops the count from the button label.
        val reset = host.run("click 641 57", "render in 0 45 650 450")
        assertEquals(11, grid(reset).size)
        assertTrue(reset.contains("\"⚡ Filtres\""), reset)
    }

    @Test
    fun `j11 zoom modal cycles forms by button, wheel and arrows and toggles shiny`() {
        host.openPokedex()
        val zoom = "render in 300 125 560 350"
        val first = host.run("click 380 100", "click 750 90", zoom)
        // The trailing newline pins the plain sprite, with no star after the name, before shiny is
        // switched on.
        assertTrue(first.contains("Drizzlet #0400") && first.contains("80x80 1 Drizzlet\n") && first.contains("Variante 1 / 2"), first)
        val frost = host.run("click 505 279", zoom)
        assertTrue(frost.contains("Forme de Frost") && frost.contains("Variante 2 / 2") && frost.contains("\"ICE\""), frost)
        assertTrue(host.run("scroll 430 220 1", zoom).contains("Variante 1 / 2"), "the wheel goes back")
        // RIGHT moves forward to the second form again before shiny is switched on; LEFT then
        // returns to the standard form while the star stays, so the shiny choice survives a form
        // change.
        val shiny = host.run("key RIGHT", "click 430 280", zoom)
        assertTrue(shiny.contains("Forme de Frost") && shiny.contains("80x80 1 Drizzlet ★") && shiny.contains("★ Shiny"), shiny)
        val left = host.run("key LEFT", zoom)
        assertTrue(left.contains("Forme Standard") && left.contains("Drizzlet ★"), left)
    }

    @Test
    fun `j14 expedition modal suggests, details, marks and starts an expedition`() {
        host.openPokedex()
        val modal = host.run("click 570 35", "tick", "render in 130 80 730 410")
        assertShows(modal, "EXPÉDITIONS SUGGÉRÉES")
        // The river row: its title, then the targets, waypoint and start buttons at fixed offsets.
        val y = Regex("\\(153,(\\d+)\\) #\\w+ \"🚶 Exploration Rapide : Rivière").find(modal)?.groupValues?.get(1)?.toInt()
        // The row's y is read from the render, so the clicks below follow the row wherever it is
        // drawn: targets at x 600 and waypoint at x 670, 35 px below the title, and start at x
        // 660, 10 px below.
        assertNotNull(y, modal)
        // The player stands at x 8, z 8, so the river point at z -40 on the same x is 8 + 40 = 48
        // blocks away.
        assertShows(modal, "Coord: [8, -40] (48m)", "🎯 Cibles (1) : Drizzlet")
        assertShows(host.run("click 600 ${y!! + 35}", "render in 130 80 730 410"), "Rivière • 1 Pokémon cibles", "1 Drizzlet")
        host.run("key ESCAPE", "chat")
        assertShows(host.run("click 670 ${y + 35}", "chat"), "Repère d'expédition créé : [Expédition] Rivière aux coordonnées [8, -40]")
        // Starting reports one tracked objective, matching the river's single target.
        assertShows(host.run("click 660 ${y + 10}", "chat"), "[Expédition Lancée !] 🚶 Exploration Rapide : Rivière (1 objectifs suivis au radar)")
        // The map lists the waypoint made above; the goal file read next shows that starting also
        // stored Drizzlet as an active capture goal for this world.
        assertShows(host.run("map"), "[Cobblemon Expeditions]", "[Expédition] Rivière", "waypoint \"[Expédition] Rivière\"")
        assertTrue(Regex("\"cobblemon:drizzlet\"[^}]*}[^}]*\"goalType\": \"CAPTURE\"[^}]*\"status\": \"ACTIVE\"")
            .containsMatchIn(host.run("file cobblemon_jei/goals/sp_Example.json")), "the expedition's target is a goal")
    }

    @Test
    fun `j15 footer shows caught and seen totals with percentages and bar`() {
        host.openPokedex()
        val footer = host.run("render all in 0 450 854 480")
        // With 11 species, 3 caught is 27.3%, 3 caught plus 2 seen makes 5 or 45.5%, and the 6
        // left are 54.5%; on the bar, 826 × 3/11 gives 225 px from x 14, and 826 × 2/11 gives 150
        // px starting at 14 + 225 = 239.
        assertShows(footer, "\"3 (27.3%)\"", "\"2 (Total: 5 - 45.5%)\"", "\"/ 11 (100%)\"", "\"✕ 6 (54.5%)\"")
        // The bar is 826 px wide: 3 of 11 caught, 2 of 11 seen.
        assertTrue(footer.contains("fill    (14,472) 225x5 #FF2ECC71") && footer.contains("fill    (239,472) 150x5 #FFE67E22"), footer)
    }
}
