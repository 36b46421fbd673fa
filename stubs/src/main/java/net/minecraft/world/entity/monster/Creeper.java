// Stand-in for the host's net.minecraft.world.entity.monster.Creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    private int swellDir = -1;
    private int swell;
    private int maxSwell = 30;

    public int getSwellDir() { return swellDir; }
    public void m_32283_(int dir) { swellDir = dir; }
    public void setSwellDir(int dir) { m_32283_(dir); }

    /** Grows or shrinks the fuse by the swell direction (no explosion is simulated). */
    @Override
    public void tick() {
        swell = Math.max(0, Math.min(maxSwell, swell + swellDir));
        super.tick();
    }
}
