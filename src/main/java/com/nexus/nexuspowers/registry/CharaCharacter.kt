package com.nexus.nexuspowers.registry

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.dsl.CharacterRegistry
import com.nexus.nexuspowers.dsl.Character
import com.nexus.nexuspowers.event.PossessionMoveControl
import com.nexus.nexuspowers.network.NetworkHandler
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.network.chat.Style
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.control.MoveControl
import net.minecraft.world.entity.monster.AbstractSkeleton
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.monster.Phantom
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.ForgeMod
import net.minecraftforge.fml.loading.FMLPaths
import net.minecraftforge.registries.ForgeRegistries
import top.theillusivec4.curios.api.CuriosApi
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler
import java.nio.file.Path
import java.util.UUID

object CharaCharacter {

    private val config = loadOrCreateConfig()

    /**
     * Abilities come from the config. Only ids 1 to 5 get a trigger, and any other id is
     * registered without one.
     */
    val CHARA: Character = CharacterRegistry.register(config.name) {
        config.abilities.forEach { abConfig ->
            ability(abConfig.id) {
                name = abConfig.name
                cooldownTicks = abConfig.cooldownTicks
                maxCharges = abConfig.maxCharges
                passive = abConfig.isPassive
                sound = abConfig.sound
                hateCost = abConfig.hateCost

                when (abConfig.id) {
                    1 -> { // Knife Slash
                        onTrigger { player ->
                            player.m_21011_(InteractionHand.MAIN_HAND, true)
                            val range = 4.0
                            val start = player.m_146892_()
                            val look = player.m_20154_()
                            // The search box is centered 2 blocks ahead of the eyes. It spans 4
                            // blocks each way horizontally and 2 blocks each way vertically. The
                            // cone test below decides who is hit.
                            val centerPos = start.m_82549_(look.m_82490_(range / 2.0))
                            val box = AABB(centerPos.f_82479_ - range, centerPos.f_82480_ - 2.0, centerPos.f_82481_ - range,
                                           centerPos.f_82479_ + range, centerPos.f_82480_ + 2.0, centerPos.f_82481_ + range)

                            val level = player.m_9236_()
                            if (level is ServerLevel) {
                                val worldUp = Vec3(0.0, 1.0, 0.0)
                                // The side axis comes from the look crossed with world up, and it
                                // places the visual slash from about 1.72 right to 1.72 left of a
                                // point 1.22 ahead of the eyes.
                                val right = look.m_82537_(worldUp).m_82541_()
                                val slashCenter = player.m_146892_().m_82549_(look.m_82490_(1.22)).m_82520_(0.0, -0.38, 0.0)
                                val slashStart = slashCenter.m_82549_(right.m_82490_(1.72)).m_82549_(worldUp.m_82490_(0.28))
                                val slashEnd = slashCenter.m_82546_(right.m_82490_(1.72)).m_82546_(worldUp.m_82490_(0.16)).m_82549_(look.m_82490_(0.34))
                                CharaEffects.emit(level, 0, slashStart, slashEnd, 1.42f)
                            }

                            val targets = player.m_9236_().m_6249_(player, box) { it is LivingEntity && it.m_6084_() }
                            for (target in targets) {
                                if (target is LivingEntity) {
                                    // The direction uses the two entity positions, not eye height,
                                    // so a height difference narrows the cone.
                                    val toTarget = target.m_20182_().m_82546_(player.m_20182_()).m_82541_()
                                    val dot = toTarget.m_82526_(look)
                                    // dot > 0.6 allows roughly 53 degrees either side of the look
                                    // direction.
                                    if (dot > 0.6) { // Inside cone
                                        target.m_6469_(player.m_269291_().m_269075_(player), 6.0f)
                                        val kb = toTarget.m_82490_(1.2)
                                        // Knockback keeps the horizontal push scaled by 1.2 and
                                        // sets a fixed upward value of 0.4, which replaces the
                                        // target's current motion.
                                        target.m_20256_(Vec3(kb.f_82479_, 0.4, kb.f_82481_))
                                    }
                                }
                            }
                            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 40, 2, false, false, true))
                        }
                    }
                    // Every living entity within 6 blocks of the player's box gets a 120-tick
                    // effect at amplifier 3.
                    2 -> { // Slowing Aura
                        onTrigger { player ->
                            val range = 6.0
                            val box = player.m_20191_().m_82400_(range)
                            val targets = player.m_9236_().m_6249_(player, box) { it is LivingEntity && it.m_6084_() }
                            for (target in targets) {
                                if (target is LivingEntity) {
                                    target.m_7292_(MobEffectInstance(MobEffects.f_19597_, 120, 3, false, true, true))
                                }
                            }
                            val level = player.m_9236_()
                            if (level is ServerLevel) {
                                CharaEffects.emit(level, 1, player.m_20182_(), player.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.0f)
                            }
                        }
                    }
                    3 -> { // Hate Mark
                        onTrigger { player ->
                            val data = player.getNexusData()
                            val currentCd = data.getCooldown(2)
                            if (currentCd > 0) {
                                // Cooldowns are kept in ticks and shown as seconds at 20 ticks
                                // each.
                                player.m_213846_(Component.m_237113_("§cHate Mark on cooldown: ${currentCd / 20}s"))
                                return@onTrigger
                            }

                            // Find target under crosshair
                            val range = 16.0
                            val start = player.m_146892_()
                            val look = player.m_20154_()
                            val end = start.m_82549_(look.m_82490_(range))
                            val box = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(2.0)
                            var target: LivingEntity? = null
                            var minDist = range

                            // Each living entity other than the player is first tested by the look
                            // ray against its box grown by 0.5. If the ray misses, the entity
                            // still counts when its mid-height point is closer than range and
                            // within dot 0.90 of the look, about 26 degrees. Double.MAX_VALUE
                            // rules it out. minDist starts at range, so the nearest candidate
                            // within 16 blocks wins.
                            for (entity in player.m_9236_().m_45933_(player, box)) {
                                if (entity is LivingEntity && entity.m_6084_() && entity != player) {
                                    val hit = entity.m_20191_().m_82400_(0.5).m_82371_(start, end)
                                    val dist = if (hit.isPresent) {
                                        start.m_82554_(hit.get())
                                    } else {
                                        val toEntity = entity.m_20182_().m_82520_(0.0, entity.m_20192_().toDouble() / 2, 0.0).m_82546_(start)
                                        val d = toEntity.m_82553_()
                                        if (d < range && toEntity.m_82541_().m_82526_(look) > 0.90) d else Double.MAX_VALUE
                                    }
                                    if (dist < minDist) {
                                        minDist = dist
                                        target = entity
                                    }
                                }
                            }

                            if (target != null) {
                                // The mark stores the entity's numeric id and a 300-tick timer.
                                // Other players see it only after the sync below.
                                data.hateMarkTargetId = target.m_19879_()
                                data.hateMarkTicks = 300 // 15 seconds
                                val level = player.m_9236_()
                                if (level is ServerLevel) {
                                    CharaEffects.emit(level, 2, player.m_20182_().m_82520_(0.0, 1.0, 0.0), target.m_20182_(), 1.08f)
                                }
                                player.m_213846_(Component.m_237113_("§c☠ Marked §4${target.m_5446_().string}§c for your hate. They will suffer."))
                                if (player is ServerPlayer) NetworkHandler.sync(player)
                            } else {
                                player.m_213846_(Component.m_237113_("§cNo valid target in sight!"))
                            }
                        }
                    }
                    4 -> { // Hate Aura
                        onTrigger { player ->
                            val data = player.getNexusData()
                            data.auraTicks = 200 // 10 seconds
                            val level = player.m_9236_()
                            if (level is ServerLevel) {
                                CharaEffects.emit(level, 3, player.m_20182_(), player.m_20182_().m_82520_(0.0, 3.0, 0.0), 1.16f)
                            }
                        }
                    }
                    // A passive ability, so triggering it only reports the remaining cooldown in
                    // seconds at 20 ticks per second.
                    5 -> { // Second Chance
                        onTrigger { player ->
                            val data = player.getNexusData()
                            if (data.secondChanceCooldown > 0) {
                                player.m_213846_(Component.m_237113_("§7Second Chance (Passive) Cooldown: ${data.secondChanceCooldown / 20}s"))
                            } else {
                                player.m_213846_(Component.m_237113_("§aSecond Chance (Passive) is ready to protect you!"))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed ids let the possession modifiers be found and removed again by id, as
     * releasePossession does for max health. Changing a value leaves modifiers applied under the
     * old id unremovable by this code.
     */
    val POSSESSION_SPEED_UUID: UUID = UUID.fromString("1a2b3c4d-5e6f-7a8b-9c0d-1e2f3a4b5c6d")
    val POSSESSION_MAX_HEALTH_UUID: UUID = UUID.fromString("2b3c4d5e-6f7a-8b9c-0d1e-2f3a4b5c6d7a")
    val POSSESSION_ATTACK_DAMAGE_UUID: UUID = UUID.fromString("3c4d5e6f-7a8b-9c0d-1e2f-3a4b5c6d7a8b")
    val POSSESSION_ARMOR_UUID: UUID = UUID.fromString("4d5e6f7a-8b9c-0d1e-2f3a-4b5c6d7a8b9c")

    /**
     * Reads nexuspowers_abilities.json from the config folder. A file without the text "hateCost"
     * is overwritten with the defaults, and the defaults are used. A file that fails to parse is
     * left untouched, and the defaults are used for this run. A missing file is created with the
     * defaults. A write failure only prints a stack trace.
     */
    private fun loadOrCreateConfig(): CharacterConfig {
        val configDir: Path = FMLPaths.CONFIGDIR.get()
        val configFile = configDir.resolve("nexuspowers_abilities.json").toFile()
        val gson: Gson = GsonBuilder().setPrettyPrinting().create()

        val defaultAbilities = listOf(
            AbilityConfig(1, "Knife Slash", 2400, 5, false, "slash", "sweep", "red", 1.5f, 30, 10f),
            AbilityConfig(2, "Slowing Aura", 1800, 1, false, "slow", "ring", "cyan", 1.2f, 100, 20f),
            AbilityConfig(3, "Hate Mark", 1200, 1, false, "possess", "pulse", "dark_red", 1.0f, 60, 0f),
            AbilityConfig(4, "Hate Aura", 3600, 1, false, "aura", "vortex", "dark_red", 1.3f, 80, 40f),
            AbilityConfig(5, "Second Chance", 6000, 1, true, "second_chance", "sparkle", "gold", 1.5f, 120, 50f)
        )

        val defaultConfig = CharacterConfig("Chara", defaultAbilities)

        if (configFile.exists()) {
            val content = configFile.readText()
            if (!content.contains("hateCost")) {
                try {
                    configFile.writeText(gson.toJson(defaultConfig))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return defaultConfig
            }
            return try {
                // The non-null assertion turns a null parse result into an exception, which the
                // catch below turns into the defaults.
                gson.fromJson(configFile.readText(), CharacterConfig::class.java)!!
            } catch (e: Exception) {
                e.printStackTrace()
                defaultConfig
            }
        } else {
            try {
                configFile.parentFile.mkdirs()
                configFile.writeText(gson.toJson(defaultConfig))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return defaultConfig
        }
    }

    private fun setMoveControl(mob: Mob, moveControl: MoveControl) {
        // Each listed field name is tried in order, and the first one that exists is written. Only
        // a missing field moves on to the next name. Any other reflection error propagates. If no
        // name matches, the method throws.
        val names = arrayOf("moveControl", "f_21342_", "field_70768_g")
        for (name in names) {
            try {
                val field = Mob::class.java.getDeclaredField(name)
                field.isAccessible = true
                field.set(mob, moveControl)
                return
            } catch (e: NoSuchFieldException) {
                // try the next mapping name
            }
        }
        throw RuntimeException("Failed to set moveControl on Mob using reflection!")
    }

    /**
     * Puts the knife into the first empty slot of "hands", then of "head". Returns false when
     * there is no Curios handler, no empty slot, or an exception is thrown.
     */
    private fun equipKnifeToCurios(player: Player, knifeStack: ItemStack): Boolean {
        try {
            val handlerOpt = CuriosApi.getCuriosHelper().getCuriosHandler(player)
            val handler = handlerOpt.resolve().orElse(null)
            if (handler != null) {
                val curioTypes = listOf("hands", "head")
                for (slotType in curioTypes) {
                    val curio: ICurioStacksHandler? = handler.curios[slotType]
                    if (curio != null) {
                        val stacks: IDynamicStackHandler = curio.stacks
                        for (i in 0 until stacks.slots) {
                            if (stacks.getStackInSlot(i).m_41619_()) {
                                stacks.setStackInSlot(i, knifeStack)
                                return true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Undoes a possession. Does nothing when possessedEntityId is -1. Every backup tag is read
     * before the clear-out near the end, so any new step that needs a backup must run above it.
     */
    fun releasePossession(player: Player) {
        val data = player.getNexusData()
        val possessedId = data.possessedEntityId
        if (possessedId == -1) return

        // The entity the player rides comes first. If there is none, the stored id is looked up in
        // the player's level. The result may be null, in which case only the player side is
        // restored.
        val vehicle = player.m_20202_() ?: player.m_9236_().m_6815_(possessedId)

        // Items taken from the host player's inventory, given back after the restore
        val collectedItems = mutableListOf<ItemStack>()

        // Read backup items before removal
        val mobOriginalMain = ItemStack.m_41712_(data.mobOriginalMainHand)
        val mobOriginalOff = ItemStack.m_41712_(data.mobOriginalOffHand)
        val mobOriginalHead = ItemStack.m_41712_(data.mobOriginalHead)
        val mobOriginalChest = ItemStack.m_41712_(data.mobOriginalChest)
        val mobOriginalLegs = ItemStack.m_41712_(data.mobOriginalLegs)
        val mobOriginalFeet = ItemStack.m_41712_(data.mobOriginalFeet)

        if (vehicle is Mob) {
            // Remove step height bonus
            vehicle.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get())?.m_22100_(0.0)

            // Restore mob move control and gravity
            val currentMove = vehicle.m_21566_()
            // The original control is put back only when the current one is a
            // PossessionMoveControl. Otherwise the mob keeps whatever it has.
            if (currentMove is PossessionMoveControl) {
                setMoveControl(vehicle, currentMove.original)
            }
            if (vehicle is Phantom) {
                vehicle.m_20242_(false)
            }

            // Extract items from player inventory
            val toMain = extractItem(player, mobOriginalMain)
            val toOff = extractItem(player, mobOriginalOff)
            val toHead = extractItem(player, mobOriginalHead)
            val toChest = extractItem(player, mobOriginalChest)
            val toLegs = extractItem(player, mobOriginalLegs)
            val toFeet = extractItem(player, mobOriginalFeet)

            vehicle.m_21008_(InteractionHand.MAIN_HAND, toMain)
            vehicle.m_21008_(InteractionHand.OFF_HAND, toOff)
            vehicle.m_8061_(EquipmentSlot.HEAD, toHead)
            vehicle.m_8061_(EquipmentSlot.CHEST, toChest)
            vehicle.m_8061_(EquipmentSlot.LEGS, toLegs)
            vehicle.m_8061_(EquipmentSlot.FEET, toFeet)

            if (vehicle is AbstractSkeleton) {
                // Takes up to 8 arrows across as many stacks as needed, in slot order. With stacks
                // of 5 and 10, the first slot is emptied (3 still owed) and the second drops to 7.
                // With fewer than 8 arrows in total, all of them are taken.
                var arrowsToDeduct = 8
                for (i in 0 until player.m_150109_().m_6643_()) {
                    if (arrowsToDeduct <= 0) break
                    val stack = player.m_150109_().m_8020_(i)
                    if (!stack.m_41619_() && ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "arrow") {
                        if (stack.m_41613_() > arrowsToDeduct) {
                            stack.m_41774_(arrowsToDeduct)
                            arrowsToDeduct = 0
                        } else {
                            arrowsToDeduct -= stack.m_41613_()
                            player.m_150109_().m_6836_(i, ItemStack.f_41583_)
                        }
                    }
                }
            }
        } else if (vehicle is Player) {
            // Restore target player's inventory
            val targetInvTag = data.possessedInventory.m_128469_("targetPlayerInventory")
            // The target player's inventory is replaced only when the saved tag holds
            // "targetItems". Otherwise it is left untouched.
            if (targetInvTag.m_128441_("targetItems")) {
                vehicle.m_150109_().m_6211_()
                val targetInvList = targetInvTag.m_128437_("targetItems", 10)
                vehicle.m_150109_().m_36035_(targetInvList)
            }
        }

        // Collect copies of the host player's items
        for (i in 0 until player.m_150109_().m_6643_()) {
            val stack = player.m_150109_().m_8020_(i)
            if (!stack.m_41619_()) {
                val id = ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_()
                if (id != "creeper_fuse" && id != "enderman_teleport") {
                    collectedItems.add(stack.m_41777_())
                }
            }
        }
        player.m_8127_()
        player.m_21195_(MobEffects.f_19609_)

        // Reset possession state
        data.possessedEntityId = -1

        // Restore player inventory
        player.m_150109_().m_6211_()
        // The full "items" list is preferred. The six per-slot tags are used only when the list
        // was never saved.
        if (data.possessedInventory.m_128441_("items")) {
            val listTag = data.possessedInventory.m_128437_("items", 10)
            player.m_150109_().m_36035_(listTag)
        } else {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.m_41712_(data.possessedMainHand))
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.m_41712_(data.possessedOffHand))
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.m_41712_(data.possessedHead))
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.m_41712_(data.possessedChest))
            player.m_8061_(EquipmentSlot.LEGS, ItemStack.m_41712_(data.possessedLegs))
            player.m_8061_(EquipmentSlot.FEET, ItemStack.m_41712_(data.possessedFeet))
        }

        // Move an equipped red knife from Curios back to the player
        var knifeRestored = false
        try {
            val optional = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "red_knife"
            }, player)

            // The triplet's left value is the slot type, its middle is the slot index and its
            // right is the stack. The slot is emptied before the stack is handed out, so the knife
            // exists in one place only.
            optional.ifPresent { triplet ->
                val knifeStack = triplet.right

                // Unequip original from original slot
                val curiosHandler = CuriosApi.getCuriosHelper().getCuriosHandler(player)
                curiosHandler.ifPresent { handler ->
                    val stacksHandler = handler.curios[triplet.left]
                    if (stacksHandler != null) {
                        stacksHandler.stacks.setStackInSlot(triplet.middle, ItemStack.f_41583_)
                    }
                }
                // Re-add the knife to the player's inventory
                if (!knifeStack.m_41619_()) {
                    // Hand-out order: empty main hand first, then the inventory, and when the
                    // inventory refuses the stack it is dropped at the player.
                    if (player.m_21205_().m_41619_()) {
                        player.m_21008_(InteractionHand.MAIN_HAND, knifeStack)
                    } else if (!player.m_150109_().m_36054_(knifeStack)) {
                        player.m_36176_(knifeStack, false)
                    }
                    knifeRestored = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A saved knife is used only when its tag has an "id". The tag is cleared afterwards, so
        // the fallback runs once.
        if (!knifeRestored && data.possessedKnifeStack.m_128441_("id")) {
            val knifeStack = ItemStack.m_41712_(data.possessedKnifeStack)
            if (!knifeStack.m_41619_()) {
                if (player.m_21205_().m_41619_()) {
                    player.m_21008_(InteractionHand.MAIN_HAND, knifeStack)
                } else if (!player.m_150109_().m_36054_(knifeStack)) {
                    player.m_36176_(knifeStack, false)
                }
            }
            data.possessedKnifeStack = CompoundTag() // clear
        }

        // Return all items collected from the host inventory back to the player's inventory (excluding the Red Knife which is restored separately)
        for (stack in collectedItems) {
            val id = ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_()
            // The knife is skipped here because it was already restored above from Curios or from
            // the saved tag.
            if (id == "red_knife") continue
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false)
            }
        }

        // Clear backup tags
        data.possessedMainHand = CompoundTag()
        data.possessedOffHand = CompoundTag()
        data.possessedHead = CompoundTag()
        data.possessedChest = CompoundTag()
        data.possessedLegs = CompoundTag()
        data.possessedFeet = CompoundTag()
        data.possessedInventory = CompoundTag()
        data.mobOriginalMainHand = CompoundTag()
        data.mobOriginalOffHand = CompoundTag()
        data.mobOriginalHead = CompoundTag()
        data.mobOriginalChest = CompoundTag()
        data.mobOriginalLegs = CompoundTag()
        data.mobOriginalFeet = CompoundTag()

        // Remove max health modifier
        player.m_21051_(Attributes.f_22276_)?.m_22120_(POSSESSION_MAX_HEALTH_UUID)

        // 1200 ticks at 20 ticks per second is 60 seconds.
        data.possessCooldown = 1200 // 60 seconds
        AbilityHandler.playSound(player, "possess", volume = 1.0f, pitch = 0.6f)

        // The particle effect of ability 3 is reused. Nothing spawns when the character or the
        // ability is absent.
        val ability = CharacterRegistry.CHARACTERS["chara"]?.abilities?.find { it.id == 3 }
        ability?.particleEffect?.let { AbilityHandler.spawnAbilityParticles(player, it) }

        // Place the player just above the released entity
        if (vehicle != null) {
            // Placed 0.5 above the released entity's position.
            player.m_6021_(vehicle.m_20185_(), vehicle.m_20186_() + 0.5, vehicle.m_20189_())
        }

        player.m_213846_(Component.m_237113_("§eReleased possession."))
        if (player is ServerPlayer) NetworkHandler.sync(player)
    }

    /**
     * A block hit is found first and caps the entity search, so entities behind a wall are never
     * returned. The search box is the player's box stretched along the look by that distance and
     * grown by 1. Entity boxes are grown by 0.3 before the ray test. The nearest entity hit
     * strictly closer than the block wins. Otherwise the block result is returned, and when
     * nothing is hit that result still carries the ray's end point as its location.
     */
    fun raycastTarget(player: Player, range: Double): HitResult {
        val start = player.m_146892_()
        val look = player.m_20154_()
        val end = start.m_82549_(look.m_82490_(range))

        val clipCtx = ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
        val blockHit = player.m_9236_().m_45547_(clipCtx)
        val maxDist = if (blockHit.m_6662_() != HitResult.Type.MISS) start.m_82554_(blockHit.m_82450_()) else range

        val box = player.m_20191_().m_82369_(look.m_82490_(maxDist)).m_82400_(1.0)

        var closestEntity: LivingEntity? = null
        var closestDist = maxDist

        for (entity in player.m_9236_().m_6249_(player, box) { it is LivingEntity && it.m_6084_() }) {
            if (entity is LivingEntity) {
                val eBox = entity.m_20191_().m_82400_(0.3)
                val opt = eBox.m_82371_(start, end)
                if (opt.isPresent) {
                    val dist = start.m_82554_(opt.get())
                    if (dist < closestDist) {
                        closestDist = dist
                        closestEntity = entity
                    }
                }
            }
        }

        return if (closestEntity != null) EntityHitResult(closestEntity) else blockHit
    }

    fun triggerVoxAbility(player: Player, index: Int) {
        val data = player.getNexusData()
        // An active screen glitch blocks every Vox ability, including the demon set and the soul
        // menu.
        if (data.screenGlitchTicks > 0) {
            player.m_213846_(Component.m_237113_("§cYour powers are disabled by Alastor's glitch!"))
            return
        }

        if (data.isDemonForm) {
            triggerDemonVoxAbility(player, index)
            return
        }

        when (index) {
            0 -> { // Wire Summon
                val cd = data.voxCooldown1
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§cWire Summon on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.voxElectricBar < 10f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 10% Electric Bar."))
                    return
                }

                val level = player.m_9236_()
                if (!level.f_46443_ && level is ServerLevel) {
                    val hit = raycastTarget(player, 15.0)
                    val endPos = hit.m_82450_()
                    val look = player.m_20154_()
                    val rawRight = look.m_82537_(Vec3(0.0, 1.0, 0.0))
                    // Looking straight up or down makes the cross product vanish, so a fixed axis
                    // is used instead.
                    val right = if (rawRight.m_82556_() > 1.0E-6) rawRight.m_82541_() else Vec3(1.0, 0.0, 0.0)
                    val back = player.m_20182_().m_82546_(look.m_82490_(0.34))
                    // Seven cables: normalized runs from -1 for cable 0 to 1 for cable 6, so the
                    // roots spread 0.44 to either side. Heights cycle through 0.48, 0.79 and 1.10.
                    // The endpoints sit on a small ring stepped by 2π/7. Cable 3 is the centre one
                    // and is drawn stronger.
                    for (cable in 0 until 7) {
                        val normalized = (cable - 3).toDouble() / 3.0
                        val root = back.m_82549_(right.m_82490_(normalized * 0.44)).m_82520_(0.0, 0.48 + (cable % 3) * 0.31, 0.0)
                        val orbit = cable * Math.PI * 2.0 / 7.0
                        val endpoint = endPos
                            .m_82549_(right.m_82490_(kotlin.math.cos(orbit) * 0.24))
                            .m_82520_(0.0, kotlin.math.sin(orbit) * 0.22, 0.0)
                        VoxEffects.emit(level, 1, root, endpoint, if (cable == 3) 1.18f else 0.76f)
                    }
                    VoxEffects.arc(level, back.m_82520_(0.0, 0.9, 0.0), endPos, 0.72f)
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 1.0f)

                    if (hit is EntityHitResult && hit.m_82443_() is LivingEntity) {
                        val target = hit.m_82443_() as LivingEntity
                        target.m_6469_(player.m_269291_().m_269075_(player), 10.0f)
                        val toPlayer = player.m_20182_().m_82546_(target.m_20182_()).m_82541_()
                        val look = player.m_20154_()
                        // The thrown target is sent toward the player by 1.2 plus along the look
                        // by 0.8, with a fixed upward value of 0.75.
                        target.m_20256_(Vec3(toPlayer.f_82479_ * 1.2 + look.f_82479_ * 0.8, 0.75, toPlayer.f_82481_ * 1.2 + look.f_82481_ * 0.8))
                        target.f_19864_ = true
                        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 0.8f, 1.2f)
                        VoxEffects.impact(level, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0), 1.15f)
                        player.m_213846_(Component.m_237113_("§aWire grabbed and threw ${target.m_5446_().string}"))
                    } else {
                        player.m_213846_(Component.m_237113_("§cWire Summon missed!"))
                    }
                    // The bar cost and cooldown are applied whether the wire hits or misses, once
                    // the server branch runs.
                    data.voxElectricBar -= 10f
                    data.voxCooldown1 = 1200
                }
            }
            1 -> { // Electric Mobility
                val cd = data.voxCooldown2
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§cElectric Mobility on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.voxElectricBar < 20f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 20% Electric Bar."))
                    return
                }

                val level = player.m_9236_()
                val reach = 7.0
                val start = player.m_146892_()
                val look = player.m_20154_()
                val end = start.m_82549_(look.m_82490_(reach))
                val clipCtx = ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
                val hitResult = level.m_45547_(clipCtx)
                
                // Backed off 0.25 along the look so the destination is just in front of any block
                // face the 7-block ray hit. The departure point is read before the move.
                val targetPos = hitResult.m_82450_().m_82546_(look.m_82490_(0.25))
                val departure = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0)
                player.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_)
                player.m_183634_()
                
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 0.8f, 1.4f)
                if (level is ServerLevel) {
                    val arrival = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0)
                    VoxEffects.emit(level, 3, departure, arrival, 1.0f)
                    VoxEffects.impact(level, arrival, 0.65f)
                }
                
                data.voxElectricBar -= 20f
                // 40 ticks is 2 seconds.
                data.voxCooldown2 = 40
            }
            2 -> { // Hypno Eye
                val cd = data.voxCooldown3
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§cHypno Eye on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.voxElectricBar < 30f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 30% Electric Bar."))
                    return
                }

                val level = player.m_9236_()
                if (!level.f_46443_ && level is ServerLevel) {
                    val range = 15.0
                    val box = player.m_20191_().m_82400_(range)
                    val entities = level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() }
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.0f, 1.2f)

