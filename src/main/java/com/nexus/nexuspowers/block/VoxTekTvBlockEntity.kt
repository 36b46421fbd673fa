/*
 * Block entity that VoxTekTvBlock creates; it binds to ModBlocks.VOX_TEK_TV_ENTITY and adds no
 * fields or logic.
 */
package com.nexus.nexuspowers.block

import com.nexus.nexuspowers.registry.ModBlocks
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class VoxTekTvBlockEntity(pos: BlockPos, state: BlockState) : BlockEntity(
    ModBlocks.VOX_TEK_TV_ENTITY.get(), pos, state
)
