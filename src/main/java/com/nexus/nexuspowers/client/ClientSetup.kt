/*
 * Defines the mod's client key mappings, a lazily built shoe model and a family of HUD drawing
 * helpers keyed by a character name string. nexusHudTheme turns that name into three packed
 * colours and a style number. drawCharacterPanelSkin, drawThemedAbilityCell,
 * drawCharacterPowerCore and drawThemedPowerRail each look the theme up and branch on style to add
 * decoration animated by a caller-supplied time value. The radio and network overlays issue
 * m_280509_ calls directly. The Vox and Lilith overlays instead write raw vertices through the
 * emitVox helpers and finish with m_280262_. The only mutable state is the cached shoe model.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.model.geom.ModelLayerLocation
import net.minecraft.client.renderer.RenderType
import net.minecraft.resources.ResourceLocation
import org.joml.Matrix4f

object ClientSetup {

    /**
     * Every mapping pairs its own translation key with a default key and the shared category
     * "key.categories.nexuspowers". The defaults are 1 to 6 for the six ability slots, and R, F,
     * V, H, Y and C for the remaining actions.
     */
    val KEY_ABILITY_1: KeyMapping = KeyMapping(
        "key.nexuspowers.ability1", InputConstants.KEY_1, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_2: KeyMapping = KeyMapping(
        "key.nexuspowers.ability2", InputConstants.KEY_2, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_3: KeyMapping = KeyMapping(
        "key.nexuspowers.ability3", InputConstants.KEY_3, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_4: KeyMapping = KeyMapping(
        "key.nexuspowers.ability4", InputConstants.KEY_4, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_5: KeyMapping = KeyMapping(
        "key.nexuspowers.ability5", InputConstants.KEY_5, "key.categories.nexuspowers"
    )

    val KEY_ABILITY_6: KeyMapping = KeyMapping(
        "key.nexuspowers.ability6", InputConstants.KEY_6, "key.categories.nexuspowers"
    )

    val KEY_BROADCAST: KeyMapping = KeyMapping(
        "key.nexuspowers.broadcast", InputConstants.KEY_R, "key.categories.nexuspowers"
    )

    val KEY_TELEPORT: KeyMapping = KeyMapping(
        "key.nexuspowers.teleport", InputConstants.KEY_F, "key.categories.nexuspowers"
    )

    val KEY_PUSH_TO_TALK: KeyMapping = KeyMapping(
        "key.nexuspowers.push_to_talk", InputConstants.KEY_V, "key.categories.nexuspowers"
    )

    val KEY_SUMMON_WEAPON: KeyMapping = KeyMapping(
        "key.nexuspowers.summon_weapon", InputConstants.KEY_H, "key.categories.nexuspowers"
    )

    val KEY_SUMMON_SHOKWAV: KeyMapping = KeyMapping(
        "key.nexuspowers.summon_shokwav", InputConstants.KEY_Y, "key.categories.nexuspowers"
    )

    val KEY_DEMON_FORM: KeyMapping = KeyMapping(
        "key.nexuspowers.demon_form", InputConstants.KEY_C, "key.categories.nexuspowers"
    )

    // Speed Shoes model layer
    val SPEED_SHOES_LAYER: ModelLayerLocation = ModelLayerLocation(
        ResourceLocation("nexuspowers", "speed_shoes"), "main"
    )

    /**
     * Null until the first getSpeedShoesModel call and never reset after that.
     */
    private var speedShoesModelInstance: SpeedShoesModel? = null

    /**
     * Builds the model on the first call from the part that the Minecraft instance returns for
     * SPEED_SHOES_LAYER, then returns that same object on every later call. If the constructor
     * throws, the field stays null and the next call tries again.
     */
    fun getSpeedShoesModel(): SpeedShoesModel {
        if (speedShoesModelInstance == null) {
            val mc = Minecraft.m_91087_()
            val part = mc.m_167973_().m_171103_(SPEED_SHOES_LAYER)
            speedShoesModelInstance = SpeedShoesModel(part)
        }
        // The !! cannot fail here, because the branch above assigns the field whenever it was
        // null.
        return speedShoesModelInstance!!
    }
}

// HUD theme for Nexus Powers: colors plus a style index.
private data class NexusHudTheme(
    val primary: Int,
    val secondary: Int,
    val shadow: Int,
    val style: Int,
)

/**
 * Texture drawn for the rising ghosts in the style-1 branch of drawCharacterPowerCore.
 */
private val ALASTOR_GHOST_METER: ResourceLocation = ResourceLocation("nexuspowers", "textures/gui/alastor_ghost.png")

// Colours and decoration style per character; unknown characters get the default theme.
private fun nexusHudTheme(character: String): NexusHudTheme = when (character) {
    "eggman" -> NexusHudTheme(-1500879, -12757, -16184041, 3)
    "husker" -> NexusHudTheme(-1955003, -15567, -15071220, 5)
    "alastor" -> NexusHudTheme(-12196742, -4907211, -16311795, 1)
    "vox" -> NexusHudTheme(-14489102, -55686, -16377815, 2)
    "adam" -> NexusHudTheme(-8086, -1, -14871032, 4)
    "mask" -> NexusHudTheme(-10227670, -11722, -16178168, 9)
    "sans" -> NexusHudTheme(-14301185, -723724, -16379360, 7)
    "sonic" -> NexusHudTheme(-14447105, -11222, -16378582, 8)
    "lucifer" -> NexusHudTheme(-9923, -1100992, -14609912, 6)
    "charlie" -> NexusHudTheme(-10934, -41832, -14413800, 0)
    "starline" -> NexusHudTheme(-4960769, -9901825, -15595735, 11)
    "trollhunter" -> NexusHudTheme(-11150849, -11414, -16377294, 12)
    else -> NexusHudTheme(-1104835, -16121853, -15006968, 10)
}

/**
 * Decorates a w×h panel at (x, y) in layers: top and bottom accent lines, a moving sweep line,
 * then a pattern chosen by theme style. The m_280588_ call, inset by 1 px, is matched by m_280618_
 * in finally, so the pair stays balanced even if drawing throws. h must be greater than 12,
 * because h - 12 is a floorMod divisor and a zero divisor throws ArithmeticException. Style 2
 * needs h above 38, style 11 above 37, style 12 above 34, and style 0 needs w above 10. Style 10,
 * the default theme, has no branch of its own and lands in else.
 */
fun drawCharacterPanelSkin(g: GuiGraphics, character: String, x: Int, y: Int, w: Int, h: Int, time: Float) {
    val t = nexusHudTheme(character)
    g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1)
    try {
        // Each accent keeps only the low 24 bits of the theme colour and ORs in a fixed top byte.
        // So 0xB0000000 here and 0x70000000 below set the strength of the top and bottom lines,
        // whatever the theme colour's own top byte is.
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 3, 0xB0000000.toInt() or (t.primary and 0xFFFFFF))
        g.m_280509_(x + 2, y + h - 3, x + w - 2, y + h - 2, 0x70000000 or (t.secondary and 0xFFFFFF))
        // Sweep row example: with time = 100 and h = 60, floorMod(62, 48) = 14, so the line sits
        // at y + 20. The + 6 keeps the line between y + 6 and y + h - 7.
        val sweep = Math.floorMod((time * 0.62f).toInt(), h - 12) + 6
        g.m_280509_(x + 2, y + sweep, x + w - 2, y + sweep + 1, 0x23000000 or (t.primary and 0xFFFFFF))

        when (t.style) {
            0 -> { // Charlie.
                for (i in 0 until 4) g.m_280509_(x + 4, y + 22 + i * 4, x + w - 4, y + 23 + i * 4, 0x244D3810)
                for (i in 0 until 4) {
                    // Each piston slides right as time grows and wraps across w - 10 columns. The
                    // i * 11 term staggers them: with w = 50 and time 0 they start at x + 4, 15,
                    // 26 and 37.
                    val piston = x + 4 + Math.floorMod((time * 0.31f).toInt() + i * 11, w - 10)
                    // Piston rows are y + 25, 29, 33 and 37. Each piston also carries a 1-px
                    // upright rising 5 rows above its body.
                    val yy = y + 25 + (i % 4) * 4
                    g.m_280509_(piston, yy, piston + 3, yy + 2, if (i % 2 == 0) t.primary else t.secondary)
                    g.m_280509_(piston + 2, yy - 5, piston + 3, yy + 1, t.primary)
                }
            }

            1 -> { // Alastor.
                for (i in 0 until 9) {
                    val bx = x + 3 + i * 5
                    // 2 + 2·sin(...) lies in 0..4, and truncating it gives 0..4, so glow ranges
                    // 1..5. Each bar spans 2·glow + 1 rows around y + 31. The i * 1.7 phase keeps
                    // neighbouring bars out of step, and every third bar uses the secondary
                    // colour.
                    val glow = 1 + (2.0 + 2.0 * Math.sin(time * 0.22 + i * 1.7)).toInt().coerceAtLeast(0)
                    g.m_280509_(bx, y + 31 - glow, bx + 1, y + 32 + glow, if (i % 3 == 0) t.secondary else t.primary)
                }
                for (i in 0 until 6) {
                    // Six fixed-colour ticks, 8 px apart, sitting between y + h - 16 and y + h -
                    // 12.
                    g.m_280509_(x + 4 + i * 8, y + h - 16, x + 5 + i * 8, y + h - 12, 0x7052D77B)
                }
            }

            2 -> { // Vox.
                // Scanlines every 4 rows, from y + 19 down to just above y + h - 10.
                for (py in y + 19 until y + h - 10 step 4) {
                    g.m_280509_(x + 3, py, x + w - 3, py + 1, 0x1516E9F2)
                }
                // The glitch bar moves 1.8 rows per time unit and cycles through h - 38 rows,
                // starting at y + 20.
                val glitch = y + 20 + Math.floorMod((time * 1.8f).toInt(), h - 38)
                g.m_280509_(x + 3, glitch, x + w - 3, glitch + 2, 0xA0FF267A.toInt())
                for (i in 0 until 5) {
                    // Five L-shaped marks 9 px apart. Each is a 6-row upright plus a 5-px foot,
                    // and both share the row y + h - 14.
                    val tx = x + 5 + i * 9
                    g.m_280509_(tx, y + h - 19, tx + 1, y + h - 13, t.primary)
                    g.m_280509_(tx, y + h - 14, tx + 5, y + h - 13, t.primary)
                }
            }

            3 -> { // Eggman.
                // drift cycles 0..7 and shifts a row of 4-px segments spaced 8 px apart, so the
                // stripe scrolls right. i starts at -2 so that segments entering from the left
                // fill the gap. Each segment's ends are clamped to x + 2 and x + w - 2, and the
                // segments alternate secondary and primary.
                val drift = Math.floorMod((time * 0.8f).toInt(), 8)
                for (i in -2 until 9) {
                    val rx = x + i * 8 + drift
                    g.m_280509_(rx.coerceAtLeast(x + 2), y + 18, (rx + 4).coerceAtMost(x + w - 2), y + 20, if (i % 2 == 0) t.secondary else t.primary)
                }
                // Four 2×2 studs, one for each combination of left or right inset with top or
                // bottom inset.
                for (cx in listOf(x + 3, x + w - 5)) for (cy in listOf(y + 4, y + h - 6)) g.m_280509_(cx, cy, cx + 2, cy + 2, 0xFF297ED1.toInt())
                // Left and right edge rails in fixed colours, both running from y + 23 to y + h -
                // 12.
                g.m_280509_(x + 3, y + 23, x + 4, y + h - 12, 0x903271D6.toInt())
                g.m_280509_(x + w - 4, y + 23, x + w - 3, y + h - 12, 0x90E91931.toInt())
            }

            4 -> { // Adam.
                for (i in 0 until 7) {
                    val hx = x + 4 + i * 7
                    // (sin + 1)·3 lies in 0..6 and is truncated, so the bars grow between 3 and 9
                    // px tall. They reach 9 only at the sine peak, and the + i phase offsets each
                    // of the seven bars.
                    val size = 3 + ((Math.sin(time * 0.16 + i) + 1) * 3).toInt()
                    g.m_280509_(hx, y + 18, hx + 2, y + 18 + size, if (i % 2 == 0) t.primary else t.secondary)
                }
            }

            5 -> { // Husker.
                for (i in 0 until 6) {
                    // Six chips in a 3 × 2 grid, 8 px apart horizontally and 10 px vertically.
                    // Each chip is three stacked rows: 2 px wide, then 4 px wide and 2 rows tall,
                    // then 2 px wide again.
                    val cx = x + 4 + (i % 3) * 8
                    val cy = y + 23 + (i / 3) * 10
                    g.m_280509_(cx + 1, cy, cx + 3, cy + 1, t.secondary)
                    g.m_280509_(cx, cy + 1, cx + 4, cy + 3, t.primary)
                    g.m_280509_(cx + 1, cy + 3, cx + 3, cy + 4, t.secondary)
                }
                g.m_280509_(x + 3, y + h - 16, x + w - 3, y + h - 15, 0x80FFC331.toInt())
            }

            6 -> { // Lucifer.
                // Centred horizontally on the panel: a 19-px base bar covering rows by + 5 to by +
                // 7, with five uprights rising from it.
                val bx = x + w / 2
                val by = y + 25
                g.m_280509_(bx - 9, by + 5, bx + 10, by + 7, t.primary)
                // Upright height depends on i: the centre one (i = 0) is 10 rows, i = ±1 gives 5 +
                // 2·1 = 7 rows and i = ±2 gives 5 rows. Each upright is 2 px wide and they are 4
                // px apart.
                for (i in -2 until 3) g.m_280509_(bx + i * 4, by + 5 - (if (i == 0) 10 else 5 + 2 * (2 - Math.abs(i))), bx + i * 4 + 2, by + 5, t.secondary)
            }

            7 -> { // Sans.
                for (i in 0 until 5) {
                    // Five rows 8 px apart. Each row is a 2-row band across the panel with a 3×4
                    // cap in the secondary colour at both ends.
                    val ly = y + 22 + i * 8
                    g.m_280509_(x + 4, ly, x + w - 4, ly + 2, 0x6630BFF2)
                    g.m_280509_(x + 3, ly - 1, x + 6, ly + 3, t.secondary)
                    g.m_280509_(x + w - 6, ly - 1, x + w - 3, ly + 3, t.secondary)
                }
            }

            8 -> { // Sonic.
                for (i in 0 until 5) {
                    // Positions wrap over w + 12 and are shifted left by 8, so the streak starts
                    // run from x - 5 to x + w + 6. The right end is clamped to x + w - 2, and rows
                    // alternate primary and secondary.
                    val rx = x + 3 + Math.floorMod((time * 1.7f).toInt() + i * 13, w + 12) - 8
                    val ry = y + 22 + i * 8
                    g.m_280509_(rx, ry, (rx + 11).coerceAtMost(x + w - 2), ry + 2, if (i % 2 == 0) t.primary else t.secondary)
                }
                for (i in 0 until 10) {
                    // Ten 4×4 squares in a 5 × 2 grid. Because i moves by 5 between rows, (i + i /
                    // 5) % 2 gives the column's parity in both rows. Columns 0, 2 and 4 therefore
                    // take the first colour in both rows.
                    val tx = x + 3 + (i % 5) * 5
                    val ty = y + h - 18 + (i / 5) * 4
                    g.m_280509_(tx, ty, tx + 4, ty + 4, if ((i + i / 5) % 2 == 0) 0xAAFFFFFF.toInt() else 0xAA103070.toInt())
                }
            }

            9 -> { // Mask.
                for (i in 0 until 5) {
                    // Same wrap-and-clamp scheme as style 8, but over w + 10 with a shift of 7.
                    // Rows are 13 px apart, so the fifth row starts at y + 74.
                    val wx = x + 4 + Math.floorMod((time * 1.15f).toInt() + i * 13, w + 10) - 7
                    val wy = y + 22 + i * 13
                    g.m_280509_(wx, wy, (wx + 8).coerceAtMost(x + w - 2), wy + 2, if (i % 2 == 0) t.primary else t.secondary)
                }
                for (i in 0 until 4) {
                    // Four three-row chips, 11 px apart, on the row y + h - 18. They use the same
                    // narrow-wide-narrow stack as the style-5 chips.
                    val sx = x + 7 + i * 11
                    val sy = y + h - 18
                    g.m_280509_(sx + 1, sy, sx + 3, sy + 1, t.secondary)
                    g.m_280509_(sx, sy + 1, sx + 4, sy + 3, t.primary)
                    g.m_280509_(sx + 1, sy + 3, sx + 3, sy + 4, t.secondary)
                }
            }

            11 -> { // Starline.
                // The scan line cycles through h - 37 rows, starting at y + 21, and is drawn after
                // the posts.
                val scan = y + 21 + Math.floorMod((time * 1.25f).toInt(), h - 37)
                for (i in 0 until 5) {
                    val cx = x + 5 + i * 9
                    // card cycles 3..13, so each post's crossbar slides between y + 25 and y + 35.
                    // The i * 5 term staggers the five posts, which stand 9 px apart.
                    val card = 3 + Math.floorMod((time * 0.48f).toInt() + i * 5, 11)
                    g.m_280509_(cx, y + 22, cx + 1, y + h - 13, 0x603F1979)
                    g.m_280509_(cx - 2, y + 22 + card, cx + 3, y + 23 + card, if (i % 2 == 0) t.primary else t.secondary)
                }
                g.m_280509_(x + 3, scan, x + w - 3, scan + 1, 0xB068E8FF.toInt())
                for (i in 0 until 3) {
                    // Three sparkles wander across w - 10 columns. Odd-indexed sparkles sit 6 rows
                    // higher than even ones.
                    val rx = x + 6 + Math.floorMod((time * 1.1f).toInt() + i * 15, w - 10)
                    val ry = y + h - 18 - (i % 2) * 6
                    g.m_280509_(rx, ry, rx + 3, ry + 3, t.secondary)
                    g.m_280509_(rx + 1, ry - 1, rx + 2, ry + 4, 0xE6FFFFFF.toInt())
                }
            }

            12 -> { // Trollhunter.
                // The scan line cycles through h - 34 rows, starting at y + 20.
                val scan = y + 20 + Math.floorMod((time * 1.45f).toInt(), h - 34)
                g.m_280509_(x + 3, scan, x + w - 3, scan + 1, 0xC055D9FF.toInt())
                for (i in 0 until 4) {
                    val bx = x + 5 + i * 5
                    g.m_280509_(bx, y + 23, bx + 1, y + h - 14, 0x50336C85)
                    // Each of the four posts, 5 px apart, carries a notch. Its cut cycles through
                    // y + 24 to y + 35, staggered by 7 rows per post.
                    val cut = y + 24 + Math.floorMod((time * 0.55f).toInt() + i * 7, 12)
                    g.m_280509_(bx - 1, cut, bx + 3, cut + 1, if (i % 2 == 0) t.primary else t.secondary)
                }
                g.m_280509_(x + 4, y + h - 18, x + w - 4, y + h - 17, 0xB0FFD36A.toInt())
            }

            else -> { // Default theme.
                for (i in 0 until 4) {
                    val ly = y + 24 + i * 17
                    // offset 0..7 moves each line's left end in, and the right end stays fixed at
                    // x + w - 5. Lines are 17 px apart, and odd lines use a fixed dark colour
                    // instead of primary.
                    val offset = Math.floorMod((time * 0.32f).toInt() + i * 5, 8)
                    g.m_280509_(x + 4 + offset, ly, x + w - 5, ly + 2, if (i % 2 == 0) t.primary else 0xCC080003.toInt())
                }
            }
        }
    } finally {
        g.m_280618_()
    }
}

/**
 * Decorates one ability slot whose marks cover x + 1..x + 18 and y + 1..y + 17. It draws faint top
 * and bottom accents, a marker sliding along the top edge and a faint vertical streak. slot
 * offsets both timings, so adjacent cells do not move in step. There is no m_280588_/m_280618_
 * pair here.
 */
fun drawThemedAbilityCell(g: GuiGraphics, character: String, x: Int, y: Int, slot: Int, time: Float) {
    val t = nexusHudTheme(character)
    // sweep is 0..15. Example: time = 10 and slot = 2 give floorMod(11 + 8, 16) = 3, so the marker
    // spans x + 4 to x + 5.
    val sweep = Math.floorMod((time * 1.1f).toInt() + slot * 4, 16)
    g.m_280509_(x + 1, y + 1, x + 17, y + 2, 0x55000000 or (t.primary and 0xFFFFFF))
    g.m_280509_(x + 1, y + 16, x + 17, y + 17, 0x38000000 or (t.secondary and 0xFFFFFF))
    g.m_280509_(x + 1 + sweep, y + 1, x + 2 + sweep, y + 3, t.secondary)
    val glitch = Math.floorMod((time * 0.7f).toInt() + slot * 7, 18)
    // glitch runs over 0..17 but is drawn only for 2..15. The streak therefore vanishes for 4 of
    // every 18 positions instead of touching the cell's side edges.
    if (glitch in 2..15) g.m_280509_(x + glitch, y + 4, x + glitch + 1, y + 15, 0x26000000 or (t.primary and 0xFFFFFF))
    // Only style 3 adds L-shaped brackets, at the top-left corner in the secondary colour and at
    // the bottom-right corner in primary.
    if (t.style == 3) {
        g.m_280509_(x + 1, y + 1, x + 5, y + 2, t.secondary)
        g.m_280509_(x + 1, y + 1, x + 2, y + 5, t.secondary)
        g.m_280509_(x + 14, y + 16, x + 18, y + 17, t.primary)
        g.m_280509_(x + 17, y + 13, x + 18, y + 17, t.primary)
    }
}

/**
 * Draws a vertical meter of size w×h that fills from the bottom to the fraction fill, inside an
 * m_280588_/m_280618_ pair closed in finally. The layers, in order, are: an opaque background; a
 * fill tint, stripes and a shine (only if something is filled); a per-style animation mostly kept
 * at or below fillTop; icons from drawCharacterMeterIconography; and a level line. Several
 * branches use h or h + k as a floorMod divisor, and style 5 uses w - 2 with %, so h must be
 * positive and w above 2.
 */
fun drawCharacterPowerCore(g: GuiGraphics, character: String, x: Int, y: Int, w: Int, h: Int, fill: Float, time: Float) {
    val t = nexusHudTheme(character)
    // fill is clamped first, so overshoot or negative values cannot push fillTop outside the
    // meter.
    val pct = fill.coerceIn(0f, 1f)
    // fillTop is the first filled row. With h = 40 and fill = 0.25 it is y + 30. Fill 0 gives y +
    // h, meaning empty, and fill 1 gives y.
    val fillTop = y + h - (h * pct).toInt()
    g.m_280588_(x, y, x + w, y + h)
    try {
        g.m_280509_(x, y, x + w, y + h, 0xFF030508.toInt())
        // Skipped when nothing is filled, so an empty meter shows only the background and whatever
        // style decoration passes its own fillTop checks.
        if (fillTop < y + h) {
            g.m_280509_(x, fillTop, x + w, y + h, 0xB0000000.toInt() or (t.shadow and 0xFFFFFF))
            g.m_280509_(x + 1, fillTop, x + w - 1, y + h, 0x76000000 or (t.primary and 0xFFFFFF))
            for (py in fillTop until y + h step 3) {
                // shade mixes the row, time and style, so stripes alternate secondary and primary
                // tints in runs of three. The runs scroll over time and sit at a different phase
                // for each style.
                val shade = Math.floorMod(py + (time * 0.42f).toInt() + t.style * 3, 6)
                val color = if (shade < 3) 0x3C000000 or (t.secondary and 0xFFFFFF) else 0x32000000 or (t.primary and 0xFFFFFF)
                g.m_280509_(x + 1, py, x + w - 1, (py + 2).coerceAtMost(y + h), color)
            }
            // The divisor is at least 1, so meters 2 px wide or narrower do not divide by zero.
            // The shine column stays within x + 1..x + w - 2.
            val shine = x + 1 + Math.floorMod((time * 0.55f).toInt() + t.style * 2, (w - 2).coerceAtLeast(1))
            g.m_280509_(shine, fillTop, shine + 1, y + h, 0x28FFFFFF)
        }

        when (t.style) {
            0 -> { // Charlie.
                for (py in y + 2 until y + h step 6) g.m_280509_(x, py, x + w, py + 1, 0x223B2B08)
                for (i in 0 until 5) {
                    // Bubbles climb from y + h over h + 8 rows, so each leaves past the top and
                    // comes back from the bottom. Bubbles above fillTop are skipped, which keeps
                    // them inside the filled part.
                    val bubble = y + h - Math.floorMod((time * 0.85f).toInt() + i * 19, h + 8)
                    if (bubble < fillTop) continue
                    val left = x + 1 + (i % 2) * 3
                    g.m_280509_(left, bubble, left + 3, bubble + 2, if (i % 2 == 0) t.primary else t.secondary)
                    g.m_280509_(left + 2, bubble - 4, left + 3, bubble + 1, 0xDDFFD54A.toInt())
                }
            }

            1 -> { // Alastor: ghosts, tentacles and rising specks.
                for (i in 0 until 4) {
                    // Each ghost rises at its own rate, from 0.34 up to 0.415 rows per time unit.
                    // A ghost is drawn while its top is above y + h and at most 11 rows above
                    // fillTop, so a ghost can poke out above the surface.
                    val ghostY = y + h - Math.floorMod((time * (0.34f + i * 0.025f)).toInt() + i * 24, h + 14)
                    if (ghostY >= fillTop - 11 && ghostY < y + h) {
                        // drift is always -1, 0 or 1, a sideways sway of at most one pixel.
                        val drift = (Math.sin(time * 0.16 + i * 1.9) * 1.2).toInt()
                        g.m_280411_(ALASTOR_GHOST_METER, x + 3 + drift, ghostY, 6, 11, 0.0f, 0.0f, 18, 33, 18, 33)
                    }
                }
                for (i in 0 until 3) {
                    // All three tentacles share the primary colour for their core steps. The rim
                    // alternates between secondary and a fixed dark colour by index.
                    drawMeterTentacle(
                        g = g,
                        x = x,
                        y = y,
                        w = w,
                        h = h,
                        fillTop = fillTop,
                        time = time,
                        index = i,
                        core = t.primary,
                        rim = if (i % 2 == 0) t.secondary else 0xFF071A0D.toInt(),
                    )
                }
                for (i in 0 until 12) {
                    // Twelve specks in three speed tiers: 0.48, 0.55 and 0.62 rows per time unit.
                    val slowRise = (0.48f + (i % 3) * 0.07f)
                    val py = y + h - Math.floorMod((time * slowRise).toInt() + i * 11, h + 9)
                    if (py < fillTop || py >= y + h) continue

                    // Horizontal position changes slowly with time over w - 3 columns. The divisor
                    // is clamped to 1 for narrow meters.
                    val tiltShift = Math.floorMod(i * 5 + (time * 0.13f).toInt(), (w - 3).coerceAtLeast(1))
                    val px = x + 1 + tiltShift
                    // Each speck's body, dark shadow pixel, tail and optional side mark are
                    // clamped to the meter's right and bottom edges. That lets a speck near y + h
                    // still fit.
                    g.m_280509_(px, py, (px + 3).coerceAtMost(x + w - 1), (py + 2).coerceAtMost(y + h), if (i % 4 == 0) 0xFFE8FFE9.toInt() else 0xFF45E47A.toInt())
                    if (px + 1 < x + w) g.m_280509_(px + 1, py + 1, (px + 2).coerceAtMost(x + w), py + 2, 0xD8071A0D.toInt())
                    g.m_280509_(px + 1, (py + 2).coerceAtMost(y + h), (px + 2).coerceAtMost(x + w - 1), (py + 5).coerceAtMost(y + h), if (i % 3 == 0) t.secondary else t.primary)
                    if (i % 2 == 0 && px > x + 1) g.m_280509_(px - 1, (py + 3).coerceAtMost(y + h), px, (py + 5).coerceAtMost(y + h), 0xC9B51F35.toInt())
                }
                for (py in fillTop until y + h step 4) {
                    // swayX traces a sine down the filled part around the centre column, with
                    // amplitude 28% of w. It is clamped to 1..w - 2 so the sine stays off the
                    // border columns.
                    val swayX = (w / 2 + Math.sin(time * 0.38 + py * 0.74) * (w * 0.28)).toInt().coerceIn(1, w - 2)
                    g.m_280509_(x + swayX, py, x + swayX + 1, py + 1, 0xD545E47A.toInt())
                }
                // A line that climbs once every h / 1.3 time units, drawn only while it is at or
                // below fillTop.
                val resonance = y + h - Math.floorMod((time * 1.3f).toInt(), h)
                if (resonance >= fillTop) g.m_280509_(x, resonance, x + w, resonance + 1, 0xDDB51F35.toInt())
            }

            2 -> { // Vox.
                // Two full-height side rails, one in each fixed colour, covering only the filled
                // part.
                g.m_280509_(x + 1, fillTop, x + 2, y + h, 0xCC22E9F2.toInt())
                g.m_280509_(x + w - 2, fillTop, x + w - 1, y + h, 0xAAFF267A.toInt())
                for (i in 0 until 6) {
                    // Six rising lines, each with a small bright block near its left end, wrapping
                    // over h + 5 rows.
                    val rise = y + h - Math.floorMod((time * 1.7f).toInt() + i * 13, h + 5)
                    if (rise < fillTop) continue
                    g.m_280509_(x + 1, rise, x + w - 1, rise + 1, if (i % 3 == 0) t.secondary else t.primary)
                    g.m_280509_(x + 3, rise - 1, x + 5, rise + 2, 0xEAF4FFFF.toInt())
                }
            }

            3 -> { // Eggman.
                // Blocks every 5 rows, counting up from y + h - 4. i runs to h / 5 inclusive and
                // blocks above fillTop are skipped. The two fixed colours alternate by i.
                for (i in 0..h / 5) {
                    val by = y + h - 4 - i * 5
                    if (by < fillTop) continue
                    // drift 0..2 slides each block's secondary highlight, with its right end
                    // clamped inside the border.
                    val drift = Math.floorMod((time * 0.9f).toInt() + i, 3)
                    g.m_280509_(x + 1, by, x + w - 1, by + 3, if (i % 2 == 0) 0xB5E91931.toInt() else 0xB5297ED1.toInt())
                    g.m_280509_(x + 1 + drift, by, (x + 3 + drift).coerceAtMost(x + w - 1), by + 1, t.secondary)
                }
                // A 2-row beam sweeping upward over h rows, shown only inside the filled part.
                val beam = y + h - Math.floorMod((time * 1.45f).toInt(), h)
                if (beam >= fillTop) g.m_280509_(x, beam, x + w, beam + 2, 0xEFFFF4D0.toInt())
            }

            4 -> { // Adam.
                for (i in 0 until 4) {
                    // Four thin columns 2 px apart run through the filled part. Each column also
                    // carries a spike rising at 1.1 + 0.13·i rows per time unit, and the third
                    // spike (i = 2) uses a fixed colour instead of primary.
                    val px = x + 1 + i * 2
                    g.m_280509_(px, fillTop, px + 1, y + h, if (i % 2 == 0) 0xAAFFE06A.toInt() else 0xAAFFFFFF.toInt())
                    val spike = y + h - Math.floorMod((time * (1.1f + i * 0.13f)).toInt() + i * 17, h + 6)
                    if (spike >= fillTop) g.m_280509_(px - 1, spike, px + 2, spike + 2, if (i == 2) 0xFFFFFFFF.toInt() else t.primary)
                }
            }

            5 -> { // Husker.
                for (i in 0 until 7) {
                    // Seven chips wrap over h + 7 rows. (i * 3) % (w - 2) spreads them across
                    // columns, and every third chip gets a secondary-coloured dot.
                    val py = y + h - Math.floorMod((time * 0.72f).toInt() + i * 13, h + 7)
                    if (py < fillTop) continue
                    val px = x + 1 + (i * 3) % (w - 2)
                    g.m_280509_(px, py, (px + 2).coerceAtMost(x + w - 1), py + 3, if (i % 2 == 0) t.primary else 0xFFEDE7D4.toInt())
                    if (i % 3 == 0) g.m_280509_(px, py + 1, px + 1, py + 2, t.secondary)
                }
            }

            6 -> { // Lucifer.
                for (i in 0 until 5) {
                    // Five 6-row embers whose bottoms are clamped to y + h. Each has a 3-px cap
                    // row, and they occupy three columns.
                    val rise = y + h - Math.floorMod((time * 0.65f).toInt() + i * 18, h + 8)
                    if (rise < fillTop) continue
                    val px = x + 1 + (i % 3) * 2
                    g.m_280509_(px, rise, px + 1, (rise + 6).coerceAtMost(y + h), if (i % 2 == 0) t.primary else t.secondary)
                    g.m_280509_(px - 1, rise, px + 2, rise + 1, 0xEFFFF4B0.toInt())
                }
            }

            7 -> { // Sans.
                for (py in fillTop until y + h step 6) {
                    // shift 0..2 narrows each band equally from both sides. py % 4 picks secondary
                    // for rows divisible by 4, so the pattern depends on where fillTop falls.
                    val shift = Math.floorMod((time * 0.55f).toInt() + py, 3)
                    g.m_280509_(x + shift, py, x + w - shift, py + 2, if (py % 4 == 0) t.secondary else t.primary)
                }
            }

            8 -> { // Sonic.
                for (i in 0 until 10) {
                    // Ten fast streaks rise at 2.2 rows per time unit over h + 4 rows. Each has a
                    // small block at its right end.
                    val ry = y + h - Math.floorMod((time * 2.2f).toInt() + i * 9, h + 4)
                    if (ry < fillTop) continue
                    g.m_280509_(x + 1, ry, x + w - 2, ry + 1, if (i % 3 == 0) t.secondary else t.primary)
                    g.m_280509_(x + w - 3, ry - 1, x + w - 1, ry + 2, t.primary)
                }
            }

            9 -> { // Mask.
                for (i in 0 until 6) {
                    // Six faces, each 8 px wide and up to 5 rows tall, in two columns 2 px apart.
                    // Each face is a coloured band, a light block and two dark dots, with the
                    // lower parts clamped to y + h.
                    val my = y + h - Math.floorMod((time * 0.86f).toInt() + i * 17, h + 8)
                    if (my < fillTop) continue
                    val mx = x + 1 + (i % 2) * 2
                    g.m_280509_(mx, my, mx + 8, my + 2, if (i % 2 == 0) t.primary else t.secondary)
                    g.m_280509_(mx + 1, my + 2, mx + 7, (my + 4).coerceAtMost(y + h), 0xFFF6FFF0.toInt())
                    g.m_280509_(mx + 2, my + 3, mx + 3, (my + 5).coerceAtMost(y + h), 0xFF092408.toInt())
                    g.m_280509_(mx + 5, my + 3, mx + 6, (my + 5).coerceAtMost(y + h), 0xFF092408.toInt())
                }
            }

            11 -> { // Starline.
                for (i in 0 until 5) {
                    // Each of the five shapes rises at its own rate of 0.72 + 0.06·i rows per time
                    // unit. mx steps through five columns as time advances.
                    val my = y + h - Math.floorMod((time * (0.72f + i * 0.06f)).toInt() + i * 17, h + 10)
                    if (my < fillTop) continue
                    val mx = x + 2 + (i * 3 + (time * 0.18f).toInt()) % 5
                    g.m_280509_(mx + 1, my, mx + 4, my + 1, 0xFFE3C7FF.toInt())
                    g.m_280509_(mx, my + 1, mx + 5, my + 5, if (i % 2 == 0) t.primary else t.secondary)
                    g.m_280509_(mx + 1, my + 5, mx + 4, my + 6, 0xFF4A1A88.toInt())
                    g.m_280509_(mx + 2, my + 2, mx + 3, my + 4, 0xFFFFFFFF.toInt())
                }
            }

            12 -> { // Trollhunter.
                for (i in 0 until 5) {
                    // Five shapes, each built from two overlapping coloured bars and a light stem,
                    // rise at 0.62 + 0.05·i over h + 10 rows.
                    val hy = y + h - Math.floorMod((time * (0.62f + i * 0.05f)).toInt() + i * 16, h + 10)
                    if (hy < fillTop) continue
                    val hx = x + 6 + (i % 2)
                    g.m_280509_(hx, hy, hx + 2, hy + 2, if (i % 2 == 0) t.primary else t.secondary)
                    g.m_280509_(hx - 1, hy + 1, hx + 3, hy + 2, if (i % 2 == 0) t.secondary else t.primary)
                    g.m_280509_(hx, hy + 2, hx + 2, hy + 4, 0xDDF4FFFF.toInt())
                }
                // A cross shape cycling over h + 12 rows, drawn only at or below fillTop.
                val sword = y + h - Math.floorMod((time * 1.8f).toInt(), h + 12)
                if (sword >= fillTop) {
                    g.m_280509_(x + 2, sword, x + w - 2, sword + 1, t.secondary)
                    g.m_280509_(x + 5, sword - 3, x + 6, sword + 4, t.primary)
                }
            }

            else -> { // Default theme.
                for (i in 0 until 7) {
                    // Seven glints with a fixed-colour alternate. The left ends step in by 0..2
                    // px, and a 2-px block sits at the right edge.
                    val gy = y + h - Math.floorMod((time * 1.05f).toInt() + i * 14, h + 6)
                    if (gy < fillTop) continue
                    val j = i % 3
                    g.m_280509_(x + j, gy, x + w - 1, gy + 1, if (i % 2 == 0) t.primary else 0xFFECE6DD.toInt())
                    g.m_280509_(x + w - 2, gy - 1, x + w, gy + 1, t.primary)
                }
            }
        }
        // Icons and the level line are drawn only for a positive fill, so an empty meter has no
        // surface line.
        if (pct > 0f) drawCharacterMeterIconography(g, t, x, y, w, h, fillTop, time)
        // fillTop is clamped into y..y + h - 1, which keeps the 1-row level line inside the meter.
        // At full fill the line sits on row y.
        if (pct > 0f) g.m_280509_(x, fillTop.coerceIn(y, y + h - 1), x + w, (fillTop + 1).coerceAtMost(y + h), t.primary)
    } finally {
        g.m_280618_()
    }
}

/**
 * Draws one wavy tentacle as up to 14 linked points climbing from the meter bottom. Each point is
 * 2 rows above the previous one, and the first starts index·3 rows up. The sideways sway shrinks
 * linearly from 31% of w at the base to 0 at step 13. Rows only decrease, so once a point is above
 * fillTop or y, every later point is too, and the tentacle ends at the surface. A skipped point
 * does not move the anchor.
 */
private fun drawMeterTentacle(
    g: GuiGraphics,
    x: Int,
    y: Int,
    w: Int,
    h: Int,
    fillTop: Int,
    time: Float,
    index: Int,
    core: Int,
    rim: Int,
) {
    // Base anchors: index 0, 1 and 2 start 2 px left of, at, and 2 px right of the centre column.
    var lastX = x + w / 2 + (index - 1) * 2
    var lastY = y + h - 1
    for (step in 0 until 14) {
        val py = y + h - 1 - step * 2 - index * 3
        if (py < fillTop || py < y) continue
        // taper is 1 at step 0 and 0 at step 13. At step 13 the point sits on the centre column.
        val taper = (13 - step) / 13f
        val px = (x + w / 2 + Math.sin(time * (0.14 + index * 0.018) + step * 0.48 + index * 2.1) * (w * 0.31 * taper)).toInt().coerceIn(x + 1, x + w - 2)
        // minOf and maxOf make each box cover both the previous and current points, whichever way
        // the sway moved. Every fourth step uses the core colour and the rest use rim.
        g.m_280509_(minOf(lastX, px), minOf(lastY, py), maxOf(lastX, px) + 1, maxOf(lastY, py) + 1, if (step % 4 == 0) core else rim)
        // The first 8 steps add a highlight pixel to the right of the point, but only when it fits
        // inside the right border.
        if (step < 8 && px + 1 < x + w - 1) {
            g.m_280509_(px + 1, py, px + 2, py + 1, 0xB545E47A.toInt())
        }
        lastX = px
        lastY = py
    }
}

/**
 * Adds small rising icons inside the filled part of the meter; drawCharacterPowerCore calls it
 * only for a positive fill. Every branch places icon i with meterIconographyRise, skips it via
 * meterIconographyVisible, and stacks m_280509_ calls at fixed offsets from py. Style 7 and the
 * else branch use drawMeterHeart for even icons. Style 1 draws nothing here; its ghosts come from
 * the style-1 branch of drawCharacterPowerCore. Styles 10 and 11 have no branch here and fall to
 * else.
 */
private fun drawCharacterMeterIconography(
    g: GuiGraphics,
    t: NexusHudTheme,
    x: Int,
    y: Int,
    w: Int,
    h: Int,
    fillTop: Int,
    time: Float,
) {
    when (t.style) {
        0 -> {
            for (i in 0 until 3) {
                val py = meterIconographyRise(y, h, time, i, 0.42f, 31, 12)
                if (!meterIconographyVisible(fillTop, y, h, py, 7)) continue
                if (i % 2 == 0) {
                    g.m_280509_(x + 3, py + 2, x + 9, py + 6, 0xEFFF5C98.toInt())
                    g.m_280509_(x + 4, py + 1, x + 8, py + 7, 0xEFFF5C98.toInt())
                    g.m_280509_(x + 6, py, x + 7, py + 2, 0xFFFFD54A.toInt())
                    g.m_280509_(x + 7, py, x + 10, py + 1, 0xFF72D66B.toInt())
                } else {
                    g.m_280509_(x + 5, py, x + 8, py + 3, 0xFFFFD54A.toInt())
                    g.m_280509_(x + 6, py + 3, x + 7, py + 8, 0xFFFFD54A.toInt())
                    g.m_280509_(x + 7, py + 5, x + 10, py + 6, 0xFFFF5C98.toInt())
                }
            }
        }

        1 -> Unit

        2 -> {
            for (i in 0 until 3) {
                val py = meterIconographyRise(y, h, time, i, 0.58f, 28, 11)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                g.m_280509_(x + 2, py + 1, x + w - 2, py + 2, 0xEFFF267A.toInt())
                g.m_280509_(x + 1, py + 2, x + 3, py + 6, 0xEFFF267A.toInt())
                g.m_280509_(x + w - 3, py + 2, x + w - 1, py + 6, 0xEFFF267A.toInt())
                g.m_280509_(x + 2, py + 6, x + w - 2, py + 7, 0xEFFF267A.toInt())
                g.m_280509_(x + 5, py, x + 7, py + 3, 0xFFEEFFFF.toInt())
                g.m_280509_(x + 4, py + 3, x + 6, py + 5, 0xFF22E9F2.toInt())
                g.m_280509_(x + 6, py + 5, x + 8, py + 8, 0xFFEEFFFF.toInt())
            }
        }

        3 -> {
            for (i in 0 until 3) {
                val py = meterIconographyRise(y, h, time, i, 0.50f, 29, 10)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                val cx = x + 6
                g.m_280509_(cx - 3, py + 2, cx + 4, py + 6, 0xFFE91931.toInt())
                g.m_280509_(cx - 2, py + 1, cx + 3, py + 7, 0xFFE91931.toInt())
                g.m_280509_(cx - 1, py + 3, cx + 2, py + 5, 0xFF297ED1.toInt())
                g.m_280509_(cx, py + 2, cx + 1, py + 6, 0xFFFFCE2B.toInt())
                // The bottom tip is clamped to y + h. Its colour alternates between the two fixed
                // values by i.
                g.m_280509_(cx - 1, py + 7, cx + 2, (py + 10).coerceAtMost(y + h), if (i % 2 == 0) 0xFFFFCE2B.toInt() else 0xFF55E6FF.toInt())
            }
        }

        4 -> {
            for (i in 0 until 3) {
                val py = meterIconographyRise(y, h, time, i, 0.39f, 32, 11)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                val cx = x + 6
                g.m_280509_(cx - 1, py + 2, cx + 2, py + 7, 0xFFFFE06A.toInt())
                g.m_280509_(cx - 3, py + 1, cx - 1, py + 3, 0xFFFFFFFF.toInt())
                g.m_280509_(cx - 5, py, cx - 3, py + 2, 0xFFFFE06A.toInt())
                g.m_280509_(cx + 2, py + 1, cx + 4, py + 3, 0xFFFFFFFF.toInt())
                g.m_280509_(cx + 4, py, cx + 6, py + 2, 0xFFFFE06A.toInt())
                g.m_280509_(cx, py + 3, cx + 1, py + 6, 0xFFFF9A16.toInt())
            }
        }

        5 -> {
            for (i in 0 until 4) {
                val py = meterIconographyRise(y, h, time, i, 0.46f, 23, 9)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                // Four framed squares. Odd icons sit 1 px further right, and the inner cross
                // alternates between two fixed colours.
                val px = x + 2 + (i % 2)
                g.m_280509_(px, py, px + 8, py + 8, 0xFFEDE7D4.toInt())
                g.m_280509_(px + 1, py + 1, px + 7, py + 7, 0xFF1A080C.toInt())
                g.m_280509_(px + 3, py + 2, px + 5, py + 6, if (i % 2 == 0) 0xFFE22B45.toInt() else 0xFFFFC331.toInt())
                g.m_280509_(px + 2, py + 3, px + 6, py + 5, if (i % 2 == 0) 0xFFE22B45.toInt() else 0xFFFFC331.toInt())
                g.m_280509_(px + 3, py + 6, px + 5, py + 7, if (i % 2 == 0) 0xFFE22B45.toInt() else 0xFFFFC331.toInt())
            }
        }

        6 -> {
            for (i in 0 until 3) {
                val py = meterIconographyRise(y, h, time, i, 0.36f, 33, 10)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                g.m_280509_(x + 3, py + 3, x + 10, py + 7, 0xFFFFD93D.toInt())
                g.m_280509_(x + 5, py + 1, x + 9, py + 5, 0xFFFFE982.toInt())
                g.m_280509_(x + 8, py + 3, x + 11, py + 4, 0xFFEF6634.toInt())
                g.m_280509_(x + 7, py + 2, x + 8, py + 3, 0xFF211208.toInt())
                g.m_280509_(x + 3, py, x + 4, py + 3, 0xFFEF3340.toInt())
                g.m_280509_(x + 5, py - 1, x + 6, py + 2, 0xFFFFD93D.toInt())
                g.m_280509_(x + 7, py, x + 8, py + 2, 0xFFEF3340.toInt())
            }
        }

        7 -> {
            for (i in 0 until 4) {
                val py = meterIconographyRise(y, h, time, i, 0.52f, 24, 10)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                // Even icons are hearts; odd icons are a layered round shape made of four
                // overlapping spans.
                if (i % 2 == 0) drawMeterHeart(g, x + 2, py, 0xFF25C7FF.toInt(), 0xFFF4F4F4.toInt())
                else {
                    g.m_280509_(x + 2, py + 2, x + 10, py + 6, 0xFFF4F4F4.toInt())
                    g.m_280509_(x + 3, py + 1, x + 9, py + 7, 0xFFF4F4F4.toInt())
                    g.m_280509_(x + 4, py + 2, x + 8, py + 6, 0xFF061220.toInt())
                    g.m_280509_(x + 5, py + 3, x + 7, py + 5, 0xFF25C7FF.toInt())
                }
            }
        }

        8 -> {
            for (i in 0 until 5) {
                // This style moves fastest at 1.05. Five icons 17 rows apart use a visibility
                // height of 7.
                val py = meterIconographyRise(y, h, time, i, 1.05f, 17, 9)
                if (!meterIconographyVisible(fillTop, y, h, py, 7)) continue
                if (i % 2 == 0) {
                    g.m_280509_(x + 3, py, x + 9, py + 1, 0xFFFFD42A.toInt())
                    g.m_280509_(x + 2, py + 1, x + 4, py + 6, 0xFFFFD42A.toInt())
                    g.m_280509_(x + 8, py + 1, x + 10, py + 6, 0xFFFFD42A.toInt())
                    g.m_280509_(x + 3, py + 6, x + 9, py + 7, 0xFFFFD42A.toInt())
                } else {
                    g.m_280509_(x + 5, py, x + 7, py + 2, 0xFFA5FFEE.toInt())
                    g.m_280509_(x + 3, py + 2, x + 9, py + 5, 0xFF37D68B.toInt())
                    g.m_280509_(x + 5, py + 5, x + 7, py + 8, 0xFF238DFF.toInt())
                }
            }
        }

        9 -> {
            for (i in 0 until 4) {
                val py = meterIconographyRise(y, h, time, i, 0.62f, 25, 10)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                if (i % 2 == 0) {
                    g.m_280509_(x + 2, py + 1, x + 10, py + 7, 0xFF63F02A.toInt())
                    g.m_280509_(x + 3, py, x + 9, py + 8, 0xFF63F02A.toInt())
                    g.m_280509_(x + 4, py + 2, x + 5, py + 4, 0xFFFFD236.toInt())
                    g.m_280509_(x + 7, py + 2, x + 8, py + 4, 0xFFFFD236.toInt())
                    g.m_280509_(x + 4, py + 6, x + 8, py + 7, 0xFFF6FFF0.toInt())
                } else {
                    g.m_280509_(x + 5, py, x + 7, py + 8, t.secondary)
                    g.m_280509_(x + 2, py + 3, x + 10, py + 5, t.primary)
                    g.m_280509_(x + 3, py + 1, x + 9, py + 7, 0xD663F02A.toInt())
                }
            }
        }

        12 -> {
            for (i in 0 until 4) {
                val py = meterIconographyRise(y, h, time, i, 0.55f, 27, 10)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                // Icons alternate between two columns 5 px apart.
                val cx = x + 3 + (i % 2) * 5
                g.m_280509_(cx + 1, py, cx + 3, py + 2, t.primary)
                g.m_280509_(cx, py + 1, cx + 4, py + 2, t.secondary)
                g.m_280509_(cx + 1, py + 2, cx + 3, py + 4, 0xDDF4FFFF.toInt())
            }
            // Besides the icons, this style draws a cross shape moving at 1.7 over h + 10 rows.
            // The style-12 branch of drawCharacterPowerCore moves its own at 1.8, so two crosses
            // can be seen.
            val sword = y + h - Math.floorMod((time * 1.7f).toInt(), h + 10)
            if (sword >= fillTop) {
                g.m_280509_(x + 2, sword, x + w - 2, sword + 1, t.secondary)
                g.m_280509_(x + 5, sword - 3, x + 6, sword + 4, t.primary)
            }
        }

        else -> {
            for (i in 0 until 4) {
                val py = meterIconographyRise(y, h, time, i, 0.54f, 25, 10)
                if (!meterIconographyVisible(fillTop, y, h, py, 8)) continue
                if (i % 2 == 0) drawMeterHeart(g, x + 2, py, 0xFFEF243D.toInt(), 0xFFFFEEE8.toInt())
                else {
                    g.m_280509_(x + 2, py + 3, x + 9, py + 5, 0xFFFFEEE8.toInt())
                    g.m_280509_(x + 8, py + 2, x + 11, py + 6, 0xFFEF243D.toInt())
                    g.m_280509_(x + 1, py + 4, x + 3, py + 5, 0xFF65000D.toInt())
                }
            }
        }
    }
}

/**
 * Returns the top row of icon index. It climbs speed rows per time unit, icons are spaced spacing
 * rows apart in phase, and the cycle wraps every h + extra rows, so py ranges from y - extra + 1
 * to y + h. Example: y = 0, h = 60, extra = 10, time·speed = 20, index 1, spacing 30 gives
 * floorMod(50, 70) = 50 and py = 10.
 */
private fun meterIconographyRise(
    y: Int,
    h: Int,
    time: Float,
    index: Int,
    speed: Float,
    spacing: Int,
    extra: Int = 10,
): Int = y + h - Math.floorMod((time * speed).toInt() + index * spacing, h + extra)

/**
 * True when an icon height rows tall starting at py reaches fillTop or below and starts above the
 * meter bottom. An icon that straddles the surface is drawn whole; its rows above fillTop are not
 * trimmed here.
 */
private fun meterIconographyVisible(fillTop: Int, y: Int, h: Int, py: Int, height: Int): Boolean =
    py + height >= fillTop && py < y + h

/**
 * Builds a 9 × 8 heart from five stacked spans relative to (x, y), plus a single highlight pixel
 * at (x + 2, y + 1).
 */
private fun drawMeterHeart(g: GuiGraphics, x: Int, y: Int, color: Int, highlight: Int) {
    g.m_280509_(x + 1, y + 1, x + 4, y + 4, color)
    g.m_280509_(x + 5, y + 1, x + 8, y + 4, color)
    g.m_280509_(x, y + 2, x + 9, y + 5, color)
    g.m_280509_(x + 2, y + 5, x + 7, y + 7, color)
    g.m_280509_(x + 4, y + 7, x + 5, y + 8, color)
    g.m_280509_(x + 2, y + 1, x + 3, y + 2, highlight)
}

/**
 * Adds style decoration to a w×h rail at (x, y), then a moving beam and a level line at the fill
 * height. There is no m_280588_ pair, so styles 1 and 3, the beam and the level line reach 1 to 2
 * px beyond the rail's sides.
 */
fun drawThemedPowerRail(g: GuiGraphics, character: String, x: Int, y: Int, w: Int, h: Int, fill: Float, time: Float) {
    val t = nexusHudTheme(character)
    when (t.style) {
        // Four dividers at fifths of h. With h = 100 they sit at y + 20, 40, 60 and 80.
        0 -> for (i in 1 until 5) g.m_280509_(x, y + h * i / 5, x + w, y + h * i / 5 + 1, 0x28000000 or (t.primary and 0xFFFFFF))
        1 -> { g.m_280509_(x, y, x + 1, y + h, 0x7045E47A); g.m_280509_(x + w - 1, y, x + w, y + h, 0x70B51F35); for (i in 0 until 7) g.m_280509_(x - 1, y + 4 + i * 12, x + 2, y + 5 + i * 12, 0x8945E47A.toInt()) }
        2 -> for (py in y + 2 until y + h step 4) g.m_280509_(x, py, x + w, py + 1, 0x2422E9F2)
        3 -> for (py in y + 5 until y + h step 5) { g.m_280509_(x - 1, py, x + w + 1, py + 1, 0x56FFCE2B); }
        4 -> for (i in 0 until 4) g.m_280509_(x + 2 + i * 2, y, x + 3 + i * 2, y + h, if (i % 2 == 0) 0x38FFE06A else 0x32FFFFFF)
        5 -> for (py in y + 8 until y + h step 9) g.m_280509_(x + 1, py, x + w - 1, py + 1, 0x34FFC331)
        6 -> { g.m_280509_(x, y, x + 1, y + h, 0x42EF3340); g.m_280509_(x + w - 1, y, x + w, y + h, 0x48FFD93D) }
        7 -> for (py in y + 6 until y + h step 8) { g.m_280509_(x, py, x + w, py + 1, 0x3625C7FF); g.m_280509_(x, py - 1, x + 2, py + 2, 0x5AF4F4F4) }
        // The marker column wraps over w. coerceAtLeast(1) avoids a zero divisor, as in styles 9,
        // 11 and 12.
        8 -> { val dx = x + Math.floorMod((time * 0.8f).toInt(), w.coerceAtLeast(1)); g.m_280509_(dx, y, dx + 1, y + h, 0x46FFD42A) }
        9 -> {
            for (i in 0 until 7) {
                val py = y + 4 + i * 12
                val pulse = if (i % 2 == 0) 0x5A63F02A else 0x52FFD236
                // Even rows span the full width, and odd rows are inset 2 px on each side.
                g.m_280509_(x + if (i % 2 == 0) 0 else 2, py, x + w - if (i % 2 == 0) 0 else 2, py + 1, pulse)
            }
            val streak = x + Math.floorMod((time * 1.1f).toInt(), w.coerceAtLeast(1))
            g.m_280509_(streak, y, streak + 1, y + h, 0x55FFFFFF)
        }
        11 -> {
            for (py in y + 4 until y + h step 7) {
                g.m_280509_(x, py, x + w, py + 1, 0x4A6848FF)
                g.m_280509_(x + w / 2, py - 2, x + w / 2 + 1, py + 3, 0xA868E8FF.toInt())
            }
            val advance = x + Math.floorMod((time * 1.5f).toInt(), w.coerceAtLeast(1))
            g.m_280509_(advance, y, advance + 1, y + h, 0x75FFFFFF)
        }
        12 -> {
            for (py in y + 5 until y + h step 8) {
                g.m_280509_(x + 1, py, x + w - 1, py + 1, 0x4A55D9FF)
                g.m_280509_(x + w / 2, py - 1, x + w / 2 + 1, py + 3, 0xA0FFD36A.toInt())
            }
            val cutter = x + Math.floorMod((time * 1.75f).toInt(), w.coerceAtLeast(1))
            g.m_280509_(cutter, y, cutter + 1, y + h, 0x85FFFFFF.toInt())
        }
        else -> for (i in 0 until 4) g.m_280509_(x + i % 3, y + 12 + i * 18, x + w, y + 13 + i * 18, 0x45EF243D)
    }
    // levelY example: h = 80 and fill = 0.5 give y + 40. fill is clamped first, so 0 gives y + h
    // and 1 gives y.
    val levelY = y + h - (h * fill.coerceIn(0f, 1f)).toInt()
    // The beam wraps over h rows, so h must be positive.
    val beam = y + Math.floorMod((time * 1.35f).toInt(), h)
    g.m_280509_(x - 1, beam, x + w + 1, beam + 1, 0x46000000 or (t.secondary and 0xFFFFFF))
    // levelY is clamped into y..y + h, and the line extends 2 px past each side.
    g.m_280509_(x - 2, levelY.coerceIn(y, y + h), x + w + 2, (levelY + 1).coerceAtMost(y + h), t.primary)
}

/**
 * Full-screen interference effect whose opacity scales with remainingTicks. It draws a pulsing
 * tint, scanlines, a sliding tuning bar, a waveform, per-frame glitch bands and a darker 5-px
 * border. Returns at once for a non-positive width or height.
 */
fun drawRadioInterferenceOverlay(g: GuiGraphics, width: Int, height: Int, time: Float, remainingTicks: Int) {
    if (width <= 0 || height <= 0) return
    // strength example: 24 or more ticks give 1 and 12 ticks give 0.5. Anything below about 4.3,
    // including 0 or negative values, stays at 0.18, so the effect is never fully invisible while
    // drawn.
    val strength = (remainingTicks / 24f).coerceIn(0.18f, 1f)
    val slowPulse = (0.5 + 0.5 * Math.sin(time * 0.21)).toFloat()
    // An alpha value is shifted into the top byte and ORed with a fixed RGB. Here the alpha ranges
    // from 28·strength up to 46·strength.
    g.m_280509_(0, 0, width, height, (((28 + slowPulse * 18) * strength).toInt() shl 24) or 0x3B0208)

    for (y in 0 until height step 3) {
        // Every third row gets a line. Rows that are multiples of 9 use 28 instead of 12 before
        // scaling.
        val alpha = ((if (y % 9 == 0) 28 else 12) * strength).toInt()
        g.m_280509_(0, y, width, y + 1, (alpha shl 24) or 0x170207)
    }

    // tuneX runs from -10 to width + 9, so the two bars slide fully off screen before wrapping.
    val tuneX = Math.floorMod((time * 2.75f).toInt(), width + 20) - 10
    g.m_280509_(tuneX - 1, 0, tuneX + 1, height, ((54 * strength).toInt() shl 24) or 0x6CFF7D)
    g.m_280509_(tuneX + 2, 0, tuneX + 3, height, ((24 * strength).toInt() shl 24) or 0xF2384D)

    val mid = height / 2
    val step = 6
    var lastY = mid
    // The waveform is sampled every 6 px. Each segment's box spans from the previous x to this x
    // and from the previous y to this y, which joins samples into one continuous line. x reaches
    // width inclusive, and the first box has zero width because its left edge is clamped to 0.
    for (x in 0..width step step) {
        // Two sines of amplitude 7 and 3 keep the wave within ±10 rows of mid.
        val wave = Math.sin(time * 0.34 + x * 0.105) * 7.0 + Math.sin(time * 0.71 + x * 0.031) * 3.0
        val y = (mid + wave).toInt()
        g.m_280509_((x - step).coerceAtLeast(0), minOf(lastY, y), x.coerceAtMost(width), maxOf(lastY, y) + 1, ((105 * strength).toInt() shl 24) or 0x59EE84)
        lastY = y
    }

    // burstFrame changes every 2 time units, so the bands hold still between steps and jump
    // together.
    val burstFrame = (time / 2.0f).toLong()
    for (i in 0 until 7) {
        // Mixes the frame and band index into one 64-bit value. Separate bit ranges of that value
        // then pick the band's row, height and offset, so a given frame always produces the same
        // bands.
        var h = burstFrame * -7046029254386353131L xor i * -3335678366873096957L
        h = (h xor (h ushr 30)) * -4658895280553007687L
        // y0 lies in 0..height - 1. The divisor is at least 1, although the guard above already
        // ensures height is positive.
        val y0 = Math.floorMod((h ushr 19).toInt(), height.coerceAtLeast(1))
        // bandHeight comes from two bits, so it is 1..4. x0 comes from five bits minus 15, so it
        // is -15..16.
        val bandHeight = 1 + ((h ushr 43) and 3L).toInt()
        val x0 = ((h ushr 48) and 31L).toInt() - 15
        val color = if (i % 3 == 0) 0xD4142F else 0x142017
        // A negative x0 shortens the band on the right, ending it at width + x0. A positive x0
        // moves the left edge in, and the right end is clamped to width.
        g.m_280509_(x0.coerceAtLeast(0), y0, (width + x0).coerceAtMost(width), (y0 + bandHeight).coerceAtMost(height), (((42 * strength).toInt()) shl 24) or color)
    }

    // Border strips 5 px thick on all four sides, all with the same alpha. The corners get painted
    // twice.
    val edge = (38 * strength).toInt()
    g.m_280509_(0, 0, width, 5, (edge shl 24) or 0x060103)
    g.m_280509_(0, height - 5, width, height, (edge shl 24) or 0x060103)
    g.m_280509_(0, 0, 5, height, (edge shl 24) or 0x060103)
    g.m_280509_(width - 5, 0, width, height, (edge shl 24) or 0x060103)
}

/**
 * Full-screen overlay with a pulsing tint, a scanline every 4 rows, a moving scan band and inset
 * bars along the top and bottom. Moving trace lines hang from the top bar, and a centred panel
 * shows a fixed title and remainingTicks converted to whole seconds. Returns at once for a
 * non-positive size.
 */
fun drawNetworkMonopolyOverlay(
    g: GuiGraphics,
    width: Int,
    height: Int,
    time: Float,
    remainingTicks: Int,
    font: Font,
) {
    if (width <= 0 || height <= 0) return
    val pulse = (0.5 + 0.5 * Math.sin(time * 0.31)).toFloat()
    g.m_280509_(0, 0, width, height, (((58 + pulse * 28).toInt()) shl 24) or 0x031B32)

    for (y in 0 until height step 4) {
        g.m_280509_(0, y, width, y + 1, 0x1900DDEA)
    }

    // scanY runs from -6 to height + 5, so the 2-row band enters and leaves fully.
    val scanY = Math.floorMod((time * 5.2f).toInt(), height + 12) - 6
    g.m_280509_(0, scanY, width, scanY + 2, 0x5222F4FF)

    val inset = 9
    g.m_280509_(inset, inset, width - inset, inset + 2, 0xD822E9F2.toInt())
    g.m_280509_(inset, height - inset - 2, width - inset, height - inset, 0xD8FF267A.toInt())
    for (i in 0 until 8) {
        // Eight traces. Each is a vertical line from the top inset down to py, plus a horizontal
        // tail of 12 + 2·i px from there, clamped to the right inset. px slides with time, while
        // py is fixed per i; both divisors are clamped to 1.
        val px = inset + Math.floorMod((time * 2.1f).toInt() + i * 37, (width - inset * 2).coerceAtLeast(1))
        val py = inset + 5 + ((i * 23) % (height - inset * 2 - 10).coerceAtLeast(1))
        val len = 12 + i * 2
        g.m_280509_(px, inset, px + 1, py, if (i % 3 == 0) 0xA8FF267A.toInt() else 0xA822E9F2.toInt())
        g.m_280509_(px, py, (px + len).coerceAtMost(width - inset), py + 1, 0xC8D8FFFF.toInt())
    }

    // Panel width example: a screen 300 wide gives min(276, 218) = 218. A screen 100 wide gives
    // 76, which is raised to the 120 minimum and then wider than the space left by the margins.
    val panelW = minOf(width - 24, 218).coerceAtLeast(120)
    val panelH = 42
    val panelX = (width - panelW) / 2
    // Centres the fixed 42-px panel vertically. The 2-px outline drawn below surrounds it.
    val panelY = height / 2 - panelH / 2
    g.m_280509_(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0xE022E9F2.toInt())
    g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xE5040913.toInt())
    g.m_280509_(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + 5, 0xCCFF267A.toInt())
    val title = "SYSTEM OVERLOAD"
    // remainingTicks / 20 is integer division, so 59 ticks show 2s and 19 ticks show 0s.
    val detail = "DAMAGE ROUTE LOCKED // ${remainingTicks / 20}s"
    // Both strings are centred by subtracting their m_92895_ result from panelW and halving.
    g.m_280056_(font, title, panelX + (panelW - font.m_92895_(title)) / 2, panelY + 12, 0xFFFF3B83.toInt(), true)
    g.m_280056_(font, detail, panelX + (panelW - font.m_92895_(detail)) / 2, panelY + 26, 0xFFBDFBFF.toInt(), true)
}

