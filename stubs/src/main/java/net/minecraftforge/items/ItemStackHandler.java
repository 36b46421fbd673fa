// Stand-in for the host's net.minecraftforge.items.ItemStackHandler.
package net.minecraftforge.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected final List<ItemStack> stacks;

    public ItemStackHandler(int size) { stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY)); }

    @Override
    public int getSlots() { return stacks.size(); }

    @Override
    public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack == null ? ItemStack.EMPTY : stack);
        onContentsChanged(slot);
    }

    /**
     * Keeps the stacks in surviving slots, where Forge's setSize replaces the list and empties
     * every slot.
     */
    public void setSize(int size) {
        while (stacks.size() < size) stacks.add(ItemStack.EMPTY);
        while (stacks.size() > size) stacks.remove(stacks.size() - 1);
    }

    protected void onContentsChanged(int slot) {}
}
