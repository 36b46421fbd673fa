// Stand-in for the host's net.minecraft.client.model.HumanoidModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart f_102812_;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.getChild("head");
        f_102809_ = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        f_102812_ = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    public ModelPart getHat() { return f_102809_; }

    /**
     * Copies only the base properties and the seven parts; Minecraft's version also copies the arm
     * poses and the crouching flag.
     */
    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        for (int i = 0; i < 7; i++) parts()[i].copyFrom(other.parts()[i]);
    }

    private ModelPart[] parts() { return new ModelPart[] {f_102808_, f_102809_, body, rightArm, f_102812_, rightLeg, leftLeg}; }

    public void setAllVisible(boolean visible) { for (ModelPart p : parts()) p.f_104207_ = visible; }

    @Override public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart p : parts()) p.render(pose, consumer, light, overlay, r, g, b, a);
    }
}
