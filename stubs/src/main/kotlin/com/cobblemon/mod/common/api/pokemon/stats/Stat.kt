// Stand-in for Cobblemon: a stat (id and translated name), the key of base stats, EV yields and IVs.
package com.cobblemon.mod.common.api.pokemon.stats

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

interface Stat {
    val identifier: ResourceLocation
    val displayName: Component
}
