package fr.milabex.cobblemon_jei.pokedex

import fr.milabex.cobblemon_jei.journeymap.SpawnRarity

/**
 * Représente les différentes options de raretés du filtre.
 */
enum class SpawnRarityFilter(
    val id: String,
    val displayName: String,
    val formatCode: String,
    val rarity: SpawnRarity? // null signifie soit "Toutes les raretés", soit "Sans spawn sauvage"
) {
    /**
     * ALL and NO_WILD_SPAWN both have a null rarity, so tell them apart by the entry itself, not
     * by rarity.
     */
    ALL("all", "Toutes les raretés", "§f", null),
    COMMON("common", "Commun", "§a", SpawnRarity.COMMON),
    UNCOMMON("uncommon", "Peu commun", "§b", SpawnRarity.UNCOMMON),
    RARE("rare", "Rare", "§d", SpawnRarity.RARE),
    ULTRA_RARE("ultra_rare", "Ultra-Rare", "§6", SpawnRarity.ULTRA_RARE),
    NO_WILD_SPAWN("no_wild", "Sans spawn sauvage (Évo/Dons)", "§7", null)
}
