/*
 * Adds accessors to LivingEntity and two hooks that let a player steer a possessed mob. canAttack
 * returns false when the target is the player who possesses this entity. The travel hook replaces
 * the movement vector of a living Mob whose first rider is its possessing player. It copies the
 * player's facing onto the mob and takes input from the player's NexusData (possessForward,
 * possessStrafe, possessJumping). Rabbits, slimes and frogs keep their own vector, and Ghasts and
 * Phantoms get a separate flying branch.
 */
package com.nexus.nexuspowers.mixin;

import com.nexus.nexuspowers.NexusPowersKt;
import com.nexus.nexuspowers.accessor.ILivingEntityAccessor;
import com.nexus.nexuspowers.capability.NexusData;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin extends net.minecraft.world.entity.Entity implements ILivingEntityAccessor {
    protected LivingEntityMixin(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /**
     * The mixin framework generates the body, which writes the useItemRemaining field; this
     * fulfils ILivingEntityAccessor, so other code can reach it by casting an entity to that
     * interface.
     */
    @Accessor("useItemRemaining")
    @Override
    public abstract void setUseItemRemainingTicks(int ticks);

    @Accessor("jumping")
    public abstract boolean isJumping();


    /**
     * Forces false only when the target is the player possessing this entity; every other target
     * falls through to the vanilla check.
     */
    @Inject(method = "canAttack", at = @At("HEAD"), cancellable = true)
    private void onCanAttack(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (target instanceof Player player) {
            NexusData data = NexusPowersKt.getNexusData(player);
            if (data.getPossessedEntityId() == self.m_19879_()) {
                cir.setReturnValue(false);
            }
        }
    }

    /**
     * Rewrites the travel argument at the method's start, so the rest of travel moves the mob with
     * the returned vector.
     */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 modifyTravelVector(Vec3 travelVector) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Requires a living Mob (m_6084_()) with at least one rider, and only the first rider is
        // examined.
        if (self instanceof Mob mob && mob.m_6084_() && !mob.m_20197_().isEmpty()) {
            net.minecraft.world.entity.Entity rider = mob.m_20197_().get(0);
            if (rider instanceof Player player) {
                NexusData data = NexusPowersKt.getNexusData(player);
                if (data.getPossessedEntityId() == mob.m_19879_()) {
                    // Check if we should skip custom rigid processing for jumping mobs
                    boolean isCustomHopMob = mob instanceof net.minecraft.world.entity.animal.Rabbit ||
                            mob instanceof net.minecraft.world.entity.monster.Slime ||
                            mob instanceof net.minecraft.world.entity.animal.frog.Frog;
                    // Hopping mobs return before any of the steps below, so their rotation, sprint
                    // state and speed are not changed here either.
                    if (isCustomHopMob) {
                        return travelVector;
                    }

                    // The player's yaw is written into the mob's yaw and then into f_19859_,
                    // f_20883_ and f_20885_, so all of these hold the same value for this tick.
                    mob.m_146922_(player.m_146908_());
                    mob.f_19859_ = mob.m_146908_();
                    // Pitch is halved: a player looking 40 degrees down tilts the mob to 20.
                    mob.m_146926_(player.m_146909_() * 0.5f); // Orientation tilt
                    this.m_19915_(mob.m_146908_(), mob.m_146909_());
                    mob.f_20883_ = mob.m_146908_();
                    mob.f_20885_ = mob.f_20883_;

                    // Inherit sprinting state
                    mob.m_6858_(player.m_20142_());

                    // Speed management
                    float speed = (float) mob.m_21133_(Attributes.f_22279_);
                    // Uses the mob's own attribute value as its speed, so each mob type keeps its
                    // own pace under control.
                    mob.m_7910_(speed);

                    // The jump flag comes from NexusData and not from the rider's own jumping
                    // field.
                    boolean isJumping = data.getPossessJumping();

                    // Handle Flying mobs (Ghast, Phantom)
                    boolean isFlyingMob = mob instanceof net.minecraft.world.entity.monster.Ghast ||
                            mob instanceof net.minecraft.world.entity.monster.Phantom;
                    // Flying mobs return from inside this branch, so the ground jump below never
                    // applies to them.
                    if (isFlyingMob) {
                        double my = 0.0;
                        if (isJumping) {
                            // Jump input takes priority over both other cases.
                            my = 0.35; // ascend
                        } else if (data.getPossessForward() == 0.0f && data.getPossessStrafe() == 0.0f) {
                            // With no forward or strafe input the mob sinks slowly. In the else
                            // case vertical speed is look-vector Y times forward times 0.5:
                            // looking at Y -0.5 with forward 1.0 gives -0.25.
                            my = -0.05; // hover descent
                        } else {
                            // Modulate vertical movement by head pitch (look direction)
                            my = player.m_20154_().f_82480_ * data.getPossessForward() * 0.5;
                        }

                        // Copies the input onto the rider's f_20900_ and f_20902_ fields as well,
                        // the same as the ground path does below.
                        player.f_20900_ = data.getPossessStrafe();
                        player.f_20902_ = data.getPossessForward();
                        return new Vec3(data.getPossessStrafe(), my, data.getPossessForward());
                    }

                    // Jump when standing on the ground
                    if (isJumping && mob.m_20096_()) {
                        // Adds 0.42 to the current vertical velocity only while m_20096_() is
                        // true, so holding jump lifts the mob again each time it lands and not on
                        // every tick.
                        mob.m_20256_(mob.m_20184_().m_82520_(0.0, 0.42, 0.0));
                    }

                    // The returned vector uses strafe as X and forward as Z; vanilla travel turns
                    // it into movement along the mob's new facing.
                    player.f_20900_ = data.getPossessStrafe();
                    player.f_20902_ = data.getPossessForward();
                    // Keep the original vertical input so environment Y-physics are preserved
                    return new Vec3(data.getPossessStrafe(), travelVector.f_82480_, data.getPossessForward());
                }
            }
        }
        return travelVector;
    }

}
