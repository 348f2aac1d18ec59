// Stand-in for Minecraft: one generated structure in a chunk: its structure, chunk and bounding box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final BoundingBox boundingBox;

    /** A start with no pieces (boundingBox null) is not valid. */
    public StructureStart(Structure structure, ChunkPos chunkPos, BoundingBox boundingBox) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.boundingBox = boundingBox;
    }

    public Structure getStructure() { return structure; }

    public ChunkPos getChunkPos() { return chunkPos; }

    public boolean isValid() { return boundingBox != null; }

    public BoundingBox getBoundingBox() {
        if (boundingBox == null) throw new IllegalStateException("Invalid structure start has no bounding box");
        return boundingBox;
    }
}
