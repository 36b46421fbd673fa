// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private UUID target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        // The host's constructor also gives a random yaw and a small random velocity; here the
        // entity starts at rest.
        setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        m_20334_(dx, dy, dz);
    }

    public ItemStack m_32055_() { return item; }
    public ItemStack getItem() { return m_32055_(); }
    public void setItem(ItemStack stack) { item = stack == null ? ItemStack.EMPTY : stack; }
    public void m_32010_(int delay) { pickupDelay = delay; }
    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }
    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }
    public int getAge() { return age; }
    public void setThrower(UUID thrower) { this.thrower = thrower; }
    public void setTarget(UUID target) { this.target = target; }
    /** The thrower, when it is loaded in this (server) level. */
    public Entity getOwner() { return thrower != null && m_9236_() instanceof ServerLevel level ? level.getEntity(thrower) : null; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        // The host's tick also applies gravity and motion and merges nearby stacks; only the
        // timers and removal are kept here.
        if (item.isEmpty() || (age != INFINITE_LIFETIME && age >= lifespan)) m_146870_();
    }
}
