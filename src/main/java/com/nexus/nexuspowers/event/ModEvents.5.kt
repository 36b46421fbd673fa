package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.AbilityHandler
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.animal.Wolf
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.entity.living.LivingHurtEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.registries.ForgeRegistries
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import kotlin.random.Random

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
class ModEvents {

    @SubscribeEvent
    fun onLivingHurt(event: LivingHurtEvent) {
        val entity = event.entity
        val level = entity.m_9236_()
        // Server side only. The bars, cooldowns, NetworkHandler.sync calls and casts to
        // ServerPlayer below all depend on it.
        if (level.f_46443_) return

        // Trollhunter: bonus damage dealt, reduced damage taken while shielded
        val daylightAttacker = event.source.m_7639_() as? ServerPlayer
        if (daylightAttacker != null && ModItems.hasActiveTrollhunter(daylightAttacker)) {
            event.amount += if (daylightAttacker.getNexusData().trollhunterEclipseTicks > 0) 4.0f else 1.5f
        }
        if (entity is ServerPlayer && ModItems.hasActiveTrollhunter(entity)
            && entity.getNexusData().trollhunterShieldTicks > 0
        ) {
            // The shield cuts projectile hits to 12% and others to 32%. It applies after the
            // attacker bonus, so a trollhunter in eclipse hitting a shielded one with 6 deals (6 +
            // 4) * 0.32 = 3.2.
            event.amount *= if (event.source.m_7640_() is Projectile) 0.12f else 0.32f
            entity.m_284548_().m_6263_(
                null, entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_(),
                ModSounds.TROLLHUNTER_SHIELD_HIT.get(), SoundSource.PLAYERS, 0.88f,
                0.96f + entity.m_217043_().m_188501_() * 0.08f
            )
            // Limits the effect to one hit in four, by the victim's tick count.
            if (entity.f_19797_ % 4 == 0) {
                NetworkHandler.sendTrollhunterVfx(
                    entity.m_284548_(), 4,
                    entity.m_20182_().m_82520_(0.0, 1.0, 0.0),
                    entity.m_20182_().m_82520_(0.0, 1.0, 0.0),
                    0.28f
                )
            }
        }

        // Vox demon form: half of the damage is redirected to the linked partner
        if (entity is Player && ModItems.getActiveCharacter(entity) == "vox") {
            val data = entity.getNexusData()
            if (data.isDemonForm && data.voxRedirectTicks > 0 && data.voxRedirectTargetUuid.isNotEmpty()) {
                // voxRedirectTargetUuid must be empty or a well-formed UUID string;
                // UUID.fromString throws on anything else.
                val partner = entity.m_20194_()?.m_6846_()?.m_11259_(UUID.fromString(data.voxRedirectTargetUuid))
                if (partner != null && partner.m_6084_()) {
                    val half = event.amount * 0.5f
                    event.amount = half
                    // The partner's half is a separate damage call, so modifiers applied later to
                    // this event do not scale it. Example: a 10 hit leaves 5 on the vox player and
                    // deals 5 to the partner.
                    partner.m_6469_(entity.m_269291_().m_269425_(), half)
                    (level as? ServerLevel)?.let { serverLevel ->
                        val source = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.58, 0.0)
                        val target = partner.m_20182_().m_82520_(0.0, partner.m_20206_() * 0.58, 0.0)
                        NetworkHandler.sendVoxVfxLink(serverLevel, source, partner.m_284548_(), target, 1, 0.58f)
                    }
                    partner.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f SYSTEM OVERLOAD: Redirection active! \u26a0\ufe0f"))
                }
            }
        }

        // Trapped grid: damage to one trapped entity spreads to the others
        if (entity.m_19880_().contains("nexuspowers_trapped_grid")
            && !event.source.m_276093_(DamageTypes.f_268515_)
        ) {
            // Every other tagged entity within 20 blocks takes a flat 1.0, whatever the incoming
            // amount.
            val gridTargets = level.m_6249_(null, entity.m_20191_().m_82400_(20.0)) {
                it != entity && it.m_19880_().contains("nexuspowers_trapped_grid")
            }
            for (t in gridTargets) {
                if (t is LivingEntity) {
                    t.m_6469_(entity.m_269291_().m_269425_(), 1.0f)
                }
            }
        }

