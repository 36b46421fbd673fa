// Stand-in for the host's top.theillusivec4.curios.api.client.CuriosRendererRegistry.
package top.theillusivec4.curios.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

public class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> RENDERERS = new LinkedHashMap<>();
    private static final Map<Item, ICurioRenderer> BUILT = new LinkedHashMap<>();

    public static synchronized void register(Item item, Supplier<ICurioRenderer> renderer) { RENDERERS.put(item, renderer); }

    public static synchronized Optional<ICurioRenderer> getRenderer(Item item) {
        Supplier<ICurioRenderer> s = RENDERERS.get(item);
        // Built on the first lookup and then cached, not built once during client setup as in
        // Curios.
        return s == null ? Optional.empty() : Optional.of(BUILT.computeIfAbsent(item, i -> s.get()));
    }
}
