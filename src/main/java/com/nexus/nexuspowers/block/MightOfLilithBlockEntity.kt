/*
 * Runs a large, aimable beam cannon as a block entity whose server tick drives a chain of
 * subsystems: seat-based aiming, a charge countdown, a timed lethal beam sweep, a crouch-fed
 * shield, upkeep of a captured player, and a timed hack. Aim lives in targetYaw/targetPitch, which
 * setAim, the terminal "adjust" action and processOperator write. fireCannon snapshots the aim
 * into the pending fields and starts a 74-tick countdown, after which processCannonCharge calls
 * executeCannonShot. That call fills the activeBeam fields, which processActiveBeam then consumes
 * for 88 ticks. Terminal requests pass through handleTerminalAction, which checks reach, the
 * hardware lock, and then the passcode/authorizedOperators pair before acting. Clients only
 * receive yaw, pitch and shield charge through the update tag, and client-side copies register
 * themselves in CLIENT_INSTANCES.
 */
package com.nexus.nexuspowers.block

import com.mojang.logging.LogUtils
import com.nexus.nexuspowers.nexusData
import com.nexus.nexuspowers.network.CannonTerminalStatePacket
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.Connection
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EnderDragon
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.PacketDistributor
import org.joml.Vector3f

/**
 * Of the fields below, only passcode, the capture fields, hits, aim, shield charge and the
 * hardware-key pair are written by saveAdditional; operator, session, hack, charge and beam state
 * are transient and start from their defaults after a reload.
 */
