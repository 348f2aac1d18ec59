// Stand-in for Cobblemon: the hidden ability of a form (rank LOWEST) and the common ones.
package com.cobblemon.mod.common.pokemon.abilities

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.abilities.AbilityTemplate
import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.abilities.PotentialAbilityType

class HiddenAbility(override val template: AbilityTemplate) : PotentialAbility {
    override val priority: Priority get() = Priority.LOWEST
    override val type: PotentialAbilityType get() = HiddenAbilityType
}

class CommonAbility(override val template: AbilityTemplate) : PotentialAbility {
    override val priority: Priority get() = Priority.NORMAL
    override val type: PotentialAbilityType get() = CommonAbilityType
}
