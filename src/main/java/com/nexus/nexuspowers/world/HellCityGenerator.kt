/*
 * Builds a gridded city, block by block, into chunks of the level whose key matches
 * HellDimension.KEY. populate walks each of a chunk's 256 columns through buildColumn. That step
 * either draws the round arrival plaza around the origin or classifies the column within its
 * 48-block grid cell as road, sidewalk or lot. Lots take a district from their cell coordinates
 * and raise a tower or a ruin. Every choice comes from the column's coordinates and the salted
 * hash, and populate only writes inside the columns it visits, so a chunk's blocks do not depend
 * on its neighbours. HellCitySavedData records finished chunks so that none is built twice.
 */
package com.nexus.nexuspowers.world

import com.nexus.nexuspowers.registry.ModBlocks
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object HellCityGenerator {
    /**
     * The ground layer; every structure starts one block above it, at y 64.
     */
    private const val SURFACE_Y = 63
    /**
     * Side of a square cell. Columns map into it with floorMod, so negative coordinates wrap: x =
     * -1 gives lx = 47.
     */
    private const val CELL = 48
    private const val ROAD = 8
    private const val FLAGS = 18

    fun populate(level: ServerLevel, chunk: LevelChunk) {
        if (level.m_46472_() != HellDimension.KEY) return
        val data = HellCitySavedData.get(level)
        val key = chunk.m_7697_().m_45588_()
        // Chunks already recorded are left alone, so revisiting one never rebuilds over what has
        // changed since.
        if (key in data.generatedChunks) return
        val originX = chunk.m_7697_().m_45604_()
        val originZ = chunk.m_7697_().m_45605_()
        val p = BlockPos.MutableBlockPos()
        for (x in originX until originX + 16) {
            for (z in originZ until originZ + 16) {
                buildColumn(level, p, x, z)
            }
        }
        // The key is added only after every column is written, so if building throws, the chunk
        // stays unrecorded and is tried again.
        data.generatedChunks.add(key)
        data.m_77762_()
    }

    /**
     * Fills a 7×7 box from y 64 to 72 around the origin with the default state of Blocks.f_50016_;
     * the plaza pillars at ±7 lie outside it.
     */
    fun clearArrival(level: ServerLevel) {
        val p = BlockPos.MutableBlockPos()
        for (x in -3..3) for (z in -3..3) for (y in 64..72)
            level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), FLAGS)
    }

    private fun buildColumn(level: ServerLevel, p: BlockPos.MutableBlockPos, x: Int, z: Int) {
        // The plaza (x²+z² ≤ 400 around the origin) takes priority over the grid beneath it.
        if (inArrivalPlaza(x, z)) return buildPlaza(level, p, x, z)
        val lx = Math.floorMod(x, CELL)
        val lz = Math.floorMod(z, CELL)
        // Roads take lx or lz 0..7, and sidewalks take 8..10 and 45..47, leaving 11..44 on both
        // axes for lots. Road is tested first, so it wins where one axis is road and the other is
        // sidewalk, e.g. lx 9 with lz 3.
        val road = lx < ROAD || lz < ROAD
        val sidewalk = lx in ROAD..10 || lz in ROAD..10 || lx >= CELL - 3 || lz >= CELL - 3
        when {
            road -> buildRoad(level, p, x, z, lx, lz)
            sidewalk -> {
                set(level, p, x, SURFACE_Y, z, ModBlocks.INFERNAL_TILES.get().m_49966_())
                // Lamps stand on the sidewalk lines at offset 9 and offset 46, on every diagonal
                // where (x+z) mod 9 is 0.
                if ((lx == ROAD + 1 || lz == ROAD + 1 || lx == CELL - 2 || lz == CELL - 2)
                    && Math.floorMod(x + z, 9) == 0
                ) streetLamp(level, p, x, z)
            }
            else -> buildLot(level, p, x, z, lx, lz)
        }
    }

    private fun buildRoad(level: ServerLevel, p: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int) {
        // A crossing is the 8×8 intersection where both axes are road.
        val crossing = lx < ROAD && lz < ROAD
        // Dashed centre line at offset 3 of each straight road: four blocks on and three off along
        // the road's length, where z mod 7 is 0..3.
        val stripe = !crossing && ((lx == 3 && lz >= ROAD && Math.floorMod(z, 7) < 4) ||
                (lz == 3 && lx >= ROAD && Math.floorMod(x, 7) < 4))
        set(
            level,
            p,
            x,
            SURFACE_Y,
            z,
            if (stripe) ModBlocks.NEON_GOLD.get().m_49966_() else ModBlocks.INFERNAL_PAVEMENT.get()
                .m_49966_()
        )
        if (crossing && (lx == 1 || lx == 6 || lz == 1 || lz == 6) && Math.floorMod(x + z, 3) == 0)
            set(level, p, x, SURFACE_Y, z, ModBlocks.NEON_CRIMSON.get().m_49966_())
    }

    private fun buildPlaza(level: ServerLevel, p: BlockPos.MutableBlockPos, x: Int, z: Int) {
        val radius = Math.hypot(x.toDouble(), z.toDouble())
        val pentagram = nearPentagramEdge(x.toDouble(), z.toDouble(), 14.5, 0.72)
        // A wide ring at radius 18 and a thin one at 15.5.
        val ring = abs(radius - 18.0) < 0.8 || abs(radius - 15.5) < 0.42
        val cross = (abs(x) <= 1 || abs(z) <= 1) && radius > 4.0
        set(
            level, p, x, SURFACE_Y, z,
            when {
                // The crimson ring and star win over the gold cross, which wins over the tile
                // floor.
                ring || pentagram -> ModBlocks.NEON_CRIMSON.get().m_49966_()
                cross -> ModBlocks.NEON_GOLD.get().m_49966_()
                else -> ModBlocks.INFERNAL_TILES.get().m_49966_()
            }
        )
        // Four pillars at (±7, ±7): bricks from 64 to 69, capped with gold at 70.
        if (abs(x) == 7 && abs(z) == 7) for (y in 64..70) set(
            level,
            p,
            x,
            y,
            z,
            if (y == 70) ModBlocks.NEON_GOLD.get().m_49966_() else ModBlocks.INFERNAL_BRICKS.get()
                .m_49966_()
        )
    }

    private enum class District { MAGNE, VEES, CANNIBAL, INDUSTRIAL, RUINS }

    private fun buildLot(level: ServerLevel, p: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int) {
        // Cell coordinates. floorDiv keeps negative cells consistent with floorMod above, so x =
        // -1 is cell -1.
        val cx = Math.floorDiv(x, CELL)
        val cz = Math.floorDiv(z, CELL)
        val district = district(cx, cz)
        set(level, p, x, SURFACE_Y, z, lotFloor(district))
        if (district == District.RUINS) return buildRuin(level, p, x, z, lx, lz, cx, cz)

        // Cell (0,0) always classifies as MAGNE, which is never turned into ruins, so its single
        // large tower is always built.
        val landmark = cx == 0 && cz == 0
        // Other cells hold four 15×15 towers, at lx 12..26 or 29..43 on each axis, picked by which
        // half the column lies in. Offsets 27 and 28 belong to neither and stay bare.
        val subX = if (lx < 28) 0 else 1
        val subZ = if (lz < 28) 0 else 1
        val x0 = if (landmark) 22 else 12 + subX * 17
        val x1 = if (landmark) 43 else x0 + 14
        val z0 = if (landmark) 22 else 12 + subZ * 17
        val z1 = if (landmark) 43 else z0 + 14
        if (lx !in x0..x1 || lz !in z0..z1) return

        // One seed per sub-lot, so all columns of a tower agree on its height and window pattern.
        val seed = hash(cx * 2 + subX, cz * 2 + subZ, 17)
        // Heights run 24..57 above the surface (78 for the landmark); e.g. seed mod 34 = 10 gives
        // top 97.
        val height = if (landmark) 78 else 24 + Math.floorMod(seed, 34)
        val top = SURFACE_Y + height
        val facade = facade(district)
        val glow = glow(district)
        for (y in 64..top) {
            val t = (y - 64).toDouble() / (top - 64).coerceAtLeast(1)
            // The footprint shrinks in steps as t, the fraction of height climbed, grows. For
            // example, a tower topping out at 103 has t ≈ 0.67 at y 90, so it is inset 2 on each
            // side and spans lx 14..24 of the 12..26 lot.
            val setback = when {
                landmark && t > 0.82 -> 4; landmark && t > 0.62 -> 2
                !landmark && t > 0.82 -> 3; !landmark && t > 0.64 -> 2; !landmark && t > 0.42 -> 1; else -> 0
            }
            val bx0 = x0 + setback; val bx1 = x1 - setback; val bz0 = z0 + setback; val bz1 = z1 - setback
            if (lx !in bx0..bx1 || lz !in bz0..bz1) continue
            val edge = lx == bx0 || lx == bx1 || lz == bz0 || lz == bz1
            val corner = (lx == bx0 || lx == bx1) && (lz == bz0 || lz == bz1)
            // Every fifth level from y 64 is a slab: a solid floor inside and plain facade on the
            // edge.
            val slab = (y - 64) % 5 == 0
            val axis = if (lx == bx0 || lx == bx1) z else x
            // Windows fill the three levels between slabs (66..68, then 71..73), in two of every
            // four columns along a face, shifted by the seed; corners stay solid.
            val window = edge && !corner && !slab && (y - 65) % 5 in 1..3 && Math.floorMod(axis + seed, 4) in 1..2
            // Interior blocks are set only on slab levels and the roof, and the rest of the inside
            // is left as it was.
            val floor = !edge && (slab || y == top)
            // A glowing doorway two wide and four high sits at the middle of the low-z face and of
            // the low-x face, e.g. lx 19..20 for a face spanning 12..26.
            val entrance = edge && y in 65..68 && ((lz == bz0 && lx <= (bx0 + bx1) / 2 + 1 && (bx0 + bx1) / 2 <= lx) || (lx == bx0 && lz <= (bz0 + bz1) / 2 + 1 && (bz0 + bz1) / 2 <= lz))
            // Entrances and windows override the facade; columns that match no case get nothing at
            // this level.
            when {
                entrance -> set(level, p, x, y, z, glow)
                window -> set(level, p, x, y, z, glow)
                edge -> set(level, p, x, y, z, facade)
                floor -> set(level, p, x, y, z, ModBlocks.INFERNAL_TILES.get().m_49966_())
            }
        }
        // Crown: a square of radius 1 (3 for the landmark) around the footprint centre, 4..7
        // blocks tall (9 for the landmark), with glow on even rim levels.
        val cx2 = (x0 + x1) / 2; val cz2 = (z0 + z1) / 2
        val roofR = if (landmark) 3 else 1
        if (abs(lx - cx2) <= roofR && abs(lz - cz2) <= roofR) {
            val h = top + (if (landmark) 9 else 4 + Math.floorMod(seed, 4))
            for (y in top + 1..h) {
                val rim = abs(lx - cx2) == roofR || abs(lz - cz2) == roofR
                set(level, p, x, y, z, if (rim && y % 2 == 0) glow else facade)
            }
        }
        // Spire at the exact centre, 9..16 blocks tall (25 for the landmark), banded with glow
        // every third level. It is written after the crown, so it overrides the crown there, and
        // its height uses higher seed bits.
        if (lx == cx2 && lz == cz2) for (y in top + 1..top + (if (landmark) 25 else 9 + Math.floorMod(seed ushr 4, 8))) set(
            level,
            p,
            x,
            y,
            z,
            if (y % 3 == 0) glow else facade
        )
    }

    private fun buildRuin(
        level: ServerLevel,
        p: BlockPos.MutableBlockPos,
        x: Int,
        z: Int,
        lx: Int,
        lz: Int,
        cx: Int,
        cz: Int
    ) {
        // Per-column hash: 3 of its 11 residues place a rubble stack 1..4 blocks high, alternating
        // Blocks.f_50730_ on even y with bricks.
        val h = hash(x, z, 91)
        if (Math.floorMod(h, 11) < 3) for (y in 64 until 64 + 1 + Math.floorMod(h ushr 5, 4)) set(
            level,
            p,
            x,
            y,
            z,
            if (y and 1 == 0) Blocks.f_50730_.m_49966_() else ModBlocks.INFERNAL_BRICKS.get()
                .m_49966_()
        )
        // Wall lines at offsets 14 and 41 frame the lot. A column-salted hash drops about one in
        // five wall columns, and each kept column rises 6..21 blocks, with one block in nine
        // skipped as a gap.
        val wall = lx == 14 || lz == 14 || lx == 41 || lz == 41
        if (wall && Math.floorMod(hash(cx, cz, x + z), 5) != 0) for (y in 64..64 + 5 + Math.floorMod(
            hash(
                x,
                z,
                27
            ), 16
        )
        ) if (Math.floorMod(hash(x, y, z), 9) != 0) set(level, p, x, y, z, Blocks.f_152594_.m_49966_())
    }

    private fun streetLamp(level: ServerLevel, p: BlockPos.MutableBlockPos, x: Int, z: Int) {
        // A post from 64 to 67, with a lamp at 68 whose colour follows the parity of x xor z.
        for (y in 64..67) set(level, p, x, y, z, Blocks.f_50711_.m_49966_())
        set(
            level,
            p,
            x,
            68,
            z,
            if (Math.floorMod(x xor z, 2) == 0) ModBlocks.NEON_MAGENTA.get()
                .m_49966_() else ModBlocks.NEON_CYAN.get().m_49966_()
        )
    }

    /**
     * The 3×3 centre is MAGNE, the negative-x wedge VEES, x ≥ 2 with z ≥ 0 CANNIBAL, and the rest
     * with z < -1 INDUSTRIAL. Whatever remains, e.g. cell (2,-1), is RUINS, and one in nine
     * non-MAGNE cells is hashed into RUINS as well.
     */
    private fun district(x: Int, z: Int): District = when {
        abs(x) <= 1 && abs(z) <= 1 -> District.MAGNE
        x <= -2 && abs(z) <= abs(x) -> District.VEES
        x >= 2 && z >= 0 -> District.CANNIBAL
        z < -1 -> District.INDUSTRIAL
        else -> District.RUINS
    }.let { if (it != District.MAGNE && Math.floorMod(hash(x, z, 404), 9) == 0) District.RUINS else it }

    private fun lotFloor(d: District): BlockState = when (d) {
        District.MAGNE -> ModBlocks.INFERNAL_BRICKS.get().m_49966_(); District.VEES -> Blocks.f_50734_.m_49966_(); District.CANNIBAL -> Blocks.f_50655_.m_49966_(); District.INDUSTRIAL -> Blocks.f_152559_.m_49966_(); District.RUINS -> Blocks.f_50730_.m_49966_()
    }

    private fun facade(d: District): BlockState = when (d) {
        District.MAGNE -> ModBlocks.INFERNAL_BRICKS.get().m_49966_(); District.VEES -> Blocks.f_50735_.m_49966_(); District.CANNIBAL -> Blocks.f_50452_.m_49966_(); District.INDUSTRIAL -> Blocks.f_152589_.m_49966_(); District.RUINS -> Blocks.f_152594_.m_49966_()
    }

    private fun glow(d: District): BlockState = when (d) {
        District.MAGNE -> ModBlocks.NEON_GOLD.get().m_49966_(); District.VEES -> ModBlocks.NEON_CYAN.get()
            .m_49966_(); District.CANNIBAL -> ModBlocks.NEON_MAGENTA.get()
            .m_49966_(); District.INDUSTRIAL, District.RUINS -> ModBlocks.NEON_CRIMSON.get()
            .m_49966_()
    }

    private fun inArrivalPlaza(x: Int, z: Int) = x * x + z * z <= 400
    private fun nearPentagramEdge(x: Double, z: Double, r: Double, tol: Double): Boolean {
        // Five points on a circle of radius r, starting at -90° and stepping 72°.
        val pts = (0 until 5).map { val a = Math.toRadians(-90.0 + it * 72.0); Pair(cos(a) * r, sin(a) * r) }
        // Joining every second point traces the star rather than a pentagon.
        val order = intArrayOf(0, 2, 4, 1, 3, 0)
        for (i in 0 until order.size - 1) if (pointSegmentDistance(
                x,
                z,
                pts[order[i]].first,
                pts[order[i]].second,
                pts[order[i + 1]].first,
                pts[order[i + 1]].second
            ) <= tol
        ) return true
        return false
    }

    private fun pointSegmentDistance(
        px: Double,
        pz: Double,
        ax: Double,
        az: Double,
        bx: Double,
        bz: Double
    ): Double {
        // Projects the point onto the segment and clamps t to 0..1 so the nearest point stays
        // between a and b, then returns the distance to that point.
        val dx = bx - ax; val dz = bz - az; val t =
            (((px - ax) * dx + (pz - az) * dz) / (dx * dx + dz * dz)).coerceIn(0.0, 1.0); return Math.hypot(
            px - (ax + dx * t),
            pz - (az + dz * t)
        )
    }

    // Deterministic integer hash of a position and salt, used for all procedural choices.
    private fun hash(x: Int, z: Int, salt: Int): Int {
        // Mixes the inputs into a Long with xor-shift and multiply rounds, then keeps the low 32
        // bits, so results can be negative; callers reduce them with floorMod.
        var n = x * 341873128712L + z * 132897987541L + salt * 42317861L; n =
            (n xor (n ushr 30)) * -4658895280553007687L; n = (n xor (n ushr 27)) * -7723592293110705685L; return (n xor (n ushr 31)).toInt()
    }

    private fun set(level: ServerLevel, p: BlockPos.MutableBlockPos, x: Int, y: Int, z: Int, state: BlockState) {
        level.m_7731_(p.m_122178_(x, y, z), state, FLAGS)
    }
}