        val sourceAttackerChara = event.source.m_7639_()
        if (sourceAttackerChara is Player && ModItems.getActiveCharacter(sourceAttackerChara) == "chara"
            && !sourceAttackerChara.getNexusData().spiderActive
        ) {
            val data = sourceAttackerChara.getNexusData()
            // Capped at 100, so 98 hate plus a hit gives 100, not 101. Skipped while spiderActive.
            data.hate = (data.hate + 3.0f).coerceAtMost(100.0f)
            sourceAttackerChara.m_5661_(
                Component.m_237113_("\u00a7c\u2694 Hate charging on hit! ${data.hate.toInt()}%"), true
            )
            (sourceAttackerChara as? ServerPlayer)?.let { NetworkHandler.sync(it) }
        }

        if (entity is Player && ModItems.getActiveCharacter(entity) == "chara" && !entity.getNexusData().spiderActive) {
            val data = entity.getNexusData()
            // Taking damage charges more hate than dealing it: 5 versus 3.
            data.hate = (data.hate + 5.0f).coerceAtMost(100.0f)
            entity.m_5661_(
                Component.m_237113_("\u00a7c\ud83e\ude78 Hate charging from pain! ${data.hate.toInt()}%"), true
            )
            (entity as? ServerPlayer)?.let { NetworkHandler.sync(it) }
        }

        if (entity is Player && ModItems.getActiveCharacter(entity) == "charlie") {
            val data = entity.getNexusData()
            if (data.charlieShieldTicks > 0) {
                // An active shield cancels the hit before any later step, so no retaliation,
                // siphon or possession share runs for it.
                event.isCanceled = true
                return
            }
            if (event.source.m_276093_(DamageTypes.f_268493_) || event.source.m_276093_(DamageTypes.f_268641_)) {
                event.amount *= 2.0f
            }
        }

        val indirectAttacker = event.source.m_7640_()
        if (indirectAttacker is AbstractArrow && indirectAttacker.m_19880_().contains("nexuspowers_sans_bone")) {
            // This replaces whatever the earlier steps produced, but the attacker multipliers
            // further down still apply to the 10.
            event.amount = 10.0f
        }

