// Stand-in for the host's net.minecraft.world.item.Item.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    protected final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public int getMaxStackSize() { return properties.maxStackSize; }
    public int getMaxDamage() { return properties.maxDamage; }
    /**
     * Returns the base rarity even for enchanted stacks, unlike the game, which raises COMMON and
     * UNCOMMON to RARE and RARE to EPIC when enchanted.
     */
    public Rarity getRarity(ItemStack stack) { return properties.rarity; }

    public String getDescriptionId() {
        ResourceLocation id = idOf(this);
        return id == null ? "item.unregistered." + getClass().getSimpleName() : id.toLanguageKey("item");
    }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getDescription(); }

    // --- overridables (SRG name delegates to the official one) ---
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { return use(level, player, hand); }
    /**
     * Always passes, as the game's Item does for inedible items; these properties have no food
     * setting, so the game's eating path never applies.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
    public InteractionResult m_6225_(UseOnContext context) { return useOn(context); }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { appendHoverText(stack, level, tooltip, flag); }
    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) { inventoryTick(stack, level, entity, slotId, selected); }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) { }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return hurtEnemy(stack, target, attacker); }
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public boolean m_5812_(ItemStack stack) { return isFoil(stack); }
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }
    public int getUseDuration(ItemStack stack) { return 0; }
    public boolean m_41465_() { return canBeDepleted(); }
    public boolean canBeDepleted() { return properties.maxDamage > 0; }

    // --- Forge item extensions ---
    public boolean isDamageable(ItemStack stack) { return m_41465_(); }
    public boolean isRepairable(ItemStack stack) { return m_41465_(); }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !oldStack.equals(newStack); }
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) { return null; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) { }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean fireResistant;
        Rarity rarity = Rarity.COMMON;

        public Properties() { }

        public Properties m_41487_(int max) { return stacksTo(max); }
        public Properties stacksTo(int max) { this.maxStackSize = max; return this; }
        public Properties m_41499_(int damage) { return durability(damage); }
        public Properties durability(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }
        public Properties m_41486_() { return fireResistant(); }
        /**
         * Stored but read by no method here, unlike the game, where it keeps dropped items from
         * burning in fire and lava.
         */
        public Properties fireResistant() { this.fireResistant = true; return this; }
        public Properties m_41497_(Rarity rarity) { return rarity(rarity); }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
    }

    /** Vanilla ids are kept by Items; the mod's items are in the Forge registry. */
    static ResourceLocation idOf(Item item) {
        ResourceLocation id = Items.idOf(item);
        return id != null ? id : ForgeRegistries.ITEMS.getKey(item);
    }

    @Override
    public String toString() {
        ResourceLocation id = idOf(this);
        return id == null ? getClass().getSimpleName() : id.getPath();
    }
}
