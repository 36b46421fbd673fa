package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.AbilityHandler
import com.nexus.nexuspowers.registry.DrStarlineCharacter
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.TheMaskCharacter
import com.nexus.nexuspowers.registry.TrollhunterCharacter
import java.util.UUID
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.entity.living.LivingDeathEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
class ModEvents {

    @SubscribeEvent
    @Suppress("DEPRECATION")
    fun onLivingDeath(event: LivingDeathEvent) {
        // Killer rewards are applied before the contract checks below, so a killer still gains bar
        // and onKill effects even when the victim's death is then cancelled.
        val victim = event.entity
        val killer = event.source.m_7639_()

        if (killer is Player) {
            val activeChar = ModItems.getActiveCharacter(killer)
            if (activeChar == "mask" && killer is ServerPlayer) {
                TheMaskCharacter.onKill(killer)
            }
            // The Starline hook also runs when the gauntlet is held under another active
            // character, so one kill can trigger both this and another character's onKill.
            if ((activeChar == "starline" || ModItems.hasStarlineGauntlet(killer)) && killer is ServerPlayer) {
                DrStarlineCharacter.onKill(killer)
            }
            if (activeChar == "trollhunter" && killer is ServerPlayer) {
                TrollhunterCharacter.onKill(killer)
            }

            // Each bar gains 25 for a player victim and 5 for any other victim, then is clamped to
            // its cap. For example, 90 + 25 gives 100, not 115.
            when (activeChar) {
                "eggman" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.eggmanChaosBar = (data.eggmanChaosBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "husker" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.huskerMagicBar = (data.huskerMagicBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "alastor" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    // Demon form doubles the cap, so with it 190 + 25 gives 200.
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    data.soulBar = (data.soulBar + amount).coerceIn(0f, maxLimit)
                    if (killer is ServerPlayer) {
                        val soulSource = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.56, 0.0)
                        val soulTarget = killer.m_20182_().m_82520_(0.0, killer.m_20206_() * 0.58, 0.0)
                        // The first effect is sent at 0.58 of this value. For a player victim that
                        // is 1.18 * 0.58, about 0.68.
                        val captureIntensity = if (victim is Player) 1.18f else 0.72f
                        NetworkHandler.sendAlastorVfx(killer.m_284548_(), 3, soulSource, soulSource, captureIntensity * 0.58f)
                        NetworkHandler.sendAlastorVfx(killer.m_284548_(), 0, soulSource, soulTarget, captureIntensity)
                        NetworkHandler.sync(killer)
                    }
                }
                "vox" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    data.voxElectricBar = (data.voxElectricBar + amount).coerceIn(0f, maxLimit)
                    if (killer is ServerPlayer) {
                        val energySource = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.55, 0.0)
                        val energyTarget = killer.m_20182_().m_82520_(0.0, killer.m_20206_() * 0.58, 0.0)
                        val captureIntensity = if (victim is Player) 0.94f else 0.56f
                        (victim.m_9236_() as? ServerLevel)?.let {
                            NetworkHandler.sendVoxVfxLink(it, energySource, killer.m_284548_(), energyTarget, 2, captureIntensity)
                        }
                        NetworkHandler.sync(killer)
                    }
                }
                "adam" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.adamAngelBar = (data.adamAngelBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "chara" -> {
                    val data = killer.getNexusData()
                    // No hate is gained while spiderActive is set. The mark check below still runs
                    // either way.
                    if (!data.spiderActive) {
                        // Non-player victims for which m_6072_() is true give 5. Every other
                        // victim, including any player, gives 20.
                        val amount = if (victim !is Player && victim.m_6072_()) 5f else 20f
                        data.hate = (data.hate + amount).coerceIn(0f, 100f)
                        if (killer is ServerPlayer) NetworkHandler.sync(killer)
                    }
                    // The mark only pays out while hateMarkTicks is above zero, and clearing it
                    // here stops it from paying out twice for one target.
                    if (data.hateMarkTargetId == victim.m_19879_() && data.hateMarkTicks > 0) {
                        data.hateMarkTicks = 0
                        data.hateMarkTargetId = -1
                        // Each cooldown drops by 200 and is floored at 0. For example, 150 becomes
                        // 0 and 350 becomes 150.
                        data.hateMarkCooldown = (data.hateMarkCooldown - 200).coerceAtLeast(0)
                        data.possessCooldown = (data.possessCooldown - 200).coerceAtLeast(0)
                        data.slowCooldown = (data.slowCooldown - 200).coerceAtLeast(0)
                        data.auraCooldown = (data.auraCooldown - 200).coerceAtLeast(0)
                        data.secondChanceCooldown = (data.secondChanceCooldown - 200).coerceAtLeast(0)
                        killer.m_213846_(Component.m_237113_("§c☠ Marked target eliminated — cooldowns reduced!"))
                        if (killer is ServerPlayer) NetworkHandler.sync(killer)
                    }
                }
                "lucifer" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.luciferKingBar = (data.luciferKingBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "charlie" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.songBar = (data.songBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
            }
        }

        // Contracts are checked in a fixed order: soulOwner, then voxOwner, then huskerOwner. The
        // first owner that is found and passes m_6084_() cancels the death and returns. That
        // return also skips the victim-side cleanup further down.
        if (victim is ServerPlayer) {
            val victimData = victim.getNexusData()
            if (ModItems.hasTheMask(victim)) {
                TheMaskCharacter.onDeath(victim)
            }
            if (ModItems.hasStarlineGauntlet(victim)) {
                DrStarlineCharacter.onDeath(victim)
            }
            if (ModItems.hasActiveTrollhunter(victim)) {
                TrollhunterCharacter.onDeath(victim)
            }
            val alastorOwnerUUID = victimData.soulOwner
            // An empty string means no owner. UUID.fromString throws on any other string that is
            // not a valid UUID.
            if (alastorOwnerUUID.isNotEmpty()) {
                val owner = victim.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(alastorOwnerUUID))
                if (owner != null && owner.m_6084_()) {
                    val departureLevel = victim.m_284548_()
                    val departureGround = victim.m_20182_().m_82520_(0.0, 0.035, 0.0)
                    val departureBody = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.56, 0.0)
                    val arrivalGround = owner.m_20182_().m_82520_(0.0, 0.035, 0.0)
                    // The arrival offset deliberately reuses the victim's m_20206_(), because the
                    // victim is the one being moved there.
                    val arrivalBody = owner.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.56, 0.0)

                    NetworkHandler.sendAlastorVfx(departureLevel, 2, departureGround, departureGround, 0.76f)
                    NetworkHandler.sendAlastorVfx(departureLevel, 3, departureBody, departureBody, 0.92f)
                    NetworkHandler.sendAlastorVfx(departureLevel, 0, departureBody, arrivalBody, 1.08f)

                    // Cancelling the event is what keeps the victim from dying. The health set on
                    // the next line then gives the victim 8.0.
                    event.isCanceled = true
                    victim.m_21153_(8.0f)
                    victim.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_())

                    val ownerLevel = owner.m_9236_() as? ServerLevel
                    if (ownerLevel != null) {
                        // Keeps the first and third components and zeroes the middle one. When
                        // m_82556_() is 1.0E-5 or less, it falls back to (0, 0, 1) so that a
                        // near-zero vector never reaches m_82541_().
                        val ownerForward = Vec3(owner.m_20154_().f_82479_, 0.0, owner.m_20154_().f_82481_)
                            .let { vector -> if (vector.m_82556_() > 1.0E-5) vector.m_82541_() else Vec3(0.0, 0.0, 1.0) }
                        val tetherSource = owner.m_20182_().m_82546_(ownerForward.m_82490_(0.72)).m_82520_(0.0, 1.18, 0.0)
                        val tetherTarget = victim.m_20182_().m_82549_(ownerForward.m_82490_(1.12)).m_82520_(0.0, 0.86, 0.0)

                        NetworkHandler.sendAlastorVfx(ownerLevel, 2, arrivalGround, arrivalGround, 0.96f)
                        NetworkHandler.sendAlastorVfx(ownerLevel, 3, arrivalBody, arrivalBody, 1.02f)
                        NetworkHandler.sendAlastorVfx(ownerLevel, 1, tetherSource, tetherTarget, 0.82f)
                    }
                    AbilityHandler.playSound(owner, "alastor_deal")
                    victim.m_213846_(Component.m_237113_("§5Your soul belongs to Alastor — you cannot escape death that easily. You have been pulled back to §2${owner.m_36316_().name}§5."))
                    owner.m_213846_(Component.m_237113_("§2Your soul-bond with §5${victim.m_36316_().name}§2 saved them from death."))
                    NetworkHandler.sync(victim)
                    return
                }
            }
            val voxOwnerUUID = victimData.voxOwner
            if (voxOwnerUUID.isNotEmpty()) {
                val owner = victim.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(voxOwnerUUID))
                if (owner != null && owner.m_6084_()) {
                    event.isCanceled = true
                    victim.m_21153_(8.0f)
                    val departureLevel = victim.m_284548_()
                    val ownerLevel = owner.m_284548_()
                    // This is compared and the departure point is taken before the move, because
                    // the victim's level and position change with m_6021_.
                    val crossesDimensions = departureLevel.m_46472_() != ownerLevel.m_46472_()
                    val departure = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.55, 0.0)
                    victim.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_())
                    // This is read again after m_6021_ so that the arrival effect goes to the
                    // level the victim ended up in.
                    val arrivalLevel = victim.m_284548_()
                    val arrival = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.55, 0.0)
                    if (crossesDimensions) {
                        // Different dimensions: mark departure, arrival and the owner separately
                        NetworkHandler.sendVoxVfx(departureLevel, 6, departure, departure, 0.88f)
                        NetworkHandler.sendVoxVfx(arrivalLevel, 6, arrival, arrival, 0.86f)
                        val ownerCore = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.60, 0.0)
                        NetworkHandler.sendVoxVfx(ownerLevel, 6, ownerCore, ownerCore, 0.92f)
                    } else {
                        // Same dimension: link departure to arrival in the owner's level
                        NetworkHandler.sendVoxVfx(ownerLevel, 3, departure, arrival, 1.08f)
                        NetworkHandler.sendVoxVfx(ownerLevel, 6, arrival, arrival, 0.86f)
                    }
                    AbilityHandler.playSound(owner, "vox_deal")
                    victim.m_213846_(Component.m_237113_("§bYou are property of Vox — your contract prevents your death. Teleported to §3${owner.m_36316_().name}§b."))
                    owner.m_213846_(Component.m_237113_("§3Your contract with §b${victim.m_36316_().name}§3 saved them from death."))
                    NetworkHandler.sync(victim)
                    return
                }
            }
            val huskerOwnerUUID = victimData.huskerOwner
            if (huskerOwnerUUID.isNotEmpty()) {
                val owner = victim.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(huskerOwnerUUID))
                if (owner != null && owner.m_6084_()) {
                    event.isCanceled = true
                    victim.m_21153_(8.0f)
                    victim.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_())
                    (owner.m_9236_() as? ServerLevel)?.m_8767_(ParticleTypes.f_123760_, victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(), 20, 0.5, 0.5, 0.5, 0.05)
                    AbilityHandler.playSound(owner, "husker_deal")
                    victim.m_213846_(Component.m_237113_("§dYou are property of Husker — your contract prevents your death. Teleported to §5${owner.m_36316_().name}§d."))
                    owner.m_213846_(Component.m_237113_("§5Your contract with §d${victim.m_36316_().name}§5 saved them from death."))
                    NetworkHandler.sync(victim)
                    return
                }
            }
        }

        // This block runs only when none of the contracts above cancelled the death.
        if (victim is Player) {
            val activeChar = ModItems.getActiveCharacter(victim)
            if (activeChar == "alastor") {
                val data = victim.getNexusData()
                val level = victim.m_9236_() as ServerLevel
                val range = 10.0
                // Every living entity within 10.0 of the victim's box, excluding the victim, takes
                // 10.0 damage and is pushed. The horizontal push comes from the direction away
                // from the victim scaled by 0.8, and the vertical component is fixed at 0.35.
                val targets = level.m_6249_(victim, victim.m_20191_().m_82400_(range)) { it is LivingEntity && it.m_6084_() } as List<LivingEntity>
                AbilityHandler.playSound(victim, "alastor_death")
                val deathOrigin = victim.m_20182_().m_82520_(0.0, 0.08, 0.0)
                NetworkHandler.sendAlastorVfx(level, 3, deathOrigin, deathOrigin, 2.35f)
                NetworkHandler.sendAlastorVfx(level, 2, deathOrigin, deathOrigin, 2.15f)
                for (target in targets) {
                    target.m_6469_(victim.m_269291_().m_269425_(), 10.0f)
                    val toTarget = target.m_20182_().m_82546_(victim.m_20182_()).m_82541_().m_82490_(0.8)
                    target.m_20256_(Vec3(toTarget.f_82479_, 0.35, toTarget.f_82481_))
                    target.f_19864_ = true
                }
                // Only players returned by m_11314_() are released. A stored soulOwner on any
                // other player keeps the victim's id.
                victim.m_20194_()?.let { server ->
                    for (p in server.m_6846_().m_11314_()) {
                        val pData = p.getNexusData()
                        if (pData.soulOwner == victim.m_20148_().toString()) {
                            pData.soulOwner = ""
                            p.m_213846_(Component.m_237113_("§aYour soul has been freed because Alastor died!"))
                            NetworkHandler.sync(p)
                        }
                    }
                }
                // soulsOwned is shared with Husker, which also resets it to 0 on death.
                data.soulsOwned = 0
                data.dealPartners = ""
                NetworkHandler.sync(victim as ServerPlayer)
            }

            if (activeChar == "vox") {
                val data = victim.getNexusData()
                (victim.m_9236_() as? ServerLevel)?.let {
                    // Removes every entity within 128.0 whose m_19880_() contains "vox_shockwave:"
                    // followed by this victim's id, so shockwaves left by other players stay.
                    val activeShockwaves = it.m_6249_(victim, victim.m_20191_().m_82400_(128.0)) { d ->
                        d.m_19880_().contains("vox_shockwave:" + victim.m_20148_())
                    }
                    for (d in activeShockwaves) d.m_146870_()

                    val vec = victim.m_20182_()
                    triggerBlackout(it, vec)
                }

                victim.m_20194_()?.let { server ->
                    for (p in server.m_6846_().m_11314_()) {
                        val pData = p.getNexusData()
                        if (pData.voxOwner == victim.m_20148_().toString()) {
                            // Clearing this to "" matches the empty check used by the contract
                            // rescue, so a released player is no longer saved on death.
                            pData.voxOwner = ""
                            p.m_213846_(Component.m_237113_("§aYour soul has been freed because Vox died!"))
                            NetworkHandler.sync(p)
                        }
                    }
                }
                data.voxDealPartners = ""
                NetworkHandler.sync(victim as ServerPlayer)
            }

            if (activeChar == "husker") {
                val data = victim.getNexusData()
                victim.m_20194_()?.let { server ->
                    for (p in server.m_6846_().m_11314_()) {
                        val pData = p.getNexusData()
                        // This clears the same huskerOwner field that the rescue block reads, so a
                        // released player is no longer saved on death.
                        if (pData.huskerOwner == victim.m_20148_().toString()) {
                            pData.huskerOwner = ""
                            p.m_213846_(Component.m_237113_("§aYour soul has been freed because Husker died!"))
                            NetworkHandler.sync(p)
                        }
                    }
                }
                data.huskerDealPartners = ""
                data.soulsOwned = 0
                NetworkHandler.sync(victim as ServerPlayer)
            }
        }
    }

}
