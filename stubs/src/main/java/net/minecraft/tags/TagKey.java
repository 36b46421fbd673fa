// Stand-in for the host's net.minecraft.tags.TagKey.
package net.minecraft.tags;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named tag of a registry; its members are the values bound to it (the tag files of the host). */
public class TagKey<T> {
    private static final Map<String, TagKey<?>> INTERNED = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    /**
     * Members live on the key itself, filled by bind; the game's TagKey holds none, and tag
     * contents are kept on the registry's holders.
     */
    private final Set<Object> members = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { this.registry = registry; this.location = location; }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) INTERNED.computeIfAbsent(registry.location() + "#" + location, k -> new TagKey<>(registry, location));
    }

    public ResourceKey<? extends Registry<T>> registry() { return registry; }
    public ResourceLocation location() { return location; }

    @SafeVarargs
    public final TagKey<T> bind(T... values) { members.addAll(java.util.Arrays.asList(values)); return this; }
    public boolean contains(Object value) { return members.contains(value); }

    @Override public boolean equals(Object o) { return this == o || (o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location)); }
    @Override public int hashCode() { return Objects.hash(registry, location); }
    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
