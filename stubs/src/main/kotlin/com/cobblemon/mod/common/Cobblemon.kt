// Stand-in for Cobblemon: the mod's common entry: its id, the players' PC storage, and the start that registers its items, blocks and sounds.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStoreManager

object Cobblemon {
    const val MODID = "cobblemon"

    val storage: PokemonStoreManager = PokemonStoreManager()

    @Volatile
    private var initialized = false

    /**
     * Registers Cobblemon's items, blocks and sounds. The host runs it at start, before anything
     * looks up a cobblemon: id in the registries (the first registration of an id wins).
     */
    @JvmStatic
    fun initialize() {
        if (initialized) return
        initialized = true
        CobblemonItems.berries()
        CobblemonBlocks.PASTURE
        CobblemonSounds.POKEDEX_SCAN_REGISTER_POKEMON
    }
}
