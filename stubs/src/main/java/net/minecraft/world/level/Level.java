// Stand-in for the host's net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * A level: block states by position (unset = air), block entities, entities, time and records of the
 * sounds, particles and explosions made in it (recorded, not simulated).
 */
public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> OVERWORLD = f_46428_;
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.f_256858_, new ResourceLocation("the_end"));

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final RandomSource random = f_46441_;
    public final boolean f_46443_;
    public final boolean isClientSide;

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private long gameTime;
    private long dayTime;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    protected int minBuildHeight = -64;
    protected int height = 384;

    /** What was played, shown or set off here, in order. */
    public final List<PlayedSound> playedSounds = new CopyOnWriteArrayList<>();
    public final List<ShownParticle> shownParticles = new CopyOnWriteArrayList<>();
    public final List<Explosion> explosions = new CopyOnWriteArrayList<>();

    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    public record ShownParticle(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.isClientSide = isClientSide;
    }

    // --- identity, time, rules ---------------------------------------------------------------

    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    @Override public boolean isClientSide() { return f_46443_; }
    public MinecraftServer m_7654_() { return null; }
    public MinecraftServer getServer() { return m_7654_(); }
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    /**
     * Day is read from the time of day alone; the game goes by sky darkness, so rain and
     * fixed-time dimensions also count.
     */
    public boolean isDay() { long t = dayTime % 24000L; return t < 13000L || t >= 23000L; }
    public boolean isNight() { return !isDay(); }
    public GameRules m_46469_() { return gameRules; }
    public GameRules getGameRules() { return m_46469_(); }
    public DamageSources m_269111_() { return damageSources; }
    public DamageSources damageSources() { return m_269111_(); }
    public BlockPos m_220360_() { return sharedSpawnPos; }
    public BlockPos getSharedSpawnPos() { return m_220360_(); }

    /** One game tick of the level's own clock and block entities (entities are ticked by the host). */
    public void tick() {
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        tickBlockEntities();
    }

    /** A whole level tick as the host runs it: LevelTickEvent START, clock and block entities, each entity not riding, END. */
    public void tickWithEntities() {
        net.minecraftforge.fml.LogicalSide side = isClientSide ? net.minecraftforge.fml.LogicalSide.CLIENT : net.minecraftforge.fml.LogicalSide.SERVER;
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(side, net.minecraftforge.event.TickEvent.Phase.START, this, () -> true));
        tick();
        for (Entity e : new ArrayList<>(entityList())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tick();
            for (Entity p : new ArrayList<>(e.getPassengers())) if (!p.isRemoved()) p.rideTick();
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(side, net.minecraftforge.event.TickEvent.Phase.END, this, () -> true));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = be.m_58900_();
            if (!(state.m_60734_() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.m_58899_(), state, be);
        }
    }

    // --- height ---------------------------------------------------------------------------------

    @Override public int getHeight() { return height; }
    @Override public int m_141937_() { return minBuildHeight; }

    // --- chunks (every chunk is loaded) -----------------------------------------------------------

    public ChunkSource m_7726_() { return chunkSource; }
    public ChunkSource getChunkSource() { return m_7726_(); }
    /** The chunk view, made on first use; a server level then posts ChunkEvent.Load (newChunk = true) for it. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(this, new ChunkPos(x, z));
        chunks.put(key, chunk);
        if (!f_46443_) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        return chunk;
    }
    public boolean m_46749_(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()); }
    public boolean isLoaded(BlockPos pos) { return m_46749_(pos); }

    // --- blocks ---------------------------------------------------------------------------------

    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        // Positions outside the build height get the same state as an unset one, where the game
        // gives void air.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(at.m_121878_()); else blocks.put(at.m_121878_(), state);
        if (!f_46443_) old.onRemove(this, at, state, false);
        else if (old.m_60734_() != state.m_60734_() && old.hasBlockEntity()) removeBlockEntity(at);
        if (!f_46443_) state.onPlace(this, at, old, false);
        // Flag 1 updates the neighbours, which Forge announces first with NeighborNotifyEvent.
        if (!f_46443_ && (flags & 1) != 0) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.NeighborNotifyEvent(this, at, state, java.util.EnumSet.allOf(net.minecraft.core.Direction.class), false));
        // Beyond this event nothing reaches the neighbours: the game also calls their
        // neighborChanged for flag 1, updates their shapes and sends the change to clients for
        // flag 2.
        if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(at.m_121878_());
            if (be == null || !be.getType().isValid(state)) {
                be = eb.m_142194_(at, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        return true;
    }

    /**
     * Ignores isMoving and always sets the default state used for empty positions; the game puts
     * back the block of any fluid that was there.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        // dropBlock and breaker are ignored: nothing drops and no break effect is recorded, unlike
        // the game, which drops the block's loot when asked and plays the break event.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.m_58899_().m_121878_(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    /** The block entities now in the level. */
    public List<BlockEntity> blockEntityList() { return new ArrayList<>(blockEntities.values()); }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.m_121878_());
        if (be != null) be.setRemoved();
    }

    /**
     * Does nothing; the game's server level sends the changed block to watching clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }
    /** Whether a neighbour powers pos: a source's signal toward it, or the strong power a solid neighbour passes on. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getSignal(pos.relative(d), d) > 0) return true;
        return false;
    }

    /** The power the block at pos gives toward the direction: its own signal, and for a conductor the strongest strong power reaching it. */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = m_8055_(pos);
        int signal = state.getSignal(this, pos, direction);
        if (state.isRedstoneConductor(this, pos)) for (Direction d : Direction.values())
            signal = Math.max(signal, m_8055_(pos.relative(d)).getDirectSignal(this, pos.relative(d), d));
        return signal;
    }

    @Override public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(m_8055_(p.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            // Any block above the position that fails m_60795_ ends the view here; the game goes
            // by sky light, so glass above still counts as open sky.
            if (!m_8055_(p.set(pos.getX(), y, pos.getZ())).m_60795_()) return false;
        }
        return true;
    }

    /**
     * Light is 15 under open sky, else only the block's own emission; the game adds spread light
     * from nearby sources and dims the sky by time and weather.
     */
    @Override public int m_46803_(BlockPos pos) { return canSeeSky(pos) ? 15 : m_8055_(pos).getLightEmission(); }

    /** True when no block collision box and no other collidable entity is in the box. */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX) - 1, y0 = (int) Math.floor(box.minY) - 1, z0 = (int) Math.floor(box.minZ) - 1;
        int x1 = (int) Math.floor(box.maxX) + 1, y1 = (int) Math.floor(box.maxY) + 1, z1 = (int) Math.floor(box.maxZ) + 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only block collision shapes are tested, fetched without the entity's collision context;
        // the entity argument is otherwise unused and, unlike the game, neither entities nor the
        // world border are checked.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockState state = m_8055_(p.set(x, y, z));
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60812_(this, p);
            for (AABB b : shape.toAabbs()) if (b.move(p).intersects(box)) return false;
        }
        return true;
    }
    public boolean noCollision(AABB box) { return noCollision(null, box); }

    // --- entities -------------------------------------------------------------------------------

    /** Every entity added here and not yet removed (removed ones leave, posting EntityLeaveLevelEvent). */
    public List<Entity> entityList() {
        for (Entity e : entities) if (e.isRemoved()) removeEntity(e);
        return entities;
    }

    /** Posts EntityJoinLevelEvent first; a cancelled event keeps the entity out. */
    @Override public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity m_6815_(int id) {
        for (Entity e : entityList()) if (e.getId() == id) return e;
        return null;
    }
    public Entity getEntity(int id) { return m_6815_(id); }

    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (e != except && e.getBoundingBox().intersects(box) && (predicate == null || predicate.test(e))) out.add(e);
        }
        return out;
    }

    @Override public <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (clazz.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (predicate == null || predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // --- effects (recorded) ---------------------------------------------------------------------

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { m_6263_(except, x, y, z, sound, source, volume, pitch); }
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { m_5594_(except, pos, sound, source, volume, pitch); }
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) { m_5594_(except, pos, sound, source, 1.0F, 1.0F); }
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        shownParticles.add(new ShownParticle(particle, x, y, z, 0, dx, dy, dz, 0.0));
    }

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { return m_254849_(source, x, y, z, radius, interaction); }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion e = new Explosion(this, source, x, y, z, radius, fire, interaction);
        explosions.add(e);
        return e;
    }

    @Override public void close() { }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension + "]"; }
}
