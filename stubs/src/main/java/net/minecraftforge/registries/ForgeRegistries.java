// Stand-in for the host's net.minecraftforge.registries.ForgeRegistries.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;

public class ForgeRegistries {
    /** Every registry, in the order their RegisterEvents are fired (blocks before items, as the host does). */
    private static final Map<Object, IForgeRegistry<?>> ALL = new LinkedHashMap<>();

    /**
     * These registries start empty and hold only what DeferredRegisters add, unlike the real ones,
     * which already hold the vanilla entries.
     */
    public static final IForgeRegistry<Block> BLOCKS = make("block");
    public static final IForgeRegistry<Item> ITEMS = make("item");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make("particle_type");
    public static final IForgeRegistry<Attribute> ATTRIBUTES = make("attribute");

    private static <V> IForgeRegistry<V> make(String path) {
        ForgeRegistry<V> r = new ForgeRegistry<>(new ResourceLocation("minecraft", path));
        ALL.put("minecraft:" + path, r);
        return r;
    }

    /** The registry a ResourceKey names; made on first use. */
    @SuppressWarnings("unchecked")
    static synchronized <V> IForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        // Any key gets a registry here, made empty on first use, so registries that Forge keeps
        // vanilla-only still reach DeferredRegisters through a RegisterEvent with a non-null
        // getForgeRegistry().
        return (IForgeRegistry<V>) ALL.computeIfAbsent(key.location().toString(), k -> new ForgeRegistry<V>(key.location()));
    }

    public static class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "block"));
        public static final ResourceKey<Registry<Item>> ITEMS = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "item"));
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "entity_type"));
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "sound_event"));
        public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPES = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "particle_type"));
        /**
         * Typed Registry<Object> here, where Forge types the values as codecs of global loot
         * modifiers.
         */
        public static final ResourceKey<Registry<Object>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = ResourceKey.createRegistryKey(new ResourceLocation("forge", "global_loot_modifier_serializers"));
    }

    /** Host start: posts one RegisterEvent per registry on the mod bus, so every DeferredRegister fills its objects. */
    public static void postRegisterEvents(IEventBus modBus) {
        for (IForgeRegistry<?> r : new java.util.ArrayList<>(ALL.values())) modBus.post(new RegisterEvent(r));
    }
}
