// Stand-in for the host's net.minecraft.tags.DamageTypeTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypeTags {
    /**
     * Empty here; the game's tag isn't.
     */
    TagKey<DamageType> f_268415_ = TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("is_fire"));
    TagKey<DamageType> IS_FIRE = f_268415_;
}
