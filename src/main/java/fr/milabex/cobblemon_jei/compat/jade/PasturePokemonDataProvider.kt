package fr.milabex.cobblemon_jei.compat.jade

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import snownee.jade.api.EntityAccessor
import snownee.jade.api.IServerDataProvider

/**
 * Server-side data provider that writes pasture values (fullness,
 * maxFullness, metabolism cycle/rate) of a tethered Pokémon into the
 * server-data tag sent to the client, where [PastureData.from] reads them.
 */
@Suppress("UnstableApiUsage")
class PasturePokemonDataProvider private constructor() : IServerDataProvider<EntityAccessor> {

    companion object {
        val UID: ResourceLocation = CobblemonJadePlugin.id("pasture_data")
        val INSTANCE = PasturePokemonDataProvider()
    }

    override fun getUid(): ResourceLocation = UID

    override fun appendServerData(tag: CompoundTag, accessor: EntityAccessor) {
        val pokemonEntity = accessor.entity as? PokemonEntity ?: return
        val pokemon = pokemonEntity.pokemon
        val isPastured = pokemonEntity.tethering != null || pokemon.tetheringId != null
        // Nothing is written for Pokémon that are not pastured. The missing flag sends the reader
        // to its local-entity fallback.
        if (!isPastured) return

        tag.putBoolean("CobblemonPastured", true)
        tag.putInt("CobblemonFullness", pokemon.currentFullness)
        // Raw values are written here. Clamping to at least 1 happens on the reading side.
        tag.putInt("CobblemonMaxFullness", pokemon.maxFullness)
        tag.putInt("CobblemonMetabolismCycle", pokemon.metabolismCycle)
        tag.putInt("CobblemonMetabolismRate", pokemon.metabolismRate)
    }
}
