// Stand-in for Cobblemon: the server-side PC of each player (boxes of Pokémon slots) that the host fills.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.world.entity.player.Player
import java.util.UUID

/** Puts the Pokémon in the first empty slot (null) of these slots; false when none is empty. */
internal fun MutableList<Pokemon?>.putInFirstEmpty(pokemon: Pokemon): Boolean {
    val index = indexOfFirst { it == null }
    if (index < 0) return false
    this[index] = pokemon
    return true
}

/** One PC box: a name and its slots (null = empty). */
class PCBox(var name: String? = null, size: Int = PCStore.BOX_SIZE) : Iterable<Pokemon?> {
    val slots: MutableList<Pokemon?> = MutableList(size) { null }

    /** Puts the Pokémon in the first empty slot; false when the box is full. */
    fun add(pokemon: Pokemon): Boolean = slots.putInFirstEmpty(pokemon)

    override fun iterator(): Iterator<Pokemon?> = slots.toList().iterator()
}

/** A player's PC: its boxes in order. */
class PCStore(val uuid: UUID, boxCount: Int = 1) : Iterable<Pokemon> {
    val boxes: MutableList<PCBox> = MutableList(boxCount) { PCBox() }

    /** Puts the Pokémon in the first free slot, adding a box when every box is full. */
    fun add(pokemon: Pokemon) {
        if (boxes.none { it.add(pokemon) }) {
            boxes.add(PCBox().also { it.add(pokemon) })
        }
    }

    override fun iterator(): Iterator<Pokemon> = boxes.flatMap { box -> box.slots.filterNotNull() }.iterator()

    companion object {
        const val BOX_SIZE = 30
    }
}

/** The PCs of every player, by player UUID. */
class PokemonStoreManager {
    val pcs: MutableMap<UUID, PCStore> = LinkedHashMap()

    fun getPC(player: Player): PCStore = getPC(player.uuid)

    fun getPC(uuid: UUID): PCStore = pcs.getOrPut(uuid) { PCStore(uuid) }
}
