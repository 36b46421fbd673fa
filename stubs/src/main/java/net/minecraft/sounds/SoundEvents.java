// Stand-in for the host's net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Defines only seven of the game's sounds.
 */
public class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent BEACON_ACTIVATE = register("block.beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("block.beacon.deactivate");
    public static final SoundEvent END_PORTAL_SPAWN = register("block.end_portal.spawn");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
    public static final SoundEvent PORTAL_TRAVEL = register("block.portal.travel");

    public static final SoundEvent f_144243_ = AMETHYST_BLOCK_CHIME;
    public static final SoundEvent f_11736_ = BEACON_ACTIVATE;
    public static final SoundEvent f_11738_ = BEACON_DEACTIVATE;
    public static final SoundEvent f_11860_ = END_PORTAL_SPAWN;
    public static final SoundEvent f_11937_ = FIRE_EXTINGUISH;
    public static final SoundEvent f_12275_ = PLAYER_LEVELUP;
    public static final SoundEvent f_12287_ = PORTAL_TRAVEL;

    /**
     * Creates the event without adding it to any registry, unlike the game's SoundEvents.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(new ResourceLocation("minecraft", name));
    }
}
