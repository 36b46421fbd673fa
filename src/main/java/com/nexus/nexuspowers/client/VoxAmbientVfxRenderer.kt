/*
 * Spawns occasional electric effects around the Vox players, redirect links and shockwave entities
 * nearest the camera, once per client game tick. onClientTick gathers and sorts the nearby Vox
 * players, then spends a shared budget of ten emissions per tick in a fixed order: redirect links
 * first, then per-player ambience, then shockwaves. Each emitter fires only when a per-UUID phase
 * lines up with its interval, and draws every random choice from a seed built from the UUID, the
 * tick and a salt. Given the same tick and entities, the same effects therefore result. Actual
 * spawning goes through VoxVfxManager.spawnAmbient, inside EmissionBudget.emit.
 */
package com.nexus.nexuspowers.client

import com.nexus.nexuspowers.capability.NexusData
import com.nexus.nexuspowers.nexusData
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Emits sparse, seed-based ambient Vox electricity around nearby Vox players,
 * their redirect links and nearby shockwave entities. Spawning is delegated to
 * VoxVfxManager.
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object VoxAmbientVfxRenderer {
    private const val MAX_PLAYER_DISTANCE = 64.0
    private const val MAX_PLAYER_DISTANCE_SQR = MAX_PLAYER_DISTANCE * MAX_PLAYER_DISTANCE
    private const val MAX_LINK_DISTANCE = 48.0
    private const val MAX_LINK_DISTANCE_SQR = MAX_LINK_DISTANCE * MAX_LINK_DISTANCE
    private const val MAX_SHOCKWAVE_DISTANCE = 48.0
    private const val MAX_SHOCKWAVE_DISTANCE_SQR = MAX_SHOCKWAVE_DISTANCE * MAX_SHOCKWAVE_DISTANCE

    /**
     * Candidate and type caps bound per-tick work; they are applied to lists already sorted by
     * distance, so the nearest entries are kept.
     */
    private const val MAX_PLAYER_CANDIDATES = 24
    private const val MAX_VOX_PLAYERS = 8
    private const val MAX_REDIRECT_LINKS = 4
    private const val MAX_SHOCKWAVES = 4
    private const val MAX_EMISSIONS_PER_TICK = 10

    /**
     * Lifetime multipliers chosen in EmissionBudget.emit by effect type: 1 is a cable, 2 is a
     * signal, and anything else is an arc.
     */
    private const val ARC_LIFETIME_SCALE = 0.52f
    private const val CABLE_LIFETIME_SCALE = 0.24f
    private const val SIGNAL_LIFETIME_SCALE = 0.44f

    /**
     * Intervals are in game ticks, except the SHOCKWAVE_*_BUCKET ones, which count scan buckets of
     * SHOCKWAVE_SCAN_INTERVAL ticks.
     */
    private const val DEMON_ARC_INTERVAL = 10
    private const val DEMON_SIGNAL_INTERVAL = 80
    private const val BROADCAST_SIGNAL_INTERVAL = 32
    private const val BASE_ARC_INTERVAL = 64
    private const val LINK_CABLE_INTERVAL = 6
    private const val LINK_ARC_INTERVAL = 10
    private const val LINK_SHAPE_EPOCH = 120L
    private const val SHOCKWAVE_SCAN_INTERVAL = 4L
    private const val SHOCKWAVE_ARC_BUCKET_INTERVAL = 6
    private const val SHOCKWAVE_SIGNAL_BUCKET_INTERVAL = 24

    private const val BASE_CHARGE_THRESHOLD = 80.0f

    /**
     * Distinct salts keep emitters on one UUID from sharing a phase or a seed.
     */
    private const val SALT_DEMON_ARC = 6219286647998202957L
    private const val SALT_DEMON_SIGNAL = 6219286665295643725L
    private const val SALT_BROADCAST = 6219286652293955908L
    private const val SALT_BASE_ARC = 6219286652009006401L
    private const val SALT_LINK_CABLE = 6219286656302861381L
    private const val SALT_LINK_ARC = 6219286695176257874L
    private const val SALT_SHOCK_ARC = 6001133653915161155L
    private const val SALT_SHOCK_SIGNAL = 6001133653916338503L
    private const val GOLDEN_GAMMA = -0x61c8864680b583ebL

    /**
     * Tracked together so that each game tick of a given level is processed at most once.
     */
    private var lastLevel: ClientLevel? = null
    private var lastProcessedGameTick: Long = Long.MIN_VALUE

    /**
     * Runs at the end of each client tick. It deduplicates by level game time, builds the Vox
     * player list, and hands a single fresh budget to the three emitters in priority order.
     */
    @SubscribeEvent
    fun onClientTick(event: TickEvent.ClientTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        val minecraft = Minecraft.m_91087_()
        val level = minecraft.f_91073_
        val viewer = minecraft.f_91074_

        // With no level or no local player, the tracking is cleared so the next world starts
        // fresh.
        if (level == null || viewer == null) {
            lastLevel = null
            lastProcessedGameTick = Long.MIN_VALUE
            return
        }
        // A new level resets the last tick, so its first tick is not skipped when its game time
        // happens to equal the old level's value.
        if (level !== lastLevel) {
            lastLevel = level
            lastProcessedGameTick = Long.MIN_VALUE
        }
        val gameTick = level.m_46467_()
        // If game time has not advanced since the last processed tick, nothing is emitted again.
        if (gameTick == lastProcessedGameTick) return
        lastProcessedGameTick = gameTick

        // Distances are measured from the camera entity, falling back to the local player when
        // none is set.
        val cameraEntity = minecraft.f_91075_ ?: viewer
        val cameraPosition = cameraEntity.m_20182_()
        val voxPlayers = nearbyVoxPlayers(level, cameraPosition)
        val budget = EmissionBudget(MAX_EMISSIONS_PER_TICK)

        emitRedirectLinks(level, viewer, cameraPosition, voxPlayers, gameTick, budget)
        if (!budget.exhausted) {
            voxPlayers.forEach { player ->
                if (!budget.exhausted) emitPlayerAmbience(player, gameTick, budget)
            }
        }
        if (!budget.exhausted) {
            emitShockwaveAmbience(level, cameraEntity, cameraPosition, gameTick, budget)
        }
    }

    /**
     * Keeps living, present players within 64 blocks of the camera whose active character is
     * "vox". They are sorted by squared distance, with ties broken by UUID string, so the order is
     * deterministic; this order decides who receives the budget first.
     */
    private fun nearbyVoxPlayers(level: ClientLevel, cameraPosition: Vec3): List<Player> {
        return level.m_6907_()
            .asSequence()
            .filter { player ->
                player.m_6084_() &&
                    !player.m_213877_() &&
                    player.m_20182_().m_82557_(cameraPosition) <= MAX_PLAYER_DISTANCE_SQR &&
                    ModItems.getActiveCharacter(player) == "vox"
            }
            .sortedWith(compareBy<Player> { it.m_20182_().m_82557_(cameraPosition) }.thenBy { it.m_20148_().toString() })
            .take(MAX_PLAYER_CANDIDATES)
            .take(MAX_VOX_PLAYERS)
            .toList()
    }

    private fun emitPlayerAmbience(player: Player, gameTick: Long, budget: EmissionBudget) {
        val data: NexusData = player.nexusData

        // Demon form gives frequent charged arcs, while base form only arcs above 80 charge.
        // Example in base form: a bar of 90 gives charge (90-80)/20 = 0.5, for an intensity of
        // 0.24 + 0.05 = 0.29.
        if (data.isDemonForm) {
            if (player.m_20148_().isDue(gameTick, DEMON_ARC_INTERVAL, SALT_DEMON_ARC)) {
                val seed = player.m_20148_().stableSeed(gameTick, SALT_DEMON_ARC)
                val (source, target) = player.bodyArc(seed, scale = 1.0)
                // The bar is clamped to 0..1 over 200. A bar of 100 gives 0.5, for an intensity of
                // 0.36 + 0.11 = 0.47.
                val charge = (data.voxElectricBar / 200.0f).coerceIn(0.0f, 1.0f)
                budget.emit(0, source, target, seed, 0.36f + charge * 0.22f)
            }
            // While broadcasting, the demon ground signal is skipped, so the player gets only the
            // broadcast signal below, at intensity 0.62.
            if (!data.voxBroadcastActive &&
                player.m_20148_().isDue(gameTick, DEMON_SIGNAL_INTERVAL, SALT_DEMON_SIGNAL)
            ) {
                player.emitGroundSignal(gameTick, SALT_DEMON_SIGNAL, intensity = 0.42f, budget = budget)
            }
        } else if (data.voxElectricBar >= BASE_CHARGE_THRESHOLD &&
            player.m_20148_().isDue(gameTick, BASE_ARC_INTERVAL, SALT_BASE_ARC)
        ) {
            val seed = player.m_20148_().stableSeed(gameTick, SALT_BASE_ARC)
            val (source, target) = player.bodyArc(seed, scale = 0.72)
            val charge = ((data.voxElectricBar - BASE_CHARGE_THRESHOLD) / 20.0f).coerceIn(0.0f, 1.0f)
            budget.emit(0, source, target, seed, 0.24f + charge * 0.10f)
        }

        if (data.voxBroadcastActive &&
            player.m_20148_().isDue(gameTick, BROADCAST_SIGNAL_INTERVAL, SALT_BROADCAST)
        ) {
            player.emitGroundSignal(
                gameTick,
                SALT_BROADCAST,
                intensity = if (data.isDemonForm) 0.62f else 0.48f,
                budget = budget
            )
        }
    }

    /**
     * Emits a signal (type 2) as a short vertical segment from 0.035 to 0.155 above the player's
     * position. The seed comes from the player UUID, the tick and the salt.
     */
    private fun Player.emitGroundSignal(
        gameTick: Long,
        salt: Long,
        intensity: Float,
        budget: EmissionBudget
    ) {
        if (budget.exhausted) return
        val source = m_20182_().m_82520_(0.0, 0.035, 0.0)
        val seed = m_20148_().stableSeed(gameTick, salt)
        val target = source.m_82520_(0.0, 0.12, 0.0)
        budget.emit(2, source, target, seed, intensity)
    }

    private fun emitRedirectLinks(
        level: ClientLevel,
        viewer: Player,
        cameraPosition: Vec3,
        voxPlayers: List<Player>,
        gameTick: Long,
        budget: EmissionBudget
    ) {
        var emittedLinks = 0
        for (vox in voxPlayers) {
            // At most four links emit per tick. Only links that actually spawned something count
            // toward that limit.
            if (budget.exhausted || emittedLinks >= MAX_REDIRECT_LINKS) break

            val data = vox.nexusData
            // A link needs positive redirect ticks and a parsable target UUID. The target must
            // resolve in this level, be alive and present, not be the source, be within 48 blocks
            // of the source and be within 64 blocks of the camera.
            if (data.voxRedirectTicks <= 0 || data.voxRedirectTargetUuid.isBlank()) continue
            val targetUuid = parseUuid(data.voxRedirectTargetUuid) ?: continue
            val target = level.m_46003_(targetUuid) ?: continue
            if (!target.m_6084_() || target.m_213877_() || target === vox) continue
            if (vox.m_20280_(target) > MAX_LINK_DISTANCE_SQR) continue
            if (target.m_20182_().m_82557_(cameraPosition) > MAX_PLAYER_DISTANCE_SQR) continue

            val sourceCore = vox.m_20182_().m_82520_(0.0, vox.m_20206_() * 0.62, 0.0)
            val targetCore = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.58, 0.0)
            var emitted = false
            if (vox.m_20148_().isDue(gameTick, LINK_CABLE_INTERVAL, SALT_LINK_CABLE)) {
                // The cable shape only changes once per epoch so it doesn't flicker every emission
                val shapeTick = gameTick - Math.floorMod(gameTick, LINK_SHAPE_EPOCH)
                val seed = stablePairSeed(vox.m_20148_(), target.m_20148_(), shapeTick, SALT_LINK_CABLE)
                // Cable seeds use shapeTick, so with an epoch of 120 a tick of 250 maps to 240.
                // The same cable seed then repeats for ticks 240 through 359.
                emitted = budget.emit(
                    1,
                    sourceCore,
                    targetCore,
                    seed,
                    if (data.isDemonForm) 0.56f else 0.46f
                )
            }
            if (!budget.exhausted && vox.m_20148_().isDue(gameTick, LINK_ARC_INTERVAL, SALT_LINK_ARC)) {
                val seed = stablePairSeed(vox.m_20148_(), target.m_20148_(), gameTick, SALT_LINK_ARC)
                // emit is evaluated before the `||`, so the arc still spawns when the cable
                // already did.
                emitted = budget.emit(
                    0,
                    sourceCore,
                    targetCore,
                    seed,
                    if (data.isDemonForm) 0.38f else 0.30f
                ) || emitted
            }
            if (emitted) emittedLinks++
        }
    }

    private fun emitShockwaveAmbience(
        level: ClientLevel,
        cameraEntity: Entity,
        cameraPosition: Vec3,
        gameTick: Long,
        budget: EmissionBudget
    ) {
        // Scans run only every fourth tick. cadenceBucket counts those scans, so an arc interval
        // of 6 buckets means every 24 ticks, and a signal interval of 24 buckets means every 96
        // ticks.
        if (Math.floorMod(gameTick, SHOCKWAVE_SCAN_INTERVAL) != 0L) return
        val cadenceBucket = gameTick / SHOCKWAVE_SCAN_INTERVAL
        // The camera entity's box is inflated by 48 to gather candidates, which are entities
        // tagged "nexuspowers_shockwave". The list is sorted like the player list and capped at
        // four.
        val scanBox = cameraEntity.m_20191_().m_82400_(MAX_SHOCKWAVE_DISTANCE)
        val shockwaves = level.m_6249_(cameraEntity, scanBox) { entity ->
            !entity.m_213877_() &&
                "nexuspowers_shockwave" in entity.m_19880_() &&
                entity.m_20182_().m_82557_(cameraPosition) <= MAX_LINK_DISTANCE_SQR
        }
            .asSequence()
            .sortedWith(compareBy<Entity> { it.m_20182_().m_82557_(cameraPosition) }.thenBy { it.m_20148_().toString() })
            .take(MAX_SHOCKWAVES)
            .toList()

        for (shockwave in shockwaves) {
            if (budget.exhausted) break
            if (shockwave.m_20148_().isDue(cadenceBucket, SHOCKWAVE_ARC_BUCKET_INTERVAL, SALT_SHOCK_ARC)) {
                val seed = shockwave.m_20148_().stableSeed(gameTick, SALT_SHOCK_ARC)
                val (source, target) = shockwave.entityArc(seed)
                budget.emit(0, source, target, seed, 0.24f)
            }
            if (!budget.exhausted && shockwave.m_20148_()
                    .isDue(cadenceBucket, SHOCKWAVE_SIGNAL_BUCKET_INTERVAL, SALT_SHOCK_SIGNAL)
            ) {
                val source = shockwave.m_20182_().m_82520_(0.0, shockwave.m_20206_() * 0.58, 0.0)
                val seed = shockwave.m_20148_().stableSeed(gameTick, SALT_SHOCK_SIGNAL)
                val target = source.m_82520_(0.0, 1.25, 0.0)
                budget.emit(2, source, target, seed, 0.26f)
            }
        }
    }

    /**
     * Picks a random angle around the body and places the target between 0.72π and 0.94π further
     * round, so the arc crosses the body. Both heights fall in 18% to 85% of the height, and the
     * radius grows with width and scale. Each coordinate uses a different 16-bit slice of the
     * seed.
     */
    private fun Player.bodyArc(seed: Long, scale: Double): Pair<Vec3, Vec3> {
        val height = m_20206_().coerceAtLeast(1.0f)
        val radius = (0.24 + m_20205_() * 0.34) * scale
        val angle = seed.unit(0) * PI * 2.0
        val oppositeAngle = angle + PI * (0.72 + seed.unit(16) * 0.22)
        val source = m_20182_().m_82520_(
            cos(angle) * radius,
            height * (0.18 + seed.unit(32) * 0.67),
            sin(angle) * radius
        )
        val target = m_20182_().m_82520_(
            cos(oppositeAngle) * radius,
            height * (0.18 + seed.unit(48) * 0.67),
            sin(oppositeAngle) * radius
        )
        return source to target
    }

    /**
     * Places the target exactly opposite the source through the entity's axis. The radius is
     * capped at 0.52, the height is at least 0.35, and the endpoint heights fall in 25% to 80% of
     * the height.
     */
    private fun Entity.entityArc(seed: Long): Pair<Vec3, Vec3> {
        val height = m_20206_().coerceAtLeast(0.35f)
        val radius = (0.16 + m_20205_() * 0.28).coerceAtMost(0.52)
        val angle = seed.unit(0) * PI * 2.0
        val source = m_20182_().m_82520_(
            cos(angle) * radius,
            height * (0.25 + seed.unit(16) * 0.55),
            sin(angle) * radius
        )
        val target = m_20182_().m_82520_(
            -cos(angle) * radius,
            height * (0.25 + seed.unit(32) * 0.55),
            -sin(angle) * radius
        )
        return source to target
    }

    // Each UUID gets its own stable phase so entities don't all fire on the same tick
    private fun UUID.isDue(currentTick: Long, interval: Int, salt: Long): Boolean {
        // The phase ignores the tick, so it is fixed per UUID and salt. Example: with interval 10
        // and phase 3, the UUID is due on ticks 7, 17, 27 and so on. Negative values are handled
        // by floorMod.
        val phase = Math.floorMod(stableSeed(0L, salt), interval.toLong())
        return Math.floorMod(currentTick + phase, interval.toLong()) == 0L
    }

    /**
     * Folds both UUID halves together, then mixes in the tick and the salt. The same UUID, tick
     * and salt always give the same seed.
     */
    private fun UUID.stableSeed(tick: Long, salt: Long): Long {
        val uuidBits = mostSignificantBits xor leastSignificantBits.rotateLeft(29)
        return mix64(uuidBits xor tick * GOLDEN_GAMMA xor salt)
    }

    /**
     * The two UUIDs are rotated by different amounts before combining, so swapping first and
     * second generally changes the seed.
     */
    private fun stablePairSeed(first: UUID, second: UUID, tick: Long, salt: Long): Long {
        val firstBits = mix64(first.mostSignificantBits xor first.leastSignificantBits.rotateLeft(17))
        val secondBits = mix64(second.mostSignificantBits xor second.leastSignificantBits.rotateLeft(41))
        return mix64(firstBits xor secondBits.rotateLeft(23) xor tick * GOLDEN_GAMMA xor salt)
    }

    /**
     * Shift-xor-multiply rounds spread every input bit across the whole result. The
     * multiplications wrap on overflow.
     */
    private fun mix64(input: Long): Long {
        var value = input
        value = (value xor (value ushr 33)) * -0xAE502812AA7333L
        value = (value xor (value ushr 33)) * -0x3b314601e57a13adL
        return value xor (value ushr 33)
    }

    /**
     * Reads 16 bits starting at shift and scales them to 0.0..1.0 inclusive, so 0xFFFF gives
     * exactly 1.0.
     */
    private fun Long.unit(shift: Int): Double {
        return (this ushr shift and 0xFFFFL).toDouble() / 65535.0
    }

    private fun safeDirection(direction: Vec3, fallback: Vec3): Vec3 {
        return if (direction.m_82556_() > 1.0e-8) direction.m_82541_() else fallback
    }

    /**
     * A malformed UUID string yields null, which makes the caller skip that link rather than
     * throw.
     */
    private fun parseUuid(value: String): UUID? {
        return try {
            UUID.fromString(value)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Shared by all emitters within one tick and discarded afterwards. Once remaining reaches
     * zero, every later emit is refused.
     */
    private class EmissionBudget(private var remaining: Int) {
        val exhausted: Boolean get() = remaining <= 0

        /**
         * Returns true only when an effect was spawned and the budget was decremented, and returns
         * false without spawning once exhausted.
         */
        fun emit(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float): Boolean {
            if (remaining <= 0) return false
            VoxVfxManager.spawnAmbient(
                type = type,
                source = source,
                target = target,
                seed = seed,
                intensity = intensity,
                lifetimeScale = when (type) {
                    1 -> CABLE_LIFETIME_SCALE
                    2 -> SIGNAL_LIFETIME_SCALE
                    else -> ARC_LIFETIME_SCALE
                }
            )
            remaining--
            return true
        }
    }
}
