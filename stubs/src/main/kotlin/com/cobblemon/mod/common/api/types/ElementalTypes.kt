// Stand-in for Cobblemon: the registry of elemental types, looked up by name.
package com.cobblemon.mod.common.api.types

object ElementalTypes {
    private val byName = LinkedHashMap<String, ElementalType>()

    val NORMAL = register("normal", 0xA8A878)
    val FIRE = register("fire", 0xF08030)
    val WATER = register("water", 0x6890F0)
    val GRASS = register("grass", 0x78C850)
    val ELECTRIC = register("electric", 0xF8D030)
    val ICE = register("ice", 0x98D8D8)
    val FIGHTING = register("fighting", 0xC03028)
    val POISON = register("poison", 0xA040A0)
    val GROUND = register("ground", 0xE0C068)
    val FLYING = register("flying", 0xA890F0)
    val PSYCHIC = register("psychic", 0xF85888)
    val BUG = register("bug", 0xA8B820)
    val ROCK = register("rock", 0xB8A038)
    val GHOST = register("ghost", 0x705898)
    val DRAGON = register("dragon", 0x7038F8)
    val DARK = register("dark", 0x705848)
    val STEEL = register("steel", 0xB8B8D0)
    val FAIRY = register("fairy", 0xEE99AC)

    fun register(name: String, hue: Int): ElementalType {
        val type = ElementalType(name.lowercase(), hue)
        byName[type.name] = type
        return type
    }

    /** The type of that name (any case, an optional "cobblemon:" prefix), or null. */
    fun get(name: String): ElementalType? = byName[name.trim().substringAfter(':').lowercase()]

    fun all(): List<ElementalType> = byName.values.toList()
}
