// Stand-in for Minecraft: the key of one synced value of an entity, with the value it starts with.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, T defaultValue) {}
