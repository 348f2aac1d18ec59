// Stand-in for Cobblemon: a drop-table entry whose item is used for evolving ("variant": "evolution_item").
package com.cobblemon.mod.common.api.drop

import net.minecraft.core.component.DataComponentPatch
import net.minecraft.resources.ResourceLocation

class EvolutionItemDropEntry(
    item: ResourceLocation,
    percentage: Float = 100f,
    quantity: Int = 1,
    quantityRange: IntRange? = null,
    components: DataComponentPatch? = null
) : ItemDropEntry(item, percentage, quantity, quantityRange, components)
