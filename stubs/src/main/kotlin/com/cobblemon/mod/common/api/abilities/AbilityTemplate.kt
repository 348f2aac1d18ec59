// Stand-in for Cobblemon: an ability's definition (name and the lang keys of its name and description).
package com.cobblemon.mod.common.api.abilities

class AbilityTemplate(
    /** Lower-case id, e.g. "overgrow". */
    val name: String
) {
    /** Lang key of the name. */
    val displayName: String get() = "cobblemon.ability.$name"

    /** Lang key of the description. */
    val description: String get() = "cobblemon.ability.$name.desc"

    fun create(): Ability = Ability(this)

    override fun toString(): String = name
}

/** The ability a Pokémon has. */
class Ability(val template: AbilityTemplate) {
    val name: String get() = template.name
}

/** The registry of abilities by name, made on first use. */
object Abilities {
    private val byName = LinkedHashMap<String, AbilityTemplate>()

    @Synchronized
    fun getOrCreate(name: String): AbilityTemplate {
        val clean = name.trim().substringAfter(':').lowercase().replace(' ', '_').replace('-', '_')
        return byName.getOrPut(clean) { AbilityTemplate(clean) }
    }

    @Synchronized
    fun get(name: String): AbilityTemplate? = byName[name.trim().substringAfter(':').lowercase()]
}
