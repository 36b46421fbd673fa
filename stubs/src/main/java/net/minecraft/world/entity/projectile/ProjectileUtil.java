// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ProjectileUtil {
    /** An arrow shot by the mob from the stack; damage grows with the pull power as the host's does. */
    public static AbstractArrow m_37300_(LivingEntity shooter, ItemStack stack, float power) {
        Arrow arrow = new Arrow(shooter.m_9236_(), shooter);
        arrow.m_36878_(stack);
        arrow.m_36781_(power * 2.0 + shooter.m_217043_().triangle(0.0, 0.1) + 0.5);
        return arrow;
    }
}
