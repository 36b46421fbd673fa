// Stand-in for the host's net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;

public class Player extends LivingEntity {
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.getId() != null) setUUID(gameProfile.getId());
        m_21051_(Attributes.f_22281_).m_22100_(1.0);
        m_21051_(Attributes.f_22279_).m_22100_(0.1);
        this.f_36095_ = new InventoryMenu(inventory, true, this);
        this.containerMenu = f_36095_;
        if (pos != null) m_7678_(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public GameProfile m_36316_() { return gameProfile; }
    public GameProfile getGameProfile() { return m_36316_(); }
    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return m_150109_(); }
    public Abilities m_150110_() { return abilities; }
    public Abilities getAbilities() { return m_150110_(); }
    public FoodData getFoodData() { return foodData; }
    public boolean addItem(ItemStack stack) { return inventory.m_36054_(stack); }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    /**
     * Only sneaking is modelled; the game also lowers the eyes to 0.4 when swimming or gliding.
     */
    @Override
    public float m_20192_() { return isShiftKeyDown() ? 1.27F : 1.62F; }

    /**
     * Reads an Abilities flag; the game's Player leaves creative mode to its subclasses.
     */
    public boolean m_7500_() { return abilities.f_35937_; }
    public boolean isCreative() { return m_7500_(); }
    public void m_6885_() {}
    public void m_5661_(Component message, boolean actionBar) {}
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    /**
     * Ignores the drowning, fall, fire and freeze damage game rules that the game also checks
     * here.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || (abilities.invulnerable && !source.m_276093_(DamageTypes.FELL_OUT_OF_WORLD));
    }
    public boolean mayBuild() { return abilities.mayBuild; }

    // ---- equipment lives in the inventory ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelectedItem();
        if (slot == EquipmentSlot.OFFHAND) return inventory.offhand.get(0);
        return inventory.armor.get(slot.getIndex());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.EMPTY;
        if (slot == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.offhand.set(0, stack);
        else inventory.armor.set(slot.getIndex(), stack);
    }

    // ---- dropping items ----
    /** Forge's toss: builds the item entity, posts ItemTossEvent and, unless cancelled, adds it to the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        ItemEntity entity = drop(stack, false, includeThrowerName);
        if (entity == null) return null;
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(entity, this))) return null;
        m_9236_().addFreshEntity(entity);
        return entity;
    }
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return m_36176_(stack, includeThrowerName); }

    /**
     * dropAround is ignored; the game throws the item in a random direction when it is set.
     */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        entity.m_32010_(40);
        if (includeThrowerName) entity.setThrower(m_20148_());
        entity.m_20256_(m_20154_().scale(0.3));
        return entity;
    }

    /** The whole inventory drops unless the keepInventory rule is on. */
    @Override
    protected void dropAllDeathLoot(DamageSource source, List<ItemEntity> drops) {
        // The game also destroys items with the curse of vanishing before dropping.
        if (m_9236_().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            ItemEntity entity = drop(stack, true, false);
            if (entity != null) drops.add(entity);
            inventory.setItem(i, ItemStack.EMPTY);
        }
    }

    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.tick();
        inventory.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /**
     * Only inventory, selected slot and XP level and total are written; the game also saves XP
     * progress, food, abilities and ender chest contents.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.f_35977_);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.getList("Inventory", 10));
        inventory.f_35977_ = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
    }
}
