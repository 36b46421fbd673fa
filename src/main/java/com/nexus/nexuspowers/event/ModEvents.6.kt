package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.nexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraftforge.common.ForgeMod
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent
import net.minecraftforge.event.entity.living.LivingEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object ModEvents {

    // --- ÚNICO TICK DE MOBS: Bruja + Vox + Posesión ---
    @SubscribeEvent
    fun onMobTick(event: LivingEvent.LivingTickEvent) {
        val entity = event.entity
        val level = entity.level()
        // All logic below runs only on the server. Client ticks return here.
        if (level.isClientSide) return

        // 1. Lógica de Bruja: Rejilla Congelante
        if (entity.tags.contains("nexuspowers_trapped_grid")) {
            if (!entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                entity.removeTag("nexuspowers_trapped_grid")
            } else if (entity.tickCount % 20 == 0) { // Cada 1 segundo
                entity.hurt(entity.damageSources().magic(), 3.0f)
                if (level is ServerLevel) {
                    val center = entity.position().add(0.0, 0.04, 0.0)
                    val coreCenter = entity.position().add(0.0, entity.bbHeight * 0.62, 0.0)
                    NetworkHandler.sendVoxVfx(level, 4, center, coreCenter, 0.52f)
                }
            }
        }

        // 2. Lógica de Vox: Meat shield
        if (entity is Mob && entity.tags.contains("vox_meat_shield")) {
            // When several players have "vox" active, only the first one in the player list is
            // followed.
            val vox = level.players().firstOrNull { ModItems.getActiveCharacter(it) == "vox" }
            if (vox != null && vox.position().distanceTo(entity.position()) <= 50.0) {
                // The mob heads for a point 1.5 blocks ahead of vox along the horizontal look
                // direction, at speed 1.25.
                entity.navigation.moveTo(
                    vox.x + vox.lookAngle.x * 1.5,
                    vox.y,
                    vox.z + vox.lookAngle.z * 1.5,
                    1.25
                )
            } else {
                // With no vox within 50 blocks the tag is removed, so the mob does not return to
                // this behaviour on its own.
                entity.removeTag("vox_meat_shield")
            }
        }

        // 2. Lógica de Vox: Patrulla Táctica
        if (entity is Mob && entity.tags.contains("vox_ally")) {
            val vox = level.players().firstOrNull { ModItems.getActiveCharacter(it) == "vox" }
            if (vox != null && vox.position().distanceTo(entity.position()) <= 50.0) {
                val currentTarget = entity.target
                // A live target that is not vox or another ally is kept. The mob only retargets
                // when it has none or its target is invalid.
                if (currentTarget == null || !currentTarget.isAlive || currentTarget == vox || currentTarget.tags.contains("vox_ally")) {
                    val enemies = level.getEntities(entity,
                        entity.boundingBox.inflate(15.0)) {
                        it.isAlive && it != vox && !it.tags.contains("vox_ally") && (it is Mob || it is Player)
                    }
                    if (enemies.isNotEmpty()) {
                        // Only Mob or Player entities pass the filter, so this cast never yields
                        // null. The first match in the 15-block box is taken, not the nearest.
                        entity.target = enemies.first() as? LivingEntity
                    } else {
                        entity.navigation.moveTo(vox.x, vox.y, vox.z, 1.25)
                    }
                }
            } else {
                entity.removeTag("vox_ally")
            }
        }

        // 3. Lógica: Cuerpo Poseído
        val driver = entity.passengers.firstOrNull() as? Player ?: return
        val data = driver.nexusData
        // Carrying a player is not enough. The rider must have this exact entity recorded as
        // possessed.
        if (data.possessedEntityId != entity.id) return

        // 1. Matar su IA temporalmente
        if (entity is net.minecraft.world.entity.Mob) {
            // Cleared every tick so the mob's own AI cannot override the rider's input.
            entity.setTarget(null)
            entity.navigation.stop()
        }

        // 2. Copiar la mirada del jugador
        entity.yRot = driver.yRot
        entity.xRot = driver.xRot
        entity.yRotO = driver.yRotO
        entity.xRotO = driver.xRotO
        entity.yHeadRot = driver.yHeadRot
        entity.yHeadRotO = driver.yHeadRot
        entity.yBodyRot = driver.yRot
        entity.yBodyRotO = driver.yRot

        // 3. Sincronizar el estado de SPRINTING del jugador hacia el mob
        if (entity is net.minecraft.world.entity.Mob) {
            entity.getAttribute(ForgeMod.STEP_HEIGHT_ADDITION.get())?.baseValue = 0.4
            entity.isSprinting = driver.isSprinting
            // Sincronizar la Fuerza y dirección de los 4 teclados instantáneamente
            entity.xxa = data.possessStrafe
            entity.zza = data.possessForward

            // 4. Inyectar el salto WASD del jugador
            if (data.possessJumping) {
                entity.setJumping(true)
                // Partículas de pisada al saltar
                if (entity.onGround()) {
                    if (level is ServerLevel) {
                        level.sendParticles(
                            ParticleTypes.CLOUD,
                            entity.x, entity.y, entity.z,
                            4, 0.15, 0.0, 0.15, 0.05
                        )
                    }
                }
            } else {
                entity.setJumping(false)
            }
        }

        // 5. Partículas de posesión cada 4 ticks
        if (entity.tickCount % 4 == 0 && level is ServerLevel) {
            val mx = entity.x
            val my = entity.eyeY + 0.2
            val mz = entity.z
            level.sendParticles(
                ParticleTypes.PORTAL,
                mx, my, mz,
                2, 0.25, 0.25, 0.25, 0.0
            )
            level.sendParticles(
                ParticleTypes.WITCH,
                mx, my, mz,
                1, 0.15, 0.15, 0.15, 0.0
            )
        }
    }
    // --- (FIN DE LÓGICA DE TICKS DE MOBS) ---

    // --- REGLAS DE TARGETING ---
    @SubscribeEvent
    fun onLivingChangeTarget(event: LivingChangeTargetEvent) {
        // A cleared target (null) is never changed.
        val newTarget = event.newTarget ?: return
        val entity = event.entity

        // 1. INMUNIDAD DEL CAZADOR POSEÍDO
        if (newTarget is Player && newTarget.nexusData.possessedEntityId != -1) {
            event.newTarget = null
            return
        }

        // 2. MIND CONTROL (Que los enemigos ignoren al esclavo)
        var isEntitySlave = false
        for (p in entity.level().players()) {
            // A value of -1 means no possession. That value never counts as a match.
            if (p.nexusData.possessedEntityId != -1 && p.nexusData.possessedEntityId == entity.id) {
                isEntitySlave = true
                break
            }
        }
        if (isEntitySlave) {
            event.newTarget = null
            return
        }

        // 3. DOMINIO REAL (Voluntad) - Mobs de su raza pierden memoria
        var isTargetSlave = false
        for (p in entity.level().players()) {
            if (p.nexusData.possessedEntityId != -1 && p.nexusData.possessedEntityId == newTarget.id) {
                isTargetSlave = true
                break
            }
        }
        // This also blocks a mob whose class is a superclass of the possessed mob's class, for
        // example a general type targeting its own subtype.
        if (isTargetSlave && (entity.type == newTarget.type || (entity is Mob && newTarget is Mob && entity::class.java.isAssignableFrom(newTarget::class.java)))) {
            event.newTarget = null
            return
        }

        // 4. EXORCISTA (no ataca a su invocador)
        if (entity.tags.contains("nexuspowers_exorcist")) {
            if (newTarget is Player) {
                val ownerTag = entity.tags.find { it.startsWith("exorcist_owner_") }
                // The owner's UUID is stored as the suffix of this tag.
                if (ownerTag != null && ownerTag.removePrefix("exorcist_owner_") == newTarget.stringUUID) {
                    event.newTarget = null
                    return
                }
            }

        }
    }

}
