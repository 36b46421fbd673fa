package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.model.geom.ModelLayerLocation
import net.minecraft.resources.ResourceLocation

/**
 * Every binding shares the "key.categories.nexuspowers" category, and each first string must be
 * unique. Defaults are the digits 1 to 6 for the abilities, then R, F, V, H, Y and C.
 */
object ClientSetup {

    val KEY_ABILITY_1: KeyMapping = KeyMapping(
        "key.nexuspowers.ability1", InputConstants.KEY_1, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_2: KeyMapping = KeyMapping(
        "key.nexuspowers.ability2", InputConstants.KEY_2, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_3: KeyMapping = KeyMapping(
        "key.nexuspowers.ability3", InputConstants.KEY_3, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_4: KeyMapping = KeyMapping(
        "key.nexuspowers.ability4", InputConstants.KEY_4, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_5: KeyMapping = KeyMapping(
        "key.nexuspowers.ability5", InputConstants.KEY_5, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_6: KeyMapping = KeyMapping(
        "key.nexuspowers.ability6", InputConstants.KEY_6, "key.categories.nexuspowers"
    )

    val KEY_BROADCAST: KeyMapping = KeyMapping(
        "key.nexuspowers.broadcast", InputConstants.KEY_R, "key.categories.nexuspowers"
    )

    val KEY_TELEPORT: KeyMapping = KeyMapping(
        "key.nexuspowers.teleport", InputConstants.KEY_F, "key.categories.nexuspowers"
    )

    val KEY_PUSH_TO_TALK: KeyMapping = KeyMapping(
        "key.nexuspowers.push_to_talk", InputConstants.KEY_V, "key.categories.nexuspowers"
    )

    val KEY_SUMMON_WEAPON: KeyMapping = KeyMapping(
        "key.nexuspowers.summon_weapon", InputConstants.KEY_H, "key.categories.nexuspowers"
    )

    val KEY_SUMMON_SHOKWAV: KeyMapping = KeyMapping(
        "key.nexuspowers.summon_shokwav", InputConstants.KEY_Y, "key.categories.nexuspowers"
    )

    val KEY_DEMON_FORM: KeyMapping = KeyMapping(
        "key.nexuspowers.demon_form", InputConstants.KEY_C, "key.categories.nexuspowers"
    )

    // Speed Shoes model layer
    val SPEED_SHOES_LAYER: ModelLayerLocation = ModelLayerLocation(
        ResourceLocation("nexuspowers", "speed_shoes"), "main"
    )

    private var speedShoesModelInstance: SpeedShoesModel? = null

    /**
     * The model is built on the first call and then cached, so every later call returns that same
     * instance. SPEED_SHOES_LAYER must already be resolvable by the lookup below when the first
     * call happens.
     */
    fun getSpeedShoesModel(): SpeedShoesModel {
        if (speedShoesModelInstance == null) {
            val mc = Minecraft.m_91087_()
            val part = mc.m_167973_().m_171103_(SPEED_SHOES_LAYER)
            speedShoesModelInstance = SpeedShoesModel(part)
        }
        // The `!!` cannot throw here, because the branch above assigns the field whenever it was
        // null.
        return speedShoesModelInstance!!
    }
}
