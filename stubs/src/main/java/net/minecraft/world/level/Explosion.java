// Stand-in for the host's net.minecraft.world.level.Explosion.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Recorded by the level, not simulated: no blocks break and no entity is hurt. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 position;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level; this.source = source; this.position = new Vec3(x, y, z); this.radius = radius; this.fire = fire; this.interaction = interaction;
    }

    public Level getLevel() { return level; }
    public Vec3 getPosition() { return position; }
}
