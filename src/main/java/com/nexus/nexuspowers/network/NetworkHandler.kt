/*
 * Holds the mod's single network channel, registers every packet type on it and offers send
 * helpers that pick recipients for each kind of message. Message ids come from the order of the
 * registration calls, so both sides must run the same register and share PROTOCOL_VERSION. Player
 * data sync goes to the player and to clients tracking them. Deal chain state goes to everyone.
 * Effect packets go either to a 160-block NEAR area around the source or, through a distance loop,
 * to players in the same level within 192 blocks of either end. Each effect packet gets one random
 * seed that all of its recipients share. The only shared state is the set of deal chain pairs that
 * have already been logged.
 */
package com.nexus.nexuspowers.network

import com.mojang.logging.LogUtils
import com.nexus.nexuspowers.getNexusData
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkDirection
import net.minecraftforge.network.NetworkRegistry
import net.minecraftforge.network.PacketDistributor
import net.minecraftforge.network.simple.SimpleChannel

/**
 * Whether a player is locked out of all Lilith powers: true if they are captured right now
 * (isCaptured) OR carry the nexuspowers_lilith_captured tag.
 */
fun ServerPlayer.isLilithPowerLocked(): Boolean =
    getNexusData(this).isCaptured || m_19880_().contains("nexuspowers_lilith_captured")

/**
 * The same check in the call form the packets use, `isLilithPowerLocked(player)`. The JVM name
 * differs because the extension above compiles to the same static signature.
 */
@JvmName("isLilithPowerLockedOf")
fun isLilithPowerLocked(player: ServerPlayer): Boolean = player.isLilithPowerLocked()

/**
 * Singleton, so CHANNEL is created once when the object is first touched and is reused by every
 * send helper.
 */
object NetworkHandler {
    // Used only for the one-time deal chain audit line.
    private val LOGGER = LogUtils.getLogger()
    // Concurrent key set, so sends from more than one thread can add keys without extra locking.
    // Keys are only ever added in this object and never removed.
    private val auditedDealChains: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    // Both predicates below accept only this exact string, so a peer on another value is refused.
    // This guards against id mismatches when the list in register changes.
    private const val PROTOCOL_VERSION = "19"
    val CHANNEL: SimpleChannel = NetworkRegistry.newSimpleChannel(
        ResourceLocation("nexuspowers", "main"),
        { PROTOCOL_VERSION },
        { it == PROTOCOL_VERSION },
        { it == PROTOCOL_VERSION }
    )

