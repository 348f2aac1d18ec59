// Stand-in for Minecraft: an entity's synced values, read and set by accessor.
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SynchedEntityData {
    private final Map<Integer, Object> values = new ConcurrentHashMap<>();

    /** The value set for the accessor, else its default. */
    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        Object v = values.get(key.id());
        return v != null ? (T) v : key.defaultValue();
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (value == null) values.remove(key.id()); else values.put(key.id(), value);
    }
}
