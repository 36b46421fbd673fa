/*
 * Connects the mod's client-side input, per-tick state and render hooks to the server and to the
 * renderer. The key and mouse handlers answer pending deal prompts and set
 * abilityKeyPressedThisTick when an ability binding is pressed. The end-phase tick handler reads
 * and clears that flag to undo hotbar slot changes, then sends AbilityPacket indexes and other
 * toggle packets over NetworkHandler.CHANNEL. The tick also counts down timers and drives flight
 * flaps, push-to-talk, possession camera and input, the Might of Lilith shield link kept in
 * lilithContributing and contributingToPos, and the hypnosis head turn. The render hooks hide or
 * replace player models, hands and name tags or draw textured quads, and the right-click hooks
 * send a Lilith interaction when a short ray hits one.
 */
package com.nexus.nexuspowers.client

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.AbilityPacket
import com.nexus.nexuspowers.network.BroadcastTogglePacket
import com.nexus.nexuspowers.network.DealResponsePacket
import com.nexus.nexuspowers.network.DemonFormTogglePacket
import com.nexus.nexuspowers.network.FlightFlapPacket
import com.nexus.nexuspowers.network.HuskerDealResponsePacket
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.PossessionInputPacket
import com.nexus.nexuspowers.network.SummonShokwavPacket
import com.nexus.nexuspowers.network.SummonWeaponPacket
import com.nexus.nexuspowers.network.VoiceUpPacket
import com.nexus.nexuspowers.network.VoxBroadcastTogglePacket
import com.nexus.nexuspowers.network.VoxDealResponsePacket
import com.nexus.nexuspowers.network.VoxTeleportPacket
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.TheMaskCharacter
import com.nexus.nexuspowers.voice.VoiceCapture
import com.nexus.nexuspowers.voice.VoiceIncantationRecognizer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.InputEvent
import net.minecraftforge.client.event.RenderHandEvent
import net.minecraftforge.client.event.RenderLivingEvent
import net.minecraftforge.client.event.RenderNameTagEvent
import net.minecraftforge.client.event.RenderPlayerEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.EntityLeaveLevelEvent
import net.minecraftforge.eventbus.api.Event
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * ClientForgeEvents — handles events that must run only on the logical client:
 *
 *  - Keybind input detection
 *  - Ability packet dispatch to server
 *  - Shadow rendering hook
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object ClientForgeEvents {

    // ── Keybind input ────────────────────────────────────────────
    private var lastSelectedSlot = -1
    /**
     * Set by onKeyInput or onMouseInput when a press matches an ability binding. It is read and
     * then reset in onClientTick, so it marks at most one tick's worth of presses for the
     * hotbar-slot undo.
     */
    private var abilityKeyPressedThisTick = false
    /**
     * Jump state from the previous flying tick, used to turn the held jump key into a single press
     * edge for flapping.
     */
    private var clientWasJumping = false

    // Captured microphone frames go to the incantation recognizer and to the server
    val voiceCapture = VoiceCapture { pcmBytes, sampleRate ->
        VoiceIncantationRecognizer.acceptFrame(pcmBytes, sampleRate)
        NetworkHandler.CHANNEL.sendToServer(VoiceUpPacket(pcmBytes, sampleRate))
    }

    /**
     * Runs for every raw key event, before the tick handler reads mapping clicks, so it can flag
     * ability presses and drain clashing hotbar clicks first.
     */
    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        val mc      = Minecraft.m_91087_()
        val player  = mc.f_91074_ ?: return
        val activeChar = ModItems.getActiveCharacter(player)
        val data    = player.getNexusData()

        // First, handle deal prompt responses
        val isAlastorDeal = data.dealRequestFrom.isNotEmpty()
        val isVoxDeal     = data.voxDealRequestFrom.isNotEmpty()
        val isHuskerDeal  = data.huskerDealRequestFrom.isNotEmpty()

        // Prompt keys are only read while mc.f_91080_ is null. Priority is Alastor, then Vox, then
        // Husker, so if Vox and Husker prompts are both pending, the reply goes out as a
        // VoxDealResponsePacket.
        if ((isAlastorDeal || isVoxDeal || isHuskerDeal) && mc.f_91080_ == null) {
            val key = event.key
            val action = event.action

            if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
                // Accept = Vanilla Inventory Key (E)
                val acceptKey = mc.f_91066_.f_92092_.key.m_84873_()
                // The raw key code is compared with the code bound to mapping f_92092_, so
                // rebinding that mapping moves the accept key with it.
                if (key == acceptKey) {
                    if (isAlastorDeal) NetworkHandler.CHANNEL.sendToServer(DealResponsePacket(true))
                    else if (isVoxDeal) NetworkHandler.CHANNEL.sendToServer(VoxDealResponsePacket(true))
                    else NetworkHandler.CHANNEL.sendToServer(HuskerDealResponsePacket(true))
                    // The empty-bodied loop calls m_90859_ until it returns false, using up every
                    // queued click of that mapping. This way the accepting press is not also
                    // handled elsewhere as that mapping's own action. The return skips the ability
                    // checks for this press.
                    while (mc.f_91066_.f_92092_.m_90859_()) {} 
                    return
                }
                // Reject = N Key
                if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_N) {
                    if (isAlastorDeal) NetworkHandler.CHANNEL.sendToServer(DealResponsePacket(false))
                    else if (isVoxDeal) NetworkHandler.CHANNEL.sendToServer(VoxDealResponsePacket(false))
                    else NetworkHandler.CHANNEL.sendToServer(HuskerDealResponsePacket(false))
                    // Returning here keeps an N press that answers a prompt from also being tested
                    // as an ability key.
                    return
                }
            }
        }

        // Players with no character who are not possessing anything skip the flagging. Their
        // ability keys act as hotbar selectors in onClientTick instead.
        if (activeChar == "none" && data.possessedEntityId == -1) return

        val key    = event.key
        val action = event.action

        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            val options = mc.f_91066_
            // Detect if any ability keys are pressed to prevent further hotbar traversal
            val maxAbilities = if (activeChar == "alastor" || activeChar == "vox") 6 else 5
            // Only Alastor and Vox test KEY_ABILITY_6. For every other character a press on that
            // key never sets the flag.
            val isAbility = (1..maxAbilities).any { i ->
                val km = when(i) {
                    1 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_1
                    2 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_2
                    3 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_3
                    4 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_4
                    5 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_5
                    6 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_6
                    else -> null
                }
                // Both the key code and the input type must match, so a mouse button whose number
                // equals a key code is not taken for a keyboard binding.
                km != null && km.key.m_84873_() == key && km.key.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM
            }
            if (isAbility) {
                abilityKeyPressedThisTick = true
                // Drain clicks of hotbar keys sharing this key
                options.f_92056_.forEach { km ->
                    if (km.key.m_84873_() == key && km.key.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
                        // Uses up all queued clicks of every f_92056_ mapping bound to the same
                        // key, so the tick handler's slot logic never sees them.
                        while (km.m_90859_()) {}
                    }
                }
            }
        }
    }

    /**
     * Mirrors the keyboard check for mouse buttons, without deal handling, and matches only
     * bindings of type MOUSE.
     */
    @SubscribeEvent
    fun onMouseInput(event: InputEvent.MouseButton) {
        val mc      = Minecraft.m_91087_()
        val player  = mc.f_91074_ ?: return
        val activeChar = com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(player)
        if (activeChar == "none" && player.getNexusData().possessedEntityId == -1) return

        val button = event.button
        val action = event.action

        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            val options = mc.f_91066_
            // Same limit as the key handler: six abilities for Alastor and Vox, five for everyone
            // else.
            val maxAbilities = if (activeChar == "alastor" || activeChar == "vox") 6 else 5
            val isAbility = (1..maxAbilities).any { i ->
                val km = when(i) {
                    1 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_1
                    2 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_2
                    3 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_3
                    4 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_4
                    5 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_5
                    6 -> com.nexus.nexuspowers.client.ClientSetup.KEY_ABILITY_6
                    else -> null
                }
                km != null && km.key.m_84873_() == button && km.key.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE
            }
            if (isAbility) {
                abilityKeyPressedThisTick = true
                options.f_92056_.forEach { km ->
                    if (km.key.m_84873_() == button && km.key.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) {
                        // Drains hotbar mappings bound to the same mouse button, as the key
                        // handler does for keys.
                        while (km.m_90859_()) {}
                    }
                }
            }
        }
    }

    @SubscribeEvent
    fun onClientTick(event: TickEvent.ClientTickEvent) {
        // Only the END phase is handled, so each step below runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return
        val mc     = Minecraft.m_91087_()
        val player = mc.f_91074_ ?: return
        val data   = player.getNexusData()

        // ── Tick down client-side state ──────────────────────────────
        if (data.screenGlitchTicks > 0) data.screenGlitchTicks--
        if (data.voxHypnoTicks > 0)     data.voxHypnoTicks--
        if (data.voxRedirectTicks > 0)  data.voxRedirectTicks--

        // Captured players cannot use any mod keys
        if (data.isCaptured) {
            // Consume all keys
            val allKeys = listOf(
                ClientSetup.KEY_ABILITY_1, ClientSetup.KEY_ABILITY_2, ClientSetup.KEY_ABILITY_3,
                ClientSetup.KEY_ABILITY_4, ClientSetup.KEY_ABILITY_5, ClientSetup.KEY_ABILITY_6,
                ClientSetup.KEY_BROADCAST, ClientSetup.KEY_TELEPORT, ClientSetup.KEY_SUMMON_WEAPON,
                ClientSetup.KEY_SUMMON_SHOKWAV, ClientSetup.KEY_DEMON_FORM
            )
            // Every listed mapping has its queued clicks used up, so presses made while captured
            // do not fire after release. The return also skips flight, voice, voice playback,
            // possession and all other steps. The three timers above still count down.
            allKeys.forEach { k -> while (k.m_90859_()) {} }
            return
        }

        // ── Summon Weapon for whitelisted players ──────────
        if (ClientSetup.KEY_SUMMON_WEAPON.m_90859_()) {
            val name = player.m_36316_().name
            // The summon click is consumed whatever the outcome. The packet is sent only with no
            // f_91080_ and only for two hard-coded profile names.
            if (mc.f_91080_ == null && (name == "VelvetHarbor" || name == "QuietLantern")) {
                NetworkHandler.CHANNEL.sendToServer(SummonWeaponPacket())
            }
        }

        // ── Vox Summon Shokwav ──────────
        if (ClientSetup.KEY_SUMMON_SHOKWAV.m_90859_()) {
            // The click is consumed even when a screen is open or the character is not Vox, so
            // those presses are dropped rather than kept.
            if (mc.f_91080_ == null) {
                val activeChar = com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(player)
                if (activeChar == "vox") {
                    NetworkHandler.CHANNEL.sendToServer(SummonShokwavPacket())
                }
            }
        }

        // ── Flight flap input (jump press) ──────────
        val activeChar = com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(player)
        // rocketActive counts for any character. Each of the other flight flags counts only when
        // the active character matches it.
        val isFlightActive = data.rocketActive || 
            (activeChar == "adam" && data.adamFlightActive) || 
            (activeChar == "husker" && data.huskerFlightActive) ||
            (activeChar == "lucifer" && data.luciferFlightActive)
            
        if (isFlightActive) {
            player.f_19789_ = 0f // Reset fall distance while flying
            val jumpDown = mc.f_91066_.f_92089_.m_90857_()
            // This is an edge test. If jump is held over three ticks, only the first tick gives
            // true, because clientWasJumping is already true on the next two.
            val justPressedJump = jumpDown && !clientWasJumping
            clientWasJumping = jumpDown
            
            if (justPressedJump) {
                var canFlap = false
                // The rocket needs fuel above zero, and Adam and Husker each need at least 0.15 of
                // their bar. Lucifer has no resource check in this branch.
                if (data.rocketActive && data.rocketFuel > 0) canFlap = true
                else if (activeChar == "adam" && data.adamFlightActive && data.adamAngelBar >= 0.15f) canFlap = true
                else if (activeChar == "husker" && data.huskerFlightActive && data.huskerMagicBar >= 0.15f) canFlap = true
                else if (activeChar == "lucifer" && data.luciferFlightActive) canFlap = true
                
                // Vertical speed is set to exactly 0.45 rather than added, and the x and z
                // components of the current motion are kept.
                if (canFlap) {
                    // Apply the flap velocity locally before the server confirms it
                    player.m_20256_(Vec3(player.m_20184_().f_82479_, 0.45, player.m_20184_().f_82481_))
                    NetworkHandler.CHANNEL.sendToServer(FlightFlapPacket())
                }
            }
        } else {
            // Clearing this while not flying means a jump key already held when flight starts
            // counts as a fresh press on the first flying tick.
            clientWasJumping = false
        }

        // ── Push-to-talk — voice capture + incantation recognizer ──────────
        if (ClientSetup.KEY_PUSH_TO_TALK.m_90859_()) {
            if (mc.f_91080_ == null) {
                // Each press toggles capture. If start() returns false, the recognizer stays off
                // and no LIVE message is shown. Stopping always shows the OFF message.
                if (!voiceCapture.active) {
                    val started = voiceCapture.start()
                    if (started) VoiceIncantationRecognizer.start()
                    if (started) mc.f_91065_.m_93063_(Component.m_237113_("§a🎤 Voice: LIVE"), false)
                } else {
                    voiceCapture.stop()
                    VoiceIncantationRecognizer.stop()
                    mc.f_91065_.m_93063_(Component.m_237113_("§7🎤 Voice: OFF"), false)
                }
            }
        }

        // Drive voice playback each tick
        com.nexus.nexuspowers.voice.VoicePlayback.tick()

        // ── Mind Control Possession Logic ──────────
        val possessedId = data.possessedEntityId
        // possessedEntityId uses -1 as the value for no possession.
        if (possessedId != -1) {
            val level = mc.f_91073_
            // The id is looked up in the client level. When no entity is found, the else branch
            // below returns the camera to the player.
            val possessedEntity = level?.m_6815_(possessedId)
            if (possessedEntity != null) {
                // Force camera to follow the possessed mob
                if (mc.f_91075_ != possessedEntity) {
                    mc.m_91118_(possessedEntity)
                }
                // Smooth client-side rotation sync
                val playerYaw = player.m_146908_()
                val playerPitch = player.m_146909_()
                possessedEntity.m_146922_(playerYaw)
                possessedEntity.m_146926_(playerPitch)
                possessedEntity.f_19859_ = playerYaw
                possessedEntity.f_19860_ = playerPitch
                if (possessedEntity is net.minecraft.world.entity.LivingEntity) {
                    possessedEntity.f_20883_ = playerYaw
                    possessedEntity.f_20884_ = playerYaw
                    possessedEntity.f_20885_ = playerYaw
                    possessedEntity.f_20886_ = playerYaw
                }
                // Send input to server for direct control of the mob
                val input = player.f_108618_
                if (input != null) {
                    // If another player is possessing us, our own movement input is zeroed
                    val isTargetUsList = level?.m_6907_()?.any { p -> 
                        p.getNexusData().possessedEntityId == player.m_19879_() 
                    } ?: false

                    // The check is true when any player in the level has possessedEntityId equal
                    // to this player's id. In that case both movement axes and both input flags
                    // are cleared before they are stored and sent.
                    if (isTargetUsList) {
                        input.f_108567_ = 0f
                        input.f_108566_ = 0f
                        input.f_108572_ = false
                        input.f_108573_ = false
                    }
                    // Store input locally as well
                    data.possessForward = input.f_108567_
                    data.possessStrafe = input.f_108566_
                    data.possessJumping = input.f_108572_
                    
                    // Send the movement input and current player look to the server
                    NetworkHandler.CHANNEL.sendToServer(PossessionInputPacket(
                        input.f_108567_, input.f_108566_,
                        input.f_108572_, input.f_108573_,
                        player.m_146908_(), player.m_146909_()
                    ))
                }
            } else if (mc.f_91075_ != player) {
                // The possessed entity is missing from the level, so the camera goes back to the
                // player if it is elsewhere.
                mc.m_91118_(player)
            }
        } else if (mc.f_91075_ != player) {
            // With no possession, any other camera entity is replaced by the player.
            mc.m_91118_(player)
        }

        // For no-character players: ability keys bound to number keys select the matching hotbar slot
        if (activeChar == "none" && data.possessedEntityId == -1) {
            // lastSelectedSlot is refreshed here as well, so a player who later picks a character
            // starts the undo logic from the real current slot.
            lastSelectedSlot = player.m_150109_().f_35977_
            // A key code of 51 sets slot 51 - 49 = 2, and codes outside 49..57 leave the slot
            // alone. Ability 5 is checked last, so it wins if several fire in one tick. Only the
            // first five ability keys are read here.
            if (ClientSetup.KEY_ABILITY_1.m_90859_() && ClientSetup.KEY_ABILITY_1.key.m_84873_() in 49..57) {
                player.m_150109_().f_35977_ = ClientSetup.KEY_ABILITY_1.key.m_84873_() - 49
            }
            if (ClientSetup.KEY_ABILITY_2.m_90859_() && ClientSetup.KEY_ABILITY_2.key.m_84873_() in 49..57) {
                player.m_150109_().f_35977_ = ClientSetup.KEY_ABILITY_2.key.m_84873_() - 49
            }
            if (ClientSetup.KEY_ABILITY_3.m_90859_() && ClientSetup.KEY_ABILITY_3.key.m_84873_() in 49..57) {
                player.m_150109_().f_35977_ = ClientSetup.KEY_ABILITY_3.key.m_84873_() - 49
            }
            if (ClientSetup.KEY_ABILITY_4.m_90859_() && ClientSetup.KEY_ABILITY_4.key.m_84873_() in 49..57) {
                player.m_150109_().f_35977_ = ClientSetup.KEY_ABILITY_4.key.m_84873_() - 49
            }
            if (ClientSetup.KEY_ABILITY_5.m_90859_() && ClientSetup.KEY_ABILITY_5.key.m_84873_() in 49..57) {
                player.m_150109_().f_35977_ = ClientSetup.KEY_ABILITY_5.key.m_84873_() - 49
            }
            // Players with no character send no ability, broadcast, teleport or shield packets and
            // get no head turn.
            return
        }

        val options = mc.f_91066_
        val maxAbilities = if (activeChar == "alastor" || activeChar == "vox") 6 else 5

        // For every ability key where m_90862_ is false, hotbar mappings on the same key with
        // m_90862_ also false lose their queued clicks. This catches clashes the input handlers
        // did not see.
        for (i in 0 until maxAbilities) {
            val km = when(i) {
                0 -> ClientSetup.KEY_ABILITY_1
                1 -> ClientSetup.KEY_ABILITY_2
                2 -> ClientSetup.KEY_ABILITY_3
                3 -> ClientSetup.KEY_ABILITY_4
                4 -> ClientSetup.KEY_ABILITY_5
                5 -> ClientSetup.KEY_ABILITY_6
                else -> null
            }
            // Drain clicks of bound hotbar keys that share a key with a bound ability key
            if (km != null && !km.m_90862_()) {
                options.f_92056_.forEach { hotkeyMapping ->
                    if (hotkeyMapping.key == km.key && !hotkeyMapping.m_90862_()) {
                        while (hotkeyMapping.m_90859_()) {}
                    }
                }
            }
        }
        
        // Undo a hotbar slot change caused by an ability key press
        if (lastSelectedSlot != -1 && player.m_150109_().f_35977_ != lastSelectedSlot) {
            // The slot is restored only when an ability key was flagged. For example, if the slot
            // moved from 0 to 2 in the same tick an ability key sharing a hotbar key was pressed,
            // it goes back to 0. Other slot changes are kept.
            if (abilityKeyPressedThisTick) {
                player.m_150109_().f_35977_ = lastSelectedSlot
            }
        }
        // The slot is saved and the flag cleared after the check, so each tick compares against
        // the slot recorded at the end of the tick before.
        lastSelectedSlot = player.m_150109_().f_35977_
        abilityKeyPressedThisTick = false

        // Gather key presses
        if (ClientSetup.KEY_ABILITY_1.m_90859_()) NetworkHandler.CHANNEL.sendToServer(AbilityPacket(0))
        // The first five ability keys always map to packet indexes 0 to 4, with no screen check.
        if (ClientSetup.KEY_ABILITY_2.m_90859_()) NetworkHandler.CHANNEL.sendToServer(AbilityPacket(1))
        if (ClientSetup.KEY_ABILITY_3.m_90859_()) NetworkHandler.CHANNEL.sendToServer(AbilityPacket(2))
        if (ClientSetup.KEY_ABILITY_4.m_90859_()) NetworkHandler.CHANNEL.sendToServer(AbilityPacket(3))
        if (ClientSetup.KEY_ABILITY_5.m_90859_()) NetworkHandler.CHANNEL.sendToServer(AbilityPacket(4))

        // The 6th ability key only works for Mask, Starline, Trollhunter, Alastor with owned souls, or Vox or Husker with deal partners
        val show6thClick = activeChar == "mask" || activeChar == "starline" || activeChar == "trollhunter" || (activeChar == "alastor" && data.soulsOwned > 0) || (activeChar == "vox" && data.voxDealPartners.split(",").any { it.isNotEmpty() }) || (activeChar == "husker" && data.huskerDealPartners.split(",").any { it.isNotEmpty() })
        // An empty partner list split on commas yields one empty string, so "" and ",," both count
        // as no partners. The click is consumed before the condition, so a press made while the
        // key does nothing is not kept to fire later.
        if (ClientSetup.KEY_ABILITY_6.m_90859_() && show6thClick) {
            // The sixth ability uses packet index 5.
            NetworkHandler.CHANNEL.sendToServer(AbilityPacket(5))
        }
        
        // Mask — broadcast key triggers the 6th ability
        if (activeChar == "mask" && ClientSetup.KEY_BROADCAST.m_90859_() && mc.f_91080_ == null) {
            // For Mask, Starline and Trollhunter the broadcast key sends the same index 5 as the
            // sixth ability key.
            NetworkHandler.CHANNEL.sendToServer(AbilityPacket(5))
        }

        // Starline — broadcast key triggers the 6th ability
        if (activeChar == "starline" && ClientSetup.KEY_BROADCAST.m_90859_() && mc.f_91080_ == null) {
            NetworkHandler.CHANNEL.sendToServer(AbilityPacket(5))
        }

        // Trollhunter — broadcast key triggers the 6th ability
        if (activeChar == "trollhunter" && ClientSetup.KEY_BROADCAST.m_90859_() && mc.f_91080_ == null) {
            NetworkHandler.CHANNEL.sendToServer(AbilityPacket(5))
        }

        // ── Alastor Broadcast Toggle ──────────────────────────────────
        if (activeChar == "alastor" && ClientSetup.KEY_BROADCAST.m_90859_() && mc.f_91080_ == null) {
            NetworkHandler.CHANNEL.sendToServer(BroadcastTogglePacket())
            // The message is based on the local flag before the server answers. If
            // alastorBroadcastActive is false now, ON is shown.
            val nowOn = !data.alastorBroadcastActive
            mc.f_91065_.m_93063_(
                Component.m_237113_(
                    if (nowOn) "§a📻 Broadcast: ON — voice through noteblocks" 
                    else      "§7📻 Broadcast: OFF"
                ), false
            )
        }

        // ── Vox Broadcast Toggle ──────────────────────────────────
        if (activeChar == "vox" && ClientSetup.KEY_BROADCAST.m_90859_() && mc.f_91080_ == null) {
            NetworkHandler.CHANNEL.sendToServer(VoxBroadcastTogglePacket())
            // As with Alastor, the ON or OFF text is the inverse of the local voxBroadcastActive
            // value at the time of the press.
            val nowOn = !data.voxBroadcastActive
            mc.f_91065_.m_93063_(
                Component.m_237113_(
                    if (nowOn) "§b📺 Vox Broadcast: ON — voice through TVs" 
                    else      "§7📺 Vox Broadcast: OFF"
                ), false
            )
        }

        // ── Vox Teleport ──────────────────────────────────
        if (activeChar == "vox" && ClientSetup.KEY_TELEPORT.m_90859_() && mc.f_91080_ == null) {
            // The teleport key does nothing for any character other than Vox.
            NetworkHandler.CHANNEL.sendToServer(VoxTeleportPacket())
        }

        // ── Demon Form Keybind ──────────
        if (activeChar == "alastor" || activeChar == "vox") {
            if (ClientSetup.KEY_DEMON_FORM.m_90859_() && mc.f_91080_ == null) {
                // The demon form key is only read for Alastor and Vox, so for other characters its
                // clicks stay queued.
                NetworkHandler.CHANNEL.sendToServer(DemonFormTogglePacket())
            }
        }

        // ── Lilith Shield Contribution (Automatic Hold-based) ─────────────
        val lilithChars = setOf("alastor", "husker", "vox", "lucifer", "charlie", "starline", "trollhunter", "adam", "mask")
        // Only characters in this set can link to a shield. Anyone else, or anyone with a screen
        // open, has an existing link dropped in the last else branch.
        if (lilithChars.contains(activeChar) && mc.f_91080_ == null) {
            // Shielding needs m_6047_ true and mapping f_92095_ held at the same time. Releasing
            // either one drops the link.
            val isShielding = player.m_6047_() && mc.f_91066_.f_92095_.m_90857_()
            if (isShielding) {
                // Raycast to find Lilith
                val reach = 20.0
                val eyePos = player.m_20299_(1f)
                val lookVec = player.m_20252_(1f)
                // The ray runs 20 blocks from the eye along the look vector.
                val endPos = eyePos.m_82549_(lookVec.m_82490_(reach))

                // Keeps the nearest hit among all client block entities in the player's level.
                // Squared distances are compared, so no square root is needed.
                var closestBE = null as com.nexus.nexuspowers.block.MightOfLilithBlockEntity?
                var closestDistSq = Double.MAX_VALUE

                for (be in com.nexus.nexuspowers.block.MightOfLilithBlockEntity.CLIENT_INSTANCES) {
                    if (be.m_58904_() == player.m_9236_()) {
                        val p = be.m_58899_()
                        // This box is built here, separate from interactionBounds. For a block at
                        // (10, 64, 10) it spans x 8 to 13, y 64 to 69 and z 3.625 to 13.
                        val box = AABB(
                            p.m_123341_() - 2.0, p.m_123342_().toDouble(), p.m_123343_() - 6.375,
                            p.m_123341_() + 3.0,   p.m_123342_() + 5.0, p.m_123343_() + 3.0
                        )
                        // m_82371_ returns an Optional hit point, and it is empty when the ray
                        // misses the box.
                        val hit = box.m_82371_(eyePos, endPos)
                        if (hit.isPresent) {
                            val distSq = eyePos.m_82557_(hit.get())
                            if (distSq < closestDistSq) {
                                closestDistSq = distSq
                                closestBE = be
                            }
                        }
                    }
                }

                if (closestBE != null) {
                    val newPos = closestBE.m_58899_()
                    // Packets go out only when the link starts or moves to another block. The old
                    // position gets a false packet before the new one gets true, so the server
                    // never sees two active links from this player.
                    if (!lilithContributing || contributingToPos != newPos) {
                        // Zero out old shield if we switched blocks
                        if (contributingToPos != null) {
                            NetworkHandler.CHANNEL.sendToServer(com.nexus.nexuspowers.network.LilithShieldPacket(contributingToPos!!, false))
                        }
                        
                        // Set new active link
                        contributingToPos = newPos
                        lilithContributing = true
                        NetworkHandler.CHANNEL.sendToServer(com.nexus.nexuspowers.network.LilithShieldPacket(newPos, true))
                    }
                    // Periodic heartbeat every 4 ticks
                    if (player.f_19797_ % 4 == 0) {
                        // When player.f_19797_ is a multiple of 4, a true packet is sent again. On
                        // a tick that also starts a link, two true packets go out.
                        NetworkHandler.CHANNEL.sendToServer(com.nexus.nexuspowers.network.LilithShieldPacket(newPos, true))
                    }
                } else if (lilithContributing) {
                    // Tell old pos shield has dropped
                    if (contributingToPos != null) {
                        // The ray stopped hitting any block, so the old link is closed and both
                        // state fields are cleared.
                        NetworkHandler.CHANNEL.sendToServer(com.nexus.nexuspowers.network.LilithShieldPacket(contributingToPos!!, false))
                    }
                    lilithContributing = false
                    contributingToPos = null
                }
            } else if (lilithContributing) {
                // The player stopped shielding, so the link is closed in the same way.
                if (contributingToPos != null) {
                    NetworkHandler.CHANNEL.sendToServer(com.nexus.nexuspowers.network.LilithShieldPacket(contributingToPos!!, false))
                }
                lilithContributing = false
                contributingToPos = null
            }
        } else if (lilithContributing) {
            // The character is no longer eligible or a screen is open, so the link is closed here
            // too.
            if (contributingToPos != null) {
                NetworkHandler.CHANNEL.sendToServer(com.nexus.nexuspowers.network.LilithShieldPacket(contributingToPos!!, false))
            }
            lilithContributing = false
            contributingToPos = null
        }

        // Locational Audio for Premium Dark (Static Loop)
        if (data.screenGlitchTicks > 200 && player.f_19797_ % 60 == 0) {
            // The sound plays on every 60th tick while screenGlitchTicks is above 200. It is
            // played at the player's position, at volume 1.2 and pitch 0.45.
            player.m_9236_().m_6263_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(), com.nexus.nexuspowers.registry.ModSounds.PREMIUM_DARK.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.45f)
        }


        // ── Vox Hypnosis Head Turn ──────────
        if (data.voxHypnoTicks > 0 && activeChar != "vox") {
            // The player running this code is never Vox here, so it cannot pick itself. With no
            // Vox player in the level, the return ends the tick, which is harmless because this is
            // the last step.
            val voxPlayer = player.m_9236_().m_6907_().firstOrNull { 
                it != null && com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(it) == "vox" 
            } ?: return
            
            val eyePos = player.m_146892_()
            val voxPos = voxPlayer.m_146892_()
            val diff = voxPos.m_82546_(eyePos)
            
            // Turning is skipped within 0.1 block, where the direction to Vox is too short to give
            // a stable angle.
            if (diff.m_82553_() > 0.1) {
                // The yaw is atan2(-dx, dz) in degrees, so a target straight along +z gives 0 and
                // one along -x gives 90. The pitch is the negative elevation angle, so a target
                // above gives a negative pitch.
                val yaw = Math.toDegrees(Math.atan2(-diff.f_82479_, diff.f_82481_)).toFloat()
                val pitch = Math.toDegrees(-Math.atan2(diff.f_82480_, Math.sqrt(diff.f_82479_ * diff.f_82479_ + diff.f_82481_ * diff.f_82481_))).toFloat()
                
                // Smoothly rotate towards Vox instead of instant snap
                val turnSpeed = 0.15f
                // The difference is wrapped into -180 to 180 so the turn takes the short way. For
                // a target yaw of 170 and a current yaw of -170, this gives (340 + 540) % 360 -
                // 180 = -20, so the player turns by -3 degrees.
                val yawDelta = ((yaw - player.m_146908_()) % 360f + 540f) % 360f - 180f
                player.m_146922_(player.m_146908_() + yawDelta * turnSpeed)
                // Pitch moves 15% of the gap each tick and needs no wrapping.
                player.m_146926_(player.m_146909_() + (pitch - player.m_146909_()) * turnSpeed)
            }
        }
    }

    // ── Lilith shield contribution state ───────────────────────────
    private var lilithContributing = false
    /**
     * Block position of the current shield link. It is null whenever lilithContributing is false
     * once a drop branch has run.
     */
    private var contributingToPos: net.minecraft.core.BlockPos? = null

    @SubscribeEvent
    fun onRenderLivingPre(event: RenderLivingEvent.Pre<*, *>) {
        val mc = Minecraft.m_91087_()
        val player = mc.f_91074_ ?: return
        val data = player.getNexusData()
        val pid = data.possessedEntityId
        // Only the possessed entity is affected, and nothing changes when no entity is possessed.
        if (pid == -1) return
        
        val entity = event.getEntity()
        if (entity.m_19879_() == pid) {
            // Disable rendering in first person so we don't block our view
            if (mc.f_91066_.m_92176_().m_90612_()) {
                // The possessed entity is hidden only when m_92176_().m_90612_() is true. In other
                // camera modes it renders as normal.
                if (event.isCancelable) event.isCanceled = true
            }
        }
    }

    /**
     * Covers three cases: shadow mobility, shadow form, or AlastorShadowMobilityRenderer saying
     * attachments should be hidden.
     */
    @SubscribeEvent
    fun onRenderHand(event: RenderHandEvent) {
        val mc = Minecraft.m_91087_()
        val player = mc.f_91074_ ?: return
        val data = player.getNexusData()
        // Hide hands during shadow mobility, in shadow form, or when the shadow renderer hides attachments
        val shouldHideArms = data.shadowMobilityActive ||
            data.inShadowForm ||
            com.nexus.nexuspowers.client.AlastorShadowMobilityRenderer.shouldHideAttachments(player)
        if (shouldHideArms && event.isCancelable) {
            // In first person, cancel all hand rendering
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onEntityLeaveLevel(event: EntityLeaveLevelEvent) {
        // Only client-level removals are handled here, where f_46443_ is true.
        if (!event.getLevel().f_46443_) return
        val mc = Minecraft.m_91087_()
        val player = mc.f_91074_ ?: return
        val data = player.getNexusData()
        val pid = data.possessedEntityId
        
        val entity = event.getEntity()
        // When the possessed entity leaves, the camera goes back to the player if needed. The
        // possession id is reset, effect f_19609_ is removed and a chat message is shown.
        if (pid != -1 && entity.m_19879_() == pid) {
            // Unpossess if the mob leaves the client level
            if (mc.f_91075_ == entity) {
                mc.m_91118_(player)
            }
            data.possessedEntityId = -1
            player.m_21195_(MobEffects.f_19609_)
            player.m_213846_(Component.m_237113_("§ePossessed mob left the level. Possession ended."))
        } else if (entity == mc.f_91075_ && entity != player) {
            // Safety: If the spectated camera entity leaves the level, snap back to the player
            mc.m_91118_(player)
        }
    }
    /**
     * Checks run in a fixed order: captured hides the player, card form draws a card, then shadow
     * mobility may cancel. Only players that reach the end start a Trollhunter context, which
     * onRenderPlayerPost ends.
     */
    @SubscribeEvent
    fun onRenderPlayerPre(event: RenderPlayerEvent.Pre) {
        val player = event.getEntity()
        val data   = player.getNexusData()

        // Captured players are not rendered at all
        if (data.isCaptured) {
            // Captured players are hidden here, and onRenderNameplate hides their name tags.
            if (event.isCancelable) event.isCanceled = true
            return
        }
        // Players in card form render as a camera-facing card instead of the model
        if (data.inCardFormTicks > 0) {
            if (event.isCancelable) event.isCanceled = true
            val poseStack = event.getPoseStack()
            val bufferSource = event.getMultiBufferSource()
            val cardTex = ResourceLocation("nexuspowers", "textures/misc/husker_card.png")
            // The push here is matched by the pop at the end of the card branch, so the model
            // transform is not left changed.
            poseStack.m_85836_()
            poseStack.m_85837_(0.0, 1.0, 0.0)
            
            // Billboard Math
            val mc = Minecraft.m_91087_()
            val camera = mc.f_91063_.m_109153_()
            // The quad is turned by the negative camera yaw about Y and then the camera pitch
            // about X, so it stays facing the camera.
            poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-camera.m_90590_())) // Y
            poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(camera.m_90589_())) // X
            
            val posemat = poseStack.m_85850_().m_252922_()
            val norm = poseStack.m_85850_().m_252943_()
            val vc = bufferSource.m_6299_(RenderType.m_110473_(cardTex))
            
            val w = 0.5f
            val h = 1.0f
            
            // Each vertex is full white and opaque, uses the event's packed light and has a +z
            // normal.
            fun vert(vx: Float, vy: Float, u: Float, v: Float) {
                vc.m_252986_(posemat, vx, vy, 0f).m_6122_(255,255,255,255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(event.packedLight).m_252939_(norm, 0f, 0f, 1f).m_5752_()
            }
            // The card is 1 block wide and 2 tall and centred one block above the feet. The v
            // coordinate is 1 at the bottom, so the texture stays upright.
            vert(-w, -h, 0f, 1f)
            vert(-w, h, 0f, 0f)
            vert(w, h, 1f, 0f)
            vert(w, -h, 1f, 1f)
            poseStack.m_85849_()
            return
        }

        // ── Alastor shadow mobility ──────────────────────────────────────────
        if (com.nexus.nexuspowers.client.AlastorShadowMobilityRenderer.preparePlayerRender(event)) {
            // When preparePlayerRender returns true, the vanilla model is cancelled and the
            // Trollhunter context is never started for this player.
            event.isCanceled = true
            return
        }

        // Begin the Trollhunter render context for this player model
        val renderer = event.getRenderer()
        // The model is cast to PlayerModel. The begin call is paired with
        // TrollhunterRenderContext.end in onRenderPlayerPost.
        com.nexus.nexuspowers.client.TrollhunterRenderContext.begin(
            player, renderer.m_7200_() as net.minecraft.client.model.PlayerModel<*>
        )
    }

    @SubscribeEvent
    fun onRenderNameplate(event: RenderNameTagEvent) {
        val entity = event.getEntity()
        if (entity is Player && entity.getNexusData().isCaptured) {
            // DENY stops the name tag of a captured player from being drawn.
            event.result = Event.Result.DENY
        }
    }

    @SubscribeEvent
    fun onRenderPlayerPost(event: RenderPlayerEvent.Post) {
        val player = event.getEntity()
        val renderer = event.getRenderer()
        // Both finishing calls run for every player, before the character checks below return.
        com.nexus.nexuspowers.client.TrollhunterRenderContext.end(
            player, renderer.m_7200_() as net.minecraft.client.model.PlayerModel<*>
        )
        com.nexus.nexuspowers.client.AlastorShadowMobilityRenderer.finishPlayerRender(event)
        
        // The mask face is drawn only while TheMaskCharacter.isNight is true. The return means a
        // Mask player never gets the Alastor ground shadow.
        if (com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(player) == "mask") {
            val world = player.m_9236_()
            if (TheMaskCharacter.isNight(world)) {
                val renderer = event.getRenderer()
                val poseStack = event.getPoseStack()
                val bufferSource = event.getMultiBufferSource()
                com.nexus.nexuspowers.client.MaskFaceRenderer.render(player, renderer, poseStack, bufferSource, event.getPackedLight())
            }
            return
        }
        
        if (com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(player) != "alastor") return

        // Suppress planar ground marks while Alastor's body is off-plane (dash / glide / fly).
        if (com.nexus.nexuspowers.client.AlastorShadowMobilityRenderer.suppressClassicShadow(player))
            // While suppressClassicShadow is true, nothing more is drawn for this player.
            return
        
        // Find ground block to position the shadow accurately
        val world = player.m_9236_()
        // If no solid block is found in the scan, groundY stays at the player's own y, so the
        // shadow is drawn at the feet with full alpha.
        var groundY = player.m_20186_()
        val startBlockPos = player.m_20183_()
        // Scan downwards from feet to find solid ground
        for (dy in 0..16) {
            val pos = startBlockPos.m_6625_(dy)
            val state = world.m_8055_(pos)
            val shape = state.m_60812_(world, pos)
            if (!state.m_60795_() && !shape.m_83281_()) {
                // Found solid ground — use its top surface
                val maxY = shape.m_83297_(net.minecraft.core.Direction.Axis.Y)
                // A full block at y 63 gives 63 + 1.0 = 64.0. A non-finite maxY falls back to a
                // top of 1.0.
                groundY = pos.m_123342_() + (if (maxY.isFinite()) maxY else 1.0)
                break
            }
        }
        
        val dy = player.m_20186_() - groundY
        // The shadow fades by 20 alpha per block of height. At 2 blocks up, alpha is 255 - 40 =
        // 215. At 13 blocks it would be -5, which is clamped to 0.
        val alpha = (255 - (dy * 20.0).toInt()).coerceIn(0, 255)
        // At 12.75 blocks or more above the ground, alpha reaches 0 and nothing is drawn.
        if (alpha <= 0) return
        
        val poseStack = event.getPoseStack()
        // The pose is shifted down to the ground plus 0.015 and moved -0.5 on z, then turned 90
        // degrees about X so the quad lies flat. The pop at the end undoes all of this.
        poseStack.m_85836_()
        
        // Offset from player's logical center (FOOT) to the ground
        // If groundY is lower, translate downwards
        poseStack.m_85837_(0.0, groundY - player.m_20186_() + 0.015, -0.5)
        
        // Flat on ground
        poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(90.0f))
        
        val posemat = poseStack.m_85850_().m_252922_()
        val norm = poseStack.m_85850_().m_252943_()
        val tex = ResourceLocation("nexuspowers", "textures/misc/alastor_shadow.png")
        val ms = event.getMultiBufferSource()
        val vc = ms.m_6299_(RenderType.m_110473_(tex))
        
        // Half-height drives the size; half-width follows the texture's aspect ratio
        val h = 0.9f 
        // The half-width is 0.9 × 0.9347826, about 0.841, so the quad is about 1.68 by 1.8 blocks.
        val w = h * 0.9347826f
        
        fun vert(vx: Float, vy: Float, u: Float, v: Float) {
            vc.m_252986_(posemat, vx, vy, 0f).m_6122_(255, 255, 255, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(event.packedLight).m_252939_(norm, 0f, 0f, 1f).m_5752_()
        }
        // Unlike the card, v here runs from 0 at -h to 1 at +h, and alpha takes the faded value.
        vert(-w, -h, 0f, 0f)
        vert(-w, h, 0f, 1f)
        vert(w, h, 1f, 1f)
        vert(w, -h, 1f, 0f)
        
        poseStack.m_85849_()
    }

    @SubscribeEvent
    fun onRightClickEmpty(event: net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickEmpty) {
        // Only the main hand is handled, and the result of tryLilithInteract is ignored because
        // this event is not cancelled.
        if (event.hand != net.minecraft.world.InteractionHand.MAIN_HAND) return
        tryLilithInteract(event.entity)
    }

    @SubscribeEvent
    fun onRightClickBlock(event: net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock) {
        // Only the client-side level is handled, and only for the main hand, so the packet goes
        // out once per click.
        if (!event.level.f_46443_) return
        if (event.hand != net.minecraft.world.InteractionHand.MAIN_HAND) return
        
        // Interacting with a Might of Lilith takes precedence over the block click
        if (tryLilithInteract(event.entity)) {
            // A hit cancels the block click and reports SUCCESS.
            event.isCanceled = true
            event.cancellationResult = net.minecraft.world.InteractionResult.SUCCESS
        }
    }

    /**
     * Returns true only when a MightOfLilithInteractPacket was sent for the nearest block entity
     * hit within the allowed distance.
     */
    private fun tryLilithInteract(player: net.minecraft.world.entity.player.Player): Boolean {
        // The ray is 14 blocks long, but only hits within 6 blocks are accepted below.
        val reach = 14.0 // Ray length
        val eyePos = player.m_20299_(1f)
        val lookVec = player.m_20252_(1f)
        val endPos = eyePos.m_82549_(lookVec.m_82490_(reach))

        var closestBE: com.nexus.nexuspowers.block.MightOfLilithBlockEntity? = null
        var closestDistSq = Double.MAX_VALUE

        for (be in com.nexus.nexuspowers.block.MightOfLilithBlockEntity.CLIENT_INSTANCES) {
            if (be.m_58904_() == player.m_9236_()) {
                val p = be.m_58899_()
                // The box comes from MightOfLilithBlockEntity.interactionBounds, not from the box
                // built for shielding in onClientTick.
                val box = com.nexus.nexuspowers.block.MightOfLilithBlockEntity.interactionBounds(p)
                val hit = box.m_82371_(eyePos, endPos)
                if (hit.isPresent) {
                    val distSq = eyePos.m_82557_(hit.get())
                    // allowed is 14 - 8 = 6, so a hit counts only if distSq is at most 36. A hit 7
                    // blocks away, with distSq 49, is ignored.
                    val allowed = reach - 8.0 // Lower reach for actual clicks
                    if (distSq <= allowed * allowed && distSq < closestDistSq) {
                        closestDistSq = distSq
                        closestBE = be
                    }
                }
            }
        }

        if (closestBE != null) {
            val pos = closestBE.m_58899_()
            // Only the block position is sent, and what happens next depends on the server's
            // handling of the packet.
            NetworkHandler.CHANNEL.sendToServer(com.nexus.nexuspowers.network.MightOfLilithInteractPacket(pos))
            return true
        }
        // With no hit in range, the caller lets the click go on as normal.
        return false
    }
}
