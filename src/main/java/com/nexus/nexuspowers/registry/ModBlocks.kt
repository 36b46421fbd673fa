package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.block.MightOfLilithBlock
import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import com.nexus.nexuspowers.block.VoxTekTvBlock
import com.nexus.nexuspowers.block.VoxTekTvBlockEntity
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.material.MapColor
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

object ModBlocks {
    val REGISTRY: DeferredRegister<Block> = DeferredRegister.create(ForgeRegistries.BLOCKS, "nexuspowers")
    /**
     * Block entity types live in their own registry, so they can share ids like "might_of_lilith"
     * with their blocks.
     */
    val BLOCK_ENTITIES: DeferredRegister<BlockEntityType<*>> = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "nexuspowers")

    val MIGHT_OF_LILITH: RegistryObject<MightOfLilithBlock> = REGISTRY.register("might_of_lilith") {
        MightOfLilithBlock()
    }

    val MIGHT_OF_LILITH_ENTITY: RegistryObject<BlockEntityType<MightOfLilithBlockEntity>> = BLOCK_ENTITIES.register("might_of_lilith") {
        // MIGHT_OF_LILITH.get() is only called inside this supplier, after blocks are registered;
        // calling it earlier would fail. The null passes no data-fixer type.
        BlockEntityType.Builder.m_155273_(::MightOfLilithBlockEntity, MIGHT_OF_LILITH.get()).m_58966_(null)
    }

    val VOX_TEK_TV: RegistryObject<VoxTekTvBlock> = REGISTRY.register("vox_tek_tv") {
        VoxTekTvBlock()
    }

    val VOX_TEK_TV_ENTITY: RegistryObject<BlockEntityType<VoxTekTvBlockEntity>> = BLOCK_ENTITIES.register("vox_tek_tv") {
        BlockEntityType.Builder.m_155273_(::VoxTekTvBlockEntity, VOX_TEK_TV.get()).m_58966_(null)
    }

    val POWER_NULLIFIER: RegistryObject<Block> = REGISTRY.register("power_nullifier") {
        // A strength of -1.0 makes the block unbreakable by mining.
        Block(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283927_)
            .m_60978_(-1.0f).m_60999_()
            .m_60918_(SoundType.f_56743_)
        )
    }
}
