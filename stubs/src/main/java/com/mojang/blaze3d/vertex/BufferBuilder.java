// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    /**
     * The capacity is ignored and nothing is allocated.
     */
    public BufferBuilder(int capacity) { }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.mode = mode;
        this.format = format;
        this.building = true;
        this.vertices = 0;
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { begin(mode, format); }

    public boolean building() { return building; }

    public RenderedBuffer end() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    public RenderedBuffer m_231175_() { return end(); }

    /**
     * Vertex data is discarded here and only endVertex calls are counted, while the game writes
     * each element into a byte buffer.
     */
    @Override public VertexConsumer vertex(double x, double y, double z) { return this; }

    @Override public VertexConsumer color(int r, int g, int b, int a) { return this; }

    @Override public VertexConsumer uv(float u, float v) { return this; }

    @Override public VertexConsumer overlayCoords(int u, int v) { return this; }

    @Override public VertexConsumer uv2(int u, int v) { return this; }

    @Override public VertexConsumer normal(float x, float y, float z) { return this; }

    @Override public void endVertex() { vertices++; }

    public static class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;

        public RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public int vertexCount() { return vertexCount; }

        public void release() { }
    }
}
