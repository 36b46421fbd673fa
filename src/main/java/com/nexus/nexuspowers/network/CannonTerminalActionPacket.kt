/*
 * Carries a terminal action and its argument from a client to the server, where it is applied to
 * the MightOfLilithBlockEntity at pos. The main constructor cuts action to 32 and argument to 96
 * characters, the same limits that the buffer constructor and encode use, so any packet it builds
 * can be read back.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import java.util.function.Supplier
import net.minecraft.core.BlockPos
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.network.NetworkEvent

class CannonTerminalActionPacket {
    val pos: BlockPos
    val action: String
    val argument: String

    constructor(pos: BlockPos, action: String, argument: String = "") {
        this.pos = pos
        this.action = action.take(32)
        this.argument = argument.take(96)
    }

    constructor(buf: FriendlyByteBuf) {
        pos = buf.m_130135_()
        action = buf.m_130136_(32)
        argument = buf.m_130136_(96)
    }

    fun encode(buf: FriendlyByteBuf) {
        buf.m_130064_(pos)
        buf.m_130072_(action, 32)
        buf.m_130072_(argument, 96)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            // Packets with no sending player are dropped; a sender must still pass the position
            // check and canPlayerInteract before handleTerminalAction runs.
            val player = c.sender ?: return@enqueueWork
            val level = player.m_284548_()
            if (!level.m_46749_(pos)) return@enqueueWork
            val be = level.m_7702_(pos) as? MightOfLilithBlockEntity ?: return@enqueueWork
            if (!be.canPlayerInteract(player)) return@enqueueWork
            be.handleTerminalAction(player, action, argument)
        }
        c.packetHandled = true
    }
}
