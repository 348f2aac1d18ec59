// Stand-in for Cobblemon: a Pokémon's individual values per stat (0-31).
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.stats.Stat

class IVs : Iterable<Map.Entry<Stat, Int>> {
    private val values = LinkedHashMap<Stat, Int>()

    operator fun get(stat: Stat): Int? = values[stat]

    operator fun set(stat: Stat, value: Int) {
        values[stat] = value.coerceIn(0, MAX_VALUE)
    }

    override fun iterator(): Iterator<Map.Entry<Stat, Int>> = values.entries.iterator()

    companion object {
        const val MAX_VALUE = 31
    }
}
