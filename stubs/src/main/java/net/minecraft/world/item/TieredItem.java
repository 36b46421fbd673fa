// Stand-in for the host's net.minecraft.world.item.TieredItem.
package net.minecraft.world.item;

/**
 * Has no tier getter and no repair or enchantability hooks, unlike the game's class.
 */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.m_41499_(properties.maxDamage > 0 ? properties.maxDamage : tier.getUses()));
        this.tier = tier;
    }
}
