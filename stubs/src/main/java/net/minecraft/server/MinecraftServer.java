// Stand-in for the host's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The integrated server: the overworld, nether and end plus any level the host adds, its players and commands. */
public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final List<Runnable> pending = new ArrayList<>();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
        // Here the levels come from the three fixed keys and a classpath scan for dimension files,
        // while the host builds its levels from its level stem registry when the world loads.
        addLevel(Level.f_46428_);
        addLevel(Level.NETHER);
        addLevel(Level.END);
        for (ResourceLocation id : datapackDimensions()) addLevel(ResourceKey.create(Registries.f_256858_, id));
    }

    /** The ids of every data/<namespace>/dimension/<path>.json on the classpath (directories and jars). */
    public static List<ResourceLocation> datapackDimensions() {
        List<ResourceLocation> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        files.map(f -> data.relativize(f).toString().replace('\\', '/')).forEach(rel -> addDimension(out, rel));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    String jar = root.getPath().substring("file:".length(), root.getPath().indexOf('!'));
                    try (JarFile file = new JarFile(URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                        file.stream().map(JarEntry::getName).filter(n -> n.startsWith("data/")).forEach(n -> addDimension(out, n.substring(5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list datapack dimensions", e);
        }
        return out;
    }

    private static void addDimension(List<ResourceLocation> out, String rel) {
        String[] parts = rel.split("/", 3);
        if (parts.length == 3 && parts[1].equals("dimension") && parts[2].endsWith(".json")) {
            ResourceLocation id = new ResourceLocation(parts[0], parts[2].substring(0, parts[2].length() - 5));
            if (!out.contains(id)) out.add(id);
        }
    }

    public ServerLevel addLevel(ResourceKey<Level> dimension) { return levels.computeIfAbsent(dimension, d -> new ServerLevel(this, d)); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel overworld() { return m_129783_(); }
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return m_129880_(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return m_6846_(); }
    public Commands m_129892_() { return commands; }
    public Commands getCommands() { return m_129892_(); }
    public CommandSourceStack m_129893_() {
        ServerLevel level = m_129783_();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.m_220360_()), level, 4, "Server", Component.literal("Server"), this, null);
    }

    public int getTickCount() { return tickCount; }
    /**
     * The wait argument is ignored in this stub; the host's halt joins the server thread when it
     * is true.
     */
    public void halt(boolean wait) { running = false; }

    /** Runs the task at the start of the next tick, as the server thread would. */
    public void execute(Runnable task) { synchronized (pending) { pending.add(task); } }

    /** One server tick as Forge posts it: ServerTickEvent START, queued tasks, each level (LevelTickEvent around its clock, block entities and entities), END. */
    public void tickServer() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, () -> true, this));
        List<Runnable> tasks;
        synchronized (pending) { tasks = new ArrayList<>(pending); pending.clear(); }
        tasks.forEach(Runnable::run);
        tickCount++;
        // Only levels are ticked in this stub; the host's tick also runs network connections, the
        // player list and periodic autosaves.
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tickWithEntities();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, () -> true, this));
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
}
