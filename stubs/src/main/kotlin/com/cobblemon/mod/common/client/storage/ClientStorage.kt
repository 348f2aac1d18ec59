// Stand-in for Cobblemon: the client's copy of the player's party and PCs, which the host fills.
package com.cobblemon.mod.common.client.storage

import com.cobblemon.mod.common.api.storage.putInFirstEmpty
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.network.chat.Component
import java.util.UUID

/** The party: six slots (null = empty). */
class ClientParty(size: Int = 6) : Iterable<Pokemon> {
    val slots: MutableList<Pokemon?> = MutableList(size) { null }

    /** Puts the Pokémon in the first empty slot; false when the party is full. */
    fun add(pokemon: Pokemon): Boolean = slots.putInFirstEmpty(pokemon)

    fun clear() = slots.indices.forEach { slots[it] = null }

    override fun iterator(): Iterator<Pokemon> = slots.filterNotNull().iterator()
}

/** One PC box as the client sees it: a name (null = default) and its slots (null = empty). */
class ClientBox(var name: Component? = null, size: Int = 30) {
    val slots: MutableList<Pokemon?> = MutableList(size) { null }

    fun add(pokemon: Pokemon): Boolean = slots.putInFirstEmpty(pokemon)
}

/** One PC as the client sees it: its boxes in order. */
class ClientPC(val uuid: UUID, boxCount: Int = 1) : Iterable<Pokemon> {
    val boxes: MutableList<ClientBox> = MutableList(boxCount) { ClientBox() }

    /** Puts the Pokémon in the first free slot, adding a box when every box is full. */
    fun add(pokemon: Pokemon) {
        if (boxes.none { it.add(pokemon) }) boxes.add(ClientBox().also { it.add(pokemon) })
    }

    override fun iterator(): Iterator<Pokemon> = boxes.flatMap { it.slots.filterNotNull() }.iterator()
}

/** The client's storage: the party and the PCs synced to it, by PC UUID. */
class ClientStorageManager {
    var party: ClientParty = ClientParty()
    val pcStores: MutableMap<UUID, ClientPC> = LinkedHashMap()

    /** The PC of that UUID, made empty when it isn't synced yet. */
    fun getOrCreatePC(uuid: UUID): ClientPC = pcStores.getOrPut(uuid) { ClientPC(uuid) }

    fun clear() {
        party.clear()
        pcStores.clear()
    }
}
