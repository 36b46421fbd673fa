/*
 * On the client, at the end phase of each tick, this spawns ambient effects around nearby players
 * once every 18 game ticks. Up to 8 living players within 64 blocks of the local player, for whom
 * ModItems.hasSansBlueEye holds, each get one SansVfxManager.spawn call aimed along their look
 * direction.
 */
package com.nexus.nexuspowers.client

import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.client.Minecraft
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE, value = [Dist.CLIENT])
object SansAmbientVfxRenderer {
    private var lastTick = Long.MIN_VALUE

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val viewer = mc.player ?: return
        val now = level.gameTime
        // lastTick skips a repeat when gameTime has not advanced between client ticks.
        if (now == lastTick || now % 18L != 0L) return
        lastTick = now

        level.players().asSequence()
            .filter { it.isAlive && !it.isRemoved && it.position().distanceToSqr(viewer.position()) < 64.0 * 64.0 }
            .filter { ModItems.hasSansBlueEye(it) }
            .take(8)
            .forEach { entity ->
                val seed = entity.uuid.mostSignificantBits xor entity.uuid.leastSignificantBits xor (now * -7046029254386353131L)
                SansVfxManager.spawn(
                    5,
                    entity.position(),
                    entity.position().add(entity.lookAngle),
                    seed,
                    0.28f
                )
            }
    }
}
