// Stand-in for the host's net.minecraft.world.entity.TamableAnimal.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * A plain field here; the game keeps the owner in synched entity data.
     */
    private UUID ownerUUID;

    public void m_21828_(Player player) {
        ownerUUID = player.m_20148_();
    }
    public LivingEntity getOwner() { return ownerUUID == null ? null : m_9236_().m_46003_(ownerUUID); }
}
