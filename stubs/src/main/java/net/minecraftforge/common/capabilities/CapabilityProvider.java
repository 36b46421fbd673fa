// Stand-in for the host's net.minecraftforge.common.capabilities.CapabilityProvider.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base of things that carry capabilities (entities, stacks). The AttachCapabilitiesEvent is posted on
 * the Forge bus the first time the capabilities are asked for (or when gatherCapabilities is called).
 */
public class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private List<ICapabilityProvider> providers;
    private java.util.Map<net.minecraft.resources.ResourceLocation, ICapabilityProvider> named = java.util.Map.of();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) { this.baseClass = baseClass; }

    protected final void gatherCapabilities() { gatherCapabilities(null); }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities(ICapabilityProvider parent) {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        List<ICapabilityProvider> list = new ArrayList<>();
        if (parent != null) list.add(parent);
        list.addAll(event.getCapabilities().values());
        named = event.getCapabilities();
        providers = list;
    }

    /** The providers attached to this object, gathered on first use. */
    public List<ICapabilityProvider> getCapabilityProviders() {
        if (providers == null) gatherCapabilities();
        return providers;
    }

    /** Forge calls this when the object is removed (an entity's setRemoved): from then on no capability is served. */
    public void invalidateCaps() { valid = false; }

    /** Serves the capabilities again after invalidateCaps (a PlayerEvent.Clone handler reading the removed player). */
    public void reviveCaps() { valid = true; }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider p : getCapabilityProviders()) {
            LazyOptional<T> r = p.getCapability(cap, side);
            if (r.isPresent()) return r;
        }
        return LazyOptional.empty();
    }

    /** The serializable capabilities by key, as saved under "ForgeCaps". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final net.minecraft.nbt.CompoundTag serializeCaps() {
        getCapabilityProviders();
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        named.forEach((key, p) -> { if (p instanceof net.minecraftforge.common.util.INBTSerializable s) tag.put(key.toString(), s.serializeNBT()); });
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final void deserializeCaps(net.minecraft.nbt.CompoundTag tag) {
        getCapabilityProviders();
        named.forEach((key, p) -> {
            if (p instanceof net.minecraftforge.common.util.INBTSerializable s && tag.contains(key.toString())) s.deserializeNBT(tag.get(key.toString()));
        });
    }
}
