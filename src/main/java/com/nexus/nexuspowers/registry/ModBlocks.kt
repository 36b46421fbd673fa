/*
 * Declares the mod's blocks and block entity types on two deferred registers under the nexuspowers
 * namespace. Each entry is a supplier that runs when registration fires, and the RegistryObject
 * fields give access afterwards. The block entity types resolve their block's RegistryObject
 * inside their supplier, so they rely on blocks being registered first. The city building blocks
 * go through small helpers that build fresh properties per block for stone, glass and
 * light-emitting stone. Both registers must be attached to the mod event bus for any entry to
 * exist.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.block.HeavenAnchorBlock
import com.nexus.nexuspowers.block.MightOfLilithBlock
import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import com.nexus.nexuspowers.block.SoulRecallAltarBlock
import com.nexus.nexuspowers.block.VoxTekTvBlock
import com.nexus.nexuspowers.block.VoxTekTvBlockEntity
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SlabBlock
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.StairBlock
import net.minecraft.world.level.block.WallBlock
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.material.MapColor
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

object ModBlocks {
    /**
     * Suppliers given to register run later, during registration. Calling get() on a
     * RegistryObject before then fails.
     */
    val REGISTRY: DeferredRegister<Block> = DeferredRegister.create(ForgeRegistries.BLOCKS, "nexuspowers")
    val BLOCK_ENTITIES: DeferredRegister<BlockEntityType<*>> = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "nexuspowers")

    val MIGHT_OF_LILITH: RegistryObject<MightOfLilithBlock> = REGISTRY.register("might_of_lilith") {
        MightOfLilithBlock()
    }

    val MIGHT_OF_LILITH_ENTITY: RegistryObject<BlockEntityType<MightOfLilithBlockEntity>> = BLOCK_ENTITIES.register("might_of_lilith") {
        // The constructor reference serves as the factory, and the type is valid only on
        // MIGHT_OF_LILITH. That block's get() runs inside the supplier, so it is read only when
        // block entity types register.
        BlockEntityType.Builder.m_155273_(::MightOfLilithBlockEntity, MIGHT_OF_LILITH.get()).m_58966_(null)
    }

    val VOX_TEK_TV: RegistryObject<VoxTekTvBlock> = REGISTRY.register("vox_tek_tv") {
        VoxTekTvBlock()
    }

    val VOX_TEK_TV_ENTITY: RegistryObject<BlockEntityType<VoxTekTvBlockEntity>> = BLOCK_ENTITIES.register("vox_tek_tv") {
        // This follows the same pattern as MIGHT_OF_LILITH_ENTITY, bound to VOX_TEK_TV.
        BlockEntityType.Builder.m_155273_(::VoxTekTvBlockEntity, VOX_TEK_TV.get()).m_58966_(null)
    }

    val POWER_NULLIFIER: RegistryObject<Block> = REGISTRY.register("power_nullifier") {
        // A destroy time of -1 makes this block unbreakable by mining.
        Block(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283927_)
            .m_60978_(-1.0f).m_60999_()
            .m_60918_(SoundType.f_56743_)
        )
    }

    val HEAVEN_ANCHOR: RegistryObject<HeavenAnchorBlock> = REGISTRY.register("heaven_anchor") { HeavenAnchorBlock() }
    val SOUL_RECALL_ALTAR: RegistryObject<SoulRecallAltarBlock> = REGISTRY.register("soul_recall_altar") { SoulRecallAltarBlock() }

    // Building blocks of the Heaven and Hell cities (world/Heaven*, world/Hell*, HeavenGateController).
    private fun stone(): BlockBehaviour.Properties = BlockBehaviour.Properties.m_284310_().m_60913_(2.0f, 6.0f).m_60999_()
    /**
     * Glass gets low strength and no occlusion, and unlike stone() it sets no tool requirement.
     */
    private fun glass(): BlockBehaviour.Properties = BlockBehaviour.Properties.m_284310_().m_60978_(0.3f).m_60955_()
    /**
     * This adds light level 15, the maximum, to fresh stone properties for every state.
     */
    private fun glowing(): BlockBehaviour.Properties = stone().m_60953_ { 15 }
    /**
     * The default stone() is evaluated on every call, so each block gets its own Properties. The
     * builder calls change and return the same object, so one shared instance would let a later
     * chained setting, such as a light level, reach other blocks.
     */
    private fun block(name: String, properties: BlockBehaviour.Properties = stone()): RegistryObject<Block> =
        REGISTRY.register(name) { Block(properties) }

    val AUREATE_BRICKS = block("aureate_bricks")
    /**
     * Walls, slabs and stairs are registered directly because they need their own block classes,
     * but they still take fresh stone() properties.
     */
    val AUREATE_BRICK_WALL: RegistryObject<WallBlock> = REGISTRY.register("aureate_brick_wall") { WallBlock(stone()) }
    val CELESTIAL_GLASS_CYAN = block("celestial_glass_cyan", glass())
    val CELESTIAL_GLASS_GOLD = block("celestial_glass_gold", glass())
    val CELESTIAL_GLASS_ROSE = block("celestial_glass_rose", glass())
    val CELESTIAL_MARBLE = block("celestial_marble")
    val CLOUDSTONE = block("cloudstone")
    val GILDED_MARBLE = block("gilded_marble")
    val GILDED_MARBLE_SLAB: RegistryObject<SlabBlock> = REGISTRY.register("gilded_marble_slab") { SlabBlock(stone()) }
    val HALO_GOLD = block("halo_gold", glowing())
    val HEAVEN_CLOUD = block("heaven_cloud")
    val HELLSTONE_WALL: RegistryObject<WallBlock> = REGISTRY.register("hellstone_wall") { WallBlock(stone()) }
    val INFERNAL_BRICKS = block("infernal_bricks")
    val INFERNAL_BRICK_SLAB: RegistryObject<SlabBlock> = REGISTRY.register("infernal_brick_slab") { SlabBlock(stone()) }
    val INFERNAL_BRICK_STAIRS: RegistryObject<StairBlock> = REGISTRY.register("infernal_brick_stairs") {
        // The base state is supplied lazily because INFERNAL_BRICKS.get() works only once that
        // block has been registered.
        StairBlock({ INFERNAL_BRICKS.get().m_49966_() }, stone())
    }
    val INFERNAL_BRICK_WALL: RegistryObject<WallBlock> = REGISTRY.register("infernal_brick_wall") { WallBlock(stone()) }
    val INFERNAL_GLASS_CRIMSON = block("infernal_glass_crimson", glass())
    val INFERNAL_GLASS_CYAN = block("infernal_glass_cyan", glass())
    val INFERNAL_GLASS_GOLD = block("infernal_glass_gold", glass())
    val INFERNAL_GLASS_MAGENTA = block("infernal_glass_magenta", glass())
    val INFERNAL_PAVEMENT = block("infernal_pavement")
    val INFERNAL_TILES = block("infernal_tiles")
    val INFERNAL_TILE_STAIRS: RegistryObject<StairBlock> = REGISTRY.register("infernal_tile_stairs") {
        // This uses the same lazy base-state lookup as INFERNAL_BRICK_STAIRS, here for
        // INFERNAL_TILES.
        StairBlock({ INFERNAL_TILES.get().m_49966_() }, stone())
    }
    val LAVENDER_CHROME = block("lavender_chrome")
    val NEON_CRIMSON = block("neon_crimson", glowing())
    val NEON_CYAN = block("neon_cyan", glowing())
    val NEON_GOLD = block("neon_gold", glowing())
    val NEON_MAGENTA = block("neon_magenta", glowing())
    val PEARL_TILES = block("pearl_tiles")
    val RADIANCE_CYAN = block("radiance_cyan", glowing())
    val RADIANCE_ROSE = block("radiance_rose", glowing())
    val RADIANCE_VIOLET = block("radiance_violet", glowing())
    val ROSE_QUARTZ_PANELS = block("rose_quartz_panels")
    /**
     * This is the only glass entry that also gives off light. It adds level 15 to glass() rather
     * than using glowing(), so it keeps glass's low strength and no-occlusion settings.
     */
    val STARLIGHT_GLASS = block("starlight_glass", glass().m_60953_ { 15 })
}
