// Stand-in for the host's net.minecraft.world.entity.ai.attributes.DefaultAttributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Attribute sets per entity type: the vanilla types the stand-in knows, plus what the host's
 * EntityAttributeCreationEvent collects (it puts each entry here).
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        put(EntityType.CREEPER, mob(20.0, 0.25));
        // The host's enderman set also carries a follow range of 64, and its ghast set a follow
        // range of 100; this stub adds neither.
        put(EntityType.ENDERMAN, mobBuilder(40.0, 0.3).add(Attributes.ATTACK_DAMAGE, 7.0).build());
        put(EntityType.GHAST, mob(10.0, 0.7));
        put(EntityType.PHANTOM, mob(20.0, 0.7));
        put(EntityType.SKELETON, mob(20.0, 0.25));
        put(EntityType.WOLF, mobBuilder(8.0, 0.3).add(Attributes.ATTACK_DAMAGE, 2.0).build());
        put(EntityType.DOLPHIN, mob(10.0, 1.2));
        put(EntityType.SLIME, mob(1.0, 0.7));
        put(EntityType.ARMOR_STAND, new AttributeSupplier.Builder().add(Attributes.MAX_HEALTH, 20.0).build());
    }

    private static AttributeSupplier.Builder mobBuilder(double health, double speed) {
        return Mob.m_21552_().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed);
    }

    private static AttributeSupplier mob(double health, double speed) { return mobBuilder(health, speed).build(); }

    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.get(type); }
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
