/*
 * Renders the Might of Lilith block entity as two groups from MightOfLilithGroupedModel: a fixed
 * base turned 180° about its pivot, and a barrel aimed by yaw and pitch. Each render call eases a
 * per-entity AimState toward the block entity's targetYaw and targetPitch. A small wall-clock
 * shake proportional to recent angular motion is then added, so fast turns judder and a settled
 * barrel is still. The AimState objects live in a WeakHashMap keyed by block entity.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.sin
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider

class MightOfLilithBlockEntityRenderer(context: BlockEntityRendererProvider.Context) : BlockEntityRenderer<MightOfLilithBlockEntity> {
    /**
     * Weak keys let an entry be dropped once its block entity is no longer referenced anywhere
     * else.
     */
    private val aimStates = WeakHashMap<MightOfLilithBlockEntity, AimState>()

    override fun m_6922_(blockEntity: MightOfLilithBlockEntity, partialTick: Float, poseStack: PoseStack, bufferSource: MultiBufferSource, packedLight: Int, packedOverlay: Int) {
        val targetYaw = blockEntity.targetYaw
        val targetPitch = blockEntity.targetPitch
        // A new state is seeded with the current target, so a newly seen entity starts already
        // aimed, with no swing and zero motion.
        val state = aimStates.computeIfAbsent(blockEntity) { AimState(targetYaw, targetPitch) }
        val previousYaw = state.yaw
        val previousPitch = state.pitch
        // Each call covers 18% of the remaining angle. approachAngle takes the shorter way round
        // for yaw, while pitch is eased linearly. Easing advances once per render call, so the
        // frame rate sets how fast the barrel settles.
        state.yaw = approachAngle(state.yaw, targetYaw, 0.18f)
        state.pitch += (targetPitch - state.pitch) * 0.18f

        // angularMotion is this call's absolute yaw change plus pitch change. motion moves 24% of
        // the way toward it each call, and the input is capped at 2, so shake = motion·0.11 never
        // exceeds 0.22.
        val angularMotion = abs(shortestDelta(previousYaw, state.yaw)) + abs(state.pitch - previousPitch)
        state.motion += (angularMotion.coerceAtMost(2.0f) - state.motion) * 0.24f
        // The shake phase is System.nanoTime in seconds, independent of partialTick. Pitch shakes
        // at another frequency and a phase offset, with 62% of the yaw amplitude.
        val phase = System.nanoTime() / 1_000_000_000.0
        val shake = state.motion * 0.11f
        val renderYaw = state.yaw + (sin(phase * 13.0) * shake).toFloat()
        val renderPitch = state.pitch + (sin(phase * 17.0 + 1.7) * shake * 0.62).toFloat()

        renderOriginalRig(
            poseStack,
            bufferSource,
            packedLight,
            packedOverlay,
            renderYaw,
            renderPitch
        )
    }

    // Renders the fixed base group, then the barrel group rotated by yaw and
    // pitch around its articulation pivot.
    private fun renderOriginalRig(
        poseStack: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        overlay: Int,
        yaw: Float,
        pitch: Float
    ) {
        // Each group turns about a pivot using translate-to-pivot, rotate, translate-back. The
        // base turns 180° about Y. The barrel turns 180° - yaw about Y at the stand pivot, then
        // -pitch about X at its own articulation pivot, so pitch is applied inside the yawed
        // frame.
        val standPivot = MightOfLilithGroupedModel.groupPivot(MightOfLilithGroupedModel.Group.BASE)
        val barrelPivot = MightOfLilithGroupedModel.articulationPivot(MightOfLilithGroupedModel.Group.BARREL)
        // This outer push is popped only at the very end, after both groups are drawn.
        poseStack.m_85836_()

        // Centre in the block and scale the model up.
        poseStack.m_85837_(0.5, 0.0, 0.5)
        // Scaling comes after centring in the block, so the pivot offsets below are measured in
        // model units.
        poseStack.m_85841_(5.0f, 5.0f, 5.0f)
        poseStack.m_85836_()
        poseStack.m_85837_(
            standPivot.x() - 0.5,
            standPivot.y().toDouble(),
            standPivot.z() - 0.5
        )
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f))
        poseStack.m_85837_(
            -standPivot.x().toDouble(),
            -standPivot.y().toDouble(),
            -standPivot.z().toDouble()
        )
        MightOfLilithGroupedModel.render(
            MightOfLilithGroupedModel.Group.BASE,
            poseStack,
            buffers,
            light,
            overlay
        )
        poseStack.m_85849_()

        // A separate push for the barrel, so the base's 180° turn does not carry over to it.
        poseStack.m_85836_()
        poseStack.m_85837_(
            standPivot.x() - 0.5,
            standPivot.y().toDouble(),
            standPivot.z() - 0.5
        )
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - yaw))
        // Inside the yawed frame, moves from the stand pivot to the barrel pivot.
        poseStack.m_85837_(
            (barrelPivot.x() - standPivot.x()).toDouble(),
            (barrelPivot.y() - standPivot.y()).toDouble(),
            (barrelPivot.z() - standPivot.z()).toDouble()
        )
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch))
        poseStack.m_85837_(
            -barrelPivot.x().toDouble(),
            -barrelPivot.y().toDouble(),
            -barrelPivot.z().toDouble()
        )
        MightOfLilithGroupedModel.render(
            MightOfLilithGroupedModel.Group.BARREL,
            poseStack,
            buffers,
            light,
            overlay
        )
        poseStack.m_85849_()
        poseStack.m_85849_()
    }

    /**
     * Example: current 350, target 10 gives delta -340, which wraps to 20. With factor 0.18 the
     * result is 353.6; the output is not reduced back into 0..360.
     */
    private fun approachAngle(current: Float, target: Float, factor: Float): Float {
        var delta = (target - current) % 360.0f
        if (delta > 180.0f) delta -= 360.0f
        if (delta < -180.0f) delta += 360.0f
        return current + delta * factor
    }

    /**
     * Uses the same wrapping as approachAngle and returns a delta in -180..180. For example, from
     * 170 to -170 gives 20.
     */
    private fun shortestDelta(from: Float, to: Float): Float {
        var delta = (to - from) % 360.0f
        if (delta > 180.0f) delta -= 360.0f
        if (delta < -180.0f) delta += 360.0f
        return delta
    }

    /**
     * motion is the smoothed angular speed that drives the shake amplitude.
     */
    private data class AimState(var yaw: Float, var pitch: Float, var motion: Float = 0.0f)
}