    // Each call takes the next id, starting from 0. For example, the entries above the Lilith
    // comment take ids 0 to 13, so MightOfLilithInteractPacket gets 14 and LilithShieldPacket gets
    // 15. Inserting or reordering a line shifts every later id. The first sixteen registrations
    // give no direction, and every later one fixes its direction.
    fun register() {
        var id = 0
        CHANNEL.registerMessage(id++, SyncDataPacket::class.java, SyncDataPacket::encode, ::SyncDataPacket, SyncDataPacket::handle)
        CHANNEL.registerMessage(id++, AbilityPacket::class.java, AbilityPacket::encode, ::AbilityPacket, AbilityPacket::handle)
        CHANNEL.registerMessage(id++, PossessionInputPacket::class.java, PossessionInputPacket::encode, ::PossessionInputPacket, PossessionInputPacket::handle)
        CHANNEL.registerMessage(id++, DealRequestPacket::class.java, DealRequestPacket::encode, ::DealRequestPacket, DealRequestPacket::handle)
        CHANNEL.registerMessage(id++, DealResponsePacket::class.java, DealResponsePacket::encode, ::DealResponsePacket, DealResponsePacket::handle)
        CHANNEL.registerMessage(id++, SummonSoulPacket::class.java, SummonSoulPacket::encode, ::SummonSoulPacket, SummonSoulPacket::handle)
        CHANNEL.registerMessage(id++, BroadcastPacket::class.java, BroadcastPacket::encode, ::BroadcastPacket, BroadcastPacket::handle)
        CHANNEL.registerMessage(id++, ReloadResourcesPacket::class.java, ReloadResourcesPacket::encode, ::ReloadResourcesPacket, ReloadResourcesPacket::handle)
        CHANNEL.registerMessage(id++, VoxDealRequestPacket::class.java, VoxDealRequestPacket::encode, ::VoxDealRequestPacket, VoxDealRequestPacket::handle)
        CHANNEL.registerMessage(id++, VoxDealResponsePacket::class.java, VoxDealResponsePacket::encode, ::VoxDealResponsePacket, VoxDealResponsePacket::handle)
        CHANNEL.registerMessage(id++, SummonVoxSoulPacket::class.java, SummonVoxSoulPacket::encode, ::SummonVoxSoulPacket, SummonVoxSoulPacket::handle)
        CHANNEL.registerMessage(id++, HuskerDealRequestPacket::class.java, HuskerDealRequestPacket::encode, ::HuskerDealRequestPacket, HuskerDealRequestPacket::handle)
        CHANNEL.registerMessage(id++, HuskerDealResponsePacket::class.java, HuskerDealResponsePacket::encode, ::HuskerDealResponsePacket, HuskerDealResponsePacket::handle)
        CHANNEL.registerMessage(id++, SummonHuskerSoulPacket::class.java, SummonHuskerSoulPacket::encode, ::SummonHuskerSoulPacket, SummonHuskerSoulPacket::handle)
        // Lilith's Might / Shield packets.
        CHANNEL.registerMessage(id++, MightOfLilithInteractPacket::class.java, MightOfLilithInteractPacket::encode, ::MightOfLilithInteractPacket, MightOfLilithInteractPacket::handle)
        CHANNEL.registerMessage(id++, LilithShieldPacket::class.java, LilithShieldPacket::encode, ::LilithShieldPacket, LilithShieldPacket::handle)
        
        // Packets with a fixed network direction.
        CHANNEL.registerMessage(id++, TrollhunterIncantationPacket::class.java, TrollhunterIncantationPacket::encode, ::TrollhunterIncantationPacket, TrollhunterIncantationPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        CHANNEL.registerMessage(id++, VoiceUpPacket::class.java, VoiceUpPacket::encode, ::VoiceUpPacket, VoiceUpPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        // This is the one client-bound registration in a group that is otherwise server-bound.
        CHANNEL.registerMessage(id++, VoiceDownPacket::class.java, VoiceDownPacket::encode, ::VoiceDownPacket, VoiceDownPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, BroadcastTogglePacket::class.java, BroadcastTogglePacket::encode, ::BroadcastTogglePacket, BroadcastTogglePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        CHANNEL.registerMessage(id++, VoxBroadcastTogglePacket::class.java, VoxBroadcastTogglePacket::encode, ::VoxBroadcastTogglePacket, VoxBroadcastTogglePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        CHANNEL.registerMessage(id++, VoxTeleportPacket::class.java, VoxTeleportPacket::encode, ::VoxTeleportPacket, VoxTeleportPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        CHANNEL.registerMessage(id++, FlightFlapPacket::class.java, FlightFlapPacket::encode, ::FlightFlapPacket, FlightFlapPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        CHANNEL.registerMessage(id++, SummonWeaponPacket::class.java, SummonWeaponPacket::encode, ::SummonWeaponPacket, SummonWeaponPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        CHANNEL.registerMessage(id++, SummonShokwavPacket::class.java, SummonShokwavPacket::encode, ::SummonShokwavPacket, SummonShokwavPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))
        CHANNEL.registerMessage(id++, DemonFormTogglePacket::class.java, DemonFormTogglePacket::encode, ::DemonFormTogglePacket, DemonFormTogglePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))

        // VFX packets, sent from server to client.
        CHANNEL.registerMessage(id++, AlastorVfxPacket::class.java, AlastorVfxPacket::encode, ::AlastorVfxPacket, AlastorVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, VoxVfxPacket::class.java, VoxVfxPacket::encode, ::VoxVfxPacket, VoxVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, CharaVfxPacket::class.java, CharaVfxPacket::encode, ::CharaVfxPacket, CharaVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, EggmanVfxPacket::class.java, EggmanVfxPacket::encode, ::EggmanVfxPacket, EggmanVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, AdamVfxPacket::class.java, AdamVfxPacket::encode, ::AdamVfxPacket, AdamVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, HuskerVfxPacket::class.java, HuskerVfxPacket::encode, ::HuskerVfxPacket, HuskerVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, LuciferVfxPacket::class.java, LuciferVfxPacket::encode, ::LuciferVfxPacket, LuciferVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, CannonVfxPacket::class.java, CannonVfxPacket::encode, ::CannonVfxPacket, CannonVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, SonicVfxPacket::class.java, SonicVfxPacket::encode, ::SonicVfxPacket, SonicVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, SansVfxPacket::class.java, SansVfxPacket::encode, ::SansVfxPacket, SansVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, CharlieVfxPacket::class.java, CharlieVfxPacket::encode, ::CharlieVfxPacket, CharlieVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, LilithShieldBeamPacket::class.java, LilithShieldBeamPacket::encode, ::LilithShieldBeamPacket, LilithShieldBeamPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, CannonTerminalStatePacket::class.java, CannonTerminalStatePacket::encode, ::CannonTerminalStatePacket, CannonTerminalStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        // C2S packet sent from the Cannon Terminal GUI.
        CHANNEL.registerMessage(id++, CannonTerminalActionPacket::class.java, CannonTerminalActionPacket::encode, ::CannonTerminalActionPacket, CannonTerminalActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER))

        CHANNEL.registerMessage(id++, DealChainStatePacket::class.java, DealChainStatePacket::encode, ::DealChainStatePacket, DealChainStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))

        CHANNEL.registerMessage(id++, MaskVfxPacket::class.java, MaskVfxPacket::encode, ::MaskVfxPacket, MaskVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, StarlineVfxPacket::class.java, StarlineVfxPacket::encode, ::StarlineVfxPacket, StarlineVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
        CHANNEL.registerMessage(id++, TrollhunterVfxPacket::class.java, TrollhunterVfxPacket::encode, ::TrollhunterVfxPacket, TrollhunterVfxPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT))
    }

    // Serialises the player's whole data object and sends it to the player and to every client
    // tracking them. The player's entity id travels with it so that receivers can tell whose data
    // it is.
    fun sync(player: ServerPlayer) {
        val nbt = player.getNexusData().saveNBT()
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with { player },
            SyncDataPacket(player.id, nbt))
    }

    // Uses NEAR, measured only from source with a radius of 160 and limited to this level's
    // dimension. Players close only to target will not get it. One seed is drawn per call and
    // shared by all recipients.
    fun sendAlastorVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        CHANNEL.send(
            PacketDistributor.NEAR.with {
                PacketDistributor.TargetPoint(source.x, source.y, source.z, 160.0, level.dimension())
            },
            AlastorVfxPacket(type, source, target, level.random.nextLong(), intensity)
        )
    }

    // Goes to every connected player, in any dimension and at any distance. The log line is
    // written only the first time a given owner and subject pair is seen.
    fun sendDealChainState(owner: ServerPlayer, subject: ServerPlayer, theme: String) {
        val packet = DealChainStatePacket(owner, subject, theme)
        CHANNEL.send(PacketDistributor.ALL.noArg(), packet)
        // The owner id fills the high 32 bits and the subject id the low 32. Owner 5 and subject 7
        // give 0x0000_0005_0000_0007. The mask matters for negative ids: subject -1 becomes
        // 0xFFFF_FFFF, not a sign-extended -1 that would flip all of the owner's bits.
        val key = (owner.id.toLong() shl 32) xor (subject.id.toLong() and 0xffff_ffffL)
        // add is true only for a pair not yet in the set, so each pair is logged at most once
        // while this object lives.
        if (auditedDealChains.add(key)) {
            LOGGER.info(
                "[Nexus VFX Audit] Deal chain heartbeat started: owner={}({}), subject={}({}), theme={}",
                owner.gameProfile.name,
                owner.id,
                subject.gameProfile.name,
                subject.id,
                theme
            )
        }
    }

    // One packet is built and reused for every recipient. Only players in this level are
    // considered, and each gets it if within 192 blocks of source or of target. Squared distances
    // are compared against 36864, so no root is taken. A player 200 blocks from source but 100
    // from target still receives it.
    fun sendVoxVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = VoxVfxPacket(type, source, target, level.random.nextLong(), intensity)
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            val pos = player.position()
            if (pos.distanceToSqr(source) <= rangeSqr || pos.distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }

    /**
     * Within one dimension sends a normal Vox effect from source to target.
     * Across dimensions only an endpoint effect (type 6) is sent at each end.
     */
    fun sendVoxVfxLink(sourceLevel: ServerLevel, source: Vec3, targetLevel: ServerLevel, target: Vec3, type: Int, intensity: Float = 1f) {
        // When both ends share a dimension, one ordinary link effect covers them.
        if (sourceLevel.dimension() == targetLevel.dimension()) {
            sendVoxVfx(sourceLevel, type, source, target, intensity)
            return
        }
        // The effect at each end is weaker: 82% of intensity, but never below 0.12. Intensity 1
        // gives 0.82, while 0.1 would give 0.082 and is raised to 0.12.
        val endpointIntensity = (intensity * 0.82f).coerceAtLeast(0.12f)
        // Source is passed as both ends, and each side is sent through its own level so that
        // players in each dimension see their end.
        sendVoxVfx(sourceLevel, 6, source, source, endpointIntensity)
        sendVoxVfx(targetLevel, 6, target, target, endpointIntensity)
    }

    // Same NEAR rule as sendAlastorVfx: 160 blocks around source in this dimension.
    fun sendCharaVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        CHANNEL.send(
            PacketDistributor.NEAR.with {
                PacketDistributor.TargetPoint(source.x, source.y, source.z, 160.0, level.dimension())
            },
            CharaVfxPacket(type, source, target, level.random.nextLong(), intensity)
        )
    }

    // Same rule as sendVoxVfx, with players in this level within 192 blocks of either end.
    fun sendEggmanVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = EggmanVfxPacket(type, source, target, level.random.nextLong(), intensity)
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            if (player.position().distanceToSqr(source) <= rangeSqr || player.position().distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }

    fun sendAdamVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = AdamVfxPacket(type, source, target, level.random.nextLong(), intensity)
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            if (player.position().distanceToSqr(source) <= rangeSqr || player.position().distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }

    fun sendHuskerVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = HuskerVfxPacket(type, source, target, level.random.nextLong(), intensity)
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            if (player.position().distanceToSqr(source) <= rangeSqr || player.position().distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }

    fun sendLuciferVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = LuciferVfxPacket(type, source, target, level.random.nextLong(), intensity)
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            if (player.position().distanceToSqr(source) <= rangeSqr || player.position().distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }

    /**
     * Lucifer VFX tied to an entity: starts at the entity's position, points
     * along its look direction and carries the entity id.
     */
    fun sendLuciferVfxTracked(level: ServerLevel, type: Int, entity: Entity, intensity: Float = 1f) {
        // The target is one look vector ahead of the entity's position, which is used only for
        // range and direction. The entity id in the packet lets a receiver tie the effect to that
        // entity.
        val source = entity.position()
        val target = source.add(entity.lookAngle)
        val packet = LuciferVfxPacket(
            type,
            source,
            source.add(entity.lookAngle),
            level.random.nextLong(),
            intensity,
            entity.id
        )
        // The range check uses the same source and target that went into the packet.
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            if (player.position().distanceToSqr(source) <= rangeSqr || player.position().distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }

    // The 150-block target exists only so that players near the far part of the shot also pass the
    // range check.
    fun sendCannonVfx(level: ServerLevel, source: Vec3, direction: Vec3, skin: String) {
        // A near-zero direction (squared length under 1e-8) becomes +Z so that normalize is never
        // asked to scale a zero vector. Otherwise, (3, 0, 4) normalises to (0.6, 0, 0.8), and the
        // target becomes source plus (90, 0, 120).
        val safeDirection = if (direction.lengthSqr() < 1.0e-8) Vec3(0.0, 0.0, 1.0) else direction.normalize()
        val target = source.add(safeDirection.scale(150.0))
        val packet = CannonVfxPacket(source, safeDirection, skin, level.random.nextLong())
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            if (player.position().distanceToSqr(source) <= rangeSqr || player.position().distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }

    /**
     * Cannon charge effect; the skin is sent with a "charge:" prefix and cut
     * to 24 characters.
     */
    fun sendCannonChargeVfx(level: ServerLevel, source: Vec3, direction: Vec3, skin: String) {
        // Same direction fallback as sendCannonVfx, but the range target is only 8 blocks out.
        val safeDirection = if (direction.lengthSqr() < 1.0e-8) Vec3(0.0, 0.0, 1.0) else direction.normalize()
        val target = source.add(safeDirection.scale(8.0))
        // "abc" is sent as "charge:abc". A 30-character skin keeps only its first 24 characters,
        // so the prefixed string is at most 31.
        val packet = CannonVfxPacket(source, safeDirection, "charge:" + skin.take(24), level.random.nextLong())
        sendSemanticVfx(level, source, target, packet)
    }

    /**
     * Dissolve effect for a cannon victim at [center]; the skin is sent with a
     * "victim:" prefix and cut to 24 characters.
     */
    fun sendCannonVictimDissolve(level: ServerLevel, center: Vec3, skin: String) {
        val source = center
        // The range check covers the centre and a point 2.5 blocks above it. The packet's
        // direction is always straight up, whatever the skin.
        val target = center.add(0.0, 2.5, 0.0)
        val packet = CannonVfxPacket(source, Vec3(0.0, 1.0, 0.0), "victim:" + skin.take(24), level.random.nextLong())
        sendSemanticVfx(level, source, target, packet)
    }

    // Like every helper below that calls sendSemanticVfx, it draws a fresh seed and leaves the
    // choice of recipients to that method.
    fun sendSonicVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = SonicVfxPacket(type, source, target, level.random.nextLong(), intensity)
        sendSemanticVfx(level, source, target, packet)
    }

    fun sendSansVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = SansVfxPacket(type, source, target, level.random.nextLong(), intensity)
        sendSemanticVfx(level, source, target, packet)
    }

    /**
     * Charlie semantic VFX. [entityId] names an entity the client can anchor
     * the effect to; pass -1 if there is none.
     */
    fun sendCharlieVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3,
                       intensity: Float = 1f, entityId: Int = -1) {
        val packet = CharlieVfxPacket(type, source, target, level.random.nextLong(),
            intensity, entityId)
        sendSemanticVfx(level, source, target, packet)
    }

