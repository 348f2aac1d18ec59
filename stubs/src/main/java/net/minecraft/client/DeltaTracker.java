// Stand-in for Minecraft: the fraction of a tick elapsed at the time of a frame.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = ignored -> 0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
