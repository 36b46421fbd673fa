// Stand-in for the host's net.minecraftforge.common.capabilities.CapabilityManager.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityManager {
    private static final Map<String, Capability<?>> CAPS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return (Capability<T>) CAPS.computeIfAbsent(token.getType(), Capability::new);
    }

    /** One capability per type name; registering marks it registered. */
    public static <T> Capability<T> register(Class<T> type) {
        @SuppressWarnings("unchecked")
        Capability<T> cap = (Capability<T>) CAPS.computeIfAbsent(type.getName(), Capability::new);
        cap.registered = true;
        return cap;
    }
}
