/*
 * Drives one example host through the mod entry's key bindings, the leaderboard HUD, the progress
 * toast and goal completion, checking the text the host prints. PER_CLASS lets the non-static
 * @BeforeAll start a single host for every test, so all tests share its world, scores, Pokédex and
 * wall clock. The setup gives the player caught and seen Pokédex entries, and gives two players
 * the scoreboard values that the HUD views read back.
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

/** The mod entry's jobs (J1-J4), played through the example host as a player would. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EntryJobsTest {
    private lateinit var host: ExampleHost
    /**
     * Wall-clock time at which the setup finished joining the world; j3 counts the toast delay
     * from it.
     */
    private var joinedAt = 0L

    @BeforeAll
    fun start(@TempDir dir: Path) {
        host = startHost(dir.toFile())
        // The second player's level of 12 sits under the first player's 30, which the level view's
        // ordering check relies on. cobble_pokedex is also put on the sidebar, so the last view of
        // the F8 cycle has a vanilla sidebar to show.
        host.run("start", "tp 8 64 8", "dex sproutle caught", "dex bloomtail seen", "dex emberpup caught",
            "score cobble_pokedex Rowan 7 sidebar", "score cobble_captured Rowan 5", "score cobble_shinies Rowan 1",
            "score cobble_cap_level Rowan 30", "score cobble_pokedex Juniper 3", "score cobble_cap_level Juniper 12")
        host.run("tick 10") // the world is joined: the toast's 5 s wait starts
        joinedAt = System.currentTimeMillis()
    }

    @Test
    fun `j1 key P opens the Pokedex`() {
        assertEquals("screen: none", host.run("screen"))
        assertEquals("screen: none", host.run("key P", "screen"), "the press waits for the client tick")
        // The tick runs the queued press and opens the Pokédex screen, and ESCAPE then closes it
        // again.
        assertEquals("screen: CobblemonPokedexScreen", host.run("tick", "screen"))
        assertEquals("screen: none", host.run("key ESCAPE", "screen"))
    }

    @Test
    fun `j2 key F8 cycles the leaderboard HUD`() {
        // Before any F8 press, the HUD shows its default summary and hides the vanilla sidebar.
        val summary = host.run("render")
        assertTrue(summary.contains("COBBLEMON SB") && summary.contains("\"Rowan\""), summary)
        assertFalse(summary.contains("scoreboard_sidebar"), "the vanilla sidebar is hidden while the HUD shows")
        // Five presses walk through the four top-5 views and then hand back to the vanilla
        // sidebar. A sixth press returns to the summary.
        val views = (1..5).map { host.run("key F8", "tick", "render") }
        assertTrue(views[0].contains("Pokédex (Top 5)") && views[0].contains("\"Milo\""), views[0])
        assertTrue(views[1].contains("Captures (Top 5)"), views[1])
        assertTrue(views[2].contains("Shinies (Top 5)") && views[2].contains("1✨"), views[2])
        // Higher levels come first, so 30 must appear before 12.
        assertTrue(views[3].contains("Niveau (Top 5)") && views[3].indexOf("30Nv") < views[3].indexOf("12Nv"), views[3])
        assertTrue(views[4].contains("scoreboard_sidebar: cobble_pokedex") && !views[4].contains("Top 5"), views[4])
        assertTrue(host.run("key F8", "tick", "render").contains("COBBLEMON SB"), "the cycle starts again")
    }

    /**
     * groupValues[0] is the whole match, followed by the title, species, caught count and seen
     * count. The total is fixed at 11 by the pattern, and the result is null when no toast is
     * rendered.
     */
    private fun toast(render: String) =
        Regex("\"(.+) ! (\\w+)\"\\n.*\"● (\\d+)  \\|  👁 (\\d+)  \\|  Total: 11 \\(").find(render)?.groupValues

    @Test
    fun `j3 a scan or a new Pokedex entry shows the progress toast`() {
        // Waits until 5.2 s after joining, just past the toast's 5 s wait. maxOf keeps the sleep
        // from going negative when that moment has already passed.
        Thread.sleep(maxOf(0L, joinedAt + 5200 - System.currentTimeMillis()))
        // Chat is read before the event, so the exact comparison below sees only the scan sound.
        host.run("chat", "event scan fluffin", "tick 2")
        val scanned = toast(host.run("render"))
        assertEquals(listOf("👁 Scanné", "Fluffin"), scanned?.subList(1, 3), host.run("render"))
        assertEquals("[sound] cobblemon:item.pokedex.scan.register_aspect", host.run("chat"))
        // A species newly seen in the client Pokédex is found by the poll on tick.
        val polled = toast(host.run("dex buzzby seen", "tick 10", "render"))
        assertEquals(listOf("👁 Scanné", "Buzzby"), polled?.subList(1, 3), host.run("render"))
        // Only a seen entry was added, so the caught count stays the same and the seen count grows
        // by exactly one.
        assertEquals(scanned!![3], polled!![3], "caught count")
        assertEquals(scanned[4].toInt() + 1, polled[4].toInt(), "seen count")
    }

    @Test
    fun `j4 capturing a watched species completes its goal`() {
        // Opens the Pokédex, then clicks a grid cell and its watch button; the action bar reports
        // this as Fluffin being added.
        host.run("key P", "tick", "click 410 100", "click 715 95")
        assertTrue(host.run("chat").contains("[action bar] Fluffin ajouté à la liste de suivi"))
        host.run("key ESCAPE", "chat", "event capture fluffin", "tick 2")
        val chat = host.run("chat")
        assertTrue(chat.contains("[chat] [Objectif Terminé !] Fluffin a été complété !"), chat)
        assertTrue(chat.contains("[sound] minecraft:ui.toast.challenge_complete"), chat)
        // JsonGoalStorage writes this file under the host's game directory. The world id
        // sp_Example has no characters that need replacing, so the name is unchanged.
        val goals = host.run("file cobblemon_jei/goals/sp_Example.json")
        assertTrue(Regex("\"speciesId\": \"cobblemon:fluffin\"[\\s\\S]*\"goalType\": \"CAPTURE\"[\\s\\S]*\"status\": \"COMPLETED\"")
            .containsMatchIn(goals), goals)
    }
}
