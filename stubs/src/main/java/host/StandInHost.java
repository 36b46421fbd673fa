// The stand-in host's start: loads the mod as Forge does, starts the integrated server, logs a player in with a client, ticks.
package host;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.joml.Matrix4f;
import thedarkcolour.kotlinforforge.KotlinModLoadingContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * {@code main} logs in the player named by the first argument (default "Dev") and reads standard input: "/..." runs as
 * that player's command, "hold", "press", "use" and "wait" act as the player (see {@link #main}), "stop" ends, any other
 * line is the player's chat; what the player receives is printed.
 * Tests call {@link #boot}, {@link #tick}, {@link #login}, {@link #press}, {@link #use}, {@link #chat}, {@link #command} and read the records.
 */
public class StandInHost {
    public static final String MOD_CLASS = "com.nexus.nexuspowers.NexusPowers";
    /** The mod, loaded once per process (its registries and buses are static, as in a game). */
    public static ModLoader loader;

    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = new Minecraft();
    public final UUID playerId;
    private final Queue<Runnable> toServer = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> toClient = new ConcurrentLinkedQueue<>();
    private int printed, printedBar;
    private final Map<Level, Integer> heardBefore = new java.util.IdentityHashMap<>();
    /** What the client's resource load built: shaders, entity, player-skin and block entity renderers, items' client extensions. */
    public RegisterShadersEvent shaders;
    public final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new LinkedHashMap<>();
    public final Map<String, PlayerRenderer> playerRenderers = new LinkedHashMap<>();
    public final Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = new LinkedHashMap<>();
    public final Map<net.minecraft.world.item.Item, net.minecraftforge.client.extensions.common.IClientItemExtensions> itemExtensions = new LinkedHashMap<>();

    /** Loads the mod (first call), starts a server and logs the player in with the integrated client. */
    public static synchronized StandInHost boot(String playerName) {
        FMLEnvironment.production = Boolean.getBoolean("fml.production");
        if (loader == null) {
            try {
                loader = ModLoader.load(Class.forName(MOD_CLASS));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("The mod is not on the classpath", e);
            }
            loader.attributes.forEach(DefaultAttributes::put);
        }
        return new StandInHost(playerName);
    }

    private StandInHost(String playerName) {
        playerId = uuidOf(playerName);
        Minecraft.setInstance(client);
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        SimpleChannel.transport = (channel, direction, recipient, buf) -> {
            if (direction == NetworkDirection.PLAY_TO_SERVER) toServer.add(() -> channel.receive(buf, direction, player()));
            else if (recipient.getUUID().equals(playerId)) toClient.add(() -> channel.receive(buf, direction, null));
        };
        ServerPlayer player = login(playerName);
        ClientLevel level = new ClientLevel(player.level().dimension());
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile());
        local.setId(player.getId());
        local.m_6021_(player.getX(), player.getY(), player.getZ());
        level.m_7967_(local);
        client.setLevel(level);
        client.setPlayer(local);
        loadClientResources();
        client.getSoundManager().reload();
        for (KeyMapping key : loader.keyMappings.getKeyMappings()) while (key.consumeClick()) { } // clicks an earlier host left (the mappings are static)
    }

    /** The client's resource load, as the game runs it: core shaders, model layers, renderers, then the layers added to them. */
    private void loadClientResources() {
        KotlinModLoadingContext.get().getKEventBus().post(shaders = new RegisterShadersEvent(client.getResourceManager()));
        loader.layerDefinitions.getLayers().forEach(client.getEntityModels()::register);
        loader.renderers.getEntityRenderers().forEach((type, p) -> entityRenderers.put(type, p.create(new EntityRendererProvider.Context())));
        loader.renderers.getBlockEntityRenderers().forEach((type, p) -> blockEntityRenderers.put(type, p.create(new BlockEntityRendererProvider.Context())));
        for (String skin : new String[] {"default", "slim"}) playerRenderers.put(skin, new PlayerRenderer(new EntityRendererProvider.Context(), skin.equals("slim")));
        KotlinModLoadingContext.get().getKEventBus().post(new EntityRenderersEvent.AddLayers(entityRenderers, new LinkedHashMap<>(playerRenderers)));
        for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) item.initializeClient(e -> itemExtensions.put(item, e));
    }

    /** One frame as the game draws it: the camera at the player's eyes, each level stage with the players and block entities in it, the HUD overlays, the open screen. */
    public void renderFrame(GuiGraphics gui, float partialTick) {
        LocalPlayer p = localPlayer();
        Camera camera = client.getGameRenderer().getMainCamera();
        camera.setup(p, p.getEyePosition(partialTick), p.getXRot(), p.getYRot());
        PoseStack pose = new PoseStack();
        for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_WEATHER, RenderLevelStageEvent.Stage.AFTER_LEVEL}) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) for (BlockEntity be : client.f_91073_.blockEntityList()) {
                @SuppressWarnings("unchecked") BlockEntityRenderer<BlockEntity> r = (BlockEntityRenderer<BlockEntity>) blockEntityRenderers.get(be.getType());
                if (r == null) continue;
                pose.pushPose();
                Vec3 at = Vec3.atLowerCornerOf(be.getBlockPos()).subtract(camera.getPosition());
                pose.translate(at.x, at.y, at.z);
                r.render(be, partialTick, pose, gui.bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) for (AbstractClientPlayer other : client.f_91073_.players()) {
                PlayerRenderer r = playerRenderers.get(other.getModelName());
                if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(other, r, partialTick, pose, gui.bufferSource(), 0xF000F0))) continue;
                r.render(other, other.getYRot(), partialTick, pose, gui.bufferSource(), 0xF000F0);
                MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(other, r, partialTick, pose, gui.bufferSource(), 0xF000F0));
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, new Matrix4f(), p.f_19797_, partialTick, camera, new Frustum()));
        }
        for (var o : loader.guiOverlays.getOverlays()) if (o.overlay() != null) o.overlay().render(new ForgeGui(), gui, partialTick, gui.guiWidth(), gui.guiHeight());
        Screen screen = client.getScreen();
        if (screen != null) screen.render(gui, gui.guiWidth() / 2, gui.guiHeight() / 2, partialTick);
    }

    /** A player joins the server in the overworld at its spawn (a second player has no client of its own). */
    public ServerPlayer login(String name) {
        ServerLevel overworld = server.overworld();
        ServerPlayer p = new ServerPlayer(server, overworld, new GameProfile(uuidOf(name), name));
        p.setConnection(new ServerGamePacketListenerImpl(p));
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** An offline-mode player's id. */
    public static UUID uuidOf(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public void logout(ServerPlayer p) { server.getPlayerList().remove(p); }

    /** The player on this host's client, as the server has it now (a new object after respawn). */
    public ServerPlayer player() { return server.getPlayerList().getPlayer(playerId); }

    public LocalPlayer localPlayer() { return client.f_91074_; }

    /** n game ticks: packets to the server, the server tick, the inventory sync, then the client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            drain(toServer);
            server.tickServer();
            syncInventory();
            clientTick();
        }
    }

    /** Each player's inventory (hands and armour in it) and Curios stacks, copied to its client copy where they changed, as the game syncs them. */
    private void syncInventory() {
        if (client.f_91073_ != null) for (AbstractClientPlayer copy : client.f_91073_.players()) {
            ServerPlayer p = server.getPlayerList().getPlayer(copy.getUUID());
            if (p == null) continue;
            Inventory from = p.getInventory(), to = copy.getInventory();
            for (int i = 0; i < from.getContainerSize(); i++) if (!ItemStack.matches(from.getItem(i), to.getItem(i))) to.setItem(i, from.getItem(i).copy());
            Map<String, ICurioStacksHandler> worn = CuriosApi.getCuriosInventory(p).orElseThrow(IllegalStateException::new).getCurios();
            CuriosApi.getCuriosInventory(copy).orElseThrow(IllegalStateException::new).getCurios().forEach((id, stacks) -> {
                IDynamicStackHandler src = worn.get(id).getStacks(), dst = stacks.getStacks();
                if (dst.getSlots() < src.getSlots()) dst.grow(src.getSlots() - dst.getSlots()); else if (dst.getSlots() > src.getSlots()) dst.shrink(dst.getSlots() - src.getSlots());
                for (int i = 0; i < src.getSlots(); i++) if (!ItemStack.matches(src.getStackInSlot(i), dst.getStackInSlot(i))) dst.setStackInSlot(i, src.getStackInSlot(i).copy());
            });
        }
    }

    public void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        drain(toClient);
        client.tick();
        if (client.f_91073_ != null) client.f_91073_.tickWithEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void drain(Queue<Runnable> q) {
        for (Runnable r; (r = q.poll()) != null; ) r.run();
    }

    /** Presses and releases the key mapping with this name (e.g. "key.nexuspowers.ability1"), then runs one tick. */
    public void press(String mappingName) {
        KeyMapping key = loader.keyMappings.getKeyMappings().stream().filter(k -> k.getName().equals(mappingName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No key mapping " + mappingName));
        key.click();
        clientTick();
        key.setDown(false);
        tick(1);
    }

    /** A right-click with the item in the hand, at no block. */
    public InteractionResult use(InteractionHand hand) { return use(hand, null, null); }

    /** A right-click with the main hand on the block's face. */
    public InteractionResult use(BlockPos pos, Direction face) { return use(InteractionHand.MAIN_HAND, pos, face); }

    /**
     * The host's player right-clicks with the hand, on the block's face (pos null: at no block). The client posts RightClickBlock,
     * else RightClickItem (RightClickEmpty with an empty hand, which ends there). Cancelled or not, the client sends the use on,
     * as the game does, and the server runs it at once (no tick): RightClickBlock, the block's use, the held item's useOn; unless
     * one of these took the click and the hand holds an item, RightClickItem and the item's use, whose stack goes back in the hand.
     * Returns the server's result.
     */
    public InteractionResult use(InteractionHand hand, BlockPos pos, Direction face) {
        BlockHitResult hit = pos == null ? null : new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        LocalPlayer local = localPlayer();
        if (hit != null) MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(local, hand, pos, hit));
        else if (!local.getItemInHand(hand).isEmpty()) MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(local, hand));
        else { MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(local, hand)); return InteractionResult.PASS; }
        return serverUse(player(), hand, hit);
    }

    private static InteractionResult serverUse(ServerPlayer p, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        if (hit != null) {
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos(), hit);
            if (MinecraftForge.EVENT_BUS.post(click)) return click.getCancellationResult();
            InteractionResult r = level.getBlockState(hit.getBlockPos()).use(level, p, hand, hit);
            if (r.consumesAction()) return r;
            if (!p.getItemInHand(hand).isEmpty() && (r = p.getItemInHand(hand).getItem().m_6225_(new UseOnContext(p, hand, hit))).consumesAction()) return r;
        }
        if (p.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem click = new PlayerInteractEvent.RightClickItem(p, hand);
        if (MinecraftForge.EVENT_BUS.post(click)) return click.getCancellationResult();
        InteractionResultHolder<ItemStack> used = p.getItemInHand(hand).getItem().m_7203_(level, p, hand);
        p.setItemInHand(hand, used.getObject());
        return used.getResult();
    }

    /** The host's player gets one of the item (an id such as nexuspowers:red_knife) in the slot: mainhand, offhand, head, chest, legs, feet or a Curios slot. */
    public void hold(String id, String slot) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        tag.putByte("Count", (byte) 1);
        ItemStack stack = ItemStack.of(tag);
        if (stack.isEmpty()) throw new IllegalArgumentException("No item " + id);
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.getName().equals(slot)) { player().setItemSlot(s, stack); return; }
        ICurioStacksHandler curio = CuriosApi.getCuriosInventory(player()).orElseThrow(IllegalStateException::new).getCurios().get(slot);
        if (curio == null) throw new IllegalArgumentException("No slot " + slot);
        curio.getStacks().setStackInSlot(0, stack);
    }

    /** The player's chat line: ServerChatEvent, then (unless cancelled) the message to every player. */
    public void chat(ServerPlayer p, String text) {
        ServerChatEvent event = new ServerChatEvent(p, text, Component.literal("<" + p.getGameProfile().getName() + "> " + text));
        if (!MinecraftForge.EVENT_BUS.post(event)) server.getPlayerList().broadcastSystemMessage(event.getMessage(), false);
    }

    /** Runs a command (with or without the leading slash) as the player, an operator as in single-player with cheats. */
    public int command(ServerPlayer p, String line) {
        CommandSourceStack source = new CommandSourceStack(p, p.position(), p.serverLevel(), 4, p.getGameProfile().getName(), p.getDisplayName(), server, p);
        return server.getCommands().performPrefixedCommand(source, line);
    }

    // ---- records ----
    public List<Component> messages(ServerPlayer p) { return p.receivedMessages; }

    public static Queue<SimpleChannel.SentPacket> packets() { return SimpleChannel.SENT; }

    public List<Level.PlayedSound> sounds() {
        List<Level.PlayedSound> out = new ArrayList<>();
        server.getAllLevels().forEach(l -> out.addAll(l.playedSounds));
        return out;
    }

    /** Prints what the host's player received since the last call: chat, the action bar ("[bar] ..."), the sounds played in its level ("[sound] ..."). */
    public void printNew() {
        List<Component> all = messages(player()), bar = player().receivedActionBar;
        List<Level.PlayedSound> heard = player().level().playedSounds;
        if (printed > all.size()) printed = 0;
        if (printedBar > bar.size()) printedBar = 0;
        for (; printed < all.size(); printed++) System.out.println(all.get(printed).getString());
        for (; printedBar < bar.size(); printedBar++) System.out.println("[bar] " + bar.get(printedBar).getString());
        for (int i = heardBefore.getOrDefault(player().level(), 0); i < heard.size(); i++) System.out.println("[sound] " + heard.get(i).sound().getLocation());
        heardBefore.put(player().level(), heard.size());
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) logout(p);
        server.halt(false);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        SimpleChannel.transport = null;
    }

    /** A block face by name (up, down, north, south, east, west). */
    private static Direction faceOf(String name) {
        Direction face = Direction.m_122402_(name);
        if (face == null) throw new IllegalArgumentException("No face " + name);
        return face;
    }

    /**
     * Reads the player's input a line at a time: "/..." runs as the command; "hold ID [SLOT]" gives one of the item in the
     * slot (mainhand unless given; offhand, head, chest, legs, feet, or a Curios slot such as necklace); "press MAPPING"
     * presses the key mapping (ability1 stands for key.nexuspowers.ability1); "use [offhand]" right-clicks at no block,
     * "use X Y Z FACE" on the block's face; "wait TICKS" lets ticks pass; "stop" ends; any other line is chat.
     */
    public static void main(String[] args) throws Exception {
        StandInHost host = boot(args.length > 0 ? args[0] : "Dev");
        host.tick(1);
        System.out.println("[host] " + host.player().getGameProfile().getName() + " joined. Type /commands, chat, or stop.");
        host.printNew();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            String[] w = line.split("\\s+");
            try {
                if (line.startsWith("/")) host.command(host.player(), line);
                else if (w[0].equals("hold") && (w.length == 2 || w.length == 3)) host.hold(w[1], w.length == 3 ? w[2] : "mainhand");
                else if (w[0].equals("press") && w.length == 2) host.press(w[1].startsWith("key.") ? w[1] : "key.nexuspowers." + w[1]);
                else if (w[0].equals("use") && w.length <= 2) host.use(w.length == 2 && w[1].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
                else if (w[0].equals("use") && w.length == 5) host.use(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), faceOf(w[4]));
                else if (w[0].equals("wait") && w.length == 2) host.tick(Integer.parseInt(w[1]));
                else host.chat(host.player(), line);
            } catch (IllegalArgumentException e) {
                System.out.println("[host] " + e.getMessage());
            }
            host.tick(1);
            host.renderFrame(new GuiGraphics(host.client), 0F);
            host.printNew();
        }
        host.stop();
        System.out.println("[host] stopped.");
    }
}
