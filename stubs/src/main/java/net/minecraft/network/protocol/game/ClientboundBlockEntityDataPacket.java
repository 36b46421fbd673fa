// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    /**
     * This stub carries no block entity type, which the host's packet also holds and writes
     * between the position and the tag.
     */
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        CompoundTag tag = blockEntity.getUpdateTag();
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), tag.isEmpty() ? null : tag);
    }

    public BlockPos getPos() { return pos; }
    public CompoundTag getTag() { return tag; }

    @Override
    public void write(FriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeNbt(tag); }
    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleBlockEntityData(this); }
}
