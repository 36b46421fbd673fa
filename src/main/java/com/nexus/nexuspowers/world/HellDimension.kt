package com.nexus.nexuspowers.world

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level

/**
 * Canonical registry IDs for the Hell pocket dimension.
 */
object HellDimension {
    val ID = ResourceLocation("nexuspowers", "hell")
    /**
     * Key compared against a level's dimension() to tell whether an entity is in Hell.
     */
    val KEY = ResourceKey.create(Registries.DIMENSION, ID)
    /**
     * Dimension effects reuse the dimension's own ID.
     */
    val EFFECTS_ID = ID
    val ARRIVAL = BlockPos(0, 64, 0)

    /** Identities whose death qualifies for transit to Hell. */
    val ALLOWED_IDENTITIES = setOf("alastor", "vox", "husker", "chara", "lucifer", "charlie")
}
