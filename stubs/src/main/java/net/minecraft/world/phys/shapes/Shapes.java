// Stand-in for the host's net.minecraft.world.phys.shapes.Shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape m_83144_() { return BLOCK; }
    public static VoxelShape block() { return m_83144_(); }
    /**
     * Reversed corners are swapped through AABB here, where the game throws
     * IllegalArgumentException if a min exceeds its max.
     */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return m_83048_(x1, y1, z1, x2, y2, z2); }
    public static VoxelShape create(AABB b) { return new VoxelShape(List.of(b)); }
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... rest) {
        List<AABB> out = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : rest) out.addAll(s.toAabbs());
        return new VoxelShape(out);
    }
}
