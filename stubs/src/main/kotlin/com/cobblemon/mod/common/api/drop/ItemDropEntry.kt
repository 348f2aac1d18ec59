// Stand-in for Cobblemon: a drop-table entry giving an item (id, chance, quantity or quantity range, item components).
package com.cobblemon.mod.common.api.drop

import net.minecraft.core.component.DataComponentPatch
import net.minecraft.resources.ResourceLocation

open class ItemDropEntry(
    val item: ResourceLocation,
    override val percentage: Float = 100f,
    override val quantity: Int = 1,
    /** When set, the quantity is rolled in this range instead. */
    val quantityRange: IntRange? = null,
    val components: DataComponentPatch? = null
) : DropEntry {
    override fun toString(): String = "ItemDropEntry($item, $percentage%, ${quantityRange ?: quantity})"
}
