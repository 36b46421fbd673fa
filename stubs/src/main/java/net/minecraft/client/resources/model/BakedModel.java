// Stand-in for the host's net.minecraft.client.resources.model.BakedModel.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    BakedModel EMPTY = (state, side, random) -> List.of();

    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);
}
