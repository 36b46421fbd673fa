// Stand-in for the host's net.minecraftforge.common.ForgeHooks.
package net.minecraftforge.common;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public class ForgeHooks {
    /** Furnace burn times (ticks) of common fuels, by item id; 0 for anything else. */
    private static final Map<String, Integer> BURN = Map.ofEntries(
            Map.entry("minecraft:lava_bucket", 20000), Map.entry("minecraft:coal_block", 16000),
            Map.entry("minecraft:dried_kelp_block", 4001), Map.entry("minecraft:blaze_rod", 2400),
            Map.entry("minecraft:coal", 1600), Map.entry("minecraft:charcoal", 1600),
            Map.entry("minecraft:oak_log", 300), Map.entry("minecraft:oak_planks", 300),
            Map.entry("minecraft:spruce_planks", 300), Map.entry("minecraft:birch_planks", 300),
            Map.entry("minecraft:bamboo", 50), Map.entry("minecraft:stick", 100));

    /**
     * Ignores recipeType and goes by a short table and id suffixes; Forge asks the item, posts a
     * burn-time event and uses vanilla's fuel map.
     */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.isEmpty()) return 0;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.getItem());
        if (key == null) return 0;
        String id = key.toString();
        if (BURN.containsKey(id)) return BURN.get(id);
        return id.endsWith("_log") || id.endsWith("_planks") || id.endsWith("_wood") ? 300 : 0;
    }
}
