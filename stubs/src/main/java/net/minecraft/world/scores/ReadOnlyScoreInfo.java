// Stand-in for Minecraft: a score as read: its value and whether it is hidden.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();

    boolean isLocked();
}
