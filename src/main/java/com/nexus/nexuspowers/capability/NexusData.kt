/*
 * Holds one player's state for a set of character power kits as plain mutable fields. The fields
 * are Float resource bars that mostly start at 50, Int cooldown and duration counters that start
 * at 0, Boolean mode flags, String links to other players, and CompoundTag item snapshots. saveNBT
 * copies the persisted fields into one CompoundTag keyed by each field's own name, and loadNBT
 * reads the same keys back, so the two key lists must be edited together. The indexed get and set
 * pairs let callers reach a kit's numbered cooldowns by a 0-based slot instead of by field name.
 * Nothing here counts down on its own; values change only when callers assign them.
 */
package com.nexus.nexuspowers.capability

import net.minecraft.nbt.CompoundTag

/**
 * Has no constructor parameters, so a new instance starts from the initial values declared below.
 * loadNBT then overwrites each field that saveNBT writes. lastKnifeUUID and the five possess input
 * fields keep whatever they held, because neither method touches them.
 */
class NexusData {

    /**
     * Float gauge starting at 50. loadNBT restores 50 when the "hate" key fails its m_128441_
     * check, so a tag without the key still yields the same starting gauge as a fresh instance.
     */
    var hate: Float = 50f
    /**
     * Starts as "chara" and has the same m_128441_-guarded fallback in loadNBT, so a tag lacking
     * the key leaves "chara" rather than the reader's result for an absent String.
     */
    var lastActiveCharacter: String = "chara"

    /**
     * Starts at 5, but loadNBT reads it without an m_128441_ guard, so after a load it holds
     * whatever m_128451_ returns for the key. getCharges and setCharges expose it as charge slot
     * 0.
     */
    var slashCharges: Int = 5
    /**
     * slashCooldown, slowCooldown, hateMarkCooldown, auraCooldown and secondChanceCooldown are
     * slots 0 to 4 of getCooldown and setCooldown. possessCooldown is not in that mapping and is
     * reached only by name.
     */
    var slashCooldown: Int = 0
    var slowCooldown: Int = 0
    var possessCooldown: Int = 0
    /**
     * Starts at -1, but unlike hateMarkTargetId it has no m_128441_ fallback in loadNBT, so -1 is
     * only guaranteed on a fresh instance.
     */
    var possessedEntityId: Int = -1

    /**
     * Starts at -1, and loadNBT puts -1 back when the key is absent, so a fresh instance and a
     * load from a tag without this key agree.
     */
    var hateMarkTargetId: Int = -1
    /**
     * hateMarkTicks and auraTicks are duration counters kept beside their cooldowns. Both are
     * saved and loaded but have no indexed accessor.
     */
    var hateMarkTicks: Int = 0
    var hateMarkCooldown: Int = 0
    var auraCooldown: Int = 0
    var auraTicks: Int = 0
    var secondChanceCooldown: Int = 0
    /**
     * Persisted Boolean, written with m_128379_ and read back with m_128471_ with no presence
     * check.
     */
    var spiderActive: Boolean = false

    /**
     * Persisted flag that no method of this class reads, so every indexed cooldown getter returns
     * the stored value whether or not it is set.
     */
    var noCooldowns: Boolean = false

    /**
     * Kept as a String, not a UUID object, and left out of saveNBT and loadNBT, so it lasts only
     * as long as this instance.
     */
    var lastKnifeUUID: String = ""

    // POSSESSION INPUTS
    var possessForward: Float = 0f
    /**
     * possessForward, possessStrafe, possessJumping, possessYaw and possessPitch are all absent
     * from saveNBT and loadNBT; a load leaves them at their current values.
     */
    var possessStrafe: Float = 0f
    var possessJumping: Boolean = false
    var possessYaw: Float = 0f
    var possessPitch: Float = 0f

    // MOB ABILITY COOLDOWNS
    var mobAbility1Cooldown: Int = 0
    /**
     * mobAbility1Cooldown and mobAbility2Cooldown are saved and loaded by name only; no indexed
     * accessor maps to them.
     */
    var mobAbility2Cooldown: Int = 0
    /**
     * Persisted Boolean with no m_128441_ guard on load.
     */
    var isCaptured: Boolean = false

    // POSSESSION STATE (Items)
    var possessedMainHand: CompoundTag = CompoundTag()
    /**
     * Each possessed* item slot starts as an empty CompoundTag rather than null, so saveNBT writes
     * all seven without a null check, and loadNBT swaps in the compound that m_128469_ returns.
     */
    var possessedOffHand: CompoundTag = CompoundTag()
    var possessedHead: CompoundTag = CompoundTag()
    var possessedChest: CompoundTag = CompoundTag()
    var possessedLegs: CompoundTag = CompoundTag()
    var possessedFeet: CompoundTag = CompoundTag()
    var possessedKnifeStack: CompoundTag = CompoundTag()
    /**
     * Saved and loaded like the counters, but this class never compares it with anything or
     * advances it.
     */
    var possessStartTick: Int = 0

    // Inventory swap during possession
    var possessedInventory: CompoundTag = CompoundTag()
    /**
     * The six mobOriginal* tags mirror the possessed* equipment slots, without a knife slot.
     * loadNBT reads each with m_128469_ and no presence check.
     */
    var mobOriginalMainHand: CompoundTag = CompoundTag()     // Original mob items
    var mobOriginalOffHand: CompoundTag = CompoundTag()
    var mobOriginalHead: CompoundTag = CompoundTag()
    var mobOriginalChest: CompoundTag = CompoundTag()
    var mobOriginalLegs: CompoundTag = CompoundTag()
    var mobOriginalFeet: CompoundTag = CompoundTag()

    // SOULS
    var soulsOwned: Int = 0
    /**
     * Float bar starting at 50, with an m_128441_-guarded fallback to 50 in loadNBT like every
     * other Float bar.
     */
    var soulBar: Float = 50f
    var inShadowForm: Boolean = false
    /**
     * Duration counter paired with inShadowForm. The two are stored separately, so keeping them
     * consistent is up to callers.
     */
    var shadowFormTicks: Int = 0

    // Dealing
    var soulOwner: String = ""
    /**
     * soulOwner, dealRequestFrom and dealPartners are single Strings written with m_128359_ and
     * read with m_128461_, with no presence check. The Vox and Husker kits keep triples of the
     * same shape.
     */
    var dealRequestFrom: String = ""
    var dealPartners: String = ""

