// Stand-in for the host's net.minecraft.world.entity.projectile.SpectralArrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Hits give no glowing effect, unlike the game's spectral arrow.
 */
public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    public SpectralArrow(Level level, LivingEntity shooter) {
        super(EntityType.SPECTRAL_ARROW, shooter, level);
    }

    public SpectralArrow(Level level, double x, double y, double z) {
        super(EntityType.SPECTRAL_ARROW, x, y, z, level);
    }
}
