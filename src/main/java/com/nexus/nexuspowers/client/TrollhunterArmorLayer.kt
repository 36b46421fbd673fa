/*
 * Draws the Trollhunter armour as coloured boxes fixed to the player model's parts, as a render
 * layer of the player renderer. Each render call first checks ModItems.hasActiveTrollhunter, then
 * reads the player's NexusData once to pick the trim colour and to decide on the helmet. Every
 * group of boxes goes through onPart, which applies that part's transform on the shared pose stack
 * before TrollhunterRenderer.box writes the vertices, so each piece moves with its part. The slim
 * flag given at construction changes only the arm pieces.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.layers.RenderLayer
import net.minecraft.client.renderer.entity.player.PlayerRenderer

/**
 * The Trollhunter armour drawn over an awakened player (ModItems.hasActiveTrollhunter). It
 * follows the outer skin parts, which TrollhunterRenderContext hides but which still carry the
 * body's pose. The helmet shows while the helmet or eclipse effect runs; eclipse turns the trim red.
 */
class TrollhunterArmorLayer(renderer: PlayerRenderer, private val slim: Boolean) :
    RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>(renderer) {

    override fun m_6494_(
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        entity: AbstractClientPlayer,
        limbSwing: Float,
        limbAmount: Float,
        partial: Float,
        age: Float,
        yaw: Float,
        pitch: Float
    ) {
        // Returning here draws nothing and requests no buffer.
        if (!ModItems.hasActiveTrollhunter(entity)) return
        val data = getNexusData(entity)
        // Any positive eclipse count picks the red trim; zero or below keeps the daylight blue.
        val trim = if (data.trollhunterEclipseTicks > 0) TrollhunterRenderer.ECLIPSE else TrollhunterRenderer.DAYLIGHT
        // One vertex consumer serves every box of this frame, since all of them share the same
        // texture and render type.
        val vc = buffers.m_6299_(RenderType.m_110458_(TrollhunterRenderer.TEXTURE))
        val model = m_117386_()
        // Arm pieces are sized from this width: with 4, the first arm's plate runs from -3.3 to
        // 1.5 sixteenths (from -2.3 with 3), and the second arm mirrors it from -1.5 to 3.3.
        val arm = if (slim) 3f else 4f

        onPart(pose, model.f_103378_) { p ->
            TrollhunterRenderer.box(vc, p, -4.5f, -0.3f, -2.6f, 4.5f, 12.3f, 2.6f, TrollhunterRenderer.SILVER, light)
            TrollhunterRenderer.box(vc, p, -4.6f, 10f, -2.7f, 4.6f, 11.5f, 2.7f, TrollhunterRenderer.GOLD, light)
            // The amulet sits in the chest plate and glows.
            TrollhunterRenderer.box(vc, p, -1.5f, 2.5f, -3.1f, 1.5f, 5.5f, -2.6f, trim, TrollhunterRenderer.FULL_BRIGHT)
        }
        onPart(pose, model.f_103375_) { p ->
            TrollhunterRenderer.box(vc, p, -arm + 0.7f, -2.5f, -2.5f, 1.5f, 2.5f, 2.5f, TrollhunterRenderer.SILVER, light)
            TrollhunterRenderer.box(vc, p, -arm + 0.8f, 6f, -2.3f, 1.3f, 9.5f, 2.3f, trim, light)
        }
        onPart(pose, model.f_103374_) { p ->
            TrollhunterRenderer.box(vc, p, -1.5f, -2.5f, -2.5f, arm - 0.7f, 2.5f, 2.5f, TrollhunterRenderer.SILVER, light)
            TrollhunterRenderer.box(vc, p, -1.3f, 6f, -2.3f, arm - 0.8f, 9.5f, 2.3f, trim, light)
        }
        // Both legs get the same boxes, each drawn in its own part's transform.
        for (leg in listOf(model.f_103377_, model.f_103376_)) {
            onPart(pose, leg) { p ->
                TrollhunterRenderer.box(vc, p, -2.3f, 5f, -2.3f, 2.3f, 12.2f, 2.3f, TrollhunterRenderer.SILVER, light)
                TrollhunterRenderer.box(vc, p, -2.4f, 5f, -2.5f, 2.4f, 6f, 2.5f, TrollhunterRenderer.GOLD, light)
            }
        }
        if (data.trollhunterHelmetTicks > 0 || data.trollhunterEclipseTicks > 0) {
            onPart(pose, model.f_102808_) { p ->
                TrollhunterRenderer.box(vc, p, -4.6f, -8.6f, -4.6f, 4.6f, -4f, 4.6f, TrollhunterRenderer.SILVER, light)
                TrollhunterRenderer.box(vc, p, -4.7f, -4f, -4.7f, 4.7f, -3f, 4.7f, TrollhunterRenderer.INK, light)
                // This front band takes the trim colour at full brightness, so it turns red with
                // the eclipse.
                TrollhunterRenderer.box(vc, p, -3.5f, -3f, -4.7f, 3.5f, -2.2f, -4.5f, trim, TrollhunterRenderer.FULL_BRIGHT)
            }
        }
    }

    /**
     * The draw call runs between m_85836_ and m_85849_ on the same stack, with the part's
     * m_104299_ applied in between; the boxes use the pose m_85850_ returns at that point, so one
     * part's transform does not carry over to the next.
     */
    private inline fun onPart(pose: PoseStack, part: ModelPart, draw: (PoseStack.Pose) -> Unit) {
        pose.m_85836_()
        part.m_104299_(pose)
        draw(pose.m_85850_())
        pose.m_85849_()
    }
}
