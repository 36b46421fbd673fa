// Stand-in for the host's net.minecraft.world.level.block.AbstractFurnaceBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Not abstract here, and it has no placement or opening handling, unlike the game's class.
 */
public class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty f_48684_ = BlockStateProperties.f_61443_;
    public static final BooleanProperty LIT = f_48684_;

    protected AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
        addProperty(LIT, false);
    }
}
