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

    private UUID ownerUUID;
    private boolean orderedToSit;

    public void m_21828_(Player player) {
        ownerUUID = player.m_20148_();
    }
    public void tame(Player player) { m_21828_(player); }
    public boolean isTame() { return ownerUUID != null; }
    public void setTame(boolean tame) { if (!tame) ownerUUID = null; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }
    public LivingEntity getOwner() { return ownerUUID == null ? null : m_9236_().m_46003_(ownerUUID); }
    public boolean isOwnedBy(LivingEntity entity) { return entity.m_20148_().equals(ownerUUID); }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean orderedToSit) { this.orderedToSit = orderedToSit; }
}
