// Stand-in for the host's net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * Both methods have empty default bodies in this stub; the host's Packet declares them
     * abstract.
     */
    default void write(FriendlyByteBuf buf) { }
    default void handle(T listener) { }
}
