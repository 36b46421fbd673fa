// Stand-in for the host's net.minecraft.world.entity.projectile.AbstractArrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean inGround;
    public Pickup pickup = Pickup.DISALLOWED;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    public void m_36781_(double damage) { baseDamage = damage; }

    /** Stuck in a block, it no longer moves or hits. */
    @Override
    public void tick() {
        if (inGround) baseTick(); else super.tick();
    }

    /** Hurts by its speed times the base damage (rounded up), then its effects and it is gone; a target it can't hurt turns it back. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity(), owner = getOwner();
        int damage = Mth.ceil(Math.min(m_20184_().length() * baseDamage, Integer.MAX_VALUE));
        if (target.hurt(damageSources().arrow(this, owner == null ? this : owner), damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            discard();
        } else {
            m_20256_(m_20184_().scale(-0.1));
            m_146922_(m_146908_() + 180.0F);
        }
    }

    /** It goes as far as the block's face and sticks there. */
    @Override
    protected void onHitBlock(BlockHitResult hit) {
        m_20256_(hit.getLocation().subtract(m_20182_()));
        inGround = true;
    }

    protected void doPostHurtEffects(LivingEntity target) { }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
