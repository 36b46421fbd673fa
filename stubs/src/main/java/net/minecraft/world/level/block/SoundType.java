// Stand-in for the host's net.minecraft.world.level.block.SoundType.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType f_56743_ = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType METAL = f_56743_;
    public static final SoundType f_154654_ = new SoundType("amethyst", 1.0F, 1.0F);
    public static final SoundType AMETHYST = f_154654_;
    public static final SoundType f_154677_ = new SoundType("deepslate", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = f_154677_;

    private final String name;
    public final float volume;
    public final float pitch;

    /**
     * Holds only a name, volume and pitch; the game's sound type also carries its break, step,
     * place, hit and fall sound events.
     */
    public SoundType(String name, float volume, float pitch) { this.name = name; this.volume = volume; this.pitch = pitch; }

    public float getPitch() { return pitch; }
    @Override public String toString() { return "SoundType{" + name + "}"; }
}
