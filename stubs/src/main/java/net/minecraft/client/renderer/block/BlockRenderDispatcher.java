// Stand-in for the host's net.minecraft.client.renderer.block.BlockRenderDispatcher.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /**
     * Every state gets BakedModel.EMPTY, not its block's model.
     */
    public BakedModel getBlockModel(BlockState state) { return BakedModel.EMPTY; }

    public BakedModel m_110910_(BlockState state) { return getBlockModel(state); }

    public ModelBlockRenderer m_110937_() { return modelRenderer; }
}
