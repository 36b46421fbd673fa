// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

/**
 * endBatch here only ends the builders and draws nothing, unlike the host, which uploads and draws
 * each batch as it ends it.
 */
public interface MultiBufferSource {
    static BufferSource immediate(BufferBuilder builder) { return immediateWithBuffers(new HashMap<>(), builder); }

    static BufferSource immediateWithBuffers(Map<RenderType, BufferBuilder> buffers, BufferBuilder builder) { return new BufferSource(builder, buffers); }

    VertexConsumer m_6299_(RenderType type);

    default VertexConsumer getBuffer(RenderType type) { return m_6299_(type); }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected Map<RenderType, BufferBuilder> fixedBuffers;
        private RenderType lastType;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder b = fixedBuffers.getOrDefault(type, builder);
            // Switching type ends the last type's batch when it used the shared builder, as the host does.
            if (lastType != null && lastType != type && !fixedBuffers.containsKey(lastType)) endBatch(lastType);
            lastType = type;
            if (!b.building()) b.begin(type.mode(), type.format());
            return b;
        }

        public void endBatch() {
            if (builder.building()) builder.end();
            for (BufferBuilder b : fixedBuffers.values()) if (b.building()) b.end();
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = fixedBuffers.getOrDefault(type, builder);
            if (b.building()) b.end();
        }
    }
}
