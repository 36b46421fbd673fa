/*
 * Registers the mod's items on one Forge DeferredRegister and provides static lookups that find a
 * particular item on a player. It also copies stats between a player's getNexusData() and an item
 * stack's tag. Each registry entry is a supplier that the register runs later, so block items only
 * call ModBlocks' get() once their item is created. Each getEquipped* lookup checks the player's
 * own stacks (hands, and for some items the head slot, the inventory or a stored knife snapshot),
 * then Curios, and otherwise returns ItemStack.f_41583_; each has* negates m_41619_ on that
 * result. getActiveCharacter runs the has* checks in a fixed priority, while syncFromItem and
 * syncToItem only move data for the player named in the stack's OwnerName.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.block.SoulRecallAltarItem
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.item.AmuletOfDaylightItem
import com.nexus.nexuspowers.item.MightOfLilithKeyItem
import com.nexus.nexuspowers.item.TheMaskItem
import com.nexus.nexuspowers.item.WarpTopazGauntletItem

import java.util.concurrent.Callable

import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

import org.apache.commons.lang3.tuple.ImmutableTriple

import top.theillusivec4.curios.api.CuriosApi

object ModItems {
    /**
     * All entries below go on this register under the nexuspowers namespace. The path given to
     * each register call is the same string the lookups further down compare against m_135815_, so
     * renaming an entry here (for example "apple_staff") without changing those literals would
     * stop the matching has* method from finding it.
     */
    val REGISTRY: DeferredRegister<Item> = DeferredRegister.create(ForgeRegistries.ITEMS, "nexuspowers")

    // Registered Items
    val RED_KNIFE: RegistryObject<RedKnifeItem> = REGISTRY.register("red_knife") { RedKnifeItem() }
    /**
     * Each supplier lambda builds a new item instance only when the register runs it, not when
     * this object is initialised.
     */
    val RADIO_STAFF: RegistryObject<RadioStaffItem> = REGISTRY.register("radio_staff") { RadioStaffItem() }
    val CREEPER_FUSE: RegistryObject<CreeperFuseItem> = REGISTRY.register("creeper_fuse") { CreeperFuseItem() }
    val ENDERMAN_TELEPORT: RegistryObject<EndermanTeleportItem> = REGISTRY.register("enderman_teleport") { EndermanTeleportItem() }
    val VOX_HAT: RegistryObject<VoxHatItem> = REGISTRY.register("vox_hat") { VoxHatItem() }
    val EGGMAN_GLOVES: RegistryObject<EggmanGlovesItem> = REGISTRY.register("eggman_gloves") { EggmanGlovesItem() }
    val GUITAR: RegistryObject<GuitarItem> = REGISTRY.register("guitar") { GuitarItem() }
    val TOP_HAT: RegistryObject<TopHatItem> = REGISTRY.register("top_hat") { TopHatItem() }
    val DICE: RegistryObject<DiceItem> = REGISTRY.register("dice") { DiceItem() }
    
    val APPLE_STAFF: RegistryObject<AppleStaffItem> = REGISTRY.register("apple_staff") { AppleStaffItem() }
    val GOLDEN_SWORD: RegistryObject<GoldenSwordItem> = REGISTRY.register("golden_sword") { GoldenSwordItem() }
    val BLUE_EYE: RegistryObject<BlueEyeItem> = REGISTRY.register("blue_eye") { BlueEyeItem() }
    /**
     * Registered as a plain Item with default Properties, with no custom class behind it.
     */
    val GASTER_BLASTER: RegistryObject<Item> = REGISTRY.register("gaster_blaster") { Item(Item.Properties()) }

    // Sonic item registration
    val SPEED_SHOES: RegistryObject<SpeedShoesItem> = REGISTRY.register("speed_shoes") { SpeedShoesItem() }

    // The Mask item registration
    val THE_MASK: RegistryObject<TheMaskItem> = REGISTRY.register("the_mask") { TheMaskItem() }

    val WARP_TOPAZ_GAUNTLET: RegistryObject<WarpTopazGauntletItem> = REGISTRY.register("warp_topaz_gauntlet") {
        WarpTopazGauntletItem()
    }

    // Trollhunter assets
    val AMULET_OF_DAYLIGHT: RegistryObject<AmuletOfDaylightItem> = REGISTRY.register("amulet_of_daylight") {
        AmuletOfDaylightItem()
    }
    val MIGHT_OF_LILITH: RegistryObject<BlockItem> = REGISTRY.register("might_of_lilith") {
        // The block instance is fetched inside the supplier, so ModBlocks.MIGHT_OF_LILITH must
        // already be registered by the time the item register runs its suppliers.
        BlockItem(ModBlocks.MIGHT_OF_LILITH.get(), Item.Properties())
    }
    val MIGHT_OF_LILITH_KEY: RegistryObject<MightOfLilithKeyItem> = REGISTRY.register("might_of_lilith_key") {
        MightOfLilithKeyItem()
    }

    val VOX_TEK_TV: RegistryObject<BlockItem> = REGISTRY.register("vox_tek_tv") {
        BlockItem(ModBlocks.VOX_TEK_TV.get(), Item.Properties())
    }
    val KEE_KEY: RegistryObject<KeeKeyItem> = REGISTRY.register("kee_key") {
        KeeKeyItem()
    }
    val POWER_NULLIFIER: RegistryObject<BlockItem> = REGISTRY.register("power_nullifier") {
        BlockItem(ModBlocks.POWER_NULLIFIER.get(), Item.Properties())
    }
    /**
     * Uses the same class as ENDERMAN_TELEPORT but under its own registry path, so path-based
     * checks can tell the two apart.
     */
    val BLOOD_PEARL_OF_TELEPORTATION: RegistryObject<EndermanTeleportItem> = REGISTRY.register("blood_pearl_of_teleportation") {
        EndermanTeleportItem()
    }

    /**
     * Goes through the blockItem helper below, so its type is RegistryObject<BlockItem> even
     * though no type is written here.
     */
    val HEAVEN_ANCHOR = blockItem("heaven_anchor", ModBlocks.HEAVEN_ANCHOR)
    val SOUL_RECALL_ALTAR: RegistryObject<SoulRecallAltarItem> = REGISTRY.register("soul_recall_altar") {
        // Unlike the blockItem entries, the altar uses its own BlockItem subclass, which receives
        // the resolved block as its only argument.
        SoulRecallAltarItem(ModBlocks.SOUL_RECALL_ALTAR.get())
    }

    // Heaven and Hell city blocks, in the order of ModBlocks.
    val AUREATE_BRICKS = blockItem("aureate_bricks", ModBlocks.AUREATE_BRICKS)
    val AUREATE_BRICK_WALL = blockItem("aureate_brick_wall", ModBlocks.AUREATE_BRICK_WALL)
    val CELESTIAL_GLASS_CYAN = blockItem("celestial_glass_cyan", ModBlocks.CELESTIAL_GLASS_CYAN)
    val CELESTIAL_GLASS_GOLD = blockItem("celestial_glass_gold", ModBlocks.CELESTIAL_GLASS_GOLD)
    val CELESTIAL_GLASS_ROSE = blockItem("celestial_glass_rose", ModBlocks.CELESTIAL_GLASS_ROSE)
    val CELESTIAL_MARBLE = blockItem("celestial_marble", ModBlocks.CELESTIAL_MARBLE)
    val CLOUDSTONE = blockItem("cloudstone", ModBlocks.CLOUDSTONE)
    val GILDED_MARBLE = blockItem("gilded_marble", ModBlocks.GILDED_MARBLE)
    val GILDED_MARBLE_SLAB = blockItem("gilded_marble_slab", ModBlocks.GILDED_MARBLE_SLAB)
    val HALO_GOLD = blockItem("halo_gold", ModBlocks.HALO_GOLD)
    val HEAVEN_CLOUD = blockItem("heaven_cloud", ModBlocks.HEAVEN_CLOUD)
    val HELLSTONE_WALL = blockItem("hellstone_wall", ModBlocks.HELLSTONE_WALL)
    val INFERNAL_BRICKS = blockItem("infernal_bricks", ModBlocks.INFERNAL_BRICKS)
    val INFERNAL_BRICK_SLAB = blockItem("infernal_brick_slab", ModBlocks.INFERNAL_BRICK_SLAB)
    val INFERNAL_BRICK_STAIRS = blockItem("infernal_brick_stairs", ModBlocks.INFERNAL_BRICK_STAIRS)
    val INFERNAL_BRICK_WALL = blockItem("infernal_brick_wall", ModBlocks.INFERNAL_BRICK_WALL)
    val INFERNAL_GLASS_CRIMSON = blockItem("infernal_glass_crimson", ModBlocks.INFERNAL_GLASS_CRIMSON)
    val INFERNAL_GLASS_CYAN = blockItem("infernal_glass_cyan", ModBlocks.INFERNAL_GLASS_CYAN)
    val INFERNAL_GLASS_GOLD = blockItem("infernal_glass_gold", ModBlocks.INFERNAL_GLASS_GOLD)
    val INFERNAL_GLASS_MAGENTA = blockItem("infernal_glass_magenta", ModBlocks.INFERNAL_GLASS_MAGENTA)
    val INFERNAL_PAVEMENT = blockItem("infernal_pavement", ModBlocks.INFERNAL_PAVEMENT)
    val INFERNAL_TILES = blockItem("infernal_tiles", ModBlocks.INFERNAL_TILES)
    val INFERNAL_TILE_STAIRS = blockItem("infernal_tile_stairs", ModBlocks.INFERNAL_TILE_STAIRS)
    val LAVENDER_CHROME = blockItem("lavender_chrome", ModBlocks.LAVENDER_CHROME)
    val NEON_CRIMSON = blockItem("neon_crimson", ModBlocks.NEON_CRIMSON)
    val NEON_CYAN = blockItem("neon_cyan", ModBlocks.NEON_CYAN)
    val NEON_GOLD = blockItem("neon_gold", ModBlocks.NEON_GOLD)
    val NEON_MAGENTA = blockItem("neon_magenta", ModBlocks.NEON_MAGENTA)
    val PEARL_TILES = blockItem("pearl_tiles", ModBlocks.PEARL_TILES)
    val RADIANCE_CYAN = blockItem("radiance_cyan", ModBlocks.RADIANCE_CYAN)
    val RADIANCE_ROSE = blockItem("radiance_rose", ModBlocks.RADIANCE_ROSE)
    val RADIANCE_VIOLET = blockItem("radiance_violet", ModBlocks.RADIANCE_VIOLET)
    val ROSE_QUARTZ_PANELS = blockItem("rose_quartz_panels", ModBlocks.ROSE_QUARTZ_PANELS)
    val STARLIGHT_GLASS = blockItem("starlight_glass", ModBlocks.STARLIGHT_GLASS)

    /**
     * As with MIGHT_OF_LILITH above, the block is resolved only when the supplier runs.
     */
    private fun blockItem(name: String, block: RegistryObject<out Block>): RegistryObject<BlockItem> =
        REGISTRY.register(name) { BlockItem(block.get(), Item.Properties()) }

    /**
     * DistExecutor.unsafeCallWhenOn only runs the callable on the client dist and returns null on
     * any other dist, so server code can call this without touching the Minecraft class. The outer
     * lambda only supplies the Callable; the inner Callable is what actually reads f_91074_, which
     * can itself be null.
     */
    @JvmStatic
    fun getClientPlayerSafe(): Player? {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT) { 
            Callable { Minecraft.m_91087_().f_91074_ } 
        }
    }

    /**
     * Checks in order main hand, off hand, then any Curios slot, and returns the first stack whose
     * registry path is "apple_staff". If a staff is in both hands, the main-hand stack is
     * returned. If none is found, it returns ItemStack.f_41583_.
     */
    @JvmStatic
    fun getEquippedAppleStaff(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        // getKey can return null, in which case let is skipped and the search moves on. The return
        // inside let leaves the whole function because let is inline.
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "apple_staff") return mainHand }
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "apple_staff") return offHand }

        // Calls into Curios are wrapped so that a LinkageError (such as a missing class when
        // Curios is not loaded) or any other exception is swallowed, and the method falls through
        // to the fallback.
        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "apple_staff"
            }, player)
            if (result.isPresent) {
                // findEquippedCurio wraps a triple whose right element is the matched stack; the
                // slot identifier and index in the other two elements are ignored.
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: Exception) {}
        
        return ItemStack.f_41583_
    }

    /**
     * True exactly when the lookup returned something other than a stack for which m_41619_ holds.
     */
    @JvmStatic
    fun hasAppleStaff(player: Player): Boolean = !getEquippedAppleStaff(player).m_41619_()

    /**
     * Only the two hand stacks are checked. There is no Curios or armour-slot search, so a golden
     * sword in a Curios slot is not found.
     */
    @JvmStatic
    fun getEquippedGoldenSword(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "golden_sword") return mainHand }
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "golden_sword") return offHand }

        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasGoldenSword(player: Player): Boolean = !getEquippedGoldenSword(player).m_41619_()

    /**
     * Same order as getEquippedAppleStaff (main hand, off hand, Curios, then fallback), but
     * matching the path "kee_key".
     */
    @JvmStatic
    fun getEquippedKeeKey(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "kee_key") return mainHand }
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "kee_key") return offHand }

        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "kee_key"
            }, player)
            if (result.isPresent) {
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasKeeKey(player: Player): Boolean = !getEquippedKeeKey(player).m_41619_()

    /**
     * Same search order as the apple staff lookup, matching the path "guitar".
     */
    @JvmStatic
    fun getEquippedGuitar(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "guitar") return mainHand }
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "guitar") return offHand }

        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "guitar"
            }, player)
            if (result.isPresent) {
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasGuitar(player: Player): Boolean = !getEquippedGuitar(player).m_41619_()

    /**
     * Returns a Boolean directly instead of a stack. Any error thrown while calling Curios is
     * reported as false rather than as a failure.
     */
    @JvmStatic
    fun hasEggmanGloves(player: Player): Boolean {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "eggman_gloves") return true }
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "eggman_gloves") return true }
        
        return try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "eggman_gloves"
            }, player)
            result.isPresent
        } catch (e: LinkageError) {
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Same search order as the apple staff lookup, matching the path "radio_staff".
     */
    @JvmStatic
    fun getEquippedRadioStaff(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "radio_staff") return mainHand }
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "radio_staff") return offHand }

        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "radio_staff"
            }, player)
            if (result.isPresent) {
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasRadioStaff(player: Player): Boolean = !getEquippedRadioStaff(player).m_41619_()

    /**
     * Checks main hand, off hand, the EquipmentSlot.HEAD stack and then Curios, in that order. A
     * hat worn on the head is therefore only returned when neither hand holds one.
     */
    @JvmStatic
    fun getEquippedTopHat(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        val headSlot = player.m_6844_(EquipmentSlot.HEAD)
        
        // A null key gives a null id, which never equals "top_hat", so a missing registry entry
        // simply counts as no match.
        val idMainHand = ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.m_135815_()
        if (idMainHand == "top_hat") return mainHand
        
        val idOffHand = ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.m_135815_()
        if (idOffHand == "top_hat") return offHand
        
        val idHead = ForgeRegistries.ITEMS.getKey(headSlot.m_41720_())?.m_135815_()
        if (idHead == "top_hat") return headSlot
        
        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "top_hat"
            }, player)
            if (result.isPresent) {
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: java.lang.Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasTopHat(player: Player): Boolean = !getEquippedTopHat(player).m_41619_()

    /**
     * Returns a single character tag, using the first check that passes in this order. A player
     * holding the kee_key and wearing a top_hat gets "charlie", because hasKeeKey runs before
     * hasTopHat. Adding a new character means choosing its place in this chain. Each check may
     * search Curios, so one call can scan the player's equipment many times.
     */
    @JvmStatic
    fun getActiveCharacter(player: Player): String {
        if (hasTheMask(player)) return "mask"
        if (hasActiveTrollhunter(player)) return "trollhunter"
        if (hasStarlineGauntlet(player)) return "starline"
        if (hasKeeKey(player)) return "charlie"
        // Either item on its own is enough for "lucifer". The apple staff is tested first, and the
        // || skips the sword check when the staff is found.
        if (hasAppleStaff(player) || hasGoldenSword(player)) return "lucifer"
        if (hasTopHat(player)) return "husker"
        if (hasGuitar(player)) return "adam"
        if (hasRadioStaff(player)) return "alastor"
        if (hasKnife(player)) return "chara"
        if (hasVoxHat(player)) return "vox"
        if (hasEggmanGloves(player)) return "eggman"
        if (hasSansBlueEye(player)) return "sans"
        if (hasSonicSpeedShoes(player)) return "sonic"
        return "none"
    }

    /**
     * Only the head slot is checked. A mask held in a hand or placed in a Curios slot does not
     * count.
     */
    @JvmStatic
    fun getEquippedTheMask(player: Player): ItemStack {
        val head = player.m_6844_(EquipmentSlot.HEAD)
        ForgeRegistries.ITEMS.getKey(head.m_41720_())?.let { if (it.m_135815_() == "the_mask") return head }
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasTheMask(player: Player): Boolean = !getEquippedTheMask(player).m_41619_()

    /**
     * Each place is matched either by the item being a WarpTopazGauntletItem (subclasses included)
     * or by the registry path "warp_topaz_gauntlet". The search order is main hand, off hand, then
     * Curios.
     */
    @JvmStatic
    fun getEquippedStarlineGauntlet(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        if (mainHand.m_41720_() is WarpTopazGauntletItem) return mainHand
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "warp_topaz_gauntlet") return mainHand }

        if (offHand.m_41720_() is WarpTopazGauntletItem) return offHand
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "warp_topaz_gauntlet") return offHand }

        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                stack.m_41720_() is WarpTopazGauntletItem || ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "warp_topaz_gauntlet"
            }, player)
            if (result.isPresent) {
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: java.lang.Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasStarlineGauntlet(player: Player): Boolean = !getEquippedStarlineGauntlet(player).m_41619_()

    /**
     * One match predicate is shared by all four places searched: main hand, off hand, inventory
     * list, then Curios. A stack matches if it is an AmuletOfDaylightItem or has the path
     * "amulet_of_daylight".
     */
    @JvmStatic
    fun getEquippedTrollhunterAmulet(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        val match = { stack: ItemStack ->
            stack.m_41720_() is AmuletOfDaylightItem || ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "amulet_of_daylight"
        }

        if (match(mainHand)) return mainHand
        if (match(offHand)) return offHand
        
        // Search inventory
        val inv = player.m_150109_().f_35974_
        // firstOrNull walks f_35974_ in list order, and the first matching stack is returned from
        // the whole function through the inline let.
        inv.firstOrNull { match(it) }?.let { return it }

        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                match(stack)
            }, player)
            if (result.isPresent) {
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: java.lang.Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasTrollhunterAmulet(player: Player): Boolean = !getEquippedTrollhunterAmulet(player).m_41619_()

    /**
     * The trollhunterAwakened flag is read first, and && skips the amulet search entirely when the
     * flag is false. Holding the amulet alone is not enough for getActiveCharacter to return
     * "trollhunter".
     */
    @JvmStatic
    fun hasActiveTrollhunter(player: Player): Boolean = player.getNexusData().trollhunterAwakened && hasTrollhunterAmulet(player)

    /**
     * Checks the EquipmentSlot.FEET stack and then Curios. Shoes held in a hand are not counted.
     */
    @JvmStatic
    fun hasSonicSpeedShoes(player: Player): Boolean {
        val feet = player.m_6844_(EquipmentSlot.FEET)
        ForgeRegistries.ITEMS.getKey(feet.m_41720_())?.let { if (it.m_135815_() == "speed_shoes") return true }
        return try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "speed_shoes"
            }, player)
            result.isPresent
        } catch (e: LinkageError) {
            false
        } catch (e: java.lang.Exception) {
            false
        }
    }

    /**
     * Checks the EquipmentSlot.HEAD stack and then Curios, matching the path "blue_eye". Any
     * Curios error gives false.
     */
    @JvmStatic
    fun hasSansBlueEye(player: Player): Boolean {
        val head = player.m_6844_(EquipmentSlot.HEAD)
        ForgeRegistries.ITEMS.getKey(head.m_41720_())?.let { if (it.m_135815_() == "blue_eye") return true }
        return try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "blue_eye"
            }, player)
            result.isPresent
        } catch (e: LinkageError) {
            false
        } catch (e: java.lang.Exception) {
            false
        }
    }

    /**
     * Same order as getEquippedTopHat (main hand, off hand, head slot, Curios), matching
     * "vox_hat".
     */
    @JvmStatic
    fun getEquippedVoxHat(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        val headSlot = player.m_6844_(EquipmentSlot.HEAD)
        
        val idMainHand = ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.m_135815_()
        if (idMainHand == "vox_hat") return mainHand
        
        val idOffHand = ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.m_135815_()
        if (idOffHand == "vox_hat") return offHand
        
        val idHead = ForgeRegistries.ITEMS.getKey(headSlot.m_41720_())?.m_135815_()
        if (idHead == "vox_hat") return headSlot
        
        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "vox_hat"
            }, player)
            if (result.isPresent) {
                return (result.get() as ImmutableTriple<*, *, ItemStack>).right as ItemStack
            }
        } catch (e: LinkageError) {
        } catch (e: Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasVoxHat(player: Player): Boolean = !getEquippedVoxHat(player).m_41619_()

    /**
     * The search order is main hand, off hand, then the possessedKnifeStack snapshot that
     * syncToItem stores while an entity is possessed, then Curios. Through the snapshot, the knife
     * keeps counting for hasKnife and getActiveCharacter even when it is in neither hand.
     */
    @JvmStatic
    fun getEquippedKnife(player: Player): ItemStack {
        val mainHand = player.m_21205_()
        val offHand = player.m_21206_()
        
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_())?.let { if (it.m_135815_() == "red_knife") return mainHand }
        ForgeRegistries.ITEMS.getKey(offHand.m_41720_())?.let { if (it.m_135815_() == "red_knife") return offHand }

        val data = player.getNexusData()
        // The snapshot is only rebuilt when its tag passes m_128441_ for "id". The rebuilt stack
        // is then checked both with m_41619_ and by its registry path before it is returned.
        if (data.possessedKnifeStack.m_128441_("id")) {
            val stored = ItemStack.m_41712_(data.possessedKnifeStack)
            if (!stored.m_41619_() && ForgeRegistries.ITEMS.getKey(stored.m_41720_())?.m_135815_() == "red_knife") {
                return stored
            }
        }

        try {
            val result = CuriosApi.getCuriosHelper().findEquippedCurio({ stack ->
                ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "red_knife"
            }, player)
            if (result.isPresent) {
                // The triple is already typed with ItemStack on the right here, so right is
                // returned without a second cast.
                val triple = result.get() as ImmutableTriple<*, *, ItemStack>
                return triple.right
            }
        } catch (e: LinkageError) {
        } catch (e: java.lang.Exception) {}
        
        return ItemStack.f_41583_
    }

    @JvmStatic
    fun hasKnife(player: Player): Boolean = !getEquippedKnife(player).m_41619_()

    /**
     * Copies stats stored in the stack's tag into the player's data, and claims ownership of the
     * stack if it has none. Keys missing from the tag leave the matching data field unchanged. For
     * a newly obtained stack this should run before syncToItem, because syncToItem writes nothing
     * until OwnerName exists.
     */
    @JvmStatic
    fun syncFromItem(player: Player, stack: ItemStack) {
        // Nothing happens when player.m_9236_().f_46443_ is true, and the same guard is used in
        // syncToItem.
        if (player.m_9236_().f_46443_) return
        val tag = stack.m_41784_()
        val data = player.getNexusData()

        // The first player to sync an unowned item becomes its owner
        if (!tag.m_128441_("OwnerName")) {
            tag.m_128359_("OwnerName", player.m_36316_().name)
            tag.m_128359_("OwnerUUID", player.m_20148_().toString())
        }

        // Ownership is compared by OwnerName only. OwnerUUID is written above but never read in
        // this object, so a stack owned by someone else is left untouched and its stats are not
        // loaded.
        if (tag.m_128461_("OwnerName") == player.m_36316_().name) {
            // Tag keys and data fields do not share names: "Rage" maps to data.hate and
            // "Charges_0" maps to data.slashCharges. This mapping must stay the same as in
            // syncToItem.
            if (tag.m_128441_("Rage")) data.hate = tag.m_128457_("Rage")
            if (tag.m_128441_("Charges_0")) data.slashCharges = tag.m_128451_("Charges_0")
            if (tag.m_128441_("SongBar")) data.songBar = tag.m_128457_("SongBar")
            
            // Indices 0 to 4 are read, so up to ten keys are read: Cooldown_0..Cooldown_4 and
            // CharlieCooldown_0..CharlieCooldown_4.
            for (i in 0 until 5) {
                if (tag.m_128441_("Cooldown_$i")) data.setCooldown(i, tag.m_128451_("Cooldown_$i"))
                if (tag.m_128441_("CharlieCooldown_$i")) data.setCharlieCooldown(i, tag.m_128451_("CharlieCooldown_$i"))
            }
        }
    }

    /**
     * The reverse of syncFromItem. It writes the owner's current data into the stack's tag, using
     * the same keys and the same five indices for both cooldown lists.
     */
    @JvmStatic
    fun syncToItem(player: Player, stack: ItemStack) {
        if (player.m_9236_().f_46443_) return
        val tag = stack.m_41784_()
        val data = player.getNexusData()

        // A stack with no OwnerName, or one owned by another name, gets no writes. This includes
        // stacks that syncFromItem has never claimed.
        if (tag.m_128441_("OwnerName") && tag.m_128461_("OwnerName") == player.m_36316_().name) {
            // Every key is overwritten each time, so the stack ends up holding the latest values
            // even if they are zero.
            tag.m_128350_("Rage", data.hate)
            tag.m_128405_("Charges_0", data.slashCharges)
            tag.m_128350_("SongBar", data.songBar)
            for (i in 0 until 5) {
                tag.m_128405_("Cooldown_$i", data.getCooldown(i))
                tag.m_128405_("CharlieCooldown_$i", data.getCharlieCooldown(i))
            }

            // While an entity is possessed, keep a snapshot of the whole stack
            if (data.possessedEntityId != -1) {
                val knifeSnapshot = stack.m_41739_(CompoundTag())
                // getEquippedKnife reads this field back when the knife is not in either hand.
                // When possessedEntityId is -1, the field keeps whatever snapshot was stored last.
                data.possessedKnifeStack = knifeSnapshot
            }
        }
    }
}
