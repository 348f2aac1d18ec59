// Stand-in for Minecraft: a chunk's common view (position, sections, structure starts, block entities).
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private final int minSection;
    private final LevelChunkSection[] sections;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    protected ChunkAccess(ChunkPos chunkPos, int minBuildHeight, int height) {
        this.chunkPos = chunkPos;
        this.minSection = minBuildHeight >> 4;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }

    public int getSectionsCount() { return sections.length; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public LevelChunkSection[] getSections() { return sections; }

    public int getMinSection() { return minSection; }

    public int getSectionYFromSectionIndex(int index) { return index + minSection; }

    public int getSectionIndex(int blockY) { return (blockY >> 4) - minSection; }

    public BlockState getBlockState(BlockPos pos) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Sets the state at a world position inside this chunk (outside the height range it is ignored). */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        return sections[i].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }

    /** The highest non-air block's y + 1 in a column (local x/z), or null when the column is all air. */
    public Integer getTopFilledY(int localX, int localZ) {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                if (!sections[i].getBlockState(localX, y, localZ).isAir()) return ((i + minSection) << 4) + y + 1;
            }
        }
        return null;
    }

    public Map<Structure, StructureStart> getAllStarts() { return Collections.unmodifiableMap(starts); }

    public StructureStart getStartForStructure(Structure structure) { return starts.get(structure); }

    public void setStartForStructure(Structure structure, StructureStart start) { starts.put(structure, start); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * Stored under its position with no check against the block there, replacing any earlier
     * entry. Minecraft's level chunk ignores a block entity whose block does not carry one.
     */
    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }
}
