/*
 * Tests the tracker singleton against a world that joinWorld builds once in a temporary game
 * directory, with four species parsed from inline JSON: a three-stage line larvee, pupoon, wingot
 * (dex 20 to 22) and lonely (dex 30), which has a hidden ability and a Dusk form. The manager,
 * GoalService, the client Pokédex and the party are shared by every test. clean() resets the
 * watchlist, the mode, the filter, the goals and the player's messages before each test, but
 * Pokédex knowledge and party members added by one test stay for the next. The tests check which
 * species each mode treats as a target, that watchlist entries become capture goals, that state
 * survives a save to config/cobblemon_tracker.json and a loadConfig, and how the advanced filter
 * narrows wild Pokémon.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Natures
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.config.CobblemonModConfig
import fr.milabex.cobblemon_jei.joinWorld
import java.io.File
import java.io.StringReader
import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The tracker modal (J13): tracking modes, watchlist, radar filter, config/cobblemon_tracker.json. */
class PokemonTrackingManagerTest {
    /**
     * Built once by world() and read by every test.
     */
    companion object {
        private lateinit var dir: File
        private lateinit var player: LocalPlayer
        private val sp = mutableMapOf<String, Species>()

        @BeforeAll
        @JvmStatic
        fun world() {
            // The temporary directory is the game directory, so the tracker's file lands in
            // dir/config.
            dir = Files.createTempDirectory("tracker").toFile()
            player = joinWorld(dir)
            // Each fragment is spliced into an object after its name, so wingot is parsed from
            // {"name": "wingot", "nationalPokedexNumber": 22}; lonely's forms list puts Dusk where
            // the tests read it, at forms[1].
            for ((name, json) in listOf(
                "larvee" to """"nationalPokedexNumber": 20, "evolutions": [{"result": "pupoon"}]""",
                "pupoon" to """"nationalPokedexNumber": 21, "evolutions": [{"result": "wingot"}]""",
                "wingot" to """"nationalPokedexNumber": 22""",
                "lonely" to """"nationalPokedexNumber": 30, "abilities": ["calm", {"name": "secret", "hidden": true}],
                    "forms": [{"name": "Dusk", "aspects": ["dusk"]}]"""
            )) {
                val id = ResourceLocation.fromNamespaceAndPath("cobblemon", name)
                sp[name] = PokemonSpecies.parse(StringReader("""{"name": "$name", $json}"""), id)
            }
            // Registers exactly the parsed species, keyed by identifier, so lookups and evolution
            // lines see only these four.
            PokemonSpecies.reload(sp.values.associateBy { it.resourceIdentifier })
        }
    }

    /**
     * An object, not an instance: its state carries over between tests unless clean() resets it.
     */
    private val tm = PokemonTrackingManager

    @BeforeEach
    fun clean() {
        tm.clearWatchlist()
        tm.stopTracking(false)
        tm.advancedFilter.resetFilters()
        // Goals are dropped by id so that isTargetActive starts false in every test.
        GoalService.getAllGoals().forEach { GoalService.removeGoal(it.id) }
        // Emptied here so that the message counts checked later see only that test's messages.
        player.drainMessages()
    }

    @Test
    fun modesPickTheirTargets() {
        val lonely = sp["lonely"]!!
        val dusk = lonely.forms[1]
        // Without a notify argument the player is told, as one action-bar message.
        tm.trackSingle(lonely, dusk)
        assertTrue(tm.isTarget(lonely, dusk))
        // A single target is form-specific: lonely's standard form is not the Dusk target.
        assertFalse(tm.isTarget(lonely, lonely.standardForm))
        assertFalse(tm.isTarget(sp["larvee"]!!))
        assertTrue(player.drainMessages().single().actionBar)

        // Starting from the middle stage takes in the whole line, in dex order.
        tm.trackEvolutionLine(sp["pupoon"]!!, notifyPlayer = false)
        // pupoon names only wingot, yet larvee is found too, and the result is sorted by dex
        // number 20, 21, 22.
        assertEquals(listOf("larvee", "pupoon", "wingot"), tm.evolutionFamily.map { it.name })
        assertTrue(tm.isTarget(sp["larvee"]!!))
        assertFalse(tm.isTarget(lonely))

        // Caught in the Pokédex or owned: not a target; only seen: still one.
        val dex = CobblemonClient.clientPokedexData
        dex.setKnowledge(sp["larvee"]!!.resourceIdentifier, PokedexEntryProgress.CAUGHT)
        dex.setKnowledge(sp["pupoon"]!!.resourceIdentifier, PokedexEntryProgress.ENCOUNTERED)
        CobblemonClient.storage.party.add(sp["wingot"]!!.create().also { it.setOwner(player) })
        // Refreshed after the party change and before trackAllUncaught picks its targets.
        PokemonTrackerService.refresh()
        tm.trackAllUncaught(notifyPlayer = false)
        // larvee caught: false; pupoon only encountered: true; wingot owned in the party: false;
        // lonely unknown: true.
        assertEquals(listOf(false, true, false, true), listOf("larvee", "pupoon", "wingot", "lonely").map { tm.isTarget(sp[it]!!) })

        tm.stopTracking(false)
        assertEquals(TrackingMode.OFF, tm.currentMode)
        // Stopping clears the targets, so pupoon, a target just above, is no longer one.
        assertFalse(tm.isTarget(sp["pupoon"]!!))
    }

