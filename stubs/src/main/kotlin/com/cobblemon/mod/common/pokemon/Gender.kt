// Stand-in for Cobblemon: a Pokémon's gender.
package com.cobblemon.mod.common.pokemon

enum class Gender {
    MALE,
    FEMALE,
    GENDERLESS;

    companion object {
        fun fromName(name: String): Gender? = entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    }
}
