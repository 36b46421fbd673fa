/*
 * Turns ability key presses into game effects for several playable characters, and lets one of
 * them possess mobs. The CharaCharacter object loads its ability list from a JSON config the first
 * time it is used. It registers one ability per entry with CharacterRegistry and attaches an
 * onTrigger body chosen by numeric id. startPossession and releasePossession back up and restore
 * inventories, mob equipment, movement control and attribute modifiers through the player's
 * getNexusData record. The top-level trigger functions each take a player and an ability index,
 * check lock counters, cooldown counters and a resource bar in that same record, apply the effect,
 * send visual effects through NetworkHandler and usually push the changed record with
 * NetworkHandler.sync. Cooldowns and timers are tick counts that this code sets and reads but
 * never counts down.
 */
package com.nexus.nexuspowers.registry

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.nexus.nexuspowers.dsl.Character
import com.nexus.nexuspowers.dsl.CharacterRegistry
import com.nexus.nexuspowers.event.PossessionMoveControl
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import java.nio.file.Path
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.network.chat.Style
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.BlockTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.AreaEffectCloud
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.control.MoveControl
import net.minecraft.world.entity.animal.Wolf
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.AbstractSkeleton
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.monster.Phantom
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.entity.projectile.LargeFireball
import net.minecraft.world.entity.projectile.SmallFireball
import net.minecraft.world.item.DyeColor
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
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

/**
 * Holds the Chara definition, the possession logic and the Vox handlers. Object properties
 * initialize in declaration order, so config is read before CHARA's builder uses it; moving CHARA
 * above config would make the builder see an uninitialized value.
 */
object CharaCharacter {

    /**
     * Read once, when the object is first touched. Failures while writing or parsing the file are
     * caught inside loadOrCreateConfig, which then returns the built-in defaults.
     */
    private val config = loadOrCreateConfig()

