// Stand-in for the host's net.minecraft.world.entity.monster.Phantom.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Phantom extends FlyingMob {
    /**
     * The host's constructor also sets an experience reward of 5 and phantom move and look
     * controls.
     */
    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }

    @Override
    public MobType getMobType() { return MobType.UNDEAD; }
}
