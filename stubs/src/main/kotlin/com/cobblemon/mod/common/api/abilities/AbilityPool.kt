// Stand-in for Cobblemon: the abilities a form may have, grouped by slot rank.
package com.cobblemon.mod.common.api.abilities

import com.cobblemon.mod.common.api.Priority

class AbilityPool(abilities: List<PotentialAbility> = emptyList()) : Iterable<PotentialAbility> {
    private val list: List<PotentialAbility> = abilities.toList()

    /** Rank → abilities of that rank, highest rank first. */
    val mapping: Map<Priority, List<PotentialAbility>>
        get() = list.groupBy { it.priority }.toSortedMap(compareBy { it.ordinal })

    fun isEmpty(): Boolean = list.isEmpty()

    override fun iterator(): Iterator<PotentialAbility> = list.iterator()
}
