/*
 * A data class, so two keys with equal fields are equal and hash alike; this lets one key stand
 * for every spawn entry sharing species, form, level range and conditions.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species

data class GroupKey(
    val species: Species,
    val form: FormData,
    val bucket: String,
    val levelMin: Int,
    val levelMax: Int,
    val context: String,
    val timeRange: String,
    val weather: String,
    val dimensions: Set<String>,
    val minY: Int?,
    val maxY: Int?,
    val neededBaseBlocks: Set<String>,
    val isSlimeChunk: Boolean?
)
