// Stand-in for the host's net.minecraft.world.level.block.RedStoneWireBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RedStoneWireBlock extends Block {
    public static final IntegerProperty f_55500_ = BlockStateProperties.POWER;
    public static final IntegerProperty POWER = f_55500_;

    public RedStoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(POWER, 0);
    }

    /** Dust on its own reaches every side: its power goes to the block under it and around it, not up. */
    @Override public boolean isSignalSource(BlockState state) { return true; }
    @Override public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return direction == Direction.DOWN ? 0 : state.getValue(POWER); }
    @Override public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return getSignal(state, level, pos, direction); }
}
