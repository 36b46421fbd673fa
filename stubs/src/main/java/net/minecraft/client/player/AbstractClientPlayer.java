// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, null, 0.0F, profile);
        this.clientLevel = level;
    }

    /**
     * Always "default" here; Minecraft reads the skin's model, which may be slim.
     */
    public String getModelName() { return "default"; }
}
