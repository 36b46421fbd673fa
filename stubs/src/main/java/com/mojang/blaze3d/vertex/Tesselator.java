// Stand-in for the host's com.mojang.blaze3d.vertex.Tesselator.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(256);

    public static Tesselator getInstance() { return INSTANCE; }

    public static Tesselator m_85913_() { return INSTANCE; }

    public BufferBuilder getBuilder() { return builder; }

    public BufferBuilder m_85915_() { return builder; }

    /**
     * Nothing is drawn here; BufferUploader only adds up the vertex count.
     */
    public void end() { BufferUploader.drawWithShader(builder.end()); }

    public void m_85914_() { end(); }
}
