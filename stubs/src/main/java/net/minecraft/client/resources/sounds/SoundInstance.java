// Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    SoundEvent getSoundEvent();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    boolean isLooping();

    int getDelay();

    /** Whether the engine may start this sound while its volume is 0. */
    default boolean m_7767_() { return false; }

    double getX();

    double getY();

    double getZ();

    enum Attenuation { NONE, LINEAR }
}
