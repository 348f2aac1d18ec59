// Stand-in for Cobblemon: the client side's state: Pokédex data, party and PC storage, and the battle under way (if any).
package com.cobblemon.mod.common.client

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokedex.ClientPokedexManager
import com.cobblemon.mod.common.client.storage.ClientStorageManager

object CobblemonClient {
    init {
        Cobblemon.initialize()
    }

    var clientPokedexData: ClientPokedexManager = ClientPokedexManager()
    var storage: ClientStorageManager = ClientStorageManager()
    /** The battle the player is in, or null. */
    var battle: ClientBattle? = null
}

/** A battle the client player takes part in. */
class ClientBattle(val battleId: java.util.UUID = java.util.UUID.randomUUID())
