// Stand-in for Minecraft: the advancements the server has sent to this client, with the player's progress on each.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class ClientAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    /** Records the player's progress on an advancement (as the server's update does). */
    public synchronized void update(AdvancementHolder advancement, AdvancementProgress value) { progress.put(advancement, value); }
}
