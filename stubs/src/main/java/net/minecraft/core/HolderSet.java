// Stand-in for Minecraft: a set of registry entries, either listed directly or named by a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    Holder<T> get(int index);

    Stream<Holder<T>> stream();

    /** The tag this set stands for, if it is a named set. */
    Optional<TagKey<T>> unwrapKey();

    default boolean contains(Holder<T> holder) { return stream().anyMatch(holder::equals); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    class ListBacked<T> implements HolderSet<T> {
        protected final List<Holder<T>> contents;

        ListBacked(List<Holder<T>> contents) { this.contents = contents; }

        @Override public int size() { return contents.size(); }
        @Override public Holder<T> get(int index) { return contents.get(index); }
        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    }

    final class Direct<T> extends ListBacked<T> {
        Direct(List<Holder<T>> contents) { super(List.copyOf(contents)); }
    }

    /** The entries of one tag of a registry; grows as entries are bound to the tag. */
    final class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;

        public Named(TagKey<T> key) {
            super(new java.util.concurrent.CopyOnWriteArrayList<>());
            this.key = key;
        }

        public TagKey<T> key() { return key; }

        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        void add(Holder<T> holder) { if (!contents.contains(holder)) contents.add(holder); }
    }
}