class MightOfLilithBlockEntity(pos: BlockPos, state: BlockState) : 
    BlockEntity(ModBlocks.MIGHT_OF_LILITH_ENTITY.get() as BlockEntityType<*>, pos, state) {

    /**
     * An empty passcode means no cipher is installed, and canControl then lets every unlocked
     * interactor operate; the setter marks the entity dirty so the change is saved.
     */
    var passcode: String = ""
        set(value) {
            field = value
            setChanged()
        }
    /**
     * Holds the captured player's UUID as text, with empty meaning nobody; it is parsed again each
     * time it is used, and unparsable text is treated as no player.
     */
    private var capturedPlayerUUID: String = ""
    var capturedPlayerName: String = ""
        private set
    /**
     * Holds "none", "ender_dragon" or "wither"; capturePlayer and captureBoss both refuse while
     * either a player or a boss is held, so at most one power source is stored.
     */
    var capturedBossType: String = "none"
        private set
    /**
     * Counts unshielded attacks from onAttackedByPlayer; reaching 20 calls detonate, and it is
     * reset to 0 only when a shield absorbs that detonation.
     */
    private var hits: Int = 0
    /**
     * Stays within [0, 360) once setAim or processOperator has written it; the client copy is
     * overwritten from each update tag.
     */
    var targetYaw: Float = 0f
        private set
    var targetPitch: Float = 0f
        private set
    /**
     * Give the angular speed of the seat-driven aim in degrees per tick; aimStability reads them,
     * and fireCannon refuses to arm while they are large.
     */
    private var aimVelocityYaw: Float = 0f
    private var aimVelocityPitch: Float = 0f
    /**
     * These two are set together in mountOperator and cleared together in cleanupOperator, so a
     * non-empty operatorUUID means the gunner seat is in use.
     */
    private var operatorUUID: String = ""
    private var seatUUID: String = ""
    /**
     * This set holds session logins from the passcode, the hardware key or a finished hack; it is
     * never saved, so every session ends on reload, and locking the hardware clears it.
     */
    private val authorizedOperators: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    /**
     * The first non-blank token presented to useHardwareKey binds here; after that, only the same
     * token can toggle the lock.
     */
    private var hardwareKeyToken: String = ""
    private var hardwareLocked: Boolean = false
    /**
     * A value above zero means the capacitors are charging; fireCannon sets it to
     * chargeDurationTicks and processCannonCharge counts it down by one per tick.
     */
    private var chargeTicksRemaining: Int = 0
    /**
     * These fields record who armed the shot and the aim at arming time, so aim changes during the
     * charge do not move the shot.
     */
    private var pendingCallerUUID: String = ""
    private var pendingShotYaw: Float = 0f
    private var pendingShotPitch: Float = 0f
    /**
     * 74 ticks is the 3.7 seconds quoted to the caller, at 20 ticks per second.
     */
    private val chargeDurationTicks: Int = 74
    /**
     * executeCannonShot sets this to 88; processActiveBeam sweeps the beam corridor once per tick
     * until it reaches zero.
     */
    private var activeBeamTicks: Int = 0
    private var activeBeamStart: Vec3 = Vec3.ZERO
    private var activeBeamDirection: Vec3 = Vec3(0.0, 0.0, 1.0)
    private var activeBeamSkin: String = "none"
    /**
     * Records each living entity already hit by the current beam, so it is damaged and counted at
     * most once per shot.
     */
    private val activeBeamVictims: MutableSet<UUID> = HashSet()
    /**
     * These counters only feed the completion log written when the beam ends.
     */
    private var activeBeamCandidates: Int = 0
    private var activeBeamLivingErased: Int = 0
    private var activeBeamItemsErased: Int = 0
    /**
     * These are client-side values: handleUpdateTag copies the current render pair into the prev
     * pair before storing the newly received aim.
     */
    var prevRenderYaw: Float = 0f
    var prevRenderPitch: Float = 0f
    var renderYaw: Float = 0f
    var renderPitch: Float = 0f
    /**
     * hacking countdown; startHacking sets it to 100 and the tick loop decrements it while the
     * hacker stays in range.
     */
    private var hackRemainingTicks: Int = 0
    private var hackerUUID: String = ""
    /**
     * The range is 0 to 100; 100 counts as ready, and any value above 0 absorbs a detonation.
     */
    var shieldCharge: Float = 0f
    /**
     * Holds the readiness of the previous tick, so the ready alert fires only on the transition
     * into 100.
     */
    private var shieldWasReady: Boolean = false
    /**
     * Maps each contributor to the gameTime of its last addShieldContributor call; processShield
     * drops entries older than 8 ticks, so callers must renew them at least that often.
     */
    private val shieldContributors: ConcurrentHashMap<UUID, Long> = ConcurrentHashMap()

    /**
     * Only client copies are tracked in CLIENT_INSTANCES; setRemoved takes them out again.
     */
    override fun onLoad() {
        super.onLoad()
        if (level?.isClientSide == true) CLIENT_INSTANCES.add(this)
    }

    /**
     * Runs on the server before removal, so the gunner armor stand is discarded rather than left
     * behind when the block entity goes away.
     */
    override fun setRemoved() {
        (level as? ServerLevel)?.let(::cleanupOperator)
        super.setRemoved()
        if (level?.isClientSide == true) CLIENT_INSTANCES.remove(this)
    }

    /**
     * The render box covers 8 blocks west and north through 9 east and south, and 3 below through
     * 9 above the block origin, so the large model is not culled while the block cell itself is
     * off screen.
     */
    override fun getRenderBoundingBox(): AABB {
        return AABB(
            blockPos.x - 8.0, blockPos.y - 3.0, blockPos.z - 8.0,
            blockPos.x + 9.0, blockPos.y + 9.0, blockPos.z + 9.0
        )
    }

    /**
     * Stamps the contributor with the current gameTime, or 0 with no level; an entry stamped 0 is
     * older than 8 ticks on any later tick, so processShield removes it.
     */
    fun addShieldContributor(uuid: UUID) {
        shieldContributors[uuid] = level?.gameTime ?: 0L
    }

    fun removeShieldContributor(uuid: UUID) {
        shieldContributors.remove(uuid)
    }

    /**
     * chargeProgress rises from 0 toward 1 during a charge; for example, 37 remaining ticks gives
     * 1 - 37/74 = 0.5.
     */
    val isCharging: Boolean get() = chargeTicksRemaining > 0
    val chargeProgress: Float get() = if (chargeTicksRemaining <= 0) 0f else 1f - chargeTicksRemaining.toFloat() / chargeDurationTicks
    /**
     * aimStability is 1 minus the aim speed divided by 0.62, clamped to [0, 1]; a speed of 0.31
     * gives 0.5, and fireCannon needs 0.9, which means a speed of at most 0.062 degrees per tick.
     */
    val aimStability: Float get() = (1f - sqrt(aimVelocityYaw * aimVelocityYaw + aimVelocityPitch * aimVelocityPitch) / 0.62f).coerceIn(0f, 1f)

    val isHardwareLocked: Boolean
        get() = hardwareLocked

    /**
     * Returns -1 when the token is blank or does not match the bound token, 1 when the block is
     * now locked and 0 when it is now unlocked. Locking drops every session, cancels any hack and
     * removes the gunner; unlocking authorizes the presenting player directly.
     */
    fun useHardwareKey(player: Player, token: String): Int {
        if (token.isBlank()) return -1
        if (hardwareKeyToken.isBlank()) hardwareKeyToken = token
        if (hardwareKeyToken != token) return -1
        hardwareLocked = !hardwareLocked
        if (hardwareLocked) {
            authorizedOperators.clear()
            hackRemainingTicks = 0
            hackerUUID = ""
            (level as? ServerLevel)?.let(::cleanupOperator)
        } else {
            authorizedOperators.add(player.uuid)
        }
        setChanged()
        level?.sendBlockUpdated(worldPosition, blockState, blockState, 2)
        return if (hardwareLocked) 1 else 0
    }

    /**
     * Computes the squared distance from the player's eyes to the nearest point of
     * interactionBounds, clamping each axis separately. For example, eyes 4 blocks past maxX and 3
     * above maxY give 16 + 9 = 25, which is within 6 * 6 = 36, so the player can interact.
     */
    fun canPlayerInteract(player: Player): Boolean {
        if (player.level() != level) return false
        val eye = player.getEyePosition()
        val bounds = interactionBounds(worldPosition)
        val dx = if (eye.x < bounds.minX) bounds.minX - eye.x else if (eye.x > bounds.maxX) eye.x - bounds.maxX else 0.0
        val dy = if (eye.y < bounds.minY) bounds.minY - eye.y else if (eye.y > bounds.maxY) eye.y - bounds.maxY else 0.0
        val dz = if (eye.z < bounds.minZ) bounds.minZ - eye.z else if (eye.z > bounds.maxZ) eye.z - bounds.maxZ else 0.0
        return dx * dx + dy * dy + dz * dz <= INTERACTION_REACH * INTERACTION_REACH
    }

    /**
     * A double modulo wraps any yaw into [0, 360): -30 becomes 330 and 725 becomes 5. Pitch is
     * clamped to ±90, a wider range than the seat's -62 to 48, so this path can store pitches the
     * seat never produces.
     */
    fun setAim(yaw: Float, pitch: Float) {
        targetYaw = ((yaw % 360f) + 360f) % 360f
        targetPitch = pitch.coerceIn(-90f, 90f)
        setChanged()
        level?.sendBlockUpdated(worldPosition, blockState, blockState, 2)
    }

    /**
     * Each tick checks that the recorded operator is online and still riding the recorded seat. If
     * not, the operator is cleared and the aim velocity coasts down by 0.78 per tick until it
     * snaps to zero.
     */
    private fun processOperator(serverLevel: ServerLevel) {
        val operatorId = operatorUUID.toUuidOrNull()
        val seatId = seatUUID.toUuidOrNull()
        val player = operatorId?.let { serverLevel.server.playerList.getPlayer(it) }
        val seat = seatId?.let { serverLevel.getEntity(it) as? ArmorStand }
        if (player == null || seat == null || player.vehicle?.uuid != seat.uuid) {
            if (operatorUUID.isNotEmpty() || seatUUID.isNotEmpty()) cleanupOperator(serverLevel)
            aimVelocityYaw *= 0.78f
            aimVelocityPitch *= 0.78f
            if (abs(aimVelocityYaw) < 0.002f) aimVelocityYaw = 0f
            if (abs(aimVelocityPitch) < 0.002f) aimVelocityPitch = 0f
            // Every 100 ticks, seats with the seat tag and no rider within 12 blocks are
            // discarded; this removes stands that lost their block-entity link, for example after
            // a reload.
            if (serverLevel.gameTime % 100L == 0L) {
                serverLevel.getEntitiesOfClass(ArmorStand::class.java, AABB(worldPosition).inflate(12.0))
                    .filter { it.tags.contains("nexuspowers_lilith_seat") && !it.isVehicle }
                    .forEach(ArmorStand::discard)
            }
            return
        }
        // The desired yaw speed is 0.02 times the shortest angular gap to the player's view,
        // capped at ±0.46; a 30° gap gives 0.6, which is capped to 0.46. Pitch follows the
        // player's clamped view at 0.018 per degree, capped at ±0.34.
        val desiredYawVelocity = (shortestAngle(targetYaw, player.yRot) * 0.020f).coerceIn(-0.46f, 0.46f)
        val desiredPitchVelocity = ((player.xRot.coerceIn(-62f, 48f) - targetPitch) * 0.018f).coerceIn(-0.34f, 0.34f)
        // Velocity closes 11.5% (yaw) or 10.5% (pitch) of the gap to the desired speed each tick,
        // then loses 3.5% or 4.2% to damping; together these make the barrel ease in and out
        // instead of snapping to the view.
        aimVelocityYaw += (desiredYawVelocity - aimVelocityYaw) * 0.115f
        aimVelocityPitch += (desiredPitchVelocity - aimVelocityPitch) * 0.105f
        aimVelocityYaw *= 0.965f
        aimVelocityPitch *= 0.958f
        // Adding 360 before the modulo keeps the result positive, because targetYaw is at least 0
        // and the yaw speed is at most 0.46 in magnitude.
        targetYaw = (targetYaw + aimVelocityYaw + 360f) % 360f
        targetPitch = (targetPitch + aimVelocityPitch).coerceIn(-62f, 48f)
        // The seat follows the same articulated model point used by mountOperator, lowered by 1.1
        // so the rider sits at that point; the player's fall distance is zeroed every tick.
        val seatPosition = articulatedPoint(targetYaw, targetPitch, Vec3(0.5, 0.6, 14.5 / 32.0))
        seat.setPos(seatPosition.x, seatPosition.y - 1.1, seatPosition.z)
        seat.yRot = targetYaw
        player.fallDistance = 0f
        // The servo sound plays every 12 ticks, and only while the combined yaw and pitch speed
        // exceeds 0.055.
        if (serverLevel.gameTime % 12L == 0L && (abs(aimVelocityYaw) + abs(aimVelocityPitch)) > 0.055f) {
            serverLevel.playSound(
                null, seatPosition.x, seatPosition.y, seatPosition.z,
                ModSounds.LILITH_CANNON_SERVO.get(), SoundSource.BLOCKS, 0.46f,
                0.93f + serverLevel.random.nextFloat() * 0.12f
            )
        }
        // While the seat is manned, clients get the new aim every second tick.
        if (serverLevel.gameTime % 2L == 0L) serverLevel.sendBlockUpdated(worldPosition, blockState, blockState, 2)
    }

    /**
     * Maps a point in model space to world space. It first rotates the point about the X axis
     * through the arm pivot by -pitch, then about the Y axis through the base pivot by 180 - yaw,
     * and finally scales the result by 5 around the block's horizontal center and from the block's
     * bottom face.
     */
    private fun articulatedPoint(yaw: Float, pitch: Float, modelPoint: Vec3): Vec3 {
        val armor = Vec3(0.5, 1.0 / 32.0, 0.5)
        val arm = Vec3(0.5, 0.303346875, 14.5 / 32.0)
        val verticalRadians = Math.toRadians((-pitch).toDouble())
        val relative = modelPoint.subtract(arm)
        val vertical = Vec3(
            relative.x,
            relative.y * cos(verticalRadians) - relative.z * sin(verticalRadians),
            relative.y * sin(verticalRadians) + relative.z * cos(verticalRadians)
        ).add(arm)
        val horizontalRadians = Math.toRadians((180f - yaw).toDouble())
        val rotatedRelative = vertical.subtract(armor)
        val rotated = Vec3(
            rotatedRelative.x * cos(horizontalRadians) + rotatedRelative.z * sin(horizontalRadians),
            rotatedRelative.y,
            -rotatedRelative.x * sin(horizontalRadians) + rotatedRelative.z * cos(horizontalRadians)
        ).add(armor)
        return Vec3(
            blockPos.x + 0.5 + (rotated.x - 0.5) * 5.0,
            blockPos.y + rotated.y * 5.0,
            blockPos.z + 0.5 + (rotated.z - 0.5) * 5.0
        )
    }

    /**
     * The countdown pushes a client update every 8 ticks. At zero it clears the caller ID and
     * fires with the saved yaw and pitch; if the caller has gone offline, no shot is fired.
     */
    private fun processCannonCharge(serverLevel: ServerLevel) {
        if (chargeTicksRemaining <= 0) return
        chargeTicksRemaining--
        if (chargeTicksRemaining % 8 == 0) serverLevel.sendBlockUpdated(worldPosition, blockState, blockState, 2)
        if (chargeTicksRemaining == 0) {
            val caller = pendingCallerUUID.toUuidOrNull()?.let { serverLevel.server.playerList.getPlayer(it) }
            pendingCallerUUID = ""
            caller?.let { executeCannonShot(it, pendingShotYaw, pendingShotPitch) }
        }
    }

    /**
     * Discards the seat entity if it can still be found, then forgets both IDs, even when the seat
     * cannot be found.
     */
    private fun cleanupOperator(serverLevel: ServerLevel) {
        seatUUID.toUuidOrNull()?.let { serverLevel.getEntity(it)?.discard() }
        operatorUUID = ""
        seatUUID = ""
    }

    /**
     * Returns the signed turn from `from` to `to` in (-180, 180]. For example, from 350 to 10
     * gives -340 % 360 = -340, which becomes +20.
     */
    private fun shortestAngle(from: Float, to: Float): Float {
        var angle = (to - from) % 360f
        if (angle > 180f) angle -= 360f
        if (angle < -180f) angle += 360f
        return angle
    }

    /**
     * Blank or malformed text yields null instead of throwing, so stored IDs that are empty or
     * corrupt read as "nobody".
     */
    private fun String.toUuidOrNull(): UUID? =
        try { if (isBlank()) null else UUID.fromString(this) } catch (_: IllegalArgumentException) { null }

    /**
     * Only aim and shield charge go to clients; the passcode, key token and capture data stay on
     * the server.
     */
    override fun getUpdateTag(): CompoundTag {
        val tag = CompoundTag()
        tag.putFloat("TargetYaw", targetYaw)
        tag.putFloat("TargetPitch", targetPitch)
        tag.putFloat("ShieldCharge", shieldCharge)
        return tag
    }

    override fun getUpdatePacket(): Packet<ClientGamePacketListener> {
        return ClientboundBlockEntityDataPacket.create(this)
    }

    /**
     * Routes the packet through handleUpdateTag, so the render history shifts the same way as for
     * the initial chunk data.
     */
    override fun onDataPacket(net: Connection, pkt: ClientboundBlockEntityDataPacket) {
        pkt.tag?.let(::handleUpdateTag)
    }

    /**
     * Shifts the render history before overwriting it, so prevRender holds the aim from the
     * previous update and render holds the latest one.
     */
    override fun handleUpdateTag(nbt: CompoundTag) {
        prevRenderYaw = renderYaw
        prevRenderPitch = renderPitch
        renderYaw = nbt.getFloat("TargetYaw")
        renderPitch = nbt.getFloat("TargetPitch")
        targetYaw = renderYaw
        targetPitch = renderPitch
        shieldCharge = nbt.getFloat("ShieldCharge")
    }

    /**
     * shieldWasReady is recomputed from the loaded charge, so a shield loaded at 100 does not
     * repeat the ready alert.
     */
    override fun load(nbt: CompoundTag) {
        super.load(nbt)
        passcode = nbt.getString("Passcode")
        capturedPlayerUUID = nbt.getString("CapturedPlayerUUID")
        capturedPlayerName = nbt.getString("CapturedPlayerName")
        capturedBossType = nbt.getString("CapturedBossType")
        hits = nbt.getInt("Hits")
        targetYaw = nbt.getFloat("TargetYaw")
        targetPitch = nbt.getFloat("TargetPitch")
        shieldCharge = nbt.getFloat("ShieldCharge")
        hardwareKeyToken = nbt.getString("HardwareKeyToken")
        hardwareLocked = nbt.getBoolean("HardwareLocked")
        shieldWasReady = shieldCharge >= 100f
    }

    override fun saveAdditional(nbt: CompoundTag) {
        super.saveAdditional(nbt)
        nbt.putString("Passcode", passcode)
        nbt.putString("CapturedPlayerUUID", capturedPlayerUUID)
        nbt.putString("CapturedPlayerName", capturedPlayerName)
        nbt.putString("CapturedBossType", capturedBossType)
        nbt.putInt("Hits", hits)
        nbt.putFloat("TargetYaw", targetYaw)
        nbt.putFloat("TargetPitch", targetPitch)
        nbt.putFloat("ShieldCharge", shieldCharge)
        nbt.putString("HardwareKeyToken", hardwareKeyToken)
        nbt.putBoolean("HardwareLocked", hardwareLocked)
    }

    /**
     * Runs only on the server. The subsystems run in a fixed order each tick: operator aim, then
     * charge, beam, shield, captured player, boss particles and hack.
     */
    fun tick(level: Level, pos: BlockPos, state: BlockState) {
        if (level.isClientSide) return

        val serverLevel = level as? ServerLevel ?: return
        processOperator(serverLevel)
        processCannonCharge(serverLevel)
        processActiveBeam(serverLevel)
        processShield(serverLevel)
        // Tick the captured player if there is a player inside
        if (capturedPlayerUUID.isNotEmpty()) {
            val server = serverLevel.server
            // A malformed stored ID or an offline player both lead to the else branch, which
            // clears the tracking.
            val uuid = try { UUID.fromString(capturedPlayerUUID) } catch (e: Exception) { null }
            val player = uuid?.let { server.playerList?.getPlayer(it) }
            if (player != null) {
                // Keep player inside chamber
                if (!player.tags.contains("nexuspowers_lilith_captured")) {
                    player.addTag("nexuspowers_lilith_captured")
                }
                // The client is synced here only when the captured flag actually changes, not on
                // every tick.
                if (!player.nexusData.isCaptured) {
                    player.nexusData.isCaptured = true
                    if (player is ServerPlayer) {
                        NetworkHandler.sync(player)
                    }
                }
                // The player is pinned to the block center every tick with zero velocity;
                // hurtMarked makes the server resend motion, so the client does not drift.
                player.teleportTo(pos.x + 0.5, pos.y + 0.05, pos.z + 0.5)
                player.deltaMovement = Vec3.ZERO
                player.hurtMarked = true
                // Invisibility is renewed every tick for 20 ticks with no particles or icon;
                // releasePowerSource removes it when the player is freed.
                player.addEffect(MobEffectInstance(MobEffects.INVISIBILITY, 20, 0, false, false, false))
                
                // Keep the player's food and saturation topped up
                player.foodData.foodLevel = 20
                player.foodData.setSaturation(20f)
                
                // Periodically hurt the player, but never below 1 health
                if (serverLevel.gameTime % 40 == 0L) {
                    // Every 40 ticks, 1 magic damage is dealt, but only while health is above 1.
                    if (player.health > 1f) {
                        player.hurt(player.damageSources().magic(), 1f)
                    }
                }
                
                val playerPowerRegistry = player.nexusData
                // The drained bar follows the current character, or the last one used when none is
                // active now.
                val activeChar = ModItems.getActiveCharacter(player)
                val batteryCharacter =
                    if (activeChar != "none") activeChar else playerPowerRegistry.lastActiveCharacter
                if (serverLevel.gameTime % 20 == 0L) {
                    // Every 20 ticks the bar loses 1 to 3 points, floored at 0; for example, a bar
                    // at 2 hit by a drain of 3 ends at 0. Characters not listed drain the hate
                    // value.
                    val drain = 1 + level.random.nextInt(3)
                    when (batteryCharacter) {
                        "eggman" -> playerPowerRegistry.eggmanChaosBar = (playerPowerRegistry.eggmanChaosBar - drain).coerceAtLeast(0f)
                        "husker" -> playerPowerRegistry.huskerMagicBar = (playerPowerRegistry.huskerMagicBar - drain).coerceAtLeast(0f)
                        "alastor" -> playerPowerRegistry.soulBar = (playerPowerRegistry.soulBar - drain).coerceAtLeast(0f)
                        "vox" -> playerPowerRegistry.voxElectricBar = (playerPowerRegistry.voxElectricBar - drain).coerceAtLeast(0f)
                        "adam" -> playerPowerRegistry.adamAngelBar = (playerPowerRegistry.adamAngelBar - drain).coerceAtLeast(0f)
                        "mask" -> playerPowerRegistry.maskToonBar = (playerPowerRegistry.maskToonBar - drain).coerceAtLeast(0f)
                        "sans" -> playerPowerRegistry.sansBar = (playerPowerRegistry.sansBar - drain).coerceAtLeast(0f)
                        "sonic" -> playerPowerRegistry.sonicBar = (playerPowerRegistry.sonicBar - drain).coerceAtLeast(0f)
                        "lucifer" -> playerPowerRegistry.luciferKingBar = (playerPowerRegistry.luciferKingBar - drain).coerceAtLeast(0f)
                        "charlie" -> playerPowerRegistry.songBar = (playerPowerRegistry.songBar - drain).coerceAtLeast(0f)
                        "starline" -> playerPowerRegistry.starlineTechBar = (playerPowerRegistry.starlineTechBar - drain).coerceAtLeast(0f)
                        else -> playerPowerRegistry.hate = (playerPowerRegistry.hate - drain).coerceAtLeast(0f)
                    }
                }

                // Drains are pushed to the player's client every 10 ticks.
                if (serverLevel.gameTime % 10L == 0L) {
                    NetworkHandler.sync(player)
                }
            } else {
                // Player is offline or left server. Clear tracking.
                capturedPlayerUUID = ""
                // Only the block's record is cleared here; the player's tag and captured flag are
                // not touched because the player cannot be reached.
                capturedPlayerName = ""
                setChanged()
            }
        }

        // Ambient particles for a captured boss
        if (capturedBossType != "none") {
            val sLevel = serverLevel
            // Three particles spawn at the block center every tick while a boss is held.
            if (capturedBossType == "ender_dragon") {
                sLevel.sendParticles(ParticleTypes.DRAGON_BREATH, pos.x + 0.5, pos.y + 0.5, pos.z + 0.5, 3, 0.25, 0.25, 0.25, 0.01)
            } else if (capturedBossType == "wither") {
                sLevel.sendParticles(ParticleTypes.SMOKE, pos.x + 0.5, pos.y + 0.5, pos.z + 0.5, 3, 0.25, 0.25, 0.25, 0.01)
            }
        }

// Processing hacking progress
        if (hackRemainingTicks > 0) {
            // The countdown is decremented before any check, so starting from 100 the progress
            // messages fire at 80, 60, 40, 20 and 0 remaining ticks.
            hackRemainingTicks--
            val server = serverLevel.server
            val uuid = try { UUID.fromString(hackerUUID) } catch (e: Exception) { null }
            val player = uuid?.let { server.playerList?.getPlayer(it) }

            if (player != null) {
                // If player moved too far away (> 6 blocks), cancel hack
                val distSq = player.position().distanceTo(Vec3(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5))
                if (distSq > 6.0) {
                    player.sendSystemMessage(Component.literal("§c❌ Hack failed! You moved too far away."))
                    hackRemainingTicks = 0
                    hackerUUID = ""
                } else {
                    if (hackRemainingTicks % 20 == 0) {
                        // Progress is 100 minus the share of the 100 ticks still left; 60
                        // remaining ticks shows 40%.
                        val percent = 100 - ((hackRemainingTicks / 100f) * 100).toInt()
                        player.sendSystemMessage(Component.literal("§b📟 Hacking Might of Lilith: §e$percent%..."))
                        level.playSound(
                            null, pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble(),
                            ModSounds.LILITH_TERMINAL_TYPE.get(), SoundSource.BLOCKS, 0.55f,
                            0.94f + level.random.nextFloat() * 0.16f
                        )
                    }
                    
                    // On completion the player joins authorizedOperators, which grants control
                    // through canControl until logout, a hardware lock or a reload.
                    if (hackRemainingTicks == 0 && hackerUUID.isNotEmpty()) {
                        // Done hacking!
                        player.sendSystemMessage(Component.literal("§aHACK COMPLETE! Temporary operator session authorized."))
                        level.playSound(
                            null, pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble(),
                            ModSounds.LILITH_TERMINAL_CONFIRM.get(), SoundSource.BLOCKS, 1.2f, 1.0f
                        )
                        authorizedOperators.add(player.uuid)
                        hackerUUID = ""
                        setChanged()
                    }
                }
            } else {
                // If the hacker goes offline, the hack ends without a message.
                hackRemainingTicks = 0
                hackerUUID = ""
            }
        }
    }

    /**
     * Sums a per-tick rate for every valid contributor. A contributor is valid when it was renewed
     * within 8 ticks, is online, has a character listed in the rate map, and is crouching within
     * 20 blocks of the point 2.5 above the block. Two contributors at 0.1 each fill the shield
     * from 0 to 100 in 500 ticks; with no contributors it drains 0.04 per tick, taking 2500 ticks
     * from full to empty.
     */
    private fun processShield(sLevel: ServerLevel) {
        val now = sLevel.gameTime
        // Characters missing from this map count as invalid and are removed from the contributors.
        val rates = mapOf(
            "charlie" to 0.100f,
            "lucifer" to 0.100f,
            "mask" to 0.100f,
            "starline" to 0.065f,
            "adam" to 0.070f,
            "alastor" to 0.060f,
            "vox" to 0.030f,
            "husker" to 0.015f
        )
        
        var totalGain = 0f
        val toRemove = ArrayList<UUID>()
        
        for ((uuid, lastTick) in shieldContributors) {
            if (now - lastTick > 8L) {
                toRemove.add(uuid)
                continue
            }
            
            val player = sLevel.server.playerList.getPlayer(uuid)
            if (player == null) {
                toRemove.add(uuid)
                continue
            }
            
            val character = ModItems.getActiveCharacter(player)
            val rate = rates[character]
            
            if (rate == null) {
                toRemove.add(uuid)
                continue
            }
            
            val dist = player.position().distanceTo(Vec3(
                blockPos.x + 0.5,
                blockPos.y + 2.5,
                blockPos.z + 0.5
            ))
            
            if (!player.isCrouching || dist > 20.0) {
                toRemove.add(uuid)
                continue
            }
            
            totalGain += rate
            
            // A link beam is sent every 5 ticks. Its intensity is rate/0.1 clamped to [0.25, 1],
            // so 0.015 shows as 0.25; its seed XORs the UUID halves with the packed position, so
            // it stays fixed for a given player and block.
            if (now % 5L == 0L) {
                val start = Vec3(player.x, player.eyeY, player.z)
                val end = Vec3(
                    blockPos.x + 0.5,
                    blockPos.y + 2.5,
                    blockPos.z + 0.5
                )
                NetworkHandler.sendLilithShieldBeam(
                    sLevel, start, end, character, (rate / 0.100f).coerceIn(0.25f, 1.0f),
                    player.uuid.mostSignificantBits xor player.uuid.leastSignificantBits xor blockPos.asLong()
                )
            }
        }
        
        // Stale contributors are collected during the loop and removed only after iteration ends.
        for (id in toRemove) {
            shieldContributors.remove(id)
        }
        
        if (totalGain > 0f) {
            shieldCharge = (shieldCharge + totalGain).coerceAtMost(100.0f)
        } else {
            shieldCharge = (shieldCharge - 0.040f).coerceAtLeast(0.0f)
        }
        
        val isNowReady = shieldCharge >= 100f
        // Players whose bounding box meets a 30-block box receive the alert, and only on the tick
        // the charge first reaches 100.
        if (isNowReady && !shieldWasReady) {
            val alertBox = AABB(blockPos).inflate(30.0)
            val alerted = sLevel.players().filter { it.boundingBox.intersects(alertBox) }
            for (p in alerted) {
                p.sendSystemMessage(
                    Component.literal("§6§l✦ SHIELD IS READY! §r§eThe Might of Lilith is fully protected.")
                )
            }
            sLevel.playSound(
                null, blockPos.x + 0.5, blockPos.y + 0.5, blockPos.z + 0.5,
                ModSounds.LILITH_SHIELD_READY.get(), SoundSource.BLOCKS, 2.0f, 1.0f
            )
        }
        shieldWasReady = isNowReady
        
        // Clients receive the shield value every 10 ticks.
        if (now % 10L == 0L) {
            sLevel.sendBlockUpdated(blockPos, blockState, blockState, 2)
        }
    }

    /**
     * Only a full shield absorbs an attack, and it costs 25 charge. After absorbing, the shield
     * sits at 75, so later attacks count toward hits until contributors refill it to 100.
     */
    fun onAttackedByPlayer(attacker: Player) {
        if (level?.isClientSide == true) return
        
        if (shieldCharge >= 100f) {
            shieldCharge = (shieldCharge - 25.0f).coerceAtLeast(0.0f)
            val sLevel = level as? ServerLevel ?: return
            
            sLevel.sendParticles(
                DustParticleOptions(Vector3f(0.6f, 0.0f, 0.9f), 2.0f),
                blockPos.x + 0.5, blockPos.y + 2.5, blockPos.z + 0.5,
                20, 0.8, 0.8, 0.8, 0.05
            )
            sLevel.sendParticles(
                ParticleTypes.CRIT,
                blockPos.x + 0.5, blockPos.y + 2.5, blockPos.z + 0.5,
                10, 0.5, 0.5, 0.5, 0.1
            )
            
            attacker.sendSystemMessage(
                Component.literal("§5⚡ The Might of Lilith is shielded! Your attack was absorbed.")
            )
            
            level?.playSound(
                null, blockPos.x.toDouble(), blockPos.y.toDouble(), blockPos.z.toDouble(),
                ModSounds.LILITH_SHIELD_HIT.get(), SoundSource.BLOCKS, 1.1f,
                0.96f + sLevel.random.nextFloat() * 0.08f
            )
            return
        }
        
        hits++
        val remaining = ((20 - hits) * 5).coerceAtLeast(0)
        level?.playSound(
            null, blockPos.x.toDouble(), blockPos.y.toDouble(), blockPos.z.toDouble(),
            ModSounds.PREMIUM_IMPACT.get(), SoundSource.BLOCKS, 0.85f, 1.08f
        )
        
        // Warn players nearby about remaining block integrity
        val pos = blockPos
        val sLevel = level as? ServerLevel ?: return
        val box = AABB(pos).inflate(15.0)
        val players = sLevel.players().filter { it.boundingBox.intersects(box) }
        for (p in players) {
            p.sendSystemMessage(Component.literal("§c⚠️ Might of Lilith block integrity: §e$remaining% ⚠️"))
        }
        
        // The 20th counted hit triggers detonate; hits is not reset here.
        if (hits >= 20) {
            detonate()
        }
    }

    /**
     * Any nonzero shield charge, even partial, cancels the whole detonation, empties the shield
     * and resets hits. Otherwise the power source is released and the block goes through block
     * clearing, three explosions and entity removal in order, and finally turns into air.
     */
    private fun detonate() {
        val pos = blockPos
        val level = level ?: return
        if (level.isClientSide) return
        // A direct cast is used here because the client-side case has already returned.
        val sLevel = level as ServerLevel
        
        // Golden Shield Coverage check!
        if (shieldCharge > 0f) {
            shieldCharge = 0f
            hits = 0
            setChanged()
            
            // Dramatic shield burn VFX
            sLevel.sendParticles(
                DustParticleOptions(Vector3f(1.0f, 0.82f, 0.0f), 3.0f),
                pos.x + 0.5, pos.y + 2.5, pos.z + 0.5,
                200, 5.0, 5.0, 5.0, 0.3
            )
            sLevel.sendParticles(
                ParticleTypes.EXPLOSION_EMITTER,
                pos.x + 0.5, pos.y + 2.5, pos.z + 0.5,
                6, 3.0, 3.0, 3.0, 0.1
            )
            sLevel.sendParticles(
                ParticleTypes.FLASH,
                pos.x + 0.5, pos.y + 2.5, pos.z + 0.5,
                1, 0.0, 0.0, 0.0, 0.0
            )
            
            level.playSound(
                null, pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble(),
                ModSounds.LILITH_SHIELD_BREAK.get(), SoundSource.BLOCKS, 3.0f, 1.0f
            )
            
            val alertBox = AABB(pos).inflate(30.0)
            val alerted = sLevel.players().filter { it.boundingBox.intersects(alertBox) }
            for (p in alerted) {
                p.sendSystemMessage(
                    Component.literal("§6§l⚡ THE SHIELD HELD! §r§eThe Might of Lilith's golden shield absorbed the entire explosion! The shield has burned out.")
                )
            }
            return
        }
        
        // 1. Release the power source (the captured character or boss)
        releasePowerSource()
        
        // 2. Destroy blocks around (sphere destruction)
        val radius = 25
        // The sphere is sampled every 3 blocks, giving 17 points per axis. Each sample within
        // radius 25 is cleared with probability 1 - d²/625; for example, the offset (9, 9, 9) has
        // d² = 243 and is cleared with chance about 0.61. Bedrock is kept, and 10% of cleared
        // cells become fire.
        for (x in -radius..radius step 3) {
            for (y in -radius..radius step 3) {
                for (z in -radius..radius step 3) {
                    val distSqr = x*x + y*y + z*z
                    if (distSqr <= radius * radius) {
                        // Destruction chance falls off with distance from the center
                        if (Math.random() < (1.0 - distSqr.toDouble() / (radius * radius))) {
                            val bp = pos.offset(x, y, z)
                            val state = sLevel.getBlockState(bp)
                            if (state.block != Blocks.BEDROCK) {
                                val newState = if (Math.random() < 0.1) Blocks.FIRE.defaultBlockState() else Blocks.AIR.defaultBlockState()
                                sLevel.setBlock(bp, newState, 3)
                            }
                        }
                    }
                }
            }
        }
        
        // 3. Explosions
        sLevel.explode(null, pos.x + 0.5, pos.y + 0.5, pos.z + 0.5, 30f, true, Level.ExplosionInteraction.TNT)
        // Secondary bursts offset from the center
        sLevel.explode(null, pos.x + 5.5, pos.y + 0.5, pos.z - 5.5, 20f, true, Level.ExplosionInteraction.TNT)
        sLevel.explode(null, pos.x - 5.5, pos.y + 0.5, pos.z + 5.5, 20f, true, Level.ExplosionInteraction.TNT)
        
        // Kill all entities inside the region
        val killBox = AABB(pos).inflate(50.0)
        // A null filter entity returns every entity type in the box, up to 50 blocks out. Players
        // take maximal magic damage, and every other entity, including items, is discarded
        // outright.
        val entities = sLevel.getEntities(null, killBox)
        for (ent in entities) {
            if (ent is Player) {
                ent.hurt(sLevel.damageSources().magic(), Float.MAX_VALUE)
            } else {
                ent.discard()
            }
        }
        
        // Finally remove the block itself
        sLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)
    }

    /**
     * Returns true when either a player or a boss record was cleared. The player-side cleanup
     * (tag, invisibility, flag, sync, message) happens only if the player is online; the block's
     * record is cleared either way.
     */
    fun releasePowerSource(): Boolean {
        var releasedAny = false
        if (capturedPlayerUUID.isNotEmpty()) {
            val player = level?.let {
                val server = it.server
                val uuid = try { UUID.fromString(capturedPlayerUUID) } catch (e: Exception) { null }
                uuid?.let { id -> server?.playerList?.getPlayer(id) }
            }
            if (player != null) {
                player.removeTag("nexuspowers_lilith_captured")
                player.removeEffect(MobEffects.INVISIBILITY)
                player.nexusData.isCaptured = false
                if (player is ServerPlayer) {
                    NetworkHandler.sync(player)
                }
                player.sendSystemMessage(Component.literal("§a🔓 You have been released from the Might of Lilith containment chamber!"))
            }
            capturedPlayerUUID = ""
            capturedPlayerName = ""
            releasedAny = true
        }
        // The boss entity was discarded at capture time, so releasing only resets the type string
        // and spawns nothing.
        if (capturedBossType != "none") {
            capturedBossType = "none"
            releasedAny = true
        }
        if (releasedAny) {
            setChanged()
            level?.playSound(
                null, blockPos.x + 0.5, blockPos.y + 0.7, blockPos.z + 0.5,
                ModSounds.LILITH_RELEASE.get(), SoundSource.BLOCKS, 1.4f, 1.0f
            )
        }
        return releasedAny
    }

    /**
     * Fails when the chamber is occupied or the player has no active character. The move into the
     * chamber itself happens on the next tick, when tick teleports the tracked player.
     */
    fun capturePlayer(player: Player): Boolean {
        if (capturedPlayerUUID.isNotEmpty() || capturedBossType != "none") return false
        val activeChar = ModItems.getActiveCharacter(player)
        if (activeChar == "none") return false
        
        capturedPlayerUUID = player.uuid.toString()
        capturedPlayerName = player.gameProfile.name
        
        player.addTag("nexuspowers_lilith_captured")
        player.nexusData.isCaptured = true
        if (player is ServerPlayer) {
            NetworkHandler.sync(player)
        }
        player.sendSystemMessage(Component.literal("§c⚠️ Teleported into the Might of Lilith chamber as a power source!"))
        
        level?.playSound(
            null, blockPos.x + 0.5, blockPos.y + 0.7, blockPos.z + 0.5,
            ModSounds.LILITH_CONTAINMENT.get(), SoundSource.BLOCKS, 1.5f, 1.0f
        )
        setChanged()
        return true
    }

    /**
     * Searches a 15-block box and takes the first boss of the requested type that the level
     * returns. That boss is discarded, so it is stored only as a type string.
     */
    fun captureBoss(type: String): Boolean {
        if (capturedPlayerUUID.isNotEmpty() || capturedBossType != "none") return false
        if (type != "ender_dragon" && type != "wither") return false
        
        val range = 15.0
        val box = AABB(blockPos).inflate(range)
        
        // Find boss in range
        val lvlVar = level ?: return false
        if (type == "ender_dragon") {
            val dragons = lvlVar.getEntitiesOfClass(EnderDragon::class.java, box)
            if (dragons.isNotEmpty()) {
                val dragon = dragons[0]
                dragon.discard()
                capturedBossType = "ender_dragon"
                setChanged()
                
                lvlVar.playSound(
                    null, blockPos.x + 0.5, blockPos.y + 0.7, blockPos.z + 0.5,
                    ModSounds.LILITH_CONTAINMENT.get(), SoundSource.BLOCKS, 1.5f, 0.92f
                )
                return true
            }
        } else {
            val withers = lvlVar.getEntitiesOfClass(WitherBoss::class.java, box)
            if (withers.isNotEmpty()) {
                val wither = withers[0]
                wither.discard()
                capturedBossType = "wither"
                setChanged()
                
                lvlVar.playSound(
                    null, blockPos.x + 0.5, blockPos.y + 0.7, blockPos.z + 0.5,
                    ModSounds.LILITH_CONTAINMENT.get(), SoundSource.BLOCKS, 1.5f, 0.82f
                )
                return true
            }
        }
        return false
    }

    /**
     * The checks run in order: hardware lock, then the character requirement, then an already
     * running hack. Progress and completion are handled by the tick loop.
     */
    fun startHacking(player: Player) {
        if (hardwareLocked) {
            player.sendSystemMessage(Component.literal("§cHardware key lock engaged. Remote intrusion is isolated."))
            return
        }
        if (ModItems.getActiveCharacter(player) != "vox") {
            player.sendSystemMessage(Component.literal("§cThis intrusion protocol requires Vox's signal architecture."))
            return
        }
        if (hackerUUID.isNotEmpty()) {
            player.sendSystemMessage(Component.literal("§cBlock is already being hacked by someone else!"))
            return
        }
        hackerUUID = player.uuid.toString()
        hackRemainingTicks = 100 // 100 ticks = 5 seconds
        player.sendSystemMessage(Component.literal("§b📟 Commencing Might of Lilith hack. Stay close to the block!"))
        setChanged()
    }

    /**
     * Server players receive the full terminal state packet. Any other player gets a chat panel
     * whose buttons run /lilith control commands with this block's coordinates. While the hardware
     * lock is engaged, the status text is always replaced with the lock notice.
     */
    fun openConsole(player: Player, status: String = "SYSTEM READY") {
        if (player is ServerPlayer) {
            val resolvedStatus = if (hardwareLocked) "HARDWARE KEY LOCK ENGAGED // PRESENT BOUND KEY" else status
            NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with { player },
                CannonTerminalStatePacket(
                    pos = worldPosition,
                    installed = player.persistentData.getBoolean("NexusLilithTerminalInstalled"),
                    accessGranted = canControl(player),
                    configured = passcode.isNotEmpty(),
                    hardwareLocked = hardwareLocked,
                    powerSource = getPowerSourceDetails(),
                    yaw = targetYaw,
                    pitch = targetPitch,
                    shield = shieldCharge,
                    stability = aimStability,
                    charging = isCharging,
                    chargeProgress = chargeProgress,
                    operatorName = operatorUUID.toUuidOrNull()?.let { id ->
                        level?.server?.playerList?.getPlayer(id)?.gameProfile?.name
                    } ?: "",
                    status = resolvedStatus
                )
            )
            return
        }

        player.sendSystemMessage(Component.literal("§d=================================="))
        player.sendSystemMessage(Component.literal("§d⚡ MIGHT OF LILITH CONTROL PANEL ⚡"))
        player.sendSystemMessage(Component.literal("§d=================================="))
        
        // Draw current state
        val powerState = getPowerSourceDetails()
        player.sendSystemMessage(Component.literal("§fPower Source: $powerState"))
        player.sendSystemMessage(Component.literal("§fTargeting Direction: §bYaw: $targetYaw°, Pitch: $targetPitch°"))
        
        // Buttons
        val aimMsg = Component.literal("  §a[Aim at My Look Direction]")
        aimMsg.setStyle(aimMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} aim_look")))
        
        Component.literal("  §b[Aim Up] §7| §b[Aim Down] §7| §b[Aim Left] §7| §b[Aim Right]")
        // Each button adjusts aim by 15 degrees. The arguments are yaw then pitch, and left/right
        // send +15/-15 on yaw.
        val aimUp = Component.literal("§a[Aim Up] ").withStyle { it.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} adjust_aim 0 15")) }
        val aimDown = Component.literal("§a[Aim Down] ").withStyle { it.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} adjust_aim 0 -15")) }
        val aimLeft = Component.literal("§a[Aim Left] ").withStyle { it.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} adjust_aim 15 0")) }
        val aimRight = Component.literal("§a[Aim Right]").withStyle { it.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} adjust_aim -15 0")) }
        val adjustGroupUpdated = Component.empty().append("  ").append(aimUp).append(aimDown).append(aimLeft).append(aimRight)

        val fireMsg = Component.literal("§4🔥 [FIRE MIGHT OF LILITH]")
        fireMsg.setStyle(fireMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} fire")))

        val releaseMsg = Component.literal("§e🔓 [Release Captured Entity]")
        releaseMsg.setStyle(releaseMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} release")))

        val teleportInMsg = Component.literal("§b📥 [Scan & Teleport Nearby Player In]")
        teleportInMsg.setStyle(teleportInMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} list_players")))

        val bossCaptureMsg = Component.literal("§d👾 [Capture Nearby Ender Dragon/Wither]")
        bossCaptureMsg.setStyle(bossCaptureMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} list_bosses")))

        player.sendSystemMessage(aimMsg)
        player.sendSystemMessage(adjustGroupUpdated)
        player.sendSystemMessage(teleportInMsg)
        player.sendSystemMessage(bossCaptureMsg)
        player.sendSystemMessage(releaseMsg)
        player.sendSystemMessage(fireMsg)
        player.sendSystemMessage(Component.literal("§d=================================="))
    }

    /**
     * A captured player takes priority over a boss in this text, although the two are never both
     * set.
     */
    fun getPowerSourceDetails(): String {
        return when {
            capturedPlayerUUID.isNotEmpty() -> "PLAYER // $capturedPlayerName"
            capturedBossType != "none" -> "BOSS // ${capturedBossType.uppercase()}"
            else -> "None"
        }
    }

    /**
     * Locked always denies. Unlocked with no passcode allows anyone, and with a passcode only
     * players in authorizedOperators; reach is checked separately in handleTerminalAction.
     */
    fun canControl(player: Player): Boolean =
        !hardwareLocked && (passcode.isEmpty() || authorizedOperators.contains(player.uuid))

    /**
     * The checks run in order: reach first, then logout (allowed even while locked), then the lock
     * gate, then hack, login and install (which need no session), and only then actions that
     * require canControl.
     */
    fun handleTerminalAction(player: ServerPlayer, action: String, argument: String) {
        if (!canPlayerInteract(player)) return
        if (action == "logout") {
            authorizedOperators.remove(player.uuid)
            if (operatorUUID == player.uuid.toString())
                cleanupOperator(player.serverLevel())
            openConsole(player, "SESSION CLOSED // CIPHER REMAINS STORED")
            return
        }
        if (hardwareLocked) {
            openConsole(player, "HARDWARE KEY LOCK ENGAGED // PRESENT BOUND KEY")
            return
        }
        when(action) {
            "hack" -> { startHacking(player); return }
            "login" -> {
                if (argument == passcode) { authorizedOperators.add(player.uuid); openConsole(player, "ACCESS GRANTED") }
                else openConsole(player, "ACCESS DENIED // INVALID CIPHER")
                return
            }
            "install" -> {
                if (passcode.isEmpty()) {
                    if (argument.length < 4) { openConsole(player, "INSTALL FAILED: CIPHER TOO SHORT"); return }
                    passcode = argument; authorizedOperators.add(player.uuid)
                }
                player.persistentData.putBoolean("NexusLilithTerminalInstalled", true)
                openConsole(player, "INSTALLATION COMPLETE // HARDWARE LINKED")
                return
            }
        }
        if (!canControl(player)) {
            openConsole(player, "SECURITY INTERLOCK: AUTHENTICATION REQUIRED")
            return
        }
        when (action) {
            "capture_player" -> {
                // Picks the nearest other player within 12 blocks who has an active character.
                val operator = level?.getEntitiesOfClass(Player::class.java, AABB(blockPos).inflate(12.0))
                    ?.filter { it.uuid != player.uuid && ModItems.getActiveCharacter(it) != "none" }
                    ?.minByOrNull { it.distanceToSqr(Vec3.atCenterOf(blockPos)) }
                openConsole(player, if (operator != null && capturePlayer(operator)) "CAPTURED ${operator.gameProfile.name}" else "NO VALID POWERED PLAYER IN RANGE")
            }
            "adjust" -> {
                // The argument has the form "yaw,pitch" and each part is clamped to ±5 per call;
                // missing or non-numeric parts count as 0. For example, "12,-3" moves the aim by
                // +5 and -3.
                val values = argument.split(",")
                val yaw = values.getOrNull(0)?.toFloatOrNull() ?: 0f
                val pitch = values.getOrNull(1)?.toFloatOrNull() ?: 0f
                setAim(targetYaw + yaw.coerceIn(-5f, 5f), targetPitch + pitch.coerceIn(-5f, 5f))
                openConsole(player, "TRUNNION OFFSET APPLIED")
            }
            "aim_look" -> { setAim(player.yRot, player.xRot); openConsole(player, "VIEW VECTOR ACQUIRED") }
            "fire" -> { fireCannon(player); openConsole(player, if (isCharging) "CAPACITOR CHARGE SEQUENCE ACTIVE" else "DISCHARGE INTERLOCK HELD") }
            "mount" -> mountOperator(player)
            "capture_boss" -> {
                val origin = Vec3.atCenterOf(blockPos); val area = AABB(blockPos).inflate(18.0)
                val dragon = level?.getEntitiesOfClass(EnderDragon::class.java, area)?.minByOrNull { it.distanceToSqr(origin) }
                val wither = level?.getEntitiesOfClass(WitherBoss::class.java, area)?.minByOrNull { it.distanceToSqr(origin) }
                // The wither is chosen when there is no dragon or the dragon is not strictly
                // closer, so a tie goes to the wither; the dragon is chosen only when it is
                // strictly nearer or no wither was found.
                val type = when { dragon == null && wither == null -> null; wither != null && (dragon == null || !(dragon.distanceToSqr(origin) < wither.distanceToSqr(origin))) -> "wither"; else -> "ender_dragon" }
                openConsole(player, if (type != null && captureBoss(type)) "BOSS CONTAINMENT LOCKED" else "NO CAPTURABLE BOSS IN RANGE")
            }
            "refresh" -> openConsole(player, "FULL SYSTEM POLL COMPLETE")
            "release" -> openConsole(player, if (releasePowerSource()) "CONTAINMENT RELEASED" else "CHAMBER ALREADY EMPTY")
            else -> openConsole(player, "UNKNOWN COMMAND REJECTED")
        }
    }

    /**
     * Allows one gunner at a time. The seat is an invisible, invulnerable, gravity-free armor
     * stand at the articulated seat point, carrying the tag that processOperator uses to clean up
     * stray seats; if spawning or mounting fails, the stand is discarded again.
     */
    private fun mountOperator(player: ServerPlayer) {
        val serverLevel = level as? ServerLevel ?: return
        if (operatorUUID.isNotEmpty()) {
            openConsole(player, "GUNNER SEAT OCCUPIED")
            return
        }
        val stand = articulatedPoint(targetYaw, targetPitch, Vec3(0.5, 0.6, 14.5 / 32.0))
        val seat = ArmorStand(serverLevel, stand.x, stand.y - 1.1, stand.z).apply {
            isInvisible = true
            isNoGravity = true
            isInvulnerable = true
            isSilent = true
            setNoBasePlate(true)
            addTag("nexuspowers_lilith_seat")
        }
        if (serverLevel.addFreshEntity(seat) && player.startRiding(seat, true)) {
            operatorUUID = player.uuid.toString()
            seatUUID = seat.uuid.toString()
            player.sendSystemMessage(Component.literal("§6Gunner seat engaged. Move your view slowly; dismount to lock the solution."))
        } else {
            seat.discard()
            openConsole(player, "GUNNER SEAT DEPLOYMENT FAILED")
        }
    }

    /**
     * Lists players within 5 blocks, excluding the caller and any player already captured, who
     * have an active character; each entry carries a teleport_in command with that player's name.
     */
    fun listNearbyPlayers(player: Player) {
        val range = 5.0
        val box = AABB(blockPos).inflate(range)
        val nearbyPlayers = level?.getEntitiesOfClass(Player::class.java, box) ?: return
        
        player.sendSystemMessage(Component.literal("§b--- Nearby Players to Power Chamber ---"))
        var count = 0
        for (p in nearbyPlayers) {
            if (p.uuid != player.uuid && p.uuid.toString() != capturedPlayerUUID) {
                val activeChar = ModItems.getActiveCharacter(p)
                if (activeChar != "none") {
                    val pMsg = Component.literal("  §e* §b${p.gameProfile.name} §7($activeChar) §a[Teleport In]")
                    pMsg.setStyle(pMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} teleport_in ${p.gameProfile.name}")))
                    player.sendSystemMessage(pMsg)
                    count++
                }
            }
        }
        if (count == 0) {
            player.sendSystemMessage(Component.literal("§7No players with powers found within 5 blocks."))
        }
        player.sendSystemMessage(Component.literal("§b--------------------------------------"))
    }

    /**
     * Lists every dragon and wither within 15 blocks, each with a capture command for its type.
     */
    fun listNearbyBosses(player: Player) {
        val range = 15.0
        val box = AABB(blockPos).inflate(range)
        val lvl = level ?: return
        val dragons = lvl.getEntitiesOfClass(EnderDragon::class.java, box)
        val withers = lvl.getEntitiesOfClass(WitherBoss::class.java, box)
        
        player.sendSystemMessage(Component.literal("§b--- Nearby Bosses to Power Chamber ---"))
        var count = 0
        for (d in dragons) {
            val dMsg = Component.literal("  §d* Ender Dragon §a[Capture]")
            dMsg.setStyle(dMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} capture_boss ender_dragon")))
            player.sendSystemMessage(dMsg)
            count++
        }
        for (w in withers) {
            val wMsg = Component.literal("  §d* Wither §a[Capture]")
            wMsg.setStyle(wMsg.style.withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lilith control ${blockPos.x} ${blockPos.y} ${blockPos.z} capture_boss wither")))
            player.sendSystemMessage(wMsg)
            count++
        }
        if (count == 0) {
            player.sendSystemMessage(Component.literal("§7No Ender Dragons or Withers found within 15 blocks."))
        }
        player.sendSystemMessage(Component.literal("§b--------------------------------------"))
    }

    /**
     * Refuses in this order: while charging, while the seat is manned, while aim stability is
     * below 0.9, or with no power source. On success it snapshots caller and aim, sends the charge
     * visuals from the muzzle, and starts the 74-tick countdown.
     */
    fun fireCannon(caller: Player) {
        val level = level
        val serverLevel = level as? ServerLevel ?: return
        if (chargeTicksRemaining > 0) {
            caller.sendSystemMessage(Component.literal("§cDischarge capacitors are already charging."))
            return
        }
        if (operatorUUID.isNotEmpty()) {
            caller.sendSystemMessage(Component.literal("§cDismount the gunner seat before arming the cannon."))
            return
        }
        if (aimStability < 0.90f) {
            caller.sendSystemMessage(Component.literal("§cTargeting solution is still moving. Wait for trunnion stabilization."))
            return
        }
        if (capturedPlayerUUID.isEmpty() && capturedBossType == "none") {
            caller.sendSystemMessage(Component.literal("§cCannot charge: containment chamber has no power source."))
            return
        }
        chargeTicksRemaining = chargeDurationTicks
        pendingCallerUUID = caller.uuid.toString()
        pendingShotYaw = targetYaw
        pendingShotPitch = targetPitch
        val muzzle = muzzleSolution(pendingShotYaw, pendingShotPitch)
        NetworkHandler.sendCannonChargeVfx(serverLevel, muzzle.first, muzzle.second, currentVisualSkin())
        serverLevel.playSound(null, blockPos.x + 0.5, blockPos.y + 1.5, blockPos.z + 0.5, ModSounds.LILITH_CANNON_CHARGE.get(), SoundSource.BLOCKS, 3.2f, 1.0f)
        caller.sendSystemMessage(Component.literal("§6Discharge armed. Capacitor saturation in 3.7 seconds."))
        serverLevel.sendBlockUpdated(blockPos, blockState, blockState, 2)
    }

    /**
     * For a captured player this yields the active character, or the last one used when none is
     * active. If that player is offline it falls back to capturedBossType, which is "none"
     * whenever a player is held.
     */
    private fun currentVisualSkin(): String = when {
        capturedPlayerUUID.isNotEmpty() -> capturedPlayerUUID.toUuidOrNull()?.let {
            level?.server?.playerList?.getPlayer(it)?.let { player ->
                ModItems.getActiveCharacter(player).takeIf { c -> c != "none" } ?: player.nexusData.lastActiveCharacter
            }
        } ?: capturedBossType
        else -> capturedBossType
    }

    /**
     * Uses the game's yaw/pitch convention: yaw 0 faces +Z, yaw 90 faces -X, and positive pitch
     * points down. `up` is perpendicular to `forward`. For yaw 0 and pitch 0 the muzzle is 6.875
     * blocks toward +Z and 1.484375 above the block's bottom center.
     */
    private fun muzzleSolution(yaw: Float, pitch: Float): Pair<Vec3, Vec3> {
        val yRad = Math.toRadians(yaw.toDouble())
        val pRad = Math.toRadians(pitch.toDouble())
        val forward = Vec3(-sin(yRad) * cos(pRad), -sin(pRad), cos(yRad) * cos(pRad)).normalize()
        val up = Vec3(sin(yRad) * sin(pRad), cos(pRad), -cos(yRad) * sin(pRad))
        val pivot = Vec3(blockPos.x + 0.5, blockPos.y.toDouble(), blockPos.z + 0.5)
        return pivot.add(forward.scale(55.0 / 8.0)).add(up.scale(95.0 / 64.0)) to forward
    }

    /**
     * Runs when the charge finishes. It re-checks for a power source, picks a rank, name and color
     * from the source, adds cooldowns to a captured player, starts the beam sweep state, and then
     * clears a 3×3×3 tunnel along the first 150 blocks of the shot.
     */
    private fun executeCannonShot(caller: Player, targetYaw: Float, targetPitch: Float) {
        val level = level ?: return
        if (level.isClientSide) return

        val hasSource = capturedPlayerUUID.isNotEmpty() || capturedBossType != "none"
        if (!hasSource) {
            caller.sendSystemMessage(Component.literal("§cCannot fire Might of Lilith: Containment chamber has no Power Source!"))
            return
        }

        // Every branch below assigns rank exactly once, which the compiler requires for this val.
        val rank: Int
        var rankName: String
        var beamColor: Vector3f
        var visualSkin: String = capturedBossType

        if (capturedPlayerUUID.isNotEmpty()) {
            val server = level.server
            val uuid = try { UUID.fromString(capturedPlayerUUID) } catch (e: Exception) { null }
            val capturedPlayer = uuid?.let { server?.playerList?.getPlayer(it) }
            // An offline captured player counts as "none" and falls to the rank-12 default.
            val characterType = if (capturedPlayer != null) {
                val activeChar = ModItems.getActiveCharacter(capturedPlayer)
                if (activeChar != "none") activeChar else capturedPlayer.nexusData.lastActiveCharacter
            } else "none"
            visualSkin = characterType

            when (characterType) {
                "mask" -> { rank = 1; rankName = "The Mask"; beamColor = Vector3f(0.3f, 1.0f, 0.08f) }
                "adam" -> { rank = 2; rankName = "Adam"; beamColor = Vector3f(1.0f, 0.75f, 0.1f) }
                "alastor" -> { rank = 3; rankName = "Alastor"; beamColor = Vector3f(0.0f, 0.6f, 0.1f) }
                "starline" -> { rank = 6; rankName = "Dr. Starline"; beamColor = Vector3f(0.48f, 0.22f, 1.0f) }
                "sans" -> { rank = 6; rankName = "Sans"; beamColor = Vector3f(0.0f, 0.4f, 1.0f) }
                "sonic" -> { rank = 7; rankName = "Sonic"; beamColor = Vector3f(0.1f, 0.6f, 0.9f) }
                "chara" -> { rank = 8; rankName = "Chara"; beamColor = Vector3f(1.0f, 0.03f, 0.1f) }
                "husker" -> { rank = 9; rankName = "Husker"; beamColor = Vector3f(0.8f, 0.0f, 0.4f) }
                "vox" -> { rank = 10; rankName = "Vox"; beamColor = Vector3f(0.0f, 0.9f, 0.9f) }
                "eggman" -> { rank = 11; rankName = "Eggman"; beamColor = Vector3f(0.95f, 0.0f, 0.0f) }
                "lucifer" -> { rank = 1; rankName = "Lucifer"; beamColor = Vector3f(1.0f, 0.85f, 0.0f) }
                else -> { rank = 12; rankName = "Unknown Power"; beamColor = Vector3f(0.5f, 0.5f, 0.5f) }
            }

            if (capturedPlayer != null) {
                val data = capturedPlayer.nexusData
                // 1200 ticks is added to every shared ability cooldown and to the cooldowns
                // specific to the captured player's character.
                val addedCD = 1200
                data.slashCooldown += addedCD
                data.slowCooldown += addedCD
                data.possessCooldown += addedCD
                data.auraCooldown += addedCD
                data.secondChanceCooldown += addedCD

                when (characterType) {
                    "eggman" -> {
                        data.eggmanCooldown1 += addedCD
                        data.eggmanCooldown2 += addedCD
                        data.eggmanCooldown3 += addedCD
                        data.eggmanCooldown4 += addedCD
                        data.eggmanCooldown5 += addedCD
                    }
                    "husker" -> {
                        data.huskerCooldown1 += addedCD
                        data.huskerCooldown2 += addedCD
                        data.huskerCooldown3 += addedCD
                        data.huskerCooldown4 += addedCD
                    }
                    "alastor" -> {
                        data.alastorCooldown1 += addedCD
                        data.alastorCooldown2 += addedCD
                        data.alastorCooldown3 += addedCD
                        data.alastorCooldown4 += addedCD
                        data.alastorCooldown5 += addedCD
                    }
                    "vox" -> {
                        data.voxCooldown1 += addedCD
                        data.voxCooldown2 += addedCD
                        data.voxCooldown3 += addedCD
                        data.voxCooldown4 += addedCD
                    }
                    "adam" -> {
                        data.adamCooldown1 += addedCD
                        data.adamCooldown2 += addedCD
                        data.adamCooldown3 += addedCD
                        data.adamCooldown4 += addedCD
                    }
                    "mask" -> {
                        for (i in 0..5) data.setMaskCooldown(i, data.getMaskCooldown(i) + addedCD)
                    }
                    "sans" -> {
                        data.sansCooldown1 += addedCD
                        data.sansCooldown2 += addedCD
                        data.sansCooldown3 += addedCD
                        data.sansCooldown5 += addedCD
                    }
                    "sonic" -> {
                        data.sonicCooldown1 += addedCD
                        data.sonicCooldown2 += addedCD
                        data.sonicCooldown3 += addedCD
                        data.sonicCooldown4 += addedCD
                        data.sonicCooldown5 += addedCD
                    }
                    "lucifer" -> {
                        data.luciferCooldown2 += addedCD
                        data.luciferCooldown4 += addedCD
                    }
                    "starline" -> {
                        for (i in 0..5) data.setStarlineCooldown(i, data.getStarlineCooldown(i) + addedCD)
                    }
                }
                NetworkHandler.sync(capturedPlayer)
            }
        } else if (capturedBossType == "ender_dragon") {
            rank = 4; rankName = "Ender Dragon"; beamColor = Vector3f(0.5f, 0.0f, 0.5f)
        } else {
            rank = 5; rankName = "Wither"; beamColor = Vector3f(0.15f, 0.15f, 0.15f)
        }

        caller.sendSystemMessage(Component.literal("§d[Might of Lilith] §aFIRING BEAM! §7(Power: $rankName - Rank $rank)"))

        val yRad = Math.toRadians(targetYaw.toDouble())
        val pRad = Math.toRadians(targetPitch.toDouble())

        val dx = -sin(yRad) * cos(pRad)
        val dy = -sin(pRad)
        val dz = cos(yRad) * cos(pRad)
        val dir = Vec3(dx, dy, dz).normalize()

        val pivot = Vec3(blockPos.x + 0.5, blockPos.y.toDouble(), blockPos.z + 0.5)
        val upX = sin(yRad) * sin(pRad)
        val upY = cos(pRad)
        val upZ = -cos(yRad) * sin(pRad)
        val up = Vec3(upX, upY, upZ)
        // This repeats muzzleSolution's math, so the beam starts where the charge visuals were
        // shown.
        val start = pivot.add(dir.scale(55.0 / 8.0)).add(up.scale(95.0 / 64.0))

        val serverLevel = level as ServerLevel
        NetworkHandler.sendCannonVfx(serverLevel, start, dir, visualSkin)
        activeBeamStart = start
        activeBeamDirection = dir
        activeBeamSkin = visualSkin
        // The lethal sweep lasts 88 ticks, and the victim set and counters restart for each shot.
        activeBeamTicks = 88
        activeBeamVictims.clear()
        activeBeamCandidates = 0
        activeBeamLivingErased = 0
        activeBeamItemsErased = 0
        LOGGER.info(
            "[Nexus VFX Audit] Lilith discharge armed at {} along {} for 150 blocks (caller={}, skin={})",
            start, dir, caller.gameProfile.name, visualSkin
        )

        serverLevel.playSound(null, start.x, start.y, start.z, ModSounds.LILITH_CANNON_IGNITION.get(), SoundSource.BLOCKS, 4.0f, 1.0f)
        serverLevel.playSound(null, start.x, start.y, start.z, ModSounds.LILITH_CANNON_BEAM.get(), SoundSource.BLOCKS, 3.25f, 1.0f)
        serverLevel.playSound(null, blockPos.x + 0.5, blockPos.y + 1.0, blockPos.z + 0.5, ModSounds.LILITH_CANNON_TAIL.get(), SoundSource.BLOCKS, 3.8f, 1.0f)

        val coreDust = DustParticleOptions(beamColor, 2.5f)

        val beamLength = 150
        // The loop walks the beam in half-block steps but clears only on even steps, so it clears
        // at 151 points one block apart. Each point clears its 3×3×3 neighborhood of non-air
        // blocks, sparing bedrock and the cannon block itself.
        for (i in 0..beamLength * 2) {
            val step = i * 0.5
            val currentPos = start.add(dir.scale(step))

            if (i % 2 == 0) {
                val blockPosAtBeam = BlockPos.containing(currentPos)
                for (xOffset in -1..1) {
                    for (yOffset in -1..1) {
                        for (zOffset in -1..1) {
                            val targetBP = blockPosAtBeam.offset(xOffset, yOffset, zOffset)
                            val bState = serverLevel.getBlockState(targetBP)
                            if (!bState.isAir && bState.block != Blocks.BEDROCK && bState.block != ModBlocks.MIGHT_OF_LILITH.get()) {
                                serverLevel.setBlock(targetBP, Blocks.AIR.defaultBlockState(), 3)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick it collects entities in the beam's bounding box inflated by 4.25. An entity is hit
     * only when its own box, inflated by 4.25, is crossed by the 150-block segment. The captured
     * player is skipped, items and other non-living entities are discarded, and each living entity
     * is killed once per shot.
     */
    private fun processActiveBeam(serverLevel: ServerLevel) {
        if (activeBeamTicks <= 0) return
        activeBeamTicks -= 1
        val length = 150.0
        val end = activeBeamStart.add(activeBeamDirection.scale(length))
        val lethalRadius = 4.25
        val corridor = AABB(activeBeamStart, end).inflate(lethalRadius)
        val capturedId = capturedPlayerUUID.toUuidOrNull()
        for (entity in serverLevel.getEntities(null, corridor)) {
            if (entity.uuid == capturedId) continue
            val center = entity.position().add(0.0, entity.bbHeight * 0.5, 0.0)
            // The coarse box for a diagonal beam is far larger than the beam itself, so this
            // per-entity segment test is what actually limits the hits to the corridor.
            if (!entity.boundingBox.inflate(lethalRadius).clip(activeBeamStart, end).isPresent) continue
            activeBeamCandidates++
            when (entity) {
                is ItemEntity -> { activeBeamItemsErased++; entity.discard() }
                is LivingEntity -> {
                    // Set.add returns false for entities already handled by this shot, so an
                    // entity that survives is not struck again on later ticks.
                    if (activeBeamVictims.add(entity.uuid)) {
                        activeBeamLivingErased++
                        val geometryPosition = entity.position()
                        NetworkHandler.sendCannonVictimDissolve(serverLevel, geometryPosition, activeBeamSkin)
                        serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 24, 0.42, 0.82, 0.42, 0.045)
                        serverLevel.sendParticles(ParticleTypes.ASH, center.x, center.y, center.z, 34, 0.52, 0.92, 0.52, 0.022)
                        val fatalSource = serverLevel.damageSources().fellOutOfWorld()
                        // Clearing invulnerableTime stops recent damage from making the hit
                        // ignored. If the entity is still alive afterwards, its health is zeroed
                        // and die is called directly.
                        entity.invulnerableTime = 0
                        entity.hurt(fatalSource, Float.MAX_VALUE)
                        if (entity.isAlive) {
                            entity.health = 0f
                            entity.die(fatalSource)
                        }
                    }
                }
                else -> entity.discard()
            }
        }
        // On the last tick, the totals are logged and the victim set is emptied.
        if (activeBeamTicks == 0) {
            LOGGER.info(
                "[Nexus VFX Audit] Lilith discharge complete: candidates={}, livingErased={}, itemsErased={}, origin={}, direction={}",
                activeBeamCandidates, activeBeamLivingErased, activeBeamItemsErased, activeBeamStart, activeBeamDirection
            )
            activeBeamVictims.clear()
        }
    }

    companion object {
        private val LOGGER = LogUtils.getLogger()
        /**
         * The maximum distance from a player's eyes to interactionBounds for canPlayerInteract to
         * allow interaction.
         */
        const val INTERACTION_REACH = 6.0

        /**
         * The interaction box spans 5 blocks in x from -2 to +3, 5 blocks up, and in z from -6.375
         * to +3.
         */
        fun interactionBounds(pos: BlockPos): AABB =
            AABB(pos.x - 2.0, pos.y.toDouble(), pos.z - 6.375, pos.x + 3.0, pos.y + 5.0, pos.z + 3.0)

        /**
         * Copy-on-write list: iterators see a snapshot, so client instances can be added or
         * removed while another part of the client loops over the list.
         */
        val CLIENT_INSTANCES = CopyOnWriteArrayList<MightOfLilithBlockEntity>()
    }
}
