// Stand-in for Cobblemon: the berry registry, read from data/cobblemon/berries.json (id → preferredBiomeTags, mutations).
package com.cobblemon.mod.common.api.berry

import com.google.gson.JsonParser
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import java.io.InputStreamReader

object Berries {
    private val byId = LinkedHashMap<ResourceLocation, Berry>()

    init {
        // {"cobblemon:oran_berry": {"preferredBiomeTags": ["cobblemon:is_forest"],
        //  "mutations": {"cobblemon:pecha_berry": "cobblemon:lum_berry"}}, ...}
        val stream = Berries::class.java.classLoader.getResourceAsStream("data/cobblemon/berries.json")
        if (stream != null) {
            InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                for ((key, value) in JsonParser.parseReader(reader).asJsonObject.entrySet()) {
                    val id = ResourceLocation.parse(key)
                    val obj = value.asJsonObject
                    val tags = obj.getAsJsonArray("preferredBiomeTags")?.map {
                        TagKey.create(Registries.BIOME, ResourceLocation.parse(it.asString.removePrefix("#")))
                    } ?: emptyList()
                    val mutations = obj.getAsJsonObject("mutations")?.entrySet()?.associate { (partner, result) ->
                        ResourceLocation.parse(partner) to ResourceLocation.parse(result.asString)
                    } ?: emptyMap()
                    byId[id] = Berry(id, tags, mutations)
                }
            }
        }
    }

    /** The berry of that id as the berries file (or a registration) gives it, or null. */
    @Synchronized
    fun getByIdentifier(identifier: ResourceLocation): Berry? = byId[identifier]

    @Synchronized
    fun register(berry: Berry): Berry {
        byId[berry.identifier] = berry
        return berry
    }

    @Synchronized
    fun all(): List<Berry> = byId.values.toList()

    /** The ids the berries file names. */
    @Synchronized
    fun identifiers(): Set<ResourceLocation> = byId.keys.toSet()
}