    // DEBUFF TIMERS
    var screenGlitchTicks: Int = 0
    var abilitiesDisabledTicks: Int = 0
    var shadowMobilityTicks: Int = 0
    var shadowMobilityActive: Boolean = false
    /**
     * alastorCooldown1 to alastorCooldown5 are slots 0 to 4 of getAlastorCooldown and
     * setAlastorCooldown, with each field number one above its slot.
     */
    var alastorCooldown1: Int = 0
    var alastorCooldown2: Int = 0
    var alastorCooldown3: Int = 0
    var alastorCooldown4: Int = 0
    var alastorCooldown5: Int = 0
    var alastorBroadcastActive: Boolean = false
    var alastorStaffBroken: Boolean = false
    var alastorBrokenShieldTicks: Int = 0
    var isDemonForm: Boolean = false
    /**
     * Stored as a String and persisted with the String writer and reader, so no UUID parsing
     * happens here.
     */
    var voxRedirectTargetUuid: String = ""
    var voxRedirectTicks: Int = 0
    /**
     * Saved and read under its own key, grouped with the Alastor and Vox fields in both methods.
     */
    var broadcastBlackoutTicks: Int = 0

    // VOX — Dealing Mechanism
    var voxOwner: String = ""
    var voxDealRequestFrom: String = ""
    /**
     * Same String triple as the soul dealing fields, under voxOwner, voxDealRequestFrom and
     * voxDealPartners keys.
     */
    var voxDealPartners: String = ""

    // VOX — Electric Power & Combat
    var voxElectricBar: Float = 50f
    /**
     * Starts at -1 but, like possessedEntityId, is read on load without a presence check.
     */
    var shockwaveEntityId: Int = -1
    /**
     * Vox has only four cooldown fields; getVoxCooldown reports slot 4 as 0 and setVoxCooldown
     * drops writes to it.
     */
    var voxCooldown1: Int = 0
    var voxCooldown2: Int = 0
    var voxCooldown3: Int = 0
    var voxCooldown4: Int = 0
    var voxHypnoTicks: Int = 0
    var voxBroadcastActive: Boolean = false

    // EGGMAN
    var eggmanChaosBar: Float = 50f
    /**
     * The only Float here that starts at 20 instead of 50. loadNBT's fallback is also 20.0f, so
     * both paths agree.
     */
    var rocketFuel: Float = 20.0f
    var powerNullifyTicks: Int = 0
    var eggmanBoostTicks: Int = 0
    var eggmanCooldown1: Int = 0
    var eggmanCooldown2: Int = 0
    var eggmanCooldown3: Int = 0
    var eggmanCooldown4: Int = 0
    /**
     * eggmanCooldown1 to eggmanCooldown5 are slots 0 to 4 of the Eggman accessors.
     */
    var eggmanCooldown5: Int = 0
    var rocketActive: Boolean = false

    // ADAM
    var adamAngelBar: Float = 50f
    var adamCooldown1: Int = 0
    var adamCooldown2: Int = 0
    var adamCooldown3: Int = 0
    var adamCooldown4: Int = 0

    // HUSKER
    var huskerMagicBar: Float = 50f
    var huskerCooldown1: Int = 0
    var huskerCooldown2: Int = 0
    var huskerCooldown3: Int = 0
    var huskerCooldown4: Int = 0
    /**
     * Duration counter saved and loaded with the Husker fields. The Husker cooldowns are slots 0
     * to 3 of getHuskerCooldown.
     */
    var inCardFormTicks: Int = 0
    var huskerOwner: String = ""
    var huskerDealRequestFrom: String = ""
    /**
     * Third String triple of the dealing shape, under husker-prefixed keys.
     */
    var huskerDealPartners: String = ""

    // LUCIFER
    var luciferKingBar: Float = 50f
    /**
     * Lucifer has only cooldown fields numbered 2 and 4 and no indexed accessor, so they are
     * reached by name.
     */
    var luciferCooldown2: Int = 0
    var luciferCooldown4: Int = 0
    var luciferGoldenSwordActive: Boolean = false
    var luciferDemonStrengthTicks: Int = 0

    // SANS
    var sansBar: Float = 50f
    var sansCooldown1: Int = 0
    var sansCooldown2: Int = 0
    var sansCooldown3: Int = 0
    /**
     * There is no sansCooldown4. The Sans accessors map slot 4 to this field and leave slot 3
     * unmapped.
     */
    var sansCooldown5: Int = 0
    var sansPowersDisabledTicks: Int = 0
    /**
     * Starts at -1, and loadNBT falls back to -1 when the key is absent. This is one of only two
     * Int fields, with hateMarkTargetId, that get a non-zero load fallback.
     */
    var sansLastAbilityUsed: Int = -1
    var sansLastAbilitySpamCount: Int = 0
    var sansLastAbilityUseTick: Int = 0
    var sansStillTicks: Int = 0
    /**
     * sansLastAbilitySpamCount through sansRechargeDelayTicks are plain Ints with no fallback, so
     * a missing key takes the m_128451_ result.
     */
    var sansRechargeDelayTicks: Int = 0

    // SONIC
    var sonicBar: Float = 50f
    var sonicCooldown1: Int = 0
    var sonicCooldown2: Int = 0
    var sonicCooldown3: Int = 0
    var sonicCooldown4: Int = 0
    /**
     * sonicCooldown1 to sonicCooldown5 are slots 0 to 4 of getSonicCooldown and setSonicCooldown.
     */
    var sonicCooldown5: Int = 0
    var sonicSuperSpeedActive: Boolean = false

    // FLIGHT FLAGS
    var adamFlightActive: Boolean = false
    var huskerFlightActive: Boolean = false
    var luciferFlightActive: Boolean = false
    /**
     * Int stored with the flight flags and saved under "adamPortalTime"; it has no accessor beyond
     * the field itself.
     */
    var adamPortalTime: Int = 0

    /**
     * Persisted under "wasJumping" together with the flight flags.
     */
    var wasJumping: Boolean = false

    // CHARLIE
    var songBar: Float = 50f
    var charlieCooldown1: Int = 0
    var charlieCooldown2: Int = 0
    var charlieCooldown3: Int = 0
    var charlieCooldown4: Int = 0
    var charlieCooldown5: Int = 0
    var charlieNotesTicks: Int = 0
    var charlieShieldTicks: Int = 0
    var charlieStrengthTicks: Int = 0
    /**
     * Item compound with a guarded load. When the key is missing, loadNBT assigns a new empty
     * CompoundTag instead of the m_128469_ result.
     */
    var lastDroppedWeapon: CompoundTag = CompoundTag()

    // MASK
    var maskToonBar: Float = 50f
    var maskCooldown1: Int = 0
    var maskCooldown2: Int = 0
    var maskCooldown3: Int = 0
    var maskCooldown4: Int = 0
    var maskCooldown5: Int = 0
    /**
     * Mask, Starline and Trollhunter each have a sixth, ultimate cooldown, reached through slot 5
     * of their accessors.
     */
    var maskUltimateCooldown: Int = 0
    var maskArsenalTicks: Int = 0
    var maskDanceTicks: Int = 0
    var maskUltimateTicks: Int = 0
    /**
     * Several ids are held in one String, saved and loaded as a single String value with no
     * splitting here.
     */
    var maskBalloonTargetIds: String = ""
    var maskBalloonTicks: Int = 0

