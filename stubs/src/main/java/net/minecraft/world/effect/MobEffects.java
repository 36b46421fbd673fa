// Stand-in for the host's net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

/**
 * Holds only part of the host's effect list; luck, unluck, conduit power, dolphin's grace, bad
 * omen and hero of the village are absent.
 */
public class MobEffects {
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 8171462).named("speed");
    public static final MobEffect MOVEMENT_SPEED = f_19596_;
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 5926017).named("slowness");
    public static final MobEffect MOVEMENT_SLOWDOWN = f_19597_;
    public static final MobEffect DIG_SPEED = new MobEffect(MobEffectCategory.BENEFICIAL, 14270531).named("haste");
    public static final MobEffect DIG_SLOWDOWN = new MobEffect(MobEffectCategory.HARMFUL, 4866583).named("mining_fatigue");
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 9643043).named("strength");
    public static final MobEffect DAMAGE_BOOST = f_19600_;
    /**
     * A plain MobEffect here; in the host, instant health and instant damage are instantaneous and
     * act once on application instead of each tick.
     */
    public static final MobEffect HEAL = new MobEffect(MobEffectCategory.BENEFICIAL, 16262179).named("instant_health");
    public static final MobEffect HARM = new MobEffect(MobEffectCategory.HARMFUL, 4393481).named("instant_damage");
    public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.BENEFICIAL, 2293580).named("jump_boost");
    public static final MobEffect JUMP = f_19603_;
    public static final MobEffect CONFUSION = new MobEffect(MobEffectCategory.HARMFUL, 5578058).named("nausea");
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 13458603).named("regeneration");
    public static final MobEffect REGENERATION = f_19605_;
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 10044730).named("resistance");
    public static final MobEffect DAMAGE_RESISTANCE = f_19606_;
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 14981690).named("fire_resistance");
    public static final MobEffect FIRE_RESISTANCE = f_19607_;
    public static final MobEffect f_19608_ = new MobEffect(MobEffectCategory.BENEFICIAL, 3035801).named("water_breathing");
    public static final MobEffect WATER_BREATHING = f_19608_;
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 8356754).named("invisibility");
    public static final MobEffect INVISIBILITY = f_19609_;
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 2039587).named("blindness");
    public static final MobEffect BLINDNESS = f_19610_;
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 2039713).named("night_vision");
    public static final MobEffect NIGHT_VISION = f_19611_;
    public static final MobEffect HUNGER = new MobEffect(MobEffectCategory.HARMFUL, 5797459).named("hunger");
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 4738376).named("weakness");
    public static final MobEffect WEAKNESS = f_19613_;
    public static final MobEffect POISON = new MobEffect(MobEffectCategory.HARMFUL, 5149489).named("poison");
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 3484199).named("wither");
    public static final MobEffect WITHER = f_19615_;
    public static final MobEffect HEALTH_BOOST = new MobEffect(MobEffectCategory.BENEFICIAL, 16284963).named("health_boost");
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 2445989).named("absorption");
    public static final MobEffect ABSORPTION = f_19617_;
    public static final MobEffect SATURATION = new MobEffect(MobEffectCategory.BENEFICIAL, 16262179).named("saturation");
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 9740385).named("glowing");
    public static final MobEffect GLOWING = f_19619_;
    public static final MobEffect LEVITATION = new MobEffect(MobEffectCategory.HARMFUL, 13565951).named("levitation");
    public static final MobEffect SLOW_FALLING = new MobEffect(MobEffectCategory.BENEFICIAL, 16773073).named("slow_falling");
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 2696993).named("darkness");
    public static final MobEffect DARKNESS = f_216964_;
}
