// Stand-in for Cobblemon: an ability a form may have, with its slot rank and kind (common or hidden).
package com.cobblemon.mod.common.api.abilities

import com.cobblemon.mod.common.api.Priority

interface PotentialAbility {
    val template: AbilityTemplate
    val priority: Priority
    val type: PotentialAbilityType
}

/** The kind of a potential ability. */
interface PotentialAbilityType {
    val name: String
}
