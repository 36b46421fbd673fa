// Stand-in for the host's net.minecraft.world.item.Equipable.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    // The host calls m_40402_; by default it answers getEquipmentSlot(), so either may be overridden.
    default EquipmentSlot m_40402_() { return getEquipmentSlot(); }
    default EquipmentSlot getEquipmentSlot() { return EquipmentSlot.MAINHAND; }

    static Equipable get(ItemStack stack) { return stack.getItem() instanceof Equipable e ? e : null; }
}
