// Stand-in for the host's net.minecraft.world.entity.projectile.LargeFireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class LargeFireball extends Fireball {
    public int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, LivingEntity shooter, double dx, double dy, double dz, int explosionPower) {
        super(EntityType.f_20463_, shooter, dx, dy, dz, level);
        this.explosionPower = explosionPower;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) { hit.getEntity().hurt(damageSources().fireball(this, getOwner()), 6.0F); }

    /** Explodes where it hit (with fire when mobs may grief) and is gone. */
    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (m_9236_().isClientSide()) return;
        // Reads the game rule directly; Forge posts a mob griefing event for the owner here, which
        // handlers can override.
        boolean griefing = m_9236_().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        m_9236_().explode(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, griefing, Level.ExplosionInteraction.MOB);
        discard();
    }
}
