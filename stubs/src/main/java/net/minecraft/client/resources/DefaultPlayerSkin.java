// Stand-in for Minecraft: the built-in skins, one picked from a player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    /** Same UUID, same skin: one of the nine characters, slim or wide. */
    public static PlayerSkin get(UUID uuid) {
        int i = Math.floorMod(uuid.hashCode(), NAMES.length * 2);
        PlayerSkin.Model model = i < NAMES.length ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        String dir = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + dir + "/" + NAMES[i % NAMES.length] + ".png"), model);
    }
}
