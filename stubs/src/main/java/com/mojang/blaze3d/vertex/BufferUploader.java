// Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) { }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { drawWithShader(buffer); }
}
