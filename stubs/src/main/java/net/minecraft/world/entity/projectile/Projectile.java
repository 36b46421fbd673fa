// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;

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

    /** Moves by its motion; on the way it hits the first solid block or entity (posting ProjectileImpactEvent, which can cancel the hit). */
    @Override
    public void tick() {
        super.tick();
        if (!leftOwner) leftOwner = cachedOwner == null || !cachedOwner.getBoundingBox().intersects(getBoundingBox().expandTowards(m_20184_()).inflate(1.0));
        HitResult hit = hitOnPath();
        if (hit.getType() != HitResult.Type.MISS && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) onHit(hit);
        if (!isRemoved()) m_6034_(m_20185_() + m_20184_().x, m_20186_() + m_20184_().y, m_20189_() + m_20184_().z);
    }

    /** The first solid block or hittable entity (its box grown by 0.3, entered from outside) on the way from here along the motion; a miss when none. */
    private HitResult hitOnPath() {
        Vec3 from = m_20182_(), to = from.add(m_20184_());
        HitResult hit = m_9236_().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        double nearest = Double.MAX_VALUE;
        for (Entity e : m_9236_().m_6249_(this, getBoundingBox().expandTowards(m_20184_()).inflate(1.0), this::canHitEntity)) {
            AABB box = e.getBoundingBox().inflate(0.3);
            Optional<Vec3> at = box.contains(from) ? Optional.empty() : box.clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < nearest) {
                nearest = from.distanceToSqr(at.get());
                hit = new EntityHitResult(e, at.get());
            }
        }
        return hit;
    }

    /** Living, pickable, no spectator, and not the owner until the projectile has left it. */
    protected boolean canHitEntity(Entity target) {
        return !target.isSpectator() && target.isAlive() && target.isPickable() && (leftOwner || target != cachedOwner);
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) onHitEntity(e);
        else if (hit instanceof BlockHitResult b) onHitBlock(b);
    }

    protected void onHitEntity(EntityHitResult hit) { }

    protected void onHitBlock(BlockHitResult hit) { }
}
