/*
 * Handles a client request, carrying no payload, to bring a player's bound weapon back to them on
 * the server. Only senders with one of two fixed names get past the checks, and each name maps to
 * one weapon path, radio_staff or red_knife. The handler stops if the player already carries a
 * matching stack. Otherwise it searches the level's entities for dropped copies linked to this
 * owner, removes them with effects, and gives the player the stack of the first one found. If none
 * is found, it builds a new weapon or rebuilds one from lastDroppedWeapon, adds owner tags if they
 * are missing, and plays arrival effects.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import java.util.function.Supplier
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkEvent
import net.minecraftforge.registries.ForgeRegistries
import org.joml.Vector3f

class SummonWeaponPacket() {
    /**
     * Nothing is read from the buffer, matching encode, which writes nothing.
     */
    constructor(buf: FriendlyByteBuf) : this()
    fun encode(buf: FriendlyByteBuf) {}

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        // All world and inventory work is queued onto the main thread, and a null sender ends that
        // work at once.
        context.enqueueWork {
            val player = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(player)) return@enqueueWork

            val name = player.m_36316_().name
            // Only these two names go any further, so every later if/else on name treats the else
            // branch as the second name.
            if (name != "VelvetHarbor" && name != "QuietLantern") return@enqueueWork

            val level = player.m_284548_()
            val data = player.getNexusData()

            // Check if player already has weapon
            var alreadyHas = false
            // A carried stack blocks the summon only if its path is the caller's weapon and its
            // OwnerName is the caller's name or empty; a weapon owned by someone else does not
            // block it.
            for (i in 0 until player.m_150109_().m_6643_()) {
                val s = player.m_150109_().m_8020_(i)
                if (!s.m_41619_()) {
                    val itemPath = ForgeRegistries.ITEMS.getKey(s.m_41720_())?.m_135815_()
                    if (
                        (name == "VelvetHarbor" && itemPath == "radio_staff") ||
                        (name == "QuietLantern" && itemPath == "red_knife")
                    ) {
                        val owner = s.m_41783_()?.m_128461_("OwnerName") ?: ""
                        if (owner == name || owner.isEmpty()) {
                            alreadyHas = true
                            break
                        }
                    }
                }
            }

            if (alreadyHas) {
                player.m_213846_(Component.m_237113_("§cYou already have your weapon in your inventory!"))
                return@enqueueWork
            }

            // Premium red particle style
            val karmaParticle = DustParticleOptions(
                Vector3f(0.9f, 0.0f, 0.0f),
                1.5f
            )

            // A dropped item matches if its m_19880_ set contains tagToFind, or if it has the
            // target path and OwnerName equal to the caller. A dropped weapon with no owner
            // therefore matches only through the tag.
            val tagToFind = "nexuspowers_summonable_owner_$name"
            val foundEntities = mutableListOf<ItemEntity>()
            val targetPath = if (name == "VelvetHarbor") "radio_staff" else "red_knife"

            for (entity in level.m_8583_()) {
                if (entity is ItemEntity) {
                    val stack = entity.m_32055_()
                    val path = ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_()
                    val owner = stack.m_41783_()?.m_128461_("OwnerName") ?: ""
                    if (entity.m_19880_().contains(tagToFind) || (path == targetPath && owner == name)) {
                        foundEntities.add(entity)
                    }
                }
            }

            var stackToGive: ItemStack? = null

            if (foundEntities.isNotEmpty()) {
                // The stack to give is taken from the first match before any entity is removed.
                // Every other live match is removed as well, so several dropped copies yield one
                // weapon.
                stackToGive = foundEntities.first().m_32055_().m_41777_()
                for (entity in foundEntities) {
                    // Matches failing m_6084_ get no effects and are not removed.
                    if (entity.m_6084_()) {
                        if (name == "VelvetHarbor") {
                            val source = entity.m_20182_().m_82520_(0.0, 0.42, 0.0)
                            val destination = player.m_20182_().m_82520_(0.0, 1.25, 0.0)
                            NetworkHandler.sendAlastorVfx(level, 3, source, source.m_82520_(0.0, 1.0, 0.0), 0.9f)
                            // Comparing against 64.0 * 64.0 = 4096 treats m_82557_ as a squared
                            // distance, so the beam from item to player is sent only within 64
                            // blocks; the upward effect at the item is always sent.
                            if (source.m_82557_(destination) <= 64.0 * 64.0) {
                                NetworkHandler.sendAlastorVfx(level, 0, source, destination, 0.95f)
                            }
                        } else {
                            level.m_8767_(karmaParticle, entity.m_20185_(), entity.m_20186_() + 0.5, entity.m_20189_(), 20, 0.3, 0.3, 0.3, 0.05)
                        }
                        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 1.0f, 1.0f)
                        entity.m_146870_()
                    }
                }
            } else if (data.lastDroppedWeapon.m_128456_()) {
                // Fallback: Give a fresh base weapon if none found
                stackToGive = if (name == "VelvetHarbor") {
                    ItemStack(ModItems.RADIO_STAFF.get() as SwordItem)
                } else {
                    ItemStack(ModItems.RED_KNIFE.get() as SwordItem).apply {
                        m_41663_(Enchantments.f_44962_, 1)
                    }
                }
            } else {
                // Secondary Fallback: Use stored NBT data if entity search fails for some reason
                stackToGive = ItemStack.m_41712_(data.lastDroppedWeapon)
            }

            // stackToGive is non-null on every branch that reaches here, so only the emptiness
            // check can stop the hand-over.
            if (stackToGive != null && !stackToGive.m_41619_()) {
                val tag = stackToGive.m_41784_()
                // Existing ownership is kept, so a stack already tagged for another name stays
                // theirs; only a stack without OwnerName gets the caller's name and UUID string.
                if (!tag.m_128441_("OwnerName")) {
                    tag.m_128359_("OwnerName", player.m_36316_().name)
                    tag.m_128359_("OwnerUUID", player.m_20148_().toString())
                }
                // If m_36054_ returns false, the stack is passed to m_36176_ instead of being
                // discarded.
                if (!player.m_150109_().m_36054_(stackToGive)) {
                    player.m_36176_(stackToGive, false)
                }

                if (name == "VelvetHarbor") {
                    // The yaw is turned from degrees to radians, and (cos yaw, 0, sin yaw) is a
                    // flat unit vector. The focus sits 1.25 above the player and 0.48 along that
                    // vector; for yaw 0 the vector is (1, 0, 0), so the focus is offset 0.48 on x.
                    val yaw = Math.toRadians(player.m_146908_().toDouble())
                    val right = Vec3(cos(yaw), 0.0, sin(yaw))
                    val focus = player.m_20182_().m_82520_(0.0, 1.25, 0.0).m_82549_(right.m_82490_(0.48))

                    NetworkHandler.sendAlastorVfx(level, 2, player.m_20182_(), player.m_20182_(), 1.05f)
                    NetworkHandler.sendAlastorVfx(level, 3, focus, focus.m_82520_(0.0, 1.0, 0.0), 1.0f)

                    // Seven sources spread evenly around the player
                    repeat(7) { i ->
                        val angle = i * (2.0 * Math.PI / 7.0) + level.f_46441_.m_188500_() * 0.24
                        // Each source angle is i * 2π/7 (about 0.898 rad per step) plus 0.24 times
                        // a random draw. Radius adds 1.2 times a draw to 1.55, and height adds
                        // 2.15 times a draw to 0.25. With all draws 0 and i = 3, the source lies
                        // at angle about 2.69 rad, radius 1.55, height 0.25.
                        val radius = 1.55 + level.f_46441_.m_188500_() * 1.2
                        val source = player.m_20182_().m_82520_(
                            cos(angle) * radius,
                            0.25 + level.f_46441_.m_188500_() * 2.15,
                            sin(angle) * radius
                        )
                        // Every one of the seven beams ends at the same focus, with intensity 0.62
                        // plus 0.30 times a float draw.
                        NetworkHandler.sendAlastorVfx(level, 0, source, focus, 0.62f + level.f_46441_.m_188501_() * 0.30f)
                    }
                } else {
                    level.m_8767_(karmaParticle, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 25, 0.4, 0.6, 0.4, 0.05)
                }

                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MOTION.get(), SoundSource.PLAYERS, 1.0f, 1.0f)
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.8f, 1.2f)
                player.m_213846_(Component.m_237113_("§aYour weapon has been summoned back to you!"))
            }
        }
        // The packet is marked handled right after the work is queued, before that work runs.
        context.setPacketHandled(true)
    }
}
