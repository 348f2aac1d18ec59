// Stand-in for Minecraft: conversion between block coordinates and biome quarter (4-block) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }

    public static int toBlock(int quart) { return quart << 2; }

    public static int fromSection(int section) { return section << 2; }
}
