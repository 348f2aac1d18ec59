/*
 * Carries a pastured Pokémon's fullness, maximum fullness, metabolism cycle and rate for tooltips.
 * The from method prefers the server-data tag when that tag has the pastured flag. Otherwise it
 * falls back to the Pokémon on the client-side entity. It returns null when the Pokémon is not
 * pastured.
 */
package fr.milabex.cobblemon_jei.compat.jade

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import snownee.jade.api.EntityAccessor
import kotlin.ranges.coerceAtLeast

data class PastureData(
    val fullness: Int,
    val maxFullness: Int,
    val cycle: Int,
    val rate: Int,
) {
    companion object {
        fun from(accessor: EntityAccessor): PastureData? {
            val tag = accessor.serverData
            // The key's presence, not its value, picks the tag path, so a false flag returns null
            // without looking at the entity.
            if (tag.contains("CobblemonPastured")) {
                if (!tag.getBoolean("CobblemonPastured")) return null
                return PastureData(
                    fullness = tag.getInt("CobblemonFullness"),
                    maxFullness = if (tag.contains("CobblemonMaxFullness")) tag.getInt("CobblemonMaxFullness").coerceAtLeast(1) else 100,
                    cycle = tag.getInt("CobblemonMetabolismCycle"),
                    rate = if (tag.contains("CobblemonMetabolismRate")) tag.getInt("CobblemonMetabolismRate").coerceAtLeast(1) else 6000,
                )
            }

            val pokemonEntity = accessor.entity as? PokemonEntity ?: return null
            val pokemon = pokemonEntity.pokemon
            // Pastured means the entity has a tethering or the Pokémon has a tethering id.
            val isPastured = pokemonEntity.tethering != null || pokemon.tetheringId != null
            if (!isPastured) return null

            return PastureData(
                fullness = pokemon.currentFullness,
                maxFullness = pokemon.maxFullness.coerceAtLeast(1),
                cycle = pokemon.metabolismCycle,
                rate = pokemon.metabolismRate.coerceAtLeast(1),
            )
        }
    }
}
