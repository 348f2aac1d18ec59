// Stand-in for Minecraft: the integrated (single-player) server: world folder, world data, levels, players and data packs.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    /** The data-pack resources loaded by the server. */
    public record ReloadableResources(ResourceManager resourceManager) {}

    private final Path worldPath;
    private final WorldData worldData;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ResourceManager resourceManager = new ResourceManager("data");
    private final ReloadableResources serverResources = new ReloadableResources(resourceManager);

    public MinecraftServer(Path worldPath, WorldData worldData, RegistryAccess registryAccess) {
        this.worldPath = worldPath;
        this.worldData = worldData;
        this.registryAccess = registryAccess;
    }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public WorldData getWorldData() { return worldData; }

    /**
     * Gives null for a dimension not yet passed to createLevel, whereas Minecraft makes every
     * dimension's level when the server starts.
     */
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** The server level of a dimension, made on first use. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(this, d, registryAccess));
    }

    public PlayerList getPlayerList() { return playerList; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public ReloadableResources getServerResources() { return serverResources; }
}