                    val signalCore = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.35))
                    val vec = signalCore.m_82549_(player.m_20154_().m_82490_(4.0))
                    VoxEffects.emit(level, 7, signalCore, vec, 1.4f)
                    
                    // Players get the hypno timer, which is synced to their client, and a 200-tick
                    // effect. Mobs get two 1200-tick effects (60 seconds), lose their current
                    // target and path, and monsters are also tagged "vox_ally".
                    for (entity in entities) {
                        if (entity is ServerPlayer) {
                            val targetData = entity.getNexusData()
                            targetData.voxHypnoTicks = 200 // 10s
                            entity.m_7292_(MobEffectInstance(MobEffects.f_19610_, 200, 0, false, false, true))
                            NetworkHandler.sync(entity)
                            entity.m_213846_(Component.m_237113_("§b⚠️ HYPNOTIZED BY VOX! ⚠️"))
                        } else if (entity is Mob) {
                            entity.m_7292_(MobEffectInstance(MobEffects.f_19610_, 1200, 0, false, false, true))
                            entity.m_7292_(MobEffectInstance(MobEffects.f_19597_, 1200, 10, false, false, true))
                            entity.m_6710_(null)
                            entity.m_21573_().m_26573_()
                            if (entity is Monster) {
                                entity.m_20049_("vox_ally")
                            }
                        }
                    }
                    data.voxElectricBar -= 30f
                    data.voxCooldown3 = 2400
                }
            }
            3 -> { // Deal
                val cd = data.voxCooldown4
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§cDeal on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.voxElectricBar < 40f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 40% Electric Bar."))
                    return
                }

                val level = player.m_9236_()
                if (!level.f_46443_) {
                    val reach = 10.0
                    val start = player.m_146892_()
                    val look = player.m_20154_()
                    val end = start.m_82549_(look.m_82490_(reach))
                    var targetPlayer: ServerPlayer? = null
                    
                    val box = player.m_20191_().m_82400_(reach)
                    val list = level.m_6249_(player, box) { it is ServerPlayer && it.m_6084_() }
                    // The first player in list order whose box, grown by 0.5, the 10-block ray
                    // crosses is chosen, not necessarily the nearest one.
                    for (p in list) {
                        if (p !is ServerPlayer) continue
                        val pBox = p.m_20191_().m_82400_(0.5)
                        val opt = pBox.m_82371_(start, end)
                        if (opt.isPresent) {
                            targetPlayer = p
                            break
                        }
                    }

                    if (targetPlayer != null) {
                        val targetData = targetPlayer.getNexusData()
                        // Only a player with no Vox owner and no soul owner can receive an offer.
                        // Electricity and cooldown are spent only when the offer is sent.
                        if (targetData.voxOwner.isEmpty() && targetData.soulOwner.isEmpty()) {
                            val s = player.m_20148_().toString()
                            targetData.voxDealRequestFrom = s
                            NetworkHandler.sync(targetPlayer)
                            val offerSource = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.25))
                            val offerTarget = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.72, 0.0)
                            VoxEffects.emit(level as ServerLevel, 2, offerSource, offerTarget, 0.92f)
                            VoxEffects.emit(level, 1, offerSource, offerTarget, 0.54f)
                            targetPlayer.m_213846_(Component.m_237113_("§b⚠️ Vox (${player.m_36316_().name}) is offering you a deal! §ePress [E] to Accept or [N] to Refuse. §bSelling your soul binds you until Vox dies!"))
                            player.m_213846_(Component.m_237113_("§aDeal request sent to ${targetPlayer.m_36316_().name}."))
                            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 0.7f, 1.2f)
                            data.voxElectricBar -= 40f
                            data.voxCooldown4 = 200
                            return
                        } else {
                            player.m_213846_(Component.m_237113_("§c${targetPlayer.m_36316_().name} has already sold their soul!"))
                            return
                        }
                    } else {
                        player.m_213846_(Component.m_237113_("§cNo player targeted in range! Look directly at a player within 10 blocks."))
                        return
                    }
                }
            }
            // No cooldown is checked here. Use is limited by the 50-point cost alone, which is
            // spent whether or not an entity is struck.
            4 -> { // Chain lightning
                if (data.voxElectricBar < 50f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 50% Electric Bar."))
                    return
                }
                val level = player.m_9236_()
                if (!level.f_46443_ && level is ServerLevel) {
                    val hit = raycastTarget(player, 20.0)
                    val endPos = hit.m_82450_()
                    val startPos = player.m_20182_().m_82520_(0.0, 1.2, 0.0)
                    
                    VoxEffects.emit(level, 5, startPos, endPos, 1.15f)
                    VoxEffects.arc(level, startPos, endPos, 1.08f)
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.2f, 1.6f)
                    
                    if (hit is EntityHitResult && hit.m_82443_() is LivingEntity) {
                        var currentTarget = hit.m_82443_() as LivingEntity
                        // UUIDs already struck are kept in a set, so no entity is hit twice in one
                        // chain.
                        val hitList = mutableSetOf<UUID>(currentTarget.m_20148_())
                        
                        val maxChains = 5
                        var chainsDone = 0
                        
                        // The same tag string is set on the player right before each damage call
                        // and taken off right after, so it is present only during that call.
                        player.m_20049_("vox_electric_blast")
                        currentTarget.m_6469_(player.m_269291_().m_269075_(player), 10.0f)
                        player.m_20137_("vox_electric_blast")
                        VoxEffects.impact(level, currentTarget.m_20182_().m_82520_(0.0, currentTarget.m_20206_() * 0.55, 0.0), 1.0f)
                        level.m_6263_(null, currentTarget.m_20185_(), currentTarget.m_20186_(), currentTarget.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.0f)

                        // With maxChains = 5 the first hit plus up to 4 jumps give at most 5 hits.
                        // The chain stops early when no fresh living entity is within 10 blocks of
                        // the current target's box.
                        while (chainsDone < maxChains - 1) {
                            val box = currentTarget.m_20191_().m_82400_(10.0)
                            val nextTargets = level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() && !hitList.contains(it.m_20148_()) }
                            
                            if (nextTargets.isEmpty()) break
                            
                            // The candidate with the least m_20280_ to the current target is
                            // chosen.
                            val nextTarget = nextTargets.minByOrNull { it.m_20280_(currentTarget) } as? LivingEntity ?: break
                            hitList.add(nextTarget.m_20148_())
                            
                            val startP = currentTarget.m_20182_().m_82520_(0.0, 1.0, 0.0)
                            val endP = nextTarget.m_20182_().m_82520_(0.0, 1.0, 0.0)
                            VoxEffects.arc(level, startP, endP, 0.94f)
                            
                            player.m_20049_("vox_electric_blast")
                            nextTarget.m_6469_(player.m_269291_().m_269075_(player), 10.0f)
                            player.m_20137_("vox_electric_blast")
                            VoxEffects.impact(level, endP, 0.78f)
                            level.m_6263_(null, nextTarget.m_20185_(), nextTarget.m_20186_(), nextTarget.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.2f)
                            
                            currentTarget = nextTarget
                            chainsDone++
                        }
                    }
                    data.voxElectricBar -= 50f
                }
            }
            5 -> { // Vox's Soul
                showVoxSoulMenu(player)
            }
        }
    }

    private fun showVoxSoulMenu(player: Player) {
        val data = player.getNexusData()
        // voxDealPartners is a comma-separated UUID list. Empty pieces are dropped, so an empty
        // string or a trailing comma yields no entry. A malformed piece makes UUID.fromString
        // throw.
        val partners = data.voxDealPartners.split(",").filter { it.isNotEmpty() }
        if (partners.isEmpty()) {
            player.m_213846_(Component.m_237113_("§cNo deal partners registered!"))
            return
        }

        player.m_213846_(Component.m_237113_("§b=================================="))
        player.m_213846_(Component.m_237113_("§bSelect a soul to summon to you:"))
        // When there is no server, the header lines are already sent and the list is skipped.
        val server = player.m_20194_() ?: return
        for (uuidStr in partners) {
            val targetUUID = UUID.fromString(uuidStr)
            val targetPlayer = server.m_6846_().m_11259_(targetUUID)
            val name = targetPlayer?.m_36316_()?.name ?: "Offline Player (${uuidStr.take(6)})"
            if (targetPlayer != null) {
                val message = Component.m_237113_("  §e* §b$name §a[Click to Summon]")
                // Clicking runs "/summon_vox_soul <uuid>" for that partner. Offline partners are
                // shown by the first 6 characters of their UUID and are not clickable.
                val style: Style = message.m_7383_().m_131142_(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/summon_vox_soul $uuidStr"))
                    .m_131144_(HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Summon $name to your position")))
                message.m_6270_(style)
                player.m_213846_(message)
            } else {
                player.m_213846_(Component.m_237113_("  §8* §7$name (Offline)"))
            }
        }
        player.m_213846_(Component.m_237113_("§b=================================="))
    }

    fun triggerDemonVoxAbility(player: Player, index: Int) {
        val data = player.getNexusData()
        val level = player.m_9236_()
        when (index) {
            0 -> { // High-Voltage Grid
                val cd = data.voxCooldown1
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§cHigh-Voltage Grid on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.voxElectricBar < 20f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 20 Electric Bar."))
                    return
                }
                val look = player.m_20154_()
                val range = 15.0
                val box = player.m_20191_().m_82400_(range)
                @Suppress("UNCHECKED_CAST")
                val targets = level.m_6249_(player, box) {
                    it is LivingEntity && it.m_6084_() && it.m_20182_().m_82554_(player.m_20182_()) <= range &&
                        it.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82526_(look) > 0.86
                } as List<LivingEntity>
                val serverLevel = level as? ServerLevel
                if (serverLevel != null) {
                    // The grid origin is the first block straight below, searched from 1 above the
                    // feet down to the level's minimum height, raised by 0.035. Without a block
                    // hit it falls back to the player's feet.
                    val groundHit = serverLevel.m_45547_(ClipContext(
                        player.m_20182_().m_82520_(0.0, 1.0, 0.0),
                        Vec3(player.m_20185_(), serverLevel.m_141937_().toDouble(), player.m_20189_()),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player
                    ))
                    val gridOrigin = if (groundHit.m_6662_() == HitResult.Type.BLOCK) {
                        groundHit.m_82450_().m_82520_(0.0, 0.035, 0.0)
                    } else {
                        player.m_20182_().m_82520_(0.0, 0.035, 0.0)
                    }
                    val horizontalLook = Vec3(look.f_82479_, 0.0, look.f_82481_)
                    // The facing ignores pitch. Looking straight down leaves no horizontal part,
                    // so the facing is rebuilt from the yaw alone.
                    val gridFacing = if (horizontalLook.m_82556_() > 1.0E-6) horizontalLook.m_82541_() else Vec3.m_82498_(0f, player.m_146908_())
                    val vec = gridOrigin.m_82549_(gridFacing.m_82490_(range))
                    VoxEffects.emit(serverLevel, 4, gridOrigin, vec, 1.65f)
                    // Only the first 10 targets get an arc drawn, but every target in the list is
                    // affected below.
                    targets.asSequence().take(10).forEach { target ->
                        val from = gridOrigin.m_82549_(gridFacing.m_82490_(1.0)).m_82520_(0.0, 0.08, 0.0)
                        val to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.45, 0.0)
                        VoxEffects.arc(serverLevel, from, to, 0.62f)
                    }
                }
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.5f)
                if (targets.isNotEmpty()) {
                    targets.forEach { target ->
                        target.m_20049_("nexuspowers_trapped_grid")
                        target.m_7292_(MobEffectInstance(MobEffects.f_19597_, 160, 9, false, true, true))
                        target.m_7292_(MobEffectInstance(MobEffects.f_19613_, 160, 2, false, true, true))
                        target.m_6469_(player.m_269291_().m_269075_(player), 6.0f)
                    }
                } else {
                    player.m_213846_(Component.m_237113_("§cHigh-Voltage Grid missed!"))
                }
                data.voxElectricBar -= 20f
                // 400 ticks is 20 seconds.
                data.voxCooldown1 = 400
            }
            1 -> { // Lightning teleport
                if (data.voxElectricBar < 10f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 10 Electric Bar."))
                    return
                }
                val hit = raycastTarget(player, 40.0)
                val dest = hit.m_82450_()
                val departure = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0)
                
                // Summon a custom Vox lightning bolt
                val bolt = EntityType.f_20465_.m_20615_(level)
                // When the entity cannot be created, the teleport and block breaking still happen.
                if (bolt != null) {
                    bolt.m_20219_(dest)
                    bolt.m_6593_(Component.m_237113_("nexuspowers.vox_custom_bolt"))
                    bolt.m_20340_(false)
                    level.m_7967_(bolt)
                }
                
                player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_)
                player.m_183634_()
                if (level is ServerLevel) {
                    val arrival = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0)
                    VoxEffects.emit(level, 3, departure, arrival, 2.0f)
                    VoxEffects.arc(level, arrival.m_82520_(0.0, 17.0, 0.0), arrival, 2.25f)
                    VoxEffects.impact(level, arrival, 1.55f)
                }
                
                // Break the listed blocks around the destination
                val dPos = BlockPos(dest.f_82479_.toInt(), dest.f_82480_.toInt(), dest.f_82481_.toInt())
                for (x in -3..3) {
                    for (y in -3..3) {
                        for (z in -3..3) {
                            val checkPos = dPos.m_7918_(x, y, z)
                            val state = level.m_8055_(checkPos)
                            if (state.m_60734_() == Blocks.f_50330_ ||
                                state.m_60734_() == Blocks.f_50088_ ||
                                state.m_60734_() == Blocks.f_50146_ ||
                                state.m_60734_() == Blocks.f_50328_ ||
                                state.m_60734_() == Blocks.f_50039_ ||
                                state.m_60734_() == Blocks.f_50032_ ||
                                state.m_60734_() == Blocks.f_50164_ ||
                                state.m_60734_() == Blocks.f_50124_ ||
                                state.m_60734_() == Blocks.f_50251_) {
                                // The second argument is true, so the broken blocks drop their
                                // items.
                                level.m_46961_(checkPos, true)
                            }
                        }
                    }
                }
                data.voxElectricBar -= 10f
            }
            2 -> { // Mass Brainwash
                val cd = data.voxCooldown3
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§cMass Brainwash on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.voxElectricBar < 40f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 40 Electric Bar."))
                    return
                }
                val serverLevel = level as? ServerLevel
                if (serverLevel != null) {
                    val box = player.m_20191_().m_82400_(50.0)
                    serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.5f, 0.5f)
                    val signalCore = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.5))
                    val vec = signalCore.m_82549_(player.m_20154_().m_82490_(12.0))
                    VoxEffects.emit(serverLevel, 7, signalCore, vec, 2.65f)
                    // The 50-block box is filtered only for life. Entities that are neither
                    // players nor mobs are passed over by the type checks below.
                    val targets = serverLevel.m_6249_(player, box) { it.m_6084_() }
                    for (target in targets) {
                        if (target is ServerPlayer) {
                            target.getNexusData().voxHypnoTicks = 300
                            target.m_213846_(Component.m_237113_("§b⚠️ BRAINWASHED BY VOX! LOOK AT HIM! ⚠️"))
                            NetworkHandler.sync(target)
                        } else if (target is Mob) {
                            target.m_20049_("vox_meat_shield")
                            target.m_6710_(null)
                            if (target is Monster) {
                                target.m_20049_("vox_ally")
                            }
                        }
                    }
                }
                data.voxElectricBar -= 40f
                // 900 ticks is 45 seconds.
                data.voxCooldown3 = 900
            }
            3 -> { // Network Monopoly
                val cd = data.voxCooldown4
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§cNetwork Monopoly on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.voxElectricBar < 50f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 50 Electric Bar."))
                    return
                }
                val partners = data.voxDealPartners.split(",").filter { it.isNotEmpty() }
                var targetPartner: ServerPlayer? = null
                // The first partner in list order who is online and alive is chosen.
                for (pUuid in partners) {
                    val p = player.m_20194_()?.m_6846_()?.m_11259_(UUID.fromString(pUuid))
                    if (p != null && p.m_6084_()) {
                        targetPartner = p
                        break
                    }
                }
                if (targetPartner != null) {
                    // The partner is placed 1.5 behind the player along the look and 0.5 up.
                    val sidePos = player.m_20182_().m_82549_(player.m_20154_().m_82490_(-1.5)).m_82520_(0.0, 0.5, 0.0)
                    // The level and position are read before the move and again after, so the link
                    // effects join the correct start and end even when the move changes level.
                    val partnerDepartureLevel = targetPartner.m_284548_()
                    val partnerDeparture = targetPartner.m_20182_().m_82520_(0.0, targetPartner.m_20206_() * 0.5, 0.0)
                    targetPartner.m_6021_(sidePos.f_82479_, sidePos.f_82480_, sidePos.f_82481_)
                    val partnerArrivalLevel = targetPartner.m_284548_()
                    targetPartner.m_213846_(Component.m_237113_("§c⚠️ Vox has linked your system: NETWORK MONOPOLY active! ⚠️"))
                    val pData = targetPartner.getNexusData()
                    // Both sides get a 400-tick (20-second) redirect timer, and the player stores
                    // the partner's UUID.
                    pData.voxRedirectTicks = 400
                    NetworkHandler.sync(targetPartner)
                    data.voxRedirectTargetUuid = targetPartner.m_20148_().toString()
                    data.voxRedirectTicks = 400
                    if (level is ServerLevel) {
                        val voxCore = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.62, 0.0)
                        val partnerCore = targetPartner.m_20182_().m_82520_(0.0, targetPartner.m_20206_() * 0.58, 0.0)
                        VoxEffects.emit(partnerArrivalLevel, 6, partnerCore, partnerCore, 0.94f)
                        NetworkHandler.sendVoxVfxLink(partnerDepartureLevel, partnerDeparture, partnerArrivalLevel, partnerCore, 3, 1.15f)
                        NetworkHandler.sendVoxVfxLink(level, voxCore, partnerArrivalLevel, partnerCore, 1, 1.35f)
                        NetworkHandler.sendVoxVfxLink(level, voxCore, partnerArrivalLevel, partnerCore, 2, 1.0f)
                    }
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.0f, 0.8f)
                    player.m_213846_(Component.m_237113_("§bNetwork Monopoly linked with ${targetPartner.m_36316_().name}!"))
                    data.voxElectricBar -= 50f
                    
                    val siphoned = DealBattery.transfer(player, targetPartner, "vox")
                    if (siphoned > 0) {
                        // toInt truncates the siphoned amount, e.g. 12.8 is shown as 12.
                        targetPartner.m_5661_(Component.m_237113_("§3Contract battery: -${siphoned.toInt()}% power"), true)
                        player.m_5661_(Component.m_237113_("§bNetwork siphon: +${siphoned.toInt()}% electricity"), true)
                    }
                    
                    data.voxCooldown4 = 1800
                } else {
                    player.m_213846_(Component.m_237113_("§cNo online contract partners found!"))
                }
            }
            // No cooldown is checked here. Each use costs 50 points from the bar.
            4 -> { // Beam
                if (data.voxElectricBar < 50f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 50 Electric Bar."))
                    return
                }
                val reach = 30.0
                val startPos = player.m_146892_()
                val look = player.m_20154_()
                val end = startPos.m_82549_(look.m_82490_(reach))
                
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.5f, 0.8f)
                val serverLevel = level as? ServerLevel
                if (serverLevel != null) {
                    VoxEffects.emit(serverLevel, 5, startPos, end, 2.5f)
                    VoxEffects.arc(serverLevel, startPos, end, 1.75f)
                    VoxEffects.impact(serverLevel, end, 1.5f)
                    // Convert blocks along the beam
                    val steps = (reach * 3).toInt()
                    for (s in 0..steps) {
                        val p = startPos.m_165921_(end, s.toDouble() / steps)
                        val bPos = BlockPos(p.f_82479_.toInt(), p.f_82480_.toInt(), p.f_82481_.toInt())
                        val state = serverLevel.m_8055_(bPos)
                        if (state.m_60734_() == Blocks.f_50069_) {
                            // Flag 3 is the usual block update plus client notification.
                            serverLevel.m_7731_(bPos, Blocks.f_50450_.m_49966_(), 3)
                        } else if (state.m_60734_() == Blocks.f_49992_) {
                            serverLevel.m_7731_(bPos, Blocks.f_50058_.m_49966_(), 3)
                        }
                    }
                }
                
                val laserBox = player.m_20191_().m_82400_(reach)
                val entities = level.m_6249_(player, laserBox) { it is LivingEntity && it.m_6084_() }
                for (entity in entities) {
                    if (entity is LivingEntity) {
                        // Squared distance from the beam origin to the bounding box
                        val d = entity.m_20191_().m_272282_(startPos)
                        // Damage applies only when that squared distance is under 16, that is
                        // within 4 blocks of the beam origin, even though the search box reaches
                        // 30.
                        if (d < 16.0) {
                            entity.m_6469_(player.m_269291_().m_269548_(), 12f)
                            entity.m_7292_(MobEffectInstance(MobEffects.f_19619_, 300, 0, false, false, true))
                        }
                    }
                }
                
                data.voxElectricBar -= 50f
            }
            5 -> { // Vox's Soul (Menu)
                showVoxSoulMenu(player)
            }
        }
    }

    /**
     * Takes the backup's items back out of the player's inventory so the released mob wears them
     * again and the player keeps no copy. The first stack that ItemStack.m_150942_ matches against
     * the backup is used. A larger stack is split, e.g. 10 held against a backup of 3 leaves 7 in
     * the slot and returns 3. A stack of the backup's size or smaller empties the slot and is
     * returned whole, so the result can hold fewer items than the backup. An empty backup returns
     * an empty stack. When nothing matches, a copy of the backup is returned, so the mob is still
     * re-equipped.
     */
    private fun extractItem(player: Player, original: ItemStack): ItemStack {
        if (original.m_41619_()) return ItemStack.f_41583_
        
        for (i in 0 until player.m_150109_().m_6643_()) {
            val stack = player.m_150109_().m_8020_(i)
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, original)) {
                val result = stack.m_41777_()
                if (stack.m_41613_() > original.m_41613_()) {
                    result.m_41764_(original.m_41613_())
                    stack.m_41774_(original.m_41613_())
                } else {
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_)
                }
                return result
            }
        }
        
        // Returns a copy so the mob is not given the same instance as the backup.
        return original.m_41777_()
    }
}
