// Stand-in for Cobblemon: a Pokémon in the world: a living entity carrying its Pokemon, owner, pasture tether and synced flags.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import java.util.UUID

class PokemonEntity(level: Level, var pokemon: Pokemon) : LivingEntity(level) {
    /** The pasture this Pokémon is tethered to, or null when it roams. */
    class Tethering(val pasturePos: BlockPos, val tetheringId: UUID = UUID.randomUUID())

    var tethering: Tethering? = null

    init {
        setSize(0.6f * pokemon.scaleModifier, 0.8f * pokemon.scaleModifier)
    }

    /** The owner's UUID (the Pokémon's owner), null for a wild one. */
    val ownerUUID: UUID? get() = pokemon.getOwnerUUID()

    val isTame: Boolean get() = pokemon.getOwnerUUID() != null

    fun isUncatchable(): Boolean = pokemon.isUncatchable()

    /** Ties the Pokémon to a pasture (null unties it). */
    fun tether(pasturePos: BlockPos?) {
        tethering = pasturePos?.let { Tethering(it) }
        pokemon.tetheringId = tethering?.tetheringId
    }

    override fun getTypeName(): Component = pokemon.nickname?.let { Component.literal(it) } ?: pokemon.species.translatedName

    companion object {
        /** Set when the Pokémon can't be battled. */
        @JvmField
        val UNBATTLEABLE: EntityDataAccessor<Boolean> = EntityDataAccessor(1001, false)
    }
}