    @Test
    fun watchlistAndGoalModes() {
        val larvee = sp["larvee"]!!
        // Nothing to follow: the mode stays and the player is told.
        tm.trackCustomList(notifyPlayer = false)
        tm.trackGoals(notifyPlayer = false)
        assertEquals(TrackingMode.OFF, tm.currentMode)
        // Two messages, one per call, although each call passed notifyPlayer = false.
        assertEquals(2, player.drainMessages().size)

        assertTrue(tm.addToWatchlist(larvee, false))
        // A species already listed is not added twice, so the second add returns false.
        assertFalse(tm.addToWatchlist(sp["larvee"]!!, false))
        // toggleWatchlist returns true when it adds the species.
        assertTrue(tm.toggleWatchlist(sp["wingot"]!!, false))
        // Each entry also becomes a capture goal.
        assertTrue(GoalService.isTargetActive(larvee.resourceIdentifier))
        tm.trackCustomList(false)
        assertEquals(TrackingMode.CUSTOM_LIST, tm.currentMode)
        assertTrue(tm.isTarget(larvee))
        assertFalse(tm.isTarget(sp["pupoon"]!!))

        assertTrue(tm.removeFromWatchlist(larvee, false))
        assertFalse(GoalService.isTargetActive(larvee.resourceIdentifier))
        // Toggling a listed species removes it and returns false; the list is now empty.
        assertFalse(tm.toggleWatchlist(sp["wingot"]!!, false))
        // The list ran empty while followed: tracking stops, and so it is saved.
        assertEquals(TrackingMode.OFF, tm.currentMode)
        // The file is read straight from disk, proving the OFF mode was written when the list ran
        // empty.
        assertEquals("OFF", JsonParser.parseString(File(dir, "config/cobblemon_tracker.json").readText()).asJsonObject["mode"].asString)

        tm.addToWatchlist(larvee, false)
        // The goal set in the list is followed by the goals mode.
        tm.trackGoals(false)
        assertEquals(TrackingMode.GOALS, tm.currentMode)
        assertTrue(tm.isTarget(larvee))
        assertFalse(tm.isTarget(sp["pupoon"]!!))

        tm.trackCustomList(false)
        tm.clearWatchlist()
        assertEquals(TrackingMode.OFF, tm.currentMode)
        assertTrue(tm.customWatchlist.isEmpty())
        // Clearing the list drops its goals, as removing one entry does.
        assertFalse(GoalService.isTargetActive(larvee.resourceIdentifier))
    }

