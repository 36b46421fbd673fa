// Stand-in for the host's net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public class Entity extends CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public float f_19789_;
    public int f_19797_;
    public int f_19802_;
    protected final SynchedEntityData f_19804_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19862_;
    public boolean f_19864_;
    public boolean hasImpulse;
    protected final RandomSource random = RandomSource.create();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    private boolean sprinting, shiftKeyDown, invisible, silent, noGravity, glowing, invulnerable, inWater;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- synched data and saving ----
    protected void m_8097_() {}
    protected void m_7378_(CompoundTag tag) {}
    protected void m_7380_(CompoundTag tag) {}

    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes position and rotation under X, Y, Z, YRot and XRot; the host uses Pos and
        // Rotation lists and also saves motion, fire, air, custom name and tags.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        tag.putFloat("FallDistance", f_19789_);
        if (persistentData != null) tag.put("ForgeData", persistentData.copy());
        tag.put("ForgeCaps", serializeCaps());
        m_7380_(tag);
        return tag;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) { return m_20240_(tag); }

    public void m_20258_(CompoundTag tag) {
        setPosRaw(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        yRot = tag.getFloat("YRot");
        xRot = tag.getFloat("XRot");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        f_19789_ = tag.getFloat("FallDistance");
        if (tag.contains("ForgeData")) persistentData = tag.getCompound("ForgeData");
        if (tag.contains("ForgeCaps")) deserializeCaps(tag.getCompound("ForgeCaps"));
        m_7378_(tag);
    }
    public void load(CompoundTag tag) { m_20258_(tag); }

    // ---- identity ----
    public EntityType<?> m_6095_() { return type; }
    public EntityType<?> getType() { return m_6095_(); }
    public int m_19879_() { return id; }
    public int getId() { return m_19879_(); }
    public void setId(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public UUID getUUID() { return m_20148_(); }
    public String getStringUUID() { return uuid.toString(); }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.getServer(); }
    public MinecraftServer getServer() { return m_20194_(); }
    public RandomSource m_217043_() { return random; }
    public DamageSources m_269291_() { return level.damageSources(); }
    public DamageSources damageSources() { return m_269291_(); }

    public Component getName() {
        // Falls back to a literal type name; the host uses the type's translatable description.
        return customName != null ? customName : Component.literal(type == null ? getClass().getSimpleName() : type.toShortString());
    }
    public Component m_5446_() { return getName(); }
    public Component getDisplayName() { return m_5446_(); }
    public void m_6593_(Component name) { customName = name; }
    public void setCustomName(Component name) { m_6593_(name); }
    public void m_20340_(boolean visible) { customNameVisible = visible; }
    public void setCustomNameVisible(boolean visible) { m_20340_(visible); }
    public boolean isCustomNameVisible() { return customNameVisible; }

    // ---- tags ----
    public Set<String> m_19880_() { return tags; }
    public Set<String> getTags() { return m_19880_(); }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean addTag(String tag) { return m_20049_(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    public boolean removeTag(String tag) { return m_20137_(tag); }

    // ---- position and rotation ----
    public double m_20185_() { return x; }
    public double getX() { return m_20185_(); }
    public double m_20186_() { return y; }
    public double getY() { return m_20186_(); }
    public double m_20189_() { return z; }
    public double getZ() { return m_20189_(); }
    public double getX(double scale) { return x + getBbWidth() * scale; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public double getZ(double scale) { return z + getBbWidth() * scale; }
    public double m_20188_() { return y + m_20192_(); }
    public double getEyeY() { return m_20188_(); }
    public int getBlockX() { return Mth.floor(x); }
    public int m_146904_() { return Mth.floor(y); }
    public int getBlockY() { return m_146904_(); }
    public int getBlockZ() { return Mth.floor(z); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return BlockPos.containing(x, y, z); }
    public BlockPos blockPosition() { return m_20183_(); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    public void setPosRaw(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_6034_(double x, double y, double z) { setPosRaw(x, y, z); }
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public void setPos(Vec3 pos) { m_6034_(pos.x, pos.y, pos.z); }
    public void setOldPosAndRot() { f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot; }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    public void moveTo(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_20219_(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(Vec3 pos) { m_20219_(pos); }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { m_6021_(x, y, z); }
    /**
     * The relative set is ignored and the level is swapped on this instance; for another level the
     * host makes a copy there and removes this one.
     */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        setLevel(level);
        m_7678_(x, y, z, yRot, xRot);
        return true;
    }
    public void m_6478_(MoverType type, Vec3 motion) {
        // Shifts straight by the motion; the host also handles collisions, ground contact and fall
        // distance.
        m_6034_(x + motion.x, y + motion.y, z + motion.z);
    }
    public void move(MoverType type, Vec3 motion) { m_6478_(type, motion); }

    public float m_146908_() { return yRot; }
    public float getYRot() { return m_146908_(); }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setYRot(float yRot) { m_146922_(yRot); }
    public float m_146909_() { return xRot; }
    public float getXRot() { return m_146909_(); }
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public void setXRot(float xRot) { m_146926_(xRot); }
    protected void m_19915_(float yRot, float xRot) { m_146922_(yRot % 360.0F); m_146926_(xRot % 360.0F); }
    /**
     * Returns the body yaw, while the host's base Entity returns 0 here.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getYRotO() { return f_19859_; }
    public void setYRotO(float v) { f_19859_ = v; }
    public float getXRotO() { return f_19860_; }
    public void setXRotO(float v) { f_19860_ = v; }
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, f_19859_, yRot); }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, f_19860_, xRot); }

    public Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw), cp = Mth.cos(pitch), sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }
    public Vec3 m_20252_(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 getLookAngle() { return m_20154_(); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public Vec3 getEyePosition() { return m_146892_(); }
    public Vec3 m_20299_(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, f_19854_, x), Mth.lerp(partialTick, f_19855_, y) + m_20192_(), Mth.lerp(partialTick, f_19856_, z));
    }
    public Vec3 getEyePosition(float partialTick) { return m_20299_(partialTick); }
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, f_19854_, x), Mth.lerp(partialTick, f_19855_, y), Mth.lerp(partialTick, f_19856_, z));
    }
    public Vec3 getPosition(float partialTick) { return m_20318_(partialTick); }

    // ---- size ----
    public float m_20205_() { return type == null ? 0.6F : type.getWidth(); }
    public float getBbWidth() { return m_20205_(); }
    public float m_20206_() { return type == null ? 1.8F : type.getHeight(); }
    public float getBbHeight() { return m_20206_(); }
    public float m_20192_() { return m_20206_() * 0.85F; }
    public float getEyeHeight() { return m_20192_(); }
    public AABB m_20191_() {
        double w = m_20205_() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }
    public AABB getBoundingBox() { return m_20191_(); }

    // ---- motion ----
    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(Vec3 motion) { m_20256_(motion); }
    public void m_20334_(double dx, double dy, double dz) { m_20256_(new Vec3(dx, dy, dz)); }
    public void setDeltaMovement(double dx, double dy, double dz) { m_20334_(dx, dy, dz); }
    /**
     * Leaves hasImpulse unset; the host sets it on every push.
     */
    public void push(double dx, double dy, double dz) { m_20256_(deltaMovement.add(dx, dy, dz)); }
    public boolean m_20096_() { return onGround; }
    public boolean onGround() { return m_20096_(); }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float getFallDistance() { return f_19789_; }
    public void setFallDistance(float v) { f_19789_ = v; }
    public void m_183634_() { f_19789_ = 0.0F; }
    public void resetFallDistance() { m_183634_(); }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public void setNoGravity(boolean noGravity) { m_20242_(noGravity); }
    public boolean isNoGravity() { return noGravity; }
    public boolean getHurtMarked() { return f_19864_; }
    public void setHurtMarked(boolean v) { f_19864_ = v; }

    // ---- distances ----
    public float m_20270_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    public float distanceTo(Entity other) { return m_20270_(other); }
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(double px, double py, double pz) { return m_20275_(px, py, pz); }
    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }
    public double distanceToSqr(Entity other) { return m_20280_(other); }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Vec3 pos) { return m_20238_(pos); }

    // ---- ticking and life ----
    public int getTickCount() { return f_19797_; }
    public int getInvulnerableTime() { return f_19802_; }
    public void setInvulnerableTime(int v) { f_19802_ = v; }

    public void tick() { baseTick(); }
    public void baseTick() {
        setOldPosAndRot();
        // The tick count rises inside baseTick here; the host raises it, and saves the old
        // position, in the level's ticking loop before tick runs.
        f_19797_++;
        // Fire only counts down; the host also deals fire damage every 20 ticks.
        if (remainingFireTicks > 0) remainingFireTicks--;
        // A fixed floor of -128; the host uses the level's minimum build height minus 64, which is
        // -128 only where the level starts at -64.
        if (y < -128) onBelowWorld();
    }
    protected void onBelowWorld() { m_146870_(); }

    public boolean m_6084_() { return !removed; }
    public boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removed; }
    public boolean isRemoved() { return m_213877_(); }
    public void setRemoved(RemovalReason reason) {
        // The reason is neither kept nor used: the entity always leaves its vehicle, whereas the
        // host keeps the first reason and leaves the vehicle only for reasons that destroy the
        // entity.
        removed = true;
        m_8127_();
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
        invalidateCaps();
    }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void unsetRemoved() { removed = false; }
    public void m_146870_() { remove(RemovalReason.DISCARDED); }
    public void discard() { m_146870_(); }

    /**
     * True unless invulnerable; the host's base Entity.hurt always returns false and only marks
     * the entity hurt.
     */
    public boolean m_6469_(DamageSource source, float amount) { return !isInvulnerableTo(source); }
    public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }
    /**
     * Ignores the source; the host lets sources tagged to bypass invulnerability, and
     * creative-mode players, through.
     */
    public boolean isInvulnerableTo(DamageSource source) { return removed || invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isPickable() { return false; }

    public boolean m_7307_(Entity other) { return false; }
    public boolean isAlliedTo(Entity other) { return m_7307_(other); }
    public boolean m_5833_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_6072_() { return true; }

    // ---- flags ----
    public boolean m_20142_() { return sprinting; }
    public boolean isSprinting() { return m_20142_(); }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public void setSprinting(boolean sprinting) { m_6858_(sprinting); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isSecondaryUseActive() { return shiftKeyDown; }
    public boolean m_6047_() { return shiftKeyDown; }
    public boolean isCrouching() { return m_6047_(); }
    public boolean m_20145_() { return invisible; }
    public boolean isInvisible() { return m_20145_(); }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSilent() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public void setSilent(boolean silent) { m_20225_(silent); }
    public boolean m_20069_() { return inWater; }
    public boolean isInWater() { return m_20069_(); }
    public void setInWater(boolean inWater) { this.inWater = inWater; }
    /**
     * Ignores fire immunity, which makes the host report false.
     */
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    /**
     * Fire protection does not shorten the time here, unlike the host.
     */
    public void m_20254_(int seconds) { if (remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20; }
    public void setSecondsOnFire(int seconds) { m_20254_(seconds); }
    public void m_20301_(int air) { airSupply = air; }
    public int m_6062_() { return 300; }

    // ---- riding ----
    public List<Entity> m_20197_() { return passengers; }
    public List<Entity> getPassengers() { return m_20197_(); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity m_20202_() { return vehicle; }
    public Entity getVehicle() { return m_20202_(); }
    public boolean isPassenger() { return vehicle != null; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected boolean couldAcceptPassenger() { return true; }
    /**
     * Always true; the host refuses while sneaking or during a boarding cooldown.
     */
    protected boolean canRide(Entity vehicle) { return true; }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean m_7998_(Entity vehicle, boolean force) { return startRiding(vehicle, force); }
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        // Forcing skips all checks, even couldAcceptPassenger, and nothing stops riding one's own
        // passenger; the host keeps both checks even when forced.
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this) || !vehicle.couldAcceptPassenger())) return false;
        if (isPassenger()) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }
    public void stopRiding() { m_8127_(); }
    public void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) passenger.m_6034_(x, y + getPassengersRidingOffset() + passenger.getMyRidingOffset(), z);
    }
    public void rideTick() { m_20256_(Vec3.ZERO); tick(); if (vehicle != null) vehicle.positionRider(this); }
    public double getPassengersRidingOffset() { return m_20206_() * 0.75; }
    public double getMyRidingOffset() { return 0.0; }

    // ---- messages (CommandSource) ----
    @Override
    public void m_213846_(Component message) {}
    public void sendSystemMessage(Component message) { m_213846_(message); }
    public boolean acceptsSuccess() { return false; }
    public boolean acceptsFailure() { return false; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " id=" + id + " " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }
    }
}
