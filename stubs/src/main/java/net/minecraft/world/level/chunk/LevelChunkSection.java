// Stand-in for Minecraft: a 16x16x16 cube of block states within a chunk, with its 4x4x4 biome cells.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[16 * 16 * 16];
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[4 * 4 * 4];
    private int nonAir;

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    /** The state at local x/y/z (0..15); air where nothing was set. */
    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states[index(x, y, z)];
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = getBlockState(x, y, z);
        if (!old.isAir()) nonAir--;
        states[i] = state;
        if (state != null && !state.isAir()) nonAir++;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** The biome of the 4x4x4 cell at local quart x/y/z (0..3), or null where none was set. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes[(y << 4) | (z << 2) | x]; }

    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) { biomes[(y << 4) | (z << 2) | x] = biome; }

    /** Sets every biome cell of the section. */
    public void fillBiomes(Holder<Biome> biome) { java.util.Arrays.fill(biomes, biome); }
}
