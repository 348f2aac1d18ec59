/*
 * Lists the filter panel's categories, each pairing a display label with a short icon glyph.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class FilterCategory(val label: String, val icon: String) {
    TYPE("Types", "⚡"),
    RARITY("Rareté", "⭐"),
    BIOME("Biomes", "🌍"),
    GEN("Générations", "📜"),
    STATUS("Statuts & Évo", "📊"),
    SORT("Tri & Ordre", "⇅")
}