/**
 * Builds the overlay from raw vertices written into the m_280091_ buffer for RenderType.m_285907_,
 * using the current pose matrix, and ends with m_280262_. Layers are written in this order: two
 * full-screen tints, scanlines, a sync band, 14 outward-moving rings, a core disc, a three-pass
 * zigzag bolt, occasional glitch bars, then four nested frames. strength scales most of the
 * alphas. Returns at once for a non-positive size.
 */
fun drawVoxHypnoOverlay(guiGraphics: GuiGraphics, width: Int, height: Int, time: Float, strength: Float) {
    if (width <= 0 || height <= 0) return
    val matrix = guiGraphics.m_280168_().m_85850_().m_252922_()
    val vertices = guiGraphics.m_280091_().m_6299_(RenderType.m_285907_())
    val innerLeft = 0.0f
    val innerTop = 0.0f
    val innerRight = width.toFloat()
    val innerBottom = height.toFloat()

    emitVoxQuad(vertices, matrix, innerLeft, innerTop, innerRight, innerBottom, (64 * strength).toInt() shl 24 or 0x081224)
    emitVoxQuad(vertices, matrix, innerLeft, innerTop, innerRight, innerBottom, (112 * strength).toInt() shl 24 or 0xF71962)
    for (y in 0 until height step 4) {
        // Scanlines every 4 rows; rows that are multiples of 8 use 26 instead of 13 before
        // scaling.
        val alpha = (if (y % 8 == 0) 26 else 13) * strength
        emitVoxQuad(vertices, matrix, 0f, y.toFloat(), width.toFloat(), (y + 1).coerceAtMost(height).toFloat(), alpha.toInt() shl 24 or 0x020812)
    }

    // syncBandY runs from -9 to height + 8, so the 2-row band passes fully off both edges.
    val syncBandY = Math.floorMod((time * 7.0f).toInt(), height + 18) - 9
    emitVoxQuad(vertices, matrix, 0f, syncBandY.toFloat(), width.toFloat(), (syncBandY + 2).toFloat(), (24 * strength).toInt() shl 24 or 0x55F4F0)

    // floor(sin·3)·2 and floor(cos·2)·2 give even offsets in -6..6 and -4..4. The centre therefore
    // drifts in 2-px steps.
    val idleX = kotlin.math.floor(Math.sin(time * 0.073) * 3.0).toInt() * 2
    val idleY = kotlin.math.floor(Math.cos(time * 0.061) * 2.0).toInt() * 2
    val centerX = width * 0.5f + idleX
    val centerY = height * 0.5f + idleY
    // Ring radii extend to 72% of the screen diagonal. A 320 × 240 screen has a 400 diagonal,
    // giving 288.
    val maxHypnoRadius = Math.sqrt(width.toDouble() * width + height.toDouble() * height).toFloat() * 0.72f
    val hypnoRingCount = 14
    // The double modulo keeps hypnoTravel in 0..1 even when time is negative.
    val hypnoTravel = (((time * 0.034f) % 1f) + 1f) % 1f
    for (i in 0 until hypnoRingCount) {
        // Ring phases t are spaced 1/14 apart and all advance with hypnoTravel. Rings therefore
        // expand from radius 30 towards maxHypnoRadius and reappear at 30 after wrapping.
        val t = ((i.toFloat() / hypnoRingCount) + hypnoTravel) % 1f
        val innerRadius = 30f + t * (maxHypnoRadius - 30f)
        // Bands widen from 10 to 24 px as they expand.
        val bandWidth = 10f + t * 14f
        // fade stays 1 until t = 0.965, then falls linearly to 0 at t = 1, so rings vanish just
        // before they wrap. For example, t = 0.98 gives 1 - 0.43 = 0.57.
        val fade = 1f - ((t - 0.965f) / 0.035f).coerceIn(0f, 1f)
        // Alpha keeps a 70% floor and grows with strength, clamped to 0..255. The RGB part is 0.
        val alpha = (255f * fade * (0.70f + strength * 0.30f)).toInt().coerceIn(0, 255)
        emitVoxRing(vertices, matrix, centerX, centerY, innerRadius, innerRadius + bandWidth, alpha shl 24, 64)
    }
    // An innerRadius of 0 makes emitVoxRing fill a disc. Its radius of 34 covers the ring starting
    // point at 30.
    emitVoxRing(vertices, matrix, centerX, centerY, 0f, 34f, (238 * strength).toInt().coerceIn(0, 255) shl 24 or 0x010207, 48)

    // boltFrame changes roughly every 1.72 time units, so the bolt keeps one shape in between.
    val boltFrame = kotlin.math.floor(time * 0.58).toLong()
    val boltPoints = 10
    val boltX = FloatArray(boltPoints)
    val boltY = FloatArray(boltPoints)
    val boltBias = Math.sin(time * 0.115).toFloat() * 11f
    for (i in 0 until boltPoints) {
        // u runs from 0 to 1 along the bolt. envelope = sin(u·π) is 0 at both ends, which pulls
        // both endpoints onto the centre column once it multiplies boltX below.
        val u = i.toFloat() / (boltPoints - 1)
        val envelope = Math.sin(u * Math.PI).toFloat()
        val side = if (i and 1 == 0) -1f else 1f
        val noise = voxHypnoBoltNoise(boltFrame, i, 1)
        // Horizontal offset: 7 + (noise + 1)·5.5 gives 7..18 on the side chosen by the parity of
        // i, plus up to ±8 from a second noise channel.
        boltX[i] = side * (7f + (noise + 1f) * 5.5f) + voxHypnoBoltNoise(boltFrame, i, 2) * 8f
        // Vertical position runs from -41 to +41 around the centre, shifted as a whole by boltBias
        // (±11) and jittered by ±2 per point.
        boltY[i] = -41f + u * 82f + boltBias + voxHypnoBoltNoise(boltFrame, i, 3) * 2f
        boltX[i] *= envelope
    }
    for (i in 0 until boltPoints - 1) {
        // Each segment is drawn as a wide faint stroke, then a narrow bright stroke on top.
        emitVoxThickLine(vertices, matrix, centerX + boltX[i], centerY + boltY[i], centerX + boltX[i + 1], centerY + boltY[i + 1], 8.5f, (138 * strength).toInt() shl 24 or 0x00DDFB)
        emitVoxThickLine(vertices, matrix, centerX + boltX[i], centerY + boltY[i], centerX + boltX[i + 1], centerY + boltY[i + 1], 3.0f, (252 * strength).toInt() shl 24 or 0xF4FFFF)
        // Only the middle segments 3 to 5 get a third, thinnest stroke in another colour.
        if (i in 3..5) {
            emitVoxThickLine(vertices, matrix, centerX + boltX[i], centerY + boltY[i], centerX + boltX[i + 1], centerY + boltY[i + 1], 1.15f, (238 * strength).toInt() shl 24 or 0xFF2D91)
        }
    }

    val cutFrame = (time / 2.0f).toLong()
    // Glitch bars appear only on frames that are multiples of 7 or 11.
    if (cutFrame % 7L == 0L || cutFrame % 11L == 0L) {
        for (i in 0 until 12) {
            var h = cutFrame * -7046029254386353131L xor i * -3335678366873096957L
            h = (h xor (h ushr 30)) * -4658895280553007687L
            // ushr leaves a non-negative value, so x lies in 0..width - 1 and y in 0..height - 1.
            // The guard at the top keeps both divisors positive.
            val x = ((h ushr 12) % width).toInt()
            val y = ((h ushr 29) % height).toInt()
            // bw is 8..39 and bh is 1..4. Both far edges are clamped to the screen.
            val bw = 8 + ((h ushr 43) and 31L).toInt()
            val bh = 1 + ((h ushr 50) and 3L).toInt()
            val color = if (i % 5 == 0) 0xD92B86 else 0x55F4F0
            emitVoxQuad(vertices, matrix, x.toFloat(), y.toFloat(), (x + bw).coerceAtMost(width).toFloat(), (y + bh).coerceAtMost(height).toFloat(), (86 * strength).toInt() shl 24 or color)
        }
    }

    // Four nested frames at insets 0, 8, 15 and 23, with thickness and alpha both falling inward.
    emitVoxFrame(vertices, matrix, width, height, 0f, 8f, (176 * strength).toInt().coerceIn(0, 255) shl 24 or 0x02040A)
    emitVoxFrame(vertices, matrix, width, height, 8f, 4f, (54 * strength).toInt().coerceIn(0, 255) shl 24 or 0x02040A)
    emitVoxFrame(vertices, matrix, width, height, 15f, 3f, (34 * strength).toInt().coerceIn(0, 255) shl 24 or 0x02040A)
    emitVoxFrame(vertices, matrix, width, height, 23f, 2f, (20 * strength).toInt().coerceIn(0, 255) shl 24 or 0x02040A)
    guiGraphics.m_280262_()
}

