/*
 * Client-side effect drawing: spawn queues timed effects of six kinds, and the AFTER_PARTICLES
 * render handler drops expired ones, keeps up to 64 that are near the camera and pass the frustum
 * test, and draws them in two passes. The first pass uses INK with default blending and depth
 * writes; the second uses additive blending with saturated colours and no depth writes. Each type
 * builder composes rings, gears, brackets, lines, prisms and ribbons, and all of them end in quad,
 * which charges six vertices against a per-pass Budget. The shared camera field is set only while
 * rendering, because vertex and the facing logic in line and exhaustRibbon read it.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

import org.joml.Matrix4f

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers")
object EggmanVfxManager {
    /**
     * Type codes accepted by spawn (only 0..5) and matched in draw and life.
     */
    const val DEPLOY = 0
    const val ORBITAL_CHARGE = 1
    const val ORBITAL_FIRE = 2
    const val NULLIFY = 3
    const val OVERDRIVE = 4
    const val ROCKET = 5

    /**
     * born is taken from System.nanoTime when the record is built, so age is measured from spawn;
     * intensity is already clamped to 0.2..3.0 by spawn.
     */
    private data class Effect(val type: Int, val source: Vec3, val target: Vec3, val seed: Long, val intensity: Double, val born: Long = System.nanoTime())
    /**
     * Iteration over this list works on a snapshot, so removals in spawn or render do not disturb
     * a sequence already being walked.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Holds the camera position only during render; it is reset on every exit path, so helpers
     * called outside render would see the reset value.
     */
    private var camera = Vec3.f_82478_

    private data class Rgb(val r: Int, val g: Int, val b: Int)
    // INK is the dark pass colour; the emissive pass uses the saturated colours.
    private val INK = Rgb(5, 7, 12)
    /**
     * gear compares colour with INK by data-class equality, so any Rgb with INK's values gets the
     * thick dark stroke.
     */
    private val RED = Rgb(229, 20, 38)
    private val HOT = Rgb(255, 65, 24)
    private val HAZARD = Rgb(255, 207, 38)
    private val MACHINE = Rgb(28, 121, 228)
    private val WHITE = Rgb(255, 246, 221)
    private val PLASMA = Rgb(103, 225, 255)
    private val SMOKE = Rgb(31, 35, 45)

    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        /**
         * Rejects unknown types and non-finite input, so draw's else branch and life's .5 default
         * are not reached by spawned effects.
         */
        if (type !in 0..5 || !source.finite() || !target.finite() || !intensity.isFinite()) return
        /**
         * Caps the queue at 96 by dropping the oldest first; adding a 97th effect removes the one
         * at index 0.
         */
        while (effects.size >= 96) effects.removeAt(0)
        /**
         * Intensity is clamped: 5.0 becomes 3.0 and 0.1 becomes 0.2.
         */
        effects += Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.2, 3.0))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // Runs once per frame at this stage only, and leaves at once when nothing is queued.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // Expiry is in seconds; a ROCKET spawned 0.5 s ago is past its .46 s life and is removed.
        effects.removeIf { age(now, it) > life(it.type) }
        camera = event.camera.m_90583_()
        val visible = effects.asSequence()
            .filter { min(it.source.m_82557_(camera), it.target.m_82557_(camera)) < 192.0 * 192.0 }
            .filter { effect -> event.frustum.m_113029_(bounds(effect)) }
            .take(64).toList()
        // Resets camera on this early return as well, because the finally block below is not
        // reached.
        if (visible.isEmpty()) { camera = Vec3.f_82478_; return }
        // The colour array is copied so the finally block can restore the values as they were
        // before drawing.
        val oldShader = RenderSystem.getShaderColor().copyOf()
        event.poseStack.m_85836_()
        try {
            // The dark pass is drawn first and writes depth; the emissive pass then adds light on
            // top without writing depth.
            for (emissive in listOf(false, true)) {
                begin(emissive)
                val buffer = Tesselator.m_85913_().m_85915_()
                // A fresh budget for each pass: 42,000 vertices, or 7,000 quads; once it is spent,
                // later quads are dropped, so effects late in the list lose geometry first.
                val budget = Budget(42_000)
                visible.forEach { draw(buffer, event.poseStack.m_85850_().m_252922_(), it, age(now, it), emissive, budget) }
                // Ends the batch begun in begin; begin and this call must pair once per pass.
                Tesselator.m_85913_().m_85914_()
            }
        } finally {
            // Restores depth, cull, blend and shader colour even if drawing throws, so later
            // rendering does not inherit the additive state.
            RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend()
            RenderSystem.setShaderColor(oldShader[0], oldShader[1], oldShader[2], oldShader[3])
            event.poseStack.m_85849_()
            camera = Vec3.f_82478_
        }
    }

    /**
     * take is all or nothing: with used at 41,998, asking for 6 returns false and used stays
     * 41,998.
     */
    private class Budget(private val limit: Int) { var used = 0; fun take(n: Int): Boolean = if (used + n <= limit) { used += n; true } else false }
    /**
     * Sets shader, blend and depth state for one pass, then starts the shared buffer in TRIANGLES
     * mode; vertex must write exactly the elements this format expects.
     */
    private fun begin(emissive: Boolean) {
        RenderSystem.setShader { GameRenderer.m_172811_() }
        RenderSystem.enableBlend()
        if (emissive) { RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); RenderSystem.depthMask(false) }
        else { RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(true) }
        RenderSystem.enableDepthTest(); RenderSystem.disableCull()
        Tesselator.m_85913_().m_85915_().m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
    }

    /**
     * Dispatches one effect to its builder; the glow flag picks thin saturated strokes or thicker
     * INK or SMOKE strokes.
     */
    private fun draw(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) = when (effect.type) {
        DEPLOY -> deploy(buffer, matrix, effect, age, glow, budget)
        ORBITAL_CHARGE -> charge(buffer, matrix, effect, age, glow, budget)
        ORBITAL_FIRE -> fire(buffer, matrix, effect, age, glow, budget)
        NULLIFY -> nullify(buffer, matrix, effect, age, glow, budget)
        OVERDRIVE -> overdrive(buffer, matrix, effect, age, glow, budget)
        ROCKET -> rocket(buffer, matrix, effect, age, glow, budget)
        else -> Unit
    }

    private fun deploy(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        // Life is 1.25, which is at most 1.4, so envelope raises the .04 fade-in to .055 s; the
        // fade-out covers the last .38 s.
        val fade = envelope(age, .04, life(DEPLOY), .38)
        repeat(5) { index ->
            val angle = index * PI * 2 / 5 + age * .35
            val base = effect.source.m_82520_(cos(angle) * 3.0, .035, sin(angle) * 3.0)
            // Pods emerge in turn: pod 4 starts at age .028 s and is fully grown at about .308 s.
            val emerge = smooth((age / .28 - index * .025).coerceIn(0.0, 1.0))
            ring(buffer,matrix,base,Vec3(0.0,1.0,0.0),.72*emerge,if(glow).025 else .11,28,if(glow)HAZARD else INK,fade,budget)
            gear(buffer,matrix,base,.98*emerge,12,age*(if(index%2==0)1.4 else -1.4),if(glow)RED else INK,fade,budget)
            // coerceAtLeast binds to the parenthesised factor, so height is 2.4*max(1-age/1.25,
            // .12): .48 at age 1.0 and never below .288.
            val column = base.m_82520_(0.0,.05,0.0); val travel=base.m_82520_(0.0,2.4*(1-(age/life(DEPLOY))).coerceAtLeast(.12),0.0)
            line(buffer,matrix,column,travel,if(glow).026 else .085,if(glow)MACHINE else INK,fade*.8,budget)
            line(buffer,matrix,effect.source.m_82520_(0.0,.24,0.0),base.m_82520_(0.0,.24,0.0),if(glow).018 else .065,if(glow)if(index%2==0)MACHINE else RED else INK,fade*.7,budget)
        }
        // Three stacked rings with radii .62, 1.0 and 1.38, growing over the first .22 s.
        repeat(3) { index ->
            val pos=effect.source.m_82520_(0.0,.08+index*.035,0.0); val axis=Vec3(0.0,1.0,0.0)
            val radius=(.62+index*.38)*smooth((age/.22).coerceIn(0.0,1.0))
            ring(buffer,matrix,pos,axis,radius,if(glow).022 else .08,40,if(glow)listOf(WHITE,RED,HAZARD)[index] else INK,fade,budget)
        }
    }

    private fun charge(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        // Life 2.18 is over 1.4, so fade-in becomes .14 s; progress reaches 1 at 2 s, leaving .18
        // s at full contraction.
        val fade=envelope(age,.05,life(ORBITAL_CHARGE),.28); val progress=(age/2.0).coerceIn(0.0,1.0); val source=effect.source.m_82520_(0.0,.04,0.0)
        repeat(5) { index ->
            val radius=(5.8-progress*4.1)*(1-index*.105)
            ring(buffer,matrix,source.m_82520_(0.0,index*.035,0.0),Vec3(0.0,1.0,0.0),radius,if(glow).028 else .105,72,if(glow)if(index%2==0)RED else HAZARD else INK,fade*(.95-index*.1),budget)
        }
        gear(buffer,matrix,source,3.25-progress*.65,24,age*1.9,if(glow)HAZARD else INK,fade,budget)
        brackets(buffer,matrix,source,4.55-progress*1.5,age*.55,if(glow)RED else INK,fade,budget)
        // The link line's alpha grows from 35% to 100% of fade as progress runs from 0 to 1.
        line(buffer,matrix,effect.source,effect.target,if(glow).035 else .11,if(glow)RED else INK,fade*(.35+progress*.65),budget)
        repeat(6) { index ->
            val t=.14+index*.14; val deck=effect.source.m_165921_(effect.target,t)
            // Decks 0 and 3 get MACHINE, the other even decks RED, and the odd ones HAZARD.
            ring(buffer,matrix,deck,Vec3(0.0,1.0,0.0),(1.5-index*.12)*(1.15-progress*.28),if(glow).022 else .075,32,if(glow)if(index%3==0)MACHINE else if(index%2==0)RED else HAZARD else INK,fade*(.82-index*.07),budget)
        }
    }

    private fun fire(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        // Life 1.45 gives a .14 s fade-in; pulse swings radii by 7% at 24 rad/s.
        val fade=envelope(age,.015,life(ORBITAL_FIRE),.46); val pulse=1.0+sin(age*24.0)*.07; val raw=effect.target.m_82546_(effect.source); val axis=raw.direction()
        repeat(4) { index ->
            val radius=(1.95-index*.43)*pulse; val rgb=if(glow)listOf(RED,HAZARD,WHITE,MACHINE)[index]else INK
            beamPrism(buffer,matrix,effect.source,effect.target,radius,10+index*2,age*(.45+index*.2),rgb,fade*(.42+index*.13),budget)
        }
        repeat(7) { index ->
            val t=(age*1.65+index/7.0)%1.0; val center=effect.source.m_165921_(effect.target,t)
            // Radius falls from 2.75 at t=0 to .35 as t nears 1, and alpha drops to 45% of fade.
            ring(buffer,matrix,center,axis,2.4*(1-t).pow(.35)+.35,if(glow).035 else .13,36,if(glow)if(index%2==0)HAZARD else HOT else INK,fade*(1-t*.55),budget)
        }
        // The ground gear grows from 4.7 by 4.5 per second of age and spins backward.
        gear(buffer,matrix,effect.source.m_82520_(0.0,.04,0.0),4.7+age*4.5,24,-age*2.4,if(glow)RED else INK,fade,budget)
        val (u,v)=basis(axis)
        repeat(3) { rail ->
            var previous=effect.source
            repeat(28) { index ->
                val t=(index+1)/28.0; val angle=rail*PI*2/3+t*PI*8+age*3.2; val radius=1.6*(1-t*.52)
                val point=effect.source.m_165921_(effect.target,t).m_82549_(u.m_82490_(cos(angle)*radius)).m_82549_(v.m_82490_(sin(angle)*radius))
                line(buffer,matrix,previous,point,if(glow).018 else .055,if(glow)if(rail==0)PLASMA else HAZARD else INK,fade*.72,budget); previous=point
            }
        }
        repeat(16) { index ->
            val angle=index*PI/8+age*.7; val direction=Vec3(cos(angle),.12+sin(angle*3)*.15,sin(angle)).m_82541_()
            val from=effect.source.m_82549_(direction.m_82490_(2.1+age*2.2)); val to=from.m_82549_(direction.m_82490_(.55+(index%3)*.24))
            line(buffer,matrix,from,to,if(glow).025 else .075,if(glow)if(index%2==0)HOT else HAZARD else SMOKE,fade*.82,budget)
        }
    }

    private fun nullify(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        // Life 1.75 gives a .14 s fade-in; bloom eases from 0 to 1 over .48 s, and ring skips
        // radii of .001 or less, so nothing is drawn at age 0.
        val fade=envelope(age,.04,life(NULLIFY),.45); val bloom=smooth((age/.48).coerceIn(0.0,1.0)); val center=effect.source.m_82520_(0.0,.05,0.0)
        repeat(4) { index ->
            ring(buffer,matrix,center.m_82520_(0.0,index*.02,0.0),Vec3(0.0,1.0,0.0),(2.2+index*2.55)*bloom,if(glow).03 else .13,56,if(glow)if(index%2==0)MACHINE else RED else INK,fade*(1-index*.13),budget)
        }
        gear(buffer,matrix,center,9.5*bloom,32,-age*.72,if(glow)HAZARD else INK,fade*.88,budget)
        brackets(buffer,matrix,center,5.8*bloom,age*.3,if(glow)WHITE else INK,fade*.72,budget)
        repeat(16) { index ->
            val angle=index*PI/8+age*.18; val radius=7.7*bloom
            val base=center.m_82520_(cos(angle)*radius,0.0,sin(angle)*radius); val height=.34*(index%4)+1.0
            // Hides every fifth post, and the hidden set shifts eight times per second.
            val broken=(index+(age*8).toInt())%5==0
            if(!broken)line(buffer,matrix,base,base.m_82520_(0.0,height,0.0),if(glow).02 else .065,if(glow)if(index%2==0)MACHINE else RED else INK,fade*.68,budget)
        }
    }

    private fun overdrive(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        // Life 1.55 gives a .14 s fade-in.
        val fade=envelope(age,.03,life(OVERDRIVE),.42); val center=effect.source
        repeat(5) { index ->
            val y=.08+index*.62+((age*(1.25+index*.12))%1.0)*.42
            ring(buffer,matrix,center.m_82520_(0.0,y,0.0),Vec3(0.0,1.0,0.0),1.38-index*.08,if(glow).028 else .105,32,if(glow)if(index%3==0)HAZARD else RED else INK,fade*(1-index*.08),budget)
        }
        repeat(8) { index ->
            val angle=index*PI/4+age*2.8; val radius=1.05+sin(age*5+index)*.12
            val point=center.m_82520_(cos(angle)*radius,.18+index%4*.72,sin(angle)*radius)
            line(buffer,matrix,point,point.m_82520_(0.0,.48,0.0),if(glow).035 else .1,if(glow)MACHINE else INK,fade,budget)
        }
        repeat(3) { rail ->
            var previous=center.m_82520_(0.0,.08,0.0)
            repeat(20) { index ->
                val t=(index+1)/20.0; val angle=rail*PI*2/3+t*PI*5+age*(3.0+rail*.3)
                // Each rail climbs 3.25 in 2.5 turns while its radius narrows from 1.05 to .85.
                val point=center.m_82520_(cos(angle)*(1.05-t*.2),.08+t*3.25,sin(angle)*(1.05-t*.2))
                line(buffer,matrix,previous,point,if(glow).022 else .07,if(glow)if(rail==1)HAZARD else RED else INK,fade*.72,budget); previous=point
            }
        }
    }

    private fun rocket(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        // Life .46 gives a .055 s fade-in and a .16 s fade-out.
        val fade=envelope(age,.015,life(ROCKET),.16)
        var forward=effect.target.m_82546_(effect.source)
        // The vertical part is dropped; if the remaining horizontal part is almost zero, (0,0,1)
        // is used so right stays defined.
        forward=Vec3(forward.f_82479_,0.0,forward.f_82481_); forward=if(forward.m_82556_()<1e-6)Vec3(0.0,0.0,1.0)else forward.m_82541_()
        val right=forward.m_82537_(Vec3(0.0,1.0,0.0)).m_82541_()
        repeat(2) { wing ->
            val source=effect.source.m_82549_(right.m_82490_(if(wing==0)-.22 else .22))
            // Sways each exhaust's length by up to .1, with the two nozzles out of phase.
            val wander=.1*sin(age*57+wing*2.7)
            // Plume drop is (1.78+wander)*intensity: 1.78 at intensity 1 with no sway, 5.34 at
            // 3.0.
            val end=source.m_82549_(forward.m_82490_(-.52)).m_82520_(0.0,-(1.78+wander)*effect.intensity,0.0)
            val axis=end.m_82546_(source).direction(); val side=axis.m_82537_(right).direction(); val up=side.m_82537_(axis).direction()
            repeat(4) { ribbonIndex ->
                val points=ArrayList<Vec3>(); repeat(8) { index ->
                    val t=index/7.0
                    val angle=ribbonIndex*PI/2+t*PI*2.4+age*18.0
                    // sin(t*PI) makes the swirl radius zero at both ends, so each ribbon starts
                    // and ends on the axis.
                    val radius=sin(t*PI)*(.13+0.10*t)
                    points+=source.m_165921_(end,t).m_82549_(up.m_82490_(cos(angle)*radius)).m_82549_(side.m_82490_(sin(angle)*radius))
                }
                // Glow ribbons get thinner with each index; smoke ribbons all share .045.
                val width=if(glow).085*(1-ribbonIndex*.08)else .045
                val rgb=if(glow)listOf(WHITE,PLASMA,HAZARD,HOT)[ribbonIndex] else SMOKE
                exhaustRibbon(buffer,matrix,points,width,rgb,fade*if(glow).86 else .34,budget)
            }
            if(glow)line(buffer,matrix,source,end,.032,WHITE,fade,budget)
            repeat(4) { index ->
                val t=(age*4.2+index*.24)%1.0; val point=source.m_165921_(end,t)
                val color=if(glow)if(index%2==0)PLASMA else HAZARD else SMOKE
                // Puffs travel down the plume 4.2 times per second, widening from .10 to .32 as
                // they fade.
                ring(buffer,matrix,point,axis,.10+t*.22,.018,20,color,fade*(1-t)*if(glow)1.0 else .30,budget)
            }
        }
    }

    /**
     * Draws a strip through the points that faces the camera and narrows toward the end; fewer
     * than two points draw nothing.
     */
    private fun exhaustRibbon(buffer: BufferBuilder, matrix: Matrix4f, points: List<Vec3>, width: Double, color: Rgb, alpha: Double, budget: Budget) {
        if(points.size<2)return
        for(index in 0 until points.lastIndex) {
            val a=points[index]; val b=points[index+1]
            val tangent=b.m_82546_(a).direction(); var offset=tangent.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(.5)).direction())
            if(offset.m_82556_()<1e-8)offset=tangent.m_82537_(Vec3(0.0,1.0,0.0)); offset=offset.direction()
            // With 8 points the first segment goes from full width to 6/7; the last would end at
            // zero, so its end is kept at .03.
            val ta=(1.0-index.toDouble()/points.lastIndex).coerceAtLeast(.08); val tb=(1.0-(index+1).toDouble()/points.lastIndex).coerceAtLeast(.03)
            quad(buffer,matrix,a.m_82546_(offset.m_82490_(width*ta)),a.m_82549_(offset.m_82490_(width*ta)),b.m_82549_(offset.m_82490_(width*tb)),b.m_82546_(offset.m_82490_(width*tb)),color,alpha,budget)
        }
    }
    /**
     * Each tooth is one short slanted stroke from .82r to 1.03r, spaced evenly and rotated by
     * spin.
     */
    private fun gear(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, r: Double, teeth: Int, spin: Double, color: Rgb, alpha: Double, budget: Budget) {
        repeat(teeth) { index ->
            val angle=spin+index*PI*2/teeth; val side=Vec3(cos(angle),0.0,sin(angle)); val tangent=Vec3(-sin(angle),0.0,cos(angle))
            line(buffer,matrix,c.m_82549_(side.m_82490_(r*.82)).m_82546_(tangent.m_82490_(r*.065)),c.m_82549_(side.m_82490_(r*1.03)).m_82549_(tangent.m_82490_(r*.065)),if(color==INK).075 else .025,color,alpha,budget)
        }
    }
    /**
     * Four corner marks 90 degrees apart at radius r, each a .72-long bar with two .46 arms.
     */
    private fun brackets(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, r: Double, spin: Double, color: Rgb, alpha: Double, budget: Budget) {
        repeat(4) { index ->
            val angle=spin+index*PI/2; val side=Vec3(cos(angle),0.0,sin(angle)); val tangent=Vec3(-sin(angle),0.0,cos(angle))
            val center=c.m_82549_(side.m_82490_(r)); val len=.72
            line(buffer,matrix,center.m_82546_(tangent.m_82490_(len)),center.m_82549_(tangent.m_82490_(len)),.055,color,alpha,budget)
            line(buffer,matrix,center.m_82546_(tangent.m_82490_(len)),center.m_82546_(tangent.m_82490_(len)).m_82546_(side.m_82490_(.46)),.055,color,alpha,budget)
            line(buffer,matrix,center.m_82549_(tangent.m_82490_(len)),center.m_82549_(tangent.m_82490_(len)).m_82546_(side.m_82490_(.46)),.055,color,alpha,budget)
        }
    }
    /**
     * A tube of sides flat faces from a to b that narrows to 72% of r at b.
     */
    private fun beamPrism(buffer: BufferBuilder, matrix: Matrix4f, a: Vec3, b: Vec3, r: Double, sides: Int, spin: Double, color: Rgb, alpha: Double, budget: Budget) {
        val axis=b.m_82546_(a).direction(); val (u,v)=basis(axis)
        repeat(sides) { index ->
            val angle0=spin+index*PI*2/sides; val angle1=spin+(index+1)*PI*2/sides
            val dir0=u.m_82490_(cos(angle0)).m_82549_(v.m_82490_(sin(angle0))); val dir1=u.m_82490_(cos(angle1)).m_82549_(v.m_82490_(sin(angle1)))
            quad(buffer,matrix,a.m_82549_(dir0.m_82490_(r)),a.m_82549_(dir1.m_82490_(r)),b.m_82549_(dir1.m_82490_(r*.72)),b.m_82549_(dir0.m_82490_(r*.72)),color,alpha,budget)
        }
    }
    /**
     * A flat band between radii r-w and r+w, built from n quads around the axis.
     */
    private fun ring(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, axis: Vec3, r: Double, w: Double, n: Int, color: Rgb, alpha: Double, budget: Budget) {
        if(r<=.001)return; val (u,v)=basis(axis)
        repeat(n) { index ->
            val a0=index*PI*2/n; val a1=(index+1)*PI*2/n
            val p0=c.m_82549_(u.m_82490_(cos(a0)).m_82549_(v.m_82490_(sin(a0))).m_82490_(r-w)); val p1=c.m_82549_(u.m_82490_(cos(a0)).m_82549_(v.m_82490_(sin(a0))).m_82490_(r+w))
            val p2=c.m_82549_(u.m_82490_(cos(a1)).m_82549_(v.m_82490_(sin(a1))).m_82490_(r+w)); val p3=c.m_82549_(u.m_82490_(cos(a1)).m_82549_(v.m_82490_(sin(a1))).m_82490_(r-w))
            quad(buffer,matrix,p0,p1,p2,p3,color,alpha,budget)
        }
    }
    /**
     * A flat strip of half-width w turned toward the camera; near-coincident endpoints draw
     * nothing, and a fallback side is used when the strip points at the camera.
     */
    private fun line(buffer: BufferBuilder, matrix: Matrix4f, a: Vec3, b: Vec3, w: Double, color: Rgb, alpha: Double, budget: Budget) {
        if(a.m_82557_(b)<1e-9)return; val axis=b.m_82546_(a).direction(); var side=axis.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(.5)).direction())
        if(side.m_82556_()<1e-8)side=axis.m_82537_(Vec3(0.0,1.0,0.0)); side=side.direction().m_82490_(w)
        quad(buffer,matrix,a.m_82546_(side),a.m_82549_(side),b.m_82549_(side),b.m_82546_(side),color,alpha,budget)
    }
    /**
     * The alpha check comes before budget.take, so nearly invisible quads do not use up budget;
     * each quad is two triangles sharing p0 and p2.
     */
    private fun quad(buffer: BufferBuilder, matrix: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, color: Rgb, alpha: Double, budget: Budget) {
        if(alpha<=.002||!budget.take(6))return
        vertex(buffer,matrix,p0,color,alpha); vertex(buffer,matrix,p1,color,alpha); vertex(buffer,matrix,p2,color,alpha)
        vertex(buffer,matrix,p0,color,alpha); vertex(buffer,matrix,p2,color,alpha); vertex(buffer,matrix,p3,color,alpha)
    }
    /**
     * Subtracts the camera's components before converting to float, so coordinates stay small;
     * alpha .5 gives colour alpha 127.
     */
    private fun vertex(buffer: BufferBuilder, matrix: Matrix4f, p: Vec3, c: Rgb, a: Double) =
        buffer.m_252986_(matrix,(p.f_82479_-camera.f_82479_).toFloat(),(p.f_82480_-camera.f_82480_).toFloat(),(p.f_82481_-camera.f_82481_).toFloat()).m_6122_(c.r,c.g,c.b,(a.coerceIn(0.0,1.0)*255).toInt()).m_5752_()

    /**
     * When the product with (0,1,0) is near zero, (1,0,0) is used instead, so u never ends up zero
     * for a vertical axis.
     */
    private fun basis(axis: Vec3): Pair<Vec3, Vec3> { val a=axis.direction(); var u=a.m_82537_(Vec3(0.0,1.0,0.0)); if(u.m_82556_()<1e-7)u=a.m_82537_(Vec3(1.0,0.0,0.0)); u=u.m_82541_(); val v=a.m_82537_(u).direction(); return u to v }
    /**
     * Bounds are padded by 12 blocks for orbital fire or 11 otherwise, so geometry outside the
     * endpoints is still frustum-tested.
     */
    private fun bounds(effect: Effect): AABB = AABB(min(effect.source.f_82479_,effect.target.f_82479_),min(effect.source.f_82480_,effect.target.f_82480_),min(effect.source.f_82481_,effect.target.f_82481_),max(effect.source.f_82479_,effect.target.f_82479_),max(effect.source.f_82480_,effect.target.f_82480_),max(effect.source.f_82481_,effect.target.f_82481_)).m_82400_(if(effect.type==ORBITAL_FIRE)12.0 else 11.0)
    /**
     * Seconds since spawn, never negative.
     */
    private fun age(now: Long, effect: Effect) = (now-effect.born).coerceAtLeast(0L)/1e9
    /**
     * Life in seconds per type; each builder's envelope reads the same value, so changing one also
     * moves that fade-out.
     */
    private fun life(type: Int) = when(type){DEPLOY->1.25;ORBITAL_CHARGE->2.18;ORBITAL_FIRE->1.45;NULLIFY->1.75;OVERDRIVE->1.55;ROCKET->.46;else->.5}
    /**
     * The fade-in is at least .14 s for lives over 1.4 and .055 s otherwise; fire at age .07 gets
     * smooth(.5) = .5 in front of the fade-out factor.
     */
    private fun envelope(age: Double, fadeIn: Double, life: Double, fadeOut: Double) = smooth((age/max(fadeIn, if(life>1.4).14 else .055)).coerceIn(0.0,1.0))*smooth(((life-age)/fadeOut).coerceIn(0.0,1.0))
    /**
     * Smoothstep: .5 maps to .5 and .25 to .15625.
     */
    private fun smooth(v: Double) = v.coerceIn(0.0,1.0).let { it*it*(3-2*it) }
    /**
     * Near-zero vectors become (0,1,0), so later products and divisions never work on a zero
     * vector.
     */
    private fun Vec3.direction() = if(m_82556_()<1e-12) Vec3(0.0,1.0,0.0) else m_82541_()
    /**
     * Used by spawn to turn away points with NaN or infinite coordinates.
     */
    private fun Vec3.finite() = f_82479_.isFinite() && f_82480_.isFinite() && f_82481_.isFinite()
}
