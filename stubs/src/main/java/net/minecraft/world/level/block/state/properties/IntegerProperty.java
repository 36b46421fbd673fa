// Stand-in for the host's net.minecraft.world.level.block.state.properties.IntegerProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final int min;
    private final int max;

    /**
     * The game throws for a negative min or a max not above min; this never checks.
     */
    protected IntegerProperty(String name, int min, int max) { super(name, Integer.class, range(min, max)); this.min = min; this.max = max; }

    private static List<Integer> range(int min, int max) {
        List<Integer> out = new ArrayList<>();
        for (int i = min; i <= max; i++) out.add(i);
        return out;
    }
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
}
