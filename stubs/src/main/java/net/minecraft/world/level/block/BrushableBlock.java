// Stand-in for Minecraft: a block that can be brushed for loot (suspicious sand and gravel).
package net.minecraft.world.level.block;

public class BrushableBlock extends Block {
    public BrushableBlock() {}
}