/**
 * Writes one four-vertex quad along a segment of the given width. (nx, ny) is the segment's unit
 * normal scaled by width / 2; it is added on one side and subtracted on the other. Example: (0,
 * 0)–(10, 0) with width 4 gives the normal (0, 2) and corners (0, 2), (10, 2), (10, -2), (0, -2).
 * Segments shorter than 0.1 are dropped so the division never uses a near-zero length.
 */
private fun emitVoxThickLine(
    vertices: VertexConsumer,
    matrix: Matrix4f,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    width: Float,
    color: Int,
) {
    val dx = x2 - x1
    val dy = y2 - y1
    val length = kotlin.math.sqrt(dx * dx + dy * dy)
    if (length < 0.1f) return
    val nx = -dy / length * (width / 2f)
    val ny = dx / length * (width / 2f)
    // The colour is unpacked byte by byte, from the top byte (alpha) down to the lowest byte, and
    // each byte is scaled to 0..1 by dividing by 255.
    val a = ((color ushr 24) and 255) / 255f
    val r = ((color ushr 16) and 255) / 255f
    val g = ((color ushr 8) and 255) / 255f
    val b = (color and 255) / 255f
    emitVoxVertex(vertices, matrix, x1 + nx, y1 + ny, r, g, b, a)
    emitVoxVertex(vertices, matrix, x2 + nx, y2 + ny, r, g, b, a)
    emitVoxVertex(vertices, matrix, x2 - nx, y2 - ny, r, g, b, a)
    emitVoxVertex(vertices, matrix, x1 - nx, y1 - ny, r, g, b, a)
}

