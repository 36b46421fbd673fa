// Stand-in for the host's net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

/**
 * No exhaustion, healing or starving, unlike the game's FoodData.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }
    public void setSaturationLevel(float saturation) { setSaturation(saturation); }
}
