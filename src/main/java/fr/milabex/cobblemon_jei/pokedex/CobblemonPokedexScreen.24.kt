package fr.milabex.cobblemon_jei.pokedex

import net.minecraft.client.gui.screens.Screen

class CobblemonPokedexScreen : Screen(null) {

    /** Top-level tabs of the screen. Each maps to a translation key for its label. */
    enum class Tab(val labelKey: String) {
        /**
         * Each key needs a language-file entry, or the raw key string shows instead.
         */
        ALL("gui.cobblemon_jei.pokedex.tab.all"),
        MISSING("gui.cobblemon_jei.pokedex.tab.missing"),
        EVOLUTIONS("gui.cobblemon_jei.pokedex.tab.evolutions"),
    }
}