/**
 * Writes segments quads around a ring. Each quad runs from the previous angle to step·2π/segments,
 * in the vertex order inner-previous, outer-previous, outer-next, inner-next. The starting values
 * cos = 1, sin = 0 are angle 0, so the last step closes the ring at 2π. An innerRadius of 0 yields
 * a filled disc.
 */
private fun emitVoxRing(
    vertices: VertexConsumer,
    matrix: Matrix4f,
    centerX: Float,
    centerY: Float,
    innerRadius: Float,
    outerRadius: Float,
    color: Int,
    segments: Int,
) {
    val a = ((color ushr 24) and 255) / 255f
    val r = ((color ushr 16) and 255) / 255f
    val g = ((color ushr 8) and 255) / 255f
    val b = (color and 255) / 255f
    var previousCos = 1f
    var previousSin = 0f
    for (step in 1..segments) {
        val angle = step * Math.PI * 2.0 / segments
        val nextCos = Math.cos(angle).toFloat()
        val nextSin = Math.sin(angle).toFloat()
        emitVoxVertex(vertices, matrix, centerX + previousCos * innerRadius, centerY + previousSin * innerRadius, r, g, b, a)
        emitVoxVertex(vertices, matrix, centerX + previousCos * outerRadius, centerY + previousSin * outerRadius, r, g, b, a)
        emitVoxVertex(vertices, matrix, centerX + nextCos * outerRadius, centerY + nextSin * outerRadius, r, g, b, a)
        emitVoxVertex(vertices, matrix, centerX + nextCos * innerRadius, centerY + nextSin * innerRadius, r, g, b, a)
        previousCos = nextCos
        previousSin = nextSin
    }
}

