/*
 * Changes generic entity behavior for an entity that a player has possessed, meaning its
 * m_19879_() id equals the possessedEntityId in that player's NexusData. The canAddPassenger and
 * couldAcceptPassenger hooks force true so the player can mount it. isPickable returns false when
 * the first rider is the possessing player. positionRider puts that player at the mount's position
 * in place of the vanilla placement. In every other case the hooks leave the vanilla code to run.
 */
package com.nexus.nexuspowers.mixin;

import com.nexus.nexuspowers.NexusPowersKt;
import com.nexus.nexuspowers.capability.NexusData;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.world.entity.Entity.class)
public abstract class EntityMixin {
    /**
     * Forces true only for the possessing player; any other passenger falls through to the vanilla
     * check.
     */
    @Inject(method = "canAddPassenger(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void onCanAddPassenger(net.minecraft.world.entity.Entity passenger, CallbackInfoReturnable<Boolean> cir) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) (Object) this;
        if (passenger instanceof Player player) {
            NexusData data = NexusPowersKt.getNexusData(player);
            if (data.getPossessedEntityId() == entity.m_19879_()) {
                cir.setReturnValue(true);
            }
        }
    }

    @Inject(method = "couldAcceptPassenger()Z", at = @At("HEAD"), cancellable = true)
    private void onCouldAcceptPassenger(CallbackInfoReturnable<Boolean> cir) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) (Object) this;
        // Without a passenger argument, this scans every player in the entity's level through
        // m_9236_().m_6907_() on each call, and returns true at the first one whose possessed id
        // matches.
        for (Player player : entity.m_9236_().m_6907_()) {
            NexusData data = NexusPowersKt.getNexusData(player);
            if (data.getPossessedEntityId() == entity.m_19879_()) {
                cir.setReturnValue(true);
                return;
            }
        }
    }

    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void onIsPickable(CallbackInfoReturnable<Boolean> cir) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) (Object) this;
        // Only the first rider is checked; a possessing player in any later seat does not change
        // the result.
        if (!entity.m_20197_().isEmpty() && entity.m_20197_().get(0) instanceof Player player) {
            NexusData data = NexusPowersKt.getNexusData(player);
            if (data.getPossessedEntityId() == entity.m_19879_()) {
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "positionRider", at = @At("HEAD"), cancellable = true)
    private void onPositionRider(net.minecraft.world.entity.Entity passenger, CallbackInfo ci) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) (Object) this;
        if (passenger instanceof Player player) {
            NexusData data = NexusPowersKt.getNexusData(player);
            if (data.getPossessedEntityId() == entity.m_19879_()) {
                // The Y is chosen so the player's m_20192_() offset lines up with the mount's: a
                // mount at Y 64.0 with 1.7 and a player with 1.62 gives 64.0 + 1.7 - 1.62 = 64.08.
                double targetY = entity.m_20186_() + entity.m_20192_() - player.m_20192_();
                passenger.m_6034_(entity.m_20185_(), targetY, entity.m_20189_());
                // Cancelling skips the vanilla placement, so only the position set above applies
                // for a possessing player.
                ci.cancel();
            }
        }
    }
}
