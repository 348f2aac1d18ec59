// Stand-in for Cobblemon: the stats, with the six permanent ones a Pokémon keeps outside battle.
package com.cobblemon.mod.common.api.pokemon.stats

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

enum class Stats(path: String, private val fallbackName: String, private vararg val aliases: String) : Stat {
    HP("hp", "HP"),
    ATTACK("attack", "Attack", "atk"),
    DEFENCE("defence", "Defence", "defense", "def"),
    SPECIAL_ATTACK("special_attack", "Special Attack", "spa", "sp_atk", "specialattack"),
    SPECIAL_DEFENCE("special_defence", "Special Defence", "special_defense", "spd", "sp_def", "specialdefence", "specialdefense"),
    SPEED("speed", "Speed", "spe"),
    ACCURACY("accuracy", "Accuracy"),
    EVASION("evasion", "Evasion");

    override val identifier: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemon", path)

    override val displayName: Component
        get() = Component.translatableWithFallback("cobblemon.stat.${identifier.path}.name", fallbackName)

    companion object {
        /** The six stats a Pokémon has outside battle. */
        val PERMANENT: Set<Stats> = linkedSetOf(HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED)

        /** The stat whose id path or alias is name (any case, an optional namespace), or null. */
        fun getStat(name: String): Stats? {
            val clean = name.trim().substringAfter(':').lowercase().replace("-", "_").replace(" ", "_")
            return entries.firstOrNull { it.identifier.path == clean || clean in it.aliases }
        }
    }
}
