// Stand-in for the host's net.minecraft.world.level.block.DiodeBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Gives no redstone signal here; in the game a powered diode outputs through its front.
 */
public class DiodeBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty f_52496_ = BlockStateProperties.POWERED;
    public static final BooleanProperty POWERED = f_52496_;

    protected DiodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
        addProperty(POWERED, false);
    }
}
