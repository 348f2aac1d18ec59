// Stand-in for Minecraft: changes to an item stack's data components (here a plain key/value map).
package net.minecraft.core.component;

import java.util.Map;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<String, Object> changes;

    public DataComponentPatch(Map<String, Object> changes) { this.changes = Map.copyOf(changes); }

    public Map<String, Object> changes() { return changes; }

    public boolean isEmpty() { return changes.isEmpty(); }

    public int size() { return changes.size(); }

    @Override
    public String toString() { return changes.toString(); }
}
