/*
 * Moves the user's possessed EnderMan, and the user with it, to the point they are looking at, on
 * the server only. When data.possessedEntityId is not -1 and resolves to an EnderMan for which
 * m_6084_() holds, a block ray trace runs up to 32 blocks from eyePos along lookVec; the target is
 * just off the hit face, or the far end of the ray on a miss. Sound and particles play at the
 * mob's old spot, then both are moved, then the effects repeat at the target.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.nexusData
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.monster.EnderMan
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

class EndermanTeleportItem : Item(Item.Properties().m_41487_(1)) {

    override fun m_7203_(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.m_21120_(hand)
        if (!level.f_46443_) {
            val data = player.nexusData
            if (data.possessedEntityId != -1) {
                val mob = level.m_6815_(data.possessedEntityId)
                if (mob is EnderMan && mob.m_6084_()) {
                    val reach = 32.0
                    val eyePos = player.m_146892_()
                    val lookVec = player.m_20154_()
                    val traceEnd = eyePos.m_82549_(lookVec.m_82490_(reach))
                    // ClipContext with COLLIDER and Fluid.NONE traces against block collision
                    // shapes and ignores fluids, with the mob as the context entity.
                    val clip = level.m_45547_(ClipContext(eyePos, traceEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob))
                    // Step slightly off the hit face so the teleport target is not inside the block
                    val tpPos = if (clip.m_6662_() == HitResult.Type.BLOCK) {
                        val side = (clip as BlockHitResult).m_82434_()
                        // With a hit at y 64.0 on a downward face, offPos is at y 63.9; a mob
                        // height of 2.9 against a rider top 1.8 above the mob's feet takes 2.9, so
                        // the target becomes y 61.0.
                        val offPos = clip.m_82450_().m_82549_(Vec3(side.m_122429_().toDouble(), side.m_122430_().toDouble(), side.m_122431_().toDouble()).m_82490_(0.1))
                        // Below a downward face, lower the target by the mob's height, or by the top of its
                        // rider above the mob's feet when higher, so both fit under it.
                        if (side.m_122430_() < 0) offPos.m_82549_(Vec3(0.0, -maxOf(mob.m_20206_().toDouble(), player.m_20186_() + player.m_20206_() - mob.m_20186_()), 0.0)) else offPos
                    } else traceEnd

                    // These effects read the mob's position before it moves, so they must come
                    // before the m_6021_ calls.
                    level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.HOSTILE, 1.0f, 1.0f)
                    (level as? ServerLevel)?.m_8767_(ParticleTypes.f_123760_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 20, 0.5, 0.5, 0.5, 0.2)

                    mob.m_6021_(tpPos.f_82479_, tpPos.f_82480_, tpPos.f_82481_)
                    player.m_6021_(tpPos.f_82479_, tpPos.f_82480_, tpPos.f_82481_)

                    (level as? ServerLevel)?.m_8767_(ParticleTypes.f_123760_, tpPos.f_82479_, tpPos.f_82480_ + 1, tpPos.f_82481_, 20, 0.5, 0.5, 0.5, 0.2)
                    level.m_6263_(null, tpPos.f_82479_, tpPos.f_82480_, tpPos.f_82481_, ModSounds.PREMIUM_TELEPORT.get(), SoundSource.HOSTILE, 1.0f, 1.0f)
                }
            }
        }
        // The same result is built from the stack and level.f_46443_ whether or not a teleport
        // happened.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_)
    }
}
