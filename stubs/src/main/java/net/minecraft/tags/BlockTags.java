// Stand-in for the host's net.minecraft.tags.BlockTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockTags {
    /**
     * Holds bedrock only, unlike the game's tag.
     */
    public static final TagKey<Block> f_13070_ = TagKey.create(Registries.BLOCK, new ResourceLocation("wither_immune")).bind(Blocks.BEDROCK);
    public static final TagKey<Block> WITHER_IMMUNE = f_13070_;
}
