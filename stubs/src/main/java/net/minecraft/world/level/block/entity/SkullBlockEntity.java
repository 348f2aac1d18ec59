// Stand-in for Minecraft: player heads; here only their profile lookup, which finds nothing (no lookup leaves the machine).
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class SkullBlockEntity {
    private SkullBlockEntity() {}

    /** Looks up a player's profile by name: none is known offline, so the result is empty. */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(String name) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
