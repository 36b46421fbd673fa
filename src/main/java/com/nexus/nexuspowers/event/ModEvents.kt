package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.capability.NexusData

import net.minecraft.world.entity.LivingEntity

/**
 * Tries the field "jumping", then "f_20899_". Any failure in both lookups returns false instead of
 * throwing. The reflective lookup is repeated on every call.
 */
fun isJumpingReflection(entity: LivingEntity): Boolean {
    return try {
        val f = LivingEntity::class.java.getDeclaredField("jumping")
        f.isAccessible = true
        f.getBoolean(entity)
    } catch (e: Exception) {
        try {
            val f = LivingEntity::class.java.getDeclaredField("f_20899_")
            f.isAccessible = true
            f.getBoolean(entity)
        } catch (e2: Exception) {
            false
        }
    }
}

/**
 * Lowers each listed cooldown of the named character by one, clamped at 0. For example, 3 becomes
 * 2, 1 becomes 0, and 0 stays 0. An unmatched name changes nothing. Fields not listed under a name
 * are never touched here.
 */
private fun acceleratePowerCooldowns(data: NexusData, character: String) {
    when (character) {
        "mask" -> for (i in 0..5) data.setMaskCooldown(i, (data.getMaskCooldown(i) - 1).coerceAtLeast(0))
        "sonic" -> {
            data.sonicCooldown1 = (data.sonicCooldown1 - 1).coerceAtLeast(0)
            data.sonicCooldown2 = (data.sonicCooldown2 - 1).coerceAtLeast(0)
            data.sonicCooldown3 = (data.sonicCooldown3 - 1).coerceAtLeast(0)
            data.sonicCooldown4 = (data.sonicCooldown4 - 1).coerceAtLeast(0)
            data.sonicCooldown5 = (data.sonicCooldown5 - 1).coerceAtLeast(0)
        }
        "charlie" -> {
            data.charlieCooldown1 = (data.charlieCooldown1 - 1).coerceAtLeast(0)
            data.charlieCooldown2 = (data.charlieCooldown2 - 1).coerceAtLeast(0)
            data.charlieCooldown3 = (data.charlieCooldown3 - 1).coerceAtLeast(0)
            data.charlieCooldown4 = (data.charlieCooldown4 - 1).coerceAtLeast(0)
            data.charlieCooldown5 = (data.charlieCooldown5 - 1).coerceAtLeast(0)
        }
        "eggman" -> {
            data.eggmanCooldown1 = (data.eggmanCooldown1 - 1).coerceAtLeast(0)
            data.eggmanCooldown2 = (data.eggmanCooldown2 - 1).coerceAtLeast(0)
            data.eggmanCooldown3 = (data.eggmanCooldown3 - 1).coerceAtLeast(0)
            data.eggmanCooldown4 = (data.eggmanCooldown4 - 1).coerceAtLeast(0)
            data.eggmanCooldown5 = (data.eggmanCooldown5 - 1).coerceAtLeast(0)
        }
        "adam" -> {
            data.adamCooldown1 = (data.adamCooldown1 - 1).coerceAtLeast(0)
            data.adamCooldown2 = (data.adamCooldown2 - 1).coerceAtLeast(0)
            data.adamCooldown3 = (data.adamCooldown3 - 1).coerceAtLeast(0)
            data.adamCooldown4 = (data.adamCooldown4 - 1).coerceAtLeast(0)
        }
        "starline" -> {
            for (i in 0..5) data.setStarlineCooldown(i, (data.getStarlineCooldown(i) - 1).coerceAtLeast(0))
        }
        "trollhunter" -> {
            for (i in 0..5) data.setTrollhunterCooldown(i, (data.getTrollhunterCooldown(i) - 1).coerceAtLeast(0))
        }
        "husker" -> {
            data.huskerCooldown1 = (data.huskerCooldown1 - 1).coerceAtLeast(0)
            data.huskerCooldown2 = (data.huskerCooldown2 - 1).coerceAtLeast(0)
            data.huskerCooldown3 = (data.huskerCooldown3 - 1).coerceAtLeast(0)
            data.huskerCooldown4 = (data.huskerCooldown4 - 1).coerceAtLeast(0)
        }
        "alastor" -> {
            data.alastorCooldown1 = (data.alastorCooldown1 - 1).coerceAtLeast(0)
            data.alastorCooldown2 = (data.alastorCooldown2 - 1).coerceAtLeast(0)
            data.alastorCooldown3 = (data.alastorCooldown3 - 1).coerceAtLeast(0)
            data.alastorCooldown4 = (data.alastorCooldown4 - 1).coerceAtLeast(0)
            data.alastorCooldown5 = (data.alastorCooldown5 - 1).coerceAtLeast(0)
        }
        "vox" -> {
            data.voxCooldown1 = (data.voxCooldown1 - 1).coerceAtLeast(0)
            data.voxCooldown2 = (data.voxCooldown2 - 1).coerceAtLeast(0)
            data.voxCooldown3 = (data.voxCooldown3 - 1).coerceAtLeast(0)
            data.voxCooldown4 = (data.voxCooldown4 - 1).coerceAtLeast(0)
        }
        "sans" -> {
            // Only slots 1, 2, 3 and 5 are lowered for this character.
            data.sansCooldown1 = (data.sansCooldown1 - 1).coerceAtLeast(0)
            data.sansCooldown2 = (data.sansCooldown2 - 1).coerceAtLeast(0)
            data.sansCooldown3 = (data.sansCooldown3 - 1).coerceAtLeast(0)
            data.sansCooldown5 = (data.sansCooldown5 - 1).coerceAtLeast(0)
        }
        "lucifer" -> {
            // Only slots 2 and 4 are lowered for this character.
            data.luciferCooldown2 = (data.luciferCooldown2 - 1).coerceAtLeast(0)
            data.luciferCooldown4 = (data.luciferCooldown4 - 1).coerceAtLeast(0)
        }
        "chara" -> {
            // This character's cooldowns are named fields rather than numbered ones. All six are
            // lowered.
            data.slashCooldown = (data.slashCooldown - 1).coerceAtLeast(0)
            data.slowCooldown = (data.slowCooldown - 1).coerceAtLeast(0)
            data.possessCooldown = (data.possessCooldown - 1).coerceAtLeast(0)
            data.hateMarkCooldown = (data.hateMarkCooldown - 1).coerceAtLeast(0)
            data.auraCooldown = (data.auraCooldown - 1).coerceAtLeast(0)
            data.secondChanceCooldown = (data.secondChanceCooldown - 1).coerceAtLeast(0)
        }
    }
}
