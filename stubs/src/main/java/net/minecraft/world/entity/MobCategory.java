// Stand-in for the host's net.minecraft.world.entity.MobCategory.
package net.minecraft.world.entity;

/**
 * Has no spawn caps or despawn distances, unlike the game's enum.
 */
public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;

    public static final MobCategory f_21642_ = MONSTER;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
