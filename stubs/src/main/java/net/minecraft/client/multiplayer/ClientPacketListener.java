// Stand-in for Minecraft: the client's connection to the server: the tab list, the scoreboard, advancements and the world's dimensions.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientPacketListener {
    private final Map<String, PlayerInfo> playersByName = new ConcurrentHashMap<>();
    private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();
    private final Scoreboard scoreboard;
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientPacketListener(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    /** The tab-list entry of an online player, or null. */
    public PlayerInfo getPlayerInfo(String name) { return playersByName.get(name); }

    public Collection<PlayerInfo> getOnlinePlayers() { return List.copyOf(playersByName.values()); }

    /** Puts a player in the tab list with the skin the game knows for them. */
    public PlayerInfo addPlayer(GameProfile profile) {
        PlayerInfo info = new PlayerInfo(profile, Minecraft.getInstance().getSkinManager().getInsecureSkin(profile));
        playersByName.put(profile.getName(), info);
        return info;
    }

    public Scoreboard scoreboard() { return scoreboard; }

    public ClientAdvancements getAdvancements() { return advancements; }

    /** The dimensions the server has told the client about. */
    public Set<ResourceKey<Level>> levels() { return Set.copyOf(levels); }

    public void addLevel(ResourceKey<Level> dimension) { levels.add(dimension); }
}
