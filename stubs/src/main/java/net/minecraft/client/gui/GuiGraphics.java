// Stand-in for the host's net.minecraft.client.gui.GuiGraphics.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public GuiGraphics(Minecraft minecraft) { this(minecraft, MultiBufferSource.immediate(new BufferBuilder(256))); }

    /**
     * Both sizes are fixed at 854 by 480, whereas the real ones follow the window's GUI-scaled
     * size.
     */
    public int guiWidth() { return 854; }

    public int guiHeight() { return 480; }

    public PoseStack pose() { return pose; }

    public PoseStack m_280168_() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public MultiBufferSource.BufferSource m_280091_() { return bufferSource; }

    public void flush() { bufferSource.endBatch(); }

    public void m_280262_() { flush(); }

    /**
     * Draws nothing, as do the scissor and blit calls here, whereas the real methods render into
     * the buffers or set a scissor.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) { }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { fill(x1, y1, x2, y2, color); }

    public void enableScissor(int x1, int y1, int x2, int y2) { }

    public void m_280588_(int x1, int y1, int x2, int y2) { enableScissor(x1, y1, x2, y2); }

    /**
     * There is no scissor stack, so an unmatched call does not throw as the real one does.
     */
    public void disableScissor() { }

    public void m_280618_() { disableScissor(); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return drawString(font, text, x, y, color, shadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { blit(texture, x, y, u, v, w, h, texW, texH); }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) { }

    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) { blit(texture, x, y, w, h, u, v, uw, vh, texW, texH); }
}
