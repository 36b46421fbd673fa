// Stand-in for the host's net.minecraft.client.model.geom.builders.CubeListBuilder.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public static CubeListBuilder m_171558_() { return create(); }

    public CubeListBuilder texOffs(int u, int v) {
        xTexOffs = u;
        yTexOffs = v;
        return this;
    }

    public CubeListBuilder m_171514_(int u, int v) { return texOffs(u, v); }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }

    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d); }

    /**
     * The offsets set by texOffs are not used; Minecraft's builder records them with each cube to
     * map its texture.
     */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation def) {
        cubes.add(new ModelPart.Cube(x - def.growX, y - def.growY, z - def.growZ, x + w + def.growX, y + h + def.growY, z + d + def.growZ));
        return this;
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation def) { return addBox(x, y, z, w, h, d, def); }
}
