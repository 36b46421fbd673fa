// Stand-in for the host's net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final ItemStack f_41583_ = EMPTY;

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    // --- item and count ---
    public Item m_41720_() { return getItem(); }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean m_41619_() { return isEmpty(); }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public int m_41613_() { return getCount(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void m_41764_(int count) { setCount(count); }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void m_41774_(int amount) { shrink(amount); }
    public void shrink(int amount) { grow(-amount); }
    public int getUseDuration() { return isEmpty() ? 0 : item.getUseDuration(this); }
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    // --- tag ---
    public CompoundTag m_41783_() { return getTag(); }
    public CompoundTag getTag() { return tag; }
    public boolean hasTag() { return tag != null && !tag.isEmpty(); }
    public CompoundTag m_41784_() { return getOrCreateTag(); }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public CompoundTag getOrCreateTagElement(String key) {
        CompoundTag root = getOrCreateTag();
        if (!root.contains(key, Tag.TAG_COMPOUND)) root.put(key, new CompoundTag());
        return root.getCompound(key);
    }

    // --- damage ---
    public boolean isDamageableItem() { return !isEmpty() && item.getMaxDamage() > 0 && item.isDamageable(this) && !(hasTag() && tag.getBoolean("Unbreakable")); }
    public int getDamageValue() { return tag == null ? 0 : tag.getInt("Damage"); }
    public void m_41721_(int damage) { setDamageValue(damage); }
    public void setDamageValue(int damage) { getOrCreateTag().putInt("Damage", Math.max(0, damage)); }
    public int getMaxDamage() { return isEmpty() ? 0 : item.getMaxDamage(); }
    public boolean m_41768_() { return isDamaged(); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public <T extends LivingEntity> void hurtAndBreak(int amount, T entity, Consumer<T> onBroken) {
        if (!isDamageableItem()) return;
        // Adds the whole amount with no Unbreaking roll and also for creative players, both of
        // which the game checks first.
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) {
            onBroken.accept(entity);
            shrink(1);
            setDamageValue(0);
        }
    }

    // --- enchantments ---
    public void m_41663_(Enchantment enchantment, int level) { enchant(enchantment, level); }
    public void enchant(Enchantment enchantment, int level) {
        CompoundTag root = getOrCreateTag();
        if (!root.contains("Enchantments", Tag.TAG_LIST)) root.put("Enchantments", new ListTag());
        ListTag list = root.getList("Enchantments", Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        // Builds the id from the enchantment's name, where the game writes its registry key.
        entry.putString("id", "minecraft:" + enchantment);
        entry.putShort("lvl", (short) level);
        list.add(entry);
    }
    public boolean isEnchanted() { return tag != null && tag.contains("Enchantments", Tag.TAG_LIST) && !tag.getList("Enchantments", Tag.TAG_COMPOUND).isEmpty(); }

    // --- names ---
    public Component getHoverName() {
        CompoundTag display = tag == null ? null : tag.getCompound("display");
        // Uses the saved name as literal text, where the game parses it as a JSON text component.
        if (display != null && display.contains("Name", Tag.TAG_STRING)) return Component.literal(display.getString("Name"));
        return isEmpty() ? Component.literal("Air") : item.getName(this);
    }
    /**
     * Plain brackets, where the game also colors the name by rarity and adds a hover event.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }
    public Rarity getRarity() { return isEmpty() ? Rarity.COMMON : item.getRarity(this); }

    // --- copies and comparisons ---
    public ItemStack m_41777_() { return copy(); }
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }
    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }
    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack part = copyWithCount(n);
        shrink(n);
        return part;
    }
    public static boolean m_150942_(ItemStack a, ItemStack b) { return isSameItemSameTags(a, b); }
    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return Objects.equals(a.tag, b.tag);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameTags(a, b));
    }

    // --- saving ---
    public CompoundTag m_41739_(CompoundTag out) { return save(out); }
    public CompoundTag save(CompoundTag out) {
        ResourceLocation id = isEmpty() ? null : Item.idOf(item);
        out.putString("id", id == null ? "minecraft:air" : id.toString());
        out.putByte("Count", (byte) getCount());
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }
    public static ItemStack m_41712_(CompoundTag in) { return of(in); }
    public static ItemStack of(CompoundTag in) {
        ResourceLocation id = ResourceLocation.tryParse(in.getString("id"));
        Item item = id == null ? null : Items.byId(id);
        if (item == null && id != null) item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, in.getByte("Count"));
        if (in.contains("tag", Tag.TAG_COMPOUND)) stack.tag = in.getCompound("tag").copy();
        return stack;
    }

    @Override
    public String toString() {
        // Prints the description id, e.g. 1 item.minecraft.bow, where the game prints the item
        // path, 1 bow.
        return getCount() + " " + (isEmpty() ? "air" : item.getDescriptionId());
    }
}