    /**
     * Registers under config.name and builds abilities in the order of the config list. The id
     * chooses the behavior in the when below. An entry whose id is not 1 to 5 still gets its name,
     * cooldown, charges and cost, but no onTrigger body.
     */
    val CHARA: Character = CharacterRegistry.register(config.name) {
        config.abilities.forEach { abConfig ->
            ability(abConfig.id) {
                // Copied from the config entry as they are, so editing the JSON changes these six
                // values for each ability without a code change.
                name = abConfig.name
                cooldownTicks = abConfig.cooldownTicks
                maxCharges = abConfig.maxCharges
                isPassive = abConfig.isPassive
                sound = abConfig.sound
                hateCost = abConfig.hateCost

                // The when has no else branch, so only ids 1 to 5 receive a trigger body.
                when (abConfig.id) {
                    1 -> { // Knife Slash
                        onTrigger { player ->
                            player.m_21011_(InteractionHand.MAIN_HAND, true)
                            val range = 4.0
                            val start = player.m_146892_()
                            val look = player.m_20154_()
                            val centerPos = start.m_82549_(look.m_82490_(range / 2.0))
                            // With range 4.0 the box spans centerPos ± 4 on x and z and ± 2 on y,
                            // an 8 by 4 by 8 block region centred range / 2.0 out along look; the
                            // dot test below narrows it to a cone.
                            val box = AABB(centerPos.f_82479_ - range, centerPos.f_82480_ - 2.0, centerPos.f_82481_ - range,
                                           centerPos.f_82479_ + range, centerPos.f_82480_ + 2.0, centerPos.f_82481_ + range)

                            val level = player.m_9236_()
                            // Only the visual effect needs a ServerLevel; the damage loop below
                            // runs without this check.
                            if (level is ServerLevel) {
                                val worldUp = Vec3(0.0, 1.0, 0.0)
                                val right = look.m_82537_(worldUp).m_82541_()
                                // The arc is built around a point 1.22 along look and 0.38 lower.
                                // Its start is offset 1.72 along right and 0.28 up, and its end is
                                // offset 1.72 the other way, 0.16 down and 0.34 further along
                                // look, so it ends 0.44 lower than it starts. emit gets kind 0 and
                                // scale 1.42f.
                                val slashCenter = player.m_146892_().m_82549_(look.m_82490_(1.22)).m_82520_(0.0, -0.38, 0.0)
                                val slashStart = slashCenter.m_82549_(right.m_82490_(1.72)).m_82549_(worldUp.m_82490_(0.28))
                                val slashEnd = slashCenter.m_82546_(right.m_82490_(1.72)).m_82546_(worldUp.m_82490_(0.16)).m_82549_(look.m_82490_(0.34))
                                CharaEffects.emit(level, 0, slashStart, slashEnd, 1.42f)
                            }

                            // Queries the level with the player, the box and a filter that admits
                            // only LivingEntity instances for which m_6084_ is true. The instance
                            // check inside the loop is then only there for the smart cast.
                            val targets = player.m_9236_().m_6249_(player, box) { it is LivingEntity && it.m_6084_() }
                            for (target in targets) {
                                if (target is LivingEntity) {
                                    // toTarget is taken from position to position. A value of dot
                                    // above 0.6 against look counts as inside the cone, and only
                                    // those targets are hit.
                                    val toTarget = target.m_20182_().m_82546_(player.m_20182_()).m_82541_()
                                    val dot = toTarget.m_82526_(look)
                                    if (dot > 0.6) { // Inside cone
                                        target.m_6469_(player.m_269291_().m_269075_(player), 6.0f)
                                        val kb = toTarget.m_82490_(1.2)
                                        // The push keeps toTarget's horizontal direction scaled by
                                        // 1.2, and its vertical part is replaced by a fixed 0.4.
                                        // Example: toTarget (0.8, 0.0, 0.6) gives the motion
                                        // (0.96, 0.4, 0.72).
                                        target.m_20256_(Vec3(kb.f_82479_, 0.4, kb.f_82481_))
                                    }
                                }
                            }
                            // Given to the caster on every trigger, whether or not anything was
                            // hit: f_19596_ for 40 ticks at amplifier 2.
                            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 40, 2, false, false, true))
                        }
                    }
                    2 -> { // Slowing Aura
                        onTrigger { player ->
                            val range = 6.0
                            // There is no angle test, so every living entity in the player's box
                            // grown by 6.0 gets f_19597_ for 120 ticks at amplifier 3, whichever
                            // way it stands from the player.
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
                            // Refuses while cooldown slot 2 of the data record is above zero,
                            // before any search is made. The seconds shown come from integer
                            // division, so 19 ticks left prints 0s.
                            val currentCd = data.getCooldown(2)
                            if (currentCd > 0) {
                                player.m_213846_(Component.m_237113_("§cHate Mark on cooldown: ${currentCd / 20}s"))
                                return@onTrigger
                            }

                            // Find target under crosshair
                            val range = 16.0
                            val start = player.m_146892_()
                            val look = player.m_20154_()
                            val end = start.m_82549_(look.m_82490_(range))
                            // Candidate region: the player's box stretched 16 blocks along look,
                            // then grown by 2.0 on every side, so entities just beside the line of
                            // sight are still examined.
                            val box = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(2.0)
                            var target: LivingEntity? = null
                            var minDist = range

                            // Keeps the nearest qualifying entity. If the look segment crosses its
                            // box grown by 0.5, the distance is taken to the crossing point. If
                            // not, it still qualifies when its aim point is under 16 away and its
                            // direction has a dot above 0.90 with look. Everything else gets
                            // Double.MAX_VALUE, which can never beat minDist because minDist
                            // starts at range.
                            for (entity in player.m_9236_().m_45933_(player, box)) {
                                if (entity is LivingEntity && entity.m_6084_() && entity != player) {
                                    val hit = entity.m_20191_().m_82400_(0.5).m_82371_(start, end)
                                    val dist = if (hit.isPresent) {
                                        start.m_82554_(hit.get())
                                    } else {
                                        // The aim point is the entity position raised by half of
                                        // m_20192_. Example: with m_20192_ at 1.62, the point sits
                                        // 0.81 above the position.
                                        val toEntity = entity.m_20182_().m_82520_(0.0, entity.m_20192_().toDouble() / 2, 0.0).m_82546_(start)
                                        val d = toEntity.m_82553_()
                                        if (d < range && toEntity.m_82541_().m_82526_(look) > 0.90) d else Double.MAX_VALUE
                                    }
                                    // Strict less-than keeps the entity found first when two are
                                    // exactly the same distance away.
                                    if (dist < minDist) {
                                        minDist = dist
                                        target = entity
                                    }
                                }
                            }

                            if (target != null) {
                                // The data record holds a single mark: the target's numeric id and
                                // 300 ticks. A new mark replaces any earlier one, and this handler
                                // itself does no damage.
                                data.hateMarkTargetId = target.m_19879_()
                                data.hateMarkTicks = 300 // 15 seconds
                                val level = player.m_9236_()
                                if (level is ServerLevel) {
                                    CharaEffects.emit(level, 2, player.m_20182_().m_82520_(0.0, 1.0, 0.0), target.m_20182_(), 1.08f)
                                }
                                player.m_213846_(Component.m_237113_("§c☠ Marked §4${target.m_5446_().string}§c for your hate. They will suffer."))
                                // Only a ServerPlayer is passed to NetworkHandler.sync, so the new
                                // mark fields are sent only when the trigger runs with a
                                // server-side player.
                                if (player is ServerPlayer) NetworkHandler.sync(player)
                            } else {
                                player.m_213846_(Component.m_237113_("§cNo valid target in sight!"))
                            }
                        }
                    }
                    4 -> { // Hate Aura
                        onTrigger { player ->
                            val data = player.getNexusData()
                            // Sets the aura timer to 200 ticks and emits effect kind 3 over a
                            // 3-block column; nothing else happens here, so the aura's effect
                            // depends on whatever reads auraTicks.
                            data.auraTicks = 200 // 10 seconds
                            val level = player.m_9236_()
                            if (level is ServerLevel) {
                                CharaEffects.emit(level, 3, player.m_20182_(), player.m_20182_().m_82520_(0.0, 3.0, 0.0), 1.16f)
                            }
                        }
                    }
                    5 -> { // Second Chance
                        // Only reports the passive's state; secondChanceCooldown is read here and
                        // never changed.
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
     * Fixed ids let releasePossession remove, by id alone, the modifiers that startPossession
     * added, without needing to keep the modifier objects.
     */
    val POSSESSION_SPEED_UUID: UUID = UUID.fromString("1a2b3c4d-5e6f-7a8b-9c0d-1e2f3a4b5c6d")
    val POSSESSION_MAX_HEALTH_UUID: UUID = UUID.fromString("2b3c4d5e-6f7a-8b9c-0d1e-2f3a4b5c6d7a")
    val POSSESSION_ATTACK_DAMAGE_UUID: UUID = UUID.fromString("3c4d5e6f-7a8b-9c0d-1e2f-3a4b5c6d7a8b")
    val POSSESSION_ARMOR_UUID: UUID = UUID.fromString("4d5e6f7a-8b9c-0d1e-2f3a-4b5c6d7a8b9c")

    /**
     * Reads nexuspowers_abilities.json from the Forge config directory, or writes the defaults
     * there when it is absent. If the file exists but lacks the text hateCost, it is overwritten
     * with the defaults and the defaults are returned, so any other edits in it are lost. If the
     * text is present, the file is parsed with Gson. A parse error or a null result, turned into
     * an exception by !!, falls back to the defaults and leaves the file untouched.
     */
    private fun loadOrCreateConfig(): CharacterConfig {
        val configDir: Path = FMLPaths.CONFIGDIR.get()
        val configFile = configDir.resolve("nexuspowers_abilities.json").toFile()
        val gson: Gson = GsonBuilder().setPrettyPrinting().create()

        // Used both as the file content written to disk and as the fallback in memory. Ids 1 to 5
        // line up with the when branches in CHARA's builder.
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
            // A plain substring test, so hateCost appearing anywhere in the text, even inside a
            // value, counts as the field being present.
            if (!content.contains("hateCost")) {
                try {
                    configFile.writeText(gson.toJson(defaultConfig))
                } catch (e: Exception) {
                    // A failed write is only printed; the defaults are still used for this run and
                    // the next start tries again.
                    e.printStackTrace()
                }
                return defaultConfig
            }
            return try {
                // The file is read again here instead of reusing content, so both reads must
                // succeed; an I/O error on the second read is caught like a parse error.
                gson.fromJson(configFile.readText(), CharacterConfig::class.java)!!
            } catch (e: Exception) {
                e.printStackTrace()
                defaultConfig
            }
        } else {
            try {
                // mkdirs creates any missing parent directories before the first write; a failure
                // lands in the catch below.
                configFile.parentFile.mkdirs()
                configFile.writeText(gson.toJson(defaultConfig))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return defaultConfig
        }
    }

    /**
     * Swaps a Mob's move-control field by reflection. It tries each of the three field names in
     * turn, assigns through the first one that exists on Mob, and returns. Only
     * NoSuchFieldException moves on to the next name; any other reflection error propagates to the
     * caller. When no name matches, it throws RuntimeException, so both possession methods stop at
     * that point.
     */
    private fun setMoveControl(mob: Mob, moveControl: MoveControl) {
        val names = arrayOf("moveControl", "f_21342_", "field_70768_g")
        for (name in names) {
            try {
                // getDeclaredField searches only the fields declared on the Mob class itself, not
                // inherited ones, so the field must be declared there under one of the names.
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
     * Puts the knife into the first empty Curios slot, checking the hands type before head and
     * slots in index order, and returns true only then. It returns false when there is no handler,
     * neither slot type exists, every slot is occupied, or an exception occurs; the caller then
     * keeps its own copy. LinkageError is swallowed silently, which covers the Curios classes
     * being absent at runtime; other exceptions are printed.
     */
    private fun equipKnifeToCurios(player: Player, knifeStack: ItemStack): Boolean {
        try {
            val handlerOpt = CuriosApi.getCuriosHelper().getCuriosHandler(player)
            // resolve() gives an Optional, and orElse(null) turns a missing handler into the null
            // check below instead of an exception.
            val handler = handlerOpt.resolve().orElse(null)
            if (handler != null) {
                val curioTypes = listOf("hands", "head")
                for (slotType in curioTypes) {
                    val curio: ICurioStacksHandler? = handler.curios[slotType]
                    if (curio != null) {
                        val stacks: IDynamicStackHandler = curio.stacks
                        for (i in 0 until stacks.slots) {
                            // Only a slot whose stack reports m_41619_ is filled, so an occupied
                            // slot is never overwritten.
                            if (stacks.getStackInSlot(i).m_41619_()) {
                                stacks.setStackInSlot(i, knifeStack)
                                return true
                            }
                        }
                    }
                }
            }
        } catch (e: LinkageError) {
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Starts a possession of a mob; releasePossession is its inverse. The knife goes to Curios
     * (or is kept as possessedKnifeStack), the inventory is backed up as "items" and emptied, and
     * the mob's six equipment slots are backed up and handed to the possessor.
     */
    fun startPossession(player: Player, mob: Mob) {
        val data = player.getNexusData()
        // Hands are tried in InteractionHand order, main hand first. The knife is matched by
        // registry path alone, so an item named red_knife in any namespace counts. The break stops
        // after the first knife found.
        for (hand in InteractionHand.values()) {
            val knife = player.m_21120_(hand)
            if (ForgeRegistries.ITEMS.getKey(knife.m_41720_())?.m_135815_() == "red_knife") {
                player.m_21008_(hand, ItemStack.f_41583_)
                // The hand is cleared first. When Curios accepts the knife nothing more is stored;
                // otherwise its saved tag goes to possessedKnifeStack for releasePossession to
                // bring back.
                if (!equipKnifeToCurios(player, knife)) data.possessedKnifeStack = knife.m_41739_(CompoundTag())
                break
            }
        }
        data.possessedInventory = CompoundTag().apply { m_128365_("items", player.m_150109_().m_36026_(ListTag())) }
        // The backup and the clearing happen before the equipment swap below. In the other order,
        // the mob's gear given to the player would be saved as the player's own items and then
        // wiped.
        player.m_150109_().m_6211_()

        // These six tags record the mob's original gear. releasePossession uses them to find and
        // pull the matching items back out of the player's inventory through extractItem.
        data.mobOriginalMainHand = mob.m_21205_().m_41739_(CompoundTag())
        data.mobOriginalOffHand = mob.m_21206_().m_41739_(CompoundTag())
        data.mobOriginalHead = mob.m_6844_(EquipmentSlot.HEAD).m_41739_(CompoundTag())
        data.mobOriginalChest = mob.m_6844_(EquipmentSlot.CHEST).m_41739_(CompoundTag())
        data.mobOriginalLegs = mob.m_6844_(EquipmentSlot.LEGS).m_41739_(CompoundTag())
        data.mobOriginalFeet = mob.m_6844_(EquipmentSlot.FEET).m_41739_(CompoundTag())
        // For each EquipmentSlot value, the mob's stack is placed in the player's matching slot
        // and the mob's slot is set to the empty stack, so during possession the gear sits only on
        // the player.
        for (slot in EquipmentSlot.values()) {
            player.m_8061_(slot, mob.m_6844_(slot))
            mob.m_8061_(slot, ItemStack.f_41583_)
        }
        // releasePossession takes 8 arrows back from a skeleton's possessor.
        if (mob is AbstractSkeleton) player.m_150109_().m_36054_(ItemStack(Items.f_42412_, 8))

        // The mob's current controller from m_21566_ is wrapped in a PossessionMoveControl bound
        // to the player. releasePossession restores it through that wrapper's original property,
        // so this must not be replaced again while the possession lasts.
        setMoveControl(mob, PossessionMoveControl(mob, mob.m_21566_(), player))
        // Sets the base of the step-height attribute to 0.4. Release sets it to 0.0 rather than to
        // whatever it was before.
        mob.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get())?.m_22100_(0.4)
        // Phantoms get m_20242_(true) here; release calls it with false.
        if (mob is Phantom) mob.m_20242_(true)

        // The player's max health and speed follow the mob's, under the fixed ids release removes.
        val healthBonus = (mob.m_21233_() - player.m_21233_()).toDouble()
        // The modifier adds the difference between the mob's and the player's maximum values.
        // Example: mob 40, player 20 gives +20, so the player's maximum becomes 40; a 10-health
        // mob gives −10. The amount is fixed at this moment and is removed by
        // POSSESSION_MAX_HEALTH_UUID on release.
        player.m_21051_(Attributes.f_22276_)?.m_22125_(AttributeModifier(POSSESSION_MAX_HEALTH_UUID, "Possession Max Health", healthBonus, AttributeModifier.Operation.ADDITION))
        // Same for movement speed: the mob's attribute value minus the player's is added, so the
        // player's total matches the mob's at the time of the call.
        val speedBonus = mob.m_21133_(Attributes.f_22279_) - player.m_21133_(Attributes.f_22279_)
        player.m_21051_(Attributes.f_22279_)?.m_22125_(AttributeModifier(POSSESSION_SPEED_UUID, "Possession Speed", speedBonus, AttributeModifier.Operation.ADDITION))

        // Runs after the max-health modifier is added, so the mob's current health is set on the
        // player within the new maximum.
        player.m_21153_(mob.m_21223_())
        // possessedEntityId is the flag releasePossession checks; −1 means no possession.
        data.possessedEntityId = mob.m_19879_()
        // Stores the player's tick counter f_19797_ at the start of the possession.
        data.possessStartTick = player.f_19797_
        // releasePossession later finds the host through m_20202_ and falls back to looking up
        // possessedEntityId, so both must point at this mob.
        player.m_7998_(mob, true)
        if (player is ServerPlayer) NetworkHandler.sync(player)
    }

    /**
     * Undoes startPossession, and does nothing when possessedEntityId is −1. The host may be a
     * Mob, a Player, or no longer found. With no host, the player's inventory, knife, modifiers
     * and cooldown are still restored. Order matters: the mob's gear is pulled out of the player's
     * inventory first, then what is left is copied, the pre-possession inventory is restored, and
     * the copies are added back on top.
     */
    fun releasePossession(player: Player) {
        val data = player.getNexusData()
        val possessedId = data.possessedEntityId
        if (possessedId == -1) return

        // When neither m_20202_ nor the id lookup gives an entity, vehicle is null. Only the
        // player-side restore and cleanup run, and the final reposition is skipped.
        val vehicle = player.m_20202_() ?: player.m_9236_().m_6815_(possessedId)

        // Items taken from the host player's inventory, given back after the restore
        val collectedItems = mutableListOf<ItemStack>()

        // Read backup items before removal
        val mobOriginalMain = ItemStack.m_41712_(data.mobOriginalMainHand)
        // All six backups are rebuilt before any data field is touched, because the tags are reset
        // to empty further down.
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
            // The controller is restored only when the current one is still a
            // PossessionMoveControl; if another controller has replaced it, the mob keeps that
            // one.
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

            // Each extractItem call above took the first matching stack out of the player's
            // inventory. That removal must come before the collection step below, or the mob's
            // gear would also be handed back to the player.
            vehicle.m_21008_(InteractionHand.MAIN_HAND, toMain)
            vehicle.m_21008_(InteractionHand.OFF_HAND, toOff)
            vehicle.m_8061_(EquipmentSlot.HEAD, toHead)
            vehicle.m_8061_(EquipmentSlot.CHEST, toChest)
            vehicle.m_8061_(EquipmentSlot.LEGS, toLegs)
            vehicle.m_8061_(EquipmentSlot.FEET, toFeet)

            // Takes back the 8 arrows that startPossession gave to a skeleton's possessor, from
            // stacks whose path is arrow, in slot order. Example: stacks of 5 and 10 lose all 5
            // and then 3, leaving 7. If fewer than 8 are held, all of them are removed.
            if (vehicle is AbstractSkeleton) {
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
                // Copies are taken of everything still in the inventory after extraction, apart
                // from items whose path is creeper_fuse or enderman_teleport. The inventory is
                // then replaced by the backup, and these copies are given back afterwards, so
                // items picked up during possession survive the restore.
                val id = ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_()
                if (id != "creeper_fuse" && id != "enderman_teleport") {
                    collectedItems.add(stack.m_41777_())
                }
            }
        }
        // These two calls come before possessedEntityId is reset and before the inventory is
        // replaced.
        player.m_8127_()
        player.m_21195_(MobEffects.f_19609_)

        // Reset possession state
        data.possessedEntityId = -1

        // Restore player inventory
        player.m_150109_().m_6211_()
        // If the backup has an items list, the whole inventory is rebuilt from it. Otherwise the
        // six possessed* slot tags are applied one by one; empty tags give empty slots.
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
        // knifeRestored becomes true only when a red_knife comes back from Curios; in that case
        // the stored possessedKnifeStack fallback below is skipped.
        try {
            // Finds the first equipped curio whose path is red_knife. Its triplet gives the slot
            // type, the slot index and the stack, which are used to empty exactly that slot.
            val optional = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "red_knife"
            }, player)

            optional.ifPresent { triplet ->
                val knifeStack = triplet.right

                // Unequip original from original slot
                val curiosHandler = CuriosApi.getCuriosHelper().getCuriosHandler(player)
                // The slot is emptied before the knife is handed to the player, so the knife never
                // exists both in Curios and in the inventory.
                curiosHandler.ifPresent { handler ->
                    val stacksHandler = handler.curios[triplet.left]
                    if (stacksHandler != null) {
                        stacksHandler.stacks.setStackInSlot(triplet.middle, ItemStack.f_41583_)
                    }
                }
                // Re-add the knife to the player's inventory
                if (!knifeStack.m_41619_()) {
                    // Placement order: an empty main hand, then the inventory, and only if
                    // m_36054_ reports failure, m_36176_. The same order is used for the stored
                    // fallback below.
                    if (player.m_21205_().m_41619_()) {
                        player.m_21008_(InteractionHand.MAIN_HAND, knifeStack)
                    } else if (!player.m_150109_().m_36054_(knifeStack)) {
                        player.m_36176_(knifeStack, false)
                    }
                    knifeRestored = true
                }
            }
        } catch (e: LinkageError) {
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The fallback applies only when the stored tag has an id key. The tag is cleared after
        // use, so a second release cannot give the knife twice.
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
            // Any red_knife copy is skipped because the knife was handled by the Curios or
            // stored-tag step above; stacks that do not fit go to m_36176_.
            val id = ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_()
            if (id == "red_knife") continue
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false)
            }
        }

        // Clear backup tags
        data.possessedMainHand = CompoundTag()
        // All backup tags are reset, so stale items from this possession cannot be restored by a
        // later one.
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

        // Remove the max health and speed modifiers
        player.m_21051_(Attributes.f_22276_)?.m_22120_(POSSESSION_MAX_HEALTH_UUID)
        // Both modifiers are removed by the fixed ids; the step-height and attack modifiers are
        // not touched here.
        player.m_21051_(Attributes.f_22279_)?.m_22120_(POSSESSION_SPEED_UUID)

        // A 1200-tick possession cooldown starts on every release that gets past the −1 check.
        data.possessCooldown = 1200 // 60 seconds
        AbilityHandler.playSound(player, "possess", volume = 1.0f, pitch = 0.6f)

        // Looks up id 3 among the abilities registered under the key chara; if the character, the
        // ability or its particleEffect is missing, no particles are spawned.
        val ability = CharacterRegistry.CHARACTERS["chara"]?.abilities?.find { it.id == 3 }
        ability?.particleEffect?.let { AbilityHandler.spawnAbilityParticles(player, it) }

        // Place the player just above the released entity
        if (vehicle != null) {
            // Puts the player at the host's coordinates, 0.5 higher, even when the host was in
            // another spot from the player.
            player.m_6021_(vehicle.m_20185_(), vehicle.m_20186_() + 0.5, vehicle.m_20189_())
        }

        player.m_213846_(Component.m_237113_("§eReleased possession."))
        if (player is ServerPlayer) NetworkHandler.sync(player)
    }

    /**
     * Returns the nearest living entity whose box, grown by 0.3, is crossed by the look ray before
     * the first block that stops it; otherwise it returns the block result, which may be a MISS.
     * Example: range 15 with a wall at 6. Only entities with a crossing point closer than 6 are
     * accepted, so one behind the wall is ignored even though the full segment to 15 is tested.
     */
    fun raycastTarget(player: Player, range: Double): HitResult {
        val start = player.m_146892_()
        val look = player.m_20154_()
        val end = start.m_82549_(look.m_82490_(range))

        val clipCtx = ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
        val blockHit = player.m_9236_().m_45547_(clipCtx)
        // maxDist is the distance to the block hit, or the full range when the ray hits no block.
        val maxDist = if (blockHit.m_6662_() != HitResult.Type.MISS) start.m_82554_(blockHit.m_82450_()) else range

        // Search region: the player's box stretched maxDist along look and grown by 1.0, so
        // nothing past the blocking block is even considered.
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

        // Callers read m_82450_ of whichever result is returned and use it as their end point.
        return if (closestEntity != null) EntityHitResult(closestEntity) else blockHit
    }

    /**
     * Runs Vox abilities 0 to 5 behind two gates. A positive screenGlitchTicks refuses every
     * index, and demon form sends the same index to triggerDemonVoxAbility instead. Indices 0 to 3
     * check their cooldown before voxElectricBar; index 4 checks only the bar. The cost is
     * subtracted after the effect. Because the bar is checked first, a subtraction never takes it
     * below zero. Indices outside 0 to 5 do nothing.
     */
    fun triggerVoxAbility(player: Player, index: Int) {
        val data = player.getNexusData()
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
                // Wire Summon acts only when the level is a ServerLevel with f_46443_ false;
                // otherwise the checks pass and nothing is spent.
                if (!level.f_46443_ && level is ServerLevel) {
                    val hit = raycastTarget(player, 15.0)
                    val endPos = hit.m_82450_()
                    val look = player.m_20154_()
                    // When rawRight's m_82556_ is not above 1.0E-6, for example when looking
                    // straight up or down, a fixed x axis is used instead of normalizing a
                    // near-zero vector.
                    val rawRight = look.m_82537_(Vec3(0.0, 1.0, 0.0))
                    val right = if (rawRight.m_82556_() > 1.0E-6) rawRight.m_82541_() else Vec3(1.0, 0.0, 0.0)
                    val back = player.m_20182_().m_82546_(look.m_82490_(0.34))
                    // Seven cables. normalized runs −1, −2/3, … , 1 for cables 0 to 6, spreading
                    // the roots up to 0.44 to either side. Root heights repeat 0.48, 0.79, 1.10 by
                    // cable % 3. Endpoints circle the hit point at angle cable × 2π / 7. Cable 3
                    // is the middle one and is drawn at 1.18f; the others use 0.76f.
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

                    // Only a living entity hit takes 10. A block hit or a miss still costs 10 and
                    // starts the 1200-tick cooldown below.
                    if (hit is EntityHitResult && hit.m_82443_() is LivingEntity) {
                        val target = hit.m_82443_() as LivingEntity
                        target.m_6469_(player.m_269291_().m_269075_(player), 10.0f)
                        val toPlayer = player.m_20182_().m_82546_(target.m_20182_()).m_82541_()
                        val look = player.m_20154_()
                        // The new velocity points back toward the player at 1.2 plus along look at
                        // 0.8 horizontally, with a fixed 0.75 upward; f_19864_ is then set true.
                        target.m_20256_(Vec3(toPlayer.f_82479_ * 1.2 + look.f_82479_ * 0.8, 0.75, toPlayer.f_82481_ * 1.2 + look.f_82481_ * 0.8))
                        target.f_19864_ = true
                        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 0.8f, 1.2f)
                        VoxEffects.impact(level, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0), 1.15f)
                        player.m_213846_(Component.m_237113_("§aWire grabbed and threw ${target.m_5446_().string}"))
                    } else {
                        player.m_213846_(Component.m_237113_("§cWire Summon missed!"))
                    }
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
                // This branch has no side check: the move and the 20-point charge happen wherever
                // the call runs, and only the visual effects need a ServerLevel.
                val reach = 7.0
                val start = player.m_146892_()
                val look = player.m_20154_()
                val end = start.m_82549_(look.m_82490_(reach))
                val clipCtx = ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
                val hitResult = level.m_45547_(clipCtx)
                
                // The destination is the ray's end location pulled back 0.25 along look, so on a
                // block hit the player stops just in front of the surface rather than inside it.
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
                // The cooldown is only 40 ticks, so the 20-point cost is what mainly limits
                // repeated dashes.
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
                // Affects entities differently by type inside a box grown by 15. Players get
                // voxHypnoTicks 200, f_19610_ for 200 ticks and a sync. Mobs get f_19610_, and
                // f_19597_ at amplifier 10, both for 1200 ticks; m_6710_(null); m_26573_ on
                // m_21573_; and, for monsters, the vox_ally tag. Other living entities are left
                // unchanged.
                if (!level.f_46443_ && level is ServerLevel) {
                    val range = 15.0
                    val box = player.m_20191_().m_82400_(range)
                    val entities = level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() }
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.0f, 1.2f)

                    val signalCore = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.35))
                    val vec = signalCore.m_82549_(player.m_20154_().m_82490_(4.0))
                    VoxEffects.emit(level, 7, signalCore, vec, 1.4f)
                    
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
                // The offer goes through only on a server-side call; the level is cast to
                // ServerLevel when the effects are sent.
                if (!level.f_46443_) {
                    val reach = 10.0
                    val start = player.m_146892_()
                    val look = player.m_20154_()
                    val end = start.m_82549_(look.m_82490_(reach))
                    var targetPlayer: ServerPlayer? = null
                    
                    val box = player.m_20191_().m_82400_(reach)
                    // Takes the first live ServerPlayer in query order whose box, grown by 0.5,
                    // meets the 10-block look segment; this is not necessarily the nearest one.
                    val list = level.m_6249_(player, box) { it is ServerPlayer && it.m_6084_() }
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
                        // An offer is made only when the target's voxOwner and soulOwner are both
                        // empty. It stores the caster's UUID string in voxDealRequestFrom. Nothing
                        // is charged when the target already has an owner or when no player is in
                        // sight.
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
            4 -> { // Chain lightning
                // This ability has no cooldown counter; the 50-point cost is the only limit, and
                // it is paid even when the bolt hits no entity.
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
                        // hitList holds the UUIDs already struck, so the chain never returns to an
                        // earlier target. With maxChains 5 the loop runs at most 4 times, so at
                        // most 5 entities take 10 each.
                        val hitList = mutableSetOf<UUID>(currentTarget.m_20148_())
                        
                        val maxChains = 5
                        var chainsDone = 0
                        
                        // The vox_electric_blast tag is present on the player only for the
                        // duration of each m_6469_ call and is removed right after.
                        player.m_20049_("vox_electric_blast")
                        currentTarget.m_6469_(player.m_269291_().m_269075_(player), 10.0f)
                        player.m_20137_("vox_electric_blast")
                        VoxEffects.impact(level, currentTarget.m_20182_().m_82520_(0.0, currentTarget.m_20206_() * 0.55, 0.0), 1.0f)
                        level.m_6263_(null, currentTarget.m_20185_(), currentTarget.m_20186_(), currentTarget.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.0f)

                        // Each hop searches a box grown by 10 around the current target. It stops
                        // early when no unhit live entity is there.
                        while (chainsDone < maxChains - 1) {
                            val box = currentTarget.m_20191_().m_82400_(10.0)
                            val nextTargets = level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() && !hitList.contains(it.m_20148_()) }
                            
                            if (nextTargets.isEmpty()) break
                            
                            // Takes the candidate with the smallest m_20280_ to the current
                            // target, so the chain always jumps to the nearest one; the arc and
                            // damage then move on from that entity.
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
                    // Paid after the chain whether it hit zero or five targets.
                    data.voxElectricBar -= 50f
                }
            }
            5 -> { // Vox's Soul
                showVoxSoulMenu(player)
            }
        }
    }

    /**
     * Shows voxDealPartners, a comma-separated list of UUID strings, as chat lines. Online
     * partners get a clickable line that runs /summon_vox_soul with the UUID. Offline ones get a
     * grey line naming the first six characters. Empty entries from stray commas are dropped; an
     * entry that is not a UUID makes UUID.fromString throw.
     */
    private fun showVoxSoulMenu(player: Player) {
        val data = player.getNexusData()
        val partners = data.voxDealPartners.split(",").filter { it.isNotEmpty() }
        if (partners.isEmpty()) {
            player.m_213846_(Component.m_237113_("§cNo deal partners registered!"))
            return
        }

        player.m_213846_(Component.m_237113_("§b=================================="))
        player.m_213846_(Component.m_237113_("§bSelect a soul to summon to you:"))
        // When m_20194_ gives null, the function returns after the header, with no entries and no
        // closing line.
        val server = player.m_20194_() ?: return
        for (uuidStr in partners) {
            val targetUUID = UUID.fromString(uuidStr)
            val targetPlayer = server.m_6846_().m_11259_(targetUUID)
            val name = targetPlayer?.m_36316_()?.name ?: "Offline Player (${uuidStr.take(6)})"
            if (targetPlayer != null) {
                val message = Component.m_237113_("  §e* §b$name §a[Click to Summon]")
                // The style gets a ClickEvent that runs the summon command and a HoverEvent
                // showing the summon text, and is then set on the same message component.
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

    /**
     * Demon-form versions of indices 0 to 5. No branch here checks f_46443_: searches, movement
     * and charges run on any side, and visual effects are sent only when the level is a
     * ServerLevel. Indices 1 and 4 have no cooldown counter; 5 only shows the menu.
     */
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
                // Targets are live living entities within 15 of the player's position whose
                // direction has a dot above 0.86 with look. The cast to List<LivingEntity> relies
                // on the filter admitting only LivingEntity.
                @Suppress("UNCHECKED_CAST")
                val targets = level.m_6249_(player, box) {
                    it is LivingEntity && it.m_6084_() && it.m_20182_().m_82554_(player.m_20182_()) <= range &&
                        it.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82526_(look) > 0.86
                } as List<LivingEntity>
                val serverLevel = level as? ServerLevel
                if (serverLevel != null) {
                    // Traces straight down from 1 above the player to the m_141937_ height. The
                    // grid sits 0.035 above the block hit, or 0.035 above the player when nothing
                    // is hit.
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
                    // The flattened look sets the grid's facing. When it is near zero, as when
                    // looking straight down, Vec3.m_82498_ with pitch 0 and the player's m_146908_
                    // is used instead.
                    val gridFacing = if (horizontalLook.m_82556_() > 1.0E-6) horizontalLook.m_82541_() else Vec3.m_82498_(0f, player.m_146908_())
                    val vec = gridOrigin.m_82549_(gridFacing.m_82490_(range))
                    VoxEffects.emit(serverLevel, 4, gridOrigin, vec, 1.65f)
                    // At most 10 arcs are drawn, but every target in the list gets the effects
                    // below.
                    targets.asSequence().take(10).forEach { target ->
                        val from = gridOrigin.m_82549_(gridFacing.m_82490_(1.0)).m_82520_(0.0, 0.08, 0.0)
                        val to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.45, 0.0)
                        VoxEffects.arc(serverLevel, from, to, 0.62f)
                    }
                }
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.5f)
                // Each target gets the nexuspowers_trapped_grid tag, f_19597_ at amplifier 9 and
                // f_19613_ at amplifier 2 for 160 ticks, and 6 through m_6469_.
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
                // The cost and the 400-tick cooldown are charged after the effects, on a miss as
                // well as a hit.
                data.voxElectricBar -= 20f
                data.voxCooldown1 = 400
            }
            1 -> { // Lightning teleport
                if (data.voxElectricBar < 10f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Electricity! Needs 10 Electric Bar."))
                    return
                }
                // Moves to whatever location the 40-block raycastTarget returns: the point on the
                // nearest entity it picked, or the block point or ray end.
                val hit = raycastTarget(player, 40.0)
                val dest = hit.m_82450_()
                val departure = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0)
                
                // Summon a custom Vox lightning bolt
                val bolt = EntityType.f_20465_.m_20615_(level)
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
                val dPos = BlockPos(Math.floor(dest.f_82479_).toInt(), Math.floor(dest.f_82480_).toInt(), Math.floor(dest.f_82481_).toInt())
                // Checks a 7 by 7 by 7 cube, dest's block ±3 on each axis, 343 positions. Only
                // matches for the nine listed blocks are passed to m_46961_ with true.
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
                                level.m_46961_(checkPos, true)
                            }
                        }
                    }
                }
                // Paid every time; this teleport has no cooldown counter.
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
                    // The box is grown by 50 in every direction around the player.
                    val box = player.m_20191_().m_82400_(50.0)
                    serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.5f, 0.5f)
                    val signalCore = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.5))
                    val vec = signalCore.m_82549_(player.m_20154_().m_82490_(12.0))
                    VoxEffects.emit(serverLevel, 7, signalCore, vec, 2.65f)
                    // The filter is only m_6084_, so every live entity counts. Players get 300
                    // voxHypnoTicks and a sync. Mobs lose their target through m_6710_(null) and
                    // get vox_meat_shield, and monsters also get vox_ally. Other entities are
                    // passed over.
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
                // The cost and the 900-tick cooldown sit outside the ServerLevel check, so they
                // apply on any side.
                data.voxElectricBar -= 40f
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
                // Takes the first partner in voxDealPartners order who is online and passes
                // m_6084_; later partners are not tried once one is found.
                val partners = data.voxDealPartners.split(",").filter { it.isNotEmpty() }
                var targetPartner: ServerPlayer? = null
                for (pUuid in partners) {
                    val p = player.m_20194_()?.m_6846_()?.m_11259_(UUID.fromString(pUuid))
                    if (p != null && p.m_6084_()) {
                        targetPartner = p
                        break
                    }
                }
                if (targetPartner != null) {
                    val sidePos = player.m_20182_().m_82549_(player.m_20154_().m_82490_(-1.5)).m_82520_(0.0, 0.5, 0.0)
                    // The partner's level and position are captured before the move, so the first
                    // link effect can start from where they were, even in another level.
                    val partnerDepartureLevel = targetPartner.m_284548_()
                    val partnerDeparture = targetPartner.m_20182_().m_82520_(0.0, targetPartner.m_20206_() * 0.5, 0.0)
                    if (level is ServerLevel) {
                        // On a ServerLevel the partner is moved with m_8999_ into the caster's
                        // level, 1.5 behind the caster along look and 0.5 up, keeping their own
                        // rotation; otherwise m_6021_ moves them within their current level.
                        targetPartner.m_8999_(level, sidePos.f_82479_, sidePos.f_82480_, sidePos.f_82481_, targetPartner.m_146908_(), targetPartner.m_146909_())
                    } else {
                        targetPartner.m_6021_(sidePos.f_82479_, sidePos.f_82480_, sidePos.f_82481_)
                    }
                    val partnerArrivalLevel = targetPartner.m_284548_()
                    targetPartner.m_213846_(Component.m_237113_("§c⚠️ Vox has linked your system: NETWORK MONOPOLY active! ⚠️"))
                    val pData = targetPartner.getNexusData()
                    // Both sides get voxRedirectTicks 400, and the caster stores the partner's
                    // UUID string as voxRedirectTargetUuid, which pairs the two for the same
                    // duration.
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
                    
                    // DealBattery.transfer runs after the 50-point charge. Its amount is reported,
                    // as a whole number, only when it is positive.
                    val siphoned = DealBattery.transfer(player, targetPartner, "vox")
                    if (siphoned > 0) {
                        targetPartner.m_5661_(Component.m_237113_("§3Contract battery: -${siphoned.toInt()}% power"), true)
                        player.m_5661_(Component.m_237113_("§bNetwork siphon: +${siphoned.toInt()}% electricity"), true)
                    }
                    
                    // The cooldown is set only on success; with no partner online nothing is
                    // charged and no cooldown starts.
                    data.voxCooldown4 = 1800
                } else {
                    player.m_213846_(Component.m_237113_("§cNo online contract partners found!"))
                }
            }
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
                    // steps is 90, so s runs 0 to 90 and gives 91 samples, about one every third
                    // of a block over 30 blocks. Only f_50069_ becomes f_50450_ and f_49992_
                    // becomes f_50058_, with flag 3. Other blocks are left as they are and do not
                    // stop the beam.
                    for (s in 0..steps) {
                        val p = startPos.m_165921_(end, s.toDouble() / steps)
                        val bPos = BlockPos(Math.floor(p.f_82479_).toInt(), Math.floor(p.f_82480_).toInt(), Math.floor(p.f_82481_).toInt())
                        val state = serverLevel.m_8055_(bPos)
                        if (state.m_60734_() == Blocks.f_50069_) {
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
                        // Squared distance from the nearest point of the beam to the bounding box
                        val along = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0).m_82546_(startPos).m_82526_(look).coerceIn(0.0, reach)
                        // along is clamped to 0 to 30, so the nearest beam point is never behind
                        // the start or past the end, even for entities beside those ends.
                        val d = entity.m_20191_().m_272282_(startPos.m_82549_(look.m_82490_(along)))
                        // Damage applies only when that squared distance is under 16, that is
                        // within 4 blocks of the 30-block beam.
                        if (d < 16.0) {
                            // No block check is made in this loop, so any entity within that
                            // distance of the beam is struck, walls or not. It takes 12 from
                            // m_269548_ and f_19619_ for 300 ticks.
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
     * an empty stack. When nothing matches, an empty stack is returned too, so no copy of the
     * backup is made.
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
        
        // Nothing matched, so the item is no longer held and the mob gets nothing for this slot.
        return ItemStack.f_41583_
    }
}