    fun sendMaskVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = MaskVfxPacket(type, source, target, level.random.nextLong(), intensity)
        sendSemanticVfx(level, source, target, packet)
    }

    fun sendStarlineVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = StarlineVfxPacket(type, source, target, level.random.nextLong(), intensity)
        sendSemanticVfx(level, source, target, packet)
    }

    fun sendTrollhunterVfx(level: ServerLevel, type: Int, source: Vec3, target: Vec3, intensity: Float = 1f) {
        val packet = TrollhunterVfxPacket(type, source, target, level.random.nextLong(), intensity)
        sendSemanticVfx(level, source, target, packet)
    }

    /**
     * Sends the Lilith Light Shield beam to players near either end of it.
     */
    fun sendLilithShieldBeam(level: ServerLevel, source: Vec3, target: Vec3,
                              skin: String, intensity: Float = 1f,
                              seed: Long = source.hashCode().toLong() xor target.hashCode().toLong()) {
        // Unless a seed is passed, it comes from the endpoints' hash codes instead of the level
        // random. The same source and target therefore give the same seed on every call.
        val packet = LilithShieldBeamPacket(source, target, skin, seed, intensity)
        sendSemanticVfx(level, source, target, packet)
    }

    // The shared 192-block rule for either end, limited to players in this level. packet is typed
    // Any, so the channel picks the encoder from its runtime class, which must be one of the
    // classes registered above.
    private fun sendSemanticVfx(level: ServerLevel, source: Vec3, target: Vec3, packet: Any) {
        val rangeSqr = 192.0 * 192.0
        level.players().forEach { player ->
            if (player.position().distanceToSqr(source) <= rangeSqr || player.position().distanceToSqr(target) <= rangeSqr) {
                CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
            }
        }
    }
}
