// Stand-in for the host's top.theillusivec4.curios.api.CuriosApi.
package top.theillusivec4.curios.api;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.items.ItemStackHandler;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.api.type.util.ICuriosHelper;

/**
 * Curio slots per player. Slot types are those sent to "curios" as "register_type" IMC messages plus any
 * registered with {@link #registerSlotType}; each player's slots are made on first use.
 */
public class CuriosApi {
    private static final Map<String, Integer> SLOT_TYPES = new LinkedHashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> HANDLERS = new WeakHashMap<>();
    private static final ICuriosHelper HELPER = new Helper();

    /** The slot types and sizes now known (IMC messages included). */
    public static synchronized Map<String, Integer> getSlotTypes() {
        InterModComms.getMessages("curios", "register_type"::equals).forEach(m -> {
            // IMC messages are read on each call here, not once during the IMC processing event as
            // Curios does; the message's priority is ignored, so slot types keep the order they
            // first arrived in, and a repeated identifier keeps the larger size.
            if (m.messageSupplier().get() instanceof SlotTypeMessage msg) SLOT_TYPES.merge(msg.getIdentifier(), msg.getSize(), Math::max);
        });
        return new LinkedHashMap<>(SLOT_TYPES);
    }

    public static ICuriosHelper getCuriosHelper() { return HELPER; }

    public static synchronized LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player)) return LazyOptional.empty();
        // Each player's slots are built once from the types known at that moment; types that
        // arrive later never reach an existing handler.
        ICuriosItemHandler h = HANDLERS.computeIfAbsent(entity, e -> new ItemHandler(e, getSlotTypes()));
        return LazyOptional.of(() -> h);
    }

    public static ICapabilityProvider createCurioProvider(ICurio curio) {
        LazyOptional<ICurio> opt = LazyOptional.of(() -> curio);
        return new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return CuriosCapability.ITEM.orEmpty(cap, opt); }
        };
    }

    private static class Helper implements ICuriosHelper {
        @Override
        public LazyOptional<ICuriosItemHandler> getCuriosHandler(LivingEntity livingEntity) { return getCuriosInventory(livingEntity); }

        @Override
        public Optional<ImmutableTriple<String, Integer, ItemStack>> findEquippedCurio(Predicate<ItemStack> filter, LivingEntity livingEntity) {
            ICuriosItemHandler h = getCuriosInventory(livingEntity).orElse(null);
            if (h == null) return Optional.empty();
            for (Map.Entry<String, ICurioStacksHandler> e : h.getCurios().entrySet()) {
                IDynamicStackHandler stacks = e.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack s = stacks.getStackInSlot(i);
                    if (!s.isEmpty() && filter.test(s)) return Optional.of(new ImmutableTriple<>(e.getKey(), i, s));
                }
            }
            return Optional.empty();
        }
    }

    private static class DynamicStackHandler extends ItemStackHandler implements IDynamicStackHandler {
        DynamicStackHandler(int size) { super(size); }

        @Override
        public void grow(int amount) { setSize(getSlots() + amount); }

        @Override
        public void shrink(int amount) { setSize(Math.max(0, getSlots() - amount)); }
    }

    private record StacksHandler(String identifier, IDynamicStackHandler stacks, IDynamicStackHandler cosmetics) implements ICurioStacksHandler {
        @Override
        public IDynamicStackHandler getStacks() { return stacks; }

        @Override
        public int getSlots() { return stacks.getSlots(); }

        @Override
        public String getIdentifier() { return identifier; }
    }

    private static class ItemHandler implements ICuriosItemHandler {
        private final LivingEntity wearer;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        ItemHandler(LivingEntity wearer, Map<String, Integer> types) {
            this.wearer = wearer;
            // Every slot type gets a cosmetic handler of the same size, whether or not it declares
            // cosmetic slots.
            types.forEach((id, size) -> curios.put(id, new StacksHandler(id, new DynamicStackHandler(size), new DynamicStackHandler(size))));
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() { return Collections.unmodifiableMap(curios); }

        @Override
        public int getSlots() { return curios.values().stream().mapToInt(ICurioStacksHandler::getSlots).sum(); }
    }
}
