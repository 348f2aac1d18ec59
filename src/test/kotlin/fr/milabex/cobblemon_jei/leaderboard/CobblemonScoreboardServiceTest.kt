/*
 * Tests CobblemonScoreboardService and CobblemonLeaderboardCategory against a client scoreboard
 * that setUp shares with the connection and the level. JUnit creates a new instance per test, so
 * each test gets an empty scoreboard, four online players and a cleared service cache. The local
 * Pokédex has one species caught and one encountered. score adds the named objective and sets one
 * holder's value in it; rows renders entries as rank:name=score, with a star for the local player.
 */
package fr.milabex.cobblemon_jei.leaderboard

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.CobblemonClient
import com.mojang.authlib.GameProfile
import java.io.File
import java.io.StringReader
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.RegistryAccess
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.scores.ScoreHolder
import net.minecraft.world.scores.Scoreboard
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CobblemonScoreboardServiceTest {

    private val scoreboard = Scoreboard()

    @BeforeEach
    fun setUp(@TempDir gameDir: File) {
        val mc = Minecraft(gameDir)
        Minecraft.setInstance(mc)
        val connection = ClientPacketListener(scoreboard)
        mc.connection = connection
        mc.level = ClientLevel(Level.OVERWORLD, RegistryAccess(), scoreboard)
        // The local player is Ash, the name that gets the star in rows.
        mc.player = LocalPlayer(mc.level, connection, "Ash")
        // Every real name is online, so skins come from the tab list.
        for (name in listOf("Ash", "Misty", "Brock", "Gary")) {
            // Name-based UUIDs give each name the same UUID on every run.
            connection.addPlayer(GameProfile(UUID.nameUUIDFromBytes(name.toByteArray()), name))
        }
        // The local player's Pokédex: one species caught, one seen.
        val ids = listOf("cobblemon:leafy", "cobblemon:pebble").map(ResourceLocation::parse)
        PokemonSpecies.reload(ids.withIndex().associate { (i, id) ->
            id to PokemonSpecies.parse(StringReader("""{"name": "${id.path}", "nationalPokedexNumber": ${i + 1}}"""), id)
        })
        CobblemonClient.clientPokedexData.setKnowledge(ids[0], PokedexEntryProgress.CAUGHT)
        CobblemonClient.clientPokedexData.setKnowledge(ids[1], PokedexEntryProgress.ENCOUNTERED)
        // Cleared after everything else is set up, so that the first query in each test reads this
        // test's scoreboard.
        CobblemonScoreboardService.clearCache()
    }

    private fun score(objective: String, player: String, value: Int) =
        scoreboard.setScore(ScoreHolder.forNameOnly(player), scoreboard.addObjective(objective, Component.literal(objective)), value)

    private fun rows(category: CobblemonLeaderboardCategory) =
        CobblemonScoreboardService.getEntries(category).map { "${it.rank}:${it.username}=${it.score}${if (it.isLocalPlayer) "*" else ""}" }

    @Test
    fun `objective names and aliases map to their category whatever their case`() {
        // Matching ignores case and accepts aliases: Cobble_Dex, captures, SHINY and level each
        // name a category, and deaths names none.
        assertEquals(CobblemonLeaderboardCategory.POKEDEX, CobblemonLeaderboardCategory.fromObjective("Cobble_Dex"))
        assertEquals(CobblemonLeaderboardCategory.CAPTURES, CobblemonLeaderboardCategory.fromObjective("captures"))
        assertEquals(CobblemonLeaderboardCategory.SHINIES, CobblemonLeaderboardCategory.fromObjective("SHINY"))
        assertEquals(CobblemonLeaderboardCategory.CAP_LEVEL, CobblemonLeaderboardCategory.fromObjective("level"))
        assertNull(CobblemonLeaderboardCategory.fromObjective("deaths"))
    }

    @Test
    fun `categories are offered once any of their objectives exists`() {
        assertFalse(CobblemonScoreboardService.isAvailable())
        assertEquals(emptyList<CobblemonLeaderboardCategory>(), CobblemonScoreboardService.getAvailableCategories())

        score("cobble_shiny", "Misty", 1)
        assertTrue(CobblemonScoreboardService.isAvailable())
        // One cobble_shiny objective holding a single score makes every category available, not
        // just shinies.
        assertEquals(CobblemonLeaderboardCategory.entries, CobblemonScoreboardService.getAvailableCategories())
    }

    @Test
    fun `players are ranked by score, fake holders and empty scores left out, the local player marked`() {
        // Gary's 0 is an empty score, and #hidden, [Bot], Player_12 and two words are left out
        // even though they score higher, so only Brock, Misty and Ash remain.
        for ((name, value) in listOf("Misty" to 3, "Brock" to 7, "Ash" to 2, "Gary" to 0,
                "#hidden" to 9, "[Bot]" to 8, "Player_12" to 6, "two words" to 5)) {
            score("cobble_shinies", name, value)
        }

        assertEquals(listOf("1:Brock=7", "2:Misty=3", "3:Ash=2*"), rows(CobblemonLeaderboardCategory.SHINIES))
        // The local player's own entry keeps its place in the full ranking, here 3.
        assertEquals(3, CobblemonScoreboardService.getLocalPlayerEntry(CobblemonLeaderboardCategory.SHINIES)?.rank)
        // getTopEntries cuts the same ranking to its first two rows.
        assertEquals(listOf("Brock", "Misty"),
            CobblemonScoreboardService.getTopEntries(CobblemonLeaderboardCategory.SHINIES, 2).map { it.username })
    }

    @Test
    fun `each category reads its own objectives, the local player's catches come from their Pokedex`() {
        // Brock has 10 captures, 4 sightings and level 5; Misty has only a dex score and level 40;
        // Ash has 50 captures.
        score("cobble_captured", "Brock", 10)
        score("cobble_captured", "Ash", 50)
        score("cobble_seen", "Brock", 4)
        score("dex", "Misty", 30)
        score("cobble_level", "Brock", 5)
        score("cobble_level", "Misty", 40)

        // Ash shows 1 rather than 50 because the local player's catches come from their Pokédex,
        // which has one species caught. In the Pokédex rows below, Brock's 14 is 10 captured plus
        // 4 seen, and Ash's 2 is one caught plus one encountered.
        assertEquals(listOf("1:Brock=10", "2:Ash=1*"), rows(CobblemonLeaderboardCategory.CAPTURES))
        // Without a Pokédex objective, a player's entries are their catches plus their sightings.
        assertEquals(listOf("1:Misty=30", "2:Brock=14", "3:Ash=2*"), rows(CobblemonLeaderboardCategory.POKEDEX))
        // A level cap of 5 or less is the default and earns no row.
        assertEquals(listOf("1:Misty=40"), rows(CobblemonLeaderboardCategory.CAP_LEVEL))
    }
}
