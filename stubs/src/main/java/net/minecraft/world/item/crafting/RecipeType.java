// Stand-in for the host's net.minecraft.world.item.crafting.RecipeType.
package net.minecraft.world.item.crafting;

/**
 * Defines only the smelting type.
 */
public interface RecipeType<T> {
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<SmeltingRecipe> f_44108_ = SMELTING;

    static <T> RecipeType<T> simple(String name) {
        return new RecipeType<T>() {
            @Override
            public String toString() { return name; }
        };
    }
}
