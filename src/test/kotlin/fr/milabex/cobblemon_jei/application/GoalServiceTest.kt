/*
 * Checks the goal service against a client world joined once in a temporary game directory. The
 * tests cover adding, toggling and completing goals, and keeping them in one JSON file per world
 * session. Each test starts a fresh session with a unique id and drains the chat, so goals and
 * messages from another test stay out. Completion is driven by posting capture and evolution
 * events on the event bus. Results are read back through getAllGoals and getActiveGoals, the
 * player's drained chat lines and the sound manager.
 */
package fr.milabex.cobblemon_jei.application

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.EvolutionCompleteEvent
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.application.progression.ProgressionService
import fr.milabex.cobblemon_jei.domain.goals.GoalStatus
import fr.milabex.cobblemon_jei.domain.goals.GoalType
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.infrastructure.persistence.JsonGoalStorage
import fr.milabex.cobblemon_jei.joinWorld
import java.io.File
import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Goals (J4, J25): upsert and toggle, completion on capture and evolution, one goal file per world. */
class GoalServiceTest {
    companion object {
        private lateinit var dir: File
        private lateinit var player: LocalPlayer

        @BeforeAll
        @JvmStatic
        fun world() {
            dir = Files.createTempDirectory("goals").toFile()
            // Joining sets the client instance, which the capture test reads back through
            // Minecraft.getInstance, and the player whose chat the tests drain.
            player = joinWorld(dir)
            ProgressionService.init()
        }

        private fun id(path: String) = ResourceLocation.fromNamespaceAndPath("cobblemon", path)
    }

    private val larvee = PokemonTarget(id("larvee"))
    /**
     * Counter for session ids, raised before each test.
     */
    private var world = 0

    @BeforeEach
    fun freshWorld() {
        // The counter and nanoTime together make each session id unique, so every test starts with
        // no goals; draining the chat drops lines left by earlier tests.
        WorldSessionManager.startNewSession(customId = "world${++world}-${System.nanoTime()}")
        player.drainMessages()
    }

    @Test
    fun addIsAnUpsertAndToggleFlips() {
        val first = GoalService.addGoal(larvee)
        // Adding the same target with the same type returns the existing goal's id, while a
        // different type (EVOLVE) makes a second goal, giving two.
        assertEquals(first.id, GoalService.addGoal(larvee).id)
        GoalService.addGoal(larvee, GoalType.EVOLVE)
        assertEquals(2, GoalService.getAllGoals().size)
        // A finished goal added again comes back active under its id.
        GoalService.updateStatus(first.id, GoalStatus.COMPLETED)
        val again = GoalService.addGoal(larvee, priority = 3)
        assertEquals(first.id, again.id)
        assertEquals(GoalStatus.ACTIVE, GoalService.getAllGoals().first { it.id == first.id }.status)

        // The JEI star: on, then off again.
        val other = PokemonTarget(id("wingot"))
        // toggleGoal returns true when it creates the goal and false when it removes it, and
        // isTargetActive follows both changes.
        assertTrue(GoalService.toggleGoal(other, GoalType.EVOLVE))
        assertTrue(GoalService.isTargetActive(other.speciesId))
        assertFalse(GoalService.toggleGoal(other, GoalType.EVOLVE))
        assertFalse(GoalService.isTargetActive(other.speciesId))
    }

