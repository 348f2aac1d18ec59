/*
 * Keeps the current world's discovered-structure map on disk, so markers come back in a later
 * session without their chunks being loaded again. loadCache and saveCacheAsync both resolve the
 * world id through WorldSessionManager and share getCacheFile. Saves run one at a time on a
 * background thread, while loads run on the caller's thread. toJson writes each entry with its
 * map-key position, its own position, dimension, optional pedestal position and full metadata, and
 * fromJson reverses it. Only the position half of each map key is stored; on load the dimension
 * half comes from the structure's own dimension field.
 */
package fr.milabex.cobblemon_jei.journeymap.structure

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import java.io.File
import java.util.concurrent.Executors
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import org.slf4j.LoggerFactory

/**
 * Persistance JSON des structures découvertes, un fichier par monde
 * (cobblemon_jei/cache/<monde>/structures.json sous le dossier du jeu).
 */
object StructureCacheStorage {

    private val logger = LoggerFactory.getLogger("CobblemonJM/StructureCacheStorage")
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * A single daemon thread writes the saves one after another; a save still queued at exit is
     * dropped.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "CobblemonJM-StructureCacheIO").apply { isDaemon = true }
    }

    /**
     * The world id is used unchanged as a folder name. For example, world sp_Example gives
     * cobblemon_jei/cache/sp_Example/structures.json.
     */
    private fun getCacheFile(worldId: String): File {
        // If the client instance is not available, files go under the working directory instead.
        val mc = try { Minecraft.getInstance() } catch (e: Throwable) { null }
        val baseDir = mc?.gameDirectory ?: File(".")
        val dir = File(baseDir, "cobblemon_jei/cache/$worldId")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "structures.json")
    }

    /**
     * Returns an empty map when the file is missing or unreadable. An entry that fails to decode
     * is skipped alone.
     */
    fun loadCache(): Map<Pair<ResourceKey<Level>, BlockPos>, StructureOverlayManager.DiscoveredStructure> {
        // A LinkedHashMap keeps the file's entry order, and a later entry with the same dimension
        // and key position replaces the earlier one.
        val result = LinkedHashMap<Pair<ResourceKey<Level>, BlockPos>, StructureOverlayManager.DiscoveredStructure>()
        try {
            val file = getCacheFile(WorldSessionManager.resolveCurrentWorldId())
            if (!file.exists()) return result
            val root = JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
            for (elem in root.getAsJsonArray("structures") ?: JsonArray()) {
                // The key keeps the first-seen position, which a refined fossil site no longer holds.
                runCatching { fromJson(elem.asJsonObject) }
                    .onSuccess { (keyPos, struct) -> result[Pair(struct.dimension, keyPos)] = struct }
                    .onFailure { logger.debug("Cobblemon JM: Entrée de structure ignorée: {}", it.message) }
            }
            // The count is of entries kept, after failed and duplicate entries are left out.
            logger.info("Cobblemon JM: {} structures chargées depuis {}", result.size, file.path)
        } catch (t: Throwable) {
            logger.warn("Cobblemon JM: Erreur lors de la lecture du cache de structures: {}", t.message)
        }
        return result
    }

    /**
     * The world id and a copy of the entries are taken on the calling thread; the file is written
     * on the IO thread through a temp file, so a failed write leaves the previous file in place.
     */
    fun saveCacheAsync(structures: Map<Pair<ResourceKey<Level>, BlockPos>, StructureOverlayManager.DiscoveredStructure>) {
        // The id is resolved here, on the caller's thread, so a world change before the IO thread
        // runs still writes to the world the map came from.
        val worldId = WorldSessionManager.resolveCurrentWorldId()
        // Only the key's position is kept. The key's dimension is dropped, and fromJson relies on
        // structure.dimension instead. Building a new list also detaches this save from later
        // changes to the map.
        val snapshot = structures.entries.map { it.key.second to it.value }
        // Tasks run one at a time in submission order, so the last save submitted is the one left
        // on disk.
        ioExecutor.submit {
            try {
                val array = JsonArray()
                snapshot.forEach { (keyPos, struct) -> array.add(toJson(keyPos, struct)) }
                val root = JsonObject().apply { add("structures", array) }
                val file = getCacheFile(worldId)
                val tempFile = File(file.parentFile, "${file.name}.tmp")
                tempFile.writeText(gson.toJson(root), Charsets.UTF_8)
                if (file.exists()) file.delete()
                tempFile.renameTo(file)
            } catch (t: Throwable) {
                // Failures are only logged: the caller is not told, and the map in memory is not
                // touched.
                logger.warn("Cobblemon JM: Échec de la sauvegarde du cache de structures: {}", t.message)
            }
        }
    }

    /**
     * A position becomes a three-number array in x, y, z order. For example, BlockPos(-72, 70, 8)
     * gives [-72, 70, 8], and posFromJson reads it back by index in the same order.
     */
    private fun posToJson(pos: BlockPos) = JsonArray().apply { add(pos.x); add(pos.y); add(pos.z) }

    /**
     * An array shorter than three elements, or with non-numeric elements, throws here, and
     * loadCache turns that into a skipped entry.
     */
    private fun posFromJson(arr: JsonArray) = BlockPos(arr[0].asInt, arr[1].asInt, arr[2].asInt)

    /**
     * keyPos is stored apart from s.pos because the map key keeps the first-seen position while
     * pos may later move. Species are saved by resource identifier and resolved again through
     * PokemonSpecies on load.
     */
    private fun toJson(keyPos: BlockPos, s: StructureOverlayManager.DiscoveredStructure): JsonObject = JsonObject().apply {
        add("key", posToJson(keyPos))
        addProperty("id", s.id.toString())
        add("pos", posToJson(s.pos))
        addProperty("dimension", s.dimension.location().toString())
        s.pedestalPos?.let { add("pedestalPos", posToJson(it)) }
        val meta = s.metadata
        add("metadata", JsonObject().apply {
            addProperty("id", meta.id.toString())
            addProperty("type", meta.type.name)
            addProperty("displayName", meta.displayName)
            meta.targetPokemonName?.let { addProperty("targetPokemonName", it) }
            add("associatedFossils", JsonArray().apply { meta.associatedFossils.forEach { add(it) } })
            add("associatedPokemonSpecies", JsonArray().apply {
                meta.associatedPokemonSpecies.forEach { add(it.resourceIdentifier.toString()) }
            })
            addProperty("iconLocation", meta.iconLocation.toString())
            add("tags", JsonArray().apply { meta.tags.forEach { add(it.toString()) } })
        })
    }

    /**
     * Every metadata field except targetPokemonName is required, so a missing one throws and
     * loadCache skips the entry. StructureType is read by constant name, so renaming a constant
     * drops older entries.
     */
    private fun fromJson(obj: JsonObject): Pair<BlockPos, StructureOverlayManager.DiscoveredStructure> {
        val m = obj.getAsJsonObject("metadata")
        // Species that no longer resolve are dropped from the list.
        val species = m.getAsJsonArray("associatedPokemonSpecies").mapNotNull {
            // An exception from parsing or lookup becomes null through getOrNull, and mapNotNull
            // drops every null.
            runCatching { PokemonSpecies.getByIdentifier(ResourceLocation.parse(it.asString)) }.getOrNull()
        }
        val metadata = DynamicStructureRegistryService.StructureMetadata(
            id = ResourceLocation.parse(m.get("id").asString),
            type = DynamicStructureRegistryService.StructureType.valueOf(m.get("type").asString),
            displayName = m.get("displayName").asString,
            targetPokemonName = m.get("targetPokemonName")?.asString,
            associatedFossils = m.getAsJsonArray("associatedFossils").map { it.asString },
            associatedPokemonSpecies = species,
            iconLocation = ResourceLocation.parse(m.get("iconLocation").asString),
            tags = m.getAsJsonArray("tags").map { ResourceLocation.parse(it.asString) }.toSet()
        )
        // pedestalPos is the only optional position, and it stays null when the entry has no
        // "pedestalPos" array.
        val structure = StructureOverlayManager.DiscoveredStructure(
            id = ResourceLocation.parse(obj.get("id").asString),
            pos = posFromJson(obj.getAsJsonArray("pos")),
            dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(obj.get("dimension").asString)),
            metadata = metadata,
            pedestalPos = obj.getAsJsonArray("pedestalPos")?.let { posFromJson(it) }
        )
        // An entry without a "key" array uses the structure's own position as its map key.
        return Pair(obj.getAsJsonArray("key")?.let { posFromJson(it) } ?: structure.pos, structure)
    }
}
