package fr.milabex.cobblemon_jei.leaderboard

import net.minecraft.ChatFormatting

/**
 * Définit les 4 catégories de classement Cobblemon.
 *
 * Chaque catégorie est associée à un nom d'objectif scoreboard côté serveur.
 */
enum class CobblemonLeaderboardCategory(
    /** Nom d'objectif principal, en snake_case (convention Minecraft scoreboard). */
    val objectiveName: String,

    /** Tous les noms alternatifs acceptés pour cet objectif. */
    val aliases: List<String>,

    /** Nom complet en français. */
    val displayName: String,

    /** Nom abrégé en français. */
    val shortName: String,

    /** Unité de mesure de la catégorie. */
    val unit: String,

    /** Emoji représentatif de la catégorie. */
    val iconEmoji: String,

    /** Couleur Minecraft associée à la catégorie. */
    val color: ChatFormatting
) {
    /**
     * Each objectiveName is also the first alias. allObjectiveNames drops the repeat, so POKEDEX
     * yields five names, not six.
     */
    POKEDEX(
        objectiveName = "cobble_pokedex",
        aliases = listOf("cobble_pokedex", "cobble_dex", "pokedex", "cobbledex", "dex"),
        displayName = "Entrées Pokédex",
        shortName   = "Pokédex",
        unit        = "Espèces",
        iconEmoji   = "📖",
        color       = ChatFormatting.GREEN
    ),
    CAPTURES(
        objectiveName = "cobble_captured",
        aliases = listOf("cobble_captured", "cobble_captures", "captures", "cobble_capture"),
        displayName = "Pokémon Capturés",
        shortName   = "Captures",
        unit        = "Captures",
        iconEmoji   = "🔴",
        color       = ChatFormatting.RED
    ),
    SHINIES(
        objectiveName = "cobble_shinies",
        aliases = listOf("cobble_shinies", "cobble_shiny", "shinies", "shiny"),
        displayName = "Pokémon Chromatiques",
        shortName   = "Shinies",
        unit        = "Shinies",
        iconEmoji   = "✨",
        color       = ChatFormatting.GOLD
    ),
    /**
     * This category is checked last, so an earlier category that also lists "level" or "levels"
     * would take that name.
     */
    CAP_LEVEL(
        objectiveName = "cobble_cap_level",
        aliases = listOf("cobble_cap_level", "cobble_level", "cobble_cap", "cap_level", "levels", "level"),
        displayName = "Niveau Max / Cap",
        shortName   = "Niveau",
        unit        = "Niv.",
        iconEmoji   = "👑",
        color       = ChatFormatting.LIGHT_PURPLE
    );

    /** Tous les noms d'objectif reconnus (principal + alias, sans doublon). */
    val allObjectiveNames: List<String> get() = (listOf(objectiveName) + aliases).distinct()

    /**
     * Lookup scans entries in declaration order and returns the first category with a matching
     * name, so an alias listed by two categories resolves to the earlier one. allObjectiveNames is
     * a getter, so its list is rebuilt for every category checked.
     */
    companion object {
        /**
         * Retourne la catégorie correspondant au nom d'objectif donné,
         * ou `null` si aucune ne correspond.
         *
         * La comparaison est insensible à la casse.
         */
        fun fromObjective(name: String): CobblemonLeaderboardCategory? =
            entries.find { cat -> cat.allObjectiveNames.any { it.equals(name, ignoreCase = true) } }
    }
}
