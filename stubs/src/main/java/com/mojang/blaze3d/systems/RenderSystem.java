// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    private static final float[] shaderColor = {1F, 1F, 1F, 1F};
    private static Supplier<ShaderInstance> shader;

    /**
     * The blend, depth and cull calls are empty here, while the game changes OpenGL state.
     */
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { }
    public static void blendFunc(int src, int dst) { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthMask(boolean flag) { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }
    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor; }
}
