// Stand-in for Cobblemon: the kinds of potential ability, hidden and common.
package com.cobblemon.mod.common.pokemon.abilities

import com.cobblemon.mod.common.api.abilities.PotentialAbilityType

object HiddenAbilityType : PotentialAbilityType {
    override val name: String get() = "hidden"
}

object CommonAbilityType : PotentialAbilityType {
    override val name: String get() = "common"
}
