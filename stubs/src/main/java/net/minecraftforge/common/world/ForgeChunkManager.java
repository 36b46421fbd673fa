// Stand-in for the host's net.minecraftforge.common.world.ForgeChunkManager.
package net.minecraftforge.common.world;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;

/** Keeps each level's chunk tickets; the stand-in never unloads a chunk, so a ticket only marks it as kept loaded. */
public class ForgeChunkManager {
    private static final Map<ServerLevel, Set<List<Object>>> TICKETS = new WeakHashMap<>();

    public static synchronized boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Set<List<Object>> tickets = TICKETS.computeIfAbsent(level, l -> new HashSet<>());
        List<Object> ticket = List.of(modId, owner, chunkX, chunkZ, ticking);
        return add ? tickets.add(ticket) : tickets.remove(ticket);
    }

    public static synchronized boolean hasForcedChunks(ServerLevel level) { return !TICKETS.getOrDefault(level, Set.of()).isEmpty(); }
}
