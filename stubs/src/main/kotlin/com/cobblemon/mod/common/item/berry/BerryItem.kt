// Stand-in for Cobblemon: the item of a berry; berry() finds its data in the berry registry.
package com.cobblemon.mod.common.item.berry

import com.cobblemon.mod.common.api.berry.Berries
import com.cobblemon.mod.common.api.berry.Berry
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item

class BerryItem(val berryIdentifier: ResourceLocation) : Item(Item.Properties()) {
    /** The berry's data; a berry without data when the berries file doesn't name it. */
    fun berry(): Berry? = Berries.getByIdentifier(berryIdentifier) ?: Berries.register(Berry(berryIdentifier))
}
