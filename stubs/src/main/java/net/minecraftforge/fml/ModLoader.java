// Stand-in for the host's net.minecraftforge.fml.ModLoader.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.*;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import thedarkcolour.kotlinforforge.AutoKotlinEventBusSubscriber;
import thedarkcolour.kotlinforforge.KotlinModLoadingContext;

/**
 * Loads one mod as Forge does, in Forge's order: builds the @Mod class, registers its @EventBusSubscriber classes,
 * fires the registry, capability, attribute, setup and IMC events on the mod bus, and (on the client) the client
 * registration events. What those events collected is kept in the fields below for the host to use.
 */
public class ModLoader {
    public Object modInstance;
    public List<Class<?>> subscribers;
    public final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
    public final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
    public final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    public final EntityRenderersEvent.RegisterLayerDefinitions layerDefinitions = new EntityRenderersEvent.RegisterLayerDefinitions();
    public final RegisterParticleProvidersEvent particleProviders = new RegisterParticleProvidersEvent();
    public final RegisterGuiOverlaysEvent guiOverlays = new RegisterGuiOverlaysEvent();
    public final RegisterDimensionSpecialEffectsEvent dimensionEffects = new RegisterDimensionSpecialEffectsEvent();

    public static ModLoader load(Class<?> modClass) {
        ModLoader loader = new ModLoader();
        loader.run(modClass);
        return loader;
    }

    private void run(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod");
        try {
            modInstance = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to build mod " + mod.value(), e.getCause() != null ? e.getCause() : e);
        }
        String pkg = modClass.getPackageName();
        subscribers = AutoKotlinEventBusSubscriber.inject(mod.value(), pkg, modClass.getClassLoader());
        IEventBus bus = KotlinModLoadingContext.get().getKEventBus();
        ForgeRegistries.postRegisterEvents(bus);
        bus.post(new RegisterCapabilitiesEvent());
        bus.post(new EntityAttributeCreationEvent(attributes));
        bus.post(new FMLCommonSetupEvent());
        // Forge posts FMLDedicatedServerSetupEvent on a dedicated server, but no branch here does,
        // so that event never reaches the bus.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            bus.post(keyMappings);
            bus.post(renderers);
            bus.post(layerDefinitions);
            bus.post(particleProviders);
            bus.post(guiOverlays);
            bus.post(dimensionEffects);
            bus.post(new FMLClientSetupEvent());
        }
        bus.post(new InterModEnqueueEvent());
        bus.post(new InterModProcessEvent());
        bus.post(new FMLLoadCompleteEvent());
    }
}
