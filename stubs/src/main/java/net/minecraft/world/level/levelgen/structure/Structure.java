// Stand-in for Minecraft: a structure type (its id lives in the structure registry).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
    public Structure() {}
}
