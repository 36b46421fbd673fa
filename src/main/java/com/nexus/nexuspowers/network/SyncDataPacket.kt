/*
 * Sends an entity id and an NBT tag to the client, where both go to ClientPacketHandler.handleSync
 * on the main thread; DistExecutor runs nothing on a dedicated server.
 */
package com.nexus.nexuspowers.network

import java.util.function.Supplier
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class SyncDataPacket(private val entityId: Int, private val tag: CompoundTag) {
    /**
     * A null tag read from the buffer becomes an empty CompoundTag, so handleSync never receives
     * null; the read order, int then tag, matches encode.
     */
    constructor(buf: FriendlyByteBuf) : this(buf.readInt(), buf.m_130260_() ?: CompoundTag())
    fun encode(buf: FriendlyByteBuf) { buf.writeInt(entityId); buf.m_130079_(tag) }
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get(); context.enqueueWork {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    ClientPacketHandler.handleSync(entityId, tag)
                }
            }
        }; context.setPacketHandled(true)
    }
}
