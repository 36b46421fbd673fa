// Stand-in for the host's net.minecraft.server.players.PlayerList.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps players and the NBT saved at logout in memory only, and sends no packets.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public void addPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); }
    /** Player NBT saved at logout, loaded at the next login (the world's playerdata). */
    private final java.util.Map<UUID, net.minecraft.nbt.CompoundTag> playerData = new java.util.HashMap<>();

    /** A login: loads the saved NBT, attaches capabilities, joins the level, posts PlayerLoggedInEvent, then StartTracking both ways with players in range. */
    public void placeNewPlayer(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag saved = playerData.get(player.getUUID());
        player.getCapabilityProviders();
        if (saved != null) player.load(saved);
        addPlayer(player);
        player.serverLevel().addNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // StartTracking is posted only here at login, for players within TRACKING_RANGE; nothing
        // posts it later as players move.
        for (ServerPlayer other : players) {
            if (other == player || other.level() != player.level()) continue;
            if (other.distanceToSqr(player) > PacketDistributor.TRACKING_RANGE * PacketDistributor.TRACKING_RANGE) continue;
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, player));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
        }
    }

    /** A logout: posts PlayerLoggedOutEvent, saves the player's NBT and takes it out of its level. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerData.put(player.getUUID(), player.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
        player.serverLevel().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /** Respawn (after death: keepAll false; leaving the End: true): a new ServerPlayer with the old id, PlayerEvent.Clone, then PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAll) {
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (level == null) level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile());
        fresh.setId(old.getId());
        fresh.setConnection(old.getConnection());
        // The saved position is used as is, with no check that a bed or anchor is still there,
        // unlike the game's respawn.
        if (old.getRespawnPosition() != null) fresh.m_6021_(old.getRespawnPosition().getX() + 0.5, old.getRespawnPosition().getY(), old.getRespawnPosition().getZ() + 0.5);
        fresh.getCapabilityProviders();
        old.serverLevel().removePlayerImmediately(old, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepAll));
        players.set(players.indexOf(old), fresh);
        level.addNewPlayer(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAll));
        return fresh;
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public List<ServerPlayer> getPlayers() { return m_11314_(); }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
    public ServerPlayer getPlayer(UUID uuid) { return m_11259_(uuid); }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public ServerPlayer getPlayerByName(String name) { return m_11255_(name); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.displayClientMessage(message, overlay);
    }
}
