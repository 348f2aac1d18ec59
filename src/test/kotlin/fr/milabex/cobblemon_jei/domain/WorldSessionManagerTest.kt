/*
 * Tests WorldSessionManager, whose shared state names the current world and tells listeners when a
 * session starts, changes dimension or ends. It also cancels tokens handed out for work tied to a
 * session or a dimension. Because that state lives between tests, each test begins by ending any
 * session. The world id depends on what is present: a level alone, then a server entry, then a
 * singleplayer save, each later one taking precedence in the checks below.
 */
package fr.milabex.cobblemon_jei.domain

import fr.milabex.cobblemon_jei.domain.session.CancellationToken
import fr.milabex.cobblemon_jei.domain.session.SessionLifecycleListener
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.core.RegistryAccess
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.Level
import net.minecraft.world.level.storage.WorldData
import net.minecraft.world.scores.Scoreboard
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The world session: its id per world, listeners told of each change, work cancelled with it. */
class WorldSessionManagerTest {
    /**
     * Listener calls in order, compared as a whole at the end of a test.
     */
    private val heard = mutableListOf<String>()
    private val listener = object : SessionLifecycleListener {
        override fun onSessionStarted(sessionId: String, initialDimension: ResourceKey<Level>?) { heard += "start $sessionId" }
        override fun onDimensionChanged(sessionId: String, newDimension: ResourceKey<Level>) { heard += "dim ${newDimension.location().path}" }
        override fun onSessionEnded(sessionId: String) { heard += "end $sessionId" }
    }

    @BeforeEach
    fun noSession() = WorldSessionManager.endSession()

    @Test
    fun sessionIdNamesTheWorld() {
        val dir = Files.createTempDirectory("session").toFile()
        val mc = Minecraft(dir).also { Minecraft.setInstance(it) }
        mc.level = ClientLevel(Level.NETHER, RegistryAccess(), Scoreboard())
        // With only a level present, the id is "world_" plus the dimension id with ':' turned to
        // '_'.
        assertEquals("world_minecraft_the_nether", WorldSessionManager.resolveCurrentWorldId())
        mc.currentServer = ServerData("Friends", "play.example.net:25565")
        // A server entry takes precedence over the level, and the ':' of its address is turned to
        // '_'.
        assertEquals("mp_play.example.net_25565", WorldSessionManager.resolveCurrentWorldId())
        mc.singleplayerServer = MinecraftServer(dir.toPath(), WorldData("My World!"), RegistryAccess())
        // A singleplayer save takes precedence over both, and characters such as the space and the
        // "!" become '_'. Without an id argument, startNewSession uses the resolved id and returns
        // it.
        assertEquals("sp_My_World_", WorldSessionManager.startNewSession(Level.OVERWORLD))
        assertEquals("sp_My_World_", WorldSessionManager.activeSessionId)
        assertEquals(Level.OVERWORLD, WorldSessionManager.currentDimension)
    }

    @Test
    fun listenersHearEachChangeOnce() {
        // A failing listener does not keep the others from hearing.
        val broken = object : SessionLifecycleListener {
            override fun onSessionStarted(sessionId: String, initialDimension: ResourceKey<Level>?) = error("broken")
        }
        WorldSessionManager.addListener(broken)
        WorldSessionManager.addListener(listener)
        // Starting b while a is still active ends a first, so listeners hear "end a" before "start
        // b".
        WorldSessionManager.startNewSession(Level.OVERWORLD, "a")
        WorldSessionManager.startNewSession(Level.OVERWORLD, "b")
        WorldSessionManager.onDimensionChanged(Level.NETHER)
        // A second change to the same dimension is not announced.
        WorldSessionManager.onDimensionChanged(Level.NETHER)
        WorldSessionManager.endSession()
        // Ending with no active session says nothing, so "end b" appears only once.
        WorldSessionManager.endSession()
        // The broken listener is removed so it does not stay registered for later tests.
        WorldSessionManager.removeListener(broken)
        assertEquals(listOf("start a", "end a", "start b", "dim the_nether", "end b"), heard)
        assertFalse(WorldSessionManager.isSessionActive)
        assertNull(WorldSessionManager.activeSessionId)
    }

    @Test
    fun tokensEndWithTheirSessionOrDimension() {
        WorldSessionManager.addListener(listener)
        // Asking for a token outside any session opens one.
        val inOverworld = WorldSessionManager.createCancellationToken(Level.OVERWORLD)
        // A token with no dimension lasts for the whole session. A token with a dimension ends
        // when the dimension changes.
        val anywhere = WorldSessionManager.createCancellationToken()
        // Both tokens share the one session that the first call opened.
        assertEquals(1, heard.count { it.startsWith("start") })
        assertFalse(inOverworld.isCancelled)

        WorldSessionManager.onDimensionChanged(Level.NETHER)
        assertTrue(inOverworld.isCancelled)
        assertFalse(anywhere.isCancelled)

        // A new session, even for the same world, ends the old one's work.
        WorldSessionManager.startNewSession(Level.NETHER, WorldSessionManager.activeSessionId)
        assertTrue(anywhere.isCancelled)
        // A token made directly for an id the manager never started is not cancelled when the
        // session ends. Only its own cancel() ends it.
        val untracked = CancellationToken("untracked_session")
        WorldSessionManager.endSession()
        assertFalse(untracked.isCancelled)
        untracked.cancel()
        assertTrue(untracked.isCancelled)
    }
}
