// Stand-in for Cobblemon: the registry of moves by name, filled from data/cobblemon/moves.json and by the species files.
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.types.ElementalTypes
import com.google.gson.JsonParser
import java.io.InputStreamReader

object Moves {
    private val byName = LinkedHashMap<String, MoveTemplate>()

    init {
        // Optional list of moves with their types: [{"name": "vine_whip", "elementalType": "grass"}, ...]
        val stream = Moves::class.java.classLoader.getResourceAsStream("data/cobblemon/moves.json")
        if (stream != null) {
            InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                for (element in JsonParser.parseReader(reader).asJsonArray) {
                    val obj = element.asJsonObject
                    val type = obj.get("elementalType")?.asString?.let { ElementalTypes.get(it) } ?: ElementalTypes.NORMAL
                    register(MoveTemplate(normalize(obj.get("name").asString), type))
                }
            }
        }
    }

    private fun normalize(name: String): String = name.trim().substringAfter(':').lowercase().replace(' ', '_').replace('-', '_')

    @Synchronized
    fun register(template: MoveTemplate): MoveTemplate {
        byName[template.name] = template
        return template
    }

    /** The move of that name ("Vine Whip", "vine_whip" and "vinewhip" alike), or null. */
    @Synchronized
    fun getByName(name: String): MoveTemplate? {
        val clean = normalize(name)
        return byName[clean] ?: byName.values.firstOrNull { it.name.replace("_", "") == clean.replace("_", "") }
    }

    /** The move of that name, registered as a Normal move when it is unknown. */
    @Synchronized
    fun getOrCreate(name: String): MoveTemplate = getByName(name) ?: register(MoveTemplate(normalize(name), ElementalTypes.NORMAL))

    @Synchronized
    fun all(): List<MoveTemplate> = byName.values.toList()
}