    // STARLINE
    var starlineTechBar: Float = 50f
    var starlineCooldown1: Int = 0
    var starlineCooldown2: Int = 0
    var starlineCooldown3: Int = 0
    var starlineCooldown4: Int = 0
    /**
     * starlineCooldown1 to starlineCooldown5 are slots 0 to 4, and starlineUltimateCooldown is
     * slot 5.
     */
    var starlineCooldown5: Int = 0
    var starlineUltimateCooldown: Int = 0
    var starlineSpeedTicks: Int = 0
    var starlineAerialTicks: Int = 0
    var starlinePowerTicks: Int = 0

    // TROLLHUNTER
    var amuletBar: Float = 50f
    var trollhunterCooldown1: Int = 0
    var trollhunterCooldown2: Int = 0
    var trollhunterCooldown3: Int = 0
    var trollhunterCooldown4: Int = 0
    var trollhunterCooldown5: Int = 0
    var trollhunterUltimateCooldown: Int = 0
    /**
     * Persisted Boolean with no load fallback.
     */
    var trollhunterAwakened: Boolean = false
    var trollhunterMightTicks: Int = 0
    var trollhunterAegisTicks: Int = 0
    var trollhunterShieldTicks: Int = 0
    var trollhunterHelmetTicks: Int = 0
    var trollhunterEclipseTicks: Int = 0
    var trollhunterDeathPending: Boolean = false
    /**
     * Counter saved beside trollhunterDeathPending; the two are stored independently.
     */
    var trollhunterDeathReturnCooldown: Int = 0
    /**
     * The three death coordinates are the only Double fields, written with m_128347_ and read with
     * m_128459_.
     */
    var trollhunterDeathX: Double = 0.0
    var trollhunterDeathY: Double = 0.0
    var trollhunterDeathZ: Double = 0.0
    /**
     * Stored as a plain String with no presence check on load.
     */
    var trollhunterDeathDimension: String = ""

