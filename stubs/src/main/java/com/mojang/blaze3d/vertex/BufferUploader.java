// Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Recorded, not drawn: the vertices handed to the GPU so far. */
    public static long drawnVertices;

    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) { drawnVertices += buffer.vertexCount(); }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { drawWithShader(buffer); }
}
