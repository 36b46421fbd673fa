// Stand-in for the host's net.minecraft.world.entity.projectile.Arrow.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private ItemStack effectSource = ItemStack.EMPTY;
    private int color = -1;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z) {
        super(EntityType.f_20548_, x, y, z, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.f_20548_, shooter, level);
    }

    public void m_36870_(MobEffectInstance effect) { effects.add(effect); }
    public void addEffect(MobEffectInstance effect) { m_36870_(effect); }
    public List<MobEffectInstance> getEffects() { return effects; }
    /** Remembers the stack the effects come from (potion contents are not modelled). */
    public void m_36878_(ItemStack stack) {
        effectSource = stack.copy();
        // Without CustomPotionColor the game computes the colour from the potion's effects; here
        // it stays -1.
        color = stack.hasTag() && stack.m_41783_().m_128441_("CustomPotionColor") ? stack.m_41783_().m_128451_("CustomPotionColor") : -1;
    }
    public int getColor() { return color; }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        for (MobEffectInstance effect : effects) target.addEffect(new MobEffectInstance(effect), m_19749_());
    }
}
