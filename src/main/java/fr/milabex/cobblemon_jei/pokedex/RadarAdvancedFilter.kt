/*
 * Holds mutable PokeRadar filter settings and decides whether a Pokémon passes them. matches
 * applies each enabled rule in turn and returns false at the first one that fails. getBadges
 * labels hidden ability, perfect IVs and size no matter which rules are enabled. Both rely on the
 * companion helpers, which catch any Throwable and fall back to false or zero. toJson and fromJson
 * carry the settings to and from JSON, and fromJson updates the existing instance in place.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbilityType
import com.google.gson.JsonObject

/**
 * Config for advanced in-world PokeRadar entity filter overrides like Hidden Abilities,
 * Perfect IV counts, specific physical sizes, or target nature, along with VFX flags.
 */
data class RadarAdvancedFilter(
    var onlyHiddenAbility: Boolean = false,
    var minPerfectIvs: Int = 0, // 0 = ignored, otherwise count of full 31 stats
    var sizeFilter: SizeFilter = SizeFilter.ANY,
    var targetNature: String? = null, // e.g. "adamant", null = any
    var inWorldGlowing: Boolean = true,
    var inWorldParticles: Boolean = true
) {
    /**
     * Checks if a Pokémon entity matches the current advanced filter rules.
     */
    fun matches(pokemon: Pokemon): Boolean {
        // Each check runs only when its setting is active, except the size check, which always
        // runs.
        if (onlyHiddenAbility) {
            if (!hasHiddenAbility(pokemon)) return false
        }
        if (minPerfectIvs > 0) {
            val perfectCount = countPerfectIvs(pokemon)
            if (perfectCount < minPerfectIvs) return false
        }
        if (!sizeFilter.matches(pokemon.scaleModifier)) return false
        
        if (!targetNature.isNullOrBlank()) {
            // If reading the effective nature throws, the base nature is used instead. Either way
            // only the identifier path is compared, ignoring case.
            val pokeNature = try {
                pokemon.effectiveNature.name.path.lowercase()
            } catch (e: Throwable) {
                pokemon.nature.name.path.lowercase()
            }
            val natureName = targetNature!!.lowercase().trim()
            if (!pokeNature.equals(natureName, ignoreCase = true)) return false
        }
        return true
    }

    fun getBadges(pokemon: Pokemon): List<String> {
        val list = mutableListOf<String>()
        if (hasHiddenAbility(pokemon)) list.add("§d[Talent Caché]")
        val perfectCount = countPerfectIvs(pokemon)
        // Example: four perfect IVs give "§e[4x31 IV]", and zero perfect IVs add no IV badge.
        if (perfectCount == 6) {
            list.add("§6[6x31 IV (Parfait)]")
        } else if (perfectCount >= 3) {
            list.add("§e[${perfectCount}x31 IV]")
        } else if (perfectCount > 0) {
            list.add("§a[${perfectCount}x31 IV]")
        }
        val scale = pokemon.scaleModifier
        // Scales strictly between 0.75 and 1.25 get no size badge.
        if (scale <= 0.75f) list.add("§b[Micro]")
        else if (scale >= 1.25f) list.add("§6[Colossal]")
        return list
    }

    companion object {
        fun hasHiddenAbility(pokemon: Pokemon): Boolean {
            return try {
                val ability = pokemon.ability.template
                val form = pokemon.form
                // Hidden means the current ability's template appears, typed as HiddenAbilityType,
                // among all entries of the form's ability mapping. Any exception counts as not
                // hidden.
                val potential = form.abilities.mapping.values.flatten()
                potential.any { it.template == ability && it.type == HiddenAbilityType }
            } catch (t: Throwable) {
                false
            }
        }

        fun countPerfectIvs(pokemon: Pokemon): Int {
            return try {
                // Counts permanent stats whose IV is exactly 31. Any exception gives 0.
                Stats.PERMANENT.count { stat ->
                    pokemon.ivs[stat] == 31
                }
            } catch (t: Throwable) {
                0
            }
        }
    }

    fun toJson(): JsonObject {
        val json = JsonObject()
        json.addProperty("onlyHiddenAbility", onlyHiddenAbility)
        json.addProperty("minPerfectIvs", minPerfectIvs)
        json.addProperty("sizeFilter", sizeFilter.name)
        // A null nature is left out rather than written as JSON null.
        targetNature?.let { json.addProperty("targetNature", it) }
        json.addProperty("inWorldGlowing", inWorldGlowing)
        json.addProperty("inWorldParticles", inWorldParticles)
        return json
    }

    /**
     * Keys missing from the JSON keep their current values. minPerfectIvs is clamped, so 9 becomes
     * 6. An unknown size name becomes ANY, and a blank nature clears to null.
     */
    fun fromJson(json: JsonObject) {
        if (json.has("onlyHiddenAbility")) onlyHiddenAbility = json.get("onlyHiddenAbility").asBoolean
        if (json.has("minPerfectIvs")) minPerfectIvs = json.get("minPerfectIvs").asInt.coerceIn(0, 6)
        if (json.has("sizeFilter")) {
            sizeFilter = try { SizeFilter.valueOf(json.get("sizeFilter").asString) } catch (e: Throwable) { SizeFilter.ANY }
        }
        if (json.has("targetNature")) {
            val n = json.get("targetNature").asString
            targetNature = if (n.isBlank()) null else n
        }
        if (json.has("inWorldGlowing")) inWorldGlowing = json.get("inWorldGlowing").asBoolean
        if (json.has("inWorldParticles")) inWorldParticles = json.get("inWorldParticles").asBoolean
    }

    fun hasAnyFilter(): Boolean {
        // The glowing and particle flags do not count as filters here.
        return onlyHiddenAbility || minPerfectIvs > 0 || sizeFilter != SizeFilter.ANY || !targetNature.isNullOrBlank()
    }

    /**
     * Only the matching rules are cleared, and inWorldGlowing and inWorldParticles keep their
     * values.
     */
    fun resetFilters() {
        onlyHiddenAbility = false
        minPerfectIvs = 0
        sizeFilter = SizeFilter.ANY
        targetNature = null
    }
}
