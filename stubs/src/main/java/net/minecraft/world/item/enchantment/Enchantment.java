// Stand-in for the host's net.minecraft.world.item.enchantment.Enchantment.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    private final String name;
    private final int maxLevel;

    public Enchantment(String name, int maxLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
    }

    /**
     * The game derives this from its registry id.
     */
    public String getDescriptionId() { return "enchantment.minecraft." + name; }

    @Override
    public String toString() { return name; }
}