        // Sonic: spend bar to sidestep the hit
        if (entity is Player && ModItems.getActiveCharacter(entity) == "sonic" && !entity.m_20069_()) {
            val data = entity.getNexusData()
            // Any positive bar pays for a dodge. The cost of 10 is clamped at 0, so 4 left goes to
            // 0. The hit is canceled even when neither side is free.
            if (data.sonicBar > 0.0f) {
                data.sonicBar = (data.sonicBar - 10.0f).coerceAtLeast(0.0f)
                event.isCanceled = true
                val look = entity.m_20154_()
                // Horizontal vector at right angles to the look direction: (-z, 0, x) is a quarter
                // turn.
                val perp = Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82541_()
                // A non-server player keeps the canceled hit but gets no move and no sync.
                val serverPlayer = entity as? ServerPlayer ?: return
                val serverLevel = serverPlayer.m_284548_()
                val random = entity.m_217043_()
                var success = false
                // A random side is tried first, then the other.
                val sides = if (random.m_188499_()) listOf(1.0, -1.0) else listOf(-1.0, 1.0)
                for (s in sides) {
                    val dodgeOffset = perp.m_82490_(s * 2.0)
                    val targetPos = entity.m_20182_().m_82549_(dodgeOffset)
                    val bp = BlockPos(targetPos.f_82479_.toInt(), targetPos.f_82480_.toInt(), targetPos.f_82481_.toInt())
                    // Both the landing block and the one above must be clear, so the
                    // two-block-tall player fits.
                    if (serverLevel.m_8055_(bp).m_280296_() || serverLevel.m_8055_(bp.m_7494_()).m_280296_()) {
                        continue
                    }
                    val poof = ParticleTypes.f_123759_
                    serverLevel.m_8767_(
                        poof, entity.m_20185_(), entity.m_20186_() + 0.5, entity.m_20189_(),
                        10, 0.2, 0.2, 0.2, 0.1
                    )
                    entity.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_)
                    entity.m_183634_()
                    serverLevel.m_8767_(
                        poof, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_,
                        10, 0.2, 0.2, 0.2, 0.1
                    )
                    level.m_6263_(
                        null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                        ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 1.5f
                    )
                    success = true
                    break
                }
                // With no free side, the bar is still spent and the hit still canceled; only the
                // sound plays where the player stands.
                if (!success) {
                    level.m_6263_(
                        null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 1.5f
                    )
                }
                NetworkHandler.sync(serverPlayer)
                return
            }
        }

        // Sans: spend bar to teleport away from the hit
        if (entity is Player && ModItems.getActiveCharacter(entity) == "sans") {
            val data = entity.getNexusData()
            // Every hit restarts the 80-tick recharge delay and clears the still counter, even
            // with an empty bar.
            data.sansRechargeDelayTicks = 80
            data.sansStillTicks = 0
            if (data.sansBar > 0.0f) {
                data.sansBar = (data.sansBar - 10.0f).coerceAtLeast(0.0f)
                event.isCanceled = true
                val random = entity.m_217043_()
                var success = false
                val serverPlayer = entity as? ServerPlayer
                if (serverPlayer != null) {
                    val serverLevel = serverPlayer.m_284548_()
                    for (attempt in 0 until 16) {
                        // Tries land within ±5 blocks on X and Z and from -2 to 2 on Y.
                        val dx = (random.m_188500_() - 0.5) * 10.0
                        val dy = (random.m_188503_(5) - 2).toDouble()
                        val dz = (random.m_188500_() - 0.5) * 10.0
                        val targetPos = entity.m_20182_().m_82520_(dx, dy, dz)
                        val bp = BlockPos(targetPos.f_82479_.toInt(), targetPos.f_82480_.toInt(), targetPos.f_82481_.toInt())
                        if (serverLevel.m_8055_(bp).m_280296_() || serverLevel.m_8055_(bp.m_7494_()).m_280296_()) {
                            continue
                        }
                        val departure = entity.m_20182_()
                        entity.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_)
                        entity.m_183634_()
                        NetworkHandler.sendSansVfx(serverLevel, 1, departure, targetPos, 0.8f)
                        level.m_6263_(
                            null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                            ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.8f, 1.3f
                        )
                        success = true
                        break
                    }
                    NetworkHandler.sync(serverPlayer)
                }
                // When all 16 tries fail, the hit stays canceled, yet processing continues with
                // the steps below.
                if (success) return
            }
        }

        if (entity is Player && ModItems.getActiveCharacter(entity) == "lucifer"
            && event.source.m_269533_(DamageTypeTags.f_268415_)
        ) {
            event.isCanceled = true
            return
        }

        val sourceAttacker = event.source.m_7639_()
        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "lucifer") {
            val data = sourceAttacker.getNexusData()
            if (entity is Player) {
                // Checked before any amount change, so these three characters take no damage from
                // lucifer at all.
                when (ModItems.getActiveCharacter(entity)) {
                    "husker", "alastor", "vox" -> {
                        event.isCanceled = true
                        sourceAttacker.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f Lucifer cannot harm Alastor, Vox, or Husker! \u26a0\ufe0f"))
                        return
                    }
                }
            }
            // A bare-handed hit becomes a flat 4, then demon strength doubles it to 8. An armed
            // hit keeps its amount and is only doubled.
            if (sourceAttacker.m_21205_().m_41619_()) {
                event.amount = 4.0f
            }
            if (data.luciferDemonStrengthTicks > 0) {
                event.amount *= 2.0f
            }
        }

        // Alastor: damage doubles per owned soul
        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "alastor") {
            val souls = sourceAttacker.getNexusData().soulsOwned
            var multiplier = 1.5f
            if (souls > 0) {
                // The base of 1.5 doubles per soul, so 3 souls give 1.5 * 8 = 12 times the damage.
                // The result is a float, so a very large soul count gives infinity rather than
                // wrapping.
                multiplier *= 2.0.pow(souls).toFloat()
            }
            event.amount *= multiplier
        }

        if (sourceAttacker is Player) {
            // soulOwner must be empty or a well-formed UUID string. An owned soul gains 2% while
            // its alastor owner is on the server and alive.
            val sOwner = sourceAttacker.getNexusData().soulOwner
            if (sOwner.isNotEmpty()) {
                val ownerPlayer = (sourceAttacker as? ServerPlayer)?.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(sOwner))
                if (ownerPlayer != null && ModItems.getActiveCharacter(ownerPlayer) == "alastor" && ownerPlayer.m_6084_()) {
                    event.amount *= 1.02f
                }
            }
        }

        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "chara") {
            val charaData = sourceAttacker.getNexusData()
            if (charaData.hateMarkTicks > 0 && charaData.hateMarkTargetId == entity.m_19879_()) {
                // Marked target only: a random bonus of 1.15 to 1.25 times.
                val bonus = 1.15f + Random.nextFloat() * 0.1f
                event.amount *= bonus
            }
        }

        // Eggman and his minions siphon dealt damage into chaos bar and rocket fuel
        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "eggman") {
            // Half of the amount as modified so far, not of the base damage. Example: 8 damage
            // adds 4 to both; the bar caps at 100 and fuel at 20.
            val siphoned = event.amount * 0.5f
            val data = sourceAttacker.getNexusData()
            data.eggmanChaosBar = (data.eggmanChaosBar + siphoned).coerceAtMost(100.0f)
            data.rocketFuel = (data.rocketFuel + siphoned).coerceAtMost(20.0f)
            NetworkHandler.sync(sourceAttacker as ServerPlayer)
        } else if (sourceAttacker is Wolf && sourceAttacker.m_19880_().contains("nexuspowers_eggman_minion")) {
            // The owner is encoded as a tag "eggman_owner_<uuid>", and only the first such tag is
            // used.
            val ownerTag = sourceAttacker.m_19880_().firstOrNull { it.startsWith("eggman_owner_") }
            if (ownerTag != null) {
                val ownerUuidStr = ownerTag.removePrefix("eggman_owner_")
                try {
                    val ownerUuid = UUID.fromString(ownerUuidStr)
                    // The owner must be in the same level as the wolf.
                    val ownerPlayer = level.m_46003_(ownerUuid) as? ServerPlayer
                    if (ownerPlayer != null && ModItems.getActiveCharacter(ownerPlayer) == "eggman") {
                        val siphoned = event.amount * 0.5f
                        val data = ownerPlayer.getNexusData()
                        data.eggmanChaosBar = (data.eggmanChaosBar + siphoned).coerceAtMost(100.0f)
                        data.rocketFuel = (data.rocketFuel + siphoned).coerceAtMost(20.0f)
                        NetworkHandler.sync(ownerPlayer)
                    }
                } catch (e: Exception) {
                    // Malformed owner tag; ignore
                }
            }
        }

        // Adam: nearby exorcists turn on whoever hurts him or whoever he hurts
        if (entity is Player && ModItems.getActiveCharacter(entity) == "adam" && sourceAttacker is LivingEntity) {
            val serverLevel = level as? ServerLevel
            if (serverLevel != null) {
                val box = entity.m_20191_().m_82400_(32.0)
                val exorcists = serverLevel.m_6443_(Skeleton::class.java, box) {
                    // Exorcists are skeletons within 32 blocks tagged "adam_owner_<uuid>" of this
                    // adam.
                    it.m_6084_() && it.m_19880_().contains("adam_owner_" + entity.m_20148_())
                }
                for (exorcist in exorcists) {
                    exorcist.m_6710_(sourceAttacker)
                }
            }
        }

        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "adam" && entity != null) {
            val serverLevel = level as? ServerLevel
            if (serverLevel != null) {
                val box = sourceAttacker.m_20191_().m_82400_(32.0)
                val exorcists = serverLevel.m_6443_(Skeleton::class.java, box) {
                    it.m_6084_() && it.m_19880_().contains("adam_owner_" + sourceAttacker.m_20148_())
                }
                for (exorcist in exorcists) {
                    exorcist.m_6710_(entity)
                }
            }
        }

        // This sits after the siphon and exorcist steps, so those still react to a hit that shadow
        // form then cancels.
        if (entity is Player && entity.getNexusData().inShadowForm) {
            event.isCanceled = true
            return
        }

        // Alastor with a full soul bar strikes back at the attacker
        if (entity is Player && ModItems.getActiveCharacter(entity) == "alastor") {
            val data = entity.getNexusData()
            // The soul bar is not spent here, so every hit taken while it is full strikes back.
            // Players take 10 and other living attackers 9999.
            if (data.soulBar >= 100.0f) {
                val attacker = event.source.m_7639_()
                if (attacker is LivingEntity && attacker != entity && attacker.m_6084_()) {
                    if (attacker is Player) {
                        attacker.m_6469_(entity.m_269291_().m_269104_(entity, entity), 10.0f)
                    } else {
                        attacker.m_6469_(entity.m_269291_().m_269104_(entity, entity), 9999.0f)
                    }
                    val serverLevel = entity.m_9236_() as? ServerLevel
                    if (serverLevel != null) {
                        // The start point is 0.8 blocks from the body, with the rotation reversed
                        // by adding π. For a rotation of 0 the angle is π, so the point sits 0.8
                        // along +Z and 1.0 above the feet.
                        val angle = entity.f_20883_ * Math.PI / 180.0 + Math.PI
                        val sx = entity.m_20185_() + Math.sin(angle) * 0.8
                        val sz = entity.m_20189_() - Math.cos(angle) * 0.8
                        val sy = entity.m_20186_() + 1.0
                        val start = Vec3(sx, sy, sz)
                        val end = attacker.m_20182_().m_82520_(0.0, attacker.m_20192_() / 2.0, 0.0)
                        NetworkHandler.sendAlastorVfx(serverLevel, 3, start, start, 0.52f)
                        NetworkHandler.sendAlastorVfx(serverLevel, 1, start, end, 1.06f)
                        entity.m_9236_().m_6263_(
                            null, sx, sy, sz, ModSounds.PREMIUM_WEAPON.get(),
                            SoundSource.PLAYERS, 0.8f, 0.8f
                        )
                    }
                }
            }
        }

        // Vox with a full electric bar zaps the attacker through an active shockwave
        if (entity is Player && ModItems.getActiveCharacter(entity) == "vox") {
            val data = entity.getNexusData()
            val voxLevel = entity.m_9236_()
            if (data.voxElectricBar >= 100.0f && voxLevel is ServerLevel) {
                val attacker = event.source.m_7639_()
                if (attacker is LivingEntity && attacker != entity && attacker.m_6084_()) {
                    val shockwaveTag = "vox_owner_" + entity.m_20148_()
                    val searchBox = entity.m_20191_().m_82400_(128.0)
                    // Shockwaves are found by the tag "vox_owner_<uuid>" within 128 blocks. The
                    // first match must be a LivingEntity, or the cast throws.
                    val activeShockwaves = voxLevel.m_6249_(entity, searchBox) { it.m_19880_().contains(shockwaveTag) }
                    if (activeShockwaves.isNotEmpty()) {
                        val dolphin = activeShockwaves.first() as LivingEntity
                        attacker.m_6469_(entity.m_269291_().m_269104_(dolphin, entity), 4.0f)
                        val start = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        val end = attacker.m_20182_().m_82520_(0.0, attacker.m_20192_() / 2.0, 0.0)
                        val attackerLevel = attacker.m_9236_() as? ServerLevel
                        if (attackerLevel != null) {
                            NetworkHandler.sendVoxVfxLink(voxLevel, start, attackerLevel, end, 0, 0.94f)
                            NetworkHandler.sendVoxVfx(attackerLevel, 6, end, end, 0.68f)
                        }
                        voxLevel.m_6263_(
                            null, dolphin.m_20185_(), dolphin.m_20186_(), dolphin.m_20189_(),
                            ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 0.5f, 1.2f
                        )
                    }
                }
            }
        }

        // Husker: full magic bar bursts in 8 directions when the hit would leave him low
        if (entity is Player && ModItems.getActiveCharacter(entity) == "husker") {
            val data = entity.getNexusData()
            // Fires when current health minus this amount is 6 or less; for example, 10 health and
            // a 5 hit qualify. The bar empties, and the triggering hit is still taken.
            if (data.huskerMagicBar >= 100.0f && entity.m_21223_() - event.amount <= 6.0f) {
                data.huskerMagicBar = 0.0f
                entity.m_213846_(Component.m_237113_("\u00a7d\u00a7lCARD MAGIC BURST ACTIVATED!"))
                val serverLevel = level as? ServerLevel
                if (serverLevel != null) {
                    serverLevel.m_6263_(
                        null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 2.0f, 0.8f
                    )
                    NetworkHandler.sendHuskerVfx(
                        serverLevel, 3, entity.m_20182_().m_82520_(0.0, 0.5, 0.0), entity.m_20182_(), 1.8f
                    )
                    val damaged = mutableSetOf<UUID>()
                    val directions = listOf(
                        Vec3(1.0, 0.0, 0.0),
                        Vec3(-1.0, 0.0, 0.0),
                        Vec3(0.0, 0.0, 1.0),
                        Vec3(0.0, 0.0, -1.0),
                        Vec3(0.7, 0.0, 0.7),
                        Vec3(-0.7, 0.0, 0.7),
                        Vec3(0.7, 0.0, -0.7),
                        Vec3(-0.7, 0.0, -0.7)
                    )
                    for (dir in directions) {
                        // Only step 8 does anything, so each blast lands 8 blocks out. Diagonals
                        // at (0.7, 0.7) reach 5.6 on each axis, about 7.9 away.
                        for (step in 1..8) {
                            val p = entity.m_20182_().m_82549_(dir.m_82490_(step.toDouble())).m_82520_(0.0, 0.5, 0.0)
                            if (step == 8) {
                                NetworkHandler.sendHuskerVfx(serverLevel, 3, p, p, 1.05f)
                                serverLevel.m_6263_(
                                    null, p.f_82479_, p.f_82480_, p.f_82481_,
                                    ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.0f
                                )
                                // Box 5 wide and 4 tall around each blast point, reaching higher
                                // above it than below.
                                val box = AABB(
                                    p.f_82479_ - 2.5, p.f_82480_ - 1.5, p.f_82481_ - 2.5,
                                    p.f_82479_ + 2.5, p.f_82480_ + 2.5, p.f_82481_ + 2.5
                                )
                                // damaged keeps overlapping boxes from hitting the same entity
                                // twice. Each target takes 20 once and is pushed outward along
                                // that direction.
                                val entities = serverLevel.m_6249_(entity, box) { !damaged.contains(it.m_20148_()) }
                                for (target in entities) {
                                    if (target is LivingEntity) {
                                        target.m_6469_(serverLevel.m_269111_().m_269036_(entity, entity), 20.0f)
                                        damaged.add(target.m_20148_())
                                        target.m_20256_(dir.m_82541_().m_82490_(1.2).m_82520_(0.0, 0.45, 0.0))
                                        target.f_19864_ = true
                                    }
                                }
                            }
                        }
                    }
                    NetworkHandler.sync(entity as ServerPlayer)
                }
            }
        }

        // Owned souls cannot harm their owner
        val attacker = event.source.m_7639_()
        if (attacker is Player && entity is Player) {
            // Both checks can fire on one hit. Neither returns, so the following steps still run
            // on the canceled event.
            if (attacker.getNexusData().soulOwner == entity.m_20148_().toString()) {
                // 200 ticks is 10 seconds at the standard 20 ticks per second.
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19613_, 200, 1, false, true, true))
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19610_, 200, 0, false, true, true))
                attacker.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f You cannot harm your Soul Owner Alastor! You feel a curse of weakness and blindness. \u26a0\ufe0f"))
                event.isCanceled = true
            }
            if (attacker.getNexusData().voxOwner == entity.m_20148_().toString()) {
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19613_, 200, 1, false, true, true))
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19610_, 200, 0, false, true, true))
                attacker.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f You cannot harm your Soul Owner Vox! You feel a curse of weakness and blindness. \u26a0\ufe0f"))
                event.isCanceled = true
            }
        }

        // Shockwave entities ignore environmental damage
        if (entity.m_19880_().contains("nexuspowers_shockwave")) {
            val src: DamageSource = event.source
            // Environmental here means no causing entity, or one of these message ids.
            if (src.m_7639_() == null || src.m_19385_() == "drown"
                || src.m_19385_() == "dryOut" || src.m_19385_() == "inWall"
                || src.m_19385_() == "fall"
            ) {
                event.isCanceled = true
                return
            }
        }

        // Alastor: electric damage disables his powers
        if (entity is Player && ModItems.getActiveCharacter(entity) == "alastor") {
            // Electric is matched by substring on the damage type key, the attacker's name, the
            // held item's path or the blast tag.
            val srcName = event.source.m_269415_().toString().lowercase(Locale.ROOT)
            val electricAttacker = event.source.m_7639_()
            val attackerName = (electricAttacker as? Player)?.m_36316_()?.name?.lowercase(Locale.ROOT) ?: ""
            val holdsElectricItem = (electricAttacker as? Player)?.let {
                val itemPath = ForgeRegistries.ITEMS.getKey(it.m_21205_().m_41720_())?.m_135815_() ?: ""
                itemPath.contains("electric") || itemPath.contains("lightning") || itemPath.contains("vox")
            } ?: false
            val isElectricBlast = electricAttacker != null && electricAttacker.m_19880_().contains("vox_electric_blast")
            if (srcName.contains("lightning") || srcName.contains("electricity")
                || attackerName.contains("vox") || holdsElectricItem || isElectricBlast
            ) {
                // 1200 ticks is one minute at 20 ticks per second, matching the message. The hit
                // itself becomes a flat 4.
                entity.getNexusData().abilitiesDisabledTicks = 1200
                entity.m_213846_(Component.m_237113_("\u00a7c\u26a1 Electricity hit you! Your powers are disabled for 1 minute. \u26a1"))
                NetworkHandler.sync(entity as ServerPlayer)
                event.amount = 4.0f
            }
        }

        // Knife holders: Second Chance prevents a lethal hit at the cost of 50 hate
        if (entity is Player && ModItems.hasKnife(entity)) {
            val data = entity.getNexusData()
            // The lethal check uses the amount after all earlier modifiers. Off cooldown and under
            // 50 hate, every lethal hit sends the failure message and then goes through.
            if (data.secondChanceCooldown == 0 && !data.spiderActive && entity.m_21223_() - event.amount <= 0.0f) {
                if (data.hate >= 50.0f) {
                    event.isCanceled = true
                    // Leaves the player at 2 health. The 6000-tick cooldown below is five minutes.
                    entity.m_21153_(2.0f)
                    entity.m_21219_()
                    entity.m_7292_(MobEffectInstance(MobEffects.f_19605_, 900, 1, false, true, true))
                    entity.m_7292_(MobEffectInstance(MobEffects.f_19617_, 600, 2, false, true, true))
                    entity.m_7292_(MobEffectInstance(MobEffects.f_19607_, 800, 0, false, true, true))
                    AbilityHandler.playSound(entity, "second_chance")
                    (entity.m_9236_() as? ServerLevel)?.let { serverLevel ->
                        NetworkHandler.sendCharaVfx(
                            serverLevel, 4, entity.m_20182_(), entity.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.42f
                        )
                    }
                    // hate >= 50 is checked above, so this never goes below 0.
                    data.hate = data.hate - 50.0f
                    data.secondChanceCooldown = 6000
                    entity.m_213846_(Component.m_237113_("\u00a7d\u2728 Determination saved you! Second Chance triggered! \u2728"))
                    if (entity is ServerPlayer) {
                        NetworkHandler.sync(entity)
                    }
                    return
                }
                entity.m_213846_(Component.m_237113_("\u00a7cSecond Chance failed! Not enough Hate (needs 50%)."))
            }
        }

        // Possession: possessor and possessed mob cannot hurt each other
        if (entity is Player) {
            val data = entity.getNexusData()
            // -1 means no possessed mob.
            if (data.possessedEntityId != -1) {
                val possessedAttacker = event.source.m_7639_()
                if (possessedAttacker != null && possessedAttacker.m_19879_() == data.possessedEntityId) {
                    event.isCanceled = true
                    return
                }
            }
        }
        if (attacker is Player) {
            val data = attacker.getNexusData()
            if (data.possessedEntityId == entity.m_19879_()) {
                event.isCanceled = true
                return
            }
        }
        // Possessors share a quarter of the damage their mob takes
        for (player in level.m_6907_()) {
            val data = player.getNexusData()
            if (data.possessedEntityId == entity.m_19879_()) {
                val dmg = event.amount * 0.25f
                player.m_6469_(player.m_269291_().m_269425_(), dmg)
                player.m_213846_(Component.m_237113_("\u00a7cReceived \u00a7e${String.format("%.1f", dmg)} \u00a7cdamage from possessed mob!"))
            }
        }
    }
}