    /**
     * Builds a new CompoundTag inside apply with one writer call per persisted field, using the
     * field's name as the key. The writer matches the argument type: m_128350_ for Float,
     * m_128405_ for Int, m_128379_ for Boolean, m_128359_ for String, m_128365_ for CompoundTag
     * and m_128347_ for Double. The outer tag is created fresh on every call. A key added here
     * with no matching read in loadNBT is written but never restored.
     */
    fun saveNBT(): CompoundTag {
        val tag = CompoundTag().apply {
            // hate and every Float bar go through m_128350_ so that loadNBT can read them back
            // with m_128457_.
            m_128350_("hate", hate)
            m_128359_("lastActiveCharacter", lastActiveCharacter)
            m_128405_("slashCharges", slashCharges)
            m_128405_("slashCooldown", slashCooldown)
            m_128405_("slowCooldown", slowCooldown)
            m_128405_("possessCooldown", possessCooldown)
            // possessedEntityId is written even when it still holds -1.
            m_128405_("possessedEntityId", possessedEntityId)
            m_128405_("hateMarkTargetId", hateMarkTargetId)
            m_128405_("hateMarkTicks", hateMarkTicks)
            m_128405_("hateMarkCooldown", hateMarkCooldown)
            m_128405_("auraCooldown", auraCooldown)
            m_128405_("auraTicks", auraTicks)
            m_128405_("secondChanceCooldown", secondChanceCooldown)
            m_128379_("spiderActive", spiderActive)
            m_128379_("noCooldowns", noCooldowns)
            // The seven possessed item compounds are nested under their own keys. They are written
            // even when empty, since each field is always a non-null CompoundTag.
            m_128365_("possessedMainHand", possessedMainHand)
            m_128365_("possessedOffHand", possessedOffHand)
            m_128365_("possessedHead", possessedHead)
            m_128365_("possessedChest", possessedChest)
            m_128365_("possessedLegs", possessedLegs)
            m_128365_("possessedFeet", possessedFeet)
            m_128365_("possessedKnifeStack", possessedKnifeStack)
            m_128405_("possessStartTick", possessStartTick)
            m_128405_("mobAbility1Cooldown", mobAbility1Cooldown)
            m_128405_("mobAbility2Cooldown", mobAbility2Cooldown)
            m_128379_("isCaptured", isCaptured)

            // Inventory swap
            m_128365_("possessedInventory", possessedInventory)
            // The mobOriginal* slots are nested the same way, so their key names must match those
            // read back in loadNBT.
            m_128365_("mobOriginalMainHand", mobOriginalMainHand)
            m_128365_("mobOriginalOffHand", mobOriginalOffHand)
            m_128365_("mobOriginalHead", mobOriginalHead)
            m_128365_("mobOriginalChest", mobOriginalChest)
            m_128365_("mobOriginalLegs", mobOriginalLegs)
            m_128365_("mobOriginalFeet", mobOriginalFeet)

            // Souls
            m_128405_("soulsOwned", soulsOwned)
            m_128350_("soulBar", soulBar)
            m_128379_("inShadowForm", inShadowForm)
            m_128405_("shadowFormTicks", shadowFormTicks)
            // Each dealing String is written as-is, including when empty.
            m_128359_("soulOwner", soulOwner)
            m_128359_("dealRequestFrom", dealRequestFrom)
            m_128359_("dealPartners", dealPartners)

            // Debuffs
            m_128405_("screenGlitchTicks", screenGlitchTicks)
            m_128405_("abilitiesDisabledTicks", abilitiesDisabledTicks)
            m_128405_("shadowMobilityTicks", shadowMobilityTicks)
            m_128379_("shadowMobilityActive", shadowMobilityActive)
            m_128405_("alastorCooldown1", alastorCooldown1)
            m_128405_("alastorCooldown2", alastorCooldown2)
            m_128405_("alastorCooldown3", alastorCooldown3)
            m_128405_("alastorCooldown4", alastorCooldown4)
            m_128405_("alastorCooldown5", alastorCooldown5)
            m_128379_("alastorBroadcastActive", alastorBroadcastActive)
            m_128379_("alastorStaffBroken", alastorStaffBroken)
            m_128405_("alastorBrokenShieldTicks", alastorBrokenShieldTicks)
            m_128379_("isDemonForm", isDemonForm)
            // The redirect target is written as a String under "voxRedirectTargetUuid".
            m_128359_("voxRedirectTargetUuid", voxRedirectTargetUuid)
            m_128405_("voxRedirectTicks", voxRedirectTicks)
            m_128405_("broadcastBlackoutTicks", broadcastBlackoutTicks)

            // Vox
            m_128359_("voxOwner", voxOwner)
            m_128359_("voxDealRequestFrom", voxDealRequestFrom)
            m_128359_("voxDealPartners", voxDealPartners)
            m_128350_("voxElectricBar", voxElectricBar)
            m_128405_("shockwaveEntityId", shockwaveEntityId)
            m_128405_("voxCooldown1", voxCooldown1)
            m_128405_("voxCooldown2", voxCooldown2)
            m_128405_("voxCooldown3", voxCooldown3)
            m_128405_("voxCooldown4", voxCooldown4)
            m_128405_("voxHypnoTicks", voxHypnoTicks)
            m_128379_("voxBroadcastActive", voxBroadcastActive)

            // Eggman
            m_128350_("eggmanChaosBar", eggmanChaosBar)
            // rocketFuel is written with the Float writer like the bars, so its load path uses the
            // same guarded Float read.
            m_128350_("rocketFuel", rocketFuel)
            m_128405_("powerNullifyTicks", powerNullifyTicks)
            m_128405_("eggmanBoostTicks", eggmanBoostTicks)
            m_128405_("eggmanCooldown1", eggmanCooldown1)
            m_128405_("eggmanCooldown2", eggmanCooldown2)
            m_128405_("eggmanCooldown3", eggmanCooldown3)
            m_128405_("eggmanCooldown4", eggmanCooldown4)
            m_128405_("eggmanCooldown5", eggmanCooldown5)
            m_128379_("rocketActive", rocketActive)

            // Adam
            m_128350_("adamAngelBar", adamAngelBar)
            m_128405_("adamCooldown1", adamCooldown1)
            m_128405_("adamCooldown2", adamCooldown2)
            m_128405_("adamCooldown3", adamCooldown3)
            m_128405_("adamCooldown4", adamCooldown4)

            // Husker
            m_128350_("huskerMagicBar", huskerMagicBar)
            m_128405_("huskerCooldown1", huskerCooldown1)
            m_128405_("huskerCooldown2", huskerCooldown2)
            m_128405_("huskerCooldown3", huskerCooldown3)
            m_128405_("huskerCooldown4", huskerCooldown4)
            m_128405_("inCardFormTicks", inCardFormTicks)
            m_128359_("huskerOwner", huskerOwner)
            m_128359_("huskerDealRequestFrom", huskerDealRequestFrom)
            m_128359_("huskerDealPartners", huskerDealPartners)

            // Lucifer
            m_128350_("luciferKingBar", luciferKingBar)
            m_128405_("luciferCooldown2", luciferCooldown2)
            m_128405_("luciferCooldown4", luciferCooldown4)
            m_128379_("luciferGoldenSwordActive", luciferGoldenSwordActive)
            m_128405_("luciferDemonStrengthTicks", luciferDemonStrengthTicks)

            // Sans
            m_128350_("sansBar", sansBar)
            m_128405_("sansCooldown1", sansCooldown1)
            m_128405_("sansCooldown2", sansCooldown2)
            m_128405_("sansCooldown3", sansCooldown3)
            m_128405_("sansCooldown5", sansCooldown5)
            m_128405_("sansPowersDisabledTicks", sansPowersDisabledTicks)
            m_128405_("sansLastAbilityUsed", sansLastAbilityUsed)
            m_128405_("sansLastAbilitySpamCount", sansLastAbilitySpamCount)
            m_128405_("sansLastAbilityUseTick", sansLastAbilityUseTick)
            m_128405_("sansStillTicks", sansStillTicks)
            m_128405_("sansRechargeDelayTicks", sansRechargeDelayTicks)

            // Sonic
            m_128350_("sonicBar", sonicBar)
            m_128405_("sonicCooldown1", sonicCooldown1)
            m_128405_("sonicCooldown2", sonicCooldown2)
            m_128405_("sonicCooldown3", sonicCooldown3)
            m_128405_("sonicCooldown4", sonicCooldown4)
            m_128405_("sonicCooldown5", sonicCooldown5)
            m_128379_("sonicSuperSpeedActive", sonicSuperSpeedActive)

            // Flight Flags
            m_128379_("adamFlightActive", adamFlightActive)
            m_128379_("huskerFlightActive", huskerFlightActive)
            m_128379_("luciferFlightActive", luciferFlightActive)
            m_128405_("adamPortalTime", adamPortalTime)
            m_128379_("wasJumping", wasJumping)

            // Charlie
            m_128350_("songBar", songBar)
            m_128405_("charlieCooldown1", charlieCooldown1)
            m_128405_("charlieCooldown2", charlieCooldown2)
            m_128405_("charlieCooldown3", charlieCooldown3)
            m_128405_("charlieCooldown4", charlieCooldown4)
            m_128405_("charlieCooldown5", charlieCooldown5)
            m_128405_("charlieNotesTicks", charlieNotesTicks)
            m_128405_("charlieShieldTicks", charlieShieldTicks)
            m_128405_("charlieStrengthTicks", charlieStrengthTicks)
            // lastDroppedWeapon is the only item compound outside the possession group.
            m_128365_("lastDroppedWeapon", lastDroppedWeapon)

            // Mask
            m_128350_("maskToonBar", maskToonBar)
            m_128405_("maskCooldown1", maskCooldown1)
            m_128405_("maskCooldown2", maskCooldown2)
            m_128405_("maskCooldown3", maskCooldown3)
            m_128405_("maskCooldown4", maskCooldown4)
            m_128405_("maskCooldown5", maskCooldown5)
            m_128405_("maskUltimateCooldown", maskUltimateCooldown)
            m_128405_("maskArsenalTicks", maskArsenalTicks)
            m_128405_("maskDanceTicks", maskDanceTicks)
            m_128405_("maskUltimateTicks", maskUltimateTicks)
            // The balloon id String is written as a single value.
            m_128359_("maskBalloonTargetIds", maskBalloonTargetIds)
            m_128405_("maskBalloonTicks", maskBalloonTicks)

            // Starline
            m_128350_("starlineTechBar", starlineTechBar)
            m_128405_("starlineCooldown1", starlineCooldown1)
            m_128405_("starlineCooldown2", starlineCooldown2)
            m_128405_("starlineCooldown3", starlineCooldown3)
            m_128405_("starlineCooldown4", starlineCooldown4)
            m_128405_("starlineCooldown5", starlineCooldown5)
            m_128405_("starlineUltimateCooldown", starlineUltimateCooldown)
            m_128405_("starlineSpeedTicks", starlineSpeedTicks)
            m_128405_("starlineAerialTicks", starlineAerialTicks)
            m_128405_("starlinePowerTicks", starlinePowerTicks)

            // Trollhunters
            m_128350_("amuletBar", amuletBar)
            m_128405_("trollhunterCooldown1", trollhunterCooldown1)
            m_128405_("trollhunterCooldown2", trollhunterCooldown2)
            m_128405_("trollhunterCooldown3", trollhunterCooldown3)
            m_128405_("trollhunterCooldown4", trollhunterCooldown4)
            m_128405_("trollhunterCooldown5", trollhunterCooldown5)
            m_128405_("trollhunterUltimateCooldown", trollhunterUltimateCooldown)
            m_128379_("trollhunterAwakened", trollhunterAwakened)
            m_128405_("trollhunterMightTicks", trollhunterMightTicks)
            m_128405_("trollhunterAegisTicks", trollhunterAegisTicks)
            m_128405_("trollhunterShieldTicks", trollhunterShieldTicks)
            m_128405_("trollhunterHelmetTicks", trollhunterHelmetTicks)
            m_128405_("trollhunterEclipseTicks", trollhunterEclipseTicks)
            m_128379_("trollhunterDeathPending", trollhunterDeathPending)
            m_128405_("trollhunterDeathReturnCooldown", trollhunterDeathReturnCooldown)
            // Coordinates use the Double writer, so reading them back with the Int or Float reader
            // would not match.
            m_128347_("trollhunterDeathX", trollhunterDeathX)
            m_128347_("trollhunterDeathY", trollhunterDeathY)
            m_128347_("trollhunterDeathZ", trollhunterDeathZ)
            m_128359_("trollhunterDeathDimension", trollhunterDeathDimension)
        }
        return tag
    }

