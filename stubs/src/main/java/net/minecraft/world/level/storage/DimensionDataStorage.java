// Stand-in for the host's net.minecraft.world.level.storage.DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data of one level by file name; save() keeps each dirty one's tag, as the files on disk would. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> files = new HashMap<>();

    public DimensionDataStorage() { }

    /**
     * Loads from the files map that save() fills, never from disk as the game does, so a name with
     * no tag there gets create's fresh value.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag file = files.get(name);
            data = file != null ? load.apply(file) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) { return m_164861_(load, create, name); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && files.containsKey(name)) { data = load.apply(files.get(name)); cache.put(name, data); }
        return (T) data;
    }
    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its stored tag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) { files.put(name, data.m_7176_(new CompoundTag())); data.setDirty(false); }
        });
    }

    public Map<String, CompoundTag> files() { return files; }
}
