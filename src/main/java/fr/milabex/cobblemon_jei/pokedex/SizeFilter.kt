package fr.milabex.cobblemon_jei.pokedex

/**
 * Énumération pour filtrer les Cobblemon selon leur taille visuelle.
 */
enum class SizeFilter(val translationKey: String) {
    ANY("gui.cobblemon_jei.tracker.size.any"),
    RARE_ONLY("gui.cobblemon_jei.tracker.size.rare"), // Modificateur <= 0.75 OU >= 1.25
    ONLY_MICROSCOPIC("gui.cobblemon_jei.tracker.size.micro"), // Uniquement <= 0.75
    ONLY_GIGANTIC("gui.cobblemon_jei.tracker.size.gigantic"); // Uniquement >= 1.25

    /**
     * Vérifie si l'instance correspond au filtre.
     */
    fun matches(scaleModifier: Float): Boolean {
        return when (this) {
            ANY -> true
            // Both bounds are inclusive, so 0.75 and 1.25 count as rare, and anything strictly
            // between them is excluded.
            RARE_ONLY -> scaleModifier <= 0.75f || scaleModifier >= 1.25f
            ONLY_MICROSCOPIC -> scaleModifier <= 0.75f
            ONLY_GIGANTIC -> scaleModifier >= 1.25f
        }
    }

    fun next(): SizeFilter {
        val values = values()
        // Wraps around, so ONLY_GIGANTIC.next() returns ANY and repeated calls visit entries in
        // declaration order.
        return values[(ordinal + 1) % values.size]
    }
}
