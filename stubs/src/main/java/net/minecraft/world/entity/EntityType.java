// Stand-in for the host's net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Arrow> f_20548_ = Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).build("arrow");
    public static final EntityType<Arrow> ARROW = f_20548_;
    public static final EntityType<Creeper> f_20558_ = Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F).build("creeper");
    public static final EntityType<Creeper> CREEPER = f_20558_;
    public static final EntityType<Dolphin> DOLPHIN = Builder.<Dolphin>of(Dolphin::new, MobCategory.WATER_CREATURE).sized(0.9F, 0.6F).build("dolphin");
    public static final EntityType<EnderMan> f_20566_ = Builder.<EnderMan>of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F).build("enderman");
    public static final EntityType<EnderMan> ENDERMAN = f_20566_;
    public static final EntityType<LargeFireball> f_20463_ = Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F).build("fireball");
    public static final EntityType<LargeFireball> FIREBALL = f_20463_;
    public static final EntityType<Ghast> f_20453_ = Builder.<Ghast>of(Ghast::new, MobCategory.MONSTER).sized(4.0F, 4.0F).build("ghast");
    public static final EntityType<Ghast> GHAST = f_20453_;
    public static final EntityType<LightningBolt> f_20465_ = Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F).build("lightning_bolt");
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = f_20465_;
    public static final EntityType<Phantom> f_20509_ = Builder.<Phantom>of(Phantom::new, MobCategory.MONSTER).sized(0.9F, 0.5F).build("phantom");
    public static final EntityType<Phantom> PHANTOM = f_20509_;
    public static final EntityType<Skeleton> f_20524_ = Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F).build("skeleton");
    public static final EntityType<Skeleton> SKELETON = f_20524_;
    public static final EntityType<Wolf> f_20499_ = Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F).build("wolf");
    public static final EntityType<Wolf> WOLF = f_20499_;
    public static final EntityType<ItemEntity> ITEM = Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("item");
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).sized(6.0F, 0.5F).build("area_effect_cloud");
    public static final EntityType<SpectralArrow> SPECTRAL_ARROW = Builder.<SpectralArrow>of(SpectralArrow::new, MobCategory.MISC).sized(0.5F, 0.5F).build("spectral_arrow");
    public static final EntityType<SmallFireball> SMALL_FIREBALL = Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125F, 0.3125F).build("small_fireball");
    public static final EntityType<ArmorStand> ARMOR_STAND = Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).build("armor_stand");
    public static final EntityType<Slime> SLIME = Builder.<Slime>of(Slime::new, MobCategory.MONSTER).sized(2.04F, 2.04F).build("slime");
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).build("player");

    static {
        // The game's own types are in the registry as "minecraft:<name>", as in the host.
        for (java.lang.reflect.Field f : EntityType.class.getFields()) {
            try {
                // Each alias such as ARROW holds the same object as the field above it, so this
                // check registers that type only once; any public field holding an EntityType gets
                // registered just by being declared in this class.
                if (f.get(null) instanceof EntityType<?> t && !net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.containsValue(t))
                    net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.register(t.name, t);
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** Builds a new entity of this type in the level, or null when the type has no factory. */
    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }
    public T create(Level level) { return m_20615_(level); }
    public MobCategory m_20675_() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public String toShortString() { return name; }
    public String getDescriptionId() { return "entity.minecraft." + name; }

    @Override
    public String toString() { return name; }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return m_20704_(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null, category); }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }
        public Builder<T> sized(float width, float height) { return m_20699_(width, height); }

        public EntityType<T> m_20712_(String name) { return new EntityType<>(factory, category, width, height, name); }
        public EntityType<T> build(String name) { return m_20712_(name); }
    }
}
