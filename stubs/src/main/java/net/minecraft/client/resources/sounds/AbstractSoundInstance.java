// Stand-in for the host's net.minecraft.client.resources.sounds.AbstractSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected float f_119573_ = 1F;
    protected float f_119574_ = 1F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;
    protected RandomSource random;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override public SoundEvent getSoundEvent() { return sound; }

    @Override public SoundSource getSource() { return source; }

    /**
     * Returns the field as is, whereas the game multiplies it by a volume sampled from the chosen
     * sound; getPitch does likewise.
     */
    @Override public float getVolume() { return f_119573_; }

    @Override public float getPitch() { return f_119574_; }

    @Override public boolean isLooping() { return f_119578_; }

    @Override public int getDelay() { return f_119579_; }

    @Override public double getX() { return x; }

    @Override public double getY() { return y; }

    @Override public double getZ() { return z; }
}
