// Stand-in for the host's net.minecraft.world.item.BlockItem.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** Places the block in the clicked block (if replaceable) or against its face with flags 11, then posts EntityPlaceEvent as Forge does (cancelled: undone). */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        BlockPos pos = level.m_8055_(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        // Unlike the game's BlockItem, this uses the block's default state, not a placement state,
        // and has no survival, collision or sound step.
        BlockState old = level.m_8055_(pos), state = block.m_49966_();
        if (!old.canBeReplaced() || !level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        if (!level.isClientSide() && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, level.m_8055_(clicked), player))) {
            level.m_7731_(pos, old, 3);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
