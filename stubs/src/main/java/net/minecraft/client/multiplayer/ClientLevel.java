// Stand-in for Minecraft: the level the client shows (a client-side Level).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, Scoreboard scoreboard) {
        super(dimension, registryAccess, true, scoreboard);
    }
}
