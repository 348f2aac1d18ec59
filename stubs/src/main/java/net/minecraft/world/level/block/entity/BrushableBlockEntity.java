// Stand-in for Minecraft: the block entity of a brushable block (suspicious sand/gravel).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BrushableBlockEntity extends BlockEntity {
    public BrushableBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
