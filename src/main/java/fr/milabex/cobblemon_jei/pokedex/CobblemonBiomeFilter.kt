/*
 * Defines the fixed set of biome categories offered as filters, each pairing a string id with an
 * emoji icon, a French display label and a list of biome keywords. The keywords mix "is_"-prefixed
 * tag names with plain biome name fragments, and the lists can overlap, so one keyword may sit
 * under several categories.
 */
package fr.milabex.cobblemon_jei.pokedex

/**
 * Every id is unique across entries, but icons repeat: FOREST and TAIGA share one, as do DESERT
 * and BADLANDS, and SWAMP and LUSH_CAVES.
 */
enum class CobblemonBiomeFilter(
    val id: String,
    val icon: String,
    val displayName: String,
    val tagKeywords: List<String>
) {
    /**
     * ALL is the only entry with an empty keyword list.
     */
    ALL("all", "🌐", "Tous les biomes", emptyList()),
    OVERWORLD("overworld", "🌍", "Overworld (Global)", listOf("is_overworld")),
    PLAINS("plains", "🌾", "Plaines & Prairies", listOf("is_plains", "plains", "meadow")),
    FOREST("forest", "🌲", "Forêts & Bois", listOf("is_forest", "forest", "birch", "dark_forest")),
    DESERT("desert", "🏜️", "Déserts", listOf("is_desert", "desert")),
    JUNGLE("jungle", "🌴", "Jungle & Bambous", listOf("is_jungle", "jungle", "bamboo")),
    SAVANNA("savanna", "🦁", "Savane", listOf("is_savanna", "savanna")),
    TAIGA("taiga", "🌲", "Taïga & Pins", listOf("is_taiga", "taiga", "old_growth")),
    MOUNTAIN("mountain", "🏔️", "Montagnes & Pics", listOf("is_mountain", "mountain", "peaks", "slopes", "jagged")),
    OCEAN("ocean", "🌊", "Océans & Mers", listOf("is_ocean", "ocean")),
    FRESHWATER("freshwater", "💧", "Rivières & Eau douce", listOf("is_freshwater", "river")),
    SWAMP("swamp", "🌿", "Marais & Mangroves", listOf("is_swamp", "swamp", "mangrove")),
    BEACH("beach", "🏖️", "Plages & Rivages", listOf("is_beach", "beach", "stony_shore")),
    BADLANDS("badlands", "🏜️", "Badlands & Mesa", listOf("is_badlands", "badlands", "mesa")),
    FREEZING("freezing", "❄️", "Grand froid & Neige", listOf("is_freezing", "is_snowy", "snowy", "ice", "frozen")),
    CAVE("cave", "🕳️", "Grottes & Souterrain", listOf("is_cave", "is_underground", "cave")),
    /**
     * The id is "lush"; every other entry uses its constant name in lowercase.
     */
    LUSH_CAVES("lush", "🌿", "Grottes luxuriantes", listOf("is_lush", "lush_caves")),
    DRIPSTONE("dripstone", "🪨", "Spéléothèmes", listOf("is_dripstone", "dripstone_caves")),
    DEEP_DARK("deep_dark", "👁️", "Tréfonds sombres", listOf("is_deep_dark", "deep_dark")),
    NETHER("nether", "🔥", "Nether", listOf("is_nether", "nether")),
    END("end", "🌌", "L'End", listOf("is_end", "end")),
    VOLCANIC("volcanic", "🌋", "Volcanique & Basalte", listOf("is_volcanic", "volcanic", "basalt")),
    /**
     * "dark_forest" is also listed under FOREST, so the same keyword belongs to both categories.
     */
    SPOOKY("spooky", "👻", "Sinistre & Âmes", listOf("is_spooky", "soul_sand", "dark_forest")),
    MAGICAL("magical", "✨", "Magique & Cerisiers", listOf("is_magical", "cherry_grove", "mushroom"))
}
