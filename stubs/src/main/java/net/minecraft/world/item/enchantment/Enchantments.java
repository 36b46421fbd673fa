// Stand-in for the host's net.minecraft.world.item.enchantment.Enchantments.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    /**
     * Defines only mending.
     */
    public static final Enchantment MENDING = new Enchantment("mending", 1);
    public static final Enchantment f_44962_ = MENDING;
}
