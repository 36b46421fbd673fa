// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetSubtitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetSubtitleTextPacket(Component text) { this.text = text; }

    public ClientboundSetSubtitleTextPacket(FriendlyByteBuf buf) { this.text = buf.readComponent(); }

    public Component getText() { return text; }

    @Override
    public void write(FriendlyByteBuf buf) { buf.writeComponent(text); }
    @Override
    public void handle(ClientGamePacketListener listener) { listener.setSubtitleText(this); }
}
