/*
 * Carries a client's request to use a Might of Lilith block at a given position. The buffer
 * constructor and encode read and write only that position. On the server, handle queues work that
 * checks, in order, that there is a sender, that the level check on the position passes, that the
 * block is a MightOfLilithBlock, that a MightOfLilithBlockEntity is there and that it lets this
 * player interact. Only when every check passes does it build a hit result at the block centre and
 * call the block with it.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.block.MightOfLilithBlock
import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import java.util.function.Supplier
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.InteractionHand
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkEvent

/**
 * Forwards a client's right-click on a Might of Lilith block to the server,
 * which replays it as a main-hand use of the block.
 */
class MightOfLilithInteractPacket(val pos: BlockPos) {

    /**
     * Decoding constructor that reads the single position written by encode.
     */
    constructor(buf: FriendlyByteBuf) : this(buf.m_130135_())

    fun encode(buf: FriendlyByteBuf) {
        buf.m_130064_(pos)
    }

    /**
     * The checks and the block call run inside enqueueWork. Each failed check ends only the queued
     * lambda, so the packet is still marked handled.
     */
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val ctxImpl = ctx.get()
        ctxImpl.enqueueWork {
            // With no sender there is no player to act for, so nothing happens.
            val sender = ctxImpl.sender ?: return@enqueueWork
            val level = sender.m_284548_()

            // If this level check on pos fails, the work stops before any block state or block
            // entity is read.
            if (!level.m_46749_(pos)) return@enqueueWork

            val state = level.m_8055_(pos)
            val block = state.m_60734_()
            // The block is read again when the work runs, so a position whose block has since
            // changed to another type is ignored.
            if (block !is MightOfLilithBlock) return@enqueueWork

            // Both a wrong block entity type and a missing one stop the work here.
            // canPlayerInteract then decides whether this sender may use the block.
            val be = level.m_7702_(pos) as? MightOfLilithBlockEntity ?: return@enqueueWork
            if (!be.canPlayerInteract(sender)) return@enqueueWork

            // The hit is built rather than sent by the client. It sits at the block centre, faces
            // UP and is marked not inside, so pos (10, 64, -3) gives the point (10.5, 64.5, -2.5).
            val hit = BlockHitResult(
                Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5),
                Direction.UP,
                pos,
                false
            )
            block.m_6227_(state, level, pos, sender, InteractionHand.MAIN_HAND, hit)
        }
        // This runs at once on the network thread and does not wait for the queued work.
        ctxImpl.setPacketHandled(true)
    }
}