    @Test
    fun capturesAndEvolutionsCompleteMatchingGoals() {
        val capture = GoalService.addGoal(larvee)
        val shinyHunt = GoalService.addGoal(larvee, GoalType.FIND_SHINY)
        val evolve = GoalService.addGoal(PokemonTarget(id("wingot")), GoalType.EVOLVE)
        val shinyOnly = GoalService.addGoal(PokemonTarget(id("pupoon"), shiny = true))
        // Reads the status from the service's current list by id, not from the object addGoal
        // returned.
        fun status(g: fr.milabex.cobblemon_jei.domain.goals.ExplorationGoal) = GoalService.getAllGoals().first { it.id == g.id }.status
        // The species name is the path with its first letter capitalised, for example larvee
        // becomes Larvee, and the shiny flag is set on the created pokemon.
        fun pokemon(name: String, shiny: Boolean = false) = Species(name.replaceFirstChar { it.uppercase() }).create().also { it.shiny = shiny }

        // Another player's catch and a plain catch of a shiny-only target complete nothing.
        val stranger = LocalPlayer(Minecraft.getInstance().level, player.connection, "Stranger")
        // The catch belongs to a different LocalPlayer sharing the same connection, so only the
        // owner check can reject it.
        CobblemonEvents.POKEMON_CAPTURED.post(PokemonCapturedEvent(pokemon("larvee"), stranger))
        // The pupoon goal asks for a shiny, so a plain one leaves it open; all four goals stay
        // active and no chat line is sent.
        CobblemonEvents.POKEMON_CAPTURED.post(PokemonCapturedEvent(pokemon("pupoon"), player))
        assertEquals(4, GoalService.getActiveGoals().size)
        assertTrue(player.drainMessages().isEmpty())

        // One shiny catch closes the capture goal and the shiny hunt, with a chat line each and a sound.
        CobblemonEvents.POKEMON_CAPTURED.post(PokemonCapturedEvent(pokemon("larvee", shiny = true), player))
        // The shiny larvee matches both the plain capture goal and the FIND_SHINY goal; the evolve
        // goal and the shiny pupoon goal are untouched.
        assertEquals(listOf(GoalStatus.COMPLETED, GoalStatus.COMPLETED, GoalStatus.ACTIVE, GoalStatus.ACTIVE),
            listOf(capture, shinyHunt, evolve, shinyOnly).map(::status))
        assertNotNull(GoalService.getAllGoals().first { it.id == capture.id }.completedAt)
        val lines = player.drainMessages()
        assertEquals(2, lines.size)
        // Each completion sends one chat line naming the species, not an action-bar message.
        assertTrue(lines.all { !it.actionBar && it.text.string.contains("Larvee") })
        assertFalse(Minecraft.getInstance().soundManager.drainPlayed().isEmpty())

        // Evolving into the target closes the evolution goal.
        CobblemonEvents.EVOLUTION_COMPLETE.post(EvolutionCompleteEvent(pokemon("wingot").also { it.setOwner(player) }))
        // The evolved pokemon is owned by the player, and Wingot is the EVOLVE target.
        assertEquals(GoalStatus.COMPLETED, status(evolve))
        assertTrue(player.drainMessages().single().text.string.contains("Wingot"))
    }

    @Test
    fun goalsAreKeptPerWorld() {
        val worldA = WorldSessionManager.activeSessionId!!
        GoalService.addGoal(larvee)
        // A goal with every field set (form, shiny flag, label, FIND_SHINY type, priority 2, then
        // a completed status), so the file round trip covers all of them.
        val full = GoalService.addGoal(PokemonTarget(id("lonely"), id("dusk"), shiny = true, customLabel = "Dusk"), GoalType.FIND_SHINY, 2)
        GoalService.updateStatus(full.id, GoalStatus.COMPLETED)
        val goalsA = GoalService.getAllGoals()

        WorldSessionManager.startNewSession(customId = "other world")
        // A new session id starts with an empty goal list.
        assertTrue(GoalService.getAllGoals().isEmpty())
        GoalService.addGoal(PokemonTarget(id("wingot")))

        // Returning to the first id loads its goals again, equal to the list taken before
        // switching.
        WorldSessionManager.startNewSession(customId = worldA)
        assertEquals(goalsA, GoalService.getAllGoals())
        // Every field is read back from the world's file.
        assertEquals(goalsA, JsonGoalStorage().loadGoals(worldA))
        assertEquals(listOf("wingot"), JsonGoalStorage().loadGoals("other world").map { it.target.speciesId.path })
        // The file name comes from the session id with its space turned into an underscore: other
        // world gives other_world.json under cobblemon_jei/goals.
        assertTrue(File(dir, "cobblemon_jei/goals/other_world.json").isFile)

        // A goal that can't be read is skipped; an unreadable file gives no goals.
        File(dir, "cobblemon_jei/goals/broken.json").writeText(
            """{"goals": [{"target": {}}, {"target": {"speciesId": "cobblemon:larvee"}, "goalType": "EVOLVE"}]}""")
        // The first entry has no speciesId and is skipped; the second loads with its EVOLVE type.
        assertEquals(listOf(GoalType.EVOLVE), JsonGoalStorage().loadGoals("broken").map { it.goalType })
        File(dir, "cobblemon_jei/goals/broken.json").writeText("{not json")
        // Malformed JSON yields an empty list rather than an exception reaching the test.
        assertTrue(JsonGoalStorage().loadGoals("broken").isEmpty())
    }
}
