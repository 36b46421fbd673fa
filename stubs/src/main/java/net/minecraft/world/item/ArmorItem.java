// Stand-in for the host's net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item implements Equipable {
    protected final ArmorItem.Type type;
    protected final ArmorMaterial material;

    /**
     * Builds no armor, toughness or knockback attribute modifiers, unlike the game's ArmorItem,
     * which adds them for its slot.
     */
    public ArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(properties.m_41499_(properties.maxDamage > 0 ? properties.maxDamage : material.getDurabilityForType(type)));
        this.material = material;
        this.type = type;
    }

    public ArmorItem.Type getType() { return type; }
    public float getToughness() { return material.getToughness(); }

    @Override
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }

    /** Right-click puts the armor on, swapping it with what was worn there. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand), worn = player.getItemBySlot(type.getSlot());
        // Skips the game's check that keeps worn armor with Curse of Binding in place.
        if (ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        player.setItemSlot(type.getSlot(), held.copy());
        return InteractionResultHolder.sidedSuccess(worn.copy(), level.isClientSide());
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }

        public EquipmentSlot getSlot() { return slot; }
        public String getName() { return name; }
    }
}
