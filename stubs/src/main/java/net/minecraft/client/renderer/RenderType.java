// Stand-in for the host's net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * Built-in types here are plain QUADS types with buffer size 256 and no composite state, and no
 * type sets state or draws, unlike the host.
 */
public class RenderType extends RenderStateShard {
    /**
     * cutout and translucent differ only by name here; the host gives them different shaders and
     * transparency.
     */
    private static final RenderType CUTOUT = plain("cutout", DefaultVertexFormat.BLOCK);
    private static final RenderType TRANSLUCENT = plain("translucent", DefaultVertexFormat.BLOCK);
    private static final RenderType GLINT = plain("glint", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType GLINT_DIRECT = plain("glint_direct", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType ENTITY_GLINT = plain("entity_glint", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType ENTITY_GLINT_DIRECT = plain("entity_glint_direct", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType GUI = plain("gui", DefaultVertexFormat.POSITION_COLOR);
    private static final Map<String, RenderType> BY_TEXTURE = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * affectsCrumbling and sortOnUpload are dropped; the host uses them for crumbling overlays and
     * for sorting translucent quads before upload.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    private static RenderType plain(String name, VertexFormat format) {
        return new RenderType(name, format, VertexFormat.Mode.QUADS, 256, false, false, () -> { }, () -> { });
    }

    private static RenderType textured(String kind, ResourceLocation texture) {
        // Caches one type per key, such as entity_translucent plus a colon and the location, but
        // the type keeps no texture, so types for different textures differ only by identity; the
        // host's types bind their texture.
        return BY_TEXTURE.computeIfAbsent(kind + ":" + texture, k -> plain(kind, DefaultVertexFormat.NEW_ENTITY));
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return create(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType m_110463_() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public static RenderType m_110466_() { return TRANSLUCENT; }

    public static RenderType glint() { return GLINT; }

    public static RenderType m_110490_() { return GLINT; }

    public static RenderType m_110493_() { return GLINT_DIRECT; }

    public static RenderType m_110496_() { return ENTITY_GLINT; }

    public static RenderType m_110499_() { return ENTITY_GLINT_DIRECT; }

    public static RenderType gui() { return GUI; }

    public static RenderType m_285907_() { return GUI; }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return textured("entity_cutout_no_cull", texture); }

    public static RenderType m_110458_(ResourceLocation texture) { return entityCutoutNoCull(texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return textured("entity_translucent", texture); }

    public static RenderType m_110473_(ResourceLocation texture) { return entityTranslucent(texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return textured("entity_translucent_emissive", texture); }

    public static RenderType m_234338_(ResourceLocation texture) { return entityTranslucentEmissive(texture); }

    public static class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // The state is stored but not applied, since setup and clear are empty; the host
            // builds them from the state's shards.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    public static class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final LayeringStateShard layeringState;
        final TexturingStateShard texturingState;
        final WriteMaskStateShard writeMaskState;
        final boolean outline;

        CompositeState(CompositeStateBuilder b, boolean outline) {
            textureState = b.textureState;
            shaderState = b.shaderState;
            transparencyState = b.transparencyState;
            depthTestState = b.depthTestState;
            cullState = b.cullState;
            lightmapState = b.lightmapState;
            overlayState = b.overlayState;
            layeringState = b.layeringState;
            texturingState = b.texturingState;
            writeMaskState = b.writeMaskState;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static CompositeStateBuilder m_110628_() { return builder(); }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private TexturingStateShard texturingState = DEFAULT_TEXTURING;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { textureState = s; return this; }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard s) { return setTextureState(s); }

            public CompositeStateBuilder setShaderState(ShaderStateShard s) { shaderState = s; return this; }

            public CompositeStateBuilder m_173292_(ShaderStateShard s) { return setShaderState(s); }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { transparencyState = s; return this; }

            public CompositeStateBuilder m_110685_(TransparencyStateShard s) { return setTransparencyState(s); }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { depthTestState = s; return this; }

            public CompositeStateBuilder m_110663_(DepthTestStateShard s) { return setDepthTestState(s); }

            public CompositeStateBuilder setCullState(CullStateShard s) { cullState = s; return this; }

            public CompositeStateBuilder m_110661_(CullStateShard s) { return setCullState(s); }

            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { lightmapState = s; return this; }

            public CompositeStateBuilder m_110671_(LightmapStateShard s) { return setLightmapState(s); }

            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { overlayState = s; return this; }

            public CompositeStateBuilder m_110677_(OverlayStateShard s) { return setOverlayState(s); }

            public CompositeStateBuilder setTexturingState(TexturingStateShard s) { texturingState = s; return this; }

            /** SRG.tsv infers setLayeringState; the call site passes a texturing shard (f_110151_). */
            public CompositeStateBuilder m_110683_(TexturingStateShard s) { return setTexturingState(s); }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { writeMaskState = s; return this; }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard s) { return setWriteMaskState(s); }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(this, outline); }

            public CompositeState m_110691_(boolean outline) { return createCompositeState(outline); }
        }
    }
}
