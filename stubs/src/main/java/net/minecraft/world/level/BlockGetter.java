// Stand-in for the host's net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    default BlockEntity getBlockEntity(BlockPos pos) { return m_7702_(pos); }
    default BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    default int getLightEmission(BlockPos pos) { return m_8055_(pos).getLightEmission(); }
    default int getMaxLightLevel() { return 15; }

    /** Walks the blocks the segment crosses (voxel traversal) and hits the first shape box it meets. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = d.x > 0 ? 1 : -1, sy = d.y > 0 ? 1 : -1, sz = d.z > 0 ? 1 : -1;
        double tdx = d.x == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x), tdy = d.y == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y), tdz = d.z == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tmx = d.x == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? (x + 1 - from.x) : (from.x - x));
        double tmy = d.y == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? (y + 1 - from.y) : (from.y - y));
        double tmz = d.z == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? (z + 1 - from.z) : (from.z - z));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The walk gives up after 4096 cells and then reports a miss, so longer segments can pass
        // through blocks; the game's traversal has no such cap.
        for (int guard = 0; guard < 4096; guard++) {
            cursor.set(x, y, z);
            BlockState state = m_8055_(cursor);
            if (!state.m_60795_()) {
                // Only block shapes are tested: the context's fluid mode is never read, while the
                // game also clips against fluid shapes and returns the nearer hit.
                VoxelShape shape = ctx.getBlockShape(state, this, cursor);
                BlockHitResult hit = clipShape(shape, cursor, from, to);
                if (hit != null) return hit;
            }
            if (x == ex && y == ey && z == ez) break;
            if (tmx < tmy && tmx < tmz) { if (tmx > 1.0) break; x += sx; tmx += tdx; }
            else if (tmy < tmz) { if (tmy > 1.0) break; y += sy; tmy += tdy; }
            else { if (tmz > 1.0) break; z += sz; tmz += tdz; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to));
    }
    default BlockHitResult clip(ClipContext ctx) { return m_45547_(ctx); }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos);
            double t0 = 0.0, t1 = 1.0;
            Direction face = null;
            double[] f = {from.x, from.y, from.z}, dd = {to.x - from.x, to.y - from.y, to.z - from.z};
            double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean miss = false;
            for (int i = 0; i < 3 && !miss; i++) {
                if (Math.abs(dd[i]) < 1.0E-12) { if (f[i] < lo[i] || f[i] > hi[i]) miss = true; continue; }
                double ta = (lo[i] - f[i]) / dd[i], tb = (hi[i] - f[i]) / dd[i];
                Direction enter = dd[i] > 0 ? faces[i][0] : faces[i][1];
                double tn = Math.min(ta, tb), tf = Math.max(ta, tb);
                if (tn > t0) { t0 = tn; face = enter; }
                t1 = Math.min(t1, tf);
                if (t0 > t1) miss = true;
            }
            if (miss || t0 >= bestT) continue;
            bestT = t0;
            boolean inside = face == null;
            if (face == null) face = Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z);
            best = new BlockHitResult(from.lerp(to, t0), face, pos.m_7949_(), inside);
        }
        return best;
    }
}
