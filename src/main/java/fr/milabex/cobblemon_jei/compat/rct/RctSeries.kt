package fr.milabex.cobblemon_jei.compat.rct

/**
 * Série de dresseurs RCT.
 *
 * @property requiredSeries liste de listes de séries prérequises.
 * @property initialLevelCap cap de niveau initial.
 * @property relativeLevelCap cap de niveau relatif.
 */
data class RctSeries(
    val id: String,
    val title: String,
    val description: String = "",
    val difficulty: Int = 5,
    val initialLevelCap: Int = 15,
    val relativeLevelCap: Int = 0,
    val requiredSeries: List<List<String>> = emptyList(),
    val hideTrainerIdentities: Boolean = false,
)
