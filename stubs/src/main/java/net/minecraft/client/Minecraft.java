// Stand-in for the host's net.minecraft.client.Minecraft.
package net.minecraft.client;

import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance = new Minecraft();

    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final Gui f_91065_ = new Gui(this);
    public final Options f_91066_ = new Options();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Entity f_91075_;
    public Screen f_91080_;
    public ParticleEngine particleEngine = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    /** The client's resources: the assets on the classpath, as the mod's jar supplies them. */
    private final ResourceProvider resourceManager = ResourceManager.CLASSPATH;
    private final java.util.Map<String, TextureAtlasSprite> sprites = new java.util.concurrent.ConcurrentHashMap<>();
    private int windowWidth = 854;
    private int windowHeight = 480;

    public Minecraft() { }

    public static Minecraft getInstance() { return instance; }

    public static Minecraft m_91087_() { return instance; }

    public static void setInstance(Minecraft minecraft) { instance = minecraft; }

    public LocalPlayer getPlayer() { return f_91074_; }

    public void setPlayer(LocalPlayer player) { f_91074_ = player; }

    public ClientLevel getLevel() { return f_91073_; }

    public void setLevel(ClientLevel level) { f_91073_ = level; }

    public Font getFont() { return f_91062_; }

    public GameRenderer getGameRenderer() { return f_91063_; }

    public Screen getScreen() { return f_91080_; }

    /**
     * Initialises the new screen at a fixed 854 by 480, whereas the real client uses the window's
     * GUI-scaled size and may open another screen in place of null.
     */
    public void setScreen(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) f_91080_.removed();
        f_91080_ = screen;
        if (screen != null) screen.init(this, windowWidth, windowHeight);
    }

    public void m_91152_(Screen screen) { setScreen(screen); }

    /**
     * Falls back to the player when no camera entity is set, whereas the real client returns its
     * camera field as is.
     */
    public Entity getCameraEntity() { return f_91075_ != null ? f_91075_ : f_91074_; }

    public Entity m_91288_() { return getCameraEntity(); }

    public void setCameraEntity(Entity entity) {
        f_91075_ = entity;
        f_91063_.checkEntityPostEffect(entity);
    }

    public void m_91118_(Entity entity) { setCameraEntity(entity); }

    public SoundManager getSoundManager() { return soundManager; }

    public SoundManager m_91106_() { return soundManager; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public ItemRenderer m_91291_() { return itemRenderer; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public EntityModelSet m_167973_() { return entityModels; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }

    public ResourceProvider getResourceManager() { return resourceManager; }

    public ResourceProvider m_91098_() { return resourceManager; }

    /** The atlas's sprites, each made once and then the same object, as a stitched atlas hands them out. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // Any id gets a sprite, whereas a real atlas hands back its missing sprite for ids it
        // never stitched.
        return id -> sprites.computeIfAbsent(atlas + "/" + id, k -> new TextureAtlasSprite(id));
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return getTextureAtlas(atlas); }

    /**
     * Runs the task at once on the calling thread, whereas the real client queues it for the
     * render thread when called from elsewhere.
     */
    public void execute(Runnable task) { task.run(); }

    /** One client tick: the open screen, the renderer, particles and tickable sounds. */
    public void tick() {
        if (f_91080_ != null) f_91080_.tick();
        f_91063_.tick();
        particleEngine.tick();
        soundManager.tick();
    }
}
