// Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    /**
     * These defaults do nothing in this stub, while the host declares these handlers abstract.
     */
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) { }
    default void setTitleText(ClientboundSetTitleTextPacket packet) { }
    default void setSubtitleText(ClientboundSetSubtitleTextPacket packet) { }
    default void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) { }
}
