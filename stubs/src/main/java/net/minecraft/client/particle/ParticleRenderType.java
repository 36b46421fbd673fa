// Stand-in for the host's net.minecraft.client.particle.ParticleRenderType.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    /**
     * These share one setup here; in Minecraft the sheets differ in blending, while CUSTOM and
     * NO_RENDER begin no quad batch.
     */
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new Sheet();
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Sheet();
    ParticleRenderType PARTICLE_SHEET_LIT = new Sheet();
    ParticleRenderType CUSTOM = new Sheet();
    ParticleRenderType NO_RENDER = new Sheet();
    ParticleRenderType f_107431_ = PARTICLE_SHEET_TRANSLUCENT;

    void m_6505_(BufferBuilder builder, TextureManager textureManager);

    void m_6294_(Tesselator tesselator);

    default void begin(BufferBuilder builder, TextureManager textureManager) { m_6505_(builder, textureManager); }

    default void end(Tesselator tesselator) { m_6294_(tesselator); }

    /** The built-in sheet types: begin a QUADS particle batch and draw it. */
    class Sheet implements ParticleRenderType {
        @Override public void m_6505_(BufferBuilder builder, TextureManager textureManager) { builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE); }

        @Override public void m_6294_(Tesselator tesselator) { tesselator.end(); }
    }
}
