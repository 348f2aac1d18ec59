// Stand-in for Minecraft: the players on the integrated server, by UUID.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public ServerPlayer getPlayer(UUID id) { return players.get(id); }

    /**
     * A snapshot; Minecraft returns its live list in join order.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players.values()); }

    public void addPlayer(ServerPlayer player) { players.put(player.getUUID(), player); }
}