    /**
     * Reads every key saveNBT writes back into its field, overwriting the current value. The
     * reader mirrors each writer: m_128457_ for Float, m_128451_ for Int, m_128471_ for Boolean,
     * m_128461_ for String, m_128469_ for CompoundTag and m_128459_ for Double. Only the Float
     * bars, lastActiveCharacter, hateMarkTargetId, sansLastAbilityUsed and lastDroppedWeapon are
     * guarded by m_128441_ with an explicit fallback. For example, a tag holding only hate = 80
     * gives hate 80 and soulBar its fallback of 50, while possessedEntityId takes m_128451_'s
     * result instead of -1.
     */
    fun loadNBT(tag: CompoundTag) {
        // Guarded read: m_128441_ decides between the stored Float and the declared starting value
        // 50f.
        hate = if (tag.m_128441_("hate")) tag.m_128457_("hate") else 50f
        lastActiveCharacter = if (tag.m_128441_("lastActiveCharacter")) tag.m_128461_("lastActiveCharacter") else "chara"
        // Read without a guard, so the declared 5 is not restored when the key is missing.
        slashCharges = tag.m_128451_("slashCharges")
        slashCooldown = tag.m_128451_("slashCooldown")
        slowCooldown = tag.m_128451_("slowCooldown")
        possessCooldown = tag.m_128451_("possessCooldown")
        possessedEntityId = tag.m_128451_("possessedEntityId")

        // One of the guarded Int reads, falling back to -1 to match the declaration.
        hateMarkTargetId = if (tag.m_128441_("hateMarkTargetId")) tag.m_128451_("hateMarkTargetId") else -1
        hateMarkTicks = tag.m_128451_("hateMarkTicks")
        hateMarkCooldown = tag.m_128451_("hateMarkCooldown")
        auraCooldown = tag.m_128451_("auraCooldown")
        auraTicks = tag.m_128451_("auraTicks")
        secondChanceCooldown = tag.m_128451_("secondChanceCooldown")
        spiderActive = tag.m_128471_("spiderActive")
        noCooldowns = tag.m_128471_("noCooldowns")
        // Each possessed item compound is replaced by the m_128469_ result; there is no m_128441_
        // check here, unlike for lastDroppedWeapon.
        possessedMainHand = tag.m_128469_("possessedMainHand")
        possessedOffHand = tag.m_128469_("possessedOffHand")
        possessedHead = tag.m_128469_("possessedHead")
        possessedChest = tag.m_128469_("possessedChest")
        possessedLegs = tag.m_128469_("possessedLegs")
        possessedFeet = tag.m_128469_("possessedFeet")
        possessedKnifeStack = tag.m_128469_("possessedKnifeStack")
        possessStartTick = tag.m_128451_("possessStartTick")
        mobAbility1Cooldown = tag.m_128451_("mobAbility1Cooldown")
        mobAbility2Cooldown = tag.m_128451_("mobAbility2Cooldown")
        isCaptured = tag.m_128471_("isCaptured")

        // Inventory swap
        possessedInventory = tag.m_128469_("possessedInventory")
        mobOriginalMainHand = tag.m_128469_("mobOriginalMainHand")
        mobOriginalOffHand = tag.m_128469_("mobOriginalOffHand")
        mobOriginalHead = tag.m_128469_("mobOriginalHead")
        mobOriginalChest = tag.m_128469_("mobOriginalChest")
        mobOriginalLegs = tag.m_128469_("mobOriginalLegs")
        mobOriginalFeet = tag.m_128469_("mobOriginalFeet")

        // Souls
        soulsOwned = tag.m_128451_("soulsOwned")
        // Guarded like hate, so a tag without "soulBar" yields 50.
        soulBar = if (tag.m_128441_("soulBar")) tag.m_128457_("soulBar") else 50f

        inShadowForm = tag.m_128471_("inShadowForm")
        shadowFormTicks = tag.m_128451_("shadowFormTicks")
        soulOwner = tag.m_128461_("soulOwner")
        dealRequestFrom = tag.m_128461_("dealRequestFrom")
        dealPartners = tag.m_128461_("dealPartners")

        // Debuffs
        screenGlitchTicks = tag.m_128451_("screenGlitchTicks")
        abilitiesDisabledTicks = tag.m_128451_("abilitiesDisabledTicks")
        shadowMobilityTicks = tag.m_128451_("shadowMobilityTicks")
        shadowMobilityActive = tag.m_128471_("shadowMobilityActive")
        alastorCooldown1 = tag.m_128451_("alastorCooldown1")
        alastorCooldown2 = tag.m_128451_("alastorCooldown2")
        alastorCooldown3 = tag.m_128451_("alastorCooldown3")
        alastorCooldown4 = tag.m_128451_("alastorCooldown4")
        alastorCooldown5 = tag.m_128451_("alastorCooldown5")
        alastorBroadcastActive = tag.m_128471_("alastorBroadcastActive")
        alastorStaffBroken = tag.m_128471_("alastorStaffBroken")
        alastorBrokenShieldTicks = tag.m_128451_("alastorBrokenShieldTicks")
        isDemonForm = tag.m_128471_("isDemonForm")
        // The redirect target is read back as a String with no presence check.
        voxRedirectTargetUuid = tag.m_128461_("voxRedirectTargetUuid")
        voxRedirectTicks = tag.m_128451_("voxRedirectTicks")
        broadcastBlackoutTicks = tag.m_128451_("broadcastBlackoutTicks")

        // Vox
        voxOwner = tag.m_128461_("voxOwner")
        voxDealRequestFrom = tag.m_128461_("voxDealRequestFrom")
        voxDealPartners = tag.m_128461_("voxDealPartners")
        voxElectricBar = if (tag.m_128441_("voxElectricBar")) tag.m_128457_("voxElectricBar") else 50f
        shockwaveEntityId = tag.m_128451_("shockwaveEntityId")
        voxCooldown1 = tag.m_128451_("voxCooldown1")
        voxCooldown2 = tag.m_128451_("voxCooldown2")
        voxCooldown3 = tag.m_128451_("voxCooldown3")
        voxCooldown4 = tag.m_128451_("voxCooldown4")
        voxHypnoTicks = tag.m_128451_("voxHypnoTicks")
        voxBroadcastActive = tag.m_128471_("voxBroadcastActive")

        // Eggman
        eggmanChaosBar = if (tag.m_128441_("eggmanChaosBar")) tag.m_128457_("eggmanChaosBar") else 50f
        // The fallback is 20.0f here, matching rocketFuel's declaration instead of the 50 used by
        // the bars.
        rocketFuel = if (tag.m_128441_("rocketFuel")) tag.m_128457_("rocketFuel") else 20.0f
        powerNullifyTicks = tag.m_128451_("powerNullifyTicks")
        eggmanBoostTicks = tag.m_128451_("eggmanBoostTicks")
        eggmanCooldown1 = tag.m_128451_("eggmanCooldown1")
        eggmanCooldown2 = tag.m_128451_("eggmanCooldown2")
        eggmanCooldown3 = tag.m_128451_("eggmanCooldown3")
        eggmanCooldown4 = tag.m_128451_("eggmanCooldown4")
        eggmanCooldown5 = tag.m_128451_("eggmanCooldown5")
        rocketActive = tag.m_128471_("rocketActive")

        // Adam
        adamAngelBar = if (tag.m_128441_("adamAngelBar")) tag.m_128457_("adamAngelBar") else 50f
        adamCooldown1 = tag.m_128451_("adamCooldown1")
        adamCooldown2 = tag.m_128451_("adamCooldown2")
        adamCooldown3 = tag.m_128451_("adamCooldown3")
        adamCooldown4 = tag.m_128451_("adamCooldown4")

        // Husker
        huskerMagicBar = if (tag.m_128441_("huskerMagicBar")) tag.m_128457_("huskerMagicBar") else 50f
        huskerCooldown1 = tag.m_128451_("huskerCooldown1")
        huskerCooldown2 = tag.m_128451_("huskerCooldown2")
        huskerCooldown3 = tag.m_128451_("huskerCooldown3")
        huskerCooldown4 = tag.m_128451_("huskerCooldown4")
        inCardFormTicks = tag.m_128451_("inCardFormTicks")
        huskerOwner = tag.m_128461_("huskerOwner")
        huskerDealRequestFrom = tag.m_128461_("huskerDealRequestFrom")
        huskerDealPartners = tag.m_128461_("huskerDealPartners")

        // Lucifer
        luciferKingBar = if (tag.m_128441_("luciferKingBar")) tag.m_128457_("luciferKingBar") else 50f
        luciferCooldown2 = tag.m_128451_("luciferCooldown2")
        luciferCooldown4 = tag.m_128451_("luciferCooldown4")
        luciferGoldenSwordActive = tag.m_128471_("luciferGoldenSwordActive")
        luciferDemonStrengthTicks = tag.m_128451_("luciferDemonStrengthTicks")

        // Sans
        sansBar = if (tag.m_128441_("sansBar")) tag.m_128457_("sansBar") else 50f
        sansCooldown1 = tag.m_128451_("sansCooldown1")
        sansCooldown2 = tag.m_128451_("sansCooldown2")
        sansCooldown3 = tag.m_128451_("sansCooldown3")
        sansCooldown5 = tag.m_128451_("sansCooldown5")
        sansPowersDisabledTicks = tag.m_128451_("sansPowersDisabledTicks")
        // Guarded Int read; -1 comes back when the key is absent, matching the declared value.
        sansLastAbilityUsed = if (tag.m_128441_("sansLastAbilityUsed")) tag.m_128451_("sansLastAbilityUsed") else -1
        sansLastAbilitySpamCount = tag.m_128451_("sansLastAbilitySpamCount")
        sansLastAbilityUseTick = tag.m_128451_("sansLastAbilityUseTick")
        sansStillTicks = tag.m_128451_("sansStillTicks")
        sansRechargeDelayTicks = tag.m_128451_("sansRechargeDelayTicks")

        // Sonic
        sonicBar = if (tag.m_128441_("sonicBar")) tag.m_128457_("sonicBar") else 50f
        sonicCooldown1 = tag.m_128451_("sonicCooldown1")
        sonicCooldown2 = tag.m_128451_("sonicCooldown2")
        sonicCooldown3 = tag.m_128451_("sonicCooldown3")
        sonicCooldown4 = tag.m_128451_("sonicCooldown4")
        sonicCooldown5 = tag.m_128451_("sonicCooldown5")
        sonicSuperSpeedActive = tag.m_128471_("sonicSuperSpeedActive")

        // Flight Flags
        adamFlightActive = tag.m_128471_("adamFlightActive")
        huskerFlightActive = tag.m_128471_("huskerFlightActive")
        luciferFlightActive = tag.m_128471_("luciferFlightActive")
        adamPortalTime = tag.m_128451_("adamPortalTime")
        wasJumping = tag.m_128471_("wasJumping")

        // Charlie
        songBar = if (tag.m_128441_("songBar")) tag.m_128457_("songBar") else 50f
        charlieCooldown1 = tag.m_128451_("charlieCooldown1")
        charlieCooldown2 = tag.m_128451_("charlieCooldown2")
        charlieCooldown3 = tag.m_128451_("charlieCooldown3")
        charlieCooldown4 = tag.m_128451_("charlieCooldown4")
        charlieCooldown5 = tag.m_128451_("charlieCooldown5")
        charlieNotesTicks = tag.m_128451_("charlieNotesTicks")
        charlieShieldTicks = tag.m_128451_("charlieShieldTicks")
        charlieStrengthTicks = tag.m_128451_("charlieStrengthTicks")
        // A missing key yields a new empty CompoundTag, so the field is never left pointing at a
        // previous instance's weapon.
        lastDroppedWeapon = if (tag.m_128441_("lastDroppedWeapon")) tag.m_128469_("lastDroppedWeapon") else CompoundTag()

        // Mask
        maskToonBar = if (tag.m_128441_("maskToonBar")) tag.m_128457_("maskToonBar") else 50f
        maskCooldown1 = tag.m_128451_("maskCooldown1")
        maskCooldown2 = tag.m_128451_("maskCooldown2")
        maskCooldown3 = tag.m_128451_("maskCooldown3")
        maskCooldown4 = tag.m_128451_("maskCooldown4")
        maskCooldown5 = tag.m_128451_("maskCooldown5")
        maskUltimateCooldown = tag.m_128451_("maskUltimateCooldown")
        maskArsenalTicks = tag.m_128451_("maskArsenalTicks")
        maskDanceTicks = tag.m_128451_("maskDanceTicks")
        maskUltimateTicks = tag.m_128451_("maskUltimateTicks")
        maskBalloonTargetIds = tag.m_128461_("maskBalloonTargetIds")
        maskBalloonTicks = tag.m_128451_("maskBalloonTicks")

        // Starline
        starlineTechBar = if (tag.m_128441_("starlineTechBar")) tag.m_128457_("starlineTechBar") else 50f
        starlineCooldown1 = tag.m_128451_("starlineCooldown1")
        starlineCooldown2 = tag.m_128451_("starlineCooldown2")
        starlineCooldown3 = tag.m_128451_("starlineCooldown3")
        starlineCooldown4 = tag.m_128451_("starlineCooldown4")
        starlineCooldown5 = tag.m_128451_("starlineCooldown5")
        starlineUltimateCooldown = tag.m_128451_("starlineUltimateCooldown")
        starlineSpeedTicks = tag.m_128451_("starlineSpeedTicks")
        starlineAerialTicks = tag.m_128451_("starlineAerialTicks")
        starlinePowerTicks = tag.m_128451_("starlinePowerTicks")

        // Trollhunters
        amuletBar = if (tag.m_128441_("amuletBar")) tag.m_128457_("amuletBar") else 50f
        trollhunterCooldown1 = tag.m_128451_("trollhunterCooldown1")
        trollhunterCooldown2 = tag.m_128451_("trollhunterCooldown2")
        trollhunterCooldown3 = tag.m_128451_("trollhunterCooldown3")
        trollhunterCooldown4 = tag.m_128451_("trollhunterCooldown4")
        trollhunterCooldown5 = tag.m_128451_("trollhunterCooldown5")
        trollhunterUltimateCooldown = tag.m_128451_("trollhunterUltimateCooldown")
        trollhunterAwakened = tag.m_128471_("trollhunterAwakened")
        trollhunterMightTicks = tag.m_128451_("trollhunterMightTicks")
        trollhunterAegisTicks = tag.m_128451_("trollhunterAegisTicks")
        trollhunterShieldTicks = tag.m_128451_("trollhunterShieldTicks")
        trollhunterHelmetTicks = tag.m_128451_("trollhunterHelmetTicks")
        trollhunterEclipseTicks = tag.m_128451_("trollhunterEclipseTicks")
        trollhunterDeathPending = tag.m_128471_("trollhunterDeathPending")
        trollhunterDeathReturnCooldown = tag.m_128451_("trollhunterDeathReturnCooldown")
        // Coordinates come back through the Double reader, matching m_128347_ in saveNBT.
        trollhunterDeathX = tag.m_128459_("trollhunterDeathX")
        trollhunterDeathY = tag.m_128459_("trollhunterDeathY")
        trollhunterDeathZ = tag.m_128459_("trollhunterDeathZ")
        trollhunterDeathDimension = tag.m_128461_("trollhunterDeathDimension")
    }

