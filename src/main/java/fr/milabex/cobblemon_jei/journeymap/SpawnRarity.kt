package fr.milabex.cobblemon_jei.journeymap

/**
 * Niveaux de rareté d'un Pokémon sur une minimap (4 niveaux).
 */
enum class SpawnRarity(val id: String, val displayName: String, val formatCode: String, val rank: Int) {
    COMMON("common", "Commun", "§a", 1),
    UNCOMMON("uncommon", "Peu commun", "§b", 2),
    RARE("rare", "Rare", "§d", 3),
    ULTRA_RARE("ultra-rare", "Ultra-Rare", "§6", 4);

    companion object {
        /**
         * Détermine la rareté à partir de l'étiquette textuelle du bucket
         * ou du seuil de poids (weight) quand le bucket n'est pas reconnu.
         */
        fun fromBucketOrWeight(bucket: String?, weight: Float = 0f): SpawnRarity {
            val normalized = bucket?.lowercase()?.trim() ?: ""
            return when {
                // Substring tests run first, so "ultra-rare" and any legendary or mythical label
                // map to ULTRA_RARE before the exact matches are tried.
                normalized.contains("ultra") || normalized.contains("legend") || normalized.contains("myth") -> ULTRA_RARE
                normalized == "rare" -> RARE
                normalized == "uncommon" -> UNCOMMON
                normalized == "common" -> COMMON
                // Shared bounds go to the first matching branch: 0.80 gives ULTRA_RARE, 3.00 gives
                // RARE, 8.00 gives UNCOMMON. A null or unknown bucket with zero weight gives
                // COMMON.
                weight > 0f && weight <= 0.80f -> ULTRA_RARE // Poids très faible
                weight in 0.80f..3.00f -> RARE               // Poids faible
                weight in 3.00f..8.00f -> UNCOMMON           // Poids moyen
                else -> COMMON                               // Poids élevé (> 8.0) ou poids nul/négatif
            }
        }
    }
}
