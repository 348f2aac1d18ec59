// Stand-in for Minecraft: the skins of known profiles, else the default skin of their UUID.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class SkinManager {
    private final Map<UUID, PlayerSkin> skins = new ConcurrentHashMap<>();

    public PlayerSkin getInsecureSkin(GameProfile profile) {
        PlayerSkin skin = skins.get(profile.getId());
        return skin != null ? skin : DefaultPlayerSkin.get(profile.getId());
    }

    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(getInsecureSkin(profile));
    }

    /** Gives a profile its own skin. */
    public void setSkin(UUID id, PlayerSkin skin) { skins.put(id, skin); }
}
