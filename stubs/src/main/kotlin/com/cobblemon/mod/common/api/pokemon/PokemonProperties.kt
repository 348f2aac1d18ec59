// Stand-in for Cobblemon: a Pokémon description parsed from text such as "raichu form=alola shiny level=20".
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Gender

class PokemonProperties {
    /** The text this was parsed from. */
    var originalString: String = ""
    /** Species name or id as written (lower case), e.g. "raichu" or "cobblemon:raichu". */
    var species: String? = null
    var form: String? = null
    var aspects: MutableSet<String> = LinkedHashSet()
    var gender: Gender? = null
    var shiny: Boolean? = null
    var level: Int? = null
    var nature: String? = null
    /** Other key=value pairs, by lower-case key. */
    val customProperties: MutableMap<String, String> = LinkedHashMap()

    override fun toString(): String = originalString

    companion object {
        private val GENDER_WORDS = setOf("male", "female", "genderless")

        /**
         * Reads words separated by spaces: key=value pairs (species, form, gender, shiny, level,
         * nature, aspect/aspects; others kept in customProperties) and bare words: "shiny",
         * a gender, the species (the first other word), then aspects.
         */
        @JvmStatic
        fun parse(string: String): PokemonProperties {
            val props = PokemonProperties()
            props.originalString = string
            for (token in string.trim().split(Regex("\\s+"))) {
                if (token.isEmpty()) continue
                val eq = token.indexOf('=')
                if (eq > 0) {
                    val key = token.substring(0, eq).lowercase()
                    val value = token.substring(eq + 1)
                    when (key) {
                        "species" -> props.species = value.lowercase()
                        "form" -> props.form = value
                        "gender" -> props.gender = Gender.fromName(value)
                        "shiny" -> props.shiny = value.equals("true", true) || value.equals("yes", true)
                        "level", "lvl" -> props.level = value.toIntOrNull()
                        "nature" -> props.nature = value.lowercase()
                        "aspect", "aspects" -> value.split(',').filter { it.isNotBlank() }.forEach { props.aspects.add(it.lowercase()) }
                        else -> props.customProperties[key] = value
                    }
                    continue
                }
                val word = token.lowercase()
                when {
                    word == "shiny" -> props.shiny = true
                    word in GENDER_WORDS -> props.gender = Gender.fromName(word)
                    props.species == null -> props.species = word
                    else -> props.aspects.add(word)
                }
            }
            return props
        }
    }
}
