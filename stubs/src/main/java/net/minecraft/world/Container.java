// Stand-in for the host's net.minecraft.world.Container.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    // Implementers override the official names; the SRG names delegate to them.
    default int getContainerSize() { return 0; }
    default ItemStack getItem(int slot) { return ItemStack.EMPTY; }
    default void setItem(int slot, ItemStack stack) { }

    default int m_6643_() { return getContainerSize(); }
    default ItemStack m_8020_(int slot) { return getItem(slot); }
    default void m_6836_(int slot, ItemStack stack) { setItem(slot, stack); }
    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    default void setChanged() { }
    default int getMaxStackSize() { return 64; }
}
