// Stand-in for the host's net.minecraft.world.entity.projectile.SmallFireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SmallFireball extends Fireball {

    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity shooter, double dx, double dy, double dz) {
        super(EntityType.SMALL_FIREBALL, shooter, dx, dy, dz, level);
    }

    public SmallFireball(Level level, double x, double y, double z, double dx, double dy, double dz) {
        super(EntityType.SMALL_FIREBALL, x, y, z, dx, dy, dz, level);
    }

    /** Sets the target alight for 5 seconds and hurts it by 5. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        hit.getEntity().setSecondsOnFire(5);
        hit.getEntity().hurt(damageSources().fireball(this, getOwner()), 5.0F);
    }

    @Override
    protected void onHit(HitResult hit) {
        // Hitting a block lights no fire here, unlike the game's, which may place fire there.
        super.onHit(hit);
        if (!m_9236_().isClientSide()) discard();
    }
}
