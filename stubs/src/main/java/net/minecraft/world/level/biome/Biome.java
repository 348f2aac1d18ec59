// Stand-in for Minecraft: a biome (its id and tags live on its registry holder).
package net.minecraft.world.level.biome;

public class Biome {
    public Biome() {}
}
