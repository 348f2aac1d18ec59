/*
 * Round-trips the explored-chunk biome cache through one file per world and dimension, and checks
 * that damaged files load nothing. Each test points a fresh Minecraft instance at its own
 * temporary game directory and empties ChunkBiomeTagCache first, because that cache is shared
 * static state. saveSample puts one cave sample into the cache, writes three surface chunks
 * synchronously, then clears the cache. Anything the tests see afterwards must therefore have come
 * back through loadIntoCache. The corruption test edits the decompressed body at offsets 0 and 4,
 * writes it back, and expects a count of zero each time.
 */
package fr.milabex.cobblemon_jei.infrastructure.persistence

import fr.milabex.cobblemon_jei.journeymap.ChunkBiomeTagCache
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import net.minecraft.client.Minecraft
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiskChunkCacheStorageTest {

    @TempDir
    lateinit var gameDir: File

    @BeforeEach
    fun setUp() {
        // Files are resolved under this instance's game directory, so each test writes only into
        // its own TempDir.
        Minecraft.setInstance(Minecraft(gameDir))
        ChunkBiomeTagCache.clearAll()
    }

    private fun saveSample(world: String) {
        // The cave sample goes into the cache rather than into the map passed below, so the save
        // has to collect subterranean profiles from the cache itself.
        ChunkBiomeTagCache.putSubterraneanProfile(Level.OVERWORLD, ChunkPos(0, 0), -45,
            ChunkBiomeTagCache.getOrCreateProfileById("minecraft:lush_caves"))
        // Negative coordinates and a chunk far from the origin, at x 40000, check that positions
        // come back unchanged.
        DiskChunkCacheStorage.saveCacheSync(world, Level.OVERWORLD, mapOf(
            ChunkPos(0, 0) to "minecraft:plains",
            ChunkPos(-3, 7) to "minecraft:desert",
            ChunkPos(40000, -5) to "minecraft:plains"
        ))
        ChunkBiomeTagCache.clearAll()
    }

    @Test
    fun `saved chunk biomes and cave samples load back into the cache`() {
        saveSample("w1")

        // The file sits under cobblemon_jei/cache/<world>/ and is named after the dimension key,
        // with its colon turned into an underscore.
        assertTrue(File(gameDir, "cobblemon_jei/cache/w1/minecraft_overworld.dat").isFile)
        // The count is the three surface chunks; the cave sample saved alongside them does not add
        // to it.
        assertEquals(3, DiskChunkCacheStorage.loadIntoCache("w1", Level.OVERWORLD))

        // Only biome ids are compared, since restored profiles are rebuilt from an id alone.
        val restored = ChunkBiomeTagCache.getChunkProfilesForDimension(Level.OVERWORLD).mapValues { it.value.biomeId }
        assertEquals(mapOf(
            ChunkPos(0, 0) to "minecraft:plains",
            ChunkPos(-3, 7) to "minecraft:desert",
            ChunkPos(40000, -5) to "minecraft:plains"
        ), restored)
        // Restored by id, the biome still answers to the tags its name implies.
        assertTrue(ChunkBiomeTagCache.getChunkProfile(Level.OVERWORLD, ChunkPos(-3, 7))!!.matchesAny(setOf("#c:is_desert")))
        // The cave comes back at its sampled height of -45 with the lush_caves biome.
        val caves = ChunkBiomeTagCache.getSubterraneanProfiles(Level.OVERWORLD, ChunkPos(0, 0))
        assertEquals(listOf(-45 to "lush_caves"), caves.map { it.yLevel to it.profile.biomePath })

        // Another world or dimension has no file of its own yet.
        assertEquals(0, DiskChunkCacheStorage.loadIntoCache("w2", Level.OVERWORLD))
        // The nether shares world w1 but has its own file, which was never written.
        assertEquals(0, DiskChunkCacheStorage.loadIntoCache("w1", Level.NETHER))
    }

    @Test
    fun `a corrupt file or one of another format version loads nothing`() {
        saveSample("w1")
        // getCacheFile gives the same path the save used. The body is read decompressed so that
        // its leading ints can be edited and then compressed again.
        val file = DiskChunkCacheStorage.getCacheFile("w1", Level.OVERWORLD)
        val body = GZIPInputStream(file.inputStream()).use { it.readBytes() }

        // The same content under a format version this build does not know.
        ByteBuffer.wrap(body).putInt(4, 3)
        GZIPOutputStream(file.outputStream()).use { it.write(body) }
        assertEquals(0, DiskChunkCacheStorage.loadIntoCache("w1", Level.OVERWORLD))

        // Not a cache file at all.
        ByteBuffer.wrap(body).putInt(0, 0x12345678).putInt(4, 2)
        GZIPOutputStream(file.outputStream()).use { it.write(body) }
        assertEquals(0, DiskChunkCacheStorage.loadIntoCache("w1", Level.OVERWORLD))

        // Cut short, and raw bytes that are not even compressed.
        ByteBuffer.wrap(body).putInt(0, 1128942915)
        GZIPOutputStream(file.outputStream()).use { it.write(body, 0, body.size / 2) }
        assertEquals(0, DiskChunkCacheStorage.loadIntoCache("w1", Level.OVERWORLD))
        // Bytes 0 to 63 do not start with the GZIP header, so decompression fails before any
        // content is read.
        file.writeBytes(ByteArray(64) { it.toByte() })
        assertEquals(0, DiskChunkCacheStorage.loadIntoCache("w1", Level.OVERWORLD))
    }
}
