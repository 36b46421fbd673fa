// Stand-in for the host's net.minecraft.world.level.block.RedStoneWireBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RedStoneWireBlock extends Block {
    public static final IntegerProperty f_55500_ = BlockStateProperties.POWER;
    public static final IntegerProperty POWER = f_55500_;

    public RedStoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(POWER, 0);
    }
}
