// Stand-in for the host's net.minecraftforge.network.PacketDistributor.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who a server packet goes to. Tracking is taken as "in the same level within TRACKING_RANGE blocks". */
public class PacketDistributor<T> {
    /**
     * Forge uses the server's per-entity tracker lists instead, so it has no such range.
     */
    public static double TRACKING_RANGE = 80.0;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, p -> List.of(p.get()));
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            d -> filter(p -> p.level().dimension() == d.get()));
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, tp -> {
        TargetPoint t = tp.get();
        return filter(p -> p != t.excluded && p.level().dimension() == t.dim && p.distanceToSqr(t.x, t.y, t.z) < t.r2 * t.r2);
    });
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, v -> filter(p -> true));
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, v -> List.of());
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            e -> tracking(e.get(), false));
    /**
     * Forge also offers TRACKING_CHUNK and NMLIST, which this class lacks.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            e -> tracking(e.get(), true));

    private final NetworkDirection direction;
    private final Function<Supplier<T>, List<ServerPlayer>> resolver;

    public PacketDistributor(NetworkDirection direction, Function<Supplier<T>, List<ServerPlayer>> resolver) {
        this.direction = direction;
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(this, direction, () -> resolver.apply(input)); }

    public PacketTarget noArg() { return new PacketTarget(this, direction, () -> resolver.apply(() -> null)); }

    private static List<ServerPlayer> filter(java.util.function.Predicate<ServerPlayer> test) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> out = new ArrayList<>();
        if (server == null) return out;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (test.test(p)) out.add(p);
        return out;
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        return filter(p -> p == entity ? self
                : p.level() == entity.level() && p.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE);
    }

    public static class TargetPoint {
        public final ServerPlayer excluded;
        public final double x, y, z, r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded; this.x = x; this.y = y; this.z = z; this.r2 = r2; this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) { this(null, x, y, z, r2, dim); }
    }

    /**
     * Holds the player list to reach, where Forge's PacketTarget wraps a packet consumer used by
     * its send method and has no getPlayers.
     */
    public static class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final NetworkDirection direction;
        private final Supplier<List<ServerPlayer>> players;

        public PacketTarget(PacketDistributor<?> distributor, NetworkDirection direction, Supplier<List<ServerPlayer>> players) {
            this.distributor = distributor;
            this.direction = direction;
            this.players = players;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The players this target reaches now. */
        public List<ServerPlayer> getPlayers() { return players.get(); }
    }
}
