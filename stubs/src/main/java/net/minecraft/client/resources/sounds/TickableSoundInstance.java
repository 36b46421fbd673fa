// Stand-in for the host's net.minecraft.client.resources.sounds.TickableSoundInstance.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();

    void m_7788_();

    default boolean isStopped() { return m_7801_(); }

    default void tick() { m_7788_(); }
}
