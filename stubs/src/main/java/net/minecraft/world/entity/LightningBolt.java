// Stand-in for the host's net.minecraft.world.entity.LightningBolt.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }
    public ServerPlayer getCause() { return cause; }

    @Override
    public void tick() {
        super.tick();
        // Only removed on the third tick; no fire or damage, unlike the game.
        if (--life < 0) m_146870_();
    }
}
