/*
 * Keeps a shared list of short-lived ooze points, each holding a block position, a dimension id,
 * the remaining ticks and an owner UUID. addOoze appends a point with 100 ticks. tick, called once
 * per server tick, lowers each countdown, hurts and slows living non-owners inside the point's
 * block box, heals the owner once per hit, and drops the point when its count reaches zero.
 * Because the list is a CopyOnWriteArrayList, tick can remove entries while it iterates a
 * snapshot.
 */
package com.nexus.nexuspowers.event

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object AlastorOozeManager {
    /**
     * The dimension is kept as the id string so tick can rebuild a ResourceKey from it. ticks is
     * the only mutable field.
     */
    class OozePoint(
        val pos: BlockPos,
        val dimension: String,
        var ticks: Int,
        val ownerUuid: UUID
    )

    val oozePoints = CopyOnWriteArrayList<OozePoint>()

    fun addOoze(level: ServerLevel, pos: BlockPos, owner: UUID) {
        /**
         * The position passes through m_7949_ before it is stored, and every point starts at 100
         * ticks.
         */
        oozePoints.add(OozePoint(pos.m_7949_(), level.m_46472_().m_135782_().toString(), 100, owner))
    }

    fun tick(server: MinecraftServer) {
        // The iterator walks a snapshot, and removal goes through oozePoints.remove. A
        // copy-on-write iterator does not support its own remove.
        val iterator = oozePoints.iterator()
        while (iterator.hasNext()) {
            val op = iterator.next()
            op.ticks--

            val level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation(op.dimension)))
            if (level != null) {
                // Ensure ooze doesn't harm its owner
                val aabb = AABB(op.pos).m_82400_(0.2)
                // The box is the block's own AABB grown by 0.2 on each side. Each matching entity
                // takes 1.0 damage and both effects on every tick it stays inside.
                level.m_6249_(
                    null,
                    aabb
                ) { it is LivingEntity && it.m_6084_() && it.m_20148_() != op.ownerUuid }.forEach { entity ->
                    if (entity is LivingEntity) {
                        entity.m_6469_(level.m_269111_().m_269425_(), 1.0f)
                        entity.m_7292_(MobEffectInstance(MobEffects.f_19615_, 40, 2, false, true, true))
                        entity.m_7292_(MobEffectInstance(MobEffects.f_19597_, 40, 10, false, true, true))
                        entity.m_20256_(Vec3.f_82478_)
                        entity.f_19864_ = true

                        // Each hit heals the ooze's owner
                        val owner = level.m_46003_(op.ownerUuid)
                        if (owner != null && owner.m_6084_()) {
                            owner.m_5634_(0.3f)
                        }
                    }
                }
            }

            // A point added with 100 ticks is removed on the 100th call after it was added.
            if (op.ticks <= 0) {
                if (level != null) {
                    val state = level.m_8055_(op.pos)
                    // The block is cleared to f_50016_ only if it still holds f_220856_, so a
                    // block placed there since then is left alone.
                    if (state.m_60734_() == Blocks.f_220856_) {
                        level.m_7731_(op.pos, Blocks.f_50016_.m_49966_(), 3)
                    }
                }
                oozePoints.remove(op)
            }
        }
    }
}
