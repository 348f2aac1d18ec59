/*
 * Registers the Jade integration for Cobblemon Pokémon entities. On the common side, a server data
 * provider fills each entity's server-data tag. On the client side, two tooltip components are
 * attached: the pasture fullness bar and a status component. Both client components are marked as
 * client features under their own ids.
 */
package fr.milabex.cobblemon_jei.compat.jade

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.resources.ResourceLocation
import snownee.jade.api.IWailaClientRegistration
import snownee.jade.api.IWailaCommonRegistration
import snownee.jade.api.IWailaPlugin
import snownee.jade.api.WailaPlugin

@WailaPlugin("cobblemon_jei")
class CobblemonJadePlugin : IWailaPlugin {

    companion object {
        const val MOD_ID = "cobblemon_jei"
        /**
         * Builds ids in this mod's namespace, so id("pasture_fullness") gives
         * cobblemon_jei:pasture_fullness.
         */
        fun id(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, path)
    }

    override fun register(registration: IWailaCommonRegistration) {
        registration.registerEntityDataProvider(PasturePokemonDataProvider.INSTANCE, PokemonEntity::class.java)
    }

    override fun registerClient(registration: IWailaClientRegistration) {
        registration.registerEntityComponent(PastureFullnessProvider.INSTANCE, PokemonEntity::class.java)
        registration.markAsClientFeature(PastureFullnessProvider.UID)

        registration.registerEntityComponent(PokemonStatusComponentProvider.INSTANCE, PokemonEntity::class.java)
        registration.markAsClientFeature(PokemonStatusComponentProvider.UID)
    }
}
