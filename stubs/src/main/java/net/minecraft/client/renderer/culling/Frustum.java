// Stand-in for the host's net.minecraft.client.renderer.culling.Frustum.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /** Everything counts as visible: no camera volume is simulated. */
    public boolean isVisible(AABB box) { return true; }

    public boolean m_113029_(AABB box) { return isVisible(box); }
}
