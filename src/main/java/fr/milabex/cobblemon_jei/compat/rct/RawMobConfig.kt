package fr.milabex.cobblemon_jei.compat.rct

/**
 * Raw trainer mob definition.
 */
@Suppress("PropertyName")
internal data class RawMobConfig(
    val type: String = "normal",
    val relativeLevelCap: Int? = null,
    val optional: Boolean = false,
    val maxTrainerWins: Int = -1,
    val maxTrainerDefeats: Int = 1,
    val signatureItem: String? = null,
    val biomeTagWhitelist: List<String> = emptyList(),
    val biomeTagBlacklist: List<String> = emptyList(),
    val spawnWeightFactor: Float = 1f,
    val series: List<String> = emptyList(),
    val requiredDefeats: List<List<String>> = emptyList(),
    val requiredSeries: List<List<String>> = emptyList()
)
