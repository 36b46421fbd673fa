// Stand-in for the host's net.minecraft.world.level.saveddata.SavedData.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/**
 * Unlike the game's class, there is no save(File) here; DimensionDataStorage keeps each saved tag
 * in memory.
 */
public abstract class SavedData {
    private boolean dirty;

    public SavedData() { }

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public CompoundTag save(CompoundTag tag) { return m_7176_(tag); }
    public void m_77762_() { setDirty(true); }
    public void setDirty() { m_77762_(); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
