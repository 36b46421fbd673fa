// Stand-in for the host's net.minecraft.world.item.ArmorMaterial.
package net.minecraft.world.item;

/**
 * Declares fewer methods than the game's interface.
 */
public interface ArmorMaterial {
    int getDurabilityForType(ArmorItem.Type type);
    int getDefenseForType(ArmorItem.Type type);
    String getName();
    float getToughness();
}
