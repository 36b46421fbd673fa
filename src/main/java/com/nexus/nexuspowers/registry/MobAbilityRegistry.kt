/*
 * Maps entity types to lists of MobAbility entries, each holding a name, two numbers, a
 * description and a lambda that takes a player and a mob and acts through the mob. The init block
 * fills the shared ABILITIES map once, the first time the object is accessed. getAbilities then
 * looks up the list for a mob's own type. Every aimed lambda (teleport, arrows, fireball, swoop,
 * glide) steers by the player's look vector rather than the mob's, and most play a sound at the
 * mob's position. Nothing here reads the two numbers or tracks a cooldown; they are only stored in
 * each MobAbility.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.monster.AbstractSkeleton
import net.minecraft.world.entity.monster.Creeper
import net.minecraft.world.entity.projectile.LargeFireball
import net.minecraft.world.entity.projectile.ProjectileUtil
import net.minecraft.world.entity.projectile.SpectralArrow
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object MobAbilityRegistry {

    /**
     * Public and mutable, so other code can add or replace entries after init. Each type holds
     * exactly one list, so all abilities for a type must go in one register call.
     */
    val ABILITIES = mutableMapOf<EntityType<*>, List<MobAbility>>()

    /**
     * Plain assignment: a second call for the same type replaces the earlier list instead of
     * adding to it.
     */
    private fun register(type: EntityType<*>, list: List<MobAbility>) {
        ABILITIES[type] = list
    }

    init {
        // 1. Creeper (Fuse Control & Charged Shield)
        register(EntityType.f_20558_, listOf(
            MobAbility("Creeper Fuse", 10f, 60, "Prime or defuse the creeper's fuse") { player, mob ->
                if (mob is Creeper) {
                    // The string acts as a marker on the mob. When it is absent, this use primes
                    // the fuse and sets the marker; when it is present, the next use defuses and
                    // clears it, so repeated uses alternate.
                    if (!mob.m_19880_().contains("nexuspowers_creeper_fuse_triggered")) {
                        mob.m_20049_("nexuspowers_creeper_fuse_triggered")
                        mob.m_32283_(1) // Explode quickly
                        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.HOSTILE, 1f, 0.5f)
                        // §c here and §a below are formatting codes that color the chat line red
                        // and green.
                        player.m_213846_(Component.m_237113_("§cPrimed creeper fuse!"))
                    } else {
                        mob.m_20137_("nexuspowers_creeper_fuse_triggered")
                        mob.m_32283_(-1) // Defuse
                        player.m_213846_(Component.m_237113_("§aDefused creeper fuse."))
                    }
                }
            },
            MobAbility("Charged Shield", 30f, 300, "Become Charged by lightning") { player, mob ->
                if (mob is Creeper) {
                    // Lightning spawns only when the level is a ServerLevel, while the tag edit
                    // below runs either way.
                    val serverLevel = mob.m_9236_() as? ServerLevel
                    if (serverLevel != null) {
                        val lightning = EntityType.f_20465_.m_20615_(serverLevel)
                        if (lightning != null) {
                            lightning.m_20219_(mob.m_20182_())
                            lightning.m_20874_(true)
                            serverLevel.m_7967_(lightning)
                        }
                    }
                    // Force it to become charged
                    val tag = CompoundTag()
                    // Saving first fills the tag with the mob's current data, so loading it back
                    // carries that data along with the changed powered flag.
                    mob.m_20240_(tag)
                    tag.m_128379_("powered", true)
                    mob.m_20258_(tag)
                    player.m_213846_(Component.m_237113_("§6Charged up!"))
                }
            }
        ))

        // 2. Enderman (Teleport & Scream)
        register(EntityType.f_20566_, listOf(
            MobAbility("Ender Teleport", 15f, 40, "Teleport to targeted block") { player, mob ->
                val range = 32.0
                // The ray starts at the player's eye and follows the player's look. With a unit
                // look vector the end point is 32 blocks out: an eye at (0, 65, 0) looking along
                // +X ends at (32, 65, 0).
                val startVec = player.m_146892_()
                val lookVec = player.m_20154_()
                val endVec = startVec.m_82549_(lookVec.m_82490_(range))
                // The clip tests block collision shapes only, ignores fluids, and uses the mob as
                // the context entity.
                val hitResult = mob.m_9236_().m_45547_(ClipContext(startVec, endVec, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob))
                
                var targetPos = hitResult.m_82450_()
                if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
                    val blockHit = hitResult
                    val side = blockHit.m_82434_()
                    // Stepping 0.1 along the hit face's normal keeps the point outside the block.
                    // A hit on a block's west face at (10, 65, 0) moves to (9.9, 65, 0).
                    targetPos = targetPos.m_82549_(Vec3(side.m_122429_().toDouble(), side.m_122430_().toDouble(), side.m_122431_().toDouble()).m_82490_(0.1))
                    // Below a downward face, lower the target by the mob's height, or by the top of its
                    // rider above the mob's feet when higher, so both fit under it.
                    if (side.m_122430_() < 0) targetPos = targetPos.m_82549_(Vec3(0.0, -maxOf(mob.m_20206_().toDouble(), player.m_20186_() + player.m_20206_() - mob.m_20186_()), 0.0))
                } else {
                    // On a miss the full 32-block end point is used, which can be in open air.
                    targetPos = endVec
                }
                
                // Teleport effect Start
                mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.HOSTILE, 1f, 1f)
                (mob.m_9236_() as? ServerLevel)?.m_8767_(ParticleTypes.f_123760_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 20, 0.5, 0.5, 0.5, 0.2)
                
                // The mob and the player move to the same point, mob first, before the end
                // particles and sound play there.
                mob.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_)
                player.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_)
                
                // Teleport effect End
                (mob.m_9236_() as? ServerLevel)?.m_8767_(ParticleTypes.f_123760_, targetPos.f_82479_, targetPos.f_82480_ + 1, targetPos.f_82481_, 20, 0.5, 0.5, 0.5, 0.2)
                mob.m_9236_().m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, ModSounds.PREMIUM_TELEPORT.get(), SoundSource.HOSTILE, 1f, 1f)
            },
            MobAbility("Telekinetic Scream", 20f, 120, "Inflict weakness/slowness on nearby enemies") { player, mob ->
                mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.HOSTILE, 1f, 0.8f)
                val range = 8.0
                // The box grows by 8 on every side, so a box 0.6 wide and 2.9 tall becomes 16.6 by
                // 18.9.
                val aabb = mob.m_20191_().m_82400_(range)
                // The first argument excludes the mob itself and the predicate excludes the
                // player. Every other living entity in the box is affected, hostile or not.
                for (entity in mob.m_9236_().m_6249_(mob, aabb, { it is LivingEntity && it != player })) {
                    (entity as? LivingEntity)?.let {
                        // Each effect lasts 100 ticks (5 seconds at 20 ticks per second) at
                        // amplifier 1, which is level II.
                        it.m_7292_(MobEffectInstance(MobEffects.f_19613_, 100, 1))
                        it.m_7292_(MobEffectInstance(MobEffects.f_19597_, 100, 1))
                    }
                }
            }
        ))

        // 3. Skeleton (Arrow Barrage & Mark Target)
        register(EntityType.f_20524_, listOf(
            MobAbility("Arrow Barrage", 15f, 100, "Fire a burst of three arrows") { player, mob ->
                if (mob.m_9236_() is ServerLevel && mob is AbstractSkeleton) {
                    val lookDir = player.m_20154_()
                    // i = -1, 0, 1 gives yaw offsets of -0.15, 0 and 0.15 radians (about 8.6°), a
                    // fan of three arrows centred on the player's look.
                    for (i in -1..1) {
                        val arrow = ProjectileUtil.m_37300_(mob, ItemStack(Items.f_42412_), 1.0f)
                        val offset = i * 0.15
                        // These lines rotate (x, z) about the vertical axis. A look of (1, 0, 0)
                        // with offset 0.15 gives (0.989, 0.149), and the vertical part is left as
                        // is.
                        val rotX = lookDir.f_82479_ * Math.cos(offset) - lookDir.f_82481_ * Math.sin(offset)
                        val rotZ = lookDir.f_82479_ * Math.sin(offset) + lookDir.f_82481_ * Math.cos(offset)
                        // Adding 0.1 to y lifts every arrow slightly above the look line.
                        arrow.m_6686_(rotX, lookDir.f_82480_ + 0.1, rotZ, 1.6f, 1.0f)
                        mob.m_9236_().m_7967_(arrow)
                    }
                    mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.HOSTILE, 1f, 1.0f)
                }
            },
            MobAbility("Mark Target", 10f, 60, "Fires a glowing spectral arrow") { player, mob ->
                if (mob is AbstractSkeleton) {
                    // Unlike the barrage, there is no ServerLevel check and no upward lift. The
                    // arrow follows the player's look exactly and gets the same last two
                    // arguments, 1.6 and 1.0.
                    val arrow = SpectralArrow(mob.m_9236_(), mob)
                    val look = player.m_20154_()
                    arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.6f, 1.0f)
                    mob.m_9236_().m_7967_(arrow)
                    mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.HOSTILE, 1f, 1.0f)
                }
            }
        ))

        // 4. Ghast (Fireball & Ascent Flight)
        register(EntityType.f_20453_, listOf(
            MobAbility("Fireball", 20f, 60, "Shoot an explosive large fireball") { player, mob ->
                val look = player.m_20154_()
                // The fireball's direction parts are the look vector scaled to a tenth.
                val fb = LargeFireball(mob.m_9236_(), mob, look.f_82479_ * 0.1, look.f_82480_ * 0.1, look.f_82481_ * 0.1, 1)
                // The spawn point is two blocks ahead horizontally, at eye height plus look.y. A
                // mob at (0, 70, 0) with an eye offset of 2.6, looking along +X, spawns it at (2,
                // 72.6, 0).
                fb.m_6034_(mob.m_20185_() + look.f_82479_ * 2, mob.m_20186_() + mob.m_20192_() + look.f_82480_, mob.m_20189_() + look.f_82481_ * 2)
                mob.m_9236_().m_7967_(fb)
                // Volume 10 is ten times what every other sound in this registry uses.
                mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.HOSTILE, 10f, 1.0f)
            },
            MobAbility("Ascent Flight", 10f, 20, "Ascend upward") { player, mob ->
                mob.m_20256_(mob.m_20184_().m_82520_(0.0, 0.6, 0.0))
                mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.HOSTILE, 1f, 1.2f)
            }
        ))

        // 5. Phantom (Swoop & Air Glide)
        register(EntityType.f_20509_, listOf(
            MobAbility("Swoop Attack", 15f, 80, "Swoop forward causing damage") { player, mob ->
                val look = player.m_20154_()
                // This replaces the current velocity outright with the look times 1.8, dropping
                // earlier motion. The lambda itself only sets velocity.
                mob.m_20256_(look.m_82490_(1.8))
                mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_MOTION.get(), SoundSource.HOSTILE, 1f, 1.0f)
            },
            MobAbility("Air Glide", 8f, 20, "Propel forward and upward") { player, mob ->
                val look = player.m_20154_()
                // This adds to the current velocity: 0.6 of the look's horizontal parts plus a
                // fixed 0.35 up, ignoring look.y. Looking along +X adds (0.6, 0.35, 0).
                mob.m_20256_(mob.m_20184_().m_82520_(look.f_82479_ * 0.6, 0.35, look.f_82481_ * 0.6))
                mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.PREMIUM_MOTION.get(), SoundSource.HOSTILE, 1f, 1.0f)
            }
        ))
    }

    fun getAbilities(mob: Mob): List<MobAbility>? {
        // Exact type only. Returns null when the mob's type has no entry.
        return ABILITIES[mob.m_6095_()]
    }
}
