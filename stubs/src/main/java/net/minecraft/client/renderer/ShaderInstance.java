// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Ignores the provider; loads and frees no program, unlike the host.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) {
        this.name = location.toString();
        this.vertexFormat = format;
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    public String getName() { return name; }

    @Override public void close() { }
}
