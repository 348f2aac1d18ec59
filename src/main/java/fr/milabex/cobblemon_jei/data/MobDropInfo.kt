/*
 * Holds a species name and a percentage as one immutable value with generated equality.
 */
package fr.milabex.cobblemon_jei.data

data class MobDropInfo(
    val speciesName: String,
    val percentage: Float
)
