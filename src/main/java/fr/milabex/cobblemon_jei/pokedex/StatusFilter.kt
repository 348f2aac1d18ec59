package fr.milabex.cobblemon_jei.pokedex

/**
 * Énumération pour filtrer les Cobblemon par statut dans le Pokédex.
 */
enum class StatusFilter(val id: String, val displayName: String) {
    /**
     * displayName is literal text rather than a translation key, unlike SizeFilter.
     */
    ALL("all", "Tous les statuts"),
    CAUGHT("caught", "Capturés uniquement"),
    ENCOUNTERED("encountered", "Vus uniquement"),
    MISSING("missing", "Manquants uniquement")
}
