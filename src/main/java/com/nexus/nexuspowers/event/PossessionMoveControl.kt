package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.control.MoveControl
import net.minecraft.world.entity.player.Player

/**
 * Wraps the mob's previous move controller. Only while the player's data names this mob as the
 * possessed one is movement taken from that player's input. In every other case the work is handed
 * to original unchanged.
 */
class PossessionMoveControl(mob: Mob, val original: MoveControl, val player: Player) : MoveControl(mob) {

    /**
     * The id check runs every call, so once possessedEntityId changes or is cleared the mob falls
     * back to original on that same call.
     */
    override fun m_8126_() {
        val data = player.getNexusData()
        if (data.possessedEntityId == f_24974_.m_19879_()) {
            val isRabbit = f_24974_ is net.minecraft.world.entity.animal.Rabbit
            val isSlime = f_24974_ is net.minecraft.world.entity.monster.Slime
            val isFrog = f_24974_ is net.minecraft.world.entity.animal.frog.Frog

            // Rabbits, slimes and frogs move through their own controller. They get a target or
            // direction fed into original, and original runs afterwards (line 82), instead of
            // having their input fields written directly.
            if (isRabbit || isSlime || isFrog) {
                // Only exact zero on both axes counts as no input. Any nonzero value counts,
                // including a negative one.
                val hasInput = data.possessForward != 0f || data.possessStrafe != 0f
                if (isRabbit) {
                    val rabbit = f_24974_ as net.minecraft.world.entity.animal.Rabbit
                    if (hasInput) {
                        // Hop toward a point 2 blocks along the input direction
                        val dir = getMoveDirection(player, data.possessForward, data.possessStrafe)
                        // Target lies 2 blocks along the input direction at the mob's current
                        // height. With yaw 0 and forward 1 the direction is (0, 0, 1), so the
                        // target is z + 2.
                        val targetX = rabbit.m_20185_() + dir.f_82479_ * 2.0
                        val targetY = rabbit.m_20186_()
                        val targetZ = rabbit.m_20189_() + dir.f_82481_ * 2.0
                        val speed = rabbit.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                        // The speed passed on is the mob's own attribute value times 1.5. With an
                        // attribute of 0.3 that gives 0.45.
                        original.m_6849_(targetX, targetY, targetZ, speed * 1.5)
                        rabbit.m_146922_(player.m_146908_())
                        rabbit.f_20885_ = player.m_146908_()
                        rabbit.f_20883_ = player.m_146908_()
                    } else {
                        // With no input the mob aims at its own position at speed 0. The fields
                        // below are zeroed as well, so no input left over from the last call
                        // carries on.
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
                // Runs after the target or direction was set above, so original acts on this
                // call's input rather than the previous one.
                original.m_8126_()
            } else {
                // Other mobs have speed, strafe and forward written directly. Original is never
                // called on this path, so its own steering cannot override the player.
                f_24974_.m_6858_(player.m_20142_())
                val speed = f_24974_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                // Everything is zeroed on no input, so the mob stops instead of keeping its last
                // strafe and forward values.
                if (data.possessForward == 0f && data.possessStrafe == 0f) {
                    f_24974_.m_7910_(0f)
                    f_24974_.f_20900_ = 0f
                    f_24974_.f_20902_ = 0f
                } else {
                    // The attribute value is used as the speed, and strafe and forward are passed
                    // on unscaled.
                    f_24974_.m_7910_(speed.toFloat())
                    f_24974_.f_20900_ = data.possessStrafe
                    f_24974_.f_20902_ = data.possessForward
                }
            }
        } else {
            original.m_8126_()
        }
    }

    /**
     * Turns forward/strafe input into a world X/Z direction using the player's yaw. At yaw 90, sin
     * is 1 and cos is 0, so forward 1 gives (-1, 0, 0). At yaw 0, strafe 1 gives (1, 0, 0).
     * Callers only reach this with nonzero input.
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
     * The slime controller's members are private to its class, hence reflection. Each lookup tries
     * two names in turn, and a member found under neither is skipped silently. An exception thrown
     * later is printed and ends the method, so a failure in the direction step also skips the
     * speed step.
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

            // The method, when found, sets yaw and the flag together. The field fallback sets each
            // field on its own, so one missing field does not block the other.
            if (setDirectionMethod != null) {
                setDirectionMethod.isAccessible = true
                // The flag is always passed as true, whether or not there is input.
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
                    // A positive speed selects MOVE_TO; zero or below selects WAIT. The no-input
                    // call on line 51 passes 0.0, so the slime is left waiting.
                    val opValue = if (speedModifier > 0.0) {
                        net.minecraft.world.entity.ai.control.MoveControl.Operation.MOVE_TO
                    } else {
                        net.minecraft.world.entity.ai.control.MoveControl.Operation.WAIT
                    }
                    operationField.set(original, opValue)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each projectile type is picked out by an entity tag. The event is cancelled on both sides,
     * but damage, sounds and removal happen only on the server.
     */
    @SubscribeEvent
    fun onProjectileImpact(event: net.minecraftforge.event.entity.ProjectileImpactEvent) {
        val projectile = event.projectile

        // Handle Charlie Fireball impact
        if (projectile.m_19880_().contains("nexuspowers_charlie_fireball")) {
            // Cancelled before the side check, so the default impact handling never runs for this
            // projectile on either side.
            event.isCanceled = true
            val level = projectile.m_9236_()
            if (!level.f_46443_) {
                val pos = projectile.m_20182_()
                // Owner is null when the shooter is not a Player. Then the owner check excludes no
                // one, and the damage source falls back to the projectile itself.
                val owner = projectile.m_19749_() as? Player
                (level as? net.minecraft.server.level.ServerLevel)?.let {
                    NetworkHandler.sendCharlieVfx(
                        it,
                        6,
                        pos,
                        pos.m_82549_(if (projectile.m_20184_().m_82556_() > 1e-8) projectile.m_20184_().m_82541_() else net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0)),
                        1.1f
                    )
                }
                level.m_6263_(
                    null,
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    com.nexus.nexuspowers.registry.ModSounds.PREMIUM_IMPACT.get() as net.minecraft.sounds.SoundEvent,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.0f,
                    1.2f
                )
                // A 6x6x6 box centred on the impact. Its corners reach further than 3 blocks from
                // the centre.
                val aabb = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 3.0, pos.f_82480_ - 3.0, pos.f_82481_ - 3.0,
                    pos.f_82479_ + 3.0, pos.f_82480_ + 3.0, pos.f_82481_ + 3.0
                )
                val targets = level.m_6249_(projectile, aabb) { it is net.minecraft.world.entity.LivingEntity && it.m_6084_() && it != owner }
                targets.forEach {
                    it.m_6469_(level.m_269111_().m_269104_(projectile, owner ?: projectile), 4.0f)
                    it.m_7311_(100)
                }
                projectile.m_146870_()
            }
            return
        }

        // Handle Gaster Blaster impact
        if (projectile.m_19880_().contains("nexuspowers_gaster_blaster")) {
            event.isCanceled = true
            val level = projectile.m_9236_()
            if (!level.f_46443_ && level is net.minecraft.server.level.ServerLevel) {
                val pos = projectile.m_20182_()
                
                // Fetch owner if possible
                val ownerUuidStr = projectile.m_19880_().find { it.startsWith("nexuspowers_owner_") }?.removePrefix("nexuspowers_owner_")
                val owner = ownerUuidStr?.let {
                    try {
                        level.m_46003_(java.util.UUID.fromString(it))
                    } catch (e: Exception) {
                        null
                    }
                }

                val blueDust = net.minecraft.core.particles.DustParticleOptions(org.joml.Vector3f(0.0f, 0.4f, 1.0f), 1.5f)
                val skyBlueDust = net.minecraft.core.particles.DustParticleOptions(org.joml.Vector3f(0.5f, 0.8f, 1.0f), 1.0f)
                
                // Damage surrounding entities only
                val aabb = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 3.0, pos.f_82480_ - 3.0, pos.f_82481_ - 3.0,
                    pos.f_82479_ + 3.0, pos.f_82480_ + 3.0, pos.f_82481_ + 3.0
                )
                val targets = level.m_6249_(projectile, aabb) { it is net.minecraft.world.entity.LivingEntity && it.m_6084_() && it != owner }
                targets.forEach {
                    if (it is net.minecraft.world.entity.LivingEntity) {
                        if (owner != null) {
                            it.m_6469_(level.m_269111_().m_269075_(owner), 3.0f)
                        } else {
                            it.m_6469_(level.m_269111_().m_269425_(), 3.0f)
                        }
                    }
                }
                
                // Gaster Blaster impact visuals (Sans VFX)
                val impactAxis = if (projectile.m_20184_().m_82556_() > 1e-8) projectile.m_20184_().m_82541_() else net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0)
                NetworkHandler.sendSansVfx(level, 6, pos, pos.m_82549_(impactAxis), 1.15f)

                level.m_6263_(
                    null, 
                    pos.f_82479_, 
                    pos.f_82480_, 
                    pos.f_82481_, 
                    com.nexus.nexuspowers.registry.ModSounds.PREMIUM_MAGIC.get() as net.minecraft.sounds.SoundEvent, 
                    net.minecraft.sounds.SoundSource.PLAYERS, 
                    1.5f, 
                    0.6f
                )
                projectile.m_146870_()
            }
            return
        }

        // Handle Lucifer Angelic Spear impact
        if (projectile.m_19880_().contains("nexuspowers_angelic_spear")) {
            event.isCanceled = true
            val level = projectile.m_9236_()
            if (!level.f_46443_ && level is net.minecraft.server.level.ServerLevel) {
                val owner = projectile.m_19749_() as? Player
                val pos = projectile.m_20182_()

                // Destroy the blocks surrounding the hit block position
                val breakRadius = 2
                val blockPos = projectile.m_20183_()
                // Covers a 5x5x5 cube, 125 positions, around the projectile's block position. A
                // position is skipped when m_60795_ is true or m_60800_ is negative.
                for (x in -breakRadius..breakRadius) {
                    for (y in -breakRadius..breakRadius) {
                        for (z in -breakRadius..breakRadius) {
                            val targetPos = blockPos.m_7918_(x, y, z)
                            val state = level.m_8055_(targetPos)
                            if (!state.m_60795_() && state.m_60800_(level, targetPos) >= 0.0f) {
                                level.m_46961_(targetPos, false) // Destroy without dropping items
                            }
                        }
                    }
                }

                // Erase all item entities in an area around the impact
                val eraseBox = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 3.0, pos.f_82480_ - 3.0, pos.f_82481_ - 3.0,
                    pos.f_82479_ + 3.0, pos.f_82480_ + 3.0, pos.f_82481_ + 3.0
                )
                // Removes every item entity in the box, including drops freed by the block loop
                // above and items that were already lying there.
                val items = level.m_45976_(net.minecraft.world.entity.item.ItemEntity::class.java, eraseBox)
                items.forEach { it.m_146870_() }

                // AOE hit damage for entities within a 2.5 block radius
                val baseDamage = 24.0f
                // 24 damage, doubled to 48 while luciferDemonStrengthTicks is above 0. With no
                // Player owner it stays 24.
                val damageMultiplier = if (owner != null && owner.getNexusData().luciferDemonStrengthTicks > 0) 2.0f else 1.0f
                val finalDamage = baseDamage * damageMultiplier

                val aabb = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 2.5, pos.f_82480_ - 2.5, pos.f_82481_ - 2.5,
                    pos.f_82479_ + 2.5, pos.f_82480_ + 2.5, pos.f_82481_ + 2.5
                )
                val targets = level.m_6249_(projectile, aabb) { it is net.minecraft.world.entity.LivingEntity && it.m_6084_() && it != owner }
                targets.forEach {
                    if (it is net.minecraft.world.entity.LivingEntity) {
                        if (owner != null) {
                            // Non-player targets get "none", so they are never immune. Immunity is
                            // checked only when an owner exists, so an ownerless hit damages these
                            // characters too.
                            val targetChar = if (it is Player) ModItems.getActiveCharacter(it as Player) else "none"
                            val isTargetChristian = targetChar == "husker"
                            val isTargetAlastor = targetChar == "alastor"
                            val isTargetSinful = targetChar == "vox"

                            if (isTargetChristian || isTargetAlastor || isTargetSinful) {
                                // Faction immunity - Vox, Husker, and Alastor are immune to Lucifer damage
                                return@forEach
                            }

                            it.m_6469_(level.m_269111_().m_269075_(owner), finalDamage)
                        } else {
                            it.m_6469_(level.m_269111_().m_269425_(), finalDamage)
                        }
                    }
                }
                
                // Explosive Impact
                level.m_254849_(
                    projectile, 
                    pos.f_82479_, 
                    pos.f_82480_, 
                    pos.f_82481_, 
                    3.0f,
                    net.minecraft.world.level.Level.ExplosionInteraction.NONE // Does NOT destroy world blocks
                )

                // Angelic VFX
                NetworkHandler.sendLuciferVfx(
                    level,
                    5,
                    pos,
                    pos,
                    1.5f
                )

                level.m_6263_(
                    null,
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    com.nexus.nexuspowers.registry.ModSounds.PREMIUM_IMPACT.get() as net.minecraft.sounds.SoundEvent,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.2f,
                    1.2f
                )
                projectile.m_146870_()
            }
        }
    }

    @SubscribeEvent
    fun onEntityJoinLevel(event: net.minecraftforge.event.entity.EntityJoinLevelEvent) {
        val entity = event.entity
        // Matches on the item path alone, so a golden_sword item entity from any namespace is kept
        // from joining the level.
        if (entity is net.minecraft.world.entity.item.ItemEntity) {
            val item = entity.m_32055_()
            val key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item.m_41720_())
            if (key?.m_135815_() == "golden_sword") {
                event.isCanceled = true
            }
        }
    }

    @SubscribeEvent
    fun onEntityTeleport(event: net.minecraftforge.event.entity.EntityTeleportEvent) {
        val entity = event.entity
        // The captured tag blocks this teleport, and the same check is repeated in the pearl,
        // chorus fruit and dimension handlers below.
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onEnderPearlTeleport(event: net.minecraftforge.event.entity.EntityTeleportEvent.EnderPearl) {
        val entity = event.entity
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onChorusFruitTeleport(event: net.minecraftforge.event.entity.EntityTeleportEvent.ChorusFruit) {
        val entity = event.entity
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onDimensionTravel(event: net.minecraftforge.event.entity.EntityTravelToDimensionEvent) {
        val entity = event.entity
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onEntityStruckByLightning(event: net.minecraftforge.event.entity.EntityStruckByLightningEvent) {
        val entity = event.entity
        if (entity is Player) {
            if (ModItems.getActiveCharacter(entity) == "vox") {
                val data = entity.getNexusData()
                // Adds 25 and caps at 100. A bar at 90 ends at 100, not 115.
                data.voxElectricBar = (data.voxElectricBar + 25f).coerceAtMost(100f)
                entity.m_213846_(net.minecraft.network.chat.Component.m_237113_("§b⚡ Lightning strike charged your Electric Bar! ⚡"))
                if (entity is net.minecraft.server.level.ServerPlayer) {
                    // VFX origin sits 0.58 of the player's height above the feet, about 1.04
                    // blocks for a height of 1.8.
                    val core = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.58, 0.0)
                    NetworkHandler.sendVoxVfx(entity.m_284548_(), 6, core, core, 1.0f)
                    NetworkHandler.sync(entity)
                }
            }
        }
    }

    @SubscribeEvent
    fun onPlayerDrops(event: net.minecraftforge.event.entity.living.LivingDropsEvent) {
        // Drops are handled only for two fixed profile names; everyone else returns straight away.
        val entity = event.entity as? Player ?: return
        val playerName = entity.m_36316_().name
        if (playerName == "SampleUserA" || playerName == "SampleUserB") {
            val data = entity.getNexusData()
            for (itemEntity in event.drops) {
                val stack = itemEntity.m_32055_()
                val key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_())
                val itemPath = key?.m_135815_()
                val tag = stack.m_41783_()
                // An item with no tag is treated as unowned (an empty name).
                val owner = tag?.m_128461_("OwnerName") ?: ""
                
                // A drop counts when its OwnerName matches the dying player. An unowned drop
                // counts only if it is that player's own item path: radio_staff for the first
                // name, red_knife for the second. Items owned by anyone else never count.
                val isTarget = if (owner == playerName) {
                    true
                } else if (owner.isEmpty()) {
                    if (playerName == "SampleUserA" && itemPath == "radio_staff") true
                    else playerName == "SampleUserB" && itemPath == "red_knife"
                } else {
                    false
                }
                
                if (isTarget) {
                    // The tag carries the player's name on the dropped entity itself.
                    itemEntity.m_20049_("nexuspowers_summonable_owner_$playerName")
                    val tag = net.minecraft.nbt.CompoundTag()
                    stack.m_41739_(tag)
                    // Overwritten for each match, so with several matching drops the last one in
                    // the list is kept. A sync is sent after each match, and only for a server
                    // player.
                    data.lastDroppedWeapon = tag
                    if (entity is net.minecraft.server.level.ServerPlayer) {
                        NetworkHandler.sync(entity)
                    }
                }
            }
        }
    }
}
