// Stand-in for Cobblemon: the egg groups a form belongs to.
package com.cobblemon.mod.common.api.pokemon.egg

enum class EggGroup {
    MONSTER,
    WATER_1,
    BUG,
    FLYING,
    FIELD,
    FAIRY,
    GRASS,
    HUMAN_LIKE,
    WATER_3,
    MINERAL,
    AMORPHOUS,
    WATER_2,
    DITTO,
    DRAGON,
    UNDISCOVERED;

    companion object {
        /** The group of that name, any case, "water1" or "water_1" alike; null when unknown. */
        fun fromName(name: String): EggGroup? {
            val clean = name.trim().uppercase().replace("-", "_").replace(" ", "_")
            return entries.firstOrNull { it.name == clean || it.name.replace("_", "") == clean.replace("_", "") }
        }
    }
}
