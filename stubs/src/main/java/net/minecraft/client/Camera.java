// Stand-in for the host's net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private Entity entity;

    /**
     * Stores the given position and angles, whereas the real setup computes them from the entity.
     */
    public void setup(Entity entity, Vec3 position, float xRot, float yRot) {
        this.entity = entity;
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
    }

    public Vec3 getPosition() { return position; }

    public Vec3 m_90583_() { return position; }

    public float getXRot() { return xRot; }

    public float m_90589_() { return xRot; }

    public float getYRot() { return yRot; }

    public float m_90590_() { return yRot; }

    public Entity getEntity() { return entity; }
}
