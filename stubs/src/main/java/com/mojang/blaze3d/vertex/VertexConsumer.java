// Stand-in for the host's com.mojang.blaze3d.vertex.VertexConsumer.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer vertex(double x, double y, double z);

    VertexConsumer color(int r, int g, int b, int a);

    VertexConsumer uv(float u, float v);

    VertexConsumer overlayCoords(int u, int v);

    VertexConsumer uv2(int u, int v);

    VertexConsumer normal(float x, float y, float z);

    void endVertex();

    /**
     * The matrix is ignored here, while the game transforms the point by it first.
     */
    default VertexConsumer vertex(Matrix4f m, float x, float y, float z) { return vertex((double) x, y, z); }

    default VertexConsumer color(float r, float g, float b, float a) {
        return color((int) (r * 255F), (int) (g * 255F), (int) (b * 255F), (int) (a * 255F));
    }

    default VertexConsumer color(int argb) { return color(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }

    default VertexConsumer overlayCoords(int packed) { return overlayCoords(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    default VertexConsumer uv2(int packed) { return uv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    /**
     * The matrix is ignored here as well, so the normal is not transformed.
     */
    default VertexConsumer normal(Matrix3f m, float x, float y, float z) { return normal(x, y, z); }

    /**
     * This is empty, while the game emits the quad's vertices.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) { }

    default VertexConsumer m_5483_(double x, double y, double z) { return vertex(x, y, z); }

    default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) { return vertex(m, x, y, z); }

    default VertexConsumer m_6122_(int r, int g, int b, int a) { return color(r, g, b, a); }

    default VertexConsumer m_85950_(float r, float g, float b, float a) { return color(r, g, b, a); }

    default VertexConsumer m_7421_(float u, float v) { return uv(u, v); }

    default VertexConsumer m_86008_(int packed) { return overlayCoords(packed); }

    default VertexConsumer m_85969_(int packed) { return uv2(packed); }

    default VertexConsumer m_252939_(Matrix3f m, float x, float y, float z) { return normal(m, x, y, z); }

    default void m_5752_() { endVertex(); }

    default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) {
        putBulkData(pose, quad, r, g, b, light, overlay);
    }
}
