// Stand-in for Minecraft: a thing in a level with an id, UUID, position, box, flags and riders.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private float bbWidth = 0.6f, bbHeight = 1.8f;
    private boolean removed;
    private boolean glowingTag;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private final SynchedEntityData entityData = new SynchedEntityData();

    public Entity() {}

    public Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    // --- position ---

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockY() { return Mth.floor(y); }
    public int getBlockZ() { return Mth.floor(z); }
    /**
     * Always 0.85 of the box height, where Minecraft lets each entity type set its own: a standing
     * player's eye is at 1.62 there, but 1.53 here with the default box.
     */
    public double getEyeY() { return y + bbHeight * 0.85; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getBbWidth() { return bbWidth; }
    public float getBbHeight() { return bbHeight; }

    public void setSize(float width, float height) {
        this.bbWidth = width;
        this.bbHeight = height;
    }

    public AABB getBoundingBox() { return new AABB(x - bbWidth / 2, y, z - bbWidth / 2, x + bbWidth / 2, y + bbHeight, z + bbWidth / 2); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // --- state ---

    public boolean isRemoved() { return removed; }

    public boolean isAlive() { return !removed; }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public boolean hasGlowingTag() { return glowingTag; }

    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }

    /**
     * Only the tag counts here, while Minecraft on the client reads the synced glowing flag, which
     * the glowing effect can also set.
     */
    public boolean isCurrentlyGlowing() { return glowingTag; }

    public SynchedEntityData getEntityData() { return entityData; }

    public Set<String> getTags() { return tags; }

    /**
     * Any number of tags is accepted, unlike Minecraft, which refuses new ones once an entity has
     * 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }

    // --- names ---

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    /** The custom name if set, else the entity type's name. */
    public Component getName() { return customName != null ? customName : getTypeName(); }

    /**
     * The runtime class name is used where Minecraft uses the entity type's translated name.
     */
    protected Component getTypeName() { return Component.literal(getClass().getSimpleName()); }

    public Component getDisplayName() { return getName(); }

    // --- riding ---

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean startRiding(Entity other) {
        if (other == this || vehicle != null) return false;
        vehicle = other;
        other.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
