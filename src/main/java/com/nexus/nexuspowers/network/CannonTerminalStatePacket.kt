/*
 * Sends the full state of a cannon terminal from the server to a client and shows it there. The
 * main constructor cuts the three strings to 96, 48 and 160 characters, the same limits used for
 * reading and writing, so any packet it builds can be decoded. The buffer constructor reads the
 * fields in exactly the order encode writes them. On the client, handle either refreshes an open
 * MightOfLilithTerminalScreen that accepts this packet or opens a new one built from it.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.MightOfLilithTerminalScreen
import java.util.function.Supplier
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class CannonTerminalStatePacket {
    val pos: BlockPos
    val installed: Boolean
    val accessGranted: Boolean
    val configured: Boolean
    val hardwareLocked: Boolean
    val powerSource: String
    val yaw: Float
    val pitch: Float
    val shield: Float
    val stability: Float
    val charging: Boolean
    val chargeProgress: Float
    val operatorName: String
    val status: String

    constructor(
        pos: BlockPos,
        installed: Boolean,
        accessGranted: Boolean,
        configured: Boolean,
        hardwareLocked: Boolean,
        powerSource: String,
        yaw: Float,
        pitch: Float,
        shield: Float,
        stability: Float,
        charging: Boolean,
        chargeProgress: Float,
        operatorName: String,
        status: String
    ) {
        this.pos = pos
        this.installed = installed
        this.accessGranted = accessGranted
        this.configured = configured
        this.hardwareLocked = hardwareLocked
        // Strings that are too long are cut here instead of being passed on to encode.
        this.powerSource = powerSource.take(96)
        this.yaw = yaw
        this.pitch = pitch
        this.shield = shield
        this.stability = stability
        this.charging = charging
        this.chargeProgress = chargeProgress
        this.operatorName = operatorName.take(48)
        this.status = status.take(160)
    }

    /**
     * The buffer stores only values, not field names, so this order must match encode one for one;
     * swapping two booleans or two floats here would silently mix up their values.
     */
    constructor(buf: FriendlyByteBuf) {
        pos = buf.m_130135_()
        installed = buf.readBoolean()
        accessGranted = buf.readBoolean()
        configured = buf.readBoolean()
        hardwareLocked = buf.readBoolean()
        powerSource = buf.m_130136_(96)
        yaw = buf.readFloat()
        pitch = buf.readFloat()
        shield = buf.readFloat()
        stability = buf.readFloat()
        charging = buf.readBoolean()
        chargeProgress = buf.readFloat()
        operatorName = buf.m_130136_(48)
        status = buf.m_130136_(160)
    }

    fun encode(buf: FriendlyByteBuf) {
        buf.m_130064_(pos)
        buf.writeBoolean(installed)
        buf.writeBoolean(accessGranted)
        buf.writeBoolean(configured)
        buf.writeBoolean(hardwareLocked)
        buf.m_130072_(powerSource, 96)
        buf.writeFloat(yaw)
        buf.writeFloat(pitch)
        buf.writeFloat(shield)
        buf.writeFloat(stability)
        buf.writeBoolean(charging)
        buf.writeFloat(chargeProgress)
        buf.m_130072_(operatorName, 48)
        buf.m_130072_(status, 160)
    }

    /**
     * The work is queued and wrapped in DistExecutor so that the screen code runs only on the
     * client dist; packetHandled is set straight after queuing.
     */
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    val minecraft = Minecraft.m_91087_()
                    val current = minecraft.f_91080_
                    // Update an already open terminal for this block, otherwise open a new one.
                    if (current is MightOfLilithTerminalScreen && current.accepts(this)) {
                        current.updateState(this)
                    } else {
                        minecraft.m_91152_(MightOfLilithTerminalScreen(this))
                    }
                }
            }
        }
        c.packetHandled = true
    }
}
