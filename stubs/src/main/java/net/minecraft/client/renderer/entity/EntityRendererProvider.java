// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRendererProvider.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityModelSet modelSet;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final Font font;

        public Context(EntityModelSet modelSet, ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher, Font font) {
            this.modelSet = modelSet;
            this.itemRenderer = itemRenderer;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.font = font;
        }

        public Context() {
            // The game's Context has no such constructor; this one makes a new
            // BlockRenderDispatcher rather than taking the client's shared one.
            this(Minecraft.getInstance().getEntityModels(), Minecraft.getInstance().getItemRenderer(), new BlockRenderDispatcher(), Minecraft.getInstance().f_91062_);
        }

        public EntityModelSet getModelSet() { return modelSet; }

        public ItemRenderer getItemRenderer() { return itemRenderer; }

        public Font getFont() { return font; }

        public ModelPart bakeLayer(ModelLayerLocation location) { return modelSet.bakeLayer(location); }

        public ModelPart m_174023_(ModelLayerLocation location) { return bakeLayer(location); }
    }
}
