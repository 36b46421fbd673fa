// Stand-in for the host's net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Factory of damage sources; one per level. Damage types are made on first use from their key. */
public class DamageSources {
    private final Map<ResourceKey<DamageType>, DamageType> types = new HashMap<>();

    public DamageSources() {}

    public DamageType typeOf(ResourceKey<DamageType> key) {
        return types.computeIfAbsent(key, k -> {
            // The message id is the key's path and exhaustion is a fixed 0.1; the host reads both
            // from the damage-type registry, where ids differ (in_fire has inFire) and exhaustion
            // varies.
            DamageType type = new DamageType(k.location().getPath(), 0.1F);
            // The host's is_fire tag: the fire, lava and fireball types.
            if (java.util.Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball").contains(type.msgId()))
                type.tags().add(net.minecraft.tags.DamageTypeTags.IS_FIRE);
            return type;
        });
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(key, typeOf(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(key, typeOf(key), entity, entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(key, typeOf(key), direct, causing); }

    /**
     * A new source is built on each call; the host hands out one cached instance for these
     * entity-free sources.
     */
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource m_269425_() { return source(DamageTypes.MAGIC); }
    public DamageSource magic() { return m_269425_(); }
    public DamageSource m_269104_(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource m_269548_() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource m_269333_(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource mobAttack(LivingEntity mob) { return m_269333_(mob); }
    public DamageSource m_269075_(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource playerAttack(Player player) { return m_269075_(player); }
    public DamageSource arrow(Entity arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    /**
     * An ownerless fireball keeps the fireball type; the host switches to unattributed_fireball.
     */
    public DamageSource fireball(Entity fireball, Entity owner) { return source(DamageTypes.FIREBALL, fireball, owner); }
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource explosion(Entity direct, Entity causing) { return m_269036_(direct, causing); }
    public DamageSource explosion(Vec3 position) { return new DamageSource(DamageTypes.EXPLOSION, typeOf(DamageTypes.EXPLOSION), null, null, position); }
}
