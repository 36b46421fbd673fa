package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.VertexConsumer
import com.nexus.nexuspowers.getNexusData
import java.util.UUID
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.minecraftforge.client.event.RenderPlayerEvent
import org.joml.Matrix3f
import org.joml.Matrix4f

/**
 * While Alastor's shadow mobility is on (NexusData.shadowMobilityActive: fast and invisible on
 * the server), the player model is replaced by a shifting column of dark voxel cells, and smoke
 * puffs are left behind along the path. State is kept per player on the render thread.
 */
object AlastorShadowMobilityRenderer {
    private val TEXTURE = ResourceLocation("nexuspowers", "textures/entity/shadow_minion_gray.png")
    private const val MAX_STATES = 64
    private const val MAX_PUFFS = 24
    private const val PUFF_LIFE_NANOS = 700_000_000L
    /** Attachments stay hidden this long after the last shadow frame, so nothing pops back mid-fade. */
    private const val FADE_NANOS = 250_000_000L
    /** States not drawn for this long belong to players who left view. */
    private const val STALE_NANOS = 5_000_000_000L

    /** One cube of the body; offsets are from the player's feet. */
    class VoxelCell(val x: Float, val y: Float, val z: Float, val size: Float, val distanceSqr: Double)

    /** One puff of the trail, ready to draw; offsets are from the player's feet. */
    class PuffRender(val x: Float, val y: Float, val z: Float, val size: Float, val alpha: Float, val distanceSqr: Double)

    class PlayerState(var lastUpdateNanos: Long) {
        val puffs = ArrayDeque<Pair<Vec3, Long>>()
        var lastPuffPos: Vec3? = null
    }

    private val states = HashMap<UUID, PlayerState>()

    fun shouldHideAttachments(player: Player): Boolean {
        val state = states[player.m_20148_()] ?: return false
        return System.nanoTime() - state.lastUpdateNanos < FADE_NANOS
    }

    fun suppressClassicShadow(player: Player): Boolean =
        player.getNexusData().shadowMobilityActive || !player.m_20096_()

    /** Draws the shadow body in place of the model; true means the caller cancels the normal render. */
    fun preparePlayerRender(event: RenderPlayerEvent.Pre): Boolean {
        val player = event.getEntity()
        if (!player.getNexusData().shadowMobilityActive) return false
        val now = System.nanoTime()
        val state = states.getOrPut(player.m_20148_()) { PlayerState(now) }
        state.lastUpdateNanos = now
        prune(now)

        val feet = player.m_20182_()
        if (state.lastPuffPos.let { it == null || it.m_82557_(feet) > 0.09 }) {
            state.puffs.addLast(feet to now)
            state.lastPuffPos = feet
        }
        while (state.puffs.isNotEmpty() && (state.puffs.size > MAX_PUFFS || now - state.puffs.first().second > PUFF_LIFE_NANOS)) {
            state.puffs.removeFirst()
        }

        val camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
        val t = (now % 60_000_000_000L) / 1.0e9
        val seed = player.m_19879_()
        // Eight rows of three cells, narrowing towards the head and swaying with time.
        val cells = ArrayList<VoxelCell>()
        for (row in 0 until 8) for (col in -1..1) {
            val y = 0.12 + row * 0.23
            val sway = sin(t * 3.1 + row * 0.7 + seed) * 0.06
            val x = col * (0.22 - row * 0.012) + sway
            val z = sin(t * 2.3 + col + row * 1.3 + seed) * 0.05
            val size = 0.2f + 0.04f * sin(t * 5.0 + row + col * 2).toFloat()
            val dist = camera.m_82557_(feet.m_82520_(x, y, z))
            cells.add(VoxelCell(x.toFloat(), y.toFloat(), z.toFloat(), size, dist))
        }
        cells.sortWith(VoxelCellDistanceDescendingComparator())

        val puffs = state.puffs.map { (pos, born) ->
            val age = (now - born) / PUFF_LIFE_NANOS.toFloat()
            val offset = pos.m_82546_(feet)
            PuffRender(
                offset.f_82479_.toFloat(), (offset.f_82480_ + 0.2 + age * 0.5).toFloat(), offset.f_82481_.toFloat(),
                0.25f + age * 0.35f, (1f - age) * 0.55f, camera.m_82557_(pos)
            )
        }.sortedWith(PuffDistanceDescendingComparator())

        val poseStack = event.getPoseStack()
        val pose = poseStack.m_85850_()
        val vc = event.getMultiBufferSource().m_6299_(RenderType.m_110473_(TEXTURE))
        val light = event.getPackedLight()
        for (p in puffs) cube(vc, pose.m_252922_(), pose.m_252943_(), p.x, p.y, p.z, p.size / 2, 40, 8, 12, (p.alpha * 255).toInt(), light)
        for (c in cells) cube(vc, pose.m_252922_(), pose.m_252943_(), c.x, c.y, c.z, c.size / 2, 14, 4, 6, 225, light)
        return true
    }

    /** The normal model was drawn, so shadow mobility is off for this player: drop its state once the fade has passed. */
    fun finishPlayerRender(event: RenderPlayerEvent.Post) {
        val player = event.getEntity()
        if (!player.getNexusData().shadowMobilityActive && !shouldHideAttachments(player)) states.remove(player.m_20148_())
    }

    private fun prune(now: Long) {
        states.values.removeIf { now - it.lastUpdateNanos > STALE_NANOS }
        if (states.size > MAX_STATES) {
            states.entries.sortedWith(ClientTickLastUpdateComparator())
                .take(states.size - MAX_STATES)
                .forEach { states.remove(it.key) }
        }
    }

    /** An axis-aligned cube around (x, y, z) with half-size h, faces wound outward. */
    private fun cube(vc: VertexConsumer, mat: Matrix4f, norm: Matrix3f, x: Float, y: Float, z: Float, h: Float,
                     r: Int, g: Int, b: Int, a: Int, light: Int) {
        val center = floatArrayOf(x, y, z)
        for (axis in 0..2) for (sign in intArrayOf(1, -1)) {
            val u = (axis + 1) % 3
            val v = (axis + 2) % 3
            val n = FloatArray(3).also { it[axis] = sign.toFloat() }
            val corners = if (sign > 0) CORNERS else CORNERS.reversedArray()
            for ((du, dv) in corners) {
                val p = center.copyOf()
                p[axis] += sign * h
                p[u] += du * h
                p[v] += dv * h
                vc.m_252986_(mat, p[0], p[1], p[2]).m_6122_(r, g, b, a).m_7421_((du + 1) / 2f, (dv + 1) / 2f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(norm, n[0], n[1], n[2]).m_5752_()
            }
        }
    }

    private val CORNERS = arrayOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1)
}
