/*
 * Tracks and applies the weakened state Alastor enters after the staff breaks. breakStaff and
 * repairStaff flip a flag in the per-player Nexus data, cap or restore max health through one
 * fixed-id attribute modifier, and reset the soul bar and cooldowns. While the staff is broken,
 * triggerBrokenAbility routes ability slots to four reduced abilities that spend soul bar and set
 * cooldown counters in that same data. tick must run every server tick for each player: it keeps
 * Demon Form off, counts down the shield, deflects projectiles in front and advances any throw
 * stored in the shared map keyed by the thrower's UUID. blocksDamage and deflectProjectile are
 * hooks that read the same shield counter.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Broken-staff state for Alastor:
 *
 * - Broken staff: no Demon Form and max HP fixed at 12 hearts until a contract repairs the staff.
 * - Shadow Shield: frontal-only arc, projectile deflection and 10s duration.
 * - Shadow Mobility: no timed cooldown.
 * - Tentacle Throw: binds one target and hurls it away.
 */
object AlastorBrokenStaffSystem {
    /**
     * A fixed id lets setCharacterMaxHealth find and replace its own modifier, so repeated
     * break/repair calls never stack health bonuses.
     */
    private val characterHealthUuid: UUID = UUID.fromString("9f3a8b41-2c1a-4d3b-8f5c-7e6d5c4b3a2f")
    /**
     * Holds at most one in-flight throw per thrower UUID; a new throw overwrites the old entry.
     * Entries are removed when the target is lost, after impact, on repair or through
     * clearPending.
     */
    private val pendingThrows = ConcurrentHashMap<UUID, PendingThrow>()

    /**
     * Removing the entry stops tick from moving the target any further, and no impact damage is
     * applied.
     */
    fun clearPending(player: ServerPlayer) {
        pendingThrows.remove(player.m_20148_())
    }

