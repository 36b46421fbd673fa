package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.AreaEffectCloud
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.monster.Spider
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.entity.item.ItemTossEvent
import net.minecraftforge.event.entity.player.PlayerInteractEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.registries.ForgeRegistries

/**
 * Registered on the FORGE bus as an object, so the handlers need no instance.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object ModEvents {

    @SubscribeEvent
    fun onRightClickItem(event: PlayerInteractEvent.RightClickItem) {
        val player = event.entity
        val level = event.level
        
        // 1. Eggman Gloves Fuel Logic
        val offhandItem = player.m_21120_(InteractionHand.OFF_HAND)
        // Items are matched by registry key string, so the glove check depends only on the key and
        // not on the item class.
        if (ForgeRegistries.ITEMS.getKey(offhandItem.m_41720_())?.m_135815_() == "eggman_gloves") {
            val heldItem = event.itemStack
            val itemId = ForgeRegistries.ITEMS.getKey(heldItem.m_41720_())?.m_135815_()
            if (itemId == "coal" || itemId == "charcoal") {
                val data = player.getNexusData()
                // At a full bar this block is skipped, nothing is used up, and the event falls
                // through to the possession check below.
                if (data.eggmanChaosBar < 100f) {
                    // The bar change, item use, sound and sync run only when f_46443_ is false.
                    // The cancel below runs either way so both sides report SUCCESS.
                    if (!level.f_46443_) {
                        // Each fuel adds 20, capped at 100. From 0, five fuels fill it; from 90
                        // one fuel gives 100 and the extra 10 is lost.
                        data.eggmanChaosBar = (data.eggmanChaosBar + 20f).coerceAtMost(100f)
                        if (!player.m_7500_()) heldItem.m_41774_(1)
                        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.0f, 1.0f)
                        if (player is ServerPlayer) NetworkHandler.sync(player)
                    }
                    // Return early so fuel use never reaches the possession block.
                    event.isCanceled = true
                    event.cancellationResult = InteractionResult.SUCCESS
                    return
                }
            }
        }

        // 2. Block most item use while possessing an entity
        val data = player.getNexusData()
        // -1 means nothing is possessed. Only the three listed items get through; every other item
        // is cancelled with FAIL, and so is one with no registry key.
        if (data.possessedEntityId != -1) {
            val item = event.itemStack.m_41720_()
            when (ForgeRegistries.ITEMS.getKey(item)?.m_135815_()) {
                "enderman_teleport", "creeper_fuse", "red_knife" -> return
            }
            event.isCanceled = true
            event.cancellationResult = InteractionResult.FAIL
        }
    }

    @SubscribeEvent
    fun onItemToss(event: ItemTossEvent) {
        val player = event.player
        val entityItem = event.entity
        val stack = entityItem.m_32055_()
        
        if (ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "vox_hat") {
            val level = player.m_9236_()
            // The level must be a ServerLevel for triggerBlackout. The cast below assumes the
            // player on this side is a ServerPlayer and throws otherwise.
            if (!level.f_46443_ && level is ServerLevel) {
                val playerPos = player.m_20182_()
                
                // Trigger Blackout
                triggerBlackout(level, playerPos)
                
                // Notify the player
                player.m_213846_(Component.m_237113_("§c⚠️ You dropped your TV Hat! All lights went out! ⚠️"))
                
                // Remove this player's active shockwaves
                val area = player.m_20191_().m_82400_(128.0)
                // A shockwave must carry both the shared tag and this player's owner tag.
                // Shockwaves beyond the 128-block inflation are left alone.
                val shockwaves = level.m_6249_(player, area) { e -> 
                    e.m_19880_().contains("nexuspowers_shockwave") && e.m_19880_().contains("vox_owner_${player.m_20148_()}")
                }
                for (s in shockwaves) s.m_146870_()

                player.getNexusData().voxElectricBar = 0f
                NetworkHandler.sync(player as ServerPlayer)
            }
        }
    }
    
    fun triggerBlackout(level: ServerLevel, center: Vec3) {
        // Select players for debuff
        val radius = 64.0
        // The box spans 128 blocks on x and z but only 64 on y.
        val box = AABB(center.f_82479_ - radius, center.f_82480_ - 32.0, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + 32.0, center.f_82481_ + radius)
        val entities = level.m_6249_(null, box) { it is Player }

        // Surge VFX rising above the blackout center
        val eyeCenter = center.m_82520_(0.0, 0.75, 0.0)
        NetworkHandler.sendVoxVfx(level, 2, eyeCenter, eyeCenter.m_82520_(0.0, 6.0, 0.0), 1.58f)
        NetworkHandler.sendVoxVfx(level, 6, eyeCenter, eyeCenter, 1.72f)

        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.PREMIUM_DARK.get(), SoundSource.AMBIENT, 1.5f, 0.5f)
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.PREMIUM_DARK.get(), SoundSource.AMBIENT, 1.5f, 0.5f)

        for (entity in entities) {
            if (entity is Player) {
                // 600 ticks is 30 seconds at 20 ticks per second, which matches the message below.
                entity.m_7292_(MobEffectInstance(MobEffects.f_216964_, 600, 0, false, false, true))
                entity.m_7292_(MobEffectInstance(MobEffects.f_19610_, 600, 0, false, false, true))
                entity.m_213846_(Component.m_237113_("§c⚡ BLACKOUT! All light sources went out for 30 seconds! ⚡"))
            }
        }

        // Search blocks for light sources and put them out
        val range = 20
        // toInt truncates toward zero, so -0.5 becomes 0 rather than -1.
        val centerPos = BlockPos(center.f_82479_.toInt(), center.f_82480_.toInt(), center.f_82481_.toInt())
        
        // This scans 41³ = 68,921 positions in one call, about 33,500 of them inside the sphere.
        for (x in -range..range) {
            for (y in -range..range) {
                for (z in -range..range) {
                    // The test is inclusive, so blocks at distance exactly 20 on an axis are
                    // affected.
                    if (x*x + y*y + z*z <= range*range) {
                        val pos = centerPos.m_7918_(x, y, z)
                        val state = level.m_8055_(pos)
                        val block = state.m_60734_()

                        // Switch off anything with a lit state
                        if (state.m_61138_(BlockStateProperties.f_61443_)) {
                            if (state.m_61143_(BlockStateProperties.f_61443_)) {
                                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61443_, false), 3)
                                level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 3, 0.1, 0.1, 0.1, 0.01)
                                level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, ModSounds.PREMIUM_MOTION.get(), SoundSource.BLOCKS, 0.3f, 1.5f)
                            }
                        } 
                        // Handle Torches and others
                        else if (block == Blocks.f_50681_ || block == Blocks.f_50682_ || block == Blocks.f_50081_ || 
                                 block == Blocks.f_50082_ || block == Blocks.f_50139_ || block == Blocks.f_50140_ || 
                                 block == Blocks.f_50141_ || block == Blocks.f_50386_ || block == Blocks.f_220859_ || 
                                 block == Blocks.f_220860_ || block == Blocks.f_220861_ || block == Blocks.f_50701_ || 
                                 block == Blocks.f_50144_ || block == Blocks.f_50489_ || block == Blocks.f_152475_) {
                            
                            // Listed blocks without the property above are removed rather than
                            // toggled.
                            level.m_46961_(pos, true)
                            level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 5, 0.1, 0.1, 0.1, 0.02)
                            level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, ModSounds.PREMIUM_DARK.get(), SoundSource.BLOCKS, 0.5f, 1.2f)
                        }
                    }
                }
            }
        }
    }

    // --- Named entity-filter helpers for inline world queries -----------------

    private fun isMobAlive(e: Entity): Boolean = e is Mob && e.m_6084_()

    /**
     * Players whose active character is "alastor" never count.
     */
    private fun isOtherLivingEntity(self: Mob, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != self &&
        !(e is Player && ModItems.getActiveCharacter(e) == "alastor")

    /**
     * The key fallback catches types that don't subclass Spider. A null key becomes "null" and
     * does not match.
     */
    private fun isSpiderType(e: Entity): Boolean =
        e is Spider ||
        ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString().contains("spider", ignoreCase = true)

    private fun isAliveLivingEntity(e: Entity): Boolean = e is LivingEntity && e.m_6084_()

    private fun isShockwaveTagged(shockwaveTag: String, e: Entity): Boolean =
        e.m_19880_().contains("nexuspowers_shockwave") && e.m_19880_().contains(shockwaveTag)

    private fun isHostileOrTargeting(player: Player, e: Entity): Boolean =
        e is Mob && (e is Enemy || e.m_5448_() == player) && e.m_6084_()

    private fun isNotPlayer(player: Player, p: Player): Boolean = p != player

    private fun isOwnedEggmanMinion(ownerTag: String, e: Entity): Boolean =
        e.m_19880_().contains("nexuspowers_eggman_minion") && e.m_19880_().contains(ownerTag)

    private fun isNonMinionLiving(player: Player, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != player && !e.m_19880_().contains("nexuspowers_eggman_minion")

    /**
     * Throws ClassCastException if the player is not a ServerPlayer.
     */
    private fun isAdamPortalOf(player: Player, e: AreaEffectCloud): Boolean =
        e.m_19880_().contains("nexuspowers_adam_portal") &&
        e.m_19880_().contains("portal_owner_${(player as ServerPlayer).m_20148_()}")

    private fun isNotExorcist(e: Entity): Boolean =
        e is LivingEntity && !e.m_19880_().contains("nexuspowers_exorcist")

    /**
     * The damaged set must hold m_20148_ values, not entities.
     */
    private fun isUndamagedLiving(damaged: Set<*>, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && !damaged.contains(e.m_20148_())

    private fun isVoxShockwaveOf(victim: LivingEntity, e: Entity): Boolean =
        e.m_19880_().contains("nexuspowers_shockwave") && e.m_19880_().contains("vox_owner_${(victim as Player).m_20148_()}")

    private fun isTrappedGridOther(target: LivingEntity, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != target && e.m_19880_().contains("nexuspowers_trapped_grid")

    private fun isExorcistOwnedBy(owner: Entity, e: Skeleton): Boolean =
        e.m_19880_().contains("nexuspowers_exorcist") && e.m_19880_().contains("exorcist_owner_${(owner as Player).m_20148_()}")

    /**
     * Entities tagged "vox_ally" are excluded, and only Monster or Player qualify.
     */
    private fun isMobTargetCandidate(voxPlayer: Player, targetEntity: LivingEntity, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != voxPlayer && e != targetEntity &&
        !e.m_19880_().contains("vox_ally") && (e is Monster || e is Player)
}
