/*
 * Switches the client's post-processing shader to match whatever mob the camera player possesses.
 * The tick hook compares the player's possessed id with the last one seen and calls m_109106_ only
 * when it changes, or once when the camera entity stops being a player. The checkEntityPostEffect
 * hook then loads a shader chosen by the possessed mob's type. It cancels the vanilla choice
 * whenever a possessed entity is found, and falls back to vanilla when no possession is active or
 * the entity is missing.
 */
package com.nexus.nexuspowers.mixin;

import com.nexus.nexuspowers.NexusPowersKt;
import com.nexus.nexuspowers.capability.NexusData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * Uses -1 both for "nothing seen yet" and for "not possessing", the same marker checked in
     * onCheckEntityPostEffect.
     */
    @Unique
    private int nexuspowers$lastPossessedEntityId = -1;

    /**
     * Runs at the end of every renderer tick; storing the id first means m_109106_ runs once per
     * change and not on every tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void onTick(CallbackInfo ci) {
        var entity = Minecraft.m_91087_().m_91288_();
        if (entity instanceof Player player) {
            NexusData data = NexusPowersKt.getNexusData(player);
            int possessedId = data.getPossessedEntityId();
            if (possessedId != nexuspowers$lastPossessedEntityId) {
                // For example, if the id goes from -1 to 57 and later back to -1, m_109106_ runs
                // once at each change.
                nexuspowers$lastPossessedEntityId = possessedId;
                ((GameRenderer) (Object) this).m_109106_(entity); // re-evaluate the post effect for the new
                                                                  // possession state
            }
        } else {
            // When the camera entity is not a player (for example null), the field is reset once
            // so a later return to a player counts as a change.
            if (nexuspowers$lastPossessedEntityId != -1) {
                nexuspowers$lastPossessedEntityId = -1;
                ((GameRenderer) (Object) this).m_109106_(entity);
            }
        }
    }

    @Inject(method = "checkEntityPostEffect", at = @At("HEAD"), cancellable = true)
    private void onCheckEntityPostEffect(net.minecraft.world.entity.Entity pEntity, CallbackInfo ci) {
        if (pEntity instanceof Player player) {
            NexusData data = NexusPowersKt.getNexusData(player);
            int possessedId = data.getPossessedEntityId();
            // -1 means nothing is possessed, and vanilla then picks the effect as usual.
            if (possessedId != -1) {
                // The lookup can return null, for example when the entity is not loaded on this
                // client, and vanilla handling then continues.
                net.minecraft.world.entity.Entity possessed = player.m_9236_().m_6815_(possessedId);
                if (possessed != null) {
                    // m_109086_ runs only when m_109149_() gives a non-null value, and always
                    // before any new shader is loaded.
                    if (((GameRenderer) (Object) this).m_109149_() != null) {
                        ((GameRenderer) (Object) this).m_109086_();
                    }
                    // Matching uses instanceof, so subclasses also match: a Husk, which extends
                    // Zombie, gets green.json. A possessed mob of any type not listed loads
                    // nothing here.
                    if (possessed instanceof Creeper) {
                        ((GameRenderer) (Object) this).m_109128_(
                                new ResourceLocation("shaders/post/creeper.json"));
                    } else if (possessed instanceof net.minecraft.world.entity.monster.EnderMan) {
                        // Enderman: inverted colors
                        ((GameRenderer) (Object) this).m_109128_(
                                new ResourceLocation("shaders/post/invert.json"));
                    } else if (possessed instanceof net.minecraft.world.entity.monster.Spider
                            || possessed instanceof net.minecraft.world.entity.monster.CaveSpider) {
                        // Spider: spider vision shader
                        ((GameRenderer) (Object) this).m_109128_(
                                new ResourceLocation("shaders/post/spider.json"));
                    } else if (possessed instanceof net.minecraft.world.entity.monster.Zombie) {
                        // Zombie: green shader
                        ((GameRenderer) (Object) this).m_109128_(
                                new ResourceLocation("shaders/post/green.json"));
                    } else if (possessed instanceof net.minecraft.world.entity.monster.AbstractSkeleton) {
                        // Skeleton: Desaturate shader
                        ((GameRenderer) (Object) this).m_109128_(
                                new ResourceLocation("shaders/post/desaturate.json"));
                    }
                    // Cancels even when no branch matched, so vanilla's own effect choice is
                    // skipped for every found possessed entity.
                    ci.cancel();
                }
            }
        }
    }
}
