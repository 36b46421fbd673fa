/*
 * Draws a small horned minion whose body, horns, limbs and tail are boxes built by createLayer and
 * found by name, while the head is an ellipsoid meshed by hand on every draw. m_6973_ sets the box
 * angles from walk and age, and stores the head angles in fields that headVertex reads later, so
 * it must run before m_7695_ or renderAura for the head to follow the current look. m_7695_ draws
 * the boxes in a fixed near-black and the head with colour factors of 1. renderAura draws the same
 * shapes again in green at FULL_BRIGHT, with the head at 72% of the given alpha.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.nexus.nexuspowers.entity.ShadowMinionEntity
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.client.model.EntityModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.geom.PartPose
import net.minecraft.client.model.geom.builders.CubeDeformation
import net.minecraft.client.model.geom.builders.CubeListBuilder
import net.minecraft.client.model.geom.builders.LayerDefinition
import net.minecraft.client.model.geom.builders.MeshDefinition
import net.minecraft.client.model.geom.builders.PartDefinition
import net.minecraft.util.Mth

class ShadowMinionModel(root: ModelPart) : EntityModel<ShadowMinionEntity>() {
    private val body: ModelPart = root.m_171324_("body")
    /**
     * Each name here and below must match a part registered in createLayer; the list order only
     * sets the order in which the six horn pieces are drawn.
     */
    private val horns: List<ModelPart> = listOf(
        root.m_171324_("horn_left_base"),
        root.m_171324_("horn_left_mid"),
        root.m_171324_("horn_left_tip"),
        root.m_171324_("horn_right_base"),
        root.m_171324_("horn_right_mid"),
        root.m_171324_("horn_right_tip")
    )
    private val armLeft: ModelPart = root.m_171324_("arm_left")
    private val armRight: ModelPart = root.m_171324_("arm_right")
    private val legLeft: ModelPart = root.m_171324_("leg_left")
    private val legRight: ModelPart = root.m_171324_("leg_right")
    private val tail: ModelPart = root.m_171324_("tail")
    private val tailTip: ModelPart = root.m_171324_("tail_tip")

    /**
     * Radians written by m_6973_ and read by headVertex; they stay 0 until m_6973_ first runs.
     */
    private var headYaw = 0f
    private var headPitch = 0f
    private var headRoll = 0f

    override fun m_6973_(entity: ShadowMinionEntity, limbSwing: Float, limbSwingAmount: Float, age: Float, yaw: Float, pitch: Float) {
        // 0.017453292 is π/180, so a yaw of 90 becomes about 1.571.
        headYaw = yaw * 0.017453292f
        // The clamp is applied before conversion, so a pitch of 50 is stored as 32 degrees, about
        // 0.559.
        headPitch = pitch.coerceIn(-28f, 32f) * 0.017453292f

        // The swing is scaled by limbSwingAmount, so at 0 every limb settles at its rest angle:
        // arms at -0.18 and legs at 0.
        val walk = Mth.m_14089_(limbSwing * 0.92f) * 1.15f * limbSwingAmount
        // Each arm swings opposite its own leg (armLeft -walk, legLeft +walk), and both arms keep
        // the fixed -0.18 lean.
        armLeft.f_104203_ = -walk - 0.18f
        armRight.f_104203_ = walk - 0.18f
        legLeft.f_104203_ = walk
        legRight.f_104203_ = -walk

        // Adding entity.m_19879_() times 0.71 to the phase shifts this idle motion by a per-call
        // entity value on top of age.
        val skitter = Mth.m_14031_(age * 0.16f + entity.m_19879_() * 0.71f)
        body.f_104205_ = skitter * 0.025f
        // The head roll has the opposite sign to the body tilt: a skitter of 1 gives body 0.025
        // and headRoll -0.035.
        headRoll = -skitter * 0.035f
        tail.f_104204_ = Mth.m_14031_(age * 0.22f + entity.m_19879_()) * 0.34f
        // The tip copies the tail's angle scaled by 1.35, so a tail angle of 0.34 gives 0.459.
        // Both are parts on the root, so the tip does not inherit the tail's own rotation.
        tailTip.f_104204_ = tail.f_104204_ * 1.35f
    }

    override fun m_7695_(
        pose: PoseStack,
        vertices: VertexConsumer,
        light: Int,
        overlay: Int,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        // The r, g, b arguments are not used. The boxes always get this near-black, and the head
        // gets 1, 1, 1 with the caller's alpha.
        renderInk(pose, vertices, light, overlay, 0.018f, 0.010f, 0.020f, alpha)
        renderHead(pose, vertices, light, overlay, 1f, 1f, 1f, alpha)
    }

    fun prepareVariant(entity: ShadowMinionEntity) {
    }

    fun renderAura(pose: PoseStack, vertices: VertexConsumer, overlay: Int, alpha: Float) {
        // FULL_BRIGHT replaces the caller's light, so this pass does not depend on the scene
        // lighting that m_7695_ receives.
        renderInk(pose, vertices, FULL_BRIGHT, overlay, 0.08f, 1.0f, 0.055f, alpha)
        renderHead(pose, vertices, FULL_BRIGHT, overlay, 0.08f, 1.0f, 0.055f, alpha * 0.72f)
    }

    private fun renderInk(
        pose: PoseStack,
        vertexConsumer: VertexConsumer,
        packedLight: Int,
        packedOverlay: Int,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float
    ) {
        body.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha)
        horns.forEach { it.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha) }
        armLeft.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha)
        armRight.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha)
        legLeft.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha)
        legRight.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha)
        tail.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha)
        tailTip.m_104306_(pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha)
    }

    // Emits the head as a latitude/longitude grid of quads over an ellipsoid.
    private fun renderHead(
        pose: PoseStack,
        out: VertexConsumer,
        packedLight: Int,
        packedOverlay: Int,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float
    ) {
        // The pose's last entry is read once and shared by all 1152 head vertices (12 × 24 quads ×
        // 4).
        val last = pose.m_85850_()
        val latitudes = 12
        val longitudes = 24
        for (lat in 0 until latitudes) {
            val v0 = lat.toFloat() / latitudes
            val v1 = (lat + 1).toFloat() / latitudes
            for (lon in 0 until longitudes) {
                val u0 = lon.toFloat() / longitudes
                val u1 = (lon + 1).toFloat() / longitudes
                // Corners go (u0,v0), (u0,v1), (u1,v1), (u1,v0), so each quad keeps a consistent
                // winding around the grid.
                val a = headVertex(u0, v0)
                val b = headVertex(u0, v1)
                val c = headVertex(u1, v1)
                val d = headVertex(u1, v0)
                vertex(out, last, a, red, green, blue, alpha, packedLight, packedOverlay)
                vertex(out, last, b, red, green, blue, alpha, packedLight, packedOverlay)
                vertex(out, last, c, red, green, blue, alpha, packedLight, packedOverlay)
                vertex(out, last, d, red, green, blue, alpha, packedLight, packedOverlay)
            }
        }
    }

    // Point and normal on the head ellipsoid, turned by pitch, yaw and roll, then moved to the head position.
    private fun headVertex(u: Float, v: Float): HeadVertex {
        // u=0 gives theta=π, where sin is 0 and -cos is 1, so the first column lies on +z. v=0
        // gives phi=π/2, so cp=0 and y=-HEAD_RY, a pole; v=1 reaches the other pole at +HEAD_RY.
        val theta = (u + 0.5f) * (Math.PI * 2.0).toFloat()
        val phi = (Math.PI / 2.0 - v * Math.PI).toFloat()
        val cp = cos(phi)
        var x = sin(theta) * cp * HEAD_RX
        var y = HEAD_RY * (-sin(phi))
        var z = HEAD_RZ * (-cos(theta) * cp)
        // The normal is the unit-sphere direction before the radii are applied, so it has length 1
        // whatever HEAD_RX, HEAD_RY and HEAD_RZ are.
        var nx = sin(theta) * cp
        var ny = -sin(phi)
        var nz = -cos(theta) * cp

        // Rotations run pitch, then yaw, then roll, as a model part turns, so the head nods about
        // its own side axis; swapping the order tilts the head about different axes.
        fun rotateY() {
            val ox = x
            val onx = nx
            x = ox * cos(headYaw) + z * sin(headYaw)
            z = -ox * sin(headYaw) + z * cos(headYaw)
            nx = onx * cos(headYaw) + nz * sin(headYaw)
            nz = -onx * sin(headYaw) + nz * cos(headYaw)
        }

        // The old y and ny are saved because y is overwritten before z's formula needs it. With
        // headPitch 0 (cos 1, sin 0), y and z come out unchanged.
        val oy = y
        val ony = ny
        y = oy * cos(headPitch) - z * sin(headPitch)
        z = oy * sin(headPitch) + z * cos(headPitch)
        ny = ony * cos(headPitch) - nz * sin(headPitch)
        nz = ony * sin(headPitch) + nz * cos(headPitch)
        rotateY()

        // Roll turns about z and uses the y that has already been pitched, saving x the same way.
        val ox = x
        val onx = nx
        x = ox * cos(headRoll) - y * sin(headRoll)
        y = ox * sin(headRoll) + y * cos(headRoll)
        nx = onx * cos(headRoll) - ny * sin(headRoll)
        ny = onx * sin(headRoll) + ny * cos(headRoll)

        // The offset is added after all rotations, so the head turns about its own centre and then
        // sits at (0, 0.755, -0.035).
        return HeadVertex(x + HEAD_X, y + HEAD_Y, z + HEAD_Z, nx, ny, nz, u, v)
    }

    private fun vertex(
        out: VertexConsumer,
        pose: PoseStack.Pose,
        p: HeadVertex,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        packedLight: Int,
        packedOverlay: Int
    ) {
        // Combines the pose's two matrices with p's position and normal, the colour, p.u/p.v,
        // overlay and light into one vertex, then ends it.
        out.m_252986_(pose.m_252922_(), p.x, p.y, p.z)
            .m_85950_(red, green, blue, alpha)
            .m_7421_(p.u, p.v)
            .m_86008_(packedOverlay)
            .m_85969_(packedLight)
            .m_252939_(pose.m_252943_(), p.nx, p.ny, p.nz)
            .m_5752_()
    }

    /**
     * One grid point: the rotated and offset position, the rotated normal, and the grid's u and v
     * (each 0..1) carried through unchanged.
     */
    private data class HeadVertex(
        val x: Float,
        val y: Float,
        val z: Float,
        val nx: Float,
        val ny: Float,
        val nz: Float,
        val u: Float,
        val v: Float
    )

    companion object {
        private const val FULL_BRIGHT = 0x00F000F0
        private const val HEAD_X = 0f
        /**
         * These head values go straight into vertices under the pose matrix, while the box sizes
         * below are in the units the box parts use. The two sets are not on the same scale.
         */
        private const val HEAD_Y = 0.755f
        private const val HEAD_Z = -0.035f
        private const val HEAD_RX = 0.285f
        private const val HEAD_RY = 0.255f
        private const val HEAD_RZ = 0.225f

        fun createLayer(): LayerDefinition {
            val mesh = MeshDefinition()
            val root = mesh.m_171576_()

            // Every part, including the body, is added directly to the root and none are nested.
            // Body tilt therefore does not carry the horns, limbs or tail.
            val bodyPose = PartPose.m_171419_(0f, 17.4f, 0.15f)
            root.cube("body", 0, 0, -3.35f, -3.0f, -2.65f, 6.70f, 6.20f, 5.30f, bodyPose, 0.22f)

            // Each horn's three segments step outward and upward: x goes -2.85 → -4.05 → -5.18, y
            // goes 9.15 → 7.3 → 6.4, and z-rotation goes -0.36 → -0.74 → -1.02. All six segments
            // share texture offset (32, 0).
            root.cube("horn_left_base", 32, 0, -0.85f, -2.5f, -0.9f, 1.7f, 3.0f, 1.8f, PartPose.m_171423_(-2.85f, 9.15f, -0.35f, -0.30f, -0.08f, -0.36f), 0.05f)
            root.cube("horn_left_mid", 32, 0, -0.72f, -2.4f, -0.76f, 1.44f, 2.65f, 1.52f, PartPose.m_171423_(-4.05f, 7.3f, -0.05f, -0.52f, -0.10f, -0.74f), 0.04f)
            root.cube("horn_left_tip", 32, 0, -0.52f, -1.9f, -0.55f, 1.04f, 2.1f, 1.1f, PartPose.m_171423_(-5.18f, 6.4f, 0.45f, -0.72f, -0.16f, -1.02f), 0.03f)
            // The right horn mirrors the left: x positions and the y and z rotations are negated,
            // while x-rotation is kept.
            root.cube("horn_right_base", 32, 0, -0.85f, -2.5f, -0.9f, 1.7f, 3.0f, 1.8f, PartPose.m_171423_(2.85f, 9.15f, -0.35f, -0.30f, 0.08f, 0.36f), 0.05f)
            root.cube("horn_right_mid", 32, 0, -0.72f, -2.4f, -0.76f, 1.44f, 2.65f, 1.52f, PartPose.m_171423_(4.05f, 7.3f, -0.05f, -0.52f, 0.10f, 0.74f), 0.04f)
            root.cube("horn_right_tip", 32, 0, -0.52f, -1.9f, -0.55f, 1.04f, 2.1f, 1.1f, PartPose.m_171423_(5.18f, 6.4f, 0.45f, -0.72f, 0.16f, 1.02f), 0.03f)

            // Arms share offset (0, 32) and legs share (8, 32), each pair mirrored in x and
            // z-rotation.
            root.cube("arm_left", 0, 32, -0.48f, -0.6f, -0.5f, 0.96f, 6.5f, 1.0f, PartPose.m_171423_(-3.45f, 16.0f, 0f, 0f, 0f, 0.34f), 0.025f)
            root.cube("arm_right", 0, 32, -0.48f, -0.6f, -0.5f, 0.96f, 6.5f, 1.0f, PartPose.m_171423_(3.45f, 16.0f, 0f, 0f, 0f, -0.34f), 0.025f)
            root.cube("leg_left", 8, 32, -0.56f, 0.0f, -0.6f, 1.12f, 4.5f, 1.2f, PartPose.m_171423_(-1.55f, 19.8f, 0f, 0f, 0f, 0.16f), 0.025f)
            root.cube("leg_right", 8, 32, -0.56f, 0.0f, -0.6f, 1.12f, 4.5f, 1.2f, PartPose.m_171423_(1.55f, 19.8f, 0f, 0f, 0f, -0.16f), 0.025f)

            root.cube("tail", 16, 32, -0.5f, -0.5f, 0f, 1.0f, 1.0f, 6.8f, PartPose.m_171423_(0f, 18.1f, 2.15f, -0.20f, 0f, 0f), 0.02f)
            root.cube("tail_tip", 32, 32, -1.6f, -1.55f, -0.25f, 3.2f, 3.1f, 0.7f, PartPose.m_171423_(0f, 16.8f, 8.75f, 0f, 0f, 0.78f), 0.02f)

            // Texture offsets above assume a 128 × 128 texture.
            return LayerDefinition.m_171565_(mesh, 128, 128)
        }

        private fun PartDefinition.cube(
            name: String,
            u: Int,
            v: Int,
            x: Float,
            y: Float,
            z: Float,
            w: Float,
            h: Float,
            d: Float,
            pose: PartPose,
            inflate: Float
        ) {
            // Registers one box with texture offset (u, v), corner (x, y, z), size (w, h, d) and
            // growth inflate, under name with pose.
            m_171599_(
                name,
                CubeListBuilder.m_171558_()
                    .m_171514_(u, v)
                    .m_171488_(x, y, z, w, h, d, CubeDeformation(inflate)),
                pose
            )
        }
    }
}
