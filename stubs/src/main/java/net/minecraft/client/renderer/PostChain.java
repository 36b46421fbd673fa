// Stand-in for the host's net.minecraft.client.renderer.PostChain.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Loads no passes; close frees nothing.
 */
public class PostChain implements AutoCloseable {
    private final ResourceLocation location;

    public PostChain(ResourceLocation location) { this.location = location; }

    public String getName() { return location.toString(); }

    @Override public void close() { }
}