/**
 * Draws three nested pulsing frames, pairs of streaks mirrored through the screen centre and a
 * slowly turning dashed circle. Everything is written as raw vertices and closed with m_280262_.
 * There is no size guard; the divisors are clamped instead, and emitVoxFrame skips frames that
 * have no area.
 */
fun drawLilithContainmentOverlay(graphics: GuiGraphics, width: Int, height: Int, time: Float) {
    val vertices = graphics.m_280091_().m_6299_(RenderType.m_285907_())
    val matrix = graphics.m_280168_().m_85850_().m_252922_()
    val pulse = (0.5 + 0.5 * Math.sin(time * 0.13)).toFloat()
    emitVoxFrame(vertices, matrix, width, height, 0f, 5f, (90 + pulse * 36).toInt() shl 24 or 0x17061E)
    emitVoxFrame(vertices, matrix, width, height, 5f, 4f, (48 + pulse * 18).toInt() shl 24 or 0x4B174F)
    emitVoxFrame(vertices, matrix, width, height, 11f, 2f, (24 + pulse * 12).toInt() shl 24 or 0xE1B42C)

    // frame advances every 2 time units. It seeds the streak positions and steps the circle's
    // gaps.
    val frame = (time * 0.5f).toInt()
    for (i in 0 until 9) {
        var h = frame * -7046029254386353131L xor i * -3335678366873096957L
        h = (h xor (h ushr 29)) * -4658895280553007687L
        // y lies in 0..height - 1 and x in 0..width/3 - 1, with the width raised to at least 12
        // first. The streak length is 18..81.
        val y = ((h ushr 17) % height.coerceAtLeast(1)).toFloat()
        val length = 18f + ((h ushr 45) and 63L).toFloat()
        val x = ((h ushr 31) % (width.coerceAtLeast(12) / 3)).toFloat()
        val color = if (i % 3 == 0) 0x35E8C84A else 0x244A104F
        emitVoxQuad(vertices, matrix, x, y, (x + length).coerceAtMost(width.toFloat()), y + 1f, color)
        // The second quad is the first rotated 180° about the screen centre, so (x, y) maps to
        // (width - x, height - y).
        emitVoxQuad(vertices, matrix, width - x - length, height - y - 1f, width - x, height - y, color)
    }

    val cx = width * 0.5f
    val cy = height * 0.5f
    // Radius example: a 200 × 100 screen gives 100 × 0.31 = 31 at the pulse minimum and 32.2 at
    // the peak.
    val radius = minOf(width, height) * (0.31f + pulse * 0.012f)
    val segments = 48
    // 48 arcs go around the circle. An arc is skipped whenever i + frame/2 is a multiple of 7,
    // which leaves gaps that step around as frame advances. The whole circle turns slowly through
    // the time·0.004 term, and every fourth arc is thicker and uses the first colour.
    repeat(segments) { i ->
        if ((i + frame / 2) % 7 != 0) {
            val a = i * Math.PI * 2.0 / segments + time * 0.004
            val b = (i + 1) * Math.PI * 2.0 / segments + time * 0.004
            emitVoxThickLine(vertices, matrix, cx + Math.cos(a).toFloat() * radius, cy + Math.sin(a).toFloat() * radius, cx + Math.cos(b).toFloat() * radius, cy + Math.sin(b).toFloat() * radius, if (i % 4 == 0) 1.6f else 0.8f, if (i % 4 == 0) 0x6BD8B33B else 0x493D0B48)
        }
    }
    graphics.m_280262_()
}

