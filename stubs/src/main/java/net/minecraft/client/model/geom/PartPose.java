// Stand-in for the host's net.minecraft.client.model.geom.PartPose.
package net.minecraft.client.model.geom;

public class PartPose {
    public static final PartPose ZERO = new PartPose(0F, 0F, 0F, 0F, 0F, 0F);
    public static final PartPose f_171404_ = ZERO;
    public final float x, y, z, xRot, yRot, zRot;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public static PartPose offset(float x, float y, float z) { return new PartPose(x, y, z, 0F, 0F, 0F); }

    public static PartPose m_171419_(float x, float y, float z) { return offset(x, y, z); }

    public static PartPose rotation(float xRot, float yRot, float zRot) { return new PartPose(0F, 0F, 0F, xRot, yRot, zRot); }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) { return new PartPose(x, y, z, xRot, yRot, zRot); }

    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) { return offsetAndRotation(x, y, z, xRot, yRot, zRot); }
}
