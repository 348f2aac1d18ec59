// Stand-in for Jade: the looked-at entity with the server data written for it (an empty tag when there is none).
package snownee.jade.api;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class EntityAccessor {
    private final Entity entity;
    private final CompoundTag serverData;

    public EntityAccessor(Entity entity, CompoundTag serverData) {
        this.entity = Objects.requireNonNull(entity, "entity");
        this.serverData = Objects.requireNonNull(serverData, "serverData");
    }

    public Entity getEntity() {
        return entity;
    }

    public CompoundTag getServerData() {
        return serverData;
    }
}
