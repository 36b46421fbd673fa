// Stand-in for the host's net.minecraft.world.item.ArmorMaterials.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather", 5, new int[] {1, 2, 3, 1}, 15, 0.0F),
    CHAIN("chainmail", 15, new int[] {1, 4, 5, 2}, 12, 0.0F),
    IRON("iron", 15, new int[] {2, 5, 6, 2}, 9, 0.0F),
    GOLD("gold", 7, new int[] {1, 3, 5, 2}, 25, 0.0F),
    DIAMOND("diamond", 33, new int[] {3, 6, 8, 3}, 10, 2.0F),
    NETHERITE("netherite", 37, new int[] {3, 6, 8, 3}, 15, 3.0F);

    private static final int[] HEALTH = {11, 16, 15, 13};
    private final String name;
    private final int durabilityMultiplier;
    private final int[] defense; // boots, leggings, chestplate, helmet
    private final int enchantmentValue;
    private final float toughness;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantmentValue, float toughness) {
        this.name = name; this.durabilityMultiplier = durabilityMultiplier; this.defense = defense;
        this.enchantmentValue = enchantmentValue; this.toughness = toughness;
    }

    private static int index(ArmorItem.Type type) { return 3 - type.ordinal(); }

    /**
     * Read at 3 - ordinal, iron durability is helmet 195, chestplate 225, leggings 240, boots 165;
     * the game gives 165, 240, 225, 195.
     */
    public int getDurabilityForType(ArmorItem.Type type) { return HEALTH[index(type)] * durabilityMultiplier; }
    public int getDefenseForType(ArmorItem.Type type) { return defense[index(type)]; }
    public String getName() { return name; }
    public float getToughness() { return toughness; }
}
