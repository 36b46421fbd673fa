// Stand-in for the host's net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    public static final MapColor METAL = f_283906_;
    public static final MapColor f_283927_ = new MapColor(29, 0x191919);
    public static final MapColor COLOR_BLACK = f_283927_;

    public final int id;
    public final int col;

    public MapColor(int id, int col) { this.id = id; this.col = col; }
}
