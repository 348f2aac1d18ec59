// Stand-in for JourneyMap: builds map polygons from chunks (one square per chunk, corners on chunk edges at height y).
package journeymap.api.v2.client.util;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.MapPolygonWithHoles;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PolygonHelper {
    private PolygonHelper() {}

    /** The square covering chunk (chunkX, chunkZ), its corners at block height y. */
    public static MapPolygon createChunkPolygon(int chunkX, int y, int chunkZ) {
        int x0 = chunkX * 16;
        int z0 = chunkZ * 16;
        return new MapPolygon(List.of(
                new BlockPos(x0, y, z0),
                new BlockPos(x0, y, z0 + 16),
                new BlockPos(x0 + 16, y, z0 + 16),
                new BlockPos(x0 + 16, y, z0)));
    }

    /** Covers the chunks with one hole-less square each. */
    public static List<MapPolygonWithHoles> createChunksPolygon(Collection<ChunkPos> chunks, int y) {
        List<MapPolygonWithHoles> result = new ArrayList<>(chunks.size());
        for (ChunkPos chunk : chunks) {
            result.add(new MapPolygonWithHoles(createChunkPolygon(chunk.x, y, chunk.z), null));
        }
        return result;
    }
}
