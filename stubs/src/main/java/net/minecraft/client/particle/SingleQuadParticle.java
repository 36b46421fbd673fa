// Stand-in for the host's net.minecraft.client.particle.SingleQuadParticle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float f_107663_ = 0.1F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) { super(level, x, y, z, dx, dy, dz); }

    /**
     * Draws nothing; Minecraft's version writes a camera-facing quad of four vertices into the
     * buffer.
     */
    @Override public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) { }

    @Override public Particle scale(float scale) {
        f_107663_ *= scale;
        return this;
    }
}
