/*
 * Builds a boots-only humanoid model layer on a 32x32 texture. Every humanoid part is defined, but
 * only the two legs get cubes, so only boots are drawn. Each leg is pivoted 1.9 units off centre
 * at height 12. The left boot mirrors the right one except for two side cubes.
 */
package com.nexus.nexuspowers.client

import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.geom.PartPose
import net.minecraft.client.model.geom.builders.CubeListBuilder
import net.minecraft.client.model.geom.builders.LayerDefinition
import net.minecraft.client.model.geom.builders.MeshDefinition
import net.minecraft.world.entity.LivingEntity

class SpeedShoesModel(root: ModelPart) : HumanoidModel<LivingEntity>(root) {
    companion object {
        /** Only the legs carry boot cubes; the other humanoid parts stay empty. */
        fun createBodyLayer(): LayerDefinition {
            val mesh = MeshDefinition()
            val root = mesh.m_171576_()
            // HumanoidModel's constructor looks up each of these children by name, so the empty
            // parts must still exist.
            root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_)
            root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_)
            root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_)
            root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.f_171404_)
            root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.f_171404_)
            // The y values are written as 10f minus an offset; with height 2.25 the sole reaches y
            // 12 below the leg pivot.
            val rightBoot = CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0f, 10f - 0.25f, -2f, 6f, 2.25f, 4f)
                .m_171514_(0, 8).m_171481_(-1.75f, 10f - 0.5f, 2.05f, 2f, 2f, 0.1f)
                .m_171514_(6, 5).m_171481_(2f, 8f, -1.75f, 1f, 1.75f, 3.5f)
                .m_171514_(0, 5).m_171481_(0f, 10f - 3.75f, -1f, 3f, 2f, 3f)
                .m_171514_(0, 0).m_171481_(-2.75f, 10f - 1.5f, -1.75f, 5.5f, 2.5f, 3.5f)
                .m_171514_(2, 8).m_171481_(-1.75f, 10f - .5f, -2.15f, 2f, 2f, .1f)
            root.m_171599_("right_leg", rightBoot, PartPose.m_171419_(-1.9f, 12f, 0f))
            // The two side cubes start at x -3 here instead of 2 and 0. With the pivot at 1.9, the
            // small one spans -1.1 to -0.1, mirroring the right boot's 0.1 to 1.1, so both face
            // the midline.
            val leftBoot = CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0f, 10f - 0.25f, -2f, 6f, 2.25f, 4f)
                .m_171514_(0, 8).m_171481_(-1.75f, 10f - 0.5f, 2.05f, 2f, 2f, 0.1f)
                .m_171514_(6, 5).m_171481_(-3f, 8f, -1.75f, 1f, 1.75f, 3.5f)
                .m_171514_(0, 5).m_171481_(-3f, 10f - 3.75f, -1f, 3f, 2f, 3f)
                .m_171514_(0, 0).m_171481_(-2.75f, 10f - 1.5f, -1.75f, 5.5f, 2.5f, 3.5f)
                .m_171514_(2, 8).m_171481_(-1.75f, 10f - .5f, -2.15f, 2f, 2f, .1f)
            root.m_171599_("left_leg", leftBoot, PartPose.m_171419_(1.9f, 12f, 0f))
            return LayerDefinition.m_171565_(mesh, 32, 32)
        }
    }
}
