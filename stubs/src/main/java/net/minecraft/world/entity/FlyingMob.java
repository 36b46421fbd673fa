// Stand-in for the host's net.minecraft.world.entity.FlyingMob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Adds no flight travel override, unlike the game's class.
 */
public class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
