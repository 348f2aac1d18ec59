// Stand-in for Minecraft: the registries of a world (biomes, structures, dimensions) with the built-in ones behind them.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    public RegistryAccess() {
        add(BuiltInRegistries.ITEM);
        add(BuiltInRegistries.BLOCK);
        add(BuiltInRegistries.SOUND_EVENT);
        add(BuiltInRegistries.PARTICLE_TYPE);
    }

    private void add(Registry<?> registry) { registries.put(registry.key(), registry); }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries.get(key));
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** The registry of key, made empty on first use (the host fills world registries such as biomes through it). */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> getOrCreate(ResourceKey<? extends Registry<E>> key) {
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>(key));
    }
}
