// Stand-in for the host's net.minecraft.world.level.block.LadderBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class LadderBlock extends Block {
    public static final DirectionProperty f_54337_ = BlockStateProperties.HORIZONTAL_FACING;
    public static final DirectionProperty FACING = f_54337_;

    /**
     * Only FACING is added here; the game's ladder also has a waterlogged property and a thin
     * shape for each facing.
     */
    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
    }
}
