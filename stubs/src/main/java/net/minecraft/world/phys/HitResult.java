// Stand-in for the host's net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;


public class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    /**
     * Abstract in the game; here gives MISS.
     */
    public Type m_6662_() { return Type.MISS; }
    public Type getType() { return m_6662_(); }
    public Vec3 m_82450_() { return location; }
    public Vec3 getLocation() { return m_82450_(); }

    public enum Type { MISS, BLOCK, ENTITY }
}
