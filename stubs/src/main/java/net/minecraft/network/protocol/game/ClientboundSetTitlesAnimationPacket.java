// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
    /**
     * This stub has no getters for the three times, which the host's packet offers.
     */
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    public ClientboundSetTitlesAnimationPacket(FriendlyByteBuf buf) { this(buf.readInt(), buf.readInt(), buf.readInt()); }

    @Override
    public void write(FriendlyByteBuf buf) { buf.writeInt(fadeIn); buf.writeInt(stay); buf.writeInt(fadeOut); }
    @Override
    public void handle(ClientGamePacketListener listener) { listener.setTitlesAnimation(this); }
}