    /**
     * Maps the 0-based slot to the 1-numbered field, so slot 0 is huskerCooldown1 and slot 3 is
     * huskerCooldown4. Any other index, negatives included, returns 0 rather than throwing.
     */
    fun getHuskerCooldown(index: Int): Int = when (index) {
        0 -> huskerCooldown1; 1 -> huskerCooldown2; 2 -> huskerCooldown3; 3 -> huskerCooldown4; else -> 0
    }
    /**
     * Writes only for slots 0 to 3; any other index is ignored because the when has no else
     * branch.
     */
    fun setHuskerCooldown(index: Int, value: Int) {
        when (index) {
            0 -> huskerCooldown1 = value; 1 -> huskerCooldown2 = value; 2 -> huskerCooldown3 = value; 3 -> huskerCooldown4 = value
        }
    }

    /**
     * Slots 0 to 3 map to adamCooldown1 to adamCooldown4; any other index reads 0, the value every
     * cooldown starts at.
     */
    fun getAdamCooldown(index: Int): Int = when (index) {
        0 -> adamCooldown1; 1 -> adamCooldown2; 2 -> adamCooldown3; 3 -> adamCooldown4; else -> 0
    }

    /**
     * Charlie has five slots, 0 to 4. For example, index 4 returns charlieCooldown5 and index 5
     * returns 0.
     */
    fun getCharlieCooldown(index: Int): Int = when (index) {
        0 -> charlieCooldown1; 1 -> charlieCooldown2; 2 -> charlieCooldown3; 3 -> charlieCooldown4; 4 -> charlieCooldown5; else -> 0
    }
    /**
     * Writes to slots 0 to 4 only; other indices change nothing.
     */
    fun setCharlieCooldown(index: Int, value: Int) {
        when (index) {
            0 -> charlieCooldown1 = value; 1 -> charlieCooldown2 = value; 2 -> charlieCooldown3 = value; 3 -> charlieCooldown4 = value; 4 -> charlieCooldown5 = value
        }
    }

