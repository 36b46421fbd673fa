// Stand-in for the host's net.minecraftforge.network.NetworkRegistry.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                               Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // The version and accepted-version predicates are only stored here, while Forge checks
        // them during the connection handshake.
        SimpleChannel ch = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, ch) != null) throw new IllegalArgumentException("Network channel " + name + " already registered.");
        return ch;
    }
}