/**
 * Runs Eggman's five abilities only on a server-side ServerLevel. A nullify lock refuses every
 * index except turning rocket shoes off. Indices 0 to 3 check their cooldown, then eggmanChaosBar,
 * subtract with a floor of zero and sync the caster. The charge happens before the effect, or, for
 * the laser, before the delayed strike is scheduled.
 */
fun triggerEggmanAbility(player: Player, index: Int) {
    val data = player.getNexusData()
    val level = player.m_9236_()
    // Returns at once on a client level, before any message or lock check.
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    // Index 4 (rocket shoes) stays usable while nullified only when the shoes are on, so they can still be switched off.
    if (data.abilitiesDisabledTicks > 0 && (index != 4 || !data.rocketActive)) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    when (index) {
        0 -> { // Minion Army
            val remaining = data.eggmanCooldown1
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cMinion Army on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 20f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 20% to use this ability!")); return }
            // Paid before the spawn loop, so the cost stays spent even if some wolves fail to be
            // added.
            data.eggmanChaosBar = (data.eggmanChaosBar - 20f).coerceAtLeast(0f)

            val pos = player.m_20182_()
            var spawnedCount = 0
            val numToSpawn = 5
            // Five wolves on a 3-block circle at 0°, 72°, 144°, 216° and 288° around the player,
            // all at the player's y. Each carries the minion tag and an eggman_owner_ tag with the
            // caster's UUID. Each gets 40 for f_22276_ and 8 for f_22281_, and m_21828_ is called
            // with the player.
            for (i in 0 until numToSpawn) {
                val wolf = Wolf(EntityType.f_20499_, level)
                val angle = (i * (360.0 / numToSpawn)) * Math.PI / 180.0
                val sx = pos.f_82479_ + Math.cos(angle) * 3.0
                val sz = pos.f_82481_ + Math.sin(angle) * 3.0
                wolf.m_7678_(sx, pos.f_82480_, sz, 0f, 0f)
                wolf.m_20049_("nexuspowers_eggman_minion")
                wolf.m_20049_("eggman_owner_${player.m_20148_()}")
                wolf.m_21828_(player)
                wolf.m_30397_(DyeColor.RED)
                wolf.m_6593_(Component.m_237113_("§cEggmans Minions"))
                wolf.m_20340_(true)
                // Current health is set to 40 only when the attribute exists, right after its base
                // is raised, so it stays within the new maximum.
                wolf.m_21051_(Attributes.f_22276_)?.let {
                    it.m_22100_(40.0)
                    wolf.m_21153_(40f)
                }
                wolf.m_21051_(Attributes.f_22281_)?.m_22100_(8.0)

                // Only wolves for which m_7967_ returns true are counted in the message.
                if (serverLevel.m_7967_(wolf)) spawnedCount++
            }

            player.m_213846_(Component.m_237113_("§2Canine Minions deployed! ($spawnedCount canines)"))
            AbilityHandler.playSound(player, "eggman_minions")
            NetworkHandler.sendEggmanVfx(serverLevel, 0, player.m_20182_(), player.m_20182_().m_82520_(0.0, 2.5, 0.0), 1.22f)
            data.eggmanCooldown1 = 1200
            NetworkHandler.sync(player as ServerPlayer)
        }
        1 -> { // Death Egg Laser
            val remaining = data.eggmanCooldown2
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cDeath Egg Laser on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 50f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 50% to use this ability!")); return }

            val maxDist = 200.0
            val eyePos = player.m_146892_()
            val lookDir = player.m_20154_()
            val targetPos = eyePos.m_82549_(lookDir.m_82490_(maxDist))
            val rayHit = level.m_45547_(ClipContext(eyePos, targetPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            // The strike point is the first solid block within 200 blocks, or the point 200 out
            // along look when the ray hits no block.
            val finalTgt = if (rayHit.m_6662_() == HitResult.Type.MISS) targetPos else rayHit.m_82450_()
            val targetX = finalTgt.f_82479_
            val targetY = finalTgt.f_82480_
            val targetZ = finalTgt.f_82481_

            // The charge and the 1200-tick cooldown apply at cast time, before the delayed strike;
            // neither is given back if the strike never happens.
            data.eggmanChaosBar = (data.eggmanChaosBar - 50f).coerceAtLeast(0f)
            data.eggmanCooldown2 = 1200
            NetworkHandler.sync(player as ServerPlayer)

            AbilityHandler.playSound(player, "eggman_laser_charge")
            player.m_213846_(Component.m_237113_("§e[SPACE SYSTEM] Death Egg Laser charging..."))
            val chargePos = Vec3(targetX, targetY, targetZ)
            NetworkHandler.sendEggmanVfx(serverLevel, 1, chargePos, chargePos.m_82520_(0.0, 120.0, 0.0), 1.35f)

            // The outer task has 41 steps. Each step returns false when the target's chunk is not
            // loaded through m_5563_, and true otherwise. Steps with rawT under 40 replay the
            // charge sound at 0, 10, 20 and 30; a step with rawT of 40 or more fires.
            ParticleScheduler.scheduleProcedural(41) { rawT, _ ->
                val cx = targetX.toInt() shr 4
                val cz = targetZ.toInt() shr 4
                // cx and cz are the block coordinates shifted right by 4, the chunk grid. Example:
                // x 100.7 gives 100 and then 6.
                if (!serverLevel.m_7726_().m_5563_(cx, cz)) {
                    false
                } else {
                    if (rawT < 40) {
                        if (rawT % 10 == 0) AbilityHandler.playSound(player, "eggman_laser_charge")
                    } else {
                        AbilityHandler.playSound(player, "eggman_laser_fire")
                        player.m_213846_(Component.m_237113_("§cDEATH EGG LASER FIRED!"))
                        NetworkHandler.sendEggmanVfx(serverLevel, 2, chargePos, chargePos.m_82520_(0.0, 120.0, 0.0), 1.75f)

                        // Radius 3 gives 49 columns, target x and z each −3 to +3.
                        val radius = 3 // 7x7 crater
                        val startX = targetX.toInt()
                        val startZ = targetZ.toInt()
                        // Each column is cleared from 60 below the target's y, but never below
                        // m_141937_, up to m_151558_. Example: target y 70 gives startY 10.
                        val startY = (targetY.toInt() - 60).coerceAtLeast(serverLevel.m_141937_())
                        val endY = serverLevel.m_151558_()

                        val columns = mutableListOf<Pair<Int, Int>>()
                        for (bx in (startX - radius)..(startX + radius)) {
                            for (bz in (startZ - radius)..(startZ + radius)) {
                                columns.add(bx to bz)
                            }
                        }

                        // These counters are captured by the inner task and shared between its
                        // steps, so they persist from one scheduled step to the next.
                        var currentCol = 0
                        var destroyedCount = 0

                        // Clears one column per tick, then plays the final impact
                        ParticleScheduler.scheduleProcedural(columns.size + 2) { _, _ ->
                            if (currentCol < columns.size) {
                                // Clears one column per scheduled step, in list order, so the
                                // crater is dug over 49 steps instead of all at once.
                                val (bx, bz) = columns[currentCol++]
                                for (by in startY until endY) {
                                    val pos = BlockPos(bx, by, bz)
                                    val state = serverLevel.m_8055_(pos)
                                    // Blocks are kept when m_60795_ is true or they carry the
                                    // BlockTags.f_13070_ tag. All others go to m_46961_ with false
                                    // and are counted.
                                    if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13070_)) {
                                        serverLevel.m_46961_(pos, false)
                                        destroyedCount++
                                    }
                                }
                                // Small sub-effect for the column
                                serverLevel.m_8767_(ParticleTypes.f_123813_, bx.toDouble(), targetY, bz.toDouble(), 3, 0.5, 0.5, 0.5, 0.0)
                            } else if (currentCol == columns.size) {
                                // Final impact
                                serverLevel.m_8767_(ParticleTypes.f_123812_, targetX, targetY, targetZ, 15, 4.0, 4.0, 4.0, 0.0)
                                player.m_213846_(Component.m_237113_("§6Obliterated $destroyedCount blocks."))
                                currentCol++
                            }
                            // The inner task has columns.size + 2 steps, 51. Step 49 reports the
                            // total once and advances currentCol past the end, so the last step
                            // finds neither branch true.
                            true
                        }
                    }
                    // The firing step also returns true, so the outer task's result does not
                    // depend on whether it fired.
                    true
                }
            }
        }
        2 -> { // Power Nullify
            val remaining = data.eggmanCooldown3
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cPower Nullify on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 30f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 30% to use this ability!")); return }
            data.eggmanChaosBar = (data.eggmanChaosBar - 30f).coerceAtLeast(0f)

            // Every Player in the box grown by 10 returned by the query gets
            // abilitiesDisabledTicks 1200, a message and a sync.
            val box = player.m_20191_().m_82400_(10.0)
            var affectedCount = 0
            // The cast to ServerPlayer relies on these being server-side players, which holds
            // because the function only runs on a ServerLevel.
            serverLevel.m_6249_(player, box) { it is Player }.forEach { e ->
                val targetNd = (e as Player).getNexusData()
                targetNd.abilitiesDisabledTicks = 1200
                e.m_213846_(Component.m_237113_("§cYour powers have been nullified by Eggman for 60 seconds!"))
                NetworkHandler.sync(e as ServerPlayer)
                affectedCount++
            }

            NetworkHandler.sendEggmanVfx(serverLevel, 3, player.m_20182_(), player.m_20182_().m_82520_(0.0, 0.2, 0.0), 1.18f)
            AbilityHandler.playSound(player, "eggman_nullify")
            player.m_213846_(Component.m_237113_("§6Power Nullify activated! Affected $affectedCount players."))
            // The caster's own powerNullifyTicks is set to the same 1200 as the lock it applied to
            // others.
            data.powerNullifyTicks = 1200
            data.eggmanCooldown3 = 1200
            NetworkHandler.sync(player as ServerPlayer)
        }
        3 -> { // Power Boost
            val remaining = data.eggmanCooldown4
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cPower Boost on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 40f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 40% to use this ability!")); return }
            data.eggmanChaosBar = (data.eggmanChaosBar - 40f).coerceAtLeast(0f)

            // All five effects last 1200 ticks: four at amplifier 4 and f_19605_ at amplifier 2.
            // eggmanBoostTicks is set to the same duration.
            val durationTicks = 20 * 60 // 60 seconds
            player.m_7292_(MobEffectInstance(MobEffects.f_19600_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19603_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19605_, durationTicks, 2))

            NetworkHandler.sendEggmanVfx(serverLevel, 4, player.m_20182_(), player.m_20182_().m_82520_(0.0, 3.5, 0.0), 1.28f)
            AbilityHandler.playSound(player, "eggman_boost")
            player.m_213846_(Component.m_237113_("§6POWER BOOST ENGAGED! Maximum output for 60 seconds!"))
            data.eggmanBoostTicks = durationTicks
            data.eggmanCooldown4 = 1200
            NetworkHandler.sync(player as ServerPlayer)
        }
        4 -> { // Rocket Shoes
            // With no fuel left, the shoes are forced off and synced, even when the press was
            // meant to turn them on.
            if (data.rocketFuel <= 0f) { player.m_213846_(Component.m_237113_("§cRocket shoes out of fuel!")); data.rocketActive = false; NetworkHandler.sync(player as ServerPlayer); return }
            // With fuel, each press flips the state; nothing is charged here.
            data.rocketActive = !data.rocketActive
            if (data.rocketActive) {
                player.m_213846_(Component.m_237113_("§6Rocket boots primed! Tap [Jump] repeatedly for thrust."))
                AbilityHandler.playSound(player, "eggman_rocket")
                NetworkHandler.sendEggmanVfx(serverLevel, 5, player.m_20182_().m_82520_(0.0, 0.22, 0.0), player.m_20182_().m_82549_(player.m_20154_()), 1.35f)
            } else {
                player.m_213846_(Component.m_237113_("§7Rocket shoes deactivated."))
            }
            NetworkHandler.sync(player as ServerPlayer)
        }
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: ADAM
// ══════════════════════════════════════════════════════════════

fun triggerAdamAbility(player: Player, index: Int) {
    // Runs Adam's abilities only on a server-side ServerLevel, and refuses every index while
    // abilitiesDisabledTicks is positive. Indices 0 to 3 check their cooldown, then adamAngelBar,
    // and then charge with a floor of zero and start a 1200-tick cooldown before the effect. Index
    // 4 only toggles flight. No sync call is made anywhere in this function.
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    when (index) {
        0 -> { // Guitar Slash Beam
            val remaining = data.adamCooldown1
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cGuitar Slash Beam on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 20f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 20% to use this ability!"))
                return
            }
            // Charged before the beam is scheduled, so the cost stays spent whether it hits
            // anything or not.
            data.adamAngelBar = (data.adamAngelBar - 20f).coerceAtLeast(0f)
            data.adamCooldown1 = 1200

            val start = player.m_146892_()
            val look = player.m_20154_().m_82541_()
            AbilityHandler.playSound(player, "adam_guitar_slash")

            val vfxStart = start
            val vfxEnd = start.m_82549_(look.m_82490_(30.0))
            NetworkHandler.sendAdamVfx(serverLevel, 0, vfxStart, vfxEnd, 1.28f)

            val hitEntities = mutableSetOf<UUID>()

            // start and look are captured once, so turning afterwards does not steer the beam. At
            // step t the 3-block cube is centred t × 1.5 along look.
            ParticleScheduler.scheduleProcedural(20) { t, _ ->
                val pos = start.m_82549_(look.m_82490_(t * 1.5))
                val box = AABB(pos.f_82479_ - 1.5, pos.f_82480_ - 1.5, pos.f_82481_ - 1.5, pos.f_82479_ + 1.5, pos.f_82480_ + 1.5, pos.f_82481_ + 1.5)

                // hitEntities is shared across all steps, so each entity takes 8 at most once per
                // beam. Entities tagged nexuspowers_exorcist are skipped, which spares the
                // skeletons from index 3.
                for (e in serverLevel.m_6249_(player, box) { it is LivingEntity && it.m_20148_() !in hitEntities && !it.m_19880_().contains("nexuspowers_exorcist") }) {
                    (e as LivingEntity).m_6469_(serverLevel.m_269111_().m_269075_(player), 8f)
                    hitEntities.add(e.m_20148_())
                }
                true
            }
        }

        1 -> { // Angelic Blast
            val remaining = data.adamCooldown2
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cAngelic Blast on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 40f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 40% to use this ability!"))
                return
            }
            data.adamAngelBar = (data.adamAngelBar - 40f).coerceAtLeast(0f)
            data.adamCooldown2 = 1200

            val start = player.m_146892_()
            val look = player.m_20154_().m_82541_()

            player.m_213846_(Component.m_237113_("§e§lANGELIC BLAST!"))
            AbilityHandler.playSound(player, "adam_angelic_blast")

            val vfxStart = start
            val vfxEnd = start.m_82549_(look.m_82490_(60.0))
            NetworkHandler.sendAdamVfx(serverLevel, 1, vfxStart, vfxEnd, 1.52f)

            val hitEntities = mutableSetOf<UUID>()
            // Samples 0, 2, … , 60, 31 points, all in this one call. At each point, entities in a
            // 4-block cube take 8 once. Item entities there get m_146870_. The 27 blocks around
            // the point go to m_46961_ with false unless m_60795_ or tagged f_13070_.
            for (step in 0..60 step 2) {
                val pos = start.m_82549_(look.m_82490_(step.toDouble()))
                val box = AABB(pos.f_82479_ - 2.0, pos.f_82480_ - 2.0, pos.f_82481_ - 2.0, pos.f_82479_ + 2.0, pos.f_82480_ + 2.0, pos.f_82481_ + 2.0)

                for (e in serverLevel.m_6249_(player, box) { it is LivingEntity && it.m_20148_() !in hitEntities && !it.m_19880_().contains("nexuspowers_exorcist") }) {
                    (e as LivingEntity).m_6469_(serverLevel.m_269111_().m_269075_(player), 8f)
                    hitEntities.add(e.m_20148_())
                }

                // Runs after the damage, so drops from entities killed at this point sit in the
                // same cube when this query runs.
                serverLevel.m_6249_(player, AABB(pos.f_82479_ - 2.0, pos.f_82480_ - 2.0, pos.f_82481_ - 2.0, pos.f_82479_ + 2.0, pos.f_82480_ + 2.0, pos.f_82481_ + 2.0)) { it is ItemEntity }.forEach {
                    it.m_146870_()
                }

                // Explode blocks
                val bx = Math.floor(pos.f_82479_).toInt()
                val by = Math.floor(pos.f_82480_).toInt()
                val bz = Math.floor(pos.f_82481_).toInt()
                for (dx in -1..1) {
                    for (dy in -1..1) {
                        for (dz in -1..1) {
                            val bPos = BlockPos(bx + dx, by + dy, bz + dz)
                            val bState = serverLevel.m_8055_(bPos)
                            if (!bState.m_60795_() && !bState.m_204336_(BlockTags.f_13070_)) {
                                serverLevel.m_46961_(bPos, false)
                            }
                        }
                    }
                }
            }
        }

        2 -> { // Portal Creation
            val remaining = data.adamCooldown3
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cPortal Creation on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 30f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 30% to use this ability!"))
                return
            }
            data.adamAngelBar = (data.adamAngelBar - 30f).coerceAtLeast(0f)
            data.adamCooldown3 = 1200

            // Spawn an AreaEffectCloud portal (lasts 30 seconds)
            val portal = AreaEffectCloud(level, player.m_20185_(), player.m_20186_(), player.m_20189_())
            // Radius 1.5 and a 600-tick life. The nexuspowers_adam_portal tag and the
            // portal_owner_ tag with the caster's UUID mark the cloud; nothing here moves players
            // through it.
            portal.m_19712_(1.5f)
            portal.m_19734_(600) // 30 seconds
            portal.m_19724_(ParticleTypes.f_123810_)
            portal.m_6593_(Component.m_237113_("Adam's Spawn Portal"))
            portal.m_20340_(true)
            portal.m_20049_("nexuspowers_adam_portal")
            portal.m_20049_("portal_owner_${player.m_20148_()}")

            // The cost and the cooldown were paid above even if m_7967_ refuses the cloud; only
            // the message, sound and effect depend on it.
            if (serverLevel.m_7967_(portal)) {
                player.m_213846_(Component.m_237113_("§eSpawn Portal created! Walk into it to teleport home."))
                AbilityHandler.playSound(player, "adam_portal")
                NetworkHandler.sendAdamVfx(serverLevel, 2, player.m_20182_(), player.m_20182_().m_82520_(0.0, 3.5, 0.0), 1.22f)
            }
        }

        3 -> { // Summon Exorcists
            val remaining = data.adamCooldown4
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cSummon Exorcists on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 40f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 40% to use this ability!"))
                return
            }
            data.adamAngelBar = (data.adamAngelBar - 40f).coerceAtLeast(0f)
            data.adamCooldown4 = 1200

            var spawned = 0
            // Three skeletons, each placed up to 2 from the player on x and z at random and at the
            // player's y. They get a head item and a main-hand item, the name Exorcist, and the
            // exorcist tags that the beams skip.
            for (i in 0 until 3) {
                val offsetX = (Math.random() - 0.5) * 4.0
                val offsetZ = (Math.random() - 0.5) * 4.0
                val skele = Skeleton(EntityType.f_20524_, level)
                skele.m_6034_(player.m_20185_() + offsetX, player.m_20186_(), player.m_20189_() + offsetZ)
                skele.m_6593_(Component.m_237113_("Exorcist"))
                skele.m_20340_(true)
                skele.m_8061_(EquipmentSlot.HEAD, ItemStack(Items.f_42468_))
                skele.m_8061_(EquipmentSlot.MAINHAND, ItemStack(Items.f_42411_))
                skele.m_20049_("nexuspowers_exorcist")
                skele.m_20049_("exorcist_owner_${player.m_20148_()}")

                if (serverLevel.m_7967_(skele)) spawned++
            }

            player.m_213846_(Component.m_237113_("§eExorcists summoned! ($spawned exorcists)"))
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.0f, 1.2f)
            NetworkHandler.sendAdamVfx(serverLevel, 3, player.m_20182_(), player.m_20182_().m_82520_(0.0, 4.5, 0.0), 1.2f)
        }

        4 -> { // Jump Flight
            // Turning flight on needs at least 2 in the bar; turning it off always works and costs
            // nothing here.
            if (!data.adamFlightActive && data.adamAngelBar < 2f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs at least 2% to enable flight!"))
                return
            }
            data.adamFlightActive = !data.adamFlightActive
            player.m_213846_(Component.m_237113_("§eJump Flight: ${if (data.adamFlightActive) "§aEnabled" else "§cDisabled"}"))

            if (data.adamFlightActive) {
                NetworkHandler.sendAdamVfx(serverLevel, 4, player.m_20182_().m_82520_(0.0, 0.2, 0.0), player.m_20182_().m_82549_(player.m_20154_()), 1.18f)
            }
        }
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: HUSKER
// ══════════════════════════════════════════════════════════════

