// Stand-in for the host's net.minecraft.client.model.geom.ModelPart.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float xScale = 1F;
    public float yScale = 1F;
    public float zScale = 1F;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public float getXRot() { return f_104203_; }

    public void setXRot(float v) { f_104203_ = v; }

    public float getYRot() { return f_104204_; }

    public void setYRot(float v) { f_104204_ = v; }

    public void setVisible(boolean v) { f_104207_ = v; }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart m_171324_(String name) { return getChild(name); }

    public Map<String, ModelPart> getChildren() { return children; }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        setRotation(pose.xRot, pose.yRot, pose.zRot);
    }

    public void setInitialPose(PartPose pose) { initialPose = pose; }

    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        setRotation(other.f_104203_, other.f_104204_, other.f_104205_);
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16F, y / 16F, z / 16F);
        if (f_104203_ != 0F || f_104204_ != 0F || f_104205_ != 0F) {
            pose.mulPose(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (xScale != 1F || yScale != 1F || zScale != 1F) pose.scale(xScale, yScale, zScale);
    }

    public void m_104299_(PoseStack pose) { translateAndRotate(pose); }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) { render(pose, consumer, light, overlay, 1F, 1F, 1F, 1F); }

    /**
     * Emits no vertices for this part's own cubes; Minecraft's ModelPart draws each cube into the
     * consumer before rendering the children, so nothing visible comes out of this stub.
     */
    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, r, g, b, a);
        pose.popPose();
    }

    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        render(pose, consumer, light, overlay, r, g, b, a);
    }

    /**
     * Keeps only the box bounds; Minecraft's Cube also builds textured faces from texture offsets.
     */
    public static class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }
}
