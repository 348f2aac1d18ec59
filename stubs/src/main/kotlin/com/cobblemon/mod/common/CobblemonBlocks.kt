// Stand-in for Cobblemon: the Cobblemon blocks the mod names, registered in the block registry (with their items).
package com.cobblemon.mod.common

import com.cobblemon.mod.common.block.PastureBlock
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item

object CobblemonBlocks {
    private fun <T : net.minecraft.world.level.block.Block> register(path: String, block: T): T {
        val id = ResourceLocation.fromNamespaceAndPath(Cobblemon.MODID, path)
        BuiltInRegistries.BLOCK.register(id, block)
        // The block's item, which ItemStack(block) stands for.
        BuiltInRegistries.ITEM.register(id, Item(Item.Properties()))
        return block
    }

    @JvmField
    val PASTURE: PastureBlock = register("pasture", PastureBlock())
}