    /**
     * Runs once per server tick. The throw simulation below depends on being called every tick,
     * because movement is applied in fixed per-call steps.
     */
    @JvmStatic
    fun tick(player: ServerPlayer) {
        val data = getNexusData(player)

        // Demon Form is forced off on every tick while the staff is broken, so any other path that
        // turns it on is undone within one tick.
        if (data.alastorStaffBroken && data.isDemonForm) {
            data.isDemonForm = false
        }

        // The countdown runs whatever the active character is. The 200 set by shadowShield gives
        // 10 seconds at 20 ticks per second, but deflection and fog only happen for the alastor
        // character.
        if (data.alastorBrokenShieldTicks > 0) {
            data.alastorBrokenShieldTicks--

            if (ModItems.getActiveCharacter(player) == "alastor") {
                deflectNearbyProjectiles(player)
            }
            // Shield visuals are limited to one tick in three, using the player's tick count.
            if (ModItems.getActiveCharacter(player) == "alastor" && player.f_19797_ % 3 == 0) {
                val center = player.m_20182_().m_82520_(0.0, 1.05, 0.0)
                NetworkHandler.sendAlastorVfx(player.m_284548_(), 6, center, center.m_82549_(player.m_20154_()), 1.0f)
                spawnShieldFog(player)
            }
        }

        // Throw simulation: the target is moved by script each tick instead of relying on its
        // velocity, until it hits something or covers the distance.
        pendingThrows[player.m_20148_()]?.let { throwState ->
            val level = player.m_284548_()
            // A target that has moved to another level is treated like a dead one, and the throw
            // is dropped without damage.
            val target = throwState.target.takeIf { it.m_9236_() == level }
            if (target == null || !target.m_6084_()) {
                pendingThrows.remove(player.m_20148_())
                return
            }

            // Age is counted in level ticks from startedAt. Distance is measured on the horizontal
            // plane only, so the lift and any falling do not count toward the 9.5-block goal.
            val age = level.m_46467_() - throwState.startedAt
            val flatDelta = Vec3(target.m_20185_() - throwState.start.f_82479_, 0.0, target.m_20189_() - throwState.start.f_82481_)
            val travelled = flatDelta.m_82553_()

            // Each step is at most 1.65 blocks and stops at 9.65. For example, with travelled at
            // 8.8 the step is 0.85, which lands past 9.5 so the next check triggers impact. Lift
            // of 0.16 is added only for ages 0 to 2, and movement stops after age 14.
            if (travelled < 9.5 && !target.f_19862_ && age <= 14L) {
                val verticalLift = if (age < 3L) 0.16 else 0.0
                val step = min(1.65, 9.65 - travelled)
                target.m_6478_(MoverType.PLAYER, Vec3(throwState.direction.f_82479_ * step, verticalLift, throwState.direction.f_82481_ * step))
                // Velocity is zeroed after each scripted move, so only this code moves the target
                // horizontally. f_19789_ is reset to zero on every step.
                target.m_20256_(Vec3.f_82478_)
                target.f_19864_ = true
                target.f_19789_ = 0.0f
            }

            // Impact comes from distance, the f_19862_ flag or age 18, whichever is first. The age
            // >= 3 guard delays an early collision until the third tick. If the target stalls
            // short of 9.5 without that flag, it hangs from age 15 until the age-18 impact.
            val reachedImpact = travelled >= 9.5 || target.f_19862_ || age >= 18L
            if (age >= 3L && reachedImpact) {
                // 4 damage is credited to the thrower. The remaining velocity is cut to 22% so the
                // target does not keep sliding after the hit.
                target.m_6469_(player.m_269291_().m_269075_(player), 4.0f)
                target.m_20256_(target.m_20184_().m_82490_(0.22))
                target.f_19864_ = true

                val center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.35, 0.0)
                NetworkHandler.sendAlastorVfx(level, 3, center, center, 1.1f)
                level.m_8767_(
                    DustParticleOptions(Vector3f(0.025f, 0.008f, 0.018f), 1.7f),
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    28, 0.42, 0.48, 0.42, 0.04
                )
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.15f, 0.58f)
                // Removing the entry here makes sure the impact damage and effects fire exactly
                // once.
                pendingThrows.remove(player.m_20148_())
            }
        }
    }

    /**
     * Returns false and changes nothing when the target is not playing alastor or the staff is
     * already broken, so repeated calls are harmless. Returns true only on the call that actually
     * breaks the staff.
     */
    @JvmStatic
    fun breakStaff(target: ServerPlayer): Boolean {
        if (ModItems.getActiveCharacter(target) != "alastor") return false
        val data = getNexusData(target)
        if (data.alastorStaffBroken) return false

        data.alastorStaffBroken = true
        data.alastorBrokenShieldTicks = 0
        data.isDemonForm = false
        // The soul bar is capped at 100 without being raised. The two effects removed below are
        // the same two that shadowMobility applies, so mobility is fully shut off along with its
        // flag.
        data.soulBar = min(data.soulBar, 100f)
        data.shadowMobilityActive = false
        target.m_21195_(MobEffects.f_19609_)
        target.m_21195_(MobEffects.f_19596_)

        // 24 health points equals 12 hearts. Current health is clamped so it never exceeds the new
        // maximum.
        setCharacterMaxHealth(target, 24.0)
        target.m_21153_(min(target.m_21223_(), 24.0f))

        // Mark the equipped staff as broken.
        val staffTag = ModItems.getEquippedRadioStaff(target).let { if (it.m_41619_()) null else it }?.m_41784_()
        // An empty stack maps to null, so no tag is created when no staff is equipped.
        staffTag?.m_128379_("BrokenStaff", true)

        val level = target.m_284548_()
        val chest = target.m_20182_().m_82520_(0.0, 1.15, 0.0)
        NetworkHandler.sendAlastorVfx(level, 3, chest, chest, 1.75f)
        // Five shard beams are spaced 72 degrees apart at radius 2.2. Their heights alternate
        // between 0.35 and 1.15 above the chest point.
        var shard = 0
        while (shard < 5) {
            val angle = shard * PI * 2.0 / 5.0
            val end = chest.m_82520_(cos(angle) * 2.2, 0.35 + (shard % 2) * 0.8, sin(angle) * 2.2)
            NetworkHandler.sendAlastorVfx(level, 5, chest, end, 0.38f)
            shard++
        }
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.8f, 0.48f)
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            ModSounds.ALASTOR_GLITCH.get(), SoundSource.PLAYERS, 1.25f, 0.62f)

        target.m_213846_(Component.m_237113_("§4§lYOUR STAFF HAS SHATTERED"))
        target.m_213846_(Component.m_237113_(
            "§cAdam's strike left you wounded at 12 hearts. Seal a new deal to restore your full power."))
        // Syncing comes last so the client receives every changed field at once.
        NetworkHandler.sync(target)
        return true
    }

    /**
     * Undoes breakStaff. It returns false if the staff is not broken. It also refills the soul bar
     * to 100, clears all five cooldowns, cancels any pending throw and raises max health to 40
     * before healing to the new maximum.
     */
    @JvmStatic
    fun repairStaff(alastor: ServerPlayer): Boolean {
        val data = getNexusData(alastor)
        if (!data.alastorStaffBroken) return false

        data.alastorStaffBroken = false
        data.alastorBrokenShieldTicks = 0
        data.isDemonForm = false
        data.soulBar = 100f
        data.alastorCooldown1 = 0
        data.alastorCooldown2 = 0
        data.alastorCooldown3 = 0
        data.alastorCooldown4 = 0
        data.alastorCooldown5 = 0
        pendingThrows.remove(alastor.m_20148_())
        setCharacterMaxHealth(alastor, 40.0)
        alastor.m_21153_(alastor.m_21233_())

        // Deletes the BrokenStaff key written by breakStaff; an empty stack is skipped.
        ModItems.getEquippedRadioStaff(alastor).let { if (it.m_41619_()) null else it }?.m_41784_()?.m_128473_("BrokenStaff")

        val level = alastor.m_284548_()
        val core = alastor.m_20182_().m_82520_(0.0, 1.15, 0.0)
        NetworkHandler.sendAlastorVfx(level, 2, alastor.m_20182_(), alastor.m_20182_(), 1.7f)
        NetworkHandler.sendAlastorVfx(level, 3, core, core, 1.55f)
        // Seven rays are spaced about 51.4 degrees apart at radius 3.5. Their heights cycle
        // through -0.4, 0.65 and 1.7.
        var i = 0
        while (i < 7) {
            val angle = i * PI * 2.0 / 7.0
            val target = core.m_82520_(cos(angle) * 3.5, -0.4 + (i % 3) * 1.05, sin(angle) * 3.5)
            NetworkHandler.sendAlastorVfx(level, 0, core, target, 0.82f)
            i++
        }
        level.m_6263_(null, alastor.m_20185_(), alastor.m_20186_(), alastor.m_20189_(),
            ModSounds.ALASTOR_DEAL.get(), SoundSource.PLAYERS, 1.6f, 0.88f)

        alastor.m_213846_(Component.m_237113_("§2§lTHE CONTRACT RESTORES YOUR STAFF"))
        alastor.m_213846_(Component.m_237113_("§aFull health, original abilities, and Demon Form access have returned."))
        NetworkHandler.sync(alastor)
        return true
    }

    /**
     * Returns false when the staff is intact or the index is unmapped (such as 3), so the caller
     * can take another path. Returns true even if the chosen ability refused because of cooldown
     * or soul bar.
     */
    @JvmStatic
    fun triggerBrokenAbility(player: ServerPlayer, index: Int): Boolean {
        val data = getNexusData(player)
        if (!data.alastorStaffBroken) return false

        when (index) {
            0 -> brokenTentacleSummon(player)
            1 -> shadowMobility(player)
            2 -> shadowShield(player)
            4 -> tentacleThrow(player)
            else -> return false
        }
        return true
    }

    private fun brokenTentacleSummon(player: ServerPlayer) {
        val data = getNexusData(player)
        if (data.alastorCooldown1 > 0) {
            player.m_213846_(Component.m_237113_("§cWounded Tentacles on cooldown: ${data.alastorCooldown1 / 20}s"))
            return
        }
        if (data.soulBar < 10f) {
            player.m_213846_(Component.m_237113_("§cWounded Tentacles need 10% Soul Bar."))
            return
        }

        val level = player.m_284548_()
        val look = player.m_20154_().m_82541_()
        // The side vector is the horizontal perpendicular to the look direction. When looking
        // straight up or down it has no length, so a fixed x-axis is used instead.
        val side = Vec3(-look.f_82481_, 0.0, look.f_82479_).let { if (it.m_82556_() > 1e-5) it.m_82541_() else Vec3(1.0, 0.0, 0.0) }
        val origin = player.m_20182_()
        // The two beams start 0.48 to either side of a point just behind the player and spread to
        // 1.12 either side at 10.5 blocks ahead.
        val leftBase = origin.m_82546_(look.m_82490_(0.35)).m_82520_(0.0, 1.08, 0.0)
        val leftTip = origin.m_82549_(look.m_82490_(10.5)).m_82520_(0.0, 0.75, 0.0)
        NetworkHandler.sendAlastorVfx(level, 5, leftBase.m_82549_(side.m_82490_(0.48)), leftTip.m_82549_(side.m_82490_(1.12)), 1.03f)
        NetworkHandler.sendAlastorVfx(level, 5, leftBase.m_82546_(side.m_82490_(0.48)), leftTip.m_82546_(side.m_82490_(1.12)), 1.03f)

        // The ten boxes overlap heavily. The filter adds each UUID to the set and passes only on
        // the first insertion, so each entity is hit at most once per cast.
        val affected = HashSet<UUID>()
        var reach = 1
        // Boxes of size 4 are centred 1 to 10 blocks along the look vector and raised 1 block,
        // sweeping a thick lane about 12 blocks long.
        while (reach <= 10) {
            val center = origin.m_82549_(look.m_82490_(reach.toDouble()))
            val box = AABB.m_165882_(center.m_82520_(0.0, 1.0, 0.0), 4.0, 4.0, 4.0)
            for (potential in level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() && affected.add(it.m_20148_()) }) {
                val target = potential as LivingEntity
                target.m_6469_(player.m_269291_().m_269425_(), 15.0f)
                target.m_20256_(Vec3(look.f_82479_ * 0.8, 0.55, look.f_82481_ * 0.8))
                target.f_19864_ = true
            }
            reach++
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 0.48f)
        data.soulBar -= 10f
        // Each owned soul cuts the cooldown by 10%, up to 60%. For example, 3 souls gives 0.7 ×
        // 1200 = 840 ticks, and 6 or more gives 480 ticks.
        val soulReduction = (1.0f - (data.soulsOwned * 0.10f).coerceIn(0f, 0.60f))
        data.alastorCooldown1 = (1200 * soulReduction).toInt() // one minute, reduced by souls
    }

    /**
     * Toggles mobility. Turning it off is free and removes both effects. Turning it on costs 20
     * soul bar and sets no cooldown. Both effects last only 10 ticks (the first at amplifier 2).
     */
    private fun shadowMobility(player: ServerPlayer) {
        val data = getNexusData(player)
        if (data.shadowMobilityActive) {
            data.shadowMobilityActive = false
            player.m_21195_(MobEffects.f_19596_)
            player.m_21195_(MobEffects.f_19609_)
            player.m_213846_(Component.m_237113_("§7Wounded Shadow Mobility deactivated."))
            return
        }
        if (data.soulBar < 20f) {
            player.m_213846_(Component.m_237113_("§cShadow Mobility needs 20% Soul Bar."))
            return
        }

        data.shadowMobilityActive = true
        data.soulBar -= 20f
        player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 10, 2, false, false, false))
        player.m_7292_(MobEffectInstance(MobEffects.f_19609_, 10, 0, false, false, false))
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.85f, 0.42f)
        player.m_213846_(Component.m_237113_("§8Wounded Shadow Mobility active — no cooldown."))
    }

    /**
     * Costs 30 soul bar. It sets 200 shield ticks (10 seconds) and a 600-tick cooldown, shown as
     * 30 seconds by the divide-by-20 in the message.
     */
    private fun shadowShield(player: ServerPlayer) {
        val data = getNexusData(player)
        if (data.alastorCooldown3 > 0) {
            player.m_213846_(Component.m_237113_("§cShadow Shield on cooldown: ${data.alastorCooldown3 / 20}s"))
            return
        }
        if (data.soulBar < 30f) {
            player.m_213846_(Component.m_237113_("§cShadow Shield needs 30% Soul Bar."))
            return
        }
        data.soulBar -= 30f
        data.alastorBrokenShieldTicks = 200
        data.alastorCooldown3 = 600
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.1f, 0.35f)
        player.m_213846_(Component.m_237113_("§8§lSHADOW SHIELD §7— frontal protection for 10 seconds."))
    }

    /**
     * Needs a living target within 18 blocks of the aim. It stores a PendingThrow that tick then
     * drives, and sets a 100-tick cooldown.
     */
    private fun tentacleThrow(player: ServerPlayer) {
        val data = getNexusData(player)
        if (data.alastorCooldown5 > 0) {
            player.m_213846_(Component.m_237113_("§cTentacle Throw on cooldown: ${data.alastorCooldown5 / 20}s"))
            return
        }
        if (data.soulBar < 20f) {
            player.m_213846_(Component.m_237113_("§cTentacle Throw needs 20% Soul Bar."))
            return
        }

        // raycastLiving returns a block result on a miss, so the safe cast gives null and the
        // throw is refused.
        val hit = raycastLiving(player, 18.0) as? EntityHitResult
        val target = hit?.m_82443_() as? LivingEntity
        if (target == null) {
            player.m_213846_(Component.m_237113_("§cTentacle Throw missed — aim at a target within 18 blocks."))
            return
        }

        val level = player.m_284548_()
        val targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.52, 0.0)
        val eyeCenter = player.m_20182_().m_82520_(0.0, 1.05, 0.0)
        var strand = 0
        while (strand < 3) {
            // Three strands are spaced 120 degrees apart around the target's centre, at heights
            // -0.34, 0 and +0.34.
            val angle = strand * PI * 2.0 / 3.0
            val endpoint = targetCenter.m_82520_(cos(angle) * 0.34, (strand - 1) * 0.34, sin(angle) * 0.34)
            NetworkHandler.sendAlastorVfx(level, 5, eyeCenter, endpoint, 0.72f)
            strand++
        }

        // The direction is horizontal from the player toward the target, so the target is hurled
        // away from the thrower. The player's horizontal look is used when the two stand at the
        // same x/z.
        val pull = target.m_20182_().m_82546_(player.m_20182_()).let { Vec3(it.f_82479_, 0.0, it.f_82481_) }
            .let { if (it.m_82556_() > 1e-5) it.m_82541_() else Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_).m_82541_() }
        // This initial launch only lasts until the next tick, when the scripted movement in tick
        // takes over.
        target.m_20256_(Vec3(pull.f_82479_ * 1.15, 0.58, pull.f_82481_ * 1.15))
        target.f_19864_ = true
        target.f_19789_ = 0.0f
        pendingThrows[player.m_20148_()] = PendingThrow(target, target.m_20182_(), pull, level.m_46467_())

        data.soulBar -= 20f
        data.alastorCooldown5 = 100
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            ModSounds.ALASTOR_TENTACLE.get(), SoundSource.PLAYERS, 1.0f, 0.64f)
        player.m_213846_(Component.m_237113_("§8Tentacle bound ${target.m_5446_().string} and hurled them away."))
    }

    /**
     * Blocks damage only while the staff is broken and the shield is active. The direct attacking
     * entity's position is preferred over the source position. A source with neither returns
     * false, so unpositioned damage always gets through.
     */
    @JvmStatic
    fun blocksDamage(player: ServerPlayer, source: DamageSource): Boolean {
        val data = getNexusData(player)
        if (!data.alastorStaffBroken || data.alastorBrokenShieldTicks <= 0) return false

        val attack = source.m_7640_()
        val sourcePosition = attack?.m_20182_() ?: source.m_7270_() ?: return false
        return isInShieldArc(player, sourcePosition)
    }

    /**
     * The check is made on the horizontal plane. An alignment of at least 0.05 accepts sources
     * within about 87 degrees of facing, which is nearly the whole front half. A source directly
     * above or below returns false.
     */
    private fun isInShieldArc(player: ServerPlayer, sourcePosition: Vec3): Boolean {
        val toSource = sourcePosition.m_82546_(player.m_20182_()).let { Vec3(it.f_82479_, 0.0, it.f_82481_) }
        val facing = Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_)
        if (toSource.m_82556_() < 1e-5 || facing.m_82556_() < 1e-5) return false
        val alignment = toSource.m_82541_().m_82526_(facing.m_82541_())
        return alignment >= 0.05
    }

    /**
     * A projectile must be alive, inside the arc and moving toward the player along the facing
     * axis (a dot product below -0.015); otherwise it is left alone.
     */
    @JvmStatic
    fun deflectProjectile(player: ServerPlayer, projectile: Projectile): Boolean {
        val data = getNexusData(player)
        if (!data.alastorStaffBroken || data.alastorBrokenShieldTicks <= 0
            || ModItems.getActiveCharacter(player) != "alastor" || !projectile.m_6084_()) return false
        if (!isInShieldArc(player, projectile.m_20182_())) return false

        val facing = Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_)
        if (facing.m_82556_() < 1e-6) return false
        val normal = facing.m_82541_()
        val velocity = projectile.m_20184_()
        if (velocity.m_82526_(normal) >= -0.015) return false

        // This mirrors the velocity across the facing plane: v - 2(v·n)n. For example, v =
        // (0,0,-1) with n = (0,0,1) becomes (0,0,1). Speed is raised to at least 0.9 and then
        // multiplied by 1.08, and 0.08 is added upward.
        val reflected = velocity.m_82546_(normal.m_82490_(2.0 * velocity.m_82526_(normal)))
        val preservedSpeed = max(0.9, velocity.m_82553_())
        val boostedDirection: Vec3 = if (reflected.m_82556_() > 1e-6) {
            reflected.m_82541_().m_82490_(preservedSpeed * 1.08)
        } else {
            normal.m_82490_(preservedSpeed)
        }
        projectile.m_20256_(boostedDirection.m_82520_(0.0, 0.08, 0.0))
        // Ownership passes to the player, so deflectNearbyProjectiles skips this projectile on
        // later ticks and it cannot be bounced again.
        projectile.m_5602_(player)
        projectile.f_19864_ = true
        onShieldBlocked(player)
        return true
    }

    /**
     * The search box is the player's box grown by 2.35 horizontally and 1.25 vertically.
     * Projectiles the player owns are excluded, including ones already reflected.
     */
    private fun deflectNearbyProjectiles(player: ServerPlayer) {
        val level = player.m_284548_()
        val shieldBox = player.m_20191_().m_82377_(2.35, 1.25, 2.35)
        for (projectile in level.m_6443_(Projectile::class.java, shieldBox) { it.m_6084_() && it.m_19749_() !== player }) {
            deflectProjectile(player, projectile)
        }
    }


    /**
     * Draws eight smoke points on a half-arc in front of the player. The angles run from about
     * 0.35π/8 to 7.35π/8, so sideways offsets sweep from right to left while height stays
     * positive.
     */
    private fun spawnShieldFog(player: ServerPlayer) {
        val level = player.m_284548_()
        val facing = Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_)
        if (facing.m_82556_() < 1e-6) return
        val forward = facing.m_82541_()
        val right = Vec3(-forward.f_82481_, 0.0, forward.f_82479_)
        val phase = (player.f_19797_ % 60) / 60.0 * PI * 2.0

        for (index in 0 until 8) {
            val angle = PI * (index + 0.35) / 8.0
            // Jitter falls between 0.48 and about 0.99 and shifts every tick for each index. Lower
            // jitter pulls a point toward the player's centre and, through curve, pushes it
            // further forward. The phase completes a cycle every 60 ticks.
            val jitter = 0.48 + (index * 37 + player.f_19797_) % 47 / 47.0 * 0.52
            val sideways = cos(angle) * 1.58 * jitter
            val up = sin(angle) * 1.72 * jitter
            val curve = (1.0 - jitter * jitter) * 0.42 + sin(phase + index * 1.7) * 0.035
            val point = player.m_20182_().m_82520_(0.0, 0.05, 0.0)
                .m_82549_(forward.m_82490_(0.78 + curve))
                .m_82549_(right.m_82490_(sideways))
                .m_82520_(0.0, up, 0.0)
            level.m_8767_(ParticleTypes.f_123755_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.055, 0.06, 0.055, 0.006)
        }
    }
    /**
     * The block effect plays here once per successful deflection, since deflectProjectile calls
     * it.
     */
    @JvmStatic
    fun onShieldBlocked(player: ServerPlayer) {
        val level = player.m_284548_()
        val center = player.m_20182_().m_82520_(0.0, 1.05, 0.0)
        NetworkHandler.sendAlastorVfx(level, 6, center, center.m_82549_(player.m_20154_()), 1.35f)
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 0.9f, 0.32f)
    }

    /**
     * Blocks are traced first, and that distance limits the entity search. An entity hit must be
     * closer than the block to win, so targets behind walls are ignored.
     */
    private fun raycastLiving(player: ServerPlayer, range: Double): HitResult {
        val start = player.m_146892_()
        val direction = player.m_20154_().m_82541_()
        val end = start.m_82549_(direction.m_82490_(range))
        val blockHit = player.m_9236_().m_45547_(ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
        val blockDistance = if (blockHit.m_6662_() == HitResult.Type.MISS) range else start.m_82554_(blockHit.m_82450_())
        var bestEntity: LivingEntity? = null
        var bestDistance = blockDistance

        // The player's box is swept along the ray up to the block distance and grown by 1 to
        // collect candidates. Each candidate's box is then grown by 0.35 for the exact ray test.
        val searchBox = player.m_20191_().m_82369_(direction.m_82490_(blockDistance)).m_82400_(1.0)
        for (candidate in player.m_9236_().m_6249_(player, searchBox) { it is LivingEntity && it.m_6084_() }) {
            val living = candidate as LivingEntity
            val exact = living.m_20191_().m_82400_(0.35).m_82371_(start, end)
            if (exact.isPresent) {
                val distance = start.m_82554_(exact.get())
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestEntity = living
                }
            }
        }

        // Forgiving fallback: take the nearest visible living entity close to the aim line.
        if (bestEntity == null) {
            // A candidate is accepted when its centre lies within about 20 degrees of the aim (dot
            // ≥ 0.94), is nearer than any block hit and is in line of sight. The nearest such
            // entity wins.
            val broadBox = searchBox.m_82400_(2.0)
            for (candidate in player.m_9236_().m_6249_(player, broadBox) { it is LivingEntity && it.m_6084_() }) {
                val living = candidate as LivingEntity
                val delta = living.m_20191_().m_82399_().m_82546_(start)
                val distance = delta.m_82553_()
                if (distance <= 1e-5 || distance >= bestDistance) continue
                val facingDot = delta.m_82490_(1.0 / distance).m_82526_(direction)
                if (facingDot >= 0.94 && player.m_142582_(living)) {
                    bestDistance = distance
                    bestEntity = living
                }
            }
        }

        return if (bestEntity != null) EntityHitResult(bestEntity) else blockHit
    }

    /**
     * The old modifier is removed by id, then a flat bonus of target minus the base value is
     * added. For example, base 20 with target 24 gives +4, and target 40 gives +20. If the player
     * has no such attribute, nothing changes.
     */
    private fun setCharacterMaxHealth(player: ServerPlayer, target: Double) {
        val attribute = player.m_21051_(Attributes.f_22276_) ?: return
        attribute.m_22111_(characterHealthUuid)?.let(attribute::m_22130_)
        attribute.m_22118_(
            AttributeModifier(characterHealthUuid, "Character Max Health", target - attribute.m_22115_(), AttributeModifier.Operation.ADDITION)
        )
    }

    /**
     * start is the target's position at launch and is used for horizontal distance. direction is
     * the unit horizontal push. startedAt is the level tick used to compute age.
     */
    private data class PendingThrow(
        val target: LivingEntity,
        val start: Vec3,
        val direction: Vec3,
        val startedAt: Long
    )
}
