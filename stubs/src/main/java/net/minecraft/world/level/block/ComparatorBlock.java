// Stand-in for the host's net.minecraft.world.level.block.ComparatorBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Has no mode property and no block entity here, unlike the game's comparator.
 */
public class ComparatorBlock extends DiodeBlock {
    public ComparatorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
