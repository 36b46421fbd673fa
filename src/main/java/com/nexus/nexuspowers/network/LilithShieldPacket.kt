/*
 * Lets a client join or leave the shield contributors of a MightOfLilithBlockEntity at a given
 * block position. The server resolves the sender, checks the power lock, then adds or removes the
 * sender's UUID.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import java.util.function.Supplier
import net.minecraft.core.BlockPos
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.network.NetworkEvent

class LilithShieldPacket(val pos: BlockPos, val contributing: Boolean) {
    
    constructor(buf: FriendlyByteBuf) : this(
        buf.readBlockPos(),
        buf.readBoolean()
    )

    fun encode(buf: FriendlyByteBuf) {
        buf.writeBlockPos(pos)
        buf.writeBoolean(contributing)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val player = context.sender ?: return@enqueueWork
            // Re-verify they can still use the power
            if (isLilithPowerLocked(player)) return@enqueueWork
            
            val level = player.serverLevel()
            // Only positions in loaded chunks are looked up. A missing block entity, or one of
            // another type, makes the as? cast yield null and ends the handler.
            if (!level.isLoaded(pos)) return@enqueueWork
            
            val be = level.getBlockEntity(pos) as? MightOfLilithBlockEntity ?: return@enqueueWork
            
            if (contributing) {
                be.addShieldContributor(player.uuid)
            } else {
                be.removeShieldContributor(player.uuid)
            }
        }
        context.packetHandled = true
    }
}
