// Stand-in for the host's net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Shader getters all return null, tick does nothing and checkEntityPostEffect only shuts the
 * effect down, while the host returns loaded shaders and picks an effect for the viewed entity.
 */
public class GameRenderer {
    private static final ShaderInstance NO_SHADER = null;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public static ShaderInstance getPositionColorShader() { return NO_SHADER; }

    public static ShaderInstance m_172811_() { return getPositionColorShader(); }

    public static ShaderInstance getRendertypeEntityTranslucentShader() { return NO_SHADER; }

    public static ShaderInstance m_172679_() { return getRendertypeEntityTranslucentShader(); }

    public static ShaderInstance getRendertypeGlintShader() { return NO_SHADER; }

    public void tick() { }

    public Camera getMainCamera() { return mainCamera; }

    public Camera m_109153_() { return mainCamera; }

    public PostChain currentEffect() { return postEffect; }

    public PostChain m_109149_() { return currentEffect(); }

    public void shutdownEffect() {
        if (postEffect != null) postEffect.close();
        postEffect = null;
    }

    public void m_109086_() { shutdownEffect(); }

    public void loadEffect(ResourceLocation location) {
        shutdownEffect();
        postEffect = new PostChain(location);
    }

    public void m_109128_(ResourceLocation location) { loadEffect(location); }

    public void checkEntityPostEffect(Entity entity) { shutdownEffect(); }

    public void m_109106_(Entity entity) { checkEntityPostEffect(entity); }
}
