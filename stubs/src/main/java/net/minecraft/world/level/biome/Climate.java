// Stand-in for Minecraft: climate sampling for biome placement (the sampler passed to a biome source).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** Samples the climate at a quart position; here it only travels to the biome source. */
    public static class Sampler {
        public Sampler() {}
    }
}
