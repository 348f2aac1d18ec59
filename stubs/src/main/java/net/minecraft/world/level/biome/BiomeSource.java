// Stand-in for Minecraft: where a world generator's biomes come from: a settable chunk-to-biome map with a default.
package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

public class BiomeSource {
    private final Map<ChunkPos, Holder<Biome>> byChunk = new ConcurrentHashMap<>();
    private volatile Holder<Biome> defaultBiome;

    public BiomeSource(Holder<Biome> defaultBiome) { this.defaultBiome = defaultBiome; }

    public void setBiome(ChunkPos pos, Holder<Biome> biome) { byChunk.put(pos, biome); }

    public void setDefaultBiome(Holder<Biome> biome) { this.defaultBiome = biome; }

    /** The biome at a quart (4-block) position: the one set for its chunk, else the default. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        Holder<Biome> b = byChunk.get(new ChunkPos(quartX >> 2, quartZ >> 2));
        return b != null ? b : defaultBiome;
    }
}
