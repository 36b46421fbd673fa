// Stand-in for the host's net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

/**
 * Has no per-tick action or attribute modifiers, unlike the host class.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    MobEffect named(String name) {
        descriptionId = "effect.minecraft." + name;
        return this;
    }

    public String m_19481_() { return descriptionId == null ? "effect.unnamed" : descriptionId; }
    public String getDescriptionId() { return m_19481_(); }
    public Component getDisplayName() { return Component.translatable(m_19481_()); }
    public int getColor() { return color; }

    @Override
    public String toString() { return m_19481_(); }
}
