// Stand-in for Minecraft: the game options the mod reads (hidden HUD) and the registered key mappings.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;

    /** Every registered key mapping. */
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
}
