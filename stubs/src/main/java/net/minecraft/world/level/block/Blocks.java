// Stand-in for Minecraft: the vanilla blocks a chunk of the example holds, and the maker of blocks for other ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new BrushableBlock());
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new BrushableBlock());

    /** Registers the constants (the block registry runs this before its first lookup). */
    public static void bootstrap() {}

    /** The block made for an id the registry doesn't know yet: brushable for "suspicious_*" paths. */
    public static Block forId(ResourceLocation id) {
        return id.getPath().startsWith("suspicious_") ? new BrushableBlock() : new Block();
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(path), block).value();
    }
}