fun triggerHuskerAbility(player: Player, index: Int) {
    // Runs Husker's abilities only on a server-side ServerLevel, with the same nullify gate as the
    // others. Indices 0 to 3 check their cooldown, then huskerMagicBar, and charge with a floor of
    // zero.
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    // With noCooldowns set, cdMult is 0, so (1200 × 0).toInt() gives a zero cooldown; otherwise
    // the full tick count is used.
    val cdMult = if (data.noCooldowns) 0f else 1f
    // success decides whether the caster is synced at the end. Refusals return early, and index 5
    // only shows a menu, so neither of them syncs.
    var success = false

    when (index) {
        0 -> { // Card Form
            val cd = data.huskerCooldown1
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cCard Form on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 30f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 30% to use this ability!"))
                return
            }
            data.huskerMagicBar = (data.huskerMagicBar - 30f).coerceAtLeast(0f)
            // Cooldown and the 200-tick card timer start together; the Resistance-like effect
            // below lasts the same 200 ticks.
            data.huskerCooldown1 = (1200 * cdMult).toInt()
            data.inCardFormTicks = 200 // 10 seconds

            player.m_213846_(Component.m_237113_("§dYou turned into a playing card! You have Resistance IV."))
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, 200, 3, false, false, true))
            AbilityHandler.playSound(player, "husker_card_form")
            NetworkHandler.sendHuskerVfx(serverLevel, 0, player.m_20182_(), player.m_20182_().m_82520_(0.0, 2.4, 0.0), 1.3f)
            success = true
        }
        1 -> { // Card Shoot
            val cd = data.huskerCooldown2
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cCard Shoot on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 20f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 20% to use this ability!"))
                return
            }
            data.huskerMagicBar = (data.huskerMagicBar - 20f).coerceAtLeast(0f)
            data.huskerCooldown2 = (1200 * cdMult).toInt()

            player.m_213846_(Component.m_237113_("§d§lCARD SHOOT!"))
            AbilityHandler.playSound(player, "husker_card_shoot")

            val yaw = player.m_146908_()
            val pitch = Math.toRadians(player.m_146909_().toDouble())
            val cosPitch = Math.cos(pitch)
            val hitSet = mutableSetOf<UUID>()

            NetworkHandler.sendHuskerVfx(serverLevel, 1, player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(25.0)), 1.25f)

            // Shoot 5 card bullets (2 to each side of center)
            for (i in -2..2) {
                // Five rays at yaw offsets −13, −6.5, 0, 6.5 and 13 degrees, all sharing the
                // player's pitch.
                val cardYaw = yaw + (i * 6.5f)
                val yawRad = Math.toRadians(cardYaw.toDouble())

                val dx = -Math.sin(yawRad) * cosPitch
                val dy = -Math.sin(pitch)
                val dz = Math.cos(yawRad) * cosPitch
                val look = Vec3(dx, dy, dz).m_82541_()

                val startPos = player.m_146892_()

                // Trace gun line to find hit
                for (step in 1..25) {
                    // Each ray is sampled at 1 to 25 blocks with a 1.5-block cube. hitSet is
                    // shared by all five rays, so an entity takes 7 at most once per cast. No
                    // block test is made, so rays go through walls.
                    val pos = startPos.m_82549_(look.m_82490_(step.toDouble()))
                    val hitBox = AABB(pos.f_82479_ - 0.75, pos.f_82480_ - 0.75, pos.f_82481_ - 0.75, pos.f_82479_ + 0.75, pos.f_82480_ + 0.75, pos.f_82481_ + 0.75)
                    val targets = serverLevel.m_6249_(player, hitBox) {
                        it is LivingEntity && it.m_6084_() && !hitSet.contains(it.m_20148_())
                    }
                    for (t in targets) {
                        (t as LivingEntity).m_6469_(serverLevel.m_269111_().m_269075_(player), 7f)
                        hitSet.add(t.m_20148_())
                    }
                }
            }
            success = true
        }
        2 -> { // Dice Throw
            val cd = data.huskerCooldown3
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDice Throw on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 25f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 25% to use this ability!"))
                return
            }
            data.huskerMagicBar = (data.huskerMagicBar - 25f).coerceAtLeast(0f)
            data.huskerCooldown3 = (1200 * cdMult).toInt()

            player.m_213846_(Component.m_237113_("§d§lDICE THROW!"))
            AbilityHandler.playSound(player, "husker_dice")

            NetworkHandler.sendHuskerVfx(serverLevel, 2, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_().m_82490_(4.5)).m_82520_(0.0, 1.0, 0.0), 1.22f)

            // Three ItemEntity dice are launched at speed 1.1 along look with small random spread
            // and 0.25 extra lift. The value 32767 is passed to m_32010_, and the
            // nexuspowers_dice_bomb tag marks them.
            for (i in 0 until 3) {
                val look = player.m_20154_()
                val dx = (Math.random() - 0.5) * 0.25
                val dy = (Math.random() - 0.5) * 0.12
                val dz = (Math.random() - 0.5) * 0.25
                val vec = Vec3(look.f_82479_ + dx, look.f_82480_ + dy + 0.25, look.f_82481_ + dz).m_82541_().m_82490_(1.1)

                val dice = ItemEntity(level, player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(), ItemStack(ModItems.DICE.get()))
                dice.m_20334_(vec.f_82479_, vec.f_82480_, vec.f_82481_)
                dice.m_32010_(32767)
                dice.m_20049_("nexuspowers_dice_bomb")
                serverLevel.m_7967_(dice)
            }
            success = true
        }
        3 -> { // Deal
            val cd = data.huskerCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDeal on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 10f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 10% to make a deal!"))
                return
            }

            val maxDist = 10.0
            val lookDir = player.m_20154_()

            // The search region is the player's box stretched 10 along look and grown by 2. The
            // loop takes the first other Player the query returns, which need not be the nearest
            // or the one in the crosshair.
            val searchBox = player.m_20191_().m_82369_(lookDir.m_82490_(maxDist)).m_82400_(2.0)
            val targets = serverLevel.m_6249_(player, searchBox) {
                it is Player && it != player
            }

            var targetPlayer: Player? = null
            for (target in targets) {
                if (target is Player) {
                    targetPlayer = target
                    break
                }
            }

            if (targetPlayer != null) {
                val targetNd = targetPlayer.getNexusData()
                // Unlike the Vox deal, no owner check is made here; the request only stores the
                // caster's UUID string in huskerDealRequestFrom and syncs the target.
                targetNd.huskerDealRequestFrom = player.m_20148_().toString()
                NetworkHandler.sync(targetPlayer as ServerPlayer)

                targetPlayer.m_213846_(Component.m_237113_("§d§k???§r §dHusker (${player.m_36316_().name}) is offering you a deal! §ePress [E] to Accept or [N] to Refuse. §dSelling your soul binds you until Husker dies!"))
                player.m_213846_(Component.m_237113_("§aDeal request sent to ${targetPlayer.m_36316_().name}."))
                AbilityHandler.playSound(player, "husker_deal")
                NetworkHandler.sendHuskerVfx(serverLevel, 4, player.m_20182_().m_82520_(0.0, 1.0, 0.0), targetPlayer.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.2f)

                data.huskerMagicBar = (data.huskerMagicBar - 10f).coerceAtLeast(0f)
                data.huskerCooldown4 = (1200 * cdMult).toInt()
                success = true
            } else {
                player.m_213846_(Component.m_237113_("§cNo player targeted! Look directly at a player within 10 blocks."))
            }
        }
        4 -> { // Husker Flight
            if (!data.huskerFlightActive && data.huskerMagicBar < 2f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs at least 2% to enable flight!"))
                return
            }
            data.huskerFlightActive = !data.huskerFlightActive
            player.m_213846_(Component.m_237113_("§dJump Flight: ${if (data.huskerFlightActive) "§aEnabled" else "§cDisabled"}"))
            if (data.huskerFlightActive) {
                NetworkHandler.sendHuskerVfx(serverLevel, 5, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.2f)
            }
            success = true
        }
        5 -> { // Summon Deal Partner
            // Same menu layout as showVoxSoulMenu, with the /summon_husker_soul command. An entry
            // that is not a UUID makes UUID.fromString throw.
            val partners = data.huskerDealPartners.split(",").filter { it.isNotEmpty() }
            if (partners.isEmpty()) {
                player.m_213846_(Component.m_237113_("§cNo deal partners registered!"))
                return
            }

            player.m_213846_(Component.m_237113_("§d=================================="))
            player.m_213846_(Component.m_237113_("§cSelect a soul to summon to you:"))

            val server = player.m_20194_() ?: return
            for (uuidStr in partners) {
                val uuid = UUID.fromString(uuidStr)
                val targetPlayer = server.m_6846_().m_11259_(uuid)
                val pName = targetPlayer?.m_36316_()?.name ?: "Offline Player (${uuidStr.take(6)})"

                if (targetPlayer != null) {
                    val textComp = Component.m_237113_("  §e* §b$pName §a[Click to Summon]")
                    textComp.m_6270_(textComp.m_7383_()
                        .m_131142_(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/summon_husker_soul $uuidStr"))
                        .m_131144_(HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Summon $pName to your position"))))
                    player.m_213846_(textComp)
                } else {
                    player.m_213846_(Component.m_237113_("  §8* §7$pName (Offline)"))
                }
            }
            player.m_213846_(Component.m_237113_("§d=================================="))
        }
    }

    // Only branches that set success reach this sync.
    if (success) {
        NetworkHandler.sync(player as ServerPlayer)
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: LUCIFER
// ══════════════════════════════════════════════════════════════

fun triggerLuciferAbility(player: Player, index: Int) {
    // Runs Lucifer's abilities only on a server-side ServerLevel, behind the same nullify gate.
    // cdMult works as in Husker. Only Angelic Spears and Demon Strength have cooldown counters.
    // Golden Sword toggles, costing 20 only when turned on, and Teleport Dash costs 15 on each
    // use.
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    val cdMult = if (data.noCooldowns) 0f else 1f
    var success = false

    when (index) {
        0 -> { // Golden Sword
            if (data.luciferGoldenSwordActive) {
                // Turning the sword off is free, refunds nothing, and removes every matching item,
                // not just the one it summoned.
                data.luciferGoldenSwordActive = false
                player.m_213846_(Component.m_237113_("§6Golden Sword: §cDeactivated"))

                // Remove every item with the registry path "golden_sword" from the player's inventory
                player.m_150109_().m_36022_({ stack ->
                    val rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_())
                    rl?.m_135815_() == "golden_sword"
                }, -1, player.f_36095_.m_39730_())

                AbilityHandler.playSound(player, "lucifer_sword")
            } else {
                if (data.luciferKingBar < 20f) {
                    player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                    return
                }
                data.luciferKingBar = (data.luciferKingBar - 20f).coerceAtLeast(0f)
                data.luciferGoldenSwordActive = true
                player.m_213846_(Component.m_237113_("§6Golden Sword: §aActivated"))

                // The summoned sword carries the boolean tag nexuspowers_summoned set to true.
                val gs = ItemStack(ModItems.GOLDEN_SWORD.get())
                gs.m_41784_().m_128379_("nexuspowers_summoned", true)

                // If mainhand is empty or air, slot it there.
                if (player.m_21205_().m_41619_()) {
                    // The sword goes to an empty main hand, else into the inventory, and only when
                    // m_36054_ fails, to m_36176_.
                    player.m_21008_(InteractionHand.MAIN_HAND, gs)
                } else {
                    if (!player.m_150109_().m_36054_(gs)) player.m_36176_(gs, false)
                }

                AbilityHandler.playSound(player, "lucifer_sword")
                NetworkHandler.sendLuciferVfx(serverLevel, 0, player.m_20182_(), player.m_20182_().m_82520_(0.0, 2.8, 0.0), 1.3f)
            }
            success = true
        }
        1 -> { // Angelic Spears
            val cd = data.luciferCooldown2
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cAngelic Spears on cooldown: ${cd / 20}s"))
                return
            }
            if (data.luciferKingBar < 40f) {
                player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                return
            }
            data.luciferKingBar = (data.luciferKingBar - 40f).coerceAtLeast(0f)
            data.luciferCooldown2 = (1200 * cdMult).toInt()

            player.m_213846_(Component.m_237113_("§e§lANGELIC SPEARS!"))
            AbilityHandler.playSound(player, "lucifer_spears")

            val look = player.m_20154_()
            val speed = 2.2

            NetworkHandler.sendLuciferVfx(serverLevel, 1, player.m_146892_(), player.m_146892_().m_82549_(look.m_82490_(34.0)), 1.38f)

            // Five arrows fanned by rotating look around the vertical axis by −0.24, −0.12, 0,
            // 0.12 and 0.24 radians, keeping look's y. Each is launched at 2.2 with 0 inaccuracy
            // and carries f_19619_ for 200 ticks.
            for (i in 0 until 5) {
                val offsetAngle = (i - 2) * 0.12
                val dx = look.f_82479_ * Math.cos(offsetAngle) - look.f_82481_ * Math.sin(offsetAngle)
                val dz = look.f_82479_ * Math.sin(offsetAngle) + look.f_82481_ * Math.cos(offsetAngle)
                val dy = look.f_82480_

                val spear = Arrow(level, player)
                spear.m_6686_(dx, dy, dz, speed.toFloat(), 0.0f)
                spear.m_20049_("nexuspowers_angelic_spear")
                spear.m_36870_(MobEffectInstance(MobEffects.f_19619_, 200))
                serverLevel.m_7967_(spear)
            }
            success = true
        }
        2 -> { // Teleport Dash
            if (data.luciferKingBar < 15f) {
                player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                return
            }
            data.luciferKingBar = (data.luciferKingBar - 15f).coerceAtLeast(0f)

            // The dash traces 20 blocks from 1 above the player's position; dashing costs 15 every
            // time and has no cooldown.
            val dashDist = 20.0
            val start = player.m_20182_().m_82520_(0.0, 1.0, 0.0)
            val look = player.m_20154_()
            val targetVec = start.m_82549_(look.m_82490_(dashDist))
            val ray = level.m_45547_(ClipContext(start, targetVec, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            var finalDest = ray.m_82450_()
            // On a block hit the destination backs off 0.5 along look, so the player does not land
            // inside the surface.
            if (ray.m_6662_() != HitResult.Type.MISS) {
                finalDest = finalDest.m_82546_(look.m_82490_(0.5))
            }

            // Step up one block when the landing block is solid
            var landPos = BlockPos(Math.floor(finalDest.f_82479_).toInt(), Math.floor(finalDest.f_82480_).toInt(), Math.floor(finalDest.f_82481_).toInt())
            // If the landing cell reports m_280296_, the destination moves to the bottom of the
            // cell above. Example: y 64.3 in a solid block at 64 becomes y 65.
            if (serverLevel.m_8055_(landPos).m_280296_()) {
                landPos = landPos.m_7494_()
                finalDest = Vec3(finalDest.f_82479_, landPos.m_123342_().toDouble(), finalDest.f_82481_)
            }

            val departure = player.m_20182_()
            player.m_6021_(finalDest.f_82479_, finalDest.f_82480_, finalDest.f_82481_)
            player.m_183634_()
            NetworkHandler.sendLuciferVfx(serverLevel, 2, departure, player.m_20182_(), 1.32f)

            AbilityHandler.playSound(player, "lucifer_teleport")
            success = true
        }
        3 -> { // Demon Strength
            val cd = data.luciferCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDemon Strength on cooldown: ${cd / 20}s"))
                return
            }
            if (data.luciferKingBar < 50f) {
                player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                return
            }
            data.luciferKingBar = (data.luciferKingBar - 50f).coerceAtLeast(0f)
            data.luciferCooldown4 = (2400 * cdMult).toInt()
            // The cooldown and the 600-tick strength timer start together; the three effects below
            // last the same 600 ticks.
            data.luciferDemonStrengthTicks = 600 // 30 seconds

            player.m_213846_(Component.m_237113_("§4§lDEMON STRENGTH ENABLED! ALL POWERS DOUBLED!"))
            AbilityHandler.playSound(player, "lucifer_strength")

            // Apply buffs
            player.m_7292_(MobEffectInstance(MobEffects.f_19600_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 600, 1, false, false, true))

            NetworkHandler.sendLuciferVfxTracked(serverLevel, 3, player, 1.4f)
            success = true
        }
        4 -> { // Universal Flight Toggle
            // Free toggle with no bar check, unlike the Adam and Husker flight toggles.
            data.luciferFlightActive = !data.luciferFlightActive
            player.m_213846_(Component.m_237113_("§6Jump Flight: ${if (data.luciferFlightActive) "§aEnabled" else "§cDisabled"}"))
            if (data.luciferFlightActive) {
                NetworkHandler.sendLuciferVfxTracked(serverLevel, 4, player, 1.25f)
            }
            success = true
        }
    }

    if (success) {
        NetworkHandler.sync(player as ServerPlayer)
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: SANS
// ══════════════════════════════════════════════════════════════

fun triggerSansAbility(player: ServerPlayer, abilityIndex: Int) {
    // Runs Sans's abilities for a ServerPlayer. While sansPowersDisabledTicks is positive, only
    // teleport (index 1) works. The cost check comes first, then the spam counter is updated, and
    // each ability's own cooldown is checked inside its branch. Every call that gets past the
    // early returns is synced at the end.
    val level = player.m_284548_()
    val data = player.getNexusData()

    // Power overload lockout — teleport still available
    val powersDisabled = data.sansPowersDisabledTicks > 0
    // The seconds shown use integer division of the remaining ticks.
    if (powersDisabled && abilityIndex != 1) {
        player.m_213846_(Component.m_237113_("§c⚠ Powers overloaded! Wait ${data.sansPowersDisabledTicks / 20}s"))
        return
    }

    // Resource check
    val cost = when (abilityIndex) {
        // Any other index costs 0, passes the check and matches no branch, but is still synced at
        // the end.
        0 -> 20f  // Bone throw
        1 -> 10f  // Teleportation
        2 -> 35f  // Gaster Blaster
        3 -> 15f  // Gravity Grab
        4 -> 30f  // Mega Ground Bones
        else -> 0f
    }
    if (data.sansBar < cost) {
        player.m_213846_(Component.m_237113_("§9Soul Bar needs at least ${cost.toInt()}% energy to use this ability!"))
        return
    }

    // === SPAM PROTECTION LOGIC ===
    val currentTick = player.f_19797_
    // A press refused for cooldown returns in its branch below and, like one refused for cost,
    // never counts.
    val onCooldown = data.getSansCooldown(abilityIndex) > 0
    // Counts repeated presses of the same ability that are each within 100 ticks of the previous
    // counted press. Example: teleport at ticks 1000, 1045 and 1090 gives counts 1, 2 and 3. A gap
    // over 100 ticks, or a different index, restarts the count at 1.
    if (!onCooldown) {
        if (currentTick - data.sansLastAbilityUseTick > 100) { // 5 sec window
            data.sansLastAbilitySpamCount = 1
            data.sansLastAbilityUsed = abilityIndex
        } else if (abilityIndex == data.sansLastAbilityUsed) {
            data.sansLastAbilitySpamCount++
        } else {
            data.sansLastAbilityUsed = abilityIndex
            data.sansLastAbilitySpamCount = 1
        }
        data.sansLastAbilityUseTick = currentTick
    }

    // The press that brings the count to 3 still runs its ability below; it sets a 200-tick lock
    // for later presses and resets the count to 0.
    var triggeredLockout = false
    if (data.sansLastAbilitySpamCount >= 3) {
        data.sansPowersDisabledTicks = 200 // 10 seconds lockout
        data.sansLastAbilitySpamCount = 0
        triggeredLockout = true
    }

    when (abilityIndex) {
        0 -> {
            // Bone Throw
            val cd = data.sansCooldown1; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Bone Throw on cooldown: ${cd / 20}s")); return
            }
            // Cost and cooldown are paid before the arrow is added.
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            data.sansCooldown1 = 1200 // 60s

            val look = player.m_20154_()
            // An arrow launched along look at 2.8 with 0.5 inaccuracy. m_36781_ gets 9.0, m_20242_
            // and m_20225_ are set true, and the tipped-arrow item carries CustomPotionColor
            // 43263.
            val bone = Arrow(level, player)
            bone.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 2.8f, 0.5f)
            bone.m_36781_(9.0)
            bone.m_20242_(true)
            bone.m_20225_(true)
            bone.m_36878_(ItemStack(Items.f_42738_).apply {
                m_41784_().m_128405_("CustomPotionColor", 43263)
            })
            bone.m_20049_("nexuspowers_sans_bone")
            level.m_7967_(bone)

            AbilityHandler.playSound(player, "sans_bone")
            // Send Bone VFX
            NetworkHandler.sendSansVfx(level, 0, player.m_20182_().m_82520_(0.0, 1.15, 0.0), player.m_20182_().m_82520_(0.0, 1.15, 0.0).m_82549_(look.m_82490_(8.0)), 1.0f)
            player.m_213846_(Component.m_237113_("§9⚀ Bone Throw!"))
        }

        1 -> {
            // Teleportation
            val cd = data.sansCooldown2; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Teleport on cooldown: ${cd / 20}s")); return
            }
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            data.sansCooldown2 = 40 // 2s

            // 32-block teleport
            val maxDist = 32.0
            // Traces 32 blocks from m_146892_. A hit backs off 0.5; a miss puts the destination at
            // the full 32 blocks, wherever that is.
            val eyePos = player.m_146892_()
            val look = player.m_20154_()
            val hit = level.m_45547_(ClipContext(eyePos, eyePos.m_82549_(look.m_82490_(maxDist)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            var dest = if (hit.m_6662_() != HitResult.Type.MISS) hit.m_82450_().m_82546_(look.m_82490_(0.5)) else eyePos.m_82549_(look.m_82490_(maxDist))
            var bPos = BlockPos(Math.floor(dest.f_82479_).toInt(), Math.floor(dest.f_82480_).toInt(), Math.floor(dest.f_82481_).toInt())
            // A solid landing cell moves the destination to the cell above, the same rule as the
            // Lucifer dash.
            if (level.m_8055_(bPos).m_280296_()) {
                bPos = bPos.m_7494_()
                dest = Vec3(dest.f_82479_, bPos.m_123342_().toDouble(), dest.f_82481_)
            }

            val oldPos = player.m_20182_()
            player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_)
            player.m_183634_()
            NetworkHandler.sendSansVfx(level, 1, oldPos, player.m_20182_(), 1.0f)
            AbilityHandler.playSound(player, "sans_teleport")
        }

        2 -> {
            // Gaster Blaster (Summon up to 3 skulls)
            val cd = data.sansCooldown3; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Gaster Blasters on cooldown: ${cd / 20}s")); return
            }
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            data.sansCooldown3 = 1200

            // Searches a box 40 by 10 by 40 around the player for live Mobs and keeps up to 3,
            // sorted by m_20270_ to the player.
            val searchBox = AABB(player.m_20185_() - 20, player.m_20186_() - 5, player.m_20189_() - 20, player.m_20185_() + 20, player.m_20186_() + 5, player.m_20189_() + 20)
            val targets = level.m_6249_(player, searchBox) { it is Mob && it.m_6084_() }
                .sortedBy { it.m_20270_(player) }
                .take(3)

            // With no mobs, count is 0, the cost and cooldown are already spent, and the message
            // reports 0 Gaster Blasters.
            val count = targets.size.coerceAtMost(3)
            for (i in 0 until count) {
                val mob = targets[i] as? Mob ?: continue
                // Index 0, 1, 2 gives offsets −1, 0, 1, placing the launch points 2.5 apart
                // sideways, each 3 ahead along look and 2.5 above the player.
                val offsetIdx = i - 1 // -1, 0, 1
                val offsetVec = player.m_20154_().m_82537_(Vec3(0.0, 1.0, 0.0)).m_82541_()
                val startX = player.m_20185_() + offsetVec.f_82479_ * (offsetIdx * 2.5) + player.m_20154_().f_82479_ * 3.0
                val startY = player.m_20186_() + 2.5
                val startZ = player.m_20189_() + offsetVec.f_82481_ * (offsetIdx * 2.5) + player.m_20154_().f_82481_ * 3.0

                // The direction passed is from the launch point to 1 above the mob's position, and
                // the last argument is 0.
                val blaster = LargeFireball(
                    level,
                    player,
                    mob.m_20185_() - startX,
                    mob.m_20186_() + 1 - startY,
                    mob.m_20189_() - startZ,
                    0
                )
                // The start is written to f_19854_, f_19855_ and f_19856_ as well as through
                // m_6034_, so both sets of coordinates agree on the first tick.
                blaster.f_19854_ = startX
                blaster.f_19855_ = startY
                blaster.f_19856_ = startZ
                blaster.m_6034_(startX, startY, startZ)
                blaster.m_20242_(true)
                blaster.m_37010_(ItemStack(ModItems.GASTER_BLASTER.get()))
                blaster.m_20049_("nexuspowers_gaster_blaster")
                blaster.m_20049_("nexuspowers_owner_${player.m_20148_()}")
                level.m_7967_(blaster)
                NetworkHandler.sendSansVfx(level, 2, Vec3(startX, startY, startZ), mob.m_20182_().m_82520_(0.0, mob.m_20192_() * 0.5, 0.0), 1.0f)
            }
            AbilityHandler.playSound(player, "sans_blaster")
            player.m_213846_(Component.m_237113_("§9☠ $count Gaster Blaster${if (count != 1) "s" else ""} summoned!"))
        }

        3 -> {
            // Gravity Grab / Pull
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            // This ability has no cooldown counter, so the 15 cost and the spam lock are its only
            // limits, and the cost is paid even when no target is found.
            val range = 20.0
            val start = player.m_146892_()
            val look = player.m_20154_()
            val end = start.m_82549_(look.m_82490_(range))

            val searchBox = AABB(
                minOf(start.f_82479_, end.f_82479_) - 2,
                minOf(start.f_82480_, end.f_82480_) - 2,
                minOf(start.f_82481_, end.f_82481_) - 2,
                maxOf(start.f_82479_, end.f_82479_) + 2,
                maxOf(start.f_82480_, end.f_82480_) + 2,
                maxOf(start.f_82481_, end.f_82481_) + 2
            )

            var target: LivingEntity? = null
            var minDistance = range

            // Keeps the nearest candidate. If the 20-block segment crosses its box grown by 0.5,
            // the distance is taken to that point. If not, it counts when its direction toward
            // m_146892_ has a dot above 0.95 with look.
            for (entity in level.m_45933_(player, searchBox)) {
                if (entity is LivingEntity && entity.m_6084_()) {
                    val intersection = entity.m_20191_().m_82400_(0.5).m_82371_(start, end)
                    val dist = if (intersection.isPresent) {
                        start.m_82554_(intersection.get())
                    } else {
                        val dirToEntity = entity.m_146892_().m_82546_(start)
                        val dot = dirToEntity.m_82541_().m_82526_(look)
                        if (dot > 0.95) dirToEntity.m_82553_() else Double.MAX_VALUE
                    }
                    if (dist < minDistance) {
                        minDistance = dist
                        target = entity
                    }
                }
            }

            if (target != null) {
                val eyePos = player.m_146892_()
                val pullTargetPos = eyePos.m_82549_(look.m_82490_(5.0))
                val diff = pullTargetPos.m_82546_(target.m_20182_())
                // A single push toward a point 5 ahead of the eye, at 0.8 plus 0.3 upward, set on
                // the target once rather than over time.
                val pullVec = diff.m_82541_().m_82490_(0.8).m_82520_(0.0, 0.3, 0.0)

                target.m_20256_(pullVec)
                target.f_19864_ = true // Sync immediately

                // Send Sans VFX for the pull spell
                NetworkHandler.sendSansVfx(level, 3, player.m_146892_(), target.m_20182_(), 1.0f)
                AbilityHandler.playSound(player, "sans_grab")
            } else {
                player.m_213846_(Component.m_237113_("§9No target in sight!"))
            }
        }

        4 -> {
            // Mega Ground Bones
            val cd = data.sansCooldown5; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Ground Bones on cooldown: ${cd / 20}s")); return
            }
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            // Paid before the scan, so an empty target area still costs 30 and the 1200-tick
            // cooldown.
            data.sansCooldown5 = 1200

            // Clip target location
            val maxDist = 16.0
            val eyePos = player.m_146892_()
            val look = player.m_20154_()
            val hit = level.m_45547_(ClipContext(eyePos, eyePos.m_82549_(look.m_82490_(maxDist)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            val targetX = if (hit.m_6662_() != HitResult.Type.MISS) hit.m_82450_().f_82479_ else eyePos.f_82479_ + look.f_82479_ * maxDist
            val targetZ = if (hit.m_6662_() != HitResult.Type.MISS) hit.m_82450_().f_82481_ else eyePos.f_82481_ + look.f_82481_ * maxDist

            // Find ground level from player
            var groundY = player.m_146904_()
            // Scans the target column from 5 above to 10 below the player's block y, and takes the
            // first solid cell with a non-solid cell above it, giving ground at testY + 1. With no
            // match, the player's own block y is used.
            for (testY in (player.m_146904_() + 5) downTo (player.m_146904_() - 10)) {
                val pos = BlockPos(Math.floor(targetX).toInt(), testY, Math.floor(targetZ).toInt())
                if (level.m_8055_(pos).m_280296_() && !level.m_8055_(pos.m_7494_()).m_280296_()) {
                    groundY = testY + 1
                    break
                }
            }

            // Spawn sweeping layers of bones that sweep along 3x3 area
            for (dz in -1..1) {
                for (dx in -1..1) {
                    // Stagger spawn by 4 ticks per block to get a "sweeping wave" effect
                    val distZ = Math.abs(dz)
                    val distX = Math.abs(dx)
                    // Nine bones spaced 1.2 apart. The delay is 4 ticks per step of |dx| + |dz|:
                    // centre 0, edges 4, corners 8, so the wave spreads outward.
                    val delay = (distZ + distX) * 4L

                    val bX = targetX + dx * 1.2
                    val bZ = targetZ + dz * 1.2

                    // Each bone is created when its delay runs out, not at cast time, so the
                    // damage below checks who stands there at that moment.
                    ParticleScheduler.schedule(delay.toInt()) {
                        val bone = Arrow(level, player)
                        bone.m_6034_(bX, groundY.toDouble(), bZ)
                        bone.m_20242_(true)
                        bone.m_20225_(true)
                        bone.m_36878_(ItemStack(Items.f_42738_).apply {
                            m_41784_().m_128405_("CustomPotionColor", 43262)
                        })
                        bone.m_20256_(Vec3.f_82478_)
                        level.m_7967_(bone)

                        // Remove bone after 25 ticks
                        ParticleScheduler.schedule(25) {
                            bone.m_146870_()
                        }

                        // Deal damage to standing mob
                        val damageBox = AABB(bX - 0.8, groundY.toDouble(), bZ - 0.8, bX + 0.8, groundY + 2.0, bZ + 0.8)
                        // Each bone strikes live entities in a 1.6 by 2 by 1.6 box above the
                        // ground cell, with 8 from m_269425_, and sets their vertical motion to
                        // 0.6 while keeping the horizontal part. An entity inside two boxes is hit
                        // by each.
                        level.m_6249_(player, damageBox) { it is LivingEntity && it.m_6084_() }.forEach { e ->
                            (e as LivingEntity).m_6469_(level.m_269111_().m_269425_(), 8f)
                            e.m_20256_(Vec3(e.m_20184_().f_82479_, 0.6, e.m_20184_().f_82481_)) // Toss them
                        }

                        AbilityHandler.playSound(player, "sans_ground_bones")
                    }
                }
            }
            NetworkHandler.sendSansVfx(level, 4, player.m_20182_(), Vec3(targetX, groundY.toDouble(), targetZ), 1.0f)
            player.m_213846_(Component.m_237113_("§9☠ Ground Bones!"))
        }
    }

    // Notify player about lockout if triggered
    if (triggeredLockout) {
        // Sent after the ability ran, so the player sees both the ability and the lock message on
        // the same press.
        player.m_213846_(Component.m_237113_("§c⚠ Power Overuse! Abilities locked for 10s (Teleport still available)"))
        AbilityHandler.playSound(player, "sans_speak")
        NetworkHandler.sendSansVfx(level, 5, player.m_20182_(), player.m_146892_(), 1.0f)
    }

    // Sent for every press that got past the early returns, including a zero-cost unknown index.
    NetworkHandler.sync(player)
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: SONIC
// ══════════════════════════════════════════════════════════════

fun triggerSonicAbility(player: ServerPlayer, abilityIndex: Int) {
    // Runs Sonic's abilities for a ServerPlayer. No nullify or spam lock is checked here. The
    // caster is synced at the end unless a branch returned early.
    val level = player.m_284548_()
    val data = player.getNexusData()

    when (abilityIndex) {
        0 -> { // Super Speed
            // Turning Super Speed off is always allowed and starts the 1200-tick cooldown. Turning
            // it on checks the cooldown and at least 15 in sonicBar, but charges nothing here.
            if (data.sonicSuperSpeedActive) {
                data.sonicSuperSpeedActive = false
                data.sonicCooldown1 = 1200 // 60s cooldown after deactivation
                player.m_21195_(MobEffects.f_19596_)
                NetworkHandler.sendSonicVfx(level, 1, player.m_20182_().m_82520_(0.0, 0.7, 0.0), player.m_20182_().m_82549_(player.m_20154_().m_82490_(2.0)), 1.0f)
                player.m_213846_(Component.m_237113_("§eSuper Speed deactivated! Cooldown started."))
            } else {
                val cd = data.sonicCooldown1
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§eSuper Speed on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.sonicBar < 15f) {
                    player.m_213846_(Component.m_237113_("§eNeed at least 15% Speed Energy!"))
                    return
                }
                data.sonicSuperSpeedActive = true
                player.m_213846_(Component.m_237113_("§eSuper Speed activated!"))
                AbilityHandler.playSound(player, "sonic_speed_toggle")
                NetworkHandler.sendSonicVfx(level, 0, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.0f)
            }
        }
        1 -> { // Homing Spin Attack
            val cd = data.sonicCooldown2
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eHoming Spin Dash on cooldown: ${cd / 20}s"))
                return
            }
            if (data.sonicBar < 25f) {
                player.m_213846_(Component.m_237113_("§eNeed at least 25% Speed Energy!"))
                return
            }

            // Find nearest living target in crosshair
            val range = 24.0
            // Aims 24 blocks along look, and the search box is the segment's bounds grown by 4.
            val start = player.m_146892_()
            val look = player.m_20154_()
            val end = start.m_82549_(look.m_82490_(range))

            val searchBox = AABB(
                minOf(start.f_82479_, end.f_82479_) - 4, minOf(start.f_82480_, end.f_82480_) - 4, minOf(start.f_82481_, end.f_82481_) - 4,
                maxOf(start.f_82479_, end.f_82479_) + 4, maxOf(start.f_82480_, end.f_82480_) + 4, maxOf(start.f_82481_, end.f_82481_) + 4
            )

            var target: LivingEntity? = null
            var minDistance = range

            // Keeps the nearest live entity whose middle is under 24 away and within the 0.85
            // cone, ignoring blocks in between.
            for (e in level.m_45933_(player, searchBox)) {
                if (e is LivingEntity && e.m_6084_() && e != player) {
                    val center = e.m_20182_().m_82520_(0.0, e.m_20192_() * 0.5, 0.0)
                    val diff = center.m_82546_(start)
                    val dotProduct = diff.m_82541_().m_82526_(look)

                    // Allow a broad cone (cos threshold of 0.85 corresponds to ~31 degrees)
                    if (dotProduct > 0.85) {
                        val distance = diff.m_82553_()
                        if (distance < minDistance) {
                            minDistance = distance
                            target = e
                        }
                    }
                }
            }

            // Cost and cooldown are paid before the target test, so the no-target fallback jump
            // uses them as well.
            data.sonicBar = (data.sonicBar - 25f).coerceAtLeast(0f)
            data.sonicCooldown2 = 1200 // 60s cooldown

            if (target != null) {
                // Launches the player toward the target's middle at 1.8 plus 0.5 up, and applies 6
                // to the target in the same call, before the player arrives.
                val toTarget = target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.5, 0.0).m_82546_(player.m_20182_()).m_82541_()
                player.m_20256_(toTarget.m_82490_(1.8).m_82520_(0.0, 0.5, 0.0))
                player.f_19864_ = true

                target.m_6469_(level.m_269111_().m_269333_(player), 6f)
                AbilityHandler.playSound(player, "sonic_homing")
                NetworkHandler.sendSonicVfx(level, 2, player.m_20182_().m_82520_(0.0, 0.7, 0.0), target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.5, 0.0), 1.0f)
                player.m_213846_(Component.m_237113_("§e⚁ Homing Spin Dash!"))
            } else {
                // No target: Fallback to flat forward spin dash boost
                player.m_20256_(look.m_82490_(1.4).m_82520_(0.0, 0.9, 0.0))
                // The fallback is a forward jump at 1.4 along look plus 0.9 up, with no damage.
                player.f_19864_ = true

                AbilityHandler.playSound(player, "sonic_homing")
                NetworkHandler.sendSonicVfx(level, 2, player.m_20182_().m_82520_(0.0, 0.7, 0.0), player.m_20182_().m_82549_(look.m_82490_(8.0)).m_82520_(0.0, 2.0, 0.0), 0.85f)
                player.m_213846_(Component.m_237113_("§e⚁ Homing Spin Jump (No target in sight)"))
            }
        }
        2 -> { // Spin Dash (ground rush)
            val cd = data.sonicCooldown3
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eSpin Dash on cooldown: ${cd / 20}s"))
                return
            }
            if (data.sonicBar < 20f) {
                player.m_213846_(Component.m_237113_("§eNeed at least 20% Speed Energy!"))
                return
            }
            data.sonicBar = (data.sonicBar - 20f).coerceAtLeast(0f)
            data.sonicCooldown3 = 1200

            val look = player.m_20154_()
            // launchVec drops look's vertical part, normalizes it to 2.5 horizontally and adds 0.1
            // up, so looking down still dashes level. Looking straight down leaves nothing to
            // normalize.
            val launchVec = look.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(2.5).m_82520_(0.0, 0.1, 0.0)
            player.m_20256_(launchVec)
            player.f_19864_ = true

            // Only entities within 2.2, 1.5, 2.2 of the player's box at the moment of launch take
            // 6 and are pushed along the launch direction at 0.8 plus 0.3 up; anyone reached later
            // is not hit.
            val damageBox = player.m_20191_().m_82377_(2.2, 1.5, 2.2)
            level.m_6249_(player, damageBox) { it is LivingEntity && it.m_6084_() && it != player }.forEach { e ->
                (e as LivingEntity).m_6469_(level.m_269111_().m_269333_(player), 6f)
                e.m_20256_(launchVec.m_82541_().m_82490_(0.8).m_82520_(0.0, 0.3, 0.0))
            }

            AbilityHandler.playSound(player, "sonic_spin_dash")
            NetworkHandler.sendSonicVfx(level, 3, player.m_20182_(), player.m_20182_().m_82549_(launchVec.m_82490_(3.0)), 1.0f)
            player.m_213846_(Component.m_237113_("§e⚂ Spin Dash!"))
        }
        3 -> { // Energy Steal
            val cd = data.sonicCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eEnergy Steal on cooldown: ${cd / 20}s"))
                return
            }
            // Find the nearest other player around the look direction within 15 blocks
            val range = 15.0
            // Takes the nearest other live player within 15 of m_146892_ inside the box around the
            // look segment. There is no angle test beyond that box.
            val start = player.m_146892_()
            val look = player.m_20154_()
            val end = start.m_82549_(look.m_82490_(range))

            val searchBox = AABB(
                minOf(start.f_82479_, end.f_82479_) - 2, minOf(start.f_82480_, end.f_82480_) - 2, minOf(start.f_82481_, end.f_82481_) - 2,
                maxOf(start.f_82479_, end.f_82479_) + 2, maxOf(start.f_82480_, end.f_82480_) + 2, maxOf(start.f_82481_, end.f_82481_) + 2
            )

            var targetPlayer: Player? = null
            var minDistance = range

            for (e in level.m_45933_(player, searchBox)) {
                if (e is Player && e != player && e.m_6084_()) {
                    val diff = e.m_20182_().m_82546_(start)
                    val dist = diff.m_82553_()
                    if (dist < minDistance) {
                        minDistance = dist
                        targetPlayer = e
                    }
                }
            }

            if (targetPlayer == null) {
                player.m_213846_(Component.m_237113_("§cNo player targeted to steal energy from!"))
                return
            }

            // Steals half of the target's current pool, capped by what Sonic lacks of 100.
            // Example: Sonic at 70 and a pool of 80 gives a deficit of 30 and half of 80 is 40, so
            // 30 moves; a pool of 20 moves 10.
            val currentSonicBar = data.sonicBar
            val deficit = (100f - currentSonicBar).coerceAtLeast(0f)

            if (deficit <= 0f) {
                player.m_213846_(Component.m_237113_("§cYour Speed Bar is already full!"))
                return
            }

            // The cooldown starts only after both refusals above, and even if the target's pool is
            // 0 and nothing moves.
            data.sonicCooldown4 = 2400 // 2 minutes cooldown

            val otherData = targetPlayer.getNexusData()
            val otherChar = ModItems.getActiveCharacter(targetPlayer)
            // Any character name not listed, or none, falls back to the hate value.
            val targetEnergyPool = when (otherChar) {
                "eggman" -> otherData.eggmanChaosBar
                "husker" -> otherData.huskerMagicBar
                "alastor" -> otherData.soulBar
                "vox" -> otherData.voxElectricBar
                "adam" -> otherData.adamAngelBar
                "sans" -> otherData.sansBar
                "lucifer" -> otherData.luciferKingBar
                else -> otherData.hate
            }

            val actualMaxSteal = targetEnergyPool / 2f
            val finalStealAmount = actualMaxSteal.coerceAtMost(deficit)

            // Deplete target energy
            when (otherChar) {
                "eggman" -> otherData.eggmanChaosBar = (otherData.eggmanChaosBar - finalStealAmount).coerceAtLeast(0f)
                "husker" -> otherData.huskerMagicBar = (otherData.huskerMagicBar - finalStealAmount).coerceAtLeast(0f)
                "alastor" -> otherData.soulBar = (otherData.soulBar - finalStealAmount).coerceAtLeast(0f)
                "vox" -> otherData.voxElectricBar = (otherData.voxElectricBar - finalStealAmount).coerceAtLeast(0f)
                "adam" -> otherData.adamAngelBar = (otherData.adamAngelBar - finalStealAmount).coerceAtLeast(0f)
                "sans" -> otherData.sansBar = (otherData.sansBar - finalStealAmount).coerceAtLeast(0f)
                "lucifer" -> otherData.luciferKingBar = (otherData.luciferKingBar - finalStealAmount).coerceAtLeast(0f)
                else -> otherData.hate = (otherData.hate - finalStealAmount).coerceAtLeast(0f)
            }

            // Add energy to Sonic
            data.sonicBar = (data.sonicBar + finalStealAmount).coerceAtMost(100f)

            // The amount shown is truncated by toInt, so 12.5 shows as 12.
            targetPlayer.m_213846_(Component.m_237113_("§cYour energy was stolen by Sonic!"))
            player.m_213846_(Component.m_237113_("§e⚃ Energy stolen from ${targetPlayer.m_36316_().name}! (+${finalStealAmount.toInt()}% Speed Energy)"))

            // Only the target is synced here; the caster's sync comes at the end of the function.
            NetworkHandler.sync(targetPlayer as ServerPlayer)
            AbilityHandler.playSound(player, "sonic_steal")
            NetworkHandler.sendSonicVfx(level, 4, player.m_20182_().m_82520_(0.0, 0.9, 0.0), targetPlayer.m_20182_().m_82520_(0.0, 0.9, 0.0), 1.0f)
        }
        4 -> { // Speed Boost / Dash Forward
            val cd = data.sonicCooldown5
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eSpeed Boost on cooldown: ${cd / 20}s"))
                return
            }
            if (data.sonicBar < 10f) {
                player.m_213846_(Component.m_237113_("§eNeed at least 10% Speed Energy!"))
                return
            }
            data.sonicBar = (data.sonicBar - 10f).coerceAtLeast(0f)
            data.sonicCooldown5 = 400 // 20s cooldown

            // Set player speed forward
            val look = player.m_20154_()
            // Replaces the current motion, vertical part included, with look scaled by 2.2.
            player.m_20256_(look.m_82490_(2.2))
            player.f_19864_ = true

            AbilityHandler.playSound(player, "sonic_boost")
            NetworkHandler.sendSonicVfx(level, 5, player.m_20182_().m_82520_(0.0, 0.7, 0.0), player.m_20182_().m_82549_(look.m_82490_(8.0)).m_82520_(0.0, 0.7, 0.0), 1.0f)
            player.m_213846_(Component.m_237113_("§e⚄ Speed Boost!"))
        }
    }

    NetworkHandler.sync(player)
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: CHARLIE
// ══════════════════════════════════════════════════════════════

