// Stand-in for the host's net.minecraft.world.level.block.state.BlockBehaviour.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    public Properties properties() { return properties; }

    // Overridden by the mod's blocks; the host calls these through the state.
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83144_(); }
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return m_5940_(state, level, pos, context); }
    /**
     * Passes the caller's collision context on to the shape method; the game takes the state's
     * shape with an empty context instead.
     */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? m_5940_(state, level, pos, context) : Shapes.empty();
    }
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return m_5939_(state, level, pos, context); }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return m_6227_(state, level, pos, player, hand, hit); }
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) { }
    public void attack(BlockState state, Level level, BlockPos pos, Player player) { m_6256_(state, level, pos, player); }
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) { }
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) { m_6807_(state, level, pos, oldState, isMoving); }
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (state.hasBlockEntity() && !state.is(newState.m_60734_())) level.removeBlockEntity(pos);
    }
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) { m_6810_(state, level, pos, newState, isMoving); }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    /** Redstone: whether the block gives power, and the power it gives toward the direction (from the asking neighbour to it); weak, then strong. */
    public boolean isSignalSource(BlockState state) { return false; }
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        StatePredicate emissiveRendering = (s, l, p) -> false;

        protected Properties() { }

        public static Properties m_284310_() { return new Properties(); }
        public static Properties of() { return m_284310_(); }
        public static Properties copy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.soundType = o.soundType; p.lightEmission = o.lightEmission;
            p.explosionResistance = o.explosionResistance; p.destroyTime = o.destroyTime; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.canOcclude = o.canOcclude; p.isAir = o.isAir; p.replaceable = o.replaceable; p.emissiveRendering = o.emissiveRendering;
            return p;
        }

        public Properties m_284180_(MapColor color) { this.mapColor = color; return this; }
        public Properties mapColor(MapColor color) { return m_284180_(color); }
        public Properties m_60913_(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0.0F, explosionResistance); return this; }
        public Properties strength(float destroyTime, float explosionResistance) { return m_60913_(destroyTime, explosionResistance); }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties strength(float strength) { return m_60978_(strength); }
        public Properties m_60918_(SoundType sound) { this.soundType = sound; return this; }
        public Properties sound(SoundType sound) { return m_60918_(sound); }
        public Properties m_60953_(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        public Properties m_60955_() { this.canOcclude = false; return this; }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties m_60991_(StatePredicate predicate) { this.emissiveRendering = predicate; return this; }
        public Properties emissiveRendering(StatePredicate predicate) { return m_60991_(predicate); }
        public Properties m_60999_() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties requiresCorrectToolForDrops() { return m_60999_(); }
        public Properties air() { this.isAir = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
    }

    public static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        @Override protected BlockState withValues(Map<Property<?>, Comparable<?>> values) { return owner.stateWith(values); }
        protected BlockState asState() { return (BlockState) this; }

        public Block m_60734_() { return owner; }
        public Block getBlock() { return m_60734_(); }
        public boolean is(Block block) { return owner == block; }
        public boolean m_204336_(TagKey<Block> tag) { return tag.contains(owner); }
        public boolean is(TagKey<Block> tag) { return m_204336_(tag); }
        public boolean m_60795_() { return owner.properties.isAir; }
        public boolean isAir() { return m_60795_(); }
        public boolean m_280296_() { return !owner.properties.isAir && owner.properties.hasCollision && !owner.properties.replaceable; }
        public boolean canBeReplaced() { return owner.properties.replaceable || owner.properties.isAir; }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public boolean emissiveRendering(BlockGetter level, BlockPos pos) { return owner.properties.emissiveRendering.test(asState(), level, pos); }
        public float m_60800_(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return owner.m_5940_(asState(), level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5940_(asState(), level, pos, ctx); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return owner.m_5939_(asState(), level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return m_60812_(level, pos); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5939_(asState(), level, pos, ctx); }
        /**
         * Ignores face and checks only that the collision shape's bounds span the whole cube,
         * where the game tests the support shape of the one face asked; a notched shape touching
         * all six sides passes here.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape s = m_60812_(level, pos);
            return !s.isEmpty() && s.min(Direction.Axis.X) <= 0 && s.min(Direction.Axis.Y) <= 0 && s.min(Direction.Axis.Z) <= 0
                && s.max(Direction.Axis.X) >= 1 && s.max(Direction.Axis.Y) >= 1 && s.max(Direction.Axis.Z) >= 1;
        }
        public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) { return owner.m_6227_(asState(), level, hit.getBlockPos(), player, hand, hit); }
        public void attack(Level level, BlockPos pos, Player player) { owner.m_6256_(asState(), level, pos, player); }
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean isMoving) { owner.m_6807_(asState(), level, pos, oldState, isMoving); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean isMoving) { owner.m_6810_(asState(), level, pos, newState, isMoving); }
        public boolean isSignalSource() { return owner.isSignalSource(asState()); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }
        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(asState(), level, pos, direction); }
        /** A solid, whole, occluding block that is no source passes on the strong power it gets. */
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return !isSignalSource() && canOcclude() && m_60783_(level, pos, Direction.UP); }
    }
}
