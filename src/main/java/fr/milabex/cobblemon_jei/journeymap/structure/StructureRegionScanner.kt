package fr.milabex.cobblemon_jei.journeymap.structure

import fr.milabex.cobblemon_jei.journeymap.JourneyMapDiskScanner
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.Tag
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.storage.LevelResource
import org.slf4j.LoggerFactory

/**
 * Scanner de régions (.mca) dédié à la découverte des structures dans les chunks déjà visités.
 * Analyse les structures écrites dans les NBT sans imposer de lock de chunk ou de chunk loading massif.
 */
object StructureRegionScanner {
    private val logger = LoggerFactory.getLogger("CobblemonJM/StructureRegionScanner")

    /** Thread pool dédié pour le scan physique des fichiers disque en arrière-plan. */
    private val diskExecutor: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "CobblemonJM-StructureDiskWorker").apply { isDaemon = true }
    }

    /** Registre en mémoire des fichiers déjà scannés pour éviter de les relire. */
    private val scannedFilesCache = ConcurrentHashMap<String, Long>() // path -> lastModifiedTimestamp

    /** Liste thread-safe des structures déjà découvertes pour éviter les doublons. */
    val discoveredStructuresCache = ConcurrentHashMap<Pair<ResourceKey<Level>, ResourceLocation>, MutableSet<BlockPos>>()

    /**
     * Lance un scanner asynchrone de toutes les régions de la dimension pour y trouver les anciennes structures.
     */
    fun scanExploredStructuresAsync(
        dimension: ResourceKey<Level>,
        onStructureDiscovered: (ResourceLocation, BlockPos, IntArray?) -> Unit
    ): CompletableFuture<Int> {
        val mc = Minecraft.getInstance()
        
        // The Minecraft instance is fetched on the calling thread and then used from the worker.
        return CompletableFuture.supplyAsync({
            var totalFound = 0
            try {
                val regionFiles = findRegionFiles(dimension, mc)
                logger.info("Cobblemon JM: Analyse asynchrone des structures dans ${regionFiles.size} fichiers de région...")

                for (file in regionFiles) {
                    // A file is re-read only when its lastModified differs from the value stored
                    // after its last scan in this session.
                    val lastMod = file.lastModified()
                    val cachedMod = scannedFilesCache[file.absolutePath]
                    
                    // Si le fichier n'a pas changé depuis notre dernier scan de cette session, on l'ignore
                    if (cachedMod != null && cachedMod == lastMod) {
                        continue
                    }

                    val scanned = scanSingleRegionFile(file, dimension) { structId, pos, bb ->
                        onStructureDiscovered(structId, pos, bb)
                        // Counts only new positions handed to the callback. The return value of
                        // scanSingleRegionFile only signals a read failure (negative).
                        totalFound++
                    }
                    
                    // Marquer le fichier comme scanné
                    if (scanned >= 0) scannedFilesCache[file.absolutePath] = lastMod
                }
            } catch (t: Throwable) {
                // On an unexpected error, the count found so far is still returned.
                logger.error("Cobblemon JM: Erreur lors du scan asynchrone des structures : {}", t.message)
            }
            totalFound
        }, diskExecutor)
    }

    private fun scanSingleRegionFile(
        file: File,
        dimension: ResourceKey<Level>,
        consumer: (ResourceLocation, BlockPos, IntArray?) -> Unit
    ): Int {
        var found = 0
        // The first 8192 bytes are the offset table and the timestamp table, each 4096 bytes. A
        // shorter file cannot hold a chunk, so it counts as zero.
        if (!file.exists() || file.length() < 8192L) return 0

        try {
            RandomAccessFile(file, "r").use { raf ->
                // Fichier MCA = En-tête Anvil (4096 octets d'offsets + 4096 octets de timestamps)
                val header = ByteArray(4096)
                raf.readFully(header)

                for (i in 0 until 1024) {
                    // Each 4-byte header entry holds a 3-byte big-endian sector offset and then a
                    // 1-byte sector count. For example, bytes 00 00 02 05 give offset 2, which is
                    // file byte 8192, and a length of 5 sectors.
                    val offset = ((header[i * 4].toInt() and 0xFF) shl 16) or
                            ((header[i * 4 + 1].toInt() and 0xFF) shl 8) or
                            (header[i * 4 + 2].toInt() and 0xFF)
                    val sizeSectors = header[i * 4 + 3].toInt() and 0xFF

                    if (offset != 0 && sizeSectors != 0) {
                        // Offsets count 4096-byte sectors, so sector 2 is read from byte 8192.
                        raf.seek(offset * 4096L)
                        // The length includes the compression-type byte, so the payload is size -
                        // 1 bytes. The 8388608-byte cap (8 MiB) limits how much a corrupt length
                        // can allocate.
                        val size = raf.readInt()
                        if (size <= 1 || size > 8388608) continue // Ignorer les chunks hors-normes

                        val compressionType = raf.readByte().toInt()
                        val payload = ByteArray(size - 1)
                        raf.readFully(payload)

                        // Décompression selon le type indiqué dans l'en-tête du chunk
                        val inputStream: InputStream = runCatching {
                            when (compressionType) {
                                1 -> GZIPInputStream(ByteArrayInputStream(payload))
                                2 -> InflaterInputStream(ByteArrayInputStream(payload))
                                else -> ByteArrayInputStream(payload)
                            }
                        }.getOrNull() ?: continue

                        // A decode failure skips just this chunk. A read error on the file itself
                        // ends the whole file in the outer catch, but callbacks already made stay
                        // made.
                        val chunkNbt = runCatching {
                            NbtIo.read(DataInputStream(inputStream), NbtAccounter.unlimitedHeap())
                        }.getOrNull() ?: continue

                        if (chunkNbt.contains("structures", Tag.TAG_COMPOUND.toInt())) {
                            val structuresTag = chunkNbt.getCompound("structures")
                            if (structuresTag.contains("starts", Tag.TAG_COMPOUND.toInt())) {
                                val starts = structuresTag.getCompound("starts")
                                for (key in starts.allKeys) {
                                    val structNbt = starts.getCompound(key)
                                    val strId = structNbt.getString("id")
                                    if (strId == "INVALID") continue // Structure rattée/non générée

                                    // The keys of "starts" are structure ids. A key that is not a
                                    // valid ResourceLocation is skipped.
                                    val resLoc = runCatching { ResourceLocation.parse(key) }.getOrNull() ?: continue
                                    val meta = DynamicStructureRegistryService.getMetadata(resLoc)
                                    
                                    // Les structures de type OTHER sont ignorées
                                    if (meta.type == DynamicStructureRegistryService.StructureType.OTHER) continue

                                    // Calculer le centre géométrique (basé sur la BoundingBox "BB")
                                    val bbArray = if (structNbt.contains("BB", Tag.TAG_INT_ARRAY.toInt())) {
                                        structNbt.getIntArray("BB")
                                    } else null

                                    val chunkX = structNbt.getInt("ChunkX")
                                    val chunkZ = structNbt.getInt("ChunkZ")

                                    // BB is read as minX, minY, minZ, maxX, maxY, maxZ. For
                                    // example, [0,60,0,31,80,15] gives a centre of (15,70,7), with
                                    // integer division truncating toward zero.
                                    val centerPos = if (bbArray != null && bbArray.size >= 6) {
                                        val cx = (bbArray[0] + bbArray[3]) / 2
                                        val cy = (bbArray[1] + bbArray[4]) / 2
                                        val cz = (bbArray[2] + bbArray[5]) / 2
                                        BlockPos(cx, cy, cz)
                                    } else {
                                        // Without a usable BB, the position falls back to the
                                        // middle of the start chunk at Y 64. For example, ChunkX 3
                                        // gives x 56.
                                        BlockPos(chunkX * 16 + 8, 64, chunkZ * 16 + 8)
                                    }

                                    // Vérifier les doublons en mémoire
                                    val cacheKey = Pair(dimension, resLoc)
                                    // computeIfAbsent and the concurrent key set keep this atomic
                                    // when two workers scan at once. Only the thread whose add
                                    // succeeds reports the position.
                                    val posSet = discoveredStructuresCache.computeIfAbsent(cacheKey) {
                                        ConcurrentHashMap.newKeySet()
                                    }

                                    // Positions are deduplicated per dimension and structure
                                    // across files and calls, until clearCache runs.
                                    if (posSet.add(centerPos)) {
                                        // Notifier la découverte d'une nouvelle structure
                                        consumer(resLoc, centerPos, bbArray)
                                        found++
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            logger.warn("Cobblemon JM: Lecture impossible de {} : {}", file.name, t.message)
            return -1
        }
        return found
    }

    private fun findRegionFiles(dimension: ResourceKey<Level>, mc: Minecraft): List<File> {
        val files = mutableListOf<File>()
        
        // 1. Scanner les dossiers de régions Vanilla / Modded de l'instance locale
        val integratedServer = mc.singleplayerServer
        if (integratedServer != null) {
            try {
                val worldPath = integratedServer.getWorldPath(LevelResource.ROOT)
                val dimNamespace = dimension.location().namespace
                val dimPath = dimension.location().path
                
                // Nether and End list both the DIM-1/DIM1 layout and the dimensions/minecraft
                // layout. Every directory that exists is scanned.
                val candidateDirs = when (dimension) {
                    Level.OVERWORLD -> listOf(worldPath.resolve("region"))
                    Level.NETHER -> listOf(
                        worldPath.resolve("DIM-1/region"),
                        worldPath.resolve("dimensions/minecraft/the_nether/region")
                    )
                    Level.END -> listOf(
                        worldPath.resolve("DIM1/region"),
                        worldPath.resolve("dimensions/minecraft/the_end/region")
                    )
                    else -> listOf(
                        worldPath.resolve("dimensions/$dimNamespace/$dimPath/region")
                    )
                }
                
                for (dir in candidateDirs) {
                    val f = dir.toFile()
                    if (f.exists() && f.isDirectory) {
                        val mcaFiles = f.listFiles { _, name -> name.endsWith(".mca") }
                        if (mcaFiles != null) files.addAll(mcaFiles.toList())
                    }
                }
            } catch (ignored: Throwable) {}
        }
        
        // 2. Scanner les dossiers JourneyMap (.jmr files sur disque local)
        try {
            val jmDimDir = JourneyMapDiskScanner.findDimensionDirectory(dimension, mc, null)
            if (jmDimDir != null && jmDimDir.exists()) {
                // On cherche les fichiers dimensionnels sur disque
                jmDimDir.walkTopDown().maxDepth(3).forEach { file ->
                    if (file.name.endsWith(".mca") || file.name.endsWith(".jmr")) {
                        files.add(file)
                    }
                }
            }
        } catch (ignored: Throwable) {}
        
        // Déduplication de sécurité
        return files.distinctBy { it.absolutePath }
    }

    fun onChunkLoaded(chunk: LevelChunk) {
        StructureChunkScanner.onChunkLoaded(chunk)
        
        // Scan local des blocs suspicieux dès que le chunk est chargé
        val level = chunk.level ?: return
        val dim = level.dimension()
        val suspiciousPos = FossilStructureHandler.scanSuspiciousBlocksInChunk(chunk)
        if (suspiciousPos != null) {
            // Bloc suspect détecté : affiner la position du site de fossile
            StructureOverlayManager.refineFossilSitePosition(dim, chunk.pos, suspiciousPos)
        }
    }

    /**
     * Clearing both caches makes the next scan re-read every file and report positions again.
     */
    fun clearCache() {
        scannedFilesCache.clear()
        discoveredStructuresCache.clear()
    }
}
