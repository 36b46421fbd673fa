// Stand-in for the host's net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Setup and clear runnables are stored but never run, so no shard here changes render state; the
 * host's shards set blending, depth, culling, masks and shaders when a type is drawn.
 */
public class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard GLINT_TRANSPARENCY = new TransparencyStateShard("glint_transparency");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    protected static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==");
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final TexturingStateShard DEFAULT_TEXTURING = new TexturingStateShard("default_texturing");
    protected static final TexturingStateShard ENTITY_GLINT_TEXTURING = new TexturingStateShard("entity_glint_texturing");
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering");
    protected static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    protected static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    /**
     * All four glint shader shards use the plain glint getter, which yields null in this stub; the
     * host gives each its own shader.
     */
    protected static final ShaderStateShard RENDERTYPE_GLINT_SHADER = new ShaderStateShard(GameRenderer::getRendertypeGlintShader);
    protected static final ShaderStateShard RENDERTYPE_GLINT_DIRECT_SHADER = new ShaderStateShard(GameRenderer::getRendertypeGlintShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_GLINT_SHADER = new ShaderStateShard(GameRenderer::getRendertypeGlintShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER = new ShaderStateShard(GameRenderer::getRendertypeGlintShader);

    protected static final CullStateShard f_110110_ = NO_CULL;
    protected static final DepthTestStateShard f_110112_ = EQUAL_DEPTH_TEST;
    protected static final DepthTestStateShard f_110113_ = LEQUAL_DEPTH_TEST;
    protected static final WriteMaskStateShard f_110114_ = COLOR_DEPTH_WRITE;
    protected static final WriteMaskStateShard f_110115_ = COLOR_WRITE;
    protected static final TransparencyStateShard f_110137_ = GLINT_TRANSPARENCY;
    protected static final TransparencyStateShard f_110139_ = TRANSLUCENT_TRANSPARENCY;
    protected static final TexturingStateShard f_110151_ = ENTITY_GLINT_TEXTURING;
    protected static final LightmapStateShard f_110152_ = LIGHTMAP;
    protected static final LightmapStateShard f_110153_ = NO_LIGHTMAP;
    protected static final OverlayStateShard f_110154_ = OVERLAY;
    protected static final ShaderStateShard f_173081_ = RENDERTYPE_GLINT_SHADER;
    protected static final ShaderStateShard f_173082_ = RENDERTYPE_GLINT_DIRECT_SHADER;
    protected static final ShaderStateShard f_173083_ = RENDERTYPE_ENTITY_GLINT_SHADER;
    protected static final ShaderStateShard f_173084_ = RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override public String toString() { return name; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name, () -> { }, () -> { }); }

        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, boolean enabled) {
            super(name, () -> { }, () -> { });
            this.enabled = enabled;
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) { super("cull", cull); }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap", lightmap); }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay", overlay); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * The function is dropped, so every depth shard is alike and sets nothing; the host sets
         * the depth function it names.
         */
        public DepthTestStateShard(String function) { super("depth_test", () -> { }, () -> { }); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * Both flags are ignored, so the two masks are alike; the host sets color and depth writes
         * from them.
         */
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", () -> { }, () -> { }); }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name) { super(name, () -> { }, () -> { }); }

        public TexturingStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) { super(name, () -> { }, () -> { }); }

        public LayeringStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() { super("no_texture", () -> { }, () -> { }); }

        public EmptyTextureStateShard(Runnable setup, Runnable clear) { super("texture", setup, clear); }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        /**
         * blur and mipmap are ignored and nothing is bound, unlike the host.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> { }, () -> { });
            this.texture = texture;
        }

        public ResourceLocation texture() { return texture; }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> { }, () -> { });
            this.shader = shader;
        }

        public ShaderStateShard() { this(() -> null); }

        public ShaderInstance shader() { return shader.get(); }
    }
}
