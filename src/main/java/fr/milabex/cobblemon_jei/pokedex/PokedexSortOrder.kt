/*
 * Lists sort choices, each with an id and a French display name, in ascending and descending pairs
 * by dex number, name and base stat total.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class PokedexSortOrder(val id: String, val displayName: String) {
    DEX_ASC("dex_asc", "Numéro Pokédex (1 → 1025)"),
    DEX_DESC("dex_desc", "Numéro Pokédex inversé (1025 → 1)"),
    NAME_ASC("name_asc", "Nom alphabétique (A → Z)"),
    NAME_DESC("name_desc", "Nom alphabétique (Z → A)"),
    BST_DESC("bst_desc", "Total Stats de base (Fort → Faible)"),
    BST_ASC("bst_asc", "Total Stats de base (Faible → Fort)")
}
