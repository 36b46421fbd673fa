// Stand-in for the host's net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

/**
 * Records messages in lists instead of sending packets; the respawn point and spectator flag have
 * no setters here, so they stay null, the overworld and false.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    /** Chat-area system messages received, in order (recorded for tests and checks). */
    public final List<Component> receivedMessages = new ArrayList<>();
    /** Action-bar texts received, in order. */
    public final List<Component> receivedActionBar = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level == null ? null : level.getSharedSpawnPos(), 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerGamePacketListenerImpl getConnection() { return f_8906_; }
    public void setConnection(ServerGamePacketListenerImpl connection) { f_8906_ = connection; }

    @Override
    public MinecraftServer m_20194_() { return f_8924_; }
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }

    // ---- messages ----
    @Override
    public void m_213846_(net.minecraft.network.chat.Component message) { m_240418_(message, false); }
    public void m_240418_(Component message, boolean actionBar) {
        if (actionBar) receivedActionBar.add(message);
        else receivedMessages.add(message);
    }
    public void sendSystemMessage(Component message, boolean actionBar) { m_240418_(message, actionBar); }
    @Override
    public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); }
    /**
     * Always true here; the game's ServerPlayer returns the sendCommandFeedback game rule.
     */
    @Override
    public boolean acceptsSuccess() { return true; }
    @Override
    public boolean acceptsFailure() { return true; }

    // ---- respawn point ----
    public BlockPos m_8961_() { return respawnPosition; }
    public BlockPos getRespawnPosition() { return m_8961_(); }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public ResourceKey<Level> getRespawnDimension() { return m_8963_(); }

    // ---- spectator flag (game modes are not modelled beyond this and abilities) ----
    @Override
    public boolean m_5833_() { return spectator; }

    // ---- teleporting ----
    /** Same level: moves. Another level: posts EntityTravelToDimensionEvent and, unless cancelled, moves the player there. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel old = m_284548_();
        if (level != old) {
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.dimension()))) return;
            if (old != null) old.removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            reviveCaps(); // the same player goes on in the new level, so its capabilities are served again
            setLevel(level);
            m_7678_(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            return;
        }
        m_7678_(x, y, z, yRot, xRot);
    }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) { m_8999_(level, x, y, z, yRot, xRot); }

    /**
     * Ignores relative, so every axis is taken as absolute, and always returns true.
     */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<?> relative, float yRot, float xRot) {
        m_8999_(level, x, y, z, yRot, xRot);
        return true;
    }

    @Override
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, m_146908_(), m_146909_()); }
}
