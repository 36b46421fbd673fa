/*
 * Lets a player steer a possessed mob by wrapping that mob's existing MoveControl and reading the
 * forward and strafe input kept in the player's nexus data. Each call checks whether this mob's id
 * equals possessedEntityId; if it does not, the wrapped control runs unchanged. Rabbits, slimes
 * and frogs keep their own hop-based control: it is given a target or a slime direction and speed,
 * and then run. Any other possessed mob skips the wrapped control and has speed and input values
 * written onto it directly. getMoveDirection turns input and player yaw into a direction, and
 * setSlimeMoveControl reaches slime control members by reflection.
 */
package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.getNexusData
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.control.MoveControl
import net.minecraft.world.entity.player.Player

/**
 * The wrapped control is kept rather than discarded, so the mob's normal movement resumes as soon
 * as possessedEntityId stops matching.
 */
class PossessionMoveControl(mob: Mob, val original: MoveControl, val player: Player) : MoveControl(mob) {

    override fun m_8126_() {
        val data = player.getNexusData()
        // The match is checked on every call and nothing is cached, so changing possessedEntityId
        // takes effect on the next call.
        if (data.possessedEntityId == f_24974_.m_19879_()) {
            val isRabbit = f_24974_ is net.minecraft.world.entity.animal.Rabbit
            val isSlime = f_24974_ is net.minecraft.world.entity.monster.Slime
            val isFrog = f_24974_ is net.minecraft.world.entity.animal.frog.Frog

            if (isRabbit || isSlime || isFrog) {
                // Either axis counts as input, so forward 0 with strafe -1 still makes the mob
                // move.
                val hasInput = data.possessForward != 0f || data.possessStrafe != 0f
                if (isRabbit) {
                    val rabbit = f_24974_ as net.minecraft.world.entity.animal.Rabbit
                    if (hasInput) {
                        // Hop toward a point 2 blocks along the input direction
                        val dir = getMoveDirection(player, data.possessForward, data.possessStrafe)
                        // With yaw 0, forward 1 and strafe 0, dir is (0, 0, 1), so the target lies
                        // 2 blocks along +z at the same Y, and the speed passed on is the
                        // attribute value times 1.5.
                        val targetX = rabbit.m_20185_() + dir.f_82479_ * 2.0
                        val targetY = rabbit.m_20186_()
                        val targetZ = rabbit.m_20189_() + dir.f_82481_ * 2.0
                        val speed = rabbit.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                        original.m_6849_(targetX, targetY, targetZ, speed * 1.5)
                        rabbit.m_146922_(player.m_146908_())
                        rabbit.f_20885_ = player.m_146908_()
                        rabbit.f_20883_ = player.m_146908_()
                    } else {
                        // With no input the wrapped control is aimed at the rabbit's own
                        // coordinates at speed 0.0, and the three movement values are zeroed so no
                        // earlier input keeps it drifting.
                        original.m_6849_(rabbit.m_20185_(), rabbit.m_20186_(), rabbit.m_20189_(), 0.0)
                        rabbit.m_7910_(0f)
                        rabbit.f_20900_ = 0f
                        rabbit.f_20902_ = 0f
                    }
                } else if (isSlime) {
                    val slime = f_24974_ as net.minecraft.world.entity.monster.Slime
                    if (hasInput) {
                        // Reflective injection for Slime
                        setSlimeMoveControl(original, player.m_146908_(), 1.2)
                        // Sync slime body rotation to player facing
                        slime.m_146922_(player.m_146908_())
                        slime.f_20885_ = player.m_146908_()
                        slime.f_20883_ = player.m_146908_()
                    } else {
                        // The idle case passes 0.0, which in the reflective fallback sets the
                        // operation to WAIT instead of MOVE_TO.
                        setSlimeMoveControl(original, player.m_146908_(), 0.0)
                        slime.m_7910_(0f)
                        slime.f_20900_ = 0f
                        slime.f_20902_ = 0f
                    }
                }
                else if (isFrog) {
                    val frog = f_24974_ as net.minecraft.world.entity.animal.frog.Frog
                    if (hasInput) {
                        // Hop toward a point 2 blocks along the input direction
                        val dir = getMoveDirection(player, data.possessForward, data.possessStrafe)
                        val targetX = frog.m_20185_() + dir.f_82479_ * 2.0
                        val targetY = frog.m_20186_()
                        val targetZ = frog.m_20189_() + dir.f_82481_ * 2.0
                        val speed = frog.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                        original.m_6849_(targetX, targetY, targetZ, speed * 1.5)
                        frog.m_146922_(player.m_146908_())
                        frog.f_20885_ = player.m_146908_()
                        frog.f_20883_ = player.m_146908_()

                        // Trigger a jump every 12 ticks while on the ground
                        if (frog.m_20096_() && frog.f_19797_ % 12 == 0) {
                            frog.m_21569_().m_24901_()
                        }
                    } else {
                        original.m_6849_(frog.m_20185_(), frog.m_20186_(), frog.m_20189_(), 0.0)
                        frog.m_7910_(0f)
                        frog.f_20900_ = 0f
                        frog.f_20902_ = 0f
                    }
                }
                // Runs for all three hopping mobs after their control has been prepared, so the
                // wrapped control performs the actual movement.
                original.m_8126_()
            } else {
                // Mobs outside the three hopping types never reach the wrapped control while
                // possessed; m_6858_ mirrors the player's m_20142_ result on each call.
                f_24974_.m_6858_(player.m_20142_())
                val speed = f_24974_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                // Zero input clears the speed and both axes, so the mob stops instead of repeating
                // the last input.
                if (data.possessForward == 0f && data.possessStrafe == 0f) {
                    f_24974_.m_7910_(0f)
                    f_24974_.f_20900_ = 0f
                    f_24974_.f_20902_ = 0f
                } else {
                    f_24974_.m_7910_(speed.toFloat())
                    f_24974_.f_20900_ = data.possessStrafe
                    f_24974_.f_20902_ = data.possessForward
                }
            }
        } else {
            // The mob is not possessed, or a different entity is, so the wrapped control behaves
            // exactly as it would without this wrapper.
            original.m_8126_()
        }
    }

