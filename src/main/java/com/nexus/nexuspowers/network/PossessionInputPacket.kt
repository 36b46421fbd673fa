/*
 * Takes a client's movement and look input while it controls another entity and applies it on the
 * server. Six values go over the wire, in a fixed order that the buffer constructor and encode
 * must keep the same. The handler first lets a lock on Lilith powers override everything, then
 * either ends the possession on dismount or stores the inputs on the player's data. It also copies
 * the yaw and pitch to the player and to the entity being controlled.
 * CharaCharacter.releasePossession does the release on both the locked path and the dismount path.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.CharaCharacter
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraftforge.network.NetworkEvent

/**
 * forward and strafe are the movement inputs, and yaw and pitch the look angles. All are taken as
 * sent.
 */
class PossessionInputPacket(
    private val forward: Float,
    private val strafe: Float,
    private val jumping: Boolean,
    private val dismount: Boolean,
    private val yaw: Float,
    private val pitch: Float
) {
    /**
     * Reads back in encode's order: two floats, two booleans, then two floats.
     */
    constructor(buf: FriendlyByteBuf) : this(
        buf.readFloat(),
        buf.readFloat(),
        buf.readBoolean(),
        buf.readBoolean(),
        buf.readFloat(),
        buf.readFloat()
    )

    fun encode(buf: FriendlyByteBuf) {
        buf.writeFloat(forward)
        buf.writeFloat(strafe)
        buf.writeBoolean(jumping)
        buf.writeBoolean(dismount)
        buf.writeFloat(yaw)
        buf.writeFloat(pitch)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            context.sender?.let { player ->
                // LOCKED: refuse movement; force-release if a possession is active.
                if (player.isLilithPowerLocked()) {
                    if (getNexusData(player).possessedEntityId != -1) {
                        CharaCharacter.releasePossession(player)
                    }
                    return@let
                }
                val data = getNexusData(player)

                // When dismount is set, the other five values are ignored. If nothing is
                // possessed, the packet does nothing.
                if (dismount) {
                    if (data.possessedEntityId != -1) {
                        CharaCharacter.releasePossession(player)
                    }
                } else {
                    // The inputs are saved on the player's data. This path also runs when nothing
                    // is possessed.
                    data.possessForward = forward
                    data.possessStrafe = strafe
                    data.possessJumping = jumping
                    data.possessYaw = yaw
                    data.possessPitch = pitch

                    // The player's rotation is set through both the setter calls and the two
                    // fields, so each holds the same yaw and pitch.
                    player.m_146922_(yaw)
                    player.m_146926_(pitch)
                    player.f_19859_ = yaw
                    player.f_19860_ = pitch

                    // The entity is found by the stored id. When the id matches no Mob, this block
                    // is skipped.
                    val ent = player.m_9236_().m_6815_(data.possessedEntityId)
                    if (ent is Mob) {
                        ent.m_146922_(yaw)
                        ent.m_146926_(pitch)
                        ent.f_19859_ = yaw
                        ent.f_19860_ = pitch
                        // Four more fields are set to yaw, and none to pitch.
                        ent.f_20885_ = yaw
                        ent.f_20886_ = yaw
                        ent.f_20883_ = yaw
                        ent.f_20884_ = yaw
                    }

                    // This is a second lookup of the same id, for a possessed player. Mob and
                    // Player are separate branches of the entity types, so at most one of the two
                    // blocks runs.
                    val playerEnt = player.m_9236_().m_6815_(data.possessedEntityId)
                    if (playerEnt is Player) {
                        playerEnt.m_146922_(yaw)
                        playerEnt.m_146926_(pitch)
                        playerEnt.f_19859_ = yaw
                        playerEnt.f_19860_ = pitch
                        playerEnt.f_20885_ = yaw
                        playerEnt.f_20886_ = yaw
                        playerEnt.f_20883_ = yaw
                        playerEnt.f_20884_ = yaw
                    }
                }
            }
        }
        // This is marked at once, before the queued work runs.
        context.setPacketHandled(true)
    }
}