/**
 * Draws a hollow rectangle inset by inset from every screen edge, with borders borderThickness
 * thick. It is made of four quads: top and bottom strips, plus side strips that run only between
 * them. Nothing is drawn if the inset leaves no area or the thickness is not positive. Example:
 * width 100, inset 8 and thickness 4 give an outer box from 8 to 92 and a top strip covering rows
 * 8 to 12.
 */
private fun emitVoxFrame(
    vertices: VertexConsumer,
    matrix: Matrix4f,
    screenWidth: Int,
    screenHeight: Int,
    inset: Float,
    borderThickness: Float,
    color: Int,
) {
    val left = inset
    val top = inset
    val right = screenWidth - inset
    val bottom = screenHeight - inset
    if (right <= left || bottom <= top || borderThickness <= 0f) return

    val innerLeft = left + borderThickness
    val innerTop = top + borderThickness
    val innerRight = right - borderThickness
    val innerBottom = bottom - borderThickness
    // If the border is thicker than half the box, the inner edges are clamped to the outer box.
    // The strips then meet or overlap instead of flipping inside out.
    val safeInnerRight = innerRight.coerceAtLeast(left)
    val safeInnerBottom = innerBottom.coerceAtLeast(top)
    val safeInnerLeft = innerLeft.coerceAtMost(right)
    val safeInnerTop = innerTop.coerceAtMost(bottom)

    emitVoxQuad(vertices, matrix, left, top, right, safeInnerTop, color)
    emitVoxQuad(vertices, matrix, left, safeInnerBottom, right, bottom, color)
    emitVoxQuad(vertices, matrix, left, safeInnerTop, safeInnerLeft, safeInnerBottom, color)
    emitVoxQuad(vertices, matrix, safeInnerRight, safeInnerTop, right, safeInnerBottom, color)
}

