// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    /**
     * Equal by name, unlike the game's identity-compared sprites.
     */
    @Override public boolean equals(Object o) { return o instanceof TextureAtlasSprite s && Objects.equals(s.name, name); }

    @Override public int hashCode() { return Objects.hashCode(name); }
}
