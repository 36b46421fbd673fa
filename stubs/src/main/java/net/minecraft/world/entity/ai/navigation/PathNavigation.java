// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** No pathfinding: a move request aims the mob's move control straight at the target. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean inProgress;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        mob.m_21566_().m_6849_(x, y, z, speed);
        inProgress = true;
        return true;
    }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed); }
    public void m_26573_() { inProgress = false; }
    public void stop() { m_26573_(); }
    public void tick() {}
}
