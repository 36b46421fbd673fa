/*
 * Runs at the start of every creeper tick and checks whether any player riding it has that
 * creeper's id stored as the possessed entity in their NexusData. For a possessed creeper it
 * clears the target with m_6710_(null) and then calls m_32283_. It passes 1 when the creeper
 * carries the "nexuspowers_creeper_fuse_triggered" string and -1 otherwise.
 */
package com.nexus.nexuspowers.mixin;

import com.nexus.nexuspowers.NexusPowersKt;
import com.nexus.nexuspowers.capability.NexusData;

import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Creeper.class)
public abstract class CreeperMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        Creeper creeper = (Creeper) (Object) this;
        boolean isPossessed = false;
        // Read before the loop because it decides which value m_32283_ gets below.
        boolean fuseTriggered = creeper.m_19880_().contains("nexuspowers_creeper_fuse_triggered");

        // Only riders that are players are checked, and the loop stops at the first one whose
        // possessed id matches this creeper's m_19879_() id.
        for (net.minecraft.world.entity.Entity passenger : creeper.m_20197_()) {
            if (passenger instanceof Player player) {
                NexusData data = NexusPowersKt.getNexusData(player);
                if (data.getPossessedEntityId() == creeper.m_19879_()) {
                    isPossessed = true;
                    break;
                }
            }
        }

        if (isPossessed) {
            // Prevent targeting so it doesn't explode
            creeper.m_6710_(null);
            // Shrink the fuse back unless the fuse was triggered
            if (!fuseTriggered) {
                // Runs on every tick while possession lasts, so the -1 is pushed again each tick.
                creeper.m_32283_(-1);
            } else {
                creeper.m_32283_(1);
            }
        }
    }
}
