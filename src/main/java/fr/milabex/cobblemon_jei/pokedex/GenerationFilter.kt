/*
 * Maps each generation choice to an id, a display name and the inclusive dex-number range it
 * covers.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class GenerationFilter(val id: String, val displayName: String, val range: IntRange?) {
    /**
     * ALL has a null range instead of one spanning every number.
     */
    ALL("all", "Toutes les générations", null),
    /**
     * Ranges are inclusive and follow on without gaps, e.g. 1..151 then 152..251.
     */
    GEN_1("gen1", "Gen 1 • Kanto", 1..151),
    GEN_2("gen2", "Gen 2 • Johto", 152..251),
    GEN_3("gen3", "Gen 3 • Hoenn", 252..386),
    GEN_4("gen4", "Gen 4 • Sinnoh", 387..493),
    GEN_5("gen5", "Gen 5 • Unys", 494..649),
    GEN_6("gen6", "Gen 6 • Kalos", 650..721),
    GEN_7("gen7", "Gen 7 • Alola", 722..809),
    GEN_8("gen8", "Gen 8 • Galar & Hisui", 810..905),
    GEN_9("gen9", "Gen 9 • Paldea", 906..2000)
}
