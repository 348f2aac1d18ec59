// Stand-in for Cobblemon: an item condition written as an item id or "#tag", resolved against the item registry.
package com.cobblemon.mod.common.api.item

import net.minecraft.core.HolderSet
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.item.Item
import java.util.Optional

class ItemCondition(
    /** "cobblemon:thunder_stone" or "#cobblemon:evolution_stones". */
    val text: String
) {
    val isTag: Boolean get() = text.startsWith("#")

    /** The items that meet it: the tag's set, or a set of the one item; empty when unknown. */
    fun items(): Optional<HolderSet<Item>> {
        val id = ResourceLocation.tryParse(text.removePrefix("#")) ?: return Optional.empty()
        if (isTag) {
            return BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id)).map { it as HolderSet<Item> }
        }
        if (!BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty()
        return BuiltInRegistries.ITEM.getHolder(id).map { HolderSet.direct(it) }
    }

    override fun toString(): String = text
}