    /**
     * Same mapping as getAdamCooldown, written one branch per line; indices outside 0 to 3 are
     * ignored.
     */
    fun setAdamCooldown(index: Int, value: Int) {
        when (index) {
            0 -> adamCooldown1 = value
            1 -> adamCooldown2 = value
            2 -> adamCooldown3 = value
            3 -> adamCooldown4 = value
        }
    }

    /**
     * Five Eggman slots, 0 to 4, each one below its field's number.
     */
    fun getEggmanCooldown(index: Int): Int = when (index) {
        0 -> eggmanCooldown1; 1 -> eggmanCooldown2; 2 -> eggmanCooldown3; 3 -> eggmanCooldown4; 4 -> eggmanCooldown5; else -> 0
    }

    /**
     * Writes slots 0 to 4 and ignores the rest, so a bad index leaves every Eggman cooldown
     * untouched.
     */
    fun setEggmanCooldown(index: Int, value: Int) {
        when (index) {
            0 -> eggmanCooldown1 = value
            1 -> eggmanCooldown2 = value
            2 -> eggmanCooldown3 = value
            3 -> eggmanCooldown4 = value
            4 -> eggmanCooldown5 = value
        }
    }

    /**
     * Alastor slots 0 to 4 map to alastorCooldown1 to alastorCooldown5; any other index reads 0.
     */
    fun getAlastorCooldown(index: Int): Int = when (index) {
        0 -> alastorCooldown1; 1 -> alastorCooldown2; 2 -> alastorCooldown3; 3 -> alastorCooldown4; 4 -> alastorCooldown5; else -> 0
    }
    /**
     * Out-of-range indices fall through the when and change nothing.
     */
    fun setAlastorCooldown(index: Int, value: Int) {
        when (index) {
            0 -> alastorCooldown1 = value; 1 -> alastorCooldown2 = value; 2 -> alastorCooldown3 = value; 3 -> alastorCooldown4 = value; 4 -> alastorCooldown5 = value
        }
    }

