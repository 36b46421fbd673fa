// Stand-in for the host's net.minecraft.world.Clearable.
package net.minecraft.world;

public interface Clearable {
    default void m_6211_() { clearContent(); }
    default void clearContent() { }
}
