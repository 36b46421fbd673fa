// Stand-in for the host's net.minecraftforge.network.simple.SimpleChannel.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Each message is written to a FriendlyByteBuf as its discriminator (a var int) and its encoder's bytes. Delivery
 * to the other side is the {@link #transport} hook (set by the host start); without one, packets are only recorded
 * in {@link #SENT} (which the host may clear). The receiving side calls {@link #receive}, which decodes and runs the handler with a Context.
 */
public class SimpleChannel {
    /** Moves an encoded packet to the other side. recipient: the target player (to a client) or null (to the server). */
    public interface Transport {
        void deliver(SimpleChannel channel, NetworkDirection direction, ServerPlayer recipient, FriendlyByteBuf buf);
    }

    /** One sent packet: the message object, its direction, its recipient (null: the server) and its encoded size. */
    public record SentPacket(ResourceLocation channel, Object message, NetworkDirection direction, ServerPlayer recipient, int bytes) {}

    public static volatile Transport transport;
    public static final Queue<SentPacket> SENT = new ConcurrentLinkedQueue<>();

    private record Entry<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Entry<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Entry<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation getName() { return name; }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public synchronized <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                                 Optional<NetworkDirection> networkDirection) {
        Entry<M> e = new Entry<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        if (byIndex.putIfAbsent(index, e) != null) throw new IllegalArgumentException("Duplicate discriminator " + index + " on " + name);
        if (byType.putIfAbsent(messageType, e) != null) throw new IllegalArgumentException("Message type registered twice: " + messageType.getName());
    }

    /** The registered message classes (read by tests and checks). */
    public synchronized Set<Class<?>> messageTypes() { return new HashSet<>(byType.keySet()); }

    @SuppressWarnings("unchecked")
    public synchronized <M> FriendlyByteBuf encode(M message) {
        Entry<M> e = (Entry<M>) byType.get(message.getClass());
        if (e == null) throw new IllegalArgumentException("Unregistered message type " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(e.index());
        e.encoder().accept(message, buf);
        return buf;
    }

    public <M> void sendToServer(M message) {
        checkDirection(message, NetworkDirection.PLAY_TO_SERVER);
        FriendlyByteBuf buf = encode(message);
        SENT.add(new SentPacket(name, message, NetworkDirection.PLAY_TO_SERVER, null, buf.readableBytes()));
        Transport t = transport;
        if (t != null) t.deliver(this, NetworkDirection.PLAY_TO_SERVER, null, buf);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        checkDirection(message, NetworkDirection.PLAY_TO_CLIENT);
        for (ServerPlayer p : target.getPlayers()) {
            FriendlyByteBuf buf = encode(message);
            SENT.add(new SentPacket(name, message, NetworkDirection.PLAY_TO_CLIENT, p, buf.readableBytes()));
            Transport t = transport;
            if (t != null) t.deliver(this, NetworkDirection.PLAY_TO_CLIENT, p, buf);
        }
    }

    private void checkDirection(Object message, NetworkDirection dir) {
        Entry<?> e = byType.get(message.getClass());
        if (e != null && e.direction().isPresent() && e.direction().get() != dir)
            throw new IllegalStateException(message.getClass().getSimpleName() + " may only be sent " + e.direction().get());
    }

    /**
     * The receiving side: reads the discriminator, decodes the message and runs its handler.
     * sender is the player the packet came from when it arrives at the server, null on the client.
     */
    @SuppressWarnings("unchecked")
    public <M> M receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        int index = buf.readVarInt();
        Entry<M> e;
        synchronized (this) { e = (Entry<M>) byIndex.get(index); }
        if (e == null) throw new IllegalStateException("Unknown discriminator " + index + " on " + name);
        M msg = e.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        e.handler().accept(msg, () -> ctx);
        return msg;
    }
}
