// Stand-in for the host's net.minecraftforge.registries.ForgeRegistry.
package net.minecraftforge.registries;

import java.util.*;
import net.minecraft.resources.ResourceLocation;

/** Names to values and back, in registration order. Names are compared by their "namespace:path" text. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<String, ResourceLocation> keys = new LinkedHashMap<>();
    private final Map<String, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> reverse = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name) { this.name = name; }

    /**
     * A name without a colon always gets the "minecraft" namespace in this stub, whereas Forge
     * uses the namespace of the mod that is loading.
     */
    @Override
    public void register(String key, V value) { register(new ResourceLocation(key.contains(":") ? key : "minecraft:" + key), value); }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        String k = key.toString();
        if (values.containsKey(k)) throw new IllegalStateException("Duplicate registration " + k + " in " + name);
        keys.put(k, key);
        values.put(k, value);
        // Registering one value under a second name silently repoints getKey here, whereas Forge
        // throws.
        reverse.put(value, key);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) { return key != null && values.containsKey(key.toString()); }

    @Override
    public synchronized boolean containsValue(V value) { return reverse.containsKey(value); }

    @Override
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    @Override
    public synchronized V getValue(ResourceLocation key) { return key == null ? null : values.get(key.toString()); }

    @Override
    public synchronized ResourceLocation getKey(V value) { return reverse.get(value); }

    @Override
    public synchronized Collection<V> getValues() { return new ArrayList<>(values.values()); }

    @Override
    public synchronized Set<Map.Entry<ResourceLocation, V>> getEntries() {
        Set<Map.Entry<ResourceLocation, V>> out = new LinkedHashSet<>();
        for (Map.Entry<String, V> e : values.entrySet()) out.add(new AbstractMap.SimpleImmutableEntry<>(keys.get(e.getKey()), e.getValue()));
        return out;
    }

    @Override
    public Iterator<V> iterator() { return getValues().iterator(); }

    @Override
    public String toString() { return "Registry[" + name + "]"; }
}