    /**
     * Generic slots for the base kit: 0 slash, 1 slow, 2 hate mark, 3 aura, 4 second chance. For
     * example, getCooldown(3) returns auraCooldown, and getCooldown(5) returns 0.
     */
    fun getCooldown(index: Int): Int = when (index) {
        0 -> slashCooldown; 1 -> slowCooldown; 2 -> hateMarkCooldown; 3 -> auraCooldown; 4 -> secondChanceCooldown; else -> 0
    }
    /**
     * Writes through the same five-slot mapping as getCooldown and drops any other index.
     */
    fun setCooldown(index: Int, value: Int) {
        when (index) {
            0 -> slashCooldown = value; 1 -> slowCooldown = value; 2 -> hateMarkCooldown = value; 3 -> auraCooldown = value; 4 -> secondChanceCooldown = value
        }
    }

    /**
     * Only slot 0 has a charge counter. Every other index reports 1, so getCharges(2) is 1
     * whatever the state.
     */
    fun getCharges(index: Int): Int = if (index == 0) slashCharges else 1
    /**
     * Stores only for slot 0; for other slots the call does nothing, and getCharges keeps
     * returning 1.
     */
    fun setCharges(index: Int, value: Int) { if (index == 0) slashCharges = value }

    /**
     * Slot 4 is spelled out but returns 0 just like the else branch, because Vox has only four
     * cooldown fields.
     */
    fun getVoxCooldown(index: Int): Int = when (index) {
        0 -> voxCooldown1; 1 -> voxCooldown2; 2 -> voxCooldown3; 3 -> voxCooldown4; 4 -> 0; else -> 0
    }
    /**
     * Writes only to slots 0 to 3; a write to slot 4 is dropped, matching the getter's fixed 0.
     */
    fun setVoxCooldown(index: Int, value: Int) {
        when (index) {
            0 -> voxCooldown1 = value; 1 -> voxCooldown2 = value; 2 -> voxCooldown3 = value; 3 -> voxCooldown4 = value
        }
    }

    /**
     * Slot 3 is unmapped and falls to else, reading 0, while slot 4 reads sansCooldown5. For
     * example, getSansCooldown(3) is 0 even right after setSansCooldown(3, 100).
     */
    fun getSansCooldown(index: Int): Int = when (index) {
        0 -> sansCooldown1; 1 -> sansCooldown2; 2 -> sansCooldown3; 4 -> sansCooldown5; else -> 0
    }
    /**
     * Mirrors the getter's gap: index 3 writes nothing, and index 4 writes sansCooldown5.
     */
    fun setSansCooldown(index: Int, value: Int) {
        when (index) {
            0 -> sansCooldown1 = value; 1 -> sansCooldown2 = value; 2 -> sansCooldown3 = value; 4 -> sansCooldown5 = value
        }
    }

    /**
     * Sonic slots 0 to 4 map to sonicCooldown1 to sonicCooldown5; other indices read 0. The
     * matching setter is setSonicCooldown.
     */
    fun getSonicCooldown(index: Int): Int = when (index) {
        0 -> sonicCooldown1; 1 -> sonicCooldown2; 2 -> sonicCooldown3; 3 -> sonicCooldown4; 4 -> sonicCooldown5; else -> 0
    }

    /**
     * Slots 0 to 4 are the numbered Mask cooldowns, and slot 5 is maskUltimateCooldown; anything
     * else reads 0.
     */
    fun getMaskCooldown(index: Int): Int = when (index) {
        0 -> maskCooldown1; 1 -> maskCooldown2; 2 -> maskCooldown3; 3 -> maskCooldown4; 4 -> maskCooldown5; 5 -> maskUltimateCooldown; else -> 0
    }
    /**
     * Writes through the same six-slot mapping, with slot 5 going to the ultimate cooldown.
     */
    fun setMaskCooldown(index: Int, value: Int) {
        when (index) {
            0 -> maskCooldown1 = value; 1 -> maskCooldown2 = value; 2 -> maskCooldown3 = value; 3 -> maskCooldown4 = value; 4 -> maskCooldown5 = value; 5 -> maskUltimateCooldown = value
        }
    }

    /**
     * Same six-slot layout as Mask, with slot 5 mapped to starlineUltimateCooldown.
     */
    fun getStarlineCooldown(index: Int): Int = when (index) {
        0 -> starlineCooldown1; 1 -> starlineCooldown2; 2 -> starlineCooldown3; 3 -> starlineCooldown4; 4 -> starlineCooldown5; 5 -> starlineUltimateCooldown; else -> 0
    }
    /**
     * Out-of-range indices are ignored; slot 5 writes starlineUltimateCooldown.
     */
    fun setStarlineCooldown(index: Int, value: Int) {
        when (index) {
            0 -> starlineCooldown1 = value; 1 -> starlineCooldown2 = value; 2 -> starlineCooldown3 = value; 3 -> starlineCooldown4 = value; 4 -> starlineCooldown5 = value; 5 -> starlineUltimateCooldown = value
        }
    }

    /**
     * Six slots again: 0 to 4 are trollhunterCooldown1 to trollhunterCooldown5, and 5 is the
     * ultimate.
     */
    fun getTrollhunterCooldown(index: Int): Int = when (index) {
        0 -> trollhunterCooldown1; 1 -> trollhunterCooldown2; 2 -> trollhunterCooldown3; 3 -> trollhunterCooldown4; 4 -> trollhunterCooldown5; 5 -> trollhunterUltimateCooldown; else -> 0
    }
    /**
     * Writes slots 0 to 5 and ignores any other index.
     */
    fun setTrollhunterCooldown(index: Int, value: Int) {
        when (index) {
            0 -> trollhunterCooldown1 = value; 1 -> trollhunterCooldown2 = value; 2 -> trollhunterCooldown3 = value; 3 -> trollhunterCooldown4 = value; 4 -> trollhunterCooldown5 = value; 5 -> trollhunterUltimateCooldown = value
        }
    }

    /**
     * Setter for the Sonic slots read by getSonicCooldown, covering 0 to 4 and ignoring anything
     * else.
     */
    fun setSonicCooldown(index: Int, value: Int) {
        when (index) {
            0 -> sonicCooldown1 = value; 1 -> sonicCooldown2 = value; 2 -> sonicCooldown3 = value; 3 -> sonicCooldown4 = value; 4 -> sonicCooldown5 = value
        }
    }
}
