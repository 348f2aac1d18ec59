/*
 * Checks that JourneyMapDiskScanner picks the current single-player world's folder under
 * journeymap/data/sp when twenty other world folders sit beside it. joinWorld sets up the client
 * in the temporary directory, and the integrated server is then given a world named Example, which
 * the expected folder name must match.
 */
package fr.milabex.cobblemon_jei.journeymap

import fr.milabex.cobblemon_jei.joinWorld
import java.io.File
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.core.RegistryAccess
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.Level
import net.minecraft.world.level.storage.WorldData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JourneyMapDiskScannerTest {
    @Test
    fun `the map folder is the current world's among several saved worlds`(@TempDir dir: Path) {
        joinWorld(dir.toFile())
        val mc = Minecraft.getInstance()
        mc.setSingleplayerServer(MinecraftServer(dir.resolve("saves/Example"), WorldData("Example"), RegistryAccess()))
        val sp = File(dir.toFile(), "journeymap/data/sp")
        // Example sits between World1..10 and World11..20, and every folder gets an overworld
        // subfolder, so all twenty-one are valid candidates.
        val worlds = (1..10).map { "World$it" } + "Example" + (11..20).map { "World$it" }
        worlds.forEach { File(sp, "$it/overworld").mkdirs() }
        assertEquals(File(sp, "Example/overworld"), JourneyMapDiskScanner.findDimensionDirectory(Level.OVERWORLD, mc, null))
    }
}
