/*
 * Holds the client render types for the mod: a per-texture dissolve type for Alastor skins and
 * four green glint types. The two Alastor shaders live in volatile static fields that outside code
 * fills through the setters. The dissolve type reads its shader lazily through a shard that falls
 * back to a built-in shader while none is set. ItemRendererMixin swaps vanilla glint types for the
 * green ones when drawing the radio staff, and MultiBufferSourceMixin gives those four types
 * buffers of their own.
 */
package com.nexus.nexuspowers.client;

import net.minecraft.resources.ResourceLocation;

/**
 * Subclassing gives unqualified access to the inherited shard constants (f_110139_, f_173081_ and
 * the rest) used in the state chains below.
 */
public class ModRenderTypes extends net.minecraft.client.renderer.RenderStateShard {
    /**
     * Volatile so a shader stored by one thread is seen by whichever thread later renders or calls
     * the getter; it stays null until setAlastorDissolveShader runs.
     */
    private static volatile net.minecraft.client.renderer.ShaderInstance alastorDissolveShader;
    private static volatile net.minecraft.client.renderer.ShaderInstance alastorSmokeShader;
    /**
     * One cached dissolve type per skin texture; computeIfAbsent on a ConcurrentHashMap builds
     * each entry once, so repeat calls for the same texture return the same instance.
     */
    private static final java.util.Map<ResourceLocation, net.minecraft.client.renderer.RenderType> ALASTOR_DISSOLVE_TYPES = new java.util.concurrent.ConcurrentHashMap<>();

    public static void setAlastorDissolveShader(net.minecraft.client.renderer.ShaderInstance shader) {
        alastorDissolveShader = shader;
    }

    public static void setAlastorSmokeShader(net.minecraft.client.renderer.ShaderInstance shader) {
        alastorSmokeShader = shader;
    }

    public static net.minecraft.client.renderer.ShaderInstance getAlastorDissolveShader() {
        return alastorDissolveShader;
    }

    /**
     * Nothing in this class falls back for the smoke shader, so callers get null until
     * setAlastorSmokeShader has run.
     */
    public static net.minecraft.client.renderer.ShaderInstance getAlastorSmokeShader() {
        return alastorSmokeShader;
    }

    /**
     * The type name is built from the texture's namespace and path with '/' turned into '_', so
     * "nexuspowers:textures/entity/alastor.png" gives
     * "nexuspowers_alastor_dissolve_nexuspowers_textures_entity_alastor.png", and each texture
     * gets a distinct name. Every type made here shares the lazy ALASTOR_DISSOLVE_SHADER shard.
     */
    public static net.minecraft.client.renderer.RenderType alastorDissolve(ResourceLocation skin) {
        return ALASTOR_DISSOLVE_TYPES.computeIfAbsent(skin, tex -> net.minecraft.client.renderer.RenderType.m_173215_(
                "nexuspowers_alastor_dissolve_" + tex.m_135827_() + "_" + tex.m_135815_().replace('/', '_'),
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                256,
                true,
                false,
                net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
                        .m_173292_(ALASTOR_DISSOLVE_SHADER)
                        .m_173290_(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(tex, false, false))
                        .m_110685_(f_110139_)
                        .m_110663_(f_110113_)
                        .m_110661_(f_110110_)
                        .m_110671_(f_110152_)
                        .m_110677_(f_110154_)
                        .m_110687_(f_110114_)
                        .m_110691_(false)
        ));
    }

    /**
     * Although declared below alastorDissolve, this field is set during class initialization,
     * before any call to that method can run its lambda. The supplier is read at draw time, so a
     * shader set after the types were cached is still picked up.
     */
    private static final net.minecraft.client.renderer.RenderStateShard.ShaderStateShard ALASTOR_DISSOLVE_SHADER =
            new net.minecraft.client.renderer.RenderStateShard.ShaderStateShard(() -> {
                // Reads the volatile field once into a local so the null check and the returned
                // value are the same reference; while unset, m_172679_() is used instead.
                net.minecraft.client.renderer.ShaderInstance s = alastorDissolveShader;
                return s != null ? s : net.minecraft.client.renderer.GameRenderer.m_172679_();
            });

    /**
     * The four green glint types share the same texture and state chain and differ only in name
     * and shader shard (f_173081_ to f_173084_); ItemRendererMixin maps one vanilla type onto each
     * of them.
     */
    public static final net.minecraft.client.renderer.RenderType GREEN_GLINT = net.minecraft.client.renderer.RenderType
            .m_173215_(
                    "green_glint",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173081_)
                            .m_173290_(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(
                                    new ResourceLocation("nexuspowers", "textures/misc/enchanted_glint_green.png"),
                                    true, false))
                            .m_110687_(f_110115_)
                            .m_110663_(f_110112_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110153_)
                            .m_110685_(f_110137_)
                            .m_110683_(f_110151_)
                            .m_110691_(false));

    /**
     * Same as GREEN_GLINT except for its name and the f_173082_ shader shard.
     */
    public static final net.minecraft.client.renderer.RenderType GREEN_GLINT_DIRECT = net.minecraft.client.renderer.RenderType
            .m_173215_(
                    "green_glint_direct",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173082_)
                            .m_173290_(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(
                                    new ResourceLocation("nexuspowers", "textures/misc/enchanted_glint_green.png"),
                                    true, false))
                            .m_110687_(f_110115_)
                            .m_110663_(f_110112_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110153_)
                            .m_110685_(f_110137_)
                            .m_110683_(f_110151_)
                            .m_110691_(false));

    /**
     * Same as GREEN_GLINT except for its name and the f_173083_ shader shard.
     */
    public static final net.minecraft.client.renderer.RenderType GREEN_ENTITY_GLINT = net.minecraft.client.renderer.RenderType
            .m_173215_(
                    "green_entity_glint",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173083_)
                            .m_173290_(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(
                                    new ResourceLocation("nexuspowers", "textures/misc/enchanted_glint_green.png"),
                                    true, false))
                            .m_110687_(f_110115_)
                            .m_110663_(f_110112_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110153_)
                            .m_110685_(f_110137_)
                            .m_110683_(f_110151_)
                            .m_110691_(false));

    /**
     * Same as GREEN_GLINT except for its name and the f_173084_ shader shard.
     */
    public static final net.minecraft.client.renderer.RenderType GREEN_ENTITY_GLINT_DIRECT = net.minecraft.client.renderer.RenderType
            .m_173215_(
                    "green_entity_glint_direct",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173084_)
                            .m_173290_(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(
                                    new ResourceLocation("nexuspowers", "textures/misc/enchanted_glint_green.png"),
                                    true, false))
                            .m_110687_(f_110115_)
                            .m_110663_(f_110112_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110153_)
                            .m_110685_(f_110137_)
                            .m_110683_(f_110151_)
                            .m_110691_(false));

    /**
     * Passes its arguments straight to the superclass; everything else in this document uses only
     * the class's static members.
     */
    public ModRenderTypes(String pName, Runnable pSetupState, Runnable pClearState) {
        super(pName, pSetupState, pClearState);
    }
}
