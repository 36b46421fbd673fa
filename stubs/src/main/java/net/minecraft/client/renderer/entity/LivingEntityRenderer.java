// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.shadowRadius = shadowRadius;
    }

    public boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    public boolean m_115326_(RenderLayer<T, M> layer) { return addLayer(layer); }

    public List<RenderLayer<T, M>> getLayers() { return layers; }

    @Override public M m_7200_() { return f_115290_; }

    /** Poses the model and runs every layer; the drawing itself is a no-op. */
    @Override public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Limb swing, its amount and head pitch are always 0, and yaw goes in as the head yaw; the
        // game works these out from the entity.
        for (RenderLayer<T, M> layer : layers) layer.render(pose, buffers, light, entity, 0F, 0F, partialTick, entity.f_19797_ + partialTick, yaw, 0F);
        pose.popPose();
    }
}
