/*
 * Declares the nexuspowers sound events as RegistryObject handles, all collected in one Forge
 * DeferredRegister. Each entry pairs a registry key with a supplier that builds a SoundEvent for
 * the same nexuspowers location. Some entries are written inline and others go through the private
 * sound helper. Declaring the entries creates nothing yet. The suppliers run only after REGISTRY
 * has been attached to the mod event bus and Forge fires sound-event registration. Gameplay code
 * keeps the handles and resolves them with get() only after that point.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

/**
 * Being a Kotlin object, its properties initialize top to bottom on first access. Touching
 * REGISTRY from mod setup therefore also runs every register call below, which happens before the
 * registry event fires.
 */
object ModSounds {
    /**
     * This must stay the first property. The register calls below read it during object
     * initialization, and declaring it later would leave it null when they run, failing with a
     * NullPointerException. The namespace here must equal the one in each ResourceLocation so that
     * the registry key and the sound's location name the same id.
     */
    val REGISTRY: DeferredRegister<SoundEvent> = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "nexuspowers")

    /**
     * register stores the lambda without calling it. Forge calls it during registration, and only
     * then does SoundEvent.m_262824_ build the event from nexuspowers:slash. The key and the
     * location path are both slash, and the sound needs a matching slash entry in the mod's
     * sounds.json to have any audio.
     */
    val SLASH: RegistryObject<SoundEvent> = REGISTRY.register("slash") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "slash")) }
    val SLOW: RegistryObject<SoundEvent> = REGISTRY.register("slow") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "slow")) }
    val POSSESS: RegistryObject<SoundEvent> = REGISTRY.register("possess") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "possess")) }
    val AURA: RegistryObject<SoundEvent> = REGISTRY.register("aura") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "aura")) }
    /**
     * Names must be unique within REGISTRY. Registering second_chance a second time makes
     * DeferredRegister.register throw IllegalArgumentException while ModSounds is initializing.
     */
    val SECOND_CHANCE: RegistryObject<SoundEvent> = REGISTRY.register("second_chance") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "second_chance")) }

    /**
     * sound("lilith_cannon_charge") gives the same result as the inline form above. It registers
     * key lilith_cannon_charge with a supplier for nexuspowers:lilith_cannon_charge, so a single
     * string sets both.
     */
    val LILITH_CANNON_CHARGE: RegistryObject<SoundEvent> = sound("lilith_cannon_charge")
    val LILITH_CANNON_IGNITION: RegistryObject<SoundEvent> = sound("lilith_cannon_ignition")
    val LILITH_CANNON_BEAM: RegistryObject<SoundEvent> = sound("lilith_cannon_beam")
    val LILITH_CANNON_TAIL: RegistryObject<SoundEvent> = sound("lilith_cannon_tail")
    val LILITH_CANNON_SERVO: RegistryObject<SoundEvent> = sound("lilith_cannon_servo")
    val LILITH_TERMINAL_BOOT: RegistryObject<SoundEvent> = sound("lilith_terminal_boot")
    val LILITH_TERMINAL_TYPE: RegistryObject<SoundEvent> = sound("lilith_terminal_type")
    val LILITH_TERMINAL_CONFIRM: RegistryObject<SoundEvent> = sound("lilith_terminal_confirm")
    val LILITH_TERMINAL_ERROR: RegistryObject<SoundEvent> = sound("lilith_terminal_error")
    val LILITH_CONTAINMENT: RegistryObject<SoundEvent> = sound("lilith_containment")
    val LILITH_RELEASE: RegistryObject<SoundEvent> = sound("lilith_release")
    val LILITH_SHIELD_READY: RegistryObject<SoundEvent> = sound("lilith_shield_ready")
    val LILITH_SHIELD_HIT: RegistryObject<SoundEvent> = sound("lilith_shield_hit")
    val LILITH_SHIELD_BREAK: RegistryObject<SoundEvent> = sound("lilith_shield_break")

    /**
     * Calling get() on any of these handles before the registration event has run fails, because
     * the supplier has not produced a SoundEvent yet. Keep the handle and resolve it at play time.
     */
    val PREMIUM_MAGIC: RegistryObject<SoundEvent> = sound("premium_magic")
    val PREMIUM_IMPACT: RegistryObject<SoundEvent> = sound("premium_impact")
    val PREMIUM_TELEPORT: RegistryObject<SoundEvent> = sound("premium_teleport")
    val PREMIUM_WEAPON: RegistryObject<SoundEvent> = sound("premium_weapon")
    val PREMIUM_DARK: RegistryObject<SoundEvent> = sound("premium_dark")
    val PREMIUM_MOTION: RegistryObject<SoundEvent> = sound("premium_motion")

    /**
     * Forge looks entries up by key, so grouping and reordering these lines changes no id.
     */
    val TROLLHUNTER_TRANSFORM: RegistryObject<SoundEvent> = sound("trollhunter_transform")
    val TROLLHUNTER_RECALL: RegistryObject<SoundEvent> = sound("trollhunter_recall")
    val TROLLHUNTER_SWORD: RegistryObject<SoundEvent> = sound("trollhunter_sword")
    val TROLLHUNTER_GLAIVES: RegistryObject<SoundEvent> = sound("trollhunter_glaives")
    val TROLLHUNTER_SHIELD_RAISE: RegistryObject<SoundEvent> = sound("trollhunter_shield_raise")
    val TROLLHUNTER_SHIELD_HIT: RegistryObject<SoundEvent> = sound("trollhunter_shield_hit")
    val TROLLHUNTER_HELMET: RegistryObject<SoundEvent> = sound("trollhunter_helmet")
    val TROLLHUNTER_JUDGMENT: RegistryObject<SoundEvent> = sound("trollhunter_judgment")
    val TROLLHUNTER_ECLIPSE: RegistryObject<SoundEvent> = sound("trollhunter_eclipse")
    val TROLLHUNTER_DEATH: RegistryObject<SoundEvent> = sound("trollhunter_death")

    /**
     * Inline entries repeat the name twice. Renaming one means changing both literals together,
     * along with the sounds.json key it points to.
     */
    val ALASTOR_TENTACLE: RegistryObject<SoundEvent> = REGISTRY.register("alastor_tentacle") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "alastor_tentacle")) }
    val ALASTOR_MOBILITY: RegistryObject<SoundEvent> = REGISTRY.register("alastor_mobility") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "alastor_mobility")) }
    val ALASTOR_GLITCH: RegistryObject<SoundEvent> = REGISTRY.register("alastor_glitch") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "alastor_glitch")) }
    val ALASTOR_DEAL: RegistryObject<SoundEvent> = REGISTRY.register("alastor_deal") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "alastor_deal")) }
    val ALASTOR_FIRE: RegistryObject<SoundEvent> = REGISTRY.register("alastor_fire") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "alastor_fire")) }
    val ALASTOR_DEATH: RegistryObject<SoundEvent> = REGISTRY.register("alastor_death") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "alastor_death")) }

    val VOX_WIRE: RegistryObject<SoundEvent> = REGISTRY.register("vox_wire") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "vox_wire")) }
    val VOX_MOBILITY: RegistryObject<SoundEvent> = REGISTRY.register("vox_mobility") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "vox_mobility")) }
    val VOX_HYPNO: RegistryObject<SoundEvent> = REGISTRY.register("vox_hypno") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "vox_hypno")) }
    val VOX_DEAL: RegistryObject<SoundEvent> = REGISTRY.register("vox_deal") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "vox_deal")) }
    val VOX_BLAST: RegistryObject<SoundEvent> = REGISTRY.register("vox_blast") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "vox_blast")) }
    val VOX_SUMMON: RegistryObject<SoundEvent> = REGISTRY.register("vox_summon") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "vox_summon")) }

    /**
     * Code elsewhere refers to fields such as EGGMAN_LASER_FIRE. What the registry stores is the
     * key string, so the Kotlin field name can change without changing the id.
     */
    val EGGMAN_MINIONS: RegistryObject<SoundEvent> = REGISTRY.register("eggman_minions") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "eggman_minions")) }
    val EGGMAN_LASER_CHARGE: RegistryObject<SoundEvent> = REGISTRY.register("eggman_laser_charge") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "eggman_laser_charge")) }
    val EGGMAN_LASER_FIRE: RegistryObject<SoundEvent> = REGISTRY.register("eggman_laser_fire") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "eggman_laser_fire")) }
    val EGGMAN_NULLIFY: RegistryObject<SoundEvent> = REGISTRY.register("eggman_nullify") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "eggman_nullify")) }
    val EGGMAN_BOOST: RegistryObject<SoundEvent> = REGISTRY.register("eggman_boost") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "eggman_boost")) }
    val EGGMAN_ROCKET: RegistryObject<SoundEvent> = REGISTRY.register("eggman_rocket") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "eggman_rocket")) }

    val ADAM_GUITAR_SLASH: RegistryObject<SoundEvent> = REGISTRY.register("adam_guitar_slash") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "adam_guitar_slash")) }
    val ADAM_ANGELIC_BLAST: RegistryObject<SoundEvent> = REGISTRY.register("adam_angelic_blast") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "adam_angelic_blast")) }
    val ADAM_PORTAL: RegistryObject<SoundEvent> = REGISTRY.register("adam_portal") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "adam_portal")) }
    val ADAM_EXORCISTS: RegistryObject<SoundEvent> = REGISTRY.register("adam_exorcists") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "adam_exorcists")) }
    val ADAM_RETRIBUTION: RegistryObject<SoundEvent> = REGISTRY.register("adam_retribution") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "adam_retribution")) }

    val LUCIFER_SWORD: RegistryObject<SoundEvent> = REGISTRY.register("lucifer_sword") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "lucifer_sword")) }
    val LUCIFER_SPEARS: RegistryObject<SoundEvent> = REGISTRY.register("lucifer_spears") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "lucifer_spears")) }
    val LUCIFER_TELEPORT: RegistryObject<SoundEvent> = REGISTRY.register("lucifer_teleport") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "lucifer_teleport")) }
    val LUCIFER_STRENGTH: RegistryObject<SoundEvent> = REGISTRY.register("lucifer_strength") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "lucifer_strength")) }
    val LUCIFER_DUCK: RegistryObject<SoundEvent> = REGISTRY.register("lucifer_duck") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "lucifer_duck")) }

    val HUSKER_CARD_FORM: RegistryObject<SoundEvent> = REGISTRY.register("husker_card_form") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "husker_card_form")) }
    val HUSKER_CARD_SHOOT: RegistryObject<SoundEvent> = REGISTRY.register("husker_card_shoot") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "husker_card_shoot")) }
    val HUSKER_DICE: RegistryObject<SoundEvent> = REGISTRY.register("husker_dice") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "husker_dice")) }
    val HUSKER_DEAL: RegistryObject<SoundEvent> = REGISTRY.register("husker_deal") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "husker_deal")) }
    val HUSKER_EXPLOSION: RegistryObject<SoundEvent> = REGISTRY.register("husker_explosion") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "husker_explosion")) }

    /**
     * Each supplier creates a new SoundEvent when called. Forge calls it once during registration,
     * and the handle then returns that instance.
     */
    val SANS_BONE: RegistryObject<SoundEvent> = REGISTRY.register("sans_bone") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sans_bone")) }
    val SANS_TELEPORT: RegistryObject<SoundEvent> = REGISTRY.register("sans_teleport") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sans_teleport")) }
    val SANS_BLASTER: RegistryObject<SoundEvent> = REGISTRY.register("sans_blaster") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sans_blaster")) }
    val SANS_GRAB: RegistryObject<SoundEvent> = REGISTRY.register("sans_grab") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sans_grab")) }
    val SANS_GROUND_BONES: RegistryObject<SoundEvent> = REGISTRY.register("sans_ground_bones") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sans_ground_bones")) }
    val SANS_SPEAK: RegistryObject<SoundEvent> = REGISTRY.register("sans_speak") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sans_speak")) }

    val SONIC_SPEED_TOGGLE: RegistryObject<SoundEvent> = REGISTRY.register("sonic_speed_toggle") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sonic_speed_toggle")) }
    val SONIC_HOMING: RegistryObject<SoundEvent> = REGISTRY.register("sonic_homing") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sonic_homing")) }
    val SONIC_SPIN_DASH: RegistryObject<SoundEvent> = REGISTRY.register("sonic_spin_dash") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sonic_spin_dash")) }
    val SONIC_STEAL: RegistryObject<SoundEvent> = REGISTRY.register("sonic_steal") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sonic_steal")) }
    val SONIC_BOOST: RegistryObject<SoundEvent> = REGISTRY.register("sonic_boost") { SoundEvent.m_262824_(
        ResourceLocation("nexuspowers", "sonic_boost")) }

    /**
     * From this group on the helper is used again. New entries can use either form, but the helper
     * keeps the key and the location path from drifting apart.
     */
    val MASK_TRANSFORM: RegistryObject<SoundEvent> = sound("mask_transform")
    val MASK_MALLET: RegistryObject<SoundEvent> = sound("mask_mallet")
    val MASK_TORNADO: RegistryObject<SoundEvent> = sound("mask_tornado")
    val MASK_ARSENAL: RegistryObject<SoundEvent> = sound("mask_arsenal")
    val MASK_BALLOON: RegistryObject<SoundEvent> = sound("mask_balloon")
    val MASK_DANCE: RegistryObject<SoundEvent> = sound("mask_dance")
    val MASK_ULTIMATE: RegistryObject<SoundEvent> = sound("mask_ultimate")
    val MASK_DEATH: RegistryObject<SoundEvent> = sound("mask_death")

    val STARLINE_WARP: RegistryObject<SoundEvent> = sound("starline_warp")
    val STARLINE_SPEED: RegistryObject<SoundEvent> = sound("starline_speed")
    val STARLINE_FLIGHT: RegistryObject<SoundEvent> = sound("starline_flight")
    val STARLINE_POWER: RegistryObject<SoundEvent> = sound("starline_power")
    val STARLINE_HYPNO: RegistryObject<SoundEvent> = sound("starline_hypno")
    val STARLINE_SINGULARITY: RegistryObject<SoundEvent> = sound("starline_singularity")
    val STARLINE_SHORT_OUT: RegistryObject<SoundEvent> = sound("starline_short_out")
    val STARLINE_EQUIP: RegistryObject<SoundEvent> = sound("starline_equip")

    /**
     * This is declared after the properties that call it, which works because a Kotlin function
     * needs no initialization. It reads REGISTRY, though, so it only works once that field is set.
     * The name is captured in the lambda: sound("starline_equip"), for example, yields a
     * SoundEvent for nexuspowers:starline_equip when Forge later runs the supplier.
     */
    private fun sound(name: String): RegistryObject<SoundEvent> =
        REGISTRY.register(name) { SoundEvent.m_262824_(ResourceLocation("nexuspowers", name)) }
}
