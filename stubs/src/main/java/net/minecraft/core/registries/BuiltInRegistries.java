// Stand-in for Minecraft: the game's fixed registries; items and blocks unknown to them are made on first lookup.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    /** Items: the Items constants, plus an item made for any other id looked up. */
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, AIR, id -> new Item(new Item.Properties()), Items::bootstrap);

    /** Blocks: the Blocks constants, plus a block made for any other id looked up ("suspicious_*" ones are brushable). */
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, AIR, Blocks::forId, Blocks::bootstrap);

    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null, SoundEvent::createVariableRangeEvent, null);

    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.PARTICLE_TYPE);
}