fun triggerCharlieAbility(player: Player, index: Int) {
    // Runs Charlie's abilities only on a server-side ServerLevel, behind the same nullify gate.
    // Costs come out of songBar with a floor of zero. Cooldowns are scaled by cdMult, so
    // noCooldowns gives zero. Several branches only start timers, such as charlieNotesTicks,
    // charlieShieldTicks and charlieStrengthTicks, that this function never reads.
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    // cdMult is 0 with noCooldowns set and 1 otherwise, multiplied into each cooldown below.
    val cdMult = if (data.noCooldowns) 0f else 1f

    when (index) {
        0 -> { // Gold Magic Notes
            val remaining = data.charlieCooldown1
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cGold Magic Notes on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.songBar < 15f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 15f).coerceAtLeast(0f)
            data.charlieCooldown1 = (600 * cdMult).toInt() // 30s cooldown
            // The notes last 60 ticks; the cooldown is 600 ticks, or 0 with noCooldowns.
            data.charlieNotesTicks = 20 * 3 // 3s
            player.m_213846_(Component.m_237113_("§e🎤 Gold Magic Notes activated!"))

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.8f)
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.5f)

            NetworkHandler.sendCharlieVfx(serverLevel, 0, player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(5.0)), 1.0f, player.m_19879_())
        }
        1 -> { // Fire Ball
            val remaining = data.charlieCooldown2
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cFire ball on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.songBar < 10f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 10f).coerceAtLeast(0f)
            data.charlieCooldown2 = (800 * cdMult).toInt()

            // Shoot fire ball
            val launchX = player.m_20154_().f_82479_
            val launchY = player.m_20154_().f_82480_
            val launchZ = player.m_20154_().f_82481_

            // Built with look as its direction, then moved to 0.2 below m_20188_ at the player's x
            // and z.
            val ball = SmallFireball(
                level,
                player,
                launchX,
                launchY,
                launchZ
            ).apply {
                m_6034_(player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_())
                m_20049_("nexuspowers_charlie_fireball")
            }

            serverLevel.m_7967_(ball)

            // Audio Cast Sound
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.2f)
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 0.8f, 1.4f)

            val direction = player.m_20154_()
            val startSpawn = Vec3(player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_())
            NetworkHandler.sendCharlieVfx(serverLevel, 1, startSpawn, startSpawn.m_82549_(direction.m_82490_(6.0)), 1.0f)

            player.m_213846_(Component.m_237113_("§e🔥 Shot a gold fire ball!"))
        }
        2 -> { // Gold Shield
            val remaining = data.charlieCooldown3
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cGold shield on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.songBar < 30f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 30f).coerceAtLeast(0f)
            data.charlieCooldown3 = (1000 * cdMult).toInt()
            // The shield timer is 120 ticks; nothing here reduces damage, the timer only records
            // that the shield is up.
            data.charlieShieldTicks = 20 * 6 // 6s Duration shield

            player.m_213846_(Component.m_237113_("§e🛡️ Gold shield active!"))
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.3f)

            NetworkHandler.sendCharlieVfx(serverLevel, 2, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.0f, player.m_19879_())
        }
        3 -> { // Demon Strength
            val cd = data.charlieCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDemon Strength on cooldown: ${cd / 20}s"))
                return
            }
            if (data.songBar < 50f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 50f).coerceAtLeast(0f)
            data.charlieCooldown4 = (2400 * cdMult).toInt()
            // Same three effects and 600-tick duration as Lucifer's Demon Strength, with the same
            // sound key.
            data.charlieStrengthTicks = 600 // 30s Duration

            player.m_213846_(Component.m_237113_("§4§lDEMON STRENGTH ENABLED! ALL POWERS DOUBLED!"))
            AbilityHandler.playSound(player, "lucifer_strength")
            player.m_7292_(MobEffectInstance(MobEffects.f_19600_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 600, 1, false, false, true))

            NetworkHandler.sendCharlieVfx(serverLevel, 3, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.15f, player.m_19879_())
        }
        4 -> { // Regeneration Aura
            val cd = data.charlieCooldown5
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cRegeneration Aura on cooldown: ${cd / 20}s"))
                return
            }
            if (data.songBar < 40f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 40f).coerceAtLeast(0f)
            data.charlieCooldown5 = (1000 * cdMult).toInt()

            // Regen non-hostile living entities around player
            val range = 12.0
            // The box is the player's box grown by 12.
            val bounds = player.m_20191_().m_82400_(range)

            // Every live LivingEntity in range that is not an Enemy qualifies, not only players.
            // It and the caster get f_19605_ at amplifier 2 for 80 ticks.
            val players = serverLevel.m_6249_(player, bounds) { e -> e is LivingEntity && e.m_6084_() && e !is Enemy }
            player.m_7292_(MobEffectInstance(MobEffects.f_19605_, 20 * 4, 2, false, true, true))

            players.forEach {
                if (it is LivingEntity) {
                    it.m_7292_(MobEffectInstance(MobEffects.f_19605_, 20 * 4, 2, false, true, true))
                }
            }
            player.m_213846_(Component.m_237113_("§e💖 Regeneration Aura activated!"))

            // Audio Heal Sound
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 0.4f, 1.6f)
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.0f, 1.4f)

            NetworkHandler.sendCharlieVfx(serverLevel, 4, player.m_20182_(), player.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.0f, player.m_19879_())
        }
    }

    // Synced after any branch that did not return early, and also for an index outside 0 to 4.
    if (player is ServerPlayer) {
        NetworkHandler.sync(player)
    }
}
