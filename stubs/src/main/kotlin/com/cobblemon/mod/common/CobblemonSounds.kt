// Stand-in for Cobblemon: the Cobblemon sounds the mod plays, registered in the sound registry.
package com.cobblemon.mod.common

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent

object CobblemonSounds {
    private fun register(path: String): SoundEvent {
        val id = ResourceLocation.fromNamespaceAndPath(Cobblemon.MODID, path)
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id)).value()
    }

    @JvmField val POKEDEX_SCAN_REGISTER_POKEMON: SoundEvent = register("item.pokedex.scan.register_pokemon")
    @JvmField val POKEDEX_SCAN_REGISTER_ASPECT: SoundEvent = register("item.pokedex.scan.register_aspect")
}
