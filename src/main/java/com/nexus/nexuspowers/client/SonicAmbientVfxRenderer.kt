/*
 * Keeps short foot-position histories for nearby players whose active character is "sonic" and
 * turns them into trail effects. On the end phase of each client tick, at most once per game-time
 * value, it picks up to 12 matching players within 96 blocks of the viewer and samples each into a
 * Track kept by UUID. Tracks of players not picked in that pass are dropped, and all tracks are
 * dropped while there is no level. A trail is sent to SonicVfxManager only when the player is fast
 * enough, has enough points and the emit interval has passed, with a seed that is the same for a
 * given player and time bucket.
 */
package com.nexus.nexuspowers.client

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import java.util.UUID

/** Deterministic trails for nearby Sonic users. */
@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT], bus = Mod.EventBusSubscriber.Bus.FORGE)
object SonicAmbientVfxRenderer {
    /**
     * Ordered recent positions, the last sampled position and the tick of the last emitted trail.
     */
    private data class Track(
        val points: ArrayDeque<Vec3> = ArrayDeque(),
        var last: Vec3 = Vec3.f_82478_,
        var lastEmit: Long = Long.MIN_VALUE
    )

    private val tracks = HashMap<UUID, Track>()
    private var lastTick = Long.MIN_VALUE

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        val minecraft = Minecraft.m_91087_()
        val level = minecraft.f_91073_ ?: run { tracks.clear(); return }
        val viewer = minecraft.f_91074_ ?: return
        val gameTime = level.m_46467_()
        // Several client ticks with the same game time add no second sample.
        if (gameTime == lastTick) return
        lastTick = gameTime
        val alive = HashSet<UUID>()
        // Keep client work bounded on servers with many character users.
        level.m_6907_().asSequence()
            .filter {
                // The distance is compared squared, so 96.0 * 96.0 = 9216 stands for 96 blocks.
                it.m_6084_() && !it.m_213877_() && it.m_20182_().m_82557_(viewer.m_20182_()) < 96.0 * 96.0 &&
                    ModItems.getActiveCharacter(it) == "sonic"
            }
            .take(12)
            .forEach {
                alive.add(it.m_20148_())
                sample(it, gameTime)
            }
        // A player who falls outside the 12-player cap or the range loses their history and starts
        // a new track later.
        tracks.keys.removeIf { it !in alive }
    }

    private fun sample(player: Player, gameTime: Long) {
        val state = tracks.getOrPut(player.m_20148_()) { Track() }
        val foot = player.m_20182_().m_82520_(0.0, 0.04, 0.0)
        val speed = player.m_20184_().m_165924_()
        val charged = (player.getNexusData().sonicSuperSpeedActive)
        // A squared jump above 64, so more than 8 blocks, clears the history; the default last
        // value marks a track that has not been sampled yet.
        if (state.last != Vec3.f_82478_ && foot.m_82557_(state.last) > 64.0) {
            state.points.clear() // Teleport/respawn: never draw a long interpolated stripe.
        }
        // A point is added only after a squared move above 0.025 (about 0.16 blocks), and only the
        // newest 16 points are kept.
        if (state.points.isEmpty() || foot.m_82557_(state.points.last()) > 0.025) {
            state.points.addLast(foot)
            while (state.points.size > 16) state.points.removeFirst()
        }
        state.last = foot
        // A charged player emits every 2 ticks, otherwise every 4.
        val interval = if (charged) 2L else 4L
        // With lastEmit 100 and interval 4, tick 103 is skipped and tick 104 emits; at least 4
        // points are needed for a trail.
        if (speed > 0.18 &&
            (state.lastEmit == Long.MIN_VALUE || gameTime - state.lastEmit >= interval) &&
            state.points.size >= 4
        ) {
            state.lastEmit = gameTime
            SonicVfxManager.trail(
                state.points.toList(),
                stableSeed(player.m_20148_(), gameTime / interval),
                charged
            )
        }
    }

    /**
     * Mixes the UUID halves with the time bucket; for interval 4, ticks 104 to 107 all give bucket
     * 26 and so the same seed.
     */
    private fun stableSeed(id: UUID, bucket: Long): Long {
        // CSPRNG-free deterministic mix; suitable for visual grouping.
        var value = id.mostSignificantBits xor id.leastSignificantBits.rotateLeft(23)
        value = value xor (bucket * -0x61c8864680b583ebL)
        return value
    }
}
