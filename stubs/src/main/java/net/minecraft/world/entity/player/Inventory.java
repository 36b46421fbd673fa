// Stand-in for the host's net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, armor, offhand);
    public int f_35977_;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public NonNullList<ItemStack> getItems() { return f_35974_; }
    public int getSelected() { return f_35977_; }
    public void setSelected(int slot) { f_35977_ = slot; }
    public ItemStack getSelectedItem() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.EMPTY; }

    @Override
    public int getContainerSize() { return f_35974_.size() + armor.size() + offhand.size(); }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public int getFreeSlot() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Scans only the main items in order; the game tries the selected slot and the offhand first.
     */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameTags(s, stack) && s.isStackable() && s.getCount() < s.getMaxStackSize()) return i;
        }
        return -1;
    }

    /** Merges into matching stacks, then fills free slots; the stack passed in shrinks by what was taken. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int slot;
        while (!stack.isEmpty() && (slot = getSlotWithRemainingSpace(stack)) >= 0) {
            ItemStack s = f_35974_.get(slot);
            int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
            s.grow(moved);
            stack.shrink(moved);
        }
        while (!stack.isEmpty() && (slot = getFreeSlot()) >= 0) {
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            f_35974_.set(slot, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        // True only when all of it fit; the game's add returns true when any part was taken, and
        // in creative empties the stack.
        return stack.isEmpty();
    }
    public boolean add(ItemStack stack) { return m_36054_(stack); }
    public boolean add(int slot, ItemStack stack) {
        if (slot < 0) return m_36054_(stack);
        if (!f_35974_.get(slot).isEmpty()) return false;
        f_35974_.set(slot, stack.copy());
        stack.setCount(0);
        return true;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameTags(s, stack)) return true;
        return false;
    }

    /** Removes up to max (all when max is negative, none when 0) matching items; returns how many matched. */
    public int m_36022_(Predicate<ItemStack> filter, int max, Container craftSlots) {
        int count = 0;
        boolean countOnly = max == 0;
        // The game also clears or counts the stack held on the open menu's cursor.
        for (int i = 0; i < getContainerSize(); i++) count += clearMatching(getItem(i), filter, max < 0 ? -1 : max - count, countOnly);
        if (craftSlots != null) {
            for (int i = 0; i < craftSlots.getContainerSize(); i++) count += clearMatching(craftSlots.getItem(i), filter, max < 0 ? -1 : max - count, countOnly);
        }
        return count;
    }

    private static int clearMatching(ItemStack stack, Predicate<ItemStack> filter, int max, boolean countOnly) {
        if (stack.isEmpty() || !filter.test(stack)) return 0;
        int n = max < 0 ? stack.getCount() : Math.min(max, stack.getCount());
        if (!countOnly) stack.shrink(n);
        return n;
    }

    /** Each carried stack's inventory tick, as the player's aiStep runs it (slot index within its compartment). */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                // Only the main items get the selected flag; the game passes selected == i in
                // every compartment.
                if (!s.isEmpty()) s.getItem().m_6883_(s, player.level(), player, i, list == f_35974_ && i == f_35977_);
            }
        }
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.EMPTY);
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    public ListTag m_36026_(ListTag tag) { return save(tag); }
    public ListTag save(ListTag tag) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag c = new CompoundTag();
            // Slots are ints 0 to 40; the game writes bytes with armor at 100 and offhand at 150,
            // which load here drops.
            c.putInt("Slot", i);
            s.save(c);
            tag.add(c);
        }
        return tag;
    }

    public void m_36035_(ListTag tag) {
        clearContent();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag c = tag.getCompound(i);
            int slot = c.getInt("Slot");
            if (slot >= 0 && slot < getContainerSize()) setItem(slot, ItemStack.of(c));
        }
    }
    public void load(ListTag tag) { m_36035_(tag); }
}
