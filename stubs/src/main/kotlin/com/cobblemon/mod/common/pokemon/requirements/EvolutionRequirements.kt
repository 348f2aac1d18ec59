// Stand-in for Cobblemon: the evolution requirements, one class per requirement "variant" of the species files.
package com.cobblemon.mod.common.pokemon.requirements

import com.cobblemon.mod.common.api.item.ItemCondition
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement
import com.cobblemon.mod.common.api.types.ElementalType

/** "level": minLevel, maxLevel. */
class LevelRequirement(val minLevel: Int = 1, val maxLevel: Int = Int.MAX_VALUE) : EvolutionRequirement {
    override val variant: String get() = "level"
}

/** "friendship": amount. */
class FriendshipRequirement(val amount: Int) : EvolutionRequirement {
    override val variant: String get() = "friendship"
}

/** "properties": target (the Pokémon itself must match it). */
class PokemonPropertiesRequirement(val target: PokemonProperties) : EvolutionRequirement {
    override val variant: String get() = "properties"
}

/** "has_move": move. */
class MoveSetRequirement(val move: MoveTemplate) : EvolutionRequirement {
    override val variant: String get() = "has_move"
}

/** "has_move_type": type. */
class MoveTypeRequirement(val type: ElementalType) : EvolutionRequirement {
    override val variant: String get() = "has_move_type"
}

/** "use_move": move, amount. */
class UseMoveRequirement(val move: MoveTemplate, val amount: Int) : EvolutionRequirement {
    override val variant: String get() = "use_move"
}

/** "blocks_traveled": amount. */
class BlocksTraveledRequirement(val amount: Int) : EvolutionRequirement {
    override val variant: String get() = "blocks_traveled"
}

/** "battle_critical_hits": amount. */
class BattleCriticalHitsRequirement(val amount: Int) : EvolutionRequirement {
    override val variant: String get() = "battle_critical_hits"
}

/** "damage_taken": amount. */
class DamageTakenRequirement(val amount: Int) : EvolutionRequirement {
    override val variant: String get() = "damage_taken"
}

/** "recoil": amount. */
class RecoilRequirement(val amount: Int) : EvolutionRequirement {
    override val variant: String get() = "recoil"
}

/** "defeat": amount, target. */
class DefeatRequirement(val target: PokemonProperties, val amount: Int) : EvolutionRequirement {
    override val variant: String get() = "defeat"
}

/** "party_member": target, contains (false: no such member may be in the party). */
class PartyMemberRequirement(val target: PokemonProperties, val contains: Boolean = true) : EvolutionRequirement {
    override val variant: String get() = "party_member"
}

/** "stat_compare": highStat, lowStat (stat names). */
class StatCompareRequirement(val highStat: String, val lowStat: String) : EvolutionRequirement {
    override val variant: String get() = "stat_compare"
}

/** "stat_equal": statOne, statTwo (stat names). */
class StatEqualRequirement(val statOne: String, val statTwo: String) : EvolutionRequirement {
    override val variant: String get() = "stat_equal"
}

/** The phases of the moon, in the order of the days. */
enum class MoonPhase {
    FULL_MOON,
    WANING_GIBBOUS,
    THIRD_QUARTER,
    WANING_CRESCENT,
    NEW_MOON,
    WAXING_CRESCENT,
    FIRST_QUARTER,
    WAXING_GIBBOUS;

    companion object {
        fun fromName(name: String): MoonPhase? =
            entries.firstOrNull { it.name.equals(name.trim().replace(' ', '_').replace('-', '_'), ignoreCase = true) }
    }
}

/** "moon_phase": moonPhase. */
class MoonPhaseRequirement(val moonPhase: MoonPhase) : EvolutionRequirement {
    override val variant: String get() = "moon_phase"
}

/** "held_item": itemCondition (an item id or "#tag"). */
class HeldItemRequirement(val itemCondition: ItemCondition?) : EvolutionRequirement {
    override val variant: String get() = "held_item"
}

/** "time_range": range (a named range such as "day", "night", "dawn", "dusk"). */
class TimeRangeRequirement(val range: String?) : EvolutionRequirement {
    override val variant: String get() = "time_range"
}

/** "weather": isRaining, isThundering (each may be left out: null means either). */
class WeatherRequirement(private val raining: Boolean?, private val thundering: Boolean?) : EvolutionRequirement {
    override val variant: String get() = "weather"

    fun isRaining(): Boolean? = raining

    fun isThundering(): Boolean? = thundering
}

/** "biome": biomeCondition, antiBiomeCondition (biome ids or "#tags"). */
class BiomeRequirement(val biomeCondition: String?, val antiBiomeCondition: String?) : EvolutionRequirement {
    override val variant: String get() = "biome"
}
