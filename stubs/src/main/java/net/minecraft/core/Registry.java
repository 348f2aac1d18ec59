// Stand-in for Minecraft: a registry of entries by id, with holders, tags and reverse lookup.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new java.util.IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final ResourceLocation defaultId;
    private final Function<ResourceLocation, T> onDemand;
    private final Runnable bootstrap;
    private volatile boolean bootstrapped;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null, null, null); }

    /**
     * @param defaultId the id whose entry {@link #get} returns for an id it doesn't know (when no onDemand factory)
     * @param onDemand  makes and registers an entry for an unknown id looked up by get/getOptional/getHolder
     * @param bootstrap run once before the first lookup (registers the built-in entries)
     */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, Function<ResourceLocation, T> onDemand, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.onDemand = onDemand;
        this.bootstrap = bootstrap;
    }

    private void ensureBootstrapped() {
        if (!bootstrapped && bootstrap != null) {
            bootstrapped = true;
            bootstrap.run();
        }
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Registers value under id (the first registration of an id wins) and returns its holder. */
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> existing = byId.get(id);
        if (existing != null) return existing;
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.putIfAbsent(value, ref);
        return ref;
    }

    /** Binds the entry of id to the tag (the host's way to give biomes and items their tags). */
    public void bindTag(TagKey<T> tag, ResourceLocation id) {
        Holder.Reference<T> ref = lookup(id);
        if (ref == null) throw new IllegalArgumentException("Unknown id " + id + " in " + key.location());
        ref.addTag(tag);
        synchronized (this) { tags.computeIfAbsent(tag, HolderSet.Named::new).add(ref); }
    }

    private Holder.Reference<T> lookup(ResourceLocation id) {
        ensureBootstrapped();
        if (id == null) return null;
        synchronized (this) {
            Holder.Reference<T> ref = byId.get(id);
            if (ref == null && onDemand != null) ref = register(id, onDemand.apply(id));
            return ref;
        }
    }

    public boolean containsKey(ResourceLocation id) {
        ensureBootstrapped();
        synchronized (this) { return byId.containsKey(id); }
    }

    /** The entry of id; for an unknown id the default entry (or null when the registry has none). */
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = lookup(id);
        if (ref == null && defaultId != null) ref = lookup(defaultId);
        return ref == null ? null : ref.value();
    }

    public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> ref = lookup(id);
        return ref == null ? Optional.empty() : Optional.ofNullable(ref.value());
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return key == null ? Optional.empty() : Optional.ofNullable(lookup(key.location()));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(lookup(id)); }

    /** The id of value; for an unregistered value the default id (or null when the registry has none). */
    public ResourceLocation getKey(T value) {
        ensureBootstrapped();
        synchronized (this) {
            Holder.Reference<T> ref = byValue.get(value);
            return ref == null ? defaultId : ref.key().location();
        }
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ensureBootstrapped();
        synchronized (this) {
            Holder.Reference<T> ref = byValue.get(value);
            return ref == null ? Optional.empty() : Optional.of(ref.key());
        }
    }

    public Holder<T> wrapAsHolder(T value) {
        ensureBootstrapped();
        synchronized (this) {
            Holder.Reference<T> ref = byValue.get(value);
            return ref != null ? ref : Holder.direct(value);
        }
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        ensureBootstrapped();
        synchronized (this) {
            return Optional.ofNullable(tags.get(tag));
        }
    }

    public Stream<Holder.Reference<T>> holders() {
        ensureBootstrapped();
        synchronized (this) {
            return java.util.List.copyOf(byId.values()).stream();
        }
    }

    public Set<ResourceLocation> keySet() {
        ensureBootstrapped();
        synchronized (this) {
            return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
        }
    }

    public Stream<TagKey<T>> getTagNames() {
        ensureBootstrapped();
        synchronized (this) {
            return java.util.List.copyOf(tags.keySet()).stream();
        }
    }

    public int size() {
        ensureBootstrapped();
        synchronized (this) {
            return byId.size();
        }
    }

    public Stream<T> stream() { return holders().map(Holder.Reference::value); }

    @Override
    public java.util.Iterator<T> iterator() { return stream().iterator(); }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
