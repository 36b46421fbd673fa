/*
 * Registers everything the mod needs on the client mod bus: key mappings, entity and block entity
 * renderers, model layers, particle providers, shaders, setup-time item properties and block
 * render layers, and five HUD overlays drawn above the hotbar. Each overlay reads the local
 * player's data through getNexusData on every frame and draws only while its own field or flag
 * says so. The largest overlay, nexus_hud, builds a right-side ability panel whose bar, colors,
 * icons, readiness borders and cooldown wipes all branch on the string from
 * ModItems.getActiveCharacter. Across frames that overlay keeps two pieces of object state, the
 * hudParticles list and lastFrameTime, and no other code here reads or writes them. SoulParticle
 * is the one particle class defined here, and the SOUL provider creates it.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.MobAbilityRegistry
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModEntities
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModParticles
import com.nexus.nexuspowers.registry.TheMaskCharacter
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.particle.SpriteSet
import net.minecraft.client.particle.TextureSheetParticle
import net.minecraft.client.renderer.ItemBlockRenderTypes
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.ShaderInstance
import net.minecraft.client.renderer.item.ItemProperties
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.monster.Creeper
import net.minecraft.world.entity.monster.EnderMan
import net.minecraft.world.entity.monster.Ghast
import net.minecraft.world.entity.monster.Phantom
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.EntityRenderersEvent
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent
import net.minecraftforge.client.event.RegisterKeyMappingsEvent
import net.minecraftforge.client.event.RegisterParticleProvidersEvent
import net.minecraftforge.client.event.RegisterShadersEvent
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent
import org.joml.Vector3f
import top.theillusivec4.curios.api.client.CuriosRendererRegistry

/**
 * Subscribes on the MOD bus with value Dist.CLIENT, so the handlers below are registered only on
 * the client distribution.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
object ClientModBusEvents {

    /**
     * Registers the twelve key mappings held on ClientSetup. A mapping left out of this list is
     * not registered with the game, so it would not appear among the controls.
     */
    @SubscribeEvent
    fun registerKeys(event: RegisterKeyMappingsEvent) {
        event.register(ClientSetup.KEY_ABILITY_1)
        event.register(ClientSetup.KEY_ABILITY_2)
        event.register(ClientSetup.KEY_ABILITY_3)
        event.register(ClientSetup.KEY_ABILITY_4)
        event.register(ClientSetup.KEY_ABILITY_5)
        event.register(ClientSetup.KEY_ABILITY_6)
        event.register(ClientSetup.KEY_BROADCAST)
        event.register(ClientSetup.KEY_TELEPORT)
        event.register(ClientSetup.KEY_PUSH_TO_TALK)
        event.register(ClientSetup.KEY_SUMMON_WEAPON)
        event.register(ClientSetup.KEY_SUMMON_SHOKWAV)
        event.register(ClientSetup.KEY_DEMON_FORM)
    }

    /**
     * Binds renderer factories to entity and block entity types. The game calls each lambda later
     * with a renderer context, not during this call. The .get() calls need the mod's entity and
     * block entity types to be registered already when this event fires.
     */
    @SubscribeEvent
    fun registerRenderers(event: EntityRenderersEvent.RegisterRenderers) {
        event.registerEntityRenderer(ModEntities.SHADOW_MINION.get()) { ctx -> ShadowMinionRenderer(ctx) }
        // Two EntityType fields, f_20463_ and f_20548_, are bound to this mod's
        // GasterBlasterRenderer and ModArrowRenderer, so every entity of those two types draws
        // through these renderers.
        event.registerEntityRenderer(EntityType.f_20463_) { ctx -> GasterBlasterRenderer(ctx) }
        event.registerEntityRenderer(EntityType.f_20548_) { ctx -> ModArrowRenderer(ctx) }
        
        // Block Entity Renderers
        event.registerBlockEntityRenderer(ModBlocks.MIGHT_OF_LILITH_ENTITY.get()) { ctx -> MightOfLilithBlockEntityRenderer(ctx) }
        event.registerBlockEntityRenderer(ModBlocks.VOX_TEK_TV_ENTITY.get()) { ctx -> VoxTekTvBlockEntityRenderer(ctx) }
    }

    /**
     * Supplies model geometry under two layer keys. The lambdas are stored, not run here, and
     * ShadowMinionRenderer.LAYER must be the same key its renderer asks for, or that lookup finds
     * no geometry.
     */
    @SubscribeEvent
    fun registerLayerDefinitions(event: EntityRenderersEvent.RegisterLayerDefinitions) {
        event.registerLayerDefinition(ClientSetup.SPEED_SHOES_LAYER) { SpeedShoesModel.createBodyLayer() }
        event.registerLayerDefinition(ShadowMinionRenderer.LAYER) { ShadowMinionModel.createLayer() }
    }

    /**
     * Gives each of the three particle types a provider built from its sprite set. Only the SOUL
     * provider passes the sprite set on to its particle. The arc and tentacle providers ignore
     * both sprites and the type argument and build their particle from position and velocity
     * alone.
     */
    @SubscribeEvent
    fun registerParticleProviders(event: RegisterParticleProvidersEvent) {
        // registerSpriteSet makes the game supply a sprite set for this type. SoulParticle keeps
        // that set and reselects from it on every tick.
        event.registerSpriteSet(ModParticles.SOUL.get()) { sprites ->
            ParticleProvider<SimpleParticleType> { type, level, x, y, z, dx, dy, dz ->
                SoulParticle(level, x, y, z, dx, dy, dz, sprites)
            }
        }
        event.registerSpriteSet(ModParticles.ALASTOR_ARC.get()) { sprites ->
            ParticleProvider<SimpleParticleType> { type, level, x, y, z, dx, dy, dz ->
                AlastorArcParticle(level, x, y, z, dx, dy, dz)
            }
        }
        event.registerSpriteSet(ModParticles.ALASTOR_TENTACLE.get()) { sprites ->
            ParticleProvider<SimpleParticleType> { type, level, x, y, z, dx, dy, dz ->
                AlastorTentacleParticle(level, x, y, z, dx, dy, dz)
            }
        }
    }

    /**
     * Loads two shader programs from the nexuspowers namespace. Each callback hands the loaded
     * instance to a setter on ModRenderTypes, so render types that use these shaders pick up
     * whatever instance the most recent load produced.
     */
    @SubscribeEvent
    fun registerShaders(event: RegisterShadersEvent) {
        // The dissolve and smoke shaders are declared with different vertex formats, f_85812_ and
        // f_85815_. Any render type that feeds them must send vertices in the format named here.
        event.registerShader(
            ShaderInstance(event.resourceProvider, ResourceLocation("nexuspowers", "alastor_dissolve"), DefaultVertexFormat.f_85812_),
            { instance -> ModRenderTypes.setAlastorDissolveShader(instance) }
        )
        // The smoke shader follows the same pattern as the dissolve shader: its instance reaches
        // ModRenderTypes only through the setter in this callback.
        event.registerShader(
            ShaderInstance(event.resourceProvider, ResourceLocation("nexuspowers", "alastor_smoke"), DefaultVertexFormat.f_85815_),
            { instance -> ModRenderTypes.setAlastorSmokeShader(instance) }
        )
    }

    /**
     * Client setup. Inside the queued block it runs DealChainVfxRenderer.install(), adds an
     * "offhand" item property for EGGMAN_GLOVES, registers a Curios renderer for
     * WARP_TOPAZ_GAUNTLET, and sets block render layers. The item property returns 1.0 only when
     * the entity is non-null, the stack from m_21206_() is non-empty and holds the same item as
     * the rendered stack, and the item from m_21205_() differs. In every other case it returns
     * 0.0, including for a null entity.
     */
    @SubscribeEvent
    fun onClientSetup(event: FMLClientSetupEvent) {
        // FMLClientSetupEvent can run mod handlers in parallel, so these registrations go through
        // enqueueWork. That runs them on the main thread later, one after another, in the order
        // written.
        event.enqueueWork {
            DealChainVfxRenderer.install()
            
            // Register untuk visual item ketika sedang dipegang tangan kiri (off-hand)
            ItemProperties.register(
                ModItems.EGGMAN_GLOVES.get(),
                ResourceLocation("nexuspowers", "offhand")
            ) { stack, level, entity, seed ->
                if (entity != null && !entity.m_21206_().m_41619_() && entity.m_21206_().m_41720_() == stack.m_41720_() && (entity.m_21205_().m_41720_() != stack.m_41720_())) 1.0f else 0.0f
            }

            // Register Starline Gauntlet Curios renderer
            CuriosRendererRegistry.register(ModItems.WARP_TOPAZ_GAUNTLET.get()) { StarlineCurioRenderer() }

            // Sets the chunk render layer for each block: MIGHT_OF_LILITH gets
            // RenderType.m_110463_() and VOX_TEK_TV gets RenderType.m_110466_(). A block with no
            // entry here keeps its default layer.
            ItemBlockRenderTypes.setRenderLayer(
                ModBlocks.MIGHT_OF_LILITH.get(),
                RenderType.m_110463_()
            )
            ItemBlockRenderTypes.setRenderLayer(
                ModBlocks.VOX_TEK_TV.get(),
                RenderType.m_110466_()
            )
        }
    }

    /**
     * Registers five overlays, all anchored above the hotbar overlay by its id. Each callback
     * fetches the client instance and returns at once when mc.f_91074_ is null, so none of the
     * drawing below runs without a local player.
     */
    @SubscribeEvent
    fun registerOverlays(event: RegisterGuiOverlaysEvent) {
        event.registerAbove(
            VanillaGuiOverlay.HOTBAR.id(),
            "nexus_glitch"
        ) { gui, guiGraphics, partialTick, width, height ->
            val mc = Minecraft.m_91087_()
            // return@registerAbove ends only this lambda. It skips the draw for this frame and
            // leaves the other overlays alone.
            val player = mc.f_91074_ ?: return@registerAbove
            val data = player.getNexusData()
            
            // The glitch draws only while screenGlitchTicks is positive, and the remaining tick
            // count is passed in too. The time argument adds partialTick to f_19797_, so the
            // animation can move between game ticks rather than stepping once per tick.
            if (data.screenGlitchTicks > 0) {
                drawRadioInterferenceOverlay(guiGraphics, width, height, player.f_19797_ + partialTick, data.screenGlitchTicks)
            }
        }

        event.registerAbove(
            VanillaGuiOverlay.HOTBAR.id(),
            "network_monopoly"
        ) { gui, guiGraphics, partialTick, width, height ->
            val mc = Minecraft.m_91087_()
            val player = mc.f_91074_ ?: return@registerAbove
            val data = player.getNexusData()
            val activeChar = ModItems.getActiveCharacter(player)
            
            // The monopoly overlay needs voxRedirectTicks above zero and is also suppressed when
            // the active character key is "vox" itself. So the same data field shows the overlay
            // to every other character but not to that one.
            if (data.voxRedirectTicks > 0 && activeChar != "vox") {
                drawNetworkMonopolyOverlay(guiGraphics, width, height, player.f_19797_ + partialTick, data.voxRedirectTicks, mc.f_91062_)
            }
        }

        event.registerAbove(
            VanillaGuiOverlay.HOTBAR.id(),
            "vox_hypno"
        ) { gui, guiGraphics, partialTick, width, height ->
            val mc = Minecraft.m_91087_()
            val player = mc.f_91074_ ?: return@registerAbove
            val data = player.getNexusData()

            // Intensity is voxHypnoTicks / 24 clamped to 0.08..1. For example, 12 ticks give 0.5,
            // 48 ticks give 1, and a single remaining tick still gives 0.08, so the effect never
            // fades fully to zero before it stops.
            if (data.voxHypnoTicks > 0) {
                drawVoxHypnoOverlay(
                    guiGraphics,
                    width,
                    height,
                    player.f_19797_ + partialTick,
                    (data.voxHypnoTicks / 24f).coerceIn(0.08f, 1f)
                )
            }
        }

        event.registerAbove(
            VanillaGuiOverlay.HOTBAR.id(),
            "lilith_containment"
        ) { gui, guiGraphics, partialTick, width, height ->
            val mc = Minecraft.m_91087_()
            val player = mc.f_91074_ ?: return@registerAbove
            val data = player.getNexusData()

            // isCaptured is a plain flag, so the containment overlay draws at full strength every
            // frame it is true. Nothing here fades it in or out; any fading would have to come
            // from drawLilithContainmentOverlay itself.
            if (data.isCaptured) {
                drawLilithContainmentOverlay(guiGraphics, width, height, player.f_19797_ + partialTick)
            }
        }

        // Draws the ability panel in a fixed painter's order: screen-edge glow, bloom, border,
        // backgrounds, skin, title, bar, particles, power core, rail, buttons, sixth slot,
        // percentage text, sweep and warning. Each later call paints over the earlier ones, so
        // changing the order changes what stays visible.
        event.registerAbove(
            VanillaGuiOverlay.HOTBAR.id(),
            "nexus_hud"
        ) { gui, guiGraphics, partialTick, width, height ->
            val mc = Minecraft.m_91087_()
            val player = mc.f_91074_ ?: return@registerAbove
            val activeChar = ModItems.getActiveCharacter(player)

            // "none" skips the whole panel, including the particle simulation and the
            // lastFrameTime update below. So after any stretch without an active character, the
            // next frame's dt is clamped to its maximum of 3.
            if (activeChar == "none") return@registerAbove

            val data = player.getNexusData()
            // The font held in mc.f_91062_ is used for every text measurement and draw below, so
            // widths and the text drawn always come from the same font.
            val font = mc.f_91062_

            // Ukuran HUD bar sisi kanan (CoD-style)
            val containerWidth = 52
            val containerHeight = 120
            
            // Posisi X/Y di sebelah kanan tengah layar
            val left = width - containerWidth - 5
            // The panel is 52 by 120 and sits 5 pixels from the right edge, centered vertically.
            // For example, with a 427 by 240 GUI, left = 427 - 52 - 5 = 370 and top = 120 - 60 =
            // 60, so the panel spans x 370..422 and y 60..180.
            val top = height / 2 - containerHeight / 2

            // Animasi dinamis
            val frameTime = System.currentTimeMillis() % 1000000000L / 50f
            // frameTime (above) is wall-clock milliseconds divided by 50, so it grows by 20 per
            // second whatever the frame rate. The modulo wraps it every 10^9 ms. maxCap doubles to
            // 200 in demon form, so isFull compares against 200 then. The 75 threshold for the
            // edge glow below is absolute and does not scale with maxCap.
            val maxCap = if (data.isDemonForm) 200f else 100f
            // Maps the character key to its resource field, and any key not listed falls back to
            // data.hate. The same key-to-field mapping appears again for fillRatio, the percentage
            // text and costColor, so a new character has to be added to each of those whens.
            val powerVal = when (activeChar) {
                "eggman" -> data.eggmanChaosBar
                "husker" -> data.huskerMagicBar
                "alastor" -> data.soulBar
                "vox" -> data.voxElectricBar
                "adam" -> data.adamAngelBar
                "mask" -> data.maskToonBar
                "sans" -> data.sansBar
                "sonic" -> data.sonicBar
                "lucifer" -> data.luciferKingBar
                "charlie" -> data.songBar
                "starline" -> data.starlineTechBar
                "trollhunter" -> data.amuletBar
                else -> data.hate
            }
            // isFull drives the bloom, the border, the bar border, the title shake and blink, and
            // the percentage blink. For example, powerVal 100 counts as full with maxCap 100 but
            // not in demon form, where maxCap is 200.
            val isFull = powerVal >= maxCap

            // glowBaseColor supplies the RGB used by the bloom rings and the full-state borders.
            // Those callers OR an alpha byte into the top eight bits, so for most keys this value
            // carries no alpha bits of its own.
            val glowBaseColor = when (activeChar) {
                "eggman" -> 0x55E6C1
                "husker" -> 0xFFFF6A00.toInt()
                "alastor" -> 0x2ECC71
                "vox" -> 0x00D2D3 // Tech Cyan
                "adam" -> 0xFFD700 // Gold
                "mask" -> 0x63F02A // Toxic Green
                "sans" -> 0xA8FF // Blue
                "sonic" -> 0x1B89E7 // Blue
                "lucifer" -> 0xFFD700 // Gold
                "charlie" -> 0xFFD700 // Gold
                "starline" -> 0xB44DFF
                "trollhunter" -> 0x55D9FF
                else -> 0xD63031 // Red
            }

            // 1. Pulsating backdrop edge glow when above 75%
            if (powerVal > 75f) {
                // dangerIntensity rises linearly from 0 at power 75 to 1 at power 100 and stays
                // clamped above that. For example, power 87.5 gives (12.5 / 25) = 0.5, and power
                // 150 in demon form gives 1.
                val dangerIntensity = ((powerVal - 75f) / 25f).coerceIn(0f, 1f)
                // pulse swings between 0.4 and 1.0, and its speed grows with danger, from
                // frameTime * 0.1 up to frameTime * 0.2, so the edge flickers faster the closer
                // the bar gets to full.
                val pulse = 0.7f + 0.3f * Math.sin(frameTime * (0.1 + dangerIntensity * 0.1)).toFloat()
                // The alpha tops out at 22 of 255, so the edge tint stays faint. For example,
                // intensity 0.5 at pulse peak 1.0 gives (0.5 * 1.0 * 22).toInt() = 11.
                val edgeAlpha = (dangerIntensity * pulse * 22).toInt().coerceIn(0, 255)
                
                // Each branch ORs the computed alpha into a dark per-key RGB. Only the alpha
                // changes from frame to frame; the hue is fixed per character.
                val edgeGlowColor = when (activeChar) {
                    "eggman" -> (edgeAlpha shl 24) or 0x331100
                    "husker" -> (edgeAlpha shl 24) or 0x3A1400
                    "alastor" -> (edgeAlpha shl 24) or 0x004411
                    "vox" -> (edgeAlpha shl 24) or 0x002C3E
                    "adam" -> (edgeAlpha shl 24) or 0x332B00
                    "mask" -> (edgeAlpha shl 24) or 0x092408
                    "sans" -> (edgeAlpha shl 24) or 0x001133
                    "sonic" -> (edgeAlpha shl 24) or 0x001B3A
                    "lucifer" -> (edgeAlpha shl 24) or 0x332B00
                    "charlie" -> (edgeAlpha shl 24) or 0x332B00
                    "starline" -> (edgeAlpha shl 24) or 0x19042A
                    "trollhunter" -> (edgeAlpha shl 24) or 0x061A32
                    else -> (edgeAlpha shl 24) or 0x550000
                }
                
                // Draw semi-transparent edges around the screen corner borders
                val edgeThickness = 16
                // Corner strips are 23% of the GUI width with a minimum of 42. For example, width
                // 427 gives (98.21).toInt() = 98, and width 160 gives 36, which is raised to 42.
                val straightSegmentWidth = (width * 0.23f).toInt().coerceAtLeast(42)
                
                // The four horizontal strips are 16 pixels thick and sit at each corner of the top
                // and bottom edges, leaving the middle of those edges bare.
                guiGraphics.m_280509_(0, 0, straightSegmentWidth, edgeThickness, edgeGlowColor) // Top-left horizontal
                guiGraphics.m_280509_(width - straightSegmentWidth, 0, width, edgeThickness, edgeGlowColor) // Top-right horizontal
                guiGraphics.m_280509_(0, height - edgeThickness, straightSegmentWidth, height, edgeGlowColor) // Bottom-left horizontal
                guiGraphics.m_280509_(width - straightSegmentWidth, height - edgeThickness, width, height, edgeGlowColor) // Bottom-right horizontal
                
                // Vertical bars on left and right
                guiGraphics.m_280509_(0, edgeThickness, edgeThickness, height - edgeThickness, edgeGlowColor) // Left vertical
                // The vertical strips run from edgeThickness to height - edgeThickness, so they
                // meet the corner strips without overlapping them. Overlapping would double the
                // alpha in the corners.
                guiGraphics.m_280509_(width - edgeThickness, edgeThickness, width, height - edgeThickness, edgeGlowColor) // Right vertical
            }

            // 2. Render Outer Glow Bloom (Tepi jagat/Nexus temaram)
            if (isFull) {
                // The bloom pulse swings between 0 and 1 at frameTime * 0.25, and it is drawn only
                // while isFull is true.
                val pulse = 0.5f + 0.5f * Math.sin(frameTime * 0.25).toFloat()
                
                // Draw clean thin multi-layered rings around the panel edge
                for (i in 3 downTo 1) {
                    // Three nested rectangles grow by i pixels on each side, drawn outermost
                    // first. At pulse 1, alpha is 15 for i = 3, 22 for i = 2 and 45 for i = 1.
                    // Because each rectangle covers the smaller ones' area as well, the alphas
                    // stack toward the panel, and the opaque background drawn later hides the
                    // interior.
                    val alpha = ((45 * pulse) / i).toInt().coerceIn(0, 255)
                    val bloomColor = (alpha shl 24) or glowBaseColor
                    guiGraphics.m_280509_(left - i, top - i, left + containerWidth + i, top + containerHeight + i, bloomColor)
                }
            }

            // 3. Panel Border Polish (Lebih elegan, tipis, dan berkilau)
            val isPossessing = data.possessedEntityId != -1
            // Border precedence: possession wins over full, and full wins over the normal state.
            // So a possessing player never gets the themed full outline, even with a full bar.
            val borderColor = if (isPossessing) {
                val pulse = 0.5f + 0.5f * Math.sin(frameTime * 0.25).toFloat()
                // The possession outline alpha ranges from 100 to 175 as pulse goes from 0 to 1.
                val alpha = (100 + 75 * pulse).toInt().coerceIn(0, 255)
                (alpha shl 24) or 0x8833FF // Intense glowing purple outline
            } else if (isFull) {
                val pulse = 0.5f + 0.5f * Math.sin(frameTime * 0.3).toFloat()
                // The full-state outline is brighter and faster, with alpha from 120 to 215 at
                // frameTime * 0.3.
                val alpha = (120 + 95 * pulse).toInt().coerceIn(0, 255)
                (alpha shl 24) or glowBaseColor // Intense glowing core themed outline
            } else {
                val baseCol = when (activeChar) {
                    "eggman" -> 0xF39C12
                    "husker" -> 0xFFFF6A00.toInt()
                    "alastor" -> 0x2ECC71
                    "vox" -> 0x00D2D3 // Tech Cyan - for clean look
                    "adam" -> 0xFFD700
                    "mask" -> 0x63F02A
                    "sans" -> 0xA8FF
                    "sonic" -> 0x1B89E7
                    "lucifer" -> 0xFFD700
                    "charlie" -> 0xFFD700
                    "starline" -> 0xB44DFF
                    "trollhunter" -> 0x55D9FF
                    else -> 0xD63031
                }
                // The normal border masks baseCol to its low 24 bits before adding alpha 0x35.
                // This drops any alpha byte a branch already carries, so every key gets the same
                // faint outline strength.
                0x35000000 or (baseCol and 0x00FFFFFF) // Very soft transparent outer line
            }
            guiGraphics.m_280509_(
                left - 1,
                top - 1,
                left + containerWidth + 1,
                top + containerHeight + 1,
                borderColor
            )

            // 4. Panel Background Layer 1
            val bgColor = 0xFF0D0D0D.toInt() // Pure deep dark charcoal
            // The opaque background covers the inside of the bloom and border rectangles. Only the
            // 1-pixel border ring and the bloom outside it stay visible.
            guiGraphics.m_280509_(left, top, left + containerWidth, top + containerHeight, bgColor)

            // 5. Inner Background glass & scanlines
            val innerColor = 0xEC070707.toInt() // Almost opaque panel core
            // The inner layer is inset by 1 pixel, leaving a 1-pixel ring of the darker bgColor
            // inside the border.
            guiGraphics.m_280509_(
                left + 1,
                top + 1,
                left + containerWidth - 1,
                top + containerHeight - 1,
                innerColor
            )

            // Scanlines muted
            for (cy in top + 2 until top + containerHeight - 1 step 6) {
                // Scanlines start at top + 2 and repeat every 6 rows while the row is below top +
                // 119. With height 120 that draws 20 one-pixel lines, from top + 2 to top + 116,
                // each at alpha 0x07.
                val scanColor = 0x07FFFFFF // Semi transparan halus
                guiGraphics.m_280509_(left + 1, cy, left + containerWidth - 1, cy + 1, scanColor)
            }

            // 6. Lightweight secondary material skin drawn over the dark panel.
            drawCharacterPanelSkin(guiGraphics, activeChar, left, top, containerWidth, containerHeight, frameTime)

            // 7. Top Title (CHARGE/CHAOS) - Centered horizontally
            val title = when (activeChar) {
                "eggman" -> "CHAOS"
                "husker" -> "MAGIC"
                "alastor" -> "SOUL"
                "vox" -> "VOX DEI"
                "adam" -> "ANGEL"
                "mask" -> "TOON"
                "sans" -> "SOUL"
                "sonic" -> "SPEED"
                "lucifer" -> "KING"
                "charlie" -> "SONG"
                "starline" -> "TECH"
                "trollhunter" -> "AMULET BAR"
                else -> "HATE"
            }
            // The long title of one key is drawn at 0.58 scale to fit the 52-pixel panel; every
            // other title is drawn at scale 1.
            val titleScale = if (activeChar == "trollhunter") 0.58f else 1.0f
            // titleWidth is the scaled on-screen width. For example, if m_92895_ reports 60 at
            // scale 0.58, the width is 34, and titleX = left + (52 - 34) / 2 = left + 9.
            val titleWidth = (font.m_92895_(title).toFloat() * titleScale).toInt()
            val titleX = left + (containerWidth - titleWidth) / 2
            // drawTitleX and drawTitleY are vars because the full state shifts them by the shake
            // offset before drawTitle reads them.
            var drawTitleX = titleX
            var drawTitleY = top + 4

            // The title colors carry a full 0xFF alpha. The same value is reused for the
            // percentage text at the bottom of the panel.
            val mainTitleColor = when (activeChar) {
                "eggman" -> 0xFFF39C12.toInt()
                "husker" -> 0xFFFF6A00.toInt()
                "alastor" -> 0xFF2ECC71.toInt()
                "vox" -> 0xFF00D2D3.toInt()
                "adam" -> 0xFFFFD700.toInt()
                "mask" -> 0xFF63F02A.toInt()
                "sans" -> 0xFF00A8FF.toInt()
                "sonic" -> 0xFF1B89E7.toInt()
                "lucifer" -> 0xFFFFD700.toInt()
                "charlie" -> 0xFFFFD700.toInt()
                "starline" -> 0xFFB44DFF.toInt()
                "trollhunter" -> 0xFF55D9FF.toInt()
                else -> 0xFFD63031.toInt()
            }

            // The local drawTitle wraps the text call between m_85836_ and m_85849_ on
            // m_280168_(), with m_85841_ receiving titleScale. The coordinates are divided by
            // titleScale first, so after scaling the text lands at drawTitleX and drawTitleY. For
            // example, x 100 at 0.58 is passed as 172.
            fun drawTitle(color: Int) {
                guiGraphics.m_280168_().m_85836_()
                guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1f)
                guiGraphics.m_280056_(
                    font,
                    title,
                    (drawTitleX / titleScale).toInt(),
                    (drawTitleY / titleScale).toInt(),
                    color,
                    true
                )
                guiGraphics.m_280168_().m_85849_()
            }

            // A full bar shakes and blinks the title. Otherwise possession turns it purple, and
            // the normal state uses the key's theme color.
            if (isFull) {
                // Shaking effect
                val shakeX = (Math.sin(frameTime * 1.5).toFloat() * 1.2f).toInt()
                // The sine and cosine of the same angle are scaled by 1.2 and truncated, so each
                // offset is -1, 0 or 1 and the title jitters around a small circle. The angle
                // frameTime * 1.5 turns at about 30 radians per second.
                val shakeY = (Math.cos(frameTime * 1.5).toFloat() * 1.2f).toInt()
                drawTitleX += shakeX
                drawTitleY += shakeY
                // Glow Gold blinking
                val titleColor = if ((frameTime * 0.3).toInt() % 2 == 0) 0xFFFFD700.toInt() else mainTitleColor
                // The blink index (frameTime * 0.3).toInt() goes up by 6 per second. Its parity
                // therefore flips gold and the theme color every sixth of a second.
                drawTitle(titleColor)
            } else {
                // While possessing, the title is soft purple whatever the character key is.
                if (isPossessing) {
                    drawTitle(0xFFD980FA.toInt()) // Glowing soft purple title
                } else {
                    drawTitle(mainTitleColor)
                }
            }

            // 5. Vertical Progress Bar (Lebih ramping, elegan, graduated + ember particles)
            val barLeft = left + 10
            // The bar is 12 pixels wide, starts 16 pixels below the panel top and sits 10 pixels
            // in from the left edge. That leaves room for the button column that starts at left +
            // 31.
            val barTop = top + 16
            val barWidth = 12
            // While possessing, the bar shrinks to 32 pixels, so barBottom is top + 48; otherwise
            // it is 88 pixels and barBottom is top + 104. Fill height, particle bounds and the
            // rail all derive from barHeight.
            val barHeight = if (isPossessing) 32 else 88
            val barBottom = barTop + barHeight

            // Bar border
            val barBorderColor = if (isPossessing) 0x608833FF else if (isFull) (0x80000000L or (glowBaseColor.toLong() and 0xFFFFFFL)).toInt() else {
                // The bar border follows the panel border's precedence: possession, then full,
                // then a faint per-key tint. In the full case, 0x80000000 does not fit in an Int
                // literal, so the alpha and the masked RGB are combined as Long values and then
                // converted back to Int.
                val baseCol = when (activeChar) {
                    "eggman" -> 0xF39C12
                    "husker" -> 0xFFFF6A00.toInt()
                    "alastor" -> 0x2ECC71
                    "vox" -> 0x00D2D3
                    "adam" -> 0xFFD700
                    "sans" -> 0xA8FF
                    "sonic" -> 0x1B89E7
                    "lucifer" -> 0xFFD700
                    "charlie" -> 0xFFD700
                    "trollhunter" -> 0x55D9FF
                    else -> 0xD63031
                }
                // The normal bar border uses alpha 0x30 with the RGB masked to 24 bits, so it is a
                // little fainter than the 0x35 panel border.
                0x30000000 or (baseCol and 0x00FFFFFF)
            }
            guiGraphics.m_280509_(
                barLeft - 1, barTop - 1,
                barLeft + barWidth + 1, barBottom + 1,
                barBorderColor
            )

            // Satiny bar background
            val barBacksideColor = 0xFF080808.toInt()
            // The backside is opaque. It hides anything left behind the bar, and the fill drawn
            // later covers only its lower part.
            guiGraphics.m_280509_(barLeft, barTop, barLeft + barWidth, barBottom, barBacksideColor)

            // Delta-time backed updates
            val nowMs = System.currentTimeMillis()
            // dt measures elapsed time in 60 fps frame units, clamped to 0.1..3. For example, 33
            // ms since the last frame gives about 1.98, and a 200 ms hitch gives 3. That keeps
            // particle motion and decay the same on screen at any frame rate and limits jumps
            // after stalls.
            val dt = ((nowMs - lastFrameTime) / 16.66f).coerceIn(0.1f, 3.0f)
            // lastFrameTime is shared object state, so this overlay must be its only writer. A
            // second caller would halve the measured intervals.
            lastFrameTime = nowMs

            // Fill ratio is the resource divided by 100, except for the two keys that divide by
            // the demon cap of 200. For example, 150 of 200 gives 0.75. It is not clamped here;
            // the color code clamps its own copy, rel.
            val fillRatio = when (activeChar) {
                "eggman" -> data.eggmanChaosBar / 100f
                "husker" -> data.huskerMagicBar / 100f
                "alastor" -> {
                    val pct = data.soulBar / (if (data.isDemonForm) 200f else 100f)
                    pct
                }
                "vox" -> {
                    val pct = data.voxElectricBar / (if (data.isDemonForm) 200f else 100f)
                    pct
                }
                "adam" -> data.adamAngelBar / 100f
                "mask" -> data.maskToonBar / 100f
                "sans" -> data.sansBar / 100f
                "sonic" -> data.sonicBar / 100f
                "lucifer" -> data.luciferKingBar / 100f
                "charlie" -> data.songBar / 100f
                "starline" -> data.starlineTechBar / 100f
                "trollhunter" -> data.amuletBar / 100f
                else -> data.hate / 100f
            }

            // The particles are updated through an explicit iterator, so pIter.remove() can drop
            // entries while walking the list. Sparks born in this pass go into newSparks instead
            // of hudParticles, so the list is not grown during the walk.
            val pIter = hudParticles.iterator()
            val newSparks = mutableListOf<HUDParticle>()
            while (pIter.hasNext()) {
                val p = pIter.next()
                // age advances in dt units, so a particle with maxAge 24 lasts 24 frames at 60 fps
                // and fewer frames at lower frame rates.
                p.age += dt
                if (p.age >= p.maxAge) {
                    pIter.remove()
                    continue
                }
                // Positional physics
                p.x += p.vx * dt
                // y is measured downward from the bar top, so subtracting vy * dt moves a particle
                // with positive vy upward.
                p.y -= p.vy * dt
                
                // Keep inside horizontal bars
                p.x = p.x.coerceIn(0f, barWidth.toFloat())

                // Surface height of the fill for the particle
                val fillYf = barHeight * (1f - fillRatio)

                // Non-spark particles rise toward the fill surface. fillYf is that surface
                // measured from the bar top: with barHeight 88 and fillRatio 0.25 it is 66, so a
                // particle is removed once its y is 66 or less.
                if (!p.isSpark) {
                    // float sway motion (lighter)
                    p.x += Math.sin((frameTime * 0.18f + p.age * 0.05f).toDouble()).toFloat() * 0.07f * dt
                    
                    // Surface particle check - the particle dies when it reaches the fill surface
                    if (p.y <= fillYf) {
                        // The particle has just been removed through the iterator. Later code in
                        // this branch still uses p, which stays valid as a local reference.
                        pIter.remove() // destroy the floating smoke particle
                        
                        // Emit smooth, small splash sparks for an elegant look
                        if (Math.random() < 0.35) {
                            // A particle that reaches the surface splashes with a 35% chance,
                            // giving 1 spark, or 2 when the bar is full. Each spark has a 30%
                            // chance to be black.
                            val sparkCount = if (isFull) 2 else 1
                            for (s in 0 until sparkCount) {
                                val isBlack = Math.random() < 0.3
                                // Sparks start 0.5 above the surface with vx in -0.25..0.25, vy in
                                // 0.4..1.1 and a lifetime of 12..24 frame units.
                                newSparks.add(
                                    HUDParticle(
                                        x = p.x,
                                        y = fillYf - 0.5f, // start just above surface
                                        vx = ((Math.random() - 0.5) * 0.5).toFloat(),
                                        vy = (0.4f + Math.random() * 0.7f).toFloat(), // low/noiseless bounce-back upward
                                        age = 0f,
                                        maxAge = (12 + Math.random() * 12).toFloat(), // extremely short
                                        size = 1.0f,
                                        isSpark = true,
                                        isBlack = isBlack
                                    )
                                )
                            }
                        }
                    }
                } else {
                    // Spark physics (rising mists, extremely short lived, no heavy gravity)
                    p.vy *= Math.pow(0.96, dt.toDouble()).toFloat()
                    // Remove if they reach top edge
                    if (p.y < 0) {
                        // Spark vy decays by 0.96 per frame unit (0.96^dt). At dt 1, a spark
                        // starting at 1.0 slows to about 0.66 after ten frames. Sparks that rise
                        // past the bar top (y < 0) are removed.
                        pIter.remove()
                    }
                }
            }
            // The new sparks join the list after the loop, so they are first moved on the next
            // frame.
            hudParticles.addAll(newSparks)

            // Calculate interface and draw the fill gradient
            val fillHeight = (fillRatio * barHeight).toInt()
            // For example, ratio 0.5 with barHeight 88 gives fillHeight 44 and fillTop = barBottom
            // - 44. The .toInt() truncation means ratios below 1/88 draw no fill at all.
            val fillTop = barBottom - fillHeight

            // A zero fill height skips the color work and the fill rectangle entirely.
            if (fillHeight > 0) {
                // Directly map power ratio to color channels & levels
                val rel = fillRatio.coerceIn(0f, 1f)
                
                // Each branch interpolates its channels linearly in rel and packs them as alpha,
                // red, green, blue. Opacity grows from about 120–145 at empty to about 180–200 at
                // full, so a fuller bar is also more solid.
                val barColor = when (activeChar) {
                    "eggman" -> {
                        val redFrac = 255
                        val greenFrac = (140 - (80 * rel)).toInt().coerceIn(0, 255)
                        val blueFrac = 0
                        val opacity = (140 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "husker" -> {
                        val redFrac = 255
                        val greenFrac = (120 + (80 * rel)).toInt().coerceIn(0, 255) // Red-Orange (120) to Deep Gold (200)
                        val blueFrac = 0
                        val opacity = (130 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "alastor" -> {
                        // These channels fall as rel grows. With rel clamped to 0..1 they stay in
                        // range without coerceIn; for example, red runs from 46 down to 20.
                        val redFrac = (46 - (26 * rel)).toInt()
                        val greenFrac = (204 - (104 * rel)).toInt()
                        val blueFrac = (113 - (63 * rel)).toInt()
                        val opacity = (120 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "vox" -> {
                        val redFrac = 0
                        val greenFrac = (200 - (100 * rel)).toInt()
                        val blueFrac = (255 - (75 * rel)).toInt()
                        val opacity = (120 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "adam" -> {
                        val redFrac = 255
                        val greenFrac = 215
                        val blueFrac = (0 + (100 * rel)).toInt().coerceIn(0, 255)
                        val opacity = (130 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "mask" -> {
                        val redFrac = (72 + (70 * rel)).toInt().coerceIn(0, 255)
                        val greenFrac = (190 + (60 * rel)).toInt().coerceIn(0, 255)
                        val blueFrac = (28 + (18 * rel)).toInt().coerceIn(0, 255)
                        val opacity = (135 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "sans" -> {
                        val redFrac = 0
                        val greenFrac = (140 + (60 * rel)).toInt().coerceIn(0, 255) // Gradien biru saphir (140) ke (200)
                        val blueFrac = 255 // Maximum Ice Blue
                        val opacity = (140 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "sonic" -> {
                        val redFrac = 27
                        val greenFrac = (137 - (57 * rel)).toInt() // Gradien Toscape ke Deep Blue
                        val blueFrac = 231
                        val opacity = (140 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "lucifer" -> {
                        val redFrac = 255
                        val greenFrac = (215 + (40 * rel)).toInt().coerceIn(0, 255) // Gradien Kuning Cerah
                        val blueFrac = (0 + (150 * rel)).toInt().coerceIn(0, 255) // Kuning ditambah Putih (Cahya)
                        val opacity = (140 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "charlie" -> {
                        val redFrac = 255
                        val greenFrac = (215 + (40 * rel)).toInt().coerceIn(0, 255) // Gradien Kuning Cerah
                        val blueFrac = (0 + (150 * rel)).toInt().coerceIn(0, 255) // Kuning ditambah Putih (Cahya)
                        val opacity = (140 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "starline" -> {
                        // This branch brightens as the bar fills. At rel 1 it gives red 166, green
                        // 104, blue 236 and opacity 200.
                        val redFrac = (74 + (92 * rel)).toInt().coerceIn(0, 255)
                        val greenFrac = (34 + (70 * rel)).toInt().coerceIn(0, 255)
                        val blueFrac = (150 + (86 * rel)).toInt().coerceIn(0, 255)
                        val opacity = (145 + 55 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    "trollhunter" -> {
                        val redFrac = (34 + (70 * rel)).toInt().coerceIn(0, 255)
                        val greenFrac = (126 + (108 * rel)).toInt().coerceIn(0, 255)
                        val blueFrac = (190 + (65 * rel)).toInt().coerceIn(0, 255)
                        val opacity = (145 + 55 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                    else -> {
                        // Default fill: at rel 0.5, red = 200 - 85 = 115, green = 20 - 10 = 10,
                        // blue = 10 and opacity = 150, so the fill darkens toward near-black red
                        // as it fills.
                        val redFrac = (200 - (170 * rel)).toInt()
                        val greenFrac = (20 - (20 * rel)).toInt() 
                        val blueFrac = (20 - (20 * rel)).toInt() 
                        val opacity = (120 + 60 * rel).toInt()
                        (opacity shl 24) or (redFrac shl 16) or (greenFrac shl 8) or blueFrac
                    }
                }

                // Render solid strict bounds container for power bar with zero clipping margin bleeds:
                guiGraphics.m_280509_(
                    barLeft, fillTop,
                    barLeft + barWidth, barBottom,
                    barColor
                )
            }

            // Draw active smooth water sparks (clipped within bar)
            for (p in hudParticles) {
                // Particle positions are relative to the bar, so they are offset by barLeft and
                // barTop. A particle at p.x = 12 lands on barLeft + 12, which the until bound
                // excludes. Positions outside the bar height are also skipped instead of clipped.
                val pxi = barLeft + p.x.toInt()
                val pyi = barTop + p.y.toInt()
                
                // Ensure particles stay within the boundary
                if (pxi in barLeft until barLeft + barWidth && pyi in barTop until barTop + barHeight) {
                    // Particles fade linearly with age. For example, age 6 of maxAge 12 gives
                    // alphaFrac 0.5, so a spark is drawn at alpha 127.
                    val alphaFrac = (1f - (p.age / p.maxAge)).coerceIn(0f, 1f)
                    // One key has its own black-or-red palette for both particle kinds. The else
                    // branch splits sparks from rising particles, and within each kind splits
                    // black from colored.
                    val pColor = when (activeChar) {
                        "husker" -> {
                            val base = if (p.isBlack) 0x111111 else 0xD63031 // Pure black/red
                            val opac = if (p.isSpark) (alphaFrac * 255).toInt() else (alphaFrac * 200).toInt()
                            (opac shl 24) or base
                        }
                        else -> {
                            if (p.isSpark) {
                                if (p.isBlack) {
                                    val opac = (alphaFrac * 180).toInt()
                                    (opac shl 24) or 0x050505
                                } else {
                                    // Some keys roll Math.random() here on every frame, so each of
                                    // their sparks flickers between two colors from frame to frame
                                    // instead of keeping one.
                                    val baseCol = when {
                                        activeChar == "alastor" -> 0x2ECC71
                                        activeChar == "vox" -> 0x00D2D3
                                        activeChar == "trollhunter" -> if (Math.random() < 0.5) 0x55D9FF else 0xFFD36A
                                        activeChar == "sans" -> 0x00A8FF
                                        activeChar == "sonic" -> 0x1B89E7
                                        activeChar == "eggman" -> if (Math.random() < 0.4) 0xFFDD00 else 0xFF7700
                                        activeChar == "adam" -> 0xFFD700
                                        activeChar == "lucifer" -> if (Math.random() < 0.3) 0xFFEE88 else 0xFFD700
                                        // The possession color is reached only when the active key
                                        // matches none of the keys listed above it.
                                        isPossessing -> 0xD980FA // Possession spark particles
                                        else -> 0xFF2222
                                    }
                                    val opac = (alphaFrac * 255).toInt()
                                    (opac shl 24) or (baseCol and 0x00FFFFFF)
                                }
                            } else {
                                if (p.isBlack) {
                                    val opac = (alphaFrac * 150).toInt()
                                    (opac shl 24) or 0x0A0A0A
                                } else {
                                    // Rising particles mostly reuse each key's bar gradient at
                                    // rel, with a lower alpha cap (140 to 170), so they blend
                                    // toward the current fill color.
                                    when (activeChar) {
                                        "eggman" -> {
                                            // Color shifts with the particle's age
                                            val life = (p.age / p.maxAge).coerceIn(0f, 1f)
                                            val rightFr = 255
                                            // This branch keys color to the particle's own age,
                                            // not the fill. At half life, green = 200 - 75 = 125
                                            // and blue = 50 - 25 = 25, so it reddens as it ages.
                                            val gL = (200 - (150 * life)).toInt().coerceIn(0, 255)
                                            val bL = (50 - (50 * life)).toInt().coerceIn(0, 255)
                                            val opac = (alphaFrac * 170).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        "alastor" -> {
                                            // Updating dynamic theme color matching the current power ratio
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            val rightFr = (46 - (26 * rel)).toInt()
                                            val gL = (204 - (104 * rel)).toInt()
                                            val bL = (113 - (63 * rel)).toInt()
                                            val opac = (alphaFrac * 140).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        "vox" -> {
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            val rightFr = 0
                                            val gL = (200 - (100 * rel)).toInt()
                                            val bL = (255 - (75 * rel)).toInt()
                                            val opac = (alphaFrac * 140).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        "adam" -> {
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            val rightFr = 255
                                            val gL = 215
                                            val bL = (20 + (80 * rel)).toInt().coerceIn(0, 255)
                                            val opac = (alphaFrac * 140).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        "sans" -> {
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            val rightFr = 0
                                            val gL = (140 + (60 * rel)).toInt().coerceIn(0, 255)
                                            val bL = 255
                                            val opac = (alphaFrac * 145).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        "sonic" -> {
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            val rightFr = 27
                                            val gL = (137 - (40 * rel)).toInt().coerceIn(0, 255)
                                            val bL = 231
                                            val opac = (alphaFrac * 145).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        "lucifer" -> {
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            val rightFr = 255
                                            val gL = (215 + (40 * rel)).toInt().coerceIn(0, 255)
                                            val bL = (0 + (100 * rel)).toInt().coerceIn(0, 255)
                                            val opac = (alphaFrac * 145).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        "trollhunter" -> {
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            val rightFr = (40 + (55 * rel)).toInt()
                                            val gL = (154 + (66 * rel)).toInt()
                                            val bL = (220 + (35 * rel)).toInt()
                                            val opac = (alphaFrac * 150).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                        else -> {
                                            val rel = fillRatio.coerceIn(0f, 1f)
                                            // Default rising particle: at rel 0.5, red = 147,
                                            // green = 15 and blue = 15, slightly brighter than the
                                            // default fill.
                                            val rightFr = (255 - (215 * rel)).toInt()
                                            val gL = (30 - (30 * rel)).toInt()
                                            val bL = (30 - (30 * rel)).toInt()
                                            val opac = (alphaFrac * 140).toInt()
                                            (opac shl 24) or (rightFr shl 16) or (gL shl 8) or bL
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Particles with size 2 or more draw as a 2 by 2 block, and all others as a
                    // single pixel. Sparks made above always have size 1.0.
                    if (p.size >= 2f) {
                        guiGraphics.m_280509_(pxi, pyi, pxi + 2, pyi + 2, pColor)
                    } else {
                        guiGraphics.m_280509_(pxi, pyi, pxi + 1, pyi + 1, pColor)
                    }
                }
            }

            // The power core is drawn after the particles, so it sits on top of them and the fill.
            drawCharacterPowerCore(guiGraphics, activeChar, barLeft, barTop, barWidth, barHeight, fillRatio, frameTime)

            // Thin faint white divider line along the bar
            val topEdgeColor = 0x0CFFFFFF
            // A 1-pixel highlight at alpha 0x0C runs down the bar's second column for its full
            // height.
            guiGraphics.m_280509_(barLeft + 1, barTop, barLeft + 2, barBottom, topEdgeColor)

            // Spectral catch light with thematic tricolor rail
            drawThemedPowerRail(guiGraphics, activeChar, barLeft, barTop, barWidth, barHeight, fillRatio, frameTime)

            // 8. Buttons (6 Icons Atlas - x[0, 16, 32, 48, 64, 80])
            val beeStartX = left + 31
            // The button column starts at left + 31, level with the bar top, so the first cell
            // lines up with the bar.
            val beeStartY = barTop
            
            // Dynamic Texture Atlas selector
            val ATLAS = when (activeChar) {
                "eggman" -> ResourceLocation("nexuspowers", "textures/gui/eggman_atlas.png")
                "husker" -> ResourceLocation("nexuspowers", "textures/gui/husker_atlas.png")
                "alastor" -> if (data.isDemonForm) {
                    // Only the two keys with a demon-form atlas check isDemonForm here; every
                    // other key uses the same icons in both forms.
                    ResourceLocation("nexuspowers", "textures/gui/alastor_demon_atlas.png")
                } else {
                    ResourceLocation("nexuspowers", "textures/gui/alastor_atlas.png")
                }
                "vox" -> if (data.isDemonForm) {
                    ResourceLocation("nexuspowers", "textures/gui/vox_demon_atlas.png")
                } else {
                    ResourceLocation("nexuspowers", "textures/gui/vox_atlas.png")
                }
                "adam" -> ResourceLocation("nexuspowers", "textures/gui/adam_atlas.png")
                "mask" -> ResourceLocation("nexuspowers", "textures/gui/the_mask_atlas.png")
                "sans" -> ResourceLocation("nexuspowers", "textures/gui/sans_atlas.png")
                "sonic" -> ResourceLocation("nexuspowers", "textures/gui/sonic_atlas.png")
                "lucifer" -> ResourceLocation("nexuspowers", "textures/gui/lucifer_atlas.png")
                "charlie" -> ResourceLocation("nexuspowers", "textures/gui/charlie_atlas.png")
                "starline" -> ResourceLocation("nexuspowers", "textures/gui/starline_atlas.png")
                "trollhunter" -> ResourceLocation("nexuspowers", "textures/gui/trollhunter_atlas.png")
                else -> ResourceLocation("nexuspowers", "textures/gui/chara_atlas.png")
            }

            // While possessing, the entity with possessedEntityId is looked up through mc.f_91073_
            // and cast with as? Mob. The result is null when that field is null or the lookup does
            // not give a Mob.
            val possessedEntity = if (isPossessing) mc.f_91073_?.m_6815_(data.possessedEntityId) as? Mob else null
            
            // abilities is null without a possessed Mob. Slots 0 and 1 then fall to the empty "-"
            // indicator.
            val abilities = if (possessedEntity != null) {
                MobAbilityRegistry.getAbilities(possessedEntity)
            } else null

            // Five cells are spaced 20 pixels apart: an 18-pixel cell plus a 1-pixel border on
            // each side. For example, with the full 88-pixel bar the last cell's border ends at
            // barTop + 99, which is top + 115, inside the 120-pixel panel.
            for (f in 0 until 5) {
                val beeX = beeStartX // All buttons are vertically aligned
                val beeY = beeStartY + (f * 20) // Spaced 20 pixels apart

                // 8.1 Cell Background
                guiGraphics.m_280509_(beeX - 1, beeY - 1, beeX + 19, beeY + 19, 0xFF000000.toInt()) // Border outline (black)
                // The base background is opaque over the black border rectangle, leaving a 1-pixel
                // black outline around each cell.
                guiGraphics.m_280509_(beeX, beeY, beeX + 18, beeY + 18, 0xFF262626.toInt()) // Base Button Background

                // drawThemedAbilityCell draws after the base background but before the state
                // overlays. Readiness borders, wipes and labels therefore always sit on top of the
                // theme.
                drawThemedAbilityCell(guiGraphics, activeChar, beeX, beeY, f, frameTime)

                // Possession layout: slots 0 and 1 show the mob's abilities, slot 2 is the REL
                // cell, and slots 3 and 4 are locked.
                if (isPossessing) {
                    if (f == 0 || f == 1) {
                        // Slot f uses abilities[f] only when the list is long enough. A mob with
                        // one ability shows the "-" indicator in slot 1.
                        if (abilities != null && f < abilities.size) {
                            val ability = abilities[f]
                            // The two mob slots read separate cooldown fields, mobAbility1Cooldown
                            // and mobAbility2Cooldown.
                            val cooldown = if (f == 0) data.mobAbility1Cooldown else data.mobAbility2Cooldown
                            val isOnCd = cooldown > 0
                            // A mob ability is ready when it is off cooldown and data.hate covers
                            // its hateCost. This uses hate whatever the active character key is.
                            val isActive = !isOnCd && data.hate >= ability.hateCost

                            // The when checks run in order against the entity class; any Mob not
                            // listed gets the light grey color.
                            val abilityColor = when (possessedEntity) {
                                is Creeper -> 0xFF2ECC71.toInt()
                                is EnderMan -> 0xFFD980FA.toInt()
                                is Ghast -> 0xFFFF3333.toInt()
                                is Phantom -> 0xFF00D2D3.toInt()
                                else -> 0xFFDFE6E9.toInt()
                            }

                            if (isActive) {
                                // The readiness border alpha ranges from 110 to 220 as glow goes
                                // from 0 to 1, pulsing at frameTime * 0.15.
                                val glow = 0.5f + 0.5f * Math.sin(frameTime * 0.15).toFloat()
                                val glowAlpha = (110 + 110 * glow).toInt() // Lebih padat/terang ketika aktif
                                val glowColor = (glowAlpha shl 24) or (abilityColor and 0x00FFFFFF)
                                // Outer shiny border for active state
                                guiGraphics.m_280509_(beeX - 1, beeY - 1, beeX + 19, beeY, glowColor) // Top
                                guiGraphics.m_280509_(beeX - 1, beeY + 18, beeX + 19, beeY + 19, glowColor) // Bottom
                                guiGraphics.m_280509_(beeX - 1, beeY, beeX, beeY + 18, glowColor) // Left
                                guiGraphics.m_280509_(beeX + 18, beeY, beeX + 19, beeY + 18, glowColor) // Right
                            }

                            // Draw short name abbreviation
                            val words = ability.name.split(" ")
                            // The abbreviation takes the first letter of each of the first two
                            // words, otherwise the first two characters. For example, "Fire Ball"
                            // gives "FB" and "Blink" gives "BL".
                            val abbreviation = if (words.size >= 2) {
                                (words[0].take(1) + words[1].take(1)).uppercase()
                            } else {
                                ability.name.take(2).uppercase()
                            }
                            val strWidth = font.m_92895_(abbreviation)
                            // The text is centered on the cell's middle, beeX + 9, by subtracting
                            // half the measured width.
                            guiGraphics.m_280056_(font, abbreviation, beeX + 9 - (strWidth / 2), beeY + 5, 0xFFFFFFFF.toInt(), true)

                            // Cooldown wipe
                            if (isOnCd) {
                                // cdRatio is the remaining fraction of the ability's own
                                // cooldownTicks. For example, 300 of 600 gives 0.5 and a 9-pixel
                                // wipe from the top.
                                val cdRatio = cooldown.toFloat() / ability.cooldownTicks.toFloat()
                                val wipeHeight = (cdRatio.coerceIn(0f, 1f) * 18).toInt()
                                guiGraphics.m_280509_(beeX, beeY, beeX + 18, beeY + wipeHeight, 0xAA111111.toInt())
                                // The bright line sits on the wipe's last row. With wipeHeight 0,
                                // borderY is beeY - 1, which fails the range check, so no line is
                                // drawn.
                                val borderY = beeY + wipeHeight - 1
                                if (borderY in beeY..(beeY + 18)) {
                                    guiGraphics.m_280509_(beeX, borderY, beeX + 18, borderY + 1, 0xFF33FFFF.toInt())
                                }

                                // Timer seconds
                                val cdSec = (cooldown + 19) / 20
                                // cdSec rounds up: 21 ticks give 2 and 20 give 1, so a number
                                // shows until the very last tick. It is drawn at half scale, so
                                // its coordinates are doubled.
                                guiGraphics.m_280168_().m_85836_()
                                guiGraphics.m_280168_().m_85841_(0.5f, 0.5f, 1f)
                                guiGraphics.m_280056_(font, cdSec.toString(), (beeX + 2) * 2, (beeY + 12) * 2, 0xFFFFCC22.toInt(), true)
                                guiGraphics.m_280168_().m_85849_()
                            }

                            // Hate cost display
                            guiGraphics.m_280168_().m_85836_()
                            guiGraphics.m_280168_().m_85841_(0.5f, 0.5f, 1f)
                            // The cost shows the integer part of hateCost followed by "H", for
                            // example "25H".
                            val costStr = "${ability.hateCost.toInt()}H"
                            val costWidth = font.m_92895_(costStr)
                            // At half scale, (beeX + 17) * 2 - costWidth right-aligns the text so
                            // it ends at beeX + 17 on screen.
                            guiGraphics.m_280056_(font, costStr, (beeX + 17) * 2 - costWidth, (beeY + 12) * 2, 0xFFFFD700.toInt(), true)
                            guiGraphics.m_280168_().m_85849_()
                        } else {
                            // Empty slot indicator
                            guiGraphics.m_280056_(font, "-", beeX + 7, beeY + 5, 0x55AAAAAA, true)
                        }
                    } else if (f == 2) {
                        // 3rd slot glowing red border when possessing (EXIT button)
                        val abilityColor = 0xFFE74C3C.toInt()
                        // The REL cell always pulses red while possessing, with no readiness
                        // condition.
                        val glow = 0.5f + 0.5f * Math.sin(frameTime * 0.15).toFloat()
                        val glowAlpha = (110 + 110 * glow).toInt()
                        val glowColor = (glowAlpha shl 24) or (abilityColor and 0x00FFFFFF)
                        guiGraphics.m_280509_(beeX - 1, beeY - 1, beeX + 19, beeY, glowColor)
                        guiGraphics.m_280509_(beeX - 1, beeY + 18, beeX + 19, beeY + 19, glowColor)
                        guiGraphics.m_280509_(beeX - 1, beeY, beeX, beeY + 18, glowColor)
                        guiGraphics.m_280509_(beeX + 18, beeY, beeX + 19, beeY + 18, glowColor)

                        // The label is fixed text centered on the cell, the same way as the
                        // ability abbreviations.
                        val capitalized = "REL"
                        val strWidth = font.m_92895_(capitalized)
                        guiGraphics.m_280056_(font, capitalized, beeX + 9 - (strWidth / 2), beeY + 5, 0xFFFF5555.toInt(), true)
                    } else {
                        // Locked slots (3, 4)
                        guiGraphics.m_280509_(beeX, beeY, beeX + 18, beeY + 18, 0xCC111111.toInt())
                        // Locked cells get a dark cover, then "LOCK" at half scale. (beeX + 9) * 2
                        // - strWidth / 2 centers the text on the cell in scaled space.
                        guiGraphics.m_280168_().m_85836_()
                        guiGraphics.m_280168_().m_85841_(0.5f, 0.5f, 1f)
                        val text = "LOCK"
                        val strWidth = font.m_92895_(text)
                        guiGraphics.m_280056_(font, text, (beeX + 9) * 2 - strWidth / 2, (beeY + 7) * 2, 0x88FF2222.toInt(), true)
                        guiGraphics.m_280168_().m_85849_()
                    }

                    // Number key slot numbers in corners
                    guiGraphics.m_280056_(font, (f + 1).toString(), beeX + 12, beeY + 10, 0xFFFFFFFF.toInt(), true)
                } else {
                    // 8.2 Check if active
                    var isActive = false
                    // isActive starts false and glowColor starts white, and each branch below sets
                    // them. Any key without its own branch, including one that has a bar elsewhere
                    // in this method, uses the last branch's slash, slow, mark, aura and
                    // second-chance logic.
                    var glowColor = 0xFFFFFFFF.toInt()

                    when (activeChar) {
                        "eggman" -> {
                            // Slots 0 to 3 need both a zero cooldown and a bar threshold. Slot 4
                            // needs only the cooldown, whatever the bar holds.
                            isActive = data.getEggmanCooldown(f) == 0 && when(f) {
                                0 -> data.eggmanChaosBar >= 20f
                                1 -> data.eggmanChaosBar >= 50f
                                2 -> data.eggmanChaosBar >= 30f
                                3 -> data.eggmanChaosBar >= 40f
                                4 -> true // Rocket toggle is always active
                                else -> false
                            }
                            glowColor = when (f) {
                                0 -> 0xFF2ECC71.toInt()
                                1 -> 0xFFE74C3C.toInt()
                                2 -> 0xFFAAAAAA.toInt()
                                3 -> 0xFFF39C12.toInt()
                                // The slot 4 glow switches color with rocketActive, so the border
                                // also shows the toggle state.
                                4 -> if (data.rocketActive) 0xFFFF6B00.toInt() else 0xFFFFCC00.toInt() // Rocket toggle
                                else -> 0xFFFFFFFF.toInt() // Others
                            }
                        }
                        "husker" -> {
                            isActive = data.getHuskerCooldown(f) == 0 && when(f) {
                                0 -> data.huskerMagicBar >= 30f
                                1 -> data.huskerMagicBar >= 20f
                                2 -> data.huskerMagicBar >= 25f
                                3 -> data.huskerMagicBar >= 10f
                                4 -> true
                                else -> false
                            }
                            glowColor = when (f) {
                                0 -> 0xFF8833FF.toInt()
                                1 -> 0xFFD4145A.toInt()
                                2 -> 0xFFFFCC00.toInt()
                                3 -> 0xFF2ECC71.toInt()
                                // The slot 4 glow color depends on the boolean f_35935_ of
                                // player.m_150110_(), not on any data field.
                                4 -> if (player.m_150110_().f_35935_) 0xFFD4145A.toInt() else 0xFF8833FF.toInt()
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        "alastor" -> {
                            // Readiness here depends only on the cooldown; the bar value plays no
                            // part.
                            isActive = data.getAlastorCooldown(f) == 0
                            glowColor = when (f) {
                                0 -> 0xFF2ECC71.toInt()
                                1 -> 0xFF8833FF.toInt()
                                2 -> 0xFFE74C3C.toInt()
                                3 -> 0xFFFECA57.toInt()
                                4 -> 0xFFE67E22.toInt()
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        "vox" -> {
                            // Every slot shares one cyan glow, and readiness is the cooldown
                            // alone.
                            isActive = data.getVoxCooldown(f) == 0
                            glowColor = 0xFF00D2D3.toInt() // Cyan
                        }
                        "adam" -> {
                            isActive = data.getAdamCooldown(f) == 0 && when(f) {
                                0 -> data.adamAngelBar >= 20f
                                1 -> data.adamAngelBar >= 40f
                                2 -> data.adamAngelBar >= 30f
                                3 -> data.adamAngelBar >= 40f
                                4 -> true
                                else -> false
                            }
                            glowColor = when (f) {
                                0 -> 0xFFFFD700.toInt() // Gold
                                1 -> 0xFFFFA500.toInt() // Orange-Gold
                                2 -> 0xFF8833FF.toInt()
                                3 -> 0xFF888888.toInt() // Silver
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        "mask" -> {
                            // Readiness needs all three conditions: TheMaskCharacter.isNight for
                            // the player's level, a zero cooldown, and maskToonBar at least
                            // costs[f]. The costs array has exactly five entries, matching f from
                            // 0 to 4.
                            val costs = intArrayOf(12, 18, 24, 22, 35)
                            isActive = TheMaskCharacter.isNight(player.m_9236_()) && data.getMaskCooldown(f) == 0 && data.maskToonBar >= costs[f]
                            glowColor = intArrayOf(
                                0xFFE83D31.toInt(),
                                0xFF63F02A.toInt(),
                                0xFFFFD236.toInt(),
                                0xFFFF4FA3.toInt(),
                                0xFF42DFFF.toInt()
                            )[f]
                        }
                        "sans" -> {
                            val c = data.getSansCooldown(f)
                            // Slots 1 and 3 need no bar, and slots 0, 2 and 4 need the bar at 100.
                            // The percentages drawn under the icons come from a separate table and
                            // play no part in this check.
                            val requiredBar = when (f) {
                                1, 3 -> 0f
                                else -> 100f
                            }
                            // Any positive sansPowersDisabledTicks keeps every slot unready, even
                            // with a zero cooldown and a full bar.
                            isActive = c == 0 && data.sansPowersDisabledTicks <= 0 && data.sansBar >= requiredBar
                            glowColor = when (f) {
                                0 -> 0xFF00A8FF.toInt()
                                1 -> 0xFFE2E2E2.toInt()
                                2 -> 0xFF00A8FF.toInt()
                                3 -> 0xFF9B59B6.toInt()
                                4 -> 0xFF00A8FF.toInt()
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        "lucifer" -> {
                            // Only slots 1 and 3 have cooldown fields; the other slots count as
                            // having no cooldown.
                            val c = when (f) {
                                1 -> data.luciferCooldown2
                                3 -> data.luciferCooldown4
                                else -> 0
                            }
                            isActive = c == 0 && when(f) {
                                // While luciferGoldenSwordActive is set, slot 0 needs 0 bar
                                // instead of 20, so it stays ready.
                                0 -> data.luciferKingBar >= (if (data.luciferGoldenSwordActive) 0f else 20f)
                                1 -> data.luciferKingBar >= 40f
                                2 -> data.luciferKingBar >= 15f
                                3 -> data.luciferKingBar >= 50f
                                4 -> true
                                else -> false
                            }
                            glowColor = when (f) {
                                0 -> if (data.luciferGoldenSwordActive) 0xFFFFD700.toInt() else 0xFFFFAA00.toInt()
                                1 -> 0xFFFFEE88.toInt()
                                2 -> 0xFFFF2222.toInt()
                                3 -> if (data.luciferDemonStrengthTicks > 0) 0xFFFF2222.toInt() else 0xFFFF8800.toInt()
                                4 -> if (player.m_150110_().f_35935_) 0xFFFFD700.toInt() else 0xFFFFEE88.toInt()
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        "charlie" -> {
                            // All five slots need both a zero cooldown and a bar threshold; no
                            // slot is free.
                            isActive = data.getCharlieCooldown(f) == 0 && when(f) {
                                0 -> data.songBar >= 15f
                                1 -> data.songBar >= 10f
                                2 -> data.songBar >= 30f
                                3 -> data.songBar >= 50f
                                4 -> data.songBar >= 40f
                                else -> false
                            }
                            glowColor = when (f) {
                                0 -> 0xFFFFD700.toInt()
                                1 -> 0xFFFF8800.toInt()
                                2 -> 0xFFFFD700.toInt()
                                3 -> if (data.charlieStrengthTicks > 0) 0xFFFF3333.toInt() else 0xFFFFAA00.toInt()
                                4 -> 0xFF55FF55.toInt()
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        "starline" -> {
                            // These thresholds match the costPercent table below, so the printed
                            // percentage and the readiness agree.
                            isActive = data.getStarlineCooldown(f) == 0 && when (f) {
                                0 -> data.starlineTechBar >= 14f
                                1 -> data.starlineTechBar >= 16f
                                2 -> data.starlineTechBar >= 20f
                                3 -> data.starlineTechBar >= 24f
                                4 -> data.starlineTechBar >= 28f
                                else -> false
                            }
                            glowColor = when (f) {
                                0 -> 0xFFB44DFF.toInt()
                                1 -> 0xFF68E8FF.toInt()
                                2 -> 0xFFB4F1FF.toInt()
                                3 -> 0xFFFFD05A.toInt()
                                4 -> 0xFFFF4FA3.toInt()
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        "trollhunter" -> {
                            // Readiness needs a zero cooldown and amuletBar at least costs[f]; the
                            // same five costs appear in the costPercent table below.
                            val costs = intArrayOf(10, 22, 24, 18, 45)
                            isActive = data.getTrollhunterCooldown(f) == 0 && data.amuletBar >= costs[f]
                            glowColor = when (f) {
                                0 -> 0xFF55D9FF.toInt()
                                1 -> 0xFF9CEEFF.toInt()
                                2 -> 0xFFFFD36A.toInt()
                                3 -> 0xFFBCEFFF.toInt()
                                4 -> 0xFFFFB347.toInt()
                                else -> 0xFFFFFFFF.toInt()
                            }
                        }
                        else -> {
                            // Chara logic
                            if (f == 0 && data.slashCharges > 0) {
                                // Default logic. Slot 0 is ready while any slash charge remains,
                                // ignoring slashCooldown. Slots 2 and 3 are ready both while their
                                // effect is running, for detonating or clearing, and when their
                                // cooldown is zero, with a distinct color for each case. Slot 4 is
                                // ready only when secondChanceCooldown is zero.
                                isActive = true
                                glowColor = 0xFF2ECC71.toInt()
                            } else if (f == 1 && data.slowCooldown == 0) {
                                isActive = true
                                glowColor = 0xFF00D2D3.toInt() // Cyan
                            } else if (f == 2) {
                                if (data.hateMarkTicks > 0) {
                                    isActive = true // Detonate active mark
                                    glowColor = 0xFFCC0000.toInt() // Red
                                } else if (data.hateMarkCooldown == 0) {
                                    isActive = true // Hate Mark ready
                                    glowColor = 0xFFEE2222.toInt() // Lighter red
                                }
                            } else if (f == 3) {
                                if (data.auraTicks > 0) {
                                    isActive = true // Clear active aura
                                    glowColor = 0xFFFF2222.toInt() // Red
                                } else if (data.auraCooldown == 0) {
                                    isActive = true // Zero Aura ready
                                    glowColor = 0xFFEE5253.toInt()
                                }
                            } else if (f == 4 && data.secondChanceCooldown == 0) {
                                isActive = true
                                glowColor = 0xFFFECA57.toInt()
                            }
                        }
                    }

                    // Bright/Bioluminescent Glow border when ready
                    if (isActive) {
                        // The ready border uses the same 110 to 220 alpha pulse as the possession
                        // cells, with only the color's RGB kept.
                        val glow = 0.5f + 0.5f * Math.sin(frameTime * 0.15).toFloat() // Softer oscillation
                        val alpha = (110 + 110 * glow).toInt() // Sangat terang, padat, dan cerah sebagai status "Siap"
                        val activeColor = (alpha shl 24) or (glowColor and 0x00FFFFFF)
                        guiGraphics.m_280509_(beeX - 1, beeY - 1, beeX + 19, beeY, activeColor) // Top
                        guiGraphics.m_280509_(beeX - 1, beeY + 18, beeX + 19, beeY + 19, activeColor) // Bottom
                        guiGraphics.m_280509_(beeX - 1, beeY, beeX, beeY + 18, activeColor) // Left
                        guiGraphics.m_280509_(beeX + 18, beeY, beeX + 19, beeY + 18, activeColor) // Right
                    }

                    // 8.3 Draw icon (from Sprite Atlas)
                    // Determine atlas width based on the number of icons
                    val atlasWidth = when (activeChar) {
                        "husker", "alastor", "vox", "mask", "lucifer", "starline", "trollhunter" -> 96 // 6 icons
                        else -> 80 // 5 icons
                    }
                    // The icon column is chosen by u = f * 16 in an atlas 16 pixels tall. The
                    // width argument is 96 for keys whose atlas has a sixth icon at u 80, and 80
                    // for the rest.
                    guiGraphics.m_280163_(
                        ATLAS,
                        beeX + 1,
                        beeY + 1,
                        (f * 16).toFloat(),
                        0f,
                        16,
                        16,
                        atlasWidth,
                        16
                    )

                    // 8.4 Cooldown Overlay V2 (Vertical wipe)
                    var cdRatio = 0f
                    // cdRatio and cdSeconds stay 0 unless a branch sets them. cdSeconds truncates:
                    // 19 ticks give 0, so the number disappears in the last second while the wipe
                    // is still shown.
                    var cdSeconds = 0
                    when (activeChar) {
                        "eggman" -> {
                            val c = data.getEggmanCooldown(f)
                            if (c > 0) {
                                // This key and two others use a flat 1200-tick denominator for
                                // every slot. A longer cooldown gives a ratio above 1, which the
                                // later coerceIn clamps to a full wipe.
                                cdRatio = c.toFloat() / 1200f
                                cdSeconds = c / 20
                            } else if (f == 4) {
                                // With slot 4 off cooldown, the wipe shows rocket fuel used
                                // instead of time. For example, rocketFuel 25 gives a ratio of
                                // 0.75, a 13-pixel wipe and no number.
                                val rocketFuelRatio = 1.0f - (data.rocketFuel / 100f)
                                if (rocketFuelRatio > 0f) {
                                    cdRatio = rocketFuelRatio
                                    cdSeconds = 0
                                }
                            }
                        }
                        "husker" -> {
                            val c = data.getHuskerCooldown(f)
                            if (c > 0) {
                                cdRatio = c.toFloat() / 1200f
                                cdSeconds = c / 20
                            }
                        }
                        "alastor" -> {
                            val c = data.getAlastorCooldown(f)
                            if (c > 0) {
                                // Each soul owned cuts the divisor by 10%, capped at 60%. For
                                // example, 3 souls give 0.7, so slot 0's denominator is 840; 10
                                // souls still give 0.4.
                                val soulReduce = 1.0f - (data.soulsOwned * 0.1f).coerceIn(0f, 0.6f)
                                val maxTime = when (f) {
                                    0 -> 1200f * soulReduce
                                    // Slot 1's denominator of 1 makes any remaining cooldown a
                                    // ratio of at least 1, so the wipe is full until the cooldown
                                    // ends.
                                    1 -> 1f
                                    2 -> 600f * soulReduce
                                    3 -> 200f
                                    4 -> 2400f * soulReduce
                                    else -> 1f
                                }
                                cdRatio = if (maxTime > 0f) c.toFloat() / maxTime else 0f
                                cdSeconds = c / 20
                            }
                        }
                        "vox" -> {
                            val c = data.getVoxCooldown(f)
                            if (c > 0) {
                                val maxTime = when (f) {
                                    0 -> 1200f
                                    1 -> 40f
                                    2 -> 1200f
                                    3 -> 200f
                                    else -> 1f
                                }
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        "adam" -> {
                            val c = data.getAdamCooldown(f)
                            if (c > 0) {
                                cdRatio = c.toFloat() / 1200f
                                cdSeconds = c / 20
                            }
                        }
                        "mask" -> {
                            val c = data.getMaskCooldown(f)
                            if (c > 0) {
                                // Per-slot denominators are indexed by f, which runs 0 to 4, the
                                // same as the five-entry array.
                                val maxTime = floatArrayOf(160f, 240f, 320f, 360f, 3214f)[f]
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        "sans" -> {
                            val c = data.getSansCooldown(f)
                            if (c > 0) {
                                val maxTime = when (f) {
                                    0 -> 1200f
                                    1 -> 40f
                                    2 -> 1200f
                                    4 -> 1200f
                                    else -> 1f
                                }
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        "sonic" -> {
                            val c = data.getSonicCooldown(f)
                            if (c > 0) {
                                val maxTime = when (f) {
                                    0 -> 1200f
                                    1 -> 1200f
                                    2 -> 1200f
                                    3 -> 2400f
                                    4 -> 400f
                                    else -> 1f
                                }
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        "lucifer" -> {
                            val c = when (f) {
                                1 -> data.luciferCooldown2
                                3 -> data.luciferCooldown4
                                else -> 0
                            }
                            if (c > 0) {
                                val maxTime = when (f) {
                                    1 -> 1200f
                                    3 -> 2400f
                                    else -> 1f
                                }
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        "charlie" -> {
                            val c = data.getCharlieCooldown(f)
                            if (c > 0) {
                                val maxTime = when (f) {
                                    0 -> 600f
                                    1 -> 800f
                                    2 -> 1000f
                                    3 -> 2400f
                                    4 -> 1000f
                                    else -> 1f
                                }
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        "starline" -> {
                            val c = data.getStarlineCooldown(f)
                            if (c > 0) {
                                val maxTime = floatArrayOf(110f, 220f, 260f, 300f, 340f)[f]
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        "trollhunter" -> {
                            val c = data.getTrollhunterCooldown(f)
                            if (c > 0) {
                                val maxTime = floatArrayOf(70f, 180f, 320f, 260f, 600f)[f]
                                cdRatio = c.toFloat() / maxTime
                                cdSeconds = c / 20
                            }
                        }
                        else -> {
                            // Slot 0's wipe shows slashCooldown only while slashCharges is below
                            // 5. With 5 or more charges the slot shows no wipe even if
                            // slashCooldown is still counting.
                            if (f == 0 && data.slashCooldown > 0 && data.slashCharges < 5) {
                                cdRatio = data.slashCooldown.toFloat() / 2400f
                                cdSeconds = data.slashCooldown / 20
                            } else if (f == 1 && data.slowCooldown > 0) {
                                cdRatio = data.slowCooldown.toFloat() / 1800f
                                cdSeconds = data.slowCooldown / 20
                            } else if (f == 2 && data.hateMarkCooldown > 0) {
                                cdRatio = data.hateMarkCooldown.toFloat() / 1200f
                                cdSeconds = data.hateMarkCooldown / 20
                            } else if (f == 3 && data.auraCooldown > 0) {
                                cdRatio = data.auraCooldown.toFloat() / 3600f
                                cdSeconds = data.auraCooldown / 20
                            } else if (f == 4 && data.secondChanceCooldown > 0) {
                                cdRatio = data.secondChanceCooldown.toFloat() / 6000f
                                cdSeconds = data.secondChanceCooldown / 20
                            }
                        }
                    }

                    if (cdRatio > 0f) {
                        // The wipe covers the top of the cell, 18 pixels times the clamped ratio.
                        // For example, ratio 0.5 gives 9 pixels.
                        val wipeHeight = (cdRatio.coerceIn(0f, 1f) * 18).toInt()
                        guiGraphics.m_280509_(beeX, beeY, beeX + 18, beeY + wipeHeight, 0xAA111111.toInt())
                        val cdY = beeY + wipeHeight - 1
                        // The line sits on the wipe's last row and is skipped when wipeHeight is
                        // 0, because cdY is then beeY - 1.
                        if (cdY in beeY..(beeY + 18)) {
                            guiGraphics.m_280509_(beeX, cdY, beeX + 18, cdY + 1, 0xFF33FFFF.toInt())
                        }
                    }

                    // Timer Seconds
                    if (cdSeconds > 0) {
                        // The seconds are drawn at half scale with doubled coordinates, so on
                        // screen they sit at beeX + 2, beeY + 12.
                        guiGraphics.m_280168_().m_85836_()
                        guiGraphics.m_280168_().m_85841_(0.5f, 0.5f, 1f)
                        guiGraphics.m_280056_(font, cdSeconds.toString(), (beeX + 2) * 2, (beeY + 12) * 2, 0xFFFFCC22.toInt(), true)
                        guiGraphics.m_280168_().m_85849_()
                    }

                    // Slot numbers (key mapping) in corners
                    guiGraphics.m_280056_(font, (f + 1).toString(), beeX + 12, beeY + 10, 0xFFFFFFFF.toInt(), true)

                    // SPECIAL: Chara Physical Slash Stacks
                    if (activeChar == "chara" && f == 0) {
                        // The slash charge count is printed only when the key is exactly "chara",
                        // at the cell's top-right corner in half-scale text.
                        guiGraphics.m_280168_().m_85836_()
                        guiGraphics.m_280168_().m_85841_(0.5f, 0.5f, 1f)
                        guiGraphics.m_280056_(font, data.slashCharges.toString(), (beeX + 12) * 2, (beeY + 2) * 2, 0xFF33FF33.toInt(), true)
                        guiGraphics.m_280168_().m_85849_()
                    }

                    // 8.5 Draw size hate cost requirement tiny-font (bottom)
                    guiGraphics.m_280168_().m_85836_()
                    // The cost text is scaled to half size around the table lookup and the draw.
                    // m_85849_ below must run after the draw, or the scaling would carry into
                    // later calls.
                    guiGraphics.m_280168_().m_85841_(0.5f, 0.5f, 1f)
                    // costPercent is display only and does not change readiness. Keys without a
                    // table use (f + 1) * 10, and a table entry of 0 marks a slot without a bar
                    // cost.
                    val costPercent = when (activeChar) {
                        "eggman" -> when (f) {
                            0 -> 20
                            1 -> 50
                            2 -> 30
                            3 -> 40
                            else -> 0
                        }
                        "husker" -> when (f) {
                            0 -> 30
                            1 -> 20
                            2 -> 25
                            3 -> 10
                            else -> 0
                        }
                        "adam" -> when (f) {
                            0 -> 20
                            1 -> 40
                            2 -> 30
                            3 -> 40
                            else -> 0
                        }
                        "mask" -> intArrayOf(12, 18, 24, 22, 35)[f]
                        "sans" -> when (f) {
                            0 -> 20
                            1 -> 10
                            2 -> 35
                            3 -> 15
                            4 -> 30
                            else -> 0
                        }
                        "lucifer" -> when (f) {
                            0 -> 20
                            1 -> 40
                            2 -> 15
                            3 -> 50
                            else -> 0
                        }
                        "starline" -> when (f) {
                            0 -> 14
                            1 -> 16
                            2 -> 20
                            3 -> 24
                            4 -> 28
                            else -> 0
                        }
                        "trollhunter" -> when (f) {
                            0 -> 10
                            1 -> 22
                            2 -> 24
                            3 -> 18
                            4 -> 45
                            else -> 0
                        }
                        else -> (f + 1) * 10 // 10, 20, 30, 40, 50
                    }
                    // For example, costPercent 24 prints "24%". A slot with cost 0 still prints
                    // "0%".
                    val costStr = "$costPercent%"
                    // The color is the theme color when the key's bar covers costPercent and red
                    // otherwise. The default branch shows grey instead of red when short.
                    val costColor = when (activeChar) {
                        "eggman" -> if (data.eggmanChaosBar >= costPercent) 0xFFF39C12.toInt() else 0xFFE74C3C.toInt()
                        "husker" -> if (data.huskerMagicBar >= costPercent) 0xFFD4145A.toInt() else 0xFFE74C3C.toInt()
                        "alastor" -> if (data.soulBar >= costPercent) 0xFF2ECC71.toInt() else 0xFFE74C3C.toInt()
                        "vox" -> if (data.voxElectricBar >= costPercent) 0xFF00D2D3.toInt() else 0xFFE74C3C.toInt()
                        "adam" -> if (data.adamAngelBar >= costPercent) 0xFFFFD700.toInt() else 0xFFE74C3C.toInt()
                        "mask" -> if (data.maskToonBar >= costPercent) 0xFF63F02A.toInt() else 0xFFE74C3C.toInt()
                        "sans" -> if (data.sansBar >= costPercent) 0xFF00A8FF.toInt() else 0xFFE74C3C.toInt()
                        "sonic" -> if (data.sonicBar >= costPercent) 0xFF1B89E7.toInt() else 0xFFE74C3C.toInt()
                        "lucifer" -> if (data.luciferKingBar >= costPercent) 0xFFFFD700.toInt() else 0xFFE74C3C.toInt()
                        "starline" -> if (data.starlineTechBar >= costPercent) 0xFFB44DFF.toInt() else 0xFFE74C3C.toInt()
                        "trollhunter" -> if (data.amuletBar >= costPercent) 0xFF55D9FF.toInt() else 0xFFE74C3C.toInt()
                        else -> if (data.hate >= costPercent) 0xFFD63031.toInt() else 0xFF7F8C8D.toInt()
                    }
                    val strWidth = font.m_92895_(costStr)
                    // At half scale, (beeX + 17) * 2 - strWidth right-aligns the cost so it ends
                    // at beeX + 17 on screen, the same anchor as the possession hate cost.
                    guiGraphics.m_280056_(font, costStr, (beeX + 17) * 2 - strWidth, (beeY + 12) * 2, costColor, true)
                    guiGraphics.m_280168_().m_85849_()

                    // Overlay merah transparan untuk Spider Marking (Chara Stifled)
                    if (activeChar == "chara" && data.spiderActive) {
                        // When the key is exactly "chara" and spiderActive is set, every one of
                        // the five cells gets a translucent red cover and an "X", whatever its
                        // readiness.
                        guiGraphics.m_280509_(beeX, beeY, beeX + 18, beeY + 18, 0x88FF0000.toInt())
                        guiGraphics.m_280056_(font, "X", beeX + 6, beeY + 5, 0xFFFFFFFF.toInt(), true)
                    }
                    
                }
            }

            // 9. 6th ABILITY slot (Signature Ability / Ultimate)
            val show6thSlot = (activeChar == "mask") ||
                    (activeChar == "starline") ||
                    (activeChar == "trollhunter") ||
                    (activeChar == "alastor" && data.soulsOwned > 0) ||
                    (activeChar == "vox" && data.voxDealPartners.split(",").any { it.isNotEmpty() }) ||
                    (activeChar == "husker" && data.huskerDealPartners.split(",").any { it.isNotEmpty() })
            // The sixth slot shows for three keys all the time. For one key it needs a positive
            // soulsOwned, and for two keys it needs a comma-separated partner list with at least
            // one non-empty entry.
            if (show6thSlot) {
            val beeX = beeStartX
            // The cell sits 22 pixels above the panel top, outside the panel, from top - 22 to top
            // - 4 plus its 1-pixel border.
            val beeY = top - 22

                // 6th Box Background
                guiGraphics.m_280509_(beeX - 1, beeY - 1, beeX + 19, beeY + 19, 0xFF000000.toInt()) 
                guiGraphics.m_280509_(beeX, beeY, beeX + 18, beeY + 18, 0xFF262626.toInt()) 

                // Index 5 is passed so drawThemedAbilityCell can tell this cell apart from the
                // five main cells, which use 0 to 4.
                drawThemedAbilityCell(guiGraphics, activeChar, beeX, beeY, 5, frameTime)

                // Glow border when ready
                val glow = 0.5f + 0.5f * Math.sin(frameTime * 0.15).toFloat()
                // The glow uses the same 110 to 220 alpha pulse and frequency as the other ready
                // borders.
                val alpha = (110 + 110 * glow).toInt() // Sangat terang, padat
                // Three keys show a gated border that pulses only when their bar is at least 100
                // and the ultimate cooldown is zero, and is flat translucent grey otherwise. The
                // other keys glow whenever the slot is shown.
                val activeColor = when (activeChar) {
                    "husker" -> (alpha shl 24) or 0xD4145A // Crimson Ritual aura
                    "vox" -> (alpha shl 24) or 0x00D2D3 // Vox Cyan color
                    "mask" -> {
                        val level = player.m_9236_()
                        // This readiness also needs TheMaskCharacter.isNight for the player's
                        // level, matching the night check on that key's main slots.
                        val ready = TheMaskCharacter.isNight(level) && data.maskToonBar >= 100f && data.maskUltimateCooldown == 0
                        if (ready) (alpha shl 24) or 0x63F02A else 0x70404040
                    }
                    "starline" -> if (data.starlineTechBar >= 100f && data.starlineUltimateCooldown == 0) (alpha shl 24) or 0xB44DFF else 0x70404040
                    "trollhunter" -> if (data.amuletBar >= 100f && data.trollhunterUltimateCooldown == 0) (alpha shl 24) or 0x55D9FF else 0x70404040
                    else -> (alpha shl 24) or 0xFFD700 // Default Gold shiny glow
                }
                guiGraphics.m_280509_(beeX - 1, beeY - 1, beeX + 19, beeY, activeColor)
                guiGraphics.m_280509_(beeX - 1, beeY + 18, beeX + 19, beeY + 19, activeColor)
                guiGraphics.m_280509_(beeX - 1, beeY, beeX, beeY + 18, activeColor)
                guiGraphics.m_280509_(beeX + 18, beeY, beeX + 19, beeY + 18, activeColor)

                // Draw 6th Ability icon from atlas (16x16)
                guiGraphics.m_280163_(ATLAS, beeX + 1, beeY + 1, 80f, 0f, 16, 16, 96, 16)

                // Slot number key ("6" atau "R")
                val label = when (activeChar) {
                    "mask" -> "R"
                    "starline" -> "R"
                    "trollhunter" -> "R"
                    else -> "6"
                }
                // The label is drawn at the same corner offset as the main slots' key numbers.
                guiGraphics.m_280056_(font, label, beeX + 12, beeY + 10, 0xFFFFFFFF.toInt(), true)
            }

            // 10. Exact Hate % Text Center - Format [ 100% ] centered horizontally
            val currentHate = when (activeChar) {
                "eggman" -> data.eggmanChaosBar.toInt()
                "husker" -> data.huskerMagicBar.toInt()
                "alastor" -> data.soulBar.toInt()
                "vox" -> data.voxElectricBar.toInt()
                "adam" -> data.adamAngelBar.toInt()
                "mask" -> data.maskToonBar.toInt()
                "sans" -> data.sansBar.toInt()
                "sonic" -> data.sonicBar.toInt()
                "lucifer" -> data.luciferKingBar.toInt()
                "charlie" -> data.songBar.toInt()
                "starline" -> data.starlineTechBar.toInt()
                "trollhunter" -> data.amuletBar.toInt()
                else -> data.hate.toInt()
            }
            // Demon form shows value and cap, for example "[ 150/200 ]". Otherwise the integer
            // value gets a percent sign, for example "[ 87% ]", even for keys whose bar is not a
            // percentage.
            val percentVal = if (data.isDemonForm) "[ $currentHate/${maxCap.toInt()} ]" else "[ $currentHate% ]"
            val pctWidth = font.m_92895_(percentVal)
            // The text is centered on the 52-pixel panel and 10 pixels above its bottom edge.
            val pctX = left + (containerWidth - pctWidth) / 2
            val pctY = top + containerHeight - 10

            // The percentage blinks with the same index and rhythm as the title, so the two stay
            // in sync.
            val pctColor = if (isFull) {
                // Blink gold when full
                if ((frameTime * 0.3).toInt() % 2 == 0) 0xFFFFD700.toInt() else mainTitleColor
            } else {
                if (isPossessing) 0xFFD980FA.toInt() else mainTitleColor
            }
            guiGraphics.m_280056_(font, percentVal, pctX, pctY, pctColor, true)

            // 11. Glowing diagonal scanner sweep glare effect
            val sweepWidth = 8
            // progress runs from -30 up to about containerHeight + 30 and then wraps. It goes up
            // by 30 per second of frameTime, so one sweep cycle takes about 6 seconds.
            val progress = ((frameTime * 1.5f) % (containerHeight + 60)) - 30 // Sweeps across vertical space
            for (i in 0 until containerHeight) {
                val distFromSweep = (i - progress).toInt()
                // For row i, the bright segment sits distFromSweep pixels from the left. Rows
                // where that offset falls outside 0..51 are skipped, which gives the diagonal
                // band.
                if (distFromSweep in 0 until containerWidth) {
                    // Alpha peaks at the panel's middle column. Offset 26 gives 0.12, about 30 of
                    // 255, and it falls to 0 at offsets 0 and 52.
                    val sweepAlpha = (1.0f - Math.abs(distFromSweep - containerWidth / 2.0f) / (containerWidth / 2.0f)) * 0.12f
                    val alpha = (sweepAlpha * 255).toInt().coerceIn(0, 255)
                    guiGraphics.m_280509_(
                        left + distFromSweep, top + i,
                        left + distFromSweep + sweepWidth, top + i + 1,
                        (alpha shl 24) or 0xFFFFFF
                    )
                }
            }

            // 13. Spider Nearby Warning
            if (activeChar == "chara" && data.spiderActive) {
                // The warning shows only when the key is exactly "chara" and spiderActive is set.
                // It appears in addition to the per-cell red covers.
                val warnText = "⚠️ SPIDER NEARBY! ⚠️"
                val textW = font.m_92895_(warnText)
                // The warning is centered horizontally a quarter of the way down the screen,
                // independent of the panel position.
                val warnX = width / 2 - textW / 2
                val warnY = height / 4

                // The alpha swings from 1 to 255 at frameTime * 0.3, about 6 radians per second,
                // so the warning pulses about once a second.
                val alpha = (128 + 127 * Math.sin(frameTime * 0.3)).toInt().coerceIn(0, 255)
                val warnColor = (alpha shl 24) or 0xFF0000

                // Background semi-transparan gelap di belakang teks agar sangat terbaca
                guiGraphics.m_280509_(warnX - 4, warnY - 3, warnX + textW + 4, warnY + 10, 0x55000000)
                // The dark backing rectangle is drawn just before the text so the text sits on
                // top; it extends 4 pixels past each side.
                guiGraphics.m_280056_(font, warnText, warnX, warnY, warnColor, true)
            }

        }
    }

    // ---- HUD PARTICLES state ----
    class HUDParticle(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var age: Float,
        val maxAge: Float,
        val size: Float,
        val isSpark: Boolean = false,
        val isBlack: Boolean = false
    )
    /**
     * Particles persist across frames and are changed only by the nexus_hud loop. Particles with
     * isSpark false rise to the fill surface and may burst into sparks there; sparks drift up
     * until they age out or leave the top.
     */
    private val hudParticles = mutableListOf<HUDParticle>()
    /**
     * lastFrameTime starts at object initialisation, so the first HUD frame's dt reflects any time
     * that has passed since then and is clamped to 3.
     */
    private var lastFrameTime = System.currentTimeMillis()

    /**
     * Used by the SOUL provider: a texture-sheet particle that fades out over its lifetime,
     * reselects its sprite from the sprite set, and leaves a dust trail.
     */
    class SoulParticle(
        level: ClientLevel,
        x: Double,
        y: Double,
        z: Double,
        dx: Double,
        dy: Double,
        dz: Double,
        private val sprites: SpriteSet
    ) : TextureSheetParticle(level, x, y, z, dx, dy, dz) {

        init {
            // Lifetime is 60 plus a random 0..29, so 60 to 89 ticks.
            this.f_107225_ = 60 + level.f_46441_.m_188503_(30) // 3-4.5 seconds lifespan
            this.m_6569_(1.0f)
            // m_108339_ is called with sprites here and again in every tick, so the sprite choice
            // is redone each tick.
            this.m_108339_(this.sprites)

            // The given dx, dy and dz are assigned directly after the super constructor, so the
            // velocity from the spawn call is what the particle starts with.
            this.f_107215_ = dx
            this.f_107216_ = dy
            this.f_107217_ = dz

            // f_107663_ is randomised between 0.04 and 0.07 per particle; f_107219_ is set to
            // false.
            this.f_107663_ = 0.04f + level.f_46441_.m_188501_() * 0.03f
            this.f_107219_ = false
        }

        /**
         * Returns ParticleRenderType.f_107431_ for every instance of this class.
         */
        override fun m_7556_(): ParticleRenderType {
            return ParticleRenderType.f_107431_
        }

        /**
         * super.m_5989_() runs first, then f_107230_ is recomputed from f_107224_ over the
         * lifetime f_107225_. For example, 30 of 60 gives 0.5, and the clamp keeps the value at 0
         * once f_107224_ passes the lifetime.
         */
        override fun m_5989_() {
            super.m_5989_()
            // Fade out over the particle's lifetime
            this.f_107230_ = (1.0f - this.f_107224_.toFloat() / this.f_107225_.toFloat()).coerceIn(0f, 1f)
            this.m_108339_(this.sprites)

            // Add a dust trail every other tick
            if (this.f_107224_ % 2 == 0) {
                // The trail spawns on even f_107224_ values: a DustParticleOptions with color
                // vector (0.0, 0.9, 0.2) and scale 0.4. It is added through f_107208_ at the
                // particle's current f_107212_, f_107213_, f_107214_ with zero velocity.
                val trailOptions = DustParticleOptions(Vector3f(0.0f, 0.9f, 0.2f), 0.4f)
                f_107208_.m_7106_(trailOptions, this.f_107212_, this.f_107213_, this.f_107214_, 0.0, 0.0, 0.0)
            }
        }
    }
}
