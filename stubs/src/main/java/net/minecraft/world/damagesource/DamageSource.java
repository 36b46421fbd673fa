// Stand-in for the host's net.minecraft.world.damagesource.DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> key, DamageType type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.key = key;
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> key, DamageType type, Entity directEntity, Entity causingEntity) {
        this(key, type, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> key, DamageType type) { this(key, type, null, null, null); }

    public Entity m_7640_() { return directEntity; }
    public Entity m_7639_() { return causingEntity; }
    public Entity getEntity() { return m_7639_(); }
    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity == null ? null : directEntity.m_20182_();
    }

    public String m_19385_() { return type.msgId(); }
    public DamageType m_269415_() { return type; }
    public DamageType type() { return m_269415_(); }

    /**
     * Tags come only from the type's own set, which DamageSources fills with the fire tag alone;
     * in the host, other tags such as projectile or explosion tags also match.
     */
    public boolean m_269533_(TagKey<DamageType> tag) { return type.tags().contains(tag); }
    public boolean is(TagKey<DamageType> tag) { return m_269533_(tag); }
    public boolean m_276093_(ResourceKey<DamageType> typeKey) { return key == typeKey || key.equals(typeKey); }
    public boolean is(ResourceKey<DamageType> typeKey) { return m_276093_(typeKey); }

    @Override
    public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
