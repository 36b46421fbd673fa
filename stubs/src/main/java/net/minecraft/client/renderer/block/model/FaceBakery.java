// Stand-in for the host's net.minecraft.client.renderer.block.model.FaceBakery.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

/**
 * state, rotation and location are ignored, so the quad is neither rotated nor transformed and
 * keeps the given direction, unlike the host.
 */
public class FaceBakery {
    /** Keeps the corners and uv of the face; no lighting or rotation baking. */
    public BakedQuad bakeQuad(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite, Direction direction, ModelState state, BlockElementRotation rotation, boolean shade, ResourceLocation location) {
        float[] uv = face.uv.uvs;
        int[] data = new int[10];
        float[] values = {from.x(), from.y(), from.z(), to.x(), to.y(), to.z()};
        for (int i = 0; i < 6; i++) data[i] = Float.floatToRawIntBits(values[i]);
        for (int i = 0; i < 4 && uv != null && i < uv.length; i++) data[6 + i] = Float.floatToRawIntBits(uv[i]);
        return new BakedQuad(data, face.tintIndex, direction, sprite, shade);
    }

    public BakedQuad m_111600_(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite, Direction direction, ModelState state, BlockElementRotation rotation, boolean shade, ResourceLocation location) {
        return bakeQuad(from, to, face, sprite, direction, state, rotation, shade, location);
    }
}
