/*
 * Carries a deal-chain update from server to client. The server side builds it from two
 * ServerPlayers, and on arrival the five fields are handed to DealChainVfxRenderer.update on the
 * main thread.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.DealChainVfxRenderer
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.server.level.ServerPlayer
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/**
 * Server-to-client: the deal chain between a soul's owner and its subject, drawn by
 * DealChainVfxRenderer. Entity ids find the players in the client level; the UUIDs are kept too.
 */
class DealChainStatePacket(
    private val ownerId: Int,
    private val subjectId: Int,
    private val ownerUuid: UUID,
    private val subjectUuid: UUID,
    private val theme: String
) {
    constructor(owner: ServerPlayer, subject: ServerPlayer, theme: String) :
        this(owner.id, subject.id, owner.uuid, subject.uuid, theme)

    /**
     * Read order mirrors encode: two varints, two UUIDs, then the theme string.
     */
    constructor(buf: FriendlyByteBuf) : this(
        buf.readVarInt(),
        buf.readVarInt(),
        buf.readUUID(),
        buf.readUUID(),
        buf.readUtf()
    )

    fun encode(buf: FriendlyByteBuf) {
        buf.writeVarInt(ownerId)
        buf.writeVarInt(subjectId)
        buf.writeUUID(ownerUuid)
        buf.writeUUID(subjectUuid)
        buf.writeUtf(theme)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            // The update runs only on the physical client, so DealChainVfxRenderer is never
            // touched on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable { DealChainVfxRenderer.update(ownerId, subjectId, ownerUuid, subjectUuid, theme) }
            }
        }
        // Marked handled at once; the update itself runs later from the queued work.
        context.setPacketHandled(true)
    }
}
