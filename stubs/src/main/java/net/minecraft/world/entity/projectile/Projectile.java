// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.m_20148_();
    }
    public void setOwner(Entity owner) { m_5602_(owner); }
    public Entity m_19749_() { return cachedOwner; }
    public Entity getOwner() { return m_19749_(); }

    /** Aims along (x, y, z) at the given speed, spread by inaccuracy, and faces the motion. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        dir = dir.add(random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy));
        Vec3 motion = dir.scale(velocity);
        m_20256_(motion);
        double horizontal = motion.horizontalDistance();
        m_146922_((float) (Math.atan2(motion.x, motion.z) * (180.0 / Math.PI)));
        m_146926_((float) (Math.atan2(motion.y, horizontal) * (180.0 / Math.PI)));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    @Override
    public void tick() {
        super.tick();
        m_6034_(m_20185_() + m_20184_().x, m_20186_() + m_20184_().y, m_20189_() + m_20184_().z);
    }
}
