// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float shadowRadius;
    protected float shadowStrength = 1F;
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) { this.font = context.getFont(); }

    public Font getFont() { return font; }

    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /** The SRG-named twin; drawing is a no-op here. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { }

    public ResourceLocation getTextureLocation(T entity) { return m_5478_(entity); }

    /**
     * One placeholder texture for all entities; the host leaves this abstract.
     */
    public ResourceLocation m_5478_(T entity) { return new ResourceLocation("textures/misc/unknown.png"); }
}
