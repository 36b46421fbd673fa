// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) { this.text = text; }

    public ClientboundSetTitleTextPacket(FriendlyByteBuf buf) { this.text = buf.readComponent(); }

    public Component getText() { return text; }

    @Override
    public void write(FriendlyByteBuf buf) { buf.writeComponent(text); }
    @Override
    public void handle(ClientGamePacketListener listener) { listener.setTitleText(this); }
}
