// Stand-in for the host's net.minecraft.world.item.Items.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers only seven items, where the game defines every vanilla item; other vanilla ids are
 * missing from these maps.
 */
public class Items {
    private static final Map<ResourceLocation, Item> BY_ID = new HashMap<>();
    private static final Map<Item, ResourceLocation> IDS = new HashMap<>();

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item TIPPED_ARROW = register("tipped_arrow", new Item(new Item.Properties()));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new BlockItem(net.minecraft.world.level.block.Blocks.f_50088_, new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));

    public static final Item f_42411_ = BOW;
    public static final Item f_42412_ = ARROW;
    public static final Item f_42738_ = TIPPED_ARROW;
    public static final Item f_42468_ = IRON_HELMET;

    private static Item register(String name, Item item) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        BY_ID.put(id, item);
        IDS.put(item, id);
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }

    /** The id of a vanilla item kept here (the Forge registry holds them too, with the mod's items). */
    static ResourceLocation idOf(Item item) { return IDS.get(item); }
    static Item byId(ResourceLocation id) { return BY_ID.get(id); }
}