    @Test
    fun trackerStateIsSavedAndLoadedAgain() {
        val file = File(dir, "config/cobblemon_tracker.json")
        // Saves what the modal set, clears the memory, puts the file back and loads it as a new start does.
        fun restart() {
            // Read first because the resets below change the mode and can rewrite the file;
            // writing this text back makes loadConfig see only the state set before restart().
            val saved = file.readText()
            tm.clearWatchlist()
            tm.stopTracking(false)
            tm.advancedFilter.resetFilters()
            // Set opposite to the saved value, so the false read at the end can only come from the
            // file.
            CobblemonModConfig.hudSoundEnabled = true
            file.writeText(saved)
            tm.loadConfig()
        }

        tm.addToWatchlist(sp["wingot"]!!, false)
        tm.advancedFilter.apply { minPerfectIvs = 3; targetNature = "adamant" }
        CobblemonModConfig.hudSoundEnabled = false
        tm.trackEvolutionLine(sp["wingot"]!!, false)
        // The filter and sound settings changed before this call are in the same saved file, as
        // the checks after restart() show.
        assertEquals("EVOLUTION_LINE", JsonParser.parseString(file.readText()).asJsonObject["mode"].asString)
        restart()
        assertEquals(TrackingMode.EVOLUTION_LINE, tm.currentMode)
        // Rebuilt from wingot, the last stage, the family is the same three species in dex order.
        assertEquals(listOf("larvee", "pupoon", "wingot"), tm.evolutionFamily.map { it.name })
        assertEquals(listOf("wingot"), tm.customWatchlist.map { it.name })
        assertEquals(3, tm.advancedFilter.minPerfectIvs)
        assertEquals("adamant", tm.advancedFilter.targetNature)
        assertFalse(CobblemonModConfig.hudSoundEnabled)

        // A single target keeps its form.
        val lonely = sp["lonely"]!!
        tm.trackSingle(lonely, lonely.forms[1], false)
        restart()
        assertEquals(TrackingMode.SINGLE, tm.currentMode)
        assertEquals(lonely, tm.targetSpecies)
        // The Dusk form comes back from the file, so the standard form is still not a target.
        assertFalse(tm.isTarget(lonely, lonely.standardForm))
    }

    @Test
    fun radarFilterNarrowsWildPokemon() {
        val lonely = sp["lonely"]!!
        val f = tm.advancedFilter
        // ivs sets the first n permanent stats to 31, so ivs = 2 gives two perfect IVs and the
        // rest stay as created.
        fun wild(ivs: Int = 0, scale: Float = 1f, hidden: Boolean = false, nature: String = "hardy") = lonely.create().apply {
            Stats.PERMANENT.take(ivs).forEach { this.ivs[it] = 31 }
            scaleModifier = scale
            ability = Abilities.getOrCreate(if (hidden) "secret" else "calm").create()
            mintedNature = Natures.getNature(nature)
        }
        assertTrue(f.matches(wild()))
        f.onlyHiddenAbility = true
        assertFalse(f.matches(wild()))
        assertTrue(f.matches(wild(hidden = true)))
        f.resetFilters()
        f.minPerfectIvs = 2
        assertFalse(f.matches(wild(ivs = 1)))
        // With minPerfectIvs 2, one perfect IV fails and two pass.
        assertTrue(f.matches(wild(ivs = 2)))
        f.resetFilters()
        f.sizeFilter = SizeFilter.RARE_ONLY
        assertFalse(f.matches(wild(scale = 1.1f)))
        // RARE_ONLY rejects a scale of 1.1 and accepts 0.75.
        assertTrue(f.matches(wild(scale = 0.75f)))
        f.resetFilters()
        // The nature read is the effective one (a mint wins), compared trimmed and in any case.
        f.targetNature = " Adamant "
        assertTrue(f.matches(wild(nature = "adamant")))
        // The mint is hardy and the base nature adamant; the mint decides, so the filter rejects
        // it.
        assertFalse(f.matches(wild(nature = "hardy").apply { nature = Natures.getNature("adamant") }))

        // The radar applies it to the tracked species' wild Pokémon only.
        tm.trackSingle(lonely, null, false)
        val level = Minecraft.getInstance().level!!
        // A hardy lonely fails the adamant filter, even though lonely is the tracked species.
        assertFalse(tm.isTarget(PokemonEntity(level, wild())))
        assertTrue(tm.isTarget(PokemonEntity(level, wild(nature = "adamant"))))
        // An adamant larvee is still no target: the filter only narrows the tracked species.
        assertFalse(tm.isTarget(PokemonEntity(level, sp["larvee"]!!.create().apply { mintedNature = Natures.getNature("adamant") })))

        // Stored values are brought back within bounds.
        f.fromJson(JsonParser.parseString("""{"minPerfectIvs": 9, "sizeFilter": "HUGE", "targetNature": " "}""").asJsonObject)
        // 9 perfect IVs is brought down to 6, an unknown size name gives ANY and a blank nature
        // gives null.
        assertEquals(6, f.minPerfectIvs)
        assertEquals(SizeFilter.ANY, f.sizeFilter)
        assertNull(f.targetNature)
    }
}
