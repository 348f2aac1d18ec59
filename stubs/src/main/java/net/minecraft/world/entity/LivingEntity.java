// Stand-in for Minecraft: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20f;
    /**
     * Every living entity here starts with a maximum health of 20, whatever its kind, while
     * Minecraft reads the maximum from the entity's max-health attribute.
     */
    private float maxHealth = 20f;

    public LivingEntity() {}

    public LivingEntity(Level level) { super(level); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, maxHealth)); }

    public float getMaxHealth() { return maxHealth; }

    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0f; }
}
