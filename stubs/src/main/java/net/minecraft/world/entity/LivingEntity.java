// Stand-in for the host's net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    protected boolean jumping;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    public int f_20916_;
    public int deathTime;

    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float speed;
    private float lastHurt;
    private boolean dead;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean swinging;
    private InteractionHand swingingArm;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier(type);
        if (supplier != null) supplier.getValues().forEach((a, v) -> m_21051_(a).m_22100_(v));
        this.health = m_21233_();
    }

    // ---- attributes ----
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    /**
     * Creates a missing instance on demand, so this never gives null, while the game gives null
     * for an attribute the entity lacks.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return m_21051_(attribute); }
    public double m_21133_(Attribute attribute) { return m_21051_(attribute).getValue(); }
    public double getAttributeValue(Attribute attribute) { return m_21133_(attribute); }

    // ---- health ----
    public float m_21223_() { return health; }
    public float getHealth() { return m_21223_(); }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public void setHealth(float health) { m_21153_(health); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public float getMaxHealth() { return m_21233_(); }
    /**
     * Posts no LivingHealEvent, unlike Forge's heal.
     */
    public void m_5634_(float amount) { if (health > 0.0F) m_21153_(health + amount); }
    public boolean m_21224_() { return health <= 0.0F; }
    public boolean isDeadOrDying() { return m_21224_(); }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }

    /**
     * Posts LivingAttackEvent; within the first half of the invulnerable time only the excess over the
     * last hit lands. The hit goes through actuallyHurt, and the entity dies at zero health.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
        } else {
            f_19802_ = 20;
            f_20916_ = 10;
            actuallyHurt(source, amount);
        }
        lastHurt = amount;
        f_19864_ = true;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
            attacker.lastHurtMob = this;
        }
        if (m_21224_()) die(source);
        // No knockback, shield block or hurt sound here, unlike the game's hurt.
        return true;
    }

    /** Posts LivingHurtEvent, then takes the (possibly changed) amount from absorption and health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        // No armor, enchantment or effect reduction comes before absorption, unlike the game's
        // actuallyHurt.
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        m_21153_(health - (amount - absorbed));
    }

    /**
     * Posts LivingDeathEvent; unless cancelled the entity is dead: its drops go through LivingDropsEvent
     * into the level, and it is removed 20 ticks later (players stay until the host respawns them).
     */
    public void die(DamageSource source) {
        if (m_213877_() || dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        if (health > 0.0F) health = 0.0F;
        List<ItemEntity> drops = new ArrayList<>();
        dropAllDeathLoot(source, drops);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, lastHurtByMob != null))) {
            for (ItemEntity drop : drops) m_9236_().addFreshEntity(drop);
        }
    }
    /** Adds this entity's death drops (none by default; players drop their inventory). */
    protected void dropAllDeathLoot(DamageSource source, List<ItemEntity> drops) {}

    public void knockback(double strength, double dx, double dz) {
        Vec3 push = new Vec3(dx, 0.0, dz).normalize().scale(strength);
        Vec3 motion = m_20184_();
        // Posts no LivingKnockBackEvent and ignores knockback resistance, unlike the game's
        // knockback.
        m_20334_(motion.x / 2.0 - push.x, m_20096_() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    /**
     * Always true here, while the game refuses some targets, such as players on peaceful
     * difficulty.
     */
    public boolean m_6779_(LivingEntity target) { return true; }
    public boolean canAttack(LivingEntity target) { return m_6779_(target); }
    public boolean doHurtTarget(Entity target) {
        lastHurtMob = target instanceof LivingEntity l ? l : lastHurtMob;
        // Deals an attack-damage hit here, while the game's LivingEntity only records the target
        // and returns false.
        return target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_));
    }
    public boolean m_142582_(Entity other) {
        // Checks only level and 128-block range, with no block raycast as in the game.
        return other.m_9236_() == m_9236_() && m_20280_(other) < 128.0 * 128.0;
    }
    public MobType getMobType() { return MobType.UNDEFINED; }

    // ---- effects ----
    public boolean m_7292_(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect) { return m_7292_(effect); }
    /**
     * No applicability or added events and no effect attribute changes, unlike the game.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }
    public boolean hasEffect(MobEffect effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public MobEffectInstance getEffect(MobEffect effect) { return m_21124_(effect); }
    public boolean m_21195_(MobEffect effect) { return activeEffects.remove(effect) != null; }
    public boolean removeEffect(MobEffect effect) { return m_21195_(effect); }
    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }
    protected void tickEffects() { activeEffects.values().removeIf(e -> !e.tick()); }

    // ---- equipment and hands ----
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return m_6844_(slot); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { m_21008_(hand, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }
    public void swing(InteractionHand hand, boolean updateSelf) { m_21011_(hand, updateSelf); }
    public void swing(InteractionHand hand) { m_21011_(hand, false); }

    // ---- using items ----
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.isEmpty() || m_6117_()) return;
        useItem = stack;
        usedHand = hand;
        // Posts no use-item start event, unlike Forge.
        useItemRemaining = stack.getUseDuration();
    }
    public void startUsingItem(InteractionHand hand) { m_6672_(hand); }
    public boolean m_6117_() { return !useItem.isEmpty(); }
    public InteractionHand m_7655_() { return usedHand; }
    public int m_21212_() { return useItemRemaining; }
    public void m_5810_() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    // ---- movement ----
    public float getYHeadRot() { return f_20885_; }
    public void setYHeadRot(float v) { f_20885_ = v; }
    public float getYHeadRotO() { return f_20886_; }
    public void setYHeadRotO(float v) { f_20886_ = v; }
    public float getYBodyRot() { return f_20883_; }
    public void setYBodyRot(float v) { f_20883_ = v; }
    public float getYBodyRotO() { return f_20884_; }
    public void setYBodyRotO(float v) { f_20884_ = v; }
    public float getXxa() { return f_20900_; }
    public void setXxa(float v) { f_20900_ = v; }
    public float getZza() { return f_20902_; }
    public void setZza(float v) { f_20902_ = v; }
    public float getSpeed() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public boolean isJumping() { return jumping; }
    protected void jumpFromGround() {
        Vec3 motion = m_20184_();
        // Fixed 0.42 lift, with no jump boost or sprint push as in the game.
        m_20334_(motion.x, 0.42, motion.z);
    }

    /** Moves by the current motion plus the input (strafe, up, forward) turned by the yaw at the entity's speed; plain, no friction or collision. */
    public void travel(Vec3 input) {
        Vec3 step = Vec3.ZERO;
        if (input.lengthSqr() > 1.0E-7) {
            Vec3 in = (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(speed);
            double sin = Math.sin(Math.toRadians(m_146908_())), cos = Math.cos(Math.toRadians(m_146908_()));
            step = new Vec3(in.x * cos - in.z * sin, 0.0, in.z * cos + in.x * sin);
        }
        m_6478_(MoverType.SELF, m_20184_().add(step));
    }

    public void m_8107_() {
        if (jumping && m_20096_()) jumpFromGround();
        travel(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    @Override
    public void tick() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        // Use just ends when the timer runs out; the item's finish-use effect is never applied,
        // unlike the game.
        if (m_6117_() && --useItemRemaining <= 0) m_5810_();
        swinging = false;
        tickEffects();
        m_8107_();
        if (m_21224_() && ++deathTime >= 20 && !(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saves only Health, unlike the game's much fuller entity data.
        tag.putFloat("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }
}