/**
 * Writes an axis-aligned quad. The corners are sorted first, so either corner order works, and the
 * vertices go right-bottom, right-top, left-top, left-bottom. Nothing is written for a zero alpha
 * byte or for zero width or height.
 */
private fun emitVoxQuad(
    vertices: VertexConsumer,
    matrix: Matrix4f,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    color: Int,
) {
    // Infix and binds tighter than ==, so this compares the extracted top byte with 0.
    if ((color ushr 24) and 255 == 0 || x1 == x2 || y1 == y2) return

    val left = minOf(x1, x2)
    val right = maxOf(x1, x2)
    val top = minOf(y1, y2)
    val bottom = maxOf(y1, y2)
    val a = ((color ushr 24) and 255) / 255f
    val r = ((color ushr 16) and 255) / 255f
    val g = ((color ushr 8) and 255) / 255f
    val b = (color and 255) / 255f

    emitVoxVertex(vertices, matrix, right, bottom, r, g, b, a)
    emitVoxVertex(vertices, matrix, right, top, r, g, b, a)
    emitVoxVertex(vertices, matrix, left, top, r, g, b, a)
    emitVoxVertex(vertices, matrix, left, bottom, r, g, b, a)
}

/**
 * Emits one vertex at (x, y, 0) through matrix, carrying only a position and four colour floats.
 */
private fun emitVoxVertex(
    vertices: VertexConsumer,
    matrix: Matrix4f,
    x: Float,
    y: Float,
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float,
) {
    vertices.m_252986_(matrix, x, y, 0f).m_85950_(red, green, blue, alpha).m_5752_()
}

/**
 * Gives a repeatable value in -1..1 for a (frame, point, channel) triple. The three inputs are
 * multiplied by fixed 64-bit constants, combined with xor, then mixed by xor-shift-multiply
 * rounds. The top 24 bits (0..16777215) are divided by 8388607.5 and then 1 is subtracted: 0 maps
 * to -1 and 16777215 to 1. The same triple always yields the same value, which is why the bolt
 * keeps its shape within a boltFrame.
 */
private fun voxHypnoBoltNoise(boltFrame: Long, point: Int, channel: Int): Float {
    var h = boltFrame * -7046029254386353131L xor point * -3335678366873096957L xor channel * -4658895280553007687L
    h = (h xor (h ushr 30)) * -4658895280553007687L
    h = (h xor (h ushr 27)) * -7723592293110705685L
    h = h xor (h ushr 31)
    return ((h ushr 40).toInt() / 8_388_607.5f) - 1f
}
