// Stand-in for the host's net.minecraft.world.entity.monster.Spider.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Climbs no walls, unlike the game's Spider.
 */
public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    @Override
    public MobType getMobType() { return MobType.ARTHROPOD; }
}
