// Stand-in for Minecraft: anything with double x/y/z coordinates.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