    /**
     * Rotates the input by the player's yaw: dx = -sin·forward + cos·strafe and dz = cos·forward +
     * sin·strafe. At yaw 90° with forward 1, dx is -1 and dz is about 0. The result passes through
     * m_82541_ and the callers scale it by 2.0.
     */
    private fun getMoveDirection(player: Player, forward: Float, strafe: Float): net.minecraft.world.phys.Vec3 {
        val yawRad = Math.toRadians(player.m_146908_().toDouble())
        val sin = Math.sin(yawRad)
        val cos = Math.cos(yawRad)
        val dx = -sin * forward + cos * strafe
        val dz = cos * forward + sin * strafe
        return net.minecraft.world.phys.Vec3(dx, 0.0, dz).m_82541_()
    }

    /**
     * Each member is looked up first by its readable name and then by its alternate name. A failed
     * lookup yields null and that step is skipped without notice, while an exception during invoke
     * or set aborts the remaining steps.
     */
    private fun setSlimeMoveControl(original: MoveControl, yRot: Float, speedModifier: Double) {
        val cls: Class<*> = original.javaClass
        try {
            // Inject yRot and isAggressive
            val setDirectionMethod = try {
                cls.getDeclaredMethod("setDirection", java.lang.Float.TYPE, java.lang.Boolean.TYPE)
            } catch (e: Exception) {
                try {
                    cls.getDeclaredMethod("m_33672_", java.lang.Float.TYPE, java.lang.Boolean.TYPE)
                } catch (ex: Exception) {
                    null
                }
            }

            // When the direction method exists it receives the yaw and true together; otherwise
            // the yaw and aggressive fields are written one by one.
            if (setDirectionMethod != null) {
                setDirectionMethod.isAccessible = true
                setDirectionMethod.invoke(original, yRot, true)
            } else {
                val yRotField = try {
                    cls.getDeclaredField("yRot")
                } catch (e: Exception) {
                    try {
                        cls.getDeclaredField("f_33663_")
                    } catch (ex: Exception) {
                        null
                    }
                }
                if (yRotField != null) {
                    yRotField.isAccessible = true
                    yRotField.set(original, yRot)
                }
                val aggressiveField = try {
                    cls.getDeclaredField("isAggressive")
                } catch (e: Exception) {
                    try {
                        cls.getDeclaredField("f_33666_")
                    } catch (ex: Exception) {
                        null
                    }
                }
                if (aggressiveField != null) {
                    aggressiveField.isAccessible = true
                    aggressiveField.set(original, true)
                }
            }

            // Inject speedModifier/wantedMovement/operation
            val setWantedMethod = try {
                cls.getDeclaredMethod("setWantedMovement", java.lang.Double.TYPE)
            } catch (e: Exception) {
                try {
                    cls.getDeclaredMethod("m_33670_", java.lang.Double.TYPE)
                } catch (ex: Exception) {
                    null
                }
            }

            // In the fallback both fields are looked up on MoveControl itself, because
            // getDeclaredField only sees fields declared on that exact class and not those
            // inherited from it.
            if (setWantedMethod != null) {
                setWantedMethod.isAccessible = true
                setWantedMethod.invoke(original, speedModifier)
            } else {
                // Fallback to direct field modification
                val baseClass = MoveControl::class.java
                val speedField = try {
                    baseClass.getDeclaredField("speedModifier")
                } catch (e: Exception) {
                    try {
                        baseClass.getDeclaredField("f_24978_")
                    } catch (ex: Exception) {
                        null
                    }
                }
                if (speedField != null) {
                    speedField.isAccessible = true
                    speedField.set(original, speedModifier)
                }

                val operationField = try {
                    baseClass.getDeclaredField("operation")
                } catch (e: Exception) {
                    try {
                        baseClass.getDeclaredField("f_24981_")
                    } catch (ex: Exception) {
                        null
                    }
                }
                if (operationField != null) {
                    operationField.isAccessible = true
                    // A positive modifier selects MOVE_TO and 0.0 selects WAIT, so the idle branch
                    // stops the slime's movement operation.
                    val opValue = if (speedModifier > 0.0) {
                        net.minecraft.world.entity.ai.control.MoveControl.Operation.MOVE_TO
                    } else {
                        net.minecraft.world.entity.ai.control.MoveControl.Operation.WAIT
                    }
                    operationField.set(original, opValue)
                }
            }
        } catch (e: Exception) {
            // The error is only printed, so the calling method continues and the wrapped control
            // still runs with whatever was set before the failure.
            e.printStackTrace()
        }
    }
}
