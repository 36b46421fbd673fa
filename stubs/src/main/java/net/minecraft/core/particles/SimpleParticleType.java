// Stand-in for the host's net.minecraft.core.particles.SimpleParticleType.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /** Registry name ("minecraft:flame") for vanilla types; null for the mod's own until registered. */
    public String name;

    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    SimpleParticleType(String name) { super(false); this.name = "minecraft:" + name; }

    @Override public SimpleParticleType getType() { return this; }
    @Override public String toString() { return name == null ? super.toString() : name; }
}
