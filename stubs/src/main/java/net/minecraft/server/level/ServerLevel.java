// Stand-in for the host's net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Records particle calls instead of sending packets.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public MinecraftServer getServer() { return m_7654_(); }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public DimensionDataStorage getDataStorage() { return m_8895_(); }

    public Iterable<Entity> m_8583_() { return new ArrayList<>(entityList()); }
    public Iterable<Entity> getAllEntities() { return m_8583_(); }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entityList()) if (uuid.equals(e.getUUID())) return e;
        return null;
    }

    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    @Override public List<ServerPlayer> players() { return m_6907_(); }

    public void addNewPlayer(ServerPlayer player) { m_7967_(player); }
    public void addDuringTeleport(Entity entity) { m_7967_(entity); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { player.setRemoved(reason); removeEntity(player); }

    /** Recorded with the level's particles; returns the number of players in the level (those it would reach). */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        shownParticles.add(new ShownParticle(particle, x, y, z, count, dx, dy, dz, speed));
        // Counts all players whatever their distance; the game counts only those the particles
        // reached.
        return m_6907_().size();
    }
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
    }
    /**
     * Ignores player and force and always returns true; the game returns false for an out-of-range
     * player unless force is set.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        shownParticles.add(new ShownParticle(particle, x, y, z, count, dx, dy, dz, speed));
        return true;
    }
}
