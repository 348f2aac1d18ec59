/*
 * Checks three screens reached from buttons in the Pokédex header: settings, leaderboard and
 * trainer progression. Each test opens the Pokédex, switches screens with a header click and
 * returns to the Pokédex at the end. Setup seeds dex entries and scoreboard objectives for two
 * other players so the leaderboard has rows to rank. It then ticks the world and notes the
 * wall-clock time, because the capture toast appears only once five seconds have passed since
 * joining. The settings test waits on that time, then toggles the toast and drives the disk scan
 * through start, interrupt, completion and cache clear.
 */
package example

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** The screens opened from the Pokédex header: settings, leaderboard, RCT trainers (J16-J18), through the example host. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScreensJobsTest {
    private lateinit var host: ExampleHost
    /**
     * Wall-clock milliseconds taken right after the world is joined; stays zero until start runs.
     */
    private var joinedAt = 0L

    @BeforeAll
    fun start(@TempDir dir: Path) {
        host = startHost(dir.toFile())
        host.run("start", "biome -2 -2 2 2 plains #minecraft:is_overworld #minecraft:is_plains", "tp 8 64 8",
            "dex sproutle caught", "dex bloomtail seen", "dex emberpup caught", "dex pebblit caught", "dex drizzlet seen",
            "score cobble_pokedex Rowan 7 sidebar", "score cobble_captured Rowan 5", "score cobble_shinies Rowan 1",
            "score cobble_pokedex Juniper 3", "score cobble_captured Juniper 2")
        host.run("tick 10") // the world is joined: the toast's 5 s wait starts
        joinedAt = System.currentTimeMillis()
    }

    @Test
    fun `j16 settings screen toggles the toast and runs, cancels and clears the disk scan`() {
        host.openPokedex()
        assertEquals("screen: CobblemonSettingsScreen", host.run("click 767 35", "screen"))
        assertShows(host.run("render in 140 60 720 420"), "Bandeau HUD de capture & scan", "(628,125) #FFFFFFFF \"ACTIVÉ\"")
        assertShows(host.run("click 640 128", "render in 560 115 720 140"), "\"DÉSACTIVÉ\"")
        // Sleeps until 5.2 s after joining, the 5 s wait plus a 200 ms margin. For example, 3000
        // ms after joining it sleeps 2200 ms, and maxOf keeps the sleep at 0 once that time has
        // passed.
        Thread.sleep(maxOf(0L, joinedAt + 5200 - System.currentTimeMillis()))
        assertFalse(host.run("dex quarrox seen", "tick 10", "render").contains("Quarrox"), "no toast while the option is off")
        assertTrue(host.run("click 640 128", "dex fluffin seen", "tick 10", "render").contains("Scanné ! Fluffin"), "the toast is back")
        val scan = "render in 140 160 720 280"
        assertShows(host.run("click 400 97", "click 420 237", scan), "✕ Interrompre le Scan", "Démarrage de l'analyse")
        // A second click on the same button interrupts the running scan; both the status line and
        // the chat report it.
        assertShows(host.run("click 420 237", "tick 5", "click 400 97", scan), "Statut : Scan interrompu par l'utilisateur.")
        assertShows(host.run("chat"), "Scan global interrompu.")
        // Twenty ticks let a new scan reach 100%, after which the cached chunk count is above zero
        // until the clear button below resets it.
        val done = host.run("click 420 237", "tick 20", "click 400 97", scan)
        assertShows(done, "Statut : Scan terminé avec succès", "\"100%\"")
        assertFalse(done.contains("Chunks surface en mémoire : 0\""), done)
        assertShows(host.run("click 420 267", scan), "Chunks surface en mémoire : 0\"", "Statut : Cache mémoire réinitialisé.")
        // The storage tab lists the mod folder, this world's entry and its 11 species.
        assertShows(host.run("click 560 97", "render in 140 110 720 300"), "\"cobblemon_jei\"", "\"sp_Example\"", "11 espèces")
        assertEquals("screen: CobblemonPokedexScreen", host.run("click 420 402", "screen"))
    }

    @Test
    fun `j17 leaderboard screen ranks players per category, finds them and pins the local player`() {
        host.openPokedex()
        assertEquals("screen: CobblemonLeaderboardScreen", host.run("click 815 35", "screen"))
        // Names drawn at x 64 with the first match dropped; each remaining match is a ranked row,
        // in order.
        val rows = { r: String -> Regex("\\(64,\\d+\\) #\\w+ \"([^\"]+)\"").findAll(r).map { it.groupValues[1] }.drop(1).toList() }
        val dex = host.run("render in 0 20 854 480")
        // The local player, marked Vous, ranks between the two scored players.
        assertEquals(listOf("Rowan", "Milo (Vous)", "Juniper"), rows(dex))
        assertShows(dex, "🥇 Rowan", "🥈 Milo", "🥉 Juniper", "\"7 Espèces\"", "Votre position : #2")
        val captures = host.run("click 150 33", "render in 0 20 854 480")
        assertEquals(listOf("Rowan", "Milo (Vous)", "Juniper"), rows(captures))
        assertShows(captures, "\"5 Captures\"", "\"2 Captures\"")
        val found = host.run("click 100 54", "type row", "render in 0 160 854 480")
        assertEquals(listOf("Rowan"), rows(found))
        // The search narrows the rows to one, yet the pinned line still reports rank 2, so the
        // rank comes from the full list.
        assertShows(found, "Votre position : #2")
        assertEquals("screen: CobblemonPokedexScreen", host.run("key ESCAPE", "screen"))
    }

    @Test
    fun `j18 RCT trainer screen shows the series tree, details, search and series cycle`() {
        host.openPokedex()
        assertEquals("screen: CobblemonRctProgressionScreen", host.run("click 790 35", "screen"))
        assertShows(host.run("render in 0 10 854 300"), "Série : Radical Red (v3.02) ▾", "Pierre (Brock)", "⚔ À battre",
            "Ondine (Misty)", "🔒 Bloqué", "★ Optionnel", "Progression : 0 / 12")
        assertShows(host.run("click 180 215", "render in 620 50 854 450"), "Type : Leader", "Cap combat : Nv. 15",
            "ÉQUIPE ADVERSE (3 Pokémon)", "Geodude")
        // The search dims every card that does not match.
        val searched = host.run("click 420 22", "type blue", "render all")
        // Every card is drawn as a 140x56 fill, and the dimmed ones use the #66101218 colour.
        val cards = Regex(" 140x56 #").findAll(searched).count()
        // More than two cards with all but one dimmed means only one card matches the search.
        assertTrue(cards > 2 && Regex(" 140x56 #66101218").findAll(searched).count() == cards - 1, searched)
        assertFalse(host.run("key BACKSPACE 4", "render all").contains("#66101218"), "no card is dimmed without a search")
        // The series button moves on to the next series, whose progression counts 3 trainers.
        assertShows(host.run("click 170 22", "render in 0 10 854 40"), "Série : Pokémon Unbound (v2.03) ▾", "Progression : 0 / 3")
        assertEquals("screen: CobblemonPokedexScreen", host.run("key ESCAPE", "screen"))
    }
}
