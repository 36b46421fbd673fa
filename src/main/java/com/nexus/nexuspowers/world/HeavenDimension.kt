/*
 * Fixed constants for the heaven dimension: its level key, an effects id equal to the dimension
 * id, the arrival block, and the identity strings that get a transit ticket on death.
 */
package com.nexus.nexuspowers.world

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level

object HeavenDimension {
    val ID: ResourceLocation = ResourceLocation("nexuspowers", "heaven")
    val KEY: ResourceKey<Level> = ResourceKey.create(Registries.DIMENSION, ID)
    val EFFECTS_ID: ResourceLocation = ID

    val ARRIVAL = BlockPos(0, 64, 30)

    val ALLOWED_IDENTITIES: Set<String> = setOf("eggman", "sans", "sonic", "adam")
}
