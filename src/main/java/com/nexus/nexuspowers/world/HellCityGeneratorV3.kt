/*
 * Generates a walled city in the HellDimension.KEY level, one chunk at a time. populate first
 * clears each column from y 64 up to OLD_CITY_CEILING. buildColumn then picks what stands in that
 * column from its distance to the origin and its place in an 80-block cell grid: rim wall, arrival
 * plaza, road, alley, sidewalk or a building lot. A lot's district and archetype come from the
 * cell coordinates and a per-cell hash, and most archetypes draw their shells through
 * buildInteriorTower. Every write made while building a column lands at that column's own x and z,
 * so chunk order does not change what a column gets. HellCitySavedData records finished chunks.
 */
package com.nexus.nexuspowers.world

import com.nexus.nexuspowers.registry.ModBlocks
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.LadderBlock
import net.minecraft.world.level.block.StairBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

object HellCityGeneratorV3 {
    const val CITY_RADIUS = 10_000
    /**
     * Used in this object only to place the rim wall band, from SAFE_RADIUS + 47 to SAFE_RADIUS +
     * 58 (9987 to 9998).
     */
    const val SAFE_RADIUS = 9_940

    /**
     * Ground level: every road, tile and lot floor is written at this y, and structures start at y
     * 64.
     */
    private const val SURFACE_Y = 63
    /**
     * Side of the square grid cell. floorMod and floorDiv split world x and z into a cell index
     * and a 0..79 offset, so negative coordinates map correctly: x = -5 gives cell -1, offset 75.
     */
    private const val CELL = 80
    /**
     * Offsets 0..11 of each cell on either axis are road, so every cell carries road along its
     * low-x and low-z edges and neighbouring cells join into one grid.
     */
    private const val ROAD = 12
    /**
     * Passed unchanged as the flags argument of every m_7731_ call in set.
     */
    private const val FLAGS = 18
    /**
     * Top of the range clearLegacyColumn empties; the tallest thing built here reaches y 178, so
     * everything stays inside the cleared range.
     */
    private const val OLD_CITY_CEILING = 190

    /**
     * Chosen by district() from a cell's position; it selects a lot's floor, facade, glow and
     * window blocks and which archetypes may appear.
     */
    private enum class District { MAGNE, VEES, CANNIBAL, INDUSTRIAL, THEATER, RUINS }
    /**
     * Chosen per cell by archetype(); buildProperty maps each value to one build…Column method.
     */
    private enum class Archetype { HOTEL, DECO_PALACE, VOX_SPIRES, ROW_HOUSES, FACTORY, THEATER, COURTYARD, RUIN }

    /**
     * Returns at once outside HellDimension.KEY or when the chunk's key is already in
     * generatedChunks, so each chunk is built at most once per saved data.
     */
    fun populate(level: ServerLevel, chunk: LevelChunk) {
        if (level.m_46472_() != HellDimension.KEY) return
        val data = HellCitySavedData.get(level)
        val key = chunk.m_7697_().m_45588_()
        if (data.generatedChunks.contains(key)) return

        // One mutable position serves every write for the chunk; set repositions it before each
        // write.
        val pos = BlockPos.MutableBlockPos()
        // Walks the chunk's 16×16 columns, clearing each before building it so leftover blocks do
        // not mix with the new layout.
        for (x in chunk.m_7697_().m_45604_()..chunk.m_7697_().m_45604_() + 15) {
            for (z in chunk.m_7697_().m_45605_()..chunk.m_7697_().m_45605_() + 15) {
                clearLegacyColumn(level, pos, x, z)
                buildColumn(level, pos, x, z)
            }
        }
        // The key is added only after all 256 columns are done, and m_77762_ is called after that;
        // if an exception stops the loop partway, the chunk stays unrecorded and a later call
        // builds it again.
        data.generatedChunks.add(key)
        data.m_77762_()
    }

    /**
     * The 9×9 box over y 64..74 lies inside the arrival plaza, whose own blocks sit at y 63 or in
     * the lamps at (±10, ±10), so this removes nothing the plaza builds; it consults no saved data
     * and can be repeated.
     */
    fun clearArrival(level: ServerLevel) {
        // Clears the space directly above the arrival point.
        val pos = BlockPos.MutableBlockPos()
        for (x in -4..4) for (z in -4..4) for (y in 64..74) set(level, pos, x, y, z, Blocks.f_50016_.m_49966_())
    }

    /**
     * Reads each state with m_8055_ and writes Blocks.f_50016_ only where m_60795_ is false, so
     * positions that already pass the test are not rewritten.
     */
    private fun clearLegacyColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int) {
        for (y in 64..OLD_CITY_CEILING) {
            pos.m_122178_(x, y, z)
            if (!level.m_8055_(pos).m_60795_()) set(level, pos, x, y, z, Blocks.f_50016_.m_49966_())
        }
    }

    /**
     * Checks run in a fixed order: beyond CITY_RADIUS nothing is built, from 9970 out the rim,
     * within 25 blocks of the origin the plaza, and otherwise the column is chosen by its cell
     * offset.
     */
    private fun buildColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int) {
        val radius = hypot(x.toDouble(), z.toDouble())
        if (radius > CITY_RADIUS) return
        if (radius >= 9_970.0) return buildCityRim(level, pos, x, z, radius)

        // Integer form of the distance test, true for x² + z² ≤ 625; the rim tests above can never
        // match this close in.
        if (x * x + z * z <= 25 * 25) return buildArrivalPlaza(level, pos, x, z)

        val localX = Math.floorMod(x, CELL)
        val localZ = Math.floorMod(z, CELL)
        val cellX = Math.floorDiv(x, CELL)
        val cellZ = Math.floorDiv(z, CELL)
        // Per-cell hash that fixes alleys, archetype and sizes; every column of a cell gets the
        // same value, so a building spread over many columns stays consistent.
        val seed = hash(cellX, cellZ, 20903)
        // A clear bit 0 adds a north-south alley at offsets 42..46 and a clear bit 1 an east-west
        // one at 40..44; a cell can have none, one or both.
        val inAlleyX = seed and 1 == 0 && localX in 42..46
        val inAlleyZ = seed and 2 == 0 && localZ in 40..44
        val road = localX < ROAD || localZ < ROAD
        // Walk covers offsets 12..15 beside the road and 76..79 at the cell's far edges, so lots
        // fill offsets 16..75 on both axes. Example: x = 170, z = -30 gives offsets (10, 50) and
        // cell (2, -1), and the road branch wins because road is tested first.
        val walk = (localX in ROAD..15) || (localZ in ROAD..15) || localX >= CELL - 4 || localZ >= CELL - 4

        when {
            road -> buildBoulevard(level, pos, x, z, localX, localZ)
            inAlleyX || inAlleyZ -> buildAlley(level, pos, x, z, localX, localZ, seed)
            walk -> buildSidewalk(level, pos, x, z, localX, localZ, seed)
            else -> buildProperty(level, pos, x, z, localX, localZ, cellX, cellZ, seed)
        }
    }

    /**
     * The junction is the 12×12 square where both road strips meet. Outside it, offsets 4..7 form
     * a checkered median and offset 2 gets dashed NEON_GOLD, 5 blocks on and 5 off along the road:
     * z = 3 is marked, z = 7 is not.
     */
    private fun buildBoulevard(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int) {
        val junction = lx < ROAD && lz < ROAD
        val centre = !junction && (lx in 4..7 || lz in 4..7)
        val laneMarking = !junction && (lx == 2 && Math.floorMod(z, 10) < 5 || lz == 2 && Math.floorMod(x, 10) < 5)
        // Inside the junction, crossing stripes run at lz 2..3 and lx 8..9; crossing is tested
        // first in the when below, so it overrides every other surface.
        val crossing = junction && (lx in 1..10 && lz in 2..3 || lz in 1..10 && lx in 8..9)
        val surface = when {
            crossing -> Blocks.f_50472_.m_49966_()
            centre -> if (x + z and 1 == 0) Blocks.f_50734_.m_49966_() else Blocks.f_50075_.m_49966_()
            laneMarking -> ModBlocks.NEON_GOLD.get().m_49966_()
            else -> ModBlocks.INFERNAL_PAVEMENT.get().m_49966_()
        }
        set(level, pos, x, SURFACE_Y, z, surface)
        // Posts at y 64 along the junction's two outer edges (offset 0), at every fifth value of x
        // + z.
        if (junction && (lx == 0 || lz == 0) && Math.floorMod(x + z, 5) == 0) {
            set(level, pos, x, 64, z, Blocks.f_50183_.m_49966_())
        }
    }

    /**
     * Offset 12, the first block past the road, is the curb and also gets a slab at y 64;
     * elsewhere a sparse mosaic appears where 3x + 5z is a multiple of 17.
     */
    private fun buildSidewalk(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        val curb = lx == ROAD || lz == ROAD
        val mosaic = Math.floorMod(x * 3 + z * 5, 17) == 0
        set(level, pos, x, SURFACE_Y, z, when {
            curb -> Blocks.f_50735_.m_49966_()
            mosaic -> ModBlocks.INFERNAL_BRICKS.get().m_49966_()
            else -> ModBlocks.INFERNAL_TILES.get().m_49966_()
        })
        if (curb) set(level, pos, x, 64, z, ModBlocks.INFERNAL_BRICK_SLAB.get().m_49966_())
        // Lamps stand in the row at offset 14, one every 18 blocks along it; where both offsets
        // are 14, z decides. The cell seed only picks the lamp's neon colour.
        if (lx == 14 || lz == 14) {
            if (Math.floorMod(if (lx == 14) z else x, 18) == 0) streetLamp(level, pos, x, z, seed)
        }
        // Offset 15 now and then gets one Blocks.f_50276_ block at y 64, at about one position in
        // 23 along the row, shifted by the cell seed.
        if ((lx == 15 || lz == 15) && Math.floorMod(x + z + seed, 23) == 0) {
            set(level, pos, x, 64, z, Blocks.f_50276_.m_49966_())
        }
    }

    /**
     * Offsets 44 and 42 are the middle lines of the two alley bands and get the drain surface. Two
     * independent scatter tests each place a block at y 64; when both hit, the second write wins.
     */
    private fun buildAlley(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        val drain = lx == 44 || lz == 42
        set(level, pos, x, SURFACE_Y, z, if (drain) Blocks.f_50138_.m_49966_() else Blocks.f_152551_.m_49966_())
        if (Math.floorMod(hash(x, z, seed), 29) == 0) set(level, pos, x, 64, z, Blocks.f_50256_.m_49966_())
        if (Math.floorMod(x + z, 31) == 0) set(level, pos, x, 64, z, Blocks.f_50084_.m_49966_())
    }

    private fun buildProperty(
        level: ServerLevel,
        pos: BlockPos.MutableBlockPos,
        x: Int,
        z: Int,
        lx: Int,
        lz: Int,
        cellX: Int,
        cellZ: Int,
        seed: Int
    ) {
        // Every lot column gets the district floor at SURFACE_Y, even where the archetype builds
        // nothing, so open ground inside a lot is still paved.
        val district = district(cellX, cellZ)
        set(level, pos, x, SURFACE_Y, z, propertyFloor(district))
        when (archetype(district, cellX, cellZ, seed)) {
            Archetype.HOTEL -> buildHotelColumn(level, pos, x, z, lx, lz, seed)
            Archetype.DECO_PALACE -> buildDecoPalaceColumn(level, pos, x, z, lx, lz, seed, district)
            Archetype.VOX_SPIRES -> buildVoxSpiresColumn(level, pos, x, z, lx, lz, seed)
            Archetype.ROW_HOUSES -> buildRowHouseColumn(level, pos, x, z, lx, lz, seed)
            Archetype.FACTORY -> buildFactoryColumn(level, pos, x, z, lx, lz, seed)
            Archetype.THEATER -> buildTheaterColumn(level, pos, x, z, lx, lz, seed)
            Archetype.COURTYARD -> buildCourtyardColumn(level, pos, x, z, lx, lz, seed, district)
            Archetype.RUIN -> buildRuinColumn(level, pos, x, z, lx, lz, seed)
        }
    }

    /**
     * Three overlapping boxes: a main block and west and east wings. Height is 76 for the core (lx
     * 37..59, lz 34..64), 49 elsewhere in the main block and 34 in the wings. The plot tests the
     * wings before the main block while the height tests the main block first, so columns at lx
     * 25..31, lz 39..67 take the west wing outline with height 49.
     */
    private fun buildHotelColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        val inMain = lx in 25..70 && lz in 27..70
        val inWestWing = lx in 18..31 && lz in 39..67
        val inEastWing = lx in 64..75 && lz in 39..67
        if (!inMain && !inWestWing && !inEastWing) return
        val height = if (inMain && lx in 37..59 && lz in 34..64) 76
        else if (inMain) 49
        else 34
        val plot = when {
            inWestWing -> intArrayOf(18, 31, 39, 67)
            inEastWing -> intArrayOf(64, 75, 39, 67)
            inMain && lx in 37..59 && lz in 34..64 -> intArrayOf(37, 59, 34, 64)
            else -> intArrayOf(25, 70, 27, 70)
        }
        val facade = ModBlocks.INFERNAL_BRICKS.get().m_49966_()
        val trim = ModBlocks.NEON_GOLD.get().m_49966_()
        val glass = ModBlocks.INFERNAL_GLASS_GOLD.get().m_49966_()
        buildInteriorTower(level, pos, x, z, lx, lz, plot, height, seed, facade, trim, glass, 6, furnish = true)

        // center is the core's middle column, (37 + 59) / 2 = 48. The marquee runs along the main
        // block's north face lz = 27 for lx 35..61 over y 70..74, its colours alternating with the
        // parity of lx + y.
        val center = 48
        val marqueeLit = lz == 27 && lx in 35..61 && yFreeMarqueeCoordinate(lx, center)
        if (marqueeLit) {
            for (y in 70..74) set(level, pos, x, y, z, if ((lx + y) and 1 == 0) ModBlocks.NEON_GOLD.get().m_49966_() else ModBlocks.NEON_CRIMSON.get().m_49966_())
        }
        // The needle starts at y 140 = 64 + 76, the core's roof, and every third y is NEON_GOLD.
        if (lx == center && lz == 49) {
            // Needle rising from the roof of the central tower.
            for (y in 140..161) set(level, pos, x, y, z, if (y % 3 == 0) ModBlocks.NEON_GOLD.get().m_49966_() else Blocks.f_50734_.m_49966_())
        }
    }

    /**
     * True when value lies within 13 of center, bounds included.
     */
    private fun yFreeMarqueeCoordinate(value: Int, center: Int): Boolean = abs(value - center) <= 13

    /**
     * Seed bits give each side its own inset: west 17..21, east 69..73, north 17..20, south
     * 69..73. chamfer cuts corners where the summed distance to the nearest x and z sides is under
     * 5; lx = west + 1, lz = north + 2 gives 3 and is left empty. Height is 44..85.
     */
    private fun buildDecoPalaceColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int, district: District) {
        val west = 17 + Math.floorMod(seed, 5)
        val east = 73 - Math.floorMod(seed ushr 3, 5)
        val north = 17 + Math.floorMod(seed ushr 6, 4)
        val south = 73 - Math.floorMod(seed ushr 9, 5)
        val chamfer = min(lx - west, east - lx) + min(lz - north, south - lz) < 5
        // The x test admits two extra columns on each side for the bays; the main tower's plot
        // still rejects them, so only the bay call below builds there.
        if (lx !in west - 2..east + 2 || lz !in north..south || chamfer) return
        val height = 44 + Math.floorMod(seed, 42)
        val plot = intArrayOf(west, east, north, south)
        buildInteriorTower(level, pos, x, z, lx, lz, plot, height, seed, facade(district), glow(district), window(district), 6, true)

        // Bays stick out two blocks from the west and east faces over lz 35..54. They stand 12
        // blocks lower than the main tower and are unfurnished, and seed + 91 shifts their rib and
        // window pattern.
        val centralBay = (lx in west - 2..west - 1 || lx in east + 1..east + 2) && lz in 35..54
        if (centralBay) buildInteriorTower(level, pos, x, z, lx, lz, intArrayOf(west - 2, east + 2, 35, 54), height - 12, seed + 91, Blocks.f_50735_.m_49966_(), glow(district), window(district), 6, false)
    }

    /**
     * Two towers side by side: A over lx 17..42 at height 86..103 and B over lx 48..72 at 65..82,
     * each with its own blocks and floorHeight 7.
     */
    private fun buildVoxSpiresColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        val towerA = lx in 17..42 && lz in 18..68
        val towerB = lx in 48..72 && lz in 26..68
        val towerBHeight = 65 + Math.floorMod(seed ushr 5, 18)
        if (towerA) buildInteriorTower(level, pos, x, z, lx, lz, intArrayOf(17, 42, 18, 68), 86 + Math.floorMod(seed, 18), seed, Blocks.f_50735_.m_49966_(), ModBlocks.NEON_CYAN.get().m_49966_(), ModBlocks.INFERNAL_GLASS_CYAN.get().m_49966_(), 7, true)
        if (towerB) buildInteriorTower(level, pos, x, z, lx, lz, intArrayOf(48, 72, 26, 68), towerBHeight, seed + 33, Blocks.f_152559_.m_49966_(), ModBlocks.NEON_MAGENTA.get().m_49966_(), ModBlocks.INFERNAL_GLASS_MAGENTA.get().m_49966_(), 7, true)

        // The bridge spans the gap at lx 43..47 over y 96..102: NEON_CYAN on its floor, ceiling
        // and both long sides (lz 40 and 52), Blocks.f_50016_ inside. Both towers rise past y 102,
        // since B's lowest roof is y 129.
        val bridge = lx in 43..47 && lz in 40..52
        if (bridge) {
            for (y in 96..102) set(level, pos, x, y, z, if (y == 96 || y == 102 || lz == 40 || lz == 52) ModBlocks.NEON_CYAN.get().m_49966_() else Blocks.f_50016_.m_49966_())
        }
        // Spires sit at lz 46 on each tower's x line (29 and 60) and run up to y 178, with every
        // fourth y NEON_CYAN. B's starts one block above its roof; A's starts at y 150, which is
        // A's roof at its lowest height of 86.
        if ((lx == 29 || lx == 60) && lz == 46) {
            val spireBase = if (lx == 29) 150 else 64 + towerBHeight + 1
            for (y in spireBase..178) set(level, pos, x, y, z, if (y % 4 == 0) ModBlocks.NEON_CYAN.get().m_49966_() else Blocks.f_50183_.m_49966_())
        }
    }

    /**
     * Splits lx 17..73 into four houses 14 apart: house = (lx - 17) / 14, clamped so lx 73 stays
     * in house 3. Each house spans 13 columns, the last 15, leaving one-block gaps at lx 30, 44
     * and 58. For example lx = 30 gives house 0, west 17 and east 29, and returns.
     */
    private fun buildRowHouseColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        if (lz !in 19..70 || lx !in 17..73) return
        val house = ((lx - 17) / 14).coerceIn(0, 3)
        val west = 17 + house * 14
        val east = if (house == 3) 73 else west + 12
        if (lx !in west..east) return
        // Height 25..39 comes from the cell seed and the house index, so neighbouring houses
        // differ.
        val height = 25 + Math.floorMod(hash(seed, house, 7), 15)
        val plot = intArrayOf(west, east, 19, 70)
        // Even and odd houses alternate facades.
        val facade = if (house and 1 == 0) Blocks.f_50452_.m_49966_() else Blocks.f_50655_.m_49966_()
        buildInteriorTower(level, pos, x, z, lx, lz, plot, height, seed + house, facade, ModBlocks.NEON_MAGENTA.get().m_49966_(), ModBlocks.INFERNAL_GLASS_CRIMSON.get().m_49966_(), 5, true)
        val roof = 64 + height
        // Gable depth by distance from the house edge: 2 for the inner band, 1 for the next ring,
        // 0 at the rim. Stairs fill y roof + 1 to roof + gable + 2, four or three blocks, facing
        // the nearer side wall; at equal distance EAST is used.
        val gable = when {
            lx in west + 3..east - 3 && lz in 22..67 -> 2
            lx in west + 2..east - 2 && lz in 21..68 -> 1
            else -> 0
        }
        if (gable > 0) for (y in roof + 1..roof + gable + 2) {
            val facing = if (lx - west < east - lx) Direction.WEST else Direction.EAST
            set(level, pos, x, y, z, ModBlocks.INFERNAL_BRICK_STAIRS.get().m_49966_().m_61124_(StairBlock.f_56841_, facing))
        }

        // A seven-block column of Blocks.f_50076_ stands above the roof on each side wall at lz
        // 58.
        if (lx == west || lx == east) if (lz == 58) for (y in roof + 1..roof + 7) set(level, pos, x, y, z, Blocks.f_50076_.m_49966_())
    }

    /**
     * The hall covers lx 17..65, lz 20..70. Its roof line repeats every 10 columns: with t = lx -
     * 17, it runs y 88..92 for t mod 10 in 0..4 and 93..89 for 5..9, so lx = 22 gives t = 5 and
     * roof 93.
     */
    private fun buildFactoryColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        val hall = lx in 17..65 && lz in 20..70
        if (hall) {
            val roof = 88 + if (Math.floorMod(lx - 17, 10) < 5) Math.floorMod(lx - 17, 5) else 5 - Math.floorMod(lx - 17, 5)
            for (y in 64..roof) {
                val shell = lx == 17 || lx == 65 || lz == 20 || lz == 70
                val saw = y == roof
                // Glass fills wall cells at y 72..81 where the coordinate along that wall mod 5 is
                // 1..3: lz on the x walls, otherwise lx. The when order lets the roof beat glass
                // and glass beat plain wall; interior cells above y 65 are left as cleared.
                val glass = shell && y in 72..81 && (if (lx == 17 || lx == 65) lz else lx) % 5 in 1..3
                when {
                    saw -> set(level, pos, x, y, z, Blocks.f_152502_.m_49966_())
                    glass -> set(level, pos, x, y, z, Blocks.f_50148_.m_49966_())
                    shell -> set(level, pos, x, y, z, Blocks.f_152589_.m_49966_())
                    y == 64 -> set(level, pos, x, y, z, Blocks.f_152555_.m_49966_())
                    y == 65 && interiorPattern(lx, lz, seed, 9) -> set(level, pos, x, y, z, industrialFurniture(lx, lz))
                }
            }
        }
        // Three hollow 4×4 stacks at lz 27..30: two inside the hall, whose blocks they overwrite
        // because this loop runs later, and one at lx 69..72 beside it. Only rim cells are set, up
        // to y 128..149, and every ninth y uses a different block.
        for (stack in listOf(20, 60, 69)) {
            if (lx in stack..stack + 3 && lz in 27..30) {
                val rim = lx == stack || lx == stack + 3 || lz == 27 || lz == 30
                val crown = 128 + Math.floorMod(seed + stack, 22)
                for (y in 64..crown) if (rim) set(level, pos, x, y, z, if (y % 9 == 0) Blocks.f_50075_.m_49966_() else Blocks.f_50138_.m_49966_())
            }
        }
        // Posts along lz 18, just north of the hall wall, at lx 28, 35, 42, 49, 56 and 63 over y
        // 67..76.
        if (lz == 18 && lx in 22..63 && lx % 7 == 0) for (y in 67..76) set(level, pos, x, y, z, Blocks.f_152510_.m_49966_())
    }

    /**
     * The hall is an ellipse centred on (45, 46) with half-widths of 29 in x and 27 in z; oval is
     * 1.0 on its outline. Columns outside it return unless they lie under the marquee at lz
     * 17..20, lx 31..59.
     */
    private fun buildTheaterColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        val cx = (lx - 45) / 29.0
        val cz = (lz - 46) / 27.0
        val oval = cx * cx + cz * cz
        if (oval > 1.0 && (lz !in 17..20 || lx !in 31..59)) return
        val height = 38 + Math.floorMod(seed, 12)
        // Cells with oval above 0.84 form the outer wall: lx = 45, lz = 20 gives (26/27)² ≈ 0.93
        // and is wall.
        val shell = oval > 0.84
        if (oval <= 1.0) for (y in 64..64 + height) {
            val top = y == 64 + height
            // Floors at y 64 plus a mezzanine at y 70 over lz < 35. The balcony sits at y 76 over
            // lz 48..64, within 17 of the centre line.
            val floor = y == 64 || y == 70 && lz < 35
            // Door cells at the front (lz ≤ 21) are checked first, so no later branch fills the
            // entrance.
            val door = lz <= 21 && lx in 40..50 && y in 65..71
            val balcony = lz in 48..64 && y == 76 && kotlin.math.abs(lx - 45) < 18
            when {
                door -> Unit
                top -> set(level, pos, x, y, z, Blocks.f_50197_.m_49966_())
                shell -> set(level, pos, x, y, z, if (y % 6 in 2..4 && Math.floorMod(lx + lz, 4) < 2) ModBlocks.INFERNAL_GLASS_CRIMSON.get().m_49966_() else ModBlocks.INFERNAL_BRICKS.get().m_49966_())
                floor || balcony -> set(level, pos, x, y, z, ModBlocks.INFERNAL_TILES.get().m_49966_())
                // Seat bases and seats follow a 3-block grid over lx 27..63, lz 39..67, and appear
                // only where no earlier branch claimed the cell.
                y == 65 && lz in 39..67 && lx in 27..63 && lx % 3 == 0 && lz % 3 == 0 -> set(level, pos, x, y, z, Blocks.f_50108_.m_49966_())
                // Seats on top of the base blocks, facing north.
                y == 66 && lz in 39..67 && lx in 27..63 && lx % 3 == 0 && lz % 3 == 0 -> set(level, pos, x, y, z, ModBlocks.INFERNAL_TILE_STAIRS.get().m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH))
            }
        }
        // Marquee above the doors.
        if (lz in 17..20 && lx in 31..59) for (y in 70..75) {
            // The frame runs along y 70 and 75 and the lx 31 and 59 ends. Inside it, NEON_MAGENTA
            // appears where (lx + y) and 3 is 0, one cell in four.
            val frame = y == 70 || y == 75 || lx == 31 || lx == 59
            if (frame || lx + y and 3 == 0) set(level, pos, x, y, z, if (frame) ModBlocks.NEON_GOLD.get().m_49966_() else ModBlocks.NEON_MAGENTA.get().m_49966_())
        }
    }

    /**
     * A ring building: the full rectangle lx 17..73, lz 18..71 minus the opening at lx 31..59, lz
     * 33..64 and a gate at lz < 34, lx 41..49 that joins the opening to the north edge. The tower
     * gets the whole rectangle, so its edge, window and setback tests all use that outer outline.
     */
    private fun buildCourtyardColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int, district: District) {
        val ring = lx in 17..73 && lz in 18..71
        val opening = lx in 31..59 && lz in 33..64
        val gate = lz < 34 && lx in 41..49
        if (ring && !opening && !gate) {
            val plot = intArrayOf(17, 73, 18, 71)
            val height = 31 + Math.floorMod(seed, 20)
            buildInteriorTower(level, pos, x, z, lx, lz, plot, height, seed, facade(district), glow(district), window(district), 6, true)
            // Wall blocks every sixth y from 69 up, on the lines just outside the opening (lx 30
            // and 60, lz 32 and 65).
            if (lx == 30 || lx == 60 || lz == 32 || lz == 65) for (y in 69..64 + height step 6) set(level, pos, x, y, z, ModBlocks.INFERNAL_BRICK_WALL.get().m_49966_())
        } else if (opening && (lx - 45) * (lx - 45) + (lz - 49) * (lz - 49) < 45) {
            set(level, pos, x, 64, z, Blocks.f_50699_.m_49966_())
            // Inside the opening, a disc of squared radius under 45 around (45, 49) gets
            // Blocks.f_50699_ at y 64. Its centre gets a five-block column of Blocks.f_50711_
            // topped by NEON_MAGENTA at y 70.
            if (lx == 45 && lz == 49) for (y in 65..70) set(level, pos, x, y, z, if (y == 70) ModBlocks.NEON_MAGENTA.get().m_49966_() else Blocks.f_50711_.m_49966_())
        }
    }

    /**
     * Only the frame bands, three 3-wide bands per axis, get pillars, and the hash drops about one
     * in seven of those columns. A kept column rises 7..54 blocks, and each block is skipped when
     * hash(x, y, z) mod 13 is 0, so the walls come out broken at random.
     */
    private fun buildRuinColumn(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, seed: Int) {
        if (lx !in 18..72 || lz !in 18..71) return
        val skeleton = lx in 20..22 || lx in 44..46 || lx in 68..70 || lz in 20..22 || lz in 46..48 || lz in 68..70
        val broken = 7 + Math.floorMod(hash(x, z, seed), 48)
        if (skeleton && Math.floorMod(hash(x, z, seed + 4), 7) != 0) for (y in 64..64 + broken) {
            if (Math.floorMod(hash(x, y, z), 13) != 0) set(level, pos, x, y, z, if (y % 6 == 0) Blocks.f_50183_.m_49966_() else Blocks.f_152594_.m_49966_())
        }

        // About one column in 19 across the whole lot gets a three-block pile at y 64..66.
        if (Math.floorMod(hash(x, z, seed + 11), 19) == 0) for (y in 64..66) set(level, pos, x, y, z, Blocks.f_50135_.m_49966_())
    }

    /**
     * Builds one column of a stepped, multi-storey box over plot = [west, east, north, south] in
     * cell offsets. Callers pass the same plot and seed for every column of a building, so
     * neighbouring columns agree on edges, floors and windows. Storeys are floorHeight apart, with
     * a floor line at each multiple and at the roof.
     */
    private fun buildInteriorTower(
        level: ServerLevel,
        pos: BlockPos.MutableBlockPos,
        x: Int,
        z: Int,
        lx: Int,
        lz: Int,
        plot: IntArray,
        nominalHeight: Int,
        seed: Int,
        facade: BlockState,
        accent: BlockState,
        glass: BlockState,
        floorHeight: Int,
        furnish: Boolean
    ) {
        if (lx !in plot[0]..plot[1] || lz !in plot[2]..plot[3]) return
        // Setback tiers are fractions of the height. For nominalHeight 76 the thresholds are 34,
        // 50 and 63, so rises 35..50 are inset 1, 51..63 inset 3 and 64..76 inset 5.
        val totalHeight = nominalHeight.coerceAtLeast(1)
        for (y in 64..64 + nominalHeight) {
            val rise = y - 64
            val setback = when {
                rise > totalHeight * 84 / 100 -> 5
                rise > totalHeight * 67 / 100 -> 3
                rise > totalHeight * 45 / 100 -> 1
                else -> 0
            }
            val west = plot[0] + setback
            val east = plot[1] - setback
            val north = plot[2] + setback
            val south = plot[3] - setback
            // Columns outside the inset rectangle at this y are skipped, which makes the upper
            // storeys step in.
            if (lx !in west..east || lz !in north..south) continue

            val edge = lx == west || lx == east || lz == north || lz == south
            val corner = (lx == west || lx == east) && (lz == north || lz == south)
            val floorLine = rise % floorHeight == 0 || y == 64 + nominalHeight
            val roof = y == 64 + nominalHeight
            // Ribs and windows use the coordinate along the face plus seed, so another seed shifts
            // the pattern. Windows fill storey rises 2..4, leaving rise 1 and any rise of 5 or
            // more as wall.
            val verticalRib = edge && Math.floorMod((if (lx == west || lx == east) lz else lx) + seed, 9) == 0
            val isWindow = edge && !corner && !floorLine && rise % floorHeight in 2..4 && Math.floorMod((if (lx == west || lx == east) lz else lx) + seed, 5) in 1..3
            // The door is five columns wide on the north face, centred on the rectangle, over y
            // 65..69; its cells are skipped outright.
            val isDoor = lz == north && lx in (west + east) / 2 - 2..(west + east) / 2 + 2 && y in 65..69
            // The ladder shaft sits at (west + 2, north + 1) of the current tier, so it moves
            // inward with each setback.
            val stairwell = lx == west + 2 && lz == north + 1 && y in 65 until 64 + nominalHeight
            // Partitions split the interior along the two middle lines, with a gap where the other
            // offset is 42..48. They stop short of the floor line and the rise-1 layer.
            val partition = !edge && !floorLine && rise % floorHeight != 1 && (lx == (west + east) / 2 && (lz !in 42..48) || lz == (north + south) / 2 && (lx !in 42..48))

            if (isDoor) continue
            // Branch order sets priority: ladder, roof parapet, cornice stairs, floor tiles, rib,
            // window, facade, partition, then furnishings. Interior cells that no branch claims
            // are not written. Floor tiles skip the ladder column, which leaves an opening there
            // at y 64 and in the roof.
            when {
                stairwell -> set(level, pos, x, y, z, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH))
                roof && edge -> set(level, pos, x, y, z, ModBlocks.HELLSTONE_WALL.get().m_49966_())
                floorLine && edge -> set(level, pos, x, y, z, corniceStair(lx, lz, west, east, north, south))
                floorLine -> if (lx != west + 2 || lz != north + 1) set(level, pos, x, y, z, ModBlocks.INFERNAL_TILES.get().m_49966_())
                verticalRib -> set(level, pos, x, y, z, accent)
                isWindow -> set(level, pos, x, y, z, glass)
                edge -> set(level, pos, x, y, z, facade)
                partition -> set(level, pos, x, y, z, Blocks.f_50745_.m_49966_())
                furnish -> decorateInterior(level, pos, x, y, z, lx, lz, west, east, north, south, rise, floorHeight, seed, accent)
            }
        }

    }

    /**
     * Acts only two or more cells in from every wall. elevation counts rises above the storey's
     * floor line, and levelIndex counts storeys from 0.
     */
    private fun decorateInterior(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, y: Int, z: Int, lx: Int, lz: Int, west: Int, east: Int, north: Int, south: Int, rise: Int, floorHeight: Int, seed: Int, accent: BlockState) {
        if (lx >= east - 1 || lx < west + 2 || lz >= south - 1 || lz < north + 2) return
        val elevation = rise % floorHeight
        val levelIndex = rise / floorHeight
        // Just below each storey's ceiling, about one cell in 19 gets the accent block.
        if (elevation == floorHeight - 1 && Math.floorMod(lx * 7 + lz * 11 + levelIndex, 19) == 0) {
            set(level, pos, x, y, z, accent)
            return
        }
        if (elevation != 1) return
        val localX = lx - west
        val localZ = lz - north
        // hoist is a per-cell, per-storey value in 0..40, and each case below fires on one value,
        // so any one furnishing fills about one cell in 41 on the storeys it applies to.
        val hoist = Math.floorMod(hash(localX + levelIndex * 31, localZ, seed), 41)
        // The clean lines are two rows three cells in from the west and east walls, with a block
        // every seventh z.
        val isCleanLine = localX == 3 || localX == east - west - 3
        if (isCleanLine && localZ % 7 == 0) {
            set(level, pos, x, y, z, Blocks.f_50078_.m_49966_())
        } else if (levelIndex == 0 && localZ == 4 && localX % 8 in 2..5) {
            set(level, pos, x, y, z, Blocks.f_50350_.m_49966_())
        } else {
            // Before this, the ground floor's row at localZ 4 gets a block wherever localX mod 8
            // is 2..5.
            when {
                levelIndex == 0 && hoist == 0 -> set(level, pos, x, y, z, Blocks.f_50618_.m_49966_())
                levelIndex % 3 == 1 && hoist == 1 -> set(level, pos, x, y, z, ModBlocks.INFERNAL_TILE_STAIRS.get().m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH))
                levelIndex % 3 == 2 && hoist == 2 -> set(level, pos, x, y, z, Blocks.f_50091_.m_49966_())
                levelIndex % 4 == 3 && hoist == 3 -> set(level, pos, x, y, z, ModBlocks.INFERNAL_BRICK_SLAB.get().m_49966_())
                hoist == 4 -> set(level, pos, x, y, z, Blocks.f_50276_.m_49966_())
            }
        }
    }

    /**
     * Ring and star come first, then the gold promenade cross, then a diagonal stripe where x + z
     * is a multiple of 7. At the lamp corners x xor z is 0 or -4, so seed mod 4 is 0 and all four
     * lamps get NEON_CYAN.
     */
    private fun buildArrivalPlaza(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int) {
        val radius = hypot(x.toDouble(), z.toDouble())
        // The star's points lie on a circle of radius 18; cells within 0.75 of one of its lines
        // count as on it.
        val starEdge = nearPentagramEdge(x.toDouble(), z.toDouble(), 18.0, 0.75)
        // Two rings, at 23 ± 0.75 and 20.5 ± 0.4.
        val ring = kotlin.math.abs(radius - 23.0) < 0.75 || kotlin.math.abs(radius - 20.5) < 0.4
        val promenade = kotlin.math.abs(x) <= 1 || kotlin.math.abs(z) <= 1
        set(level, pos, x, SURFACE_Y, z, when {
            ring || starEdge -> ModBlocks.NEON_CRIMSON.get().m_49966_()
            promenade && radius > 5.0 -> ModBlocks.NEON_GOLD.get().m_49966_()
            Math.floorMod(x + z, 7) == 0 -> Blocks.f_50734_.m_49966_()
            else -> ModBlocks.INFERNAL_TILES.get().m_49966_()
        })
        // One street lamp at each diagonal corner of the plaza.
        if (kotlin.math.abs(x) == 10 && kotlin.math.abs(z) == 10) streetLamp(level, pos, x, z, x xor z)
    }

    /**
     * Every rim column is floored at SURFACE_Y; the wall stands only where radius is 9987..9998.
     */
    private fun buildCityRim(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, radius: Double) {
        set(level, pos, x, SURFACE_Y, z, Blocks.f_50080_.m_49966_())
        if (radius < SAFE_RADIUS + 47 || radius > SAFE_RADIUS + 58) return
        // x / 3 and z / 3 group columns in threes along each axis, so the wall top, 54..101 blocks
        // up, steps in patches rather than varying per column.
        val height = 54 + Math.floorMod(hash(x / 3, z / 3, 991), 48)
        for (y in 64..64 + height) set(level, pos, x, y, z, when {
            y == 64 + height -> ModBlocks.NEON_CRIMSON.get().m_49966_()
            // Every 13th y is a band; elsewhere the two blocks checker on the parity of x + z + y.
            y % 13 == 0 -> Blocks.f_50723_.m_49966_()
            x + z + y and 1 == 0 -> Blocks.f_50080_.m_49966_()
            else -> Blocks.f_50730_.m_49966_()
        })
    }

    /**
     * A post over y 64..69 with Blocks.f_50706_ at y 68, a neon head at y 70 chosen by seed mod 4,
     * and Blocks.f_50183_ at y 71.
     */
    private fun streetLamp(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, z: Int, seed: Int) {
        for (y in 64..69) set(level, pos, x, y, z, if (y == 68) Blocks.f_50706_.m_49966_() else ModBlocks.HELLSTONE_WALL.get().m_49966_())
        set(level, pos, x, 70, z, when (Math.floorMod(seed, 4)) {
            0 -> ModBlocks.NEON_CYAN.get().m_49966_()
            1 -> ModBlocks.NEON_MAGENTA.get().m_49966_()
            2 -> ModBlocks.NEON_CRIMSON.get().m_49966_()
            else -> ModBlocks.NEON_GOLD.get().m_49966_()
        })
        set(level, pos, x, 71, z, Blocks.f_50183_.m_49966_())
    }

    /**
     * Cells within 2.3 of the origin are MAGNE: (2, 1) at 2.24 is, (2, 2) at 2.83 is not. Beyond
     * 112 cells, about a third turn RUINS by hash. The rest split by sector, with division
     * truncating toward zero: (-5, 2) is VEES since -5 < -1, (5, 2) CANNIBAL since 2 > -2, (1, -5)
     * INDUSTRIAL since -5 < 0, and (0, 5) falls through to THEATER.
     */
    private fun district(cellX: Int, cellZ: Int): District {
        val distance = hypot(cellX.toDouble(), cellZ.toDouble())
        if (distance < 2.3) return District.MAGNE
        if (distance > 112.0 && Math.floorMod(hash(cellX, cellZ, 88), 3) == 0) return District.RUINS
        return when {
            cellX < -abs(cellZ) / 2 -> District.VEES
            cellX > 0 && cellZ > -cellX / 2 -> District.CANNIBAL
            cellZ < -abs(cellX) / 3 -> District.INDUSTRIAL
            else -> District.THEATER
        }
    }

    /**
     * The origin cell is always HOTEL. Elsewhere seed mod 17 == 0 makes any cell a RUIN, and the
     * rest choose between two archetypes per district by one seed bit or by seed mod 3.
     */
    private fun archetype(district: District, cellX: Int, cellZ: Int, seed: Int): Archetype {
        if (cellX == 0 && cellZ == 0) return Archetype.HOTEL
        val roll = Math.floorMod(seed, 17)
        if (roll == 0) return Archetype.RUIN
        return when (district) {
            District.MAGNE -> if (seed and 1 == 0) Archetype.DECO_PALACE else Archetype.HOTEL
            District.VEES -> if (Math.floorMod(seed, 3) == 0) Archetype.DECO_PALACE else Archetype.VOX_SPIRES
            District.CANNIBAL -> if (seed and 2 == 0) Archetype.ROW_HOUSES else Archetype.COURTYARD
            District.INDUSTRIAL -> if (seed and 4 == 0) Archetype.FACTORY else Archetype.RUIN
            District.THEATER -> if (seed and 1 == 0) Archetype.THEATER else Archetype.DECO_PALACE
            District.RUINS -> Archetype.RUIN
        }
    }

    private fun propertyFloor(d: District) = when (d) {
        District.MAGNE -> ModBlocks.INFERNAL_TILES.get().m_49966_()
        District.VEES -> Blocks.f_50734_.m_49966_()
        District.CANNIBAL -> Blocks.f_50655_.m_49966_()
        District.INDUSTRIAL -> Blocks.f_152559_.m_49966_()
        District.THEATER -> ModBlocks.INFERNAL_BRICKS.get().m_49966_()
        District.RUINS -> Blocks.f_50730_.m_49966_()
    }

    private fun facade(d: District) = when (d) {
        District.MAGNE -> ModBlocks.INFERNAL_BRICKS.get().m_49966_()
        District.VEES -> Blocks.f_50735_.m_49966_()
        District.CANNIBAL -> Blocks.f_50452_.m_49966_()
        District.INDUSTRIAL -> Blocks.f_152589_.m_49966_()
        District.THEATER -> Blocks.f_50197_.m_49966_()
        District.RUINS -> Blocks.f_152594_.m_49966_()
    }

    private fun glow(d: District) = when (d) {
        District.MAGNE -> ModBlocks.NEON_GOLD.get().m_49966_()
        District.VEES -> ModBlocks.NEON_CYAN.get().m_49966_()
        District.CANNIBAL -> ModBlocks.NEON_MAGENTA.get().m_49966_()
        District.INDUSTRIAL -> ModBlocks.NEON_CRIMSON.get().m_49966_()
        District.THEATER -> ModBlocks.NEON_GOLD.get().m_49966_()
        District.RUINS -> ModBlocks.NEON_CRIMSON.get().m_49966_()
    }

    private fun window(d: District) = when (d) {
        District.MAGNE -> ModBlocks.INFERNAL_GLASS_GOLD.get().m_49966_()
        District.VEES -> ModBlocks.INFERNAL_GLASS_CYAN.get().m_49966_()
        District.CANNIBAL -> ModBlocks.INFERNAL_GLASS_MAGENTA.get().m_49966_()
        District.INDUSTRIAL -> ModBlocks.INFERNAL_GLASS_CRIMSON.get().m_49966_()
        District.THEATER -> ModBlocks.INFERNAL_GLASS_GOLD.get().m_49966_()
        District.RUINS -> ModBlocks.INFERNAL_GLASS_CRIMSON.get().m_49966_()
    }

    /**
     * Faces outward from the side the cell lies on; at corners, north and south win.
     */
    private fun corniceStair(lx: Int, lz: Int, west: Int, east: Int, north: Int, south: Int): BlockState {
        val facing = when {
            lz == north -> Direction.NORTH
            lz == south -> Direction.SOUTH
            lx == west -> Direction.WEST
            else -> Direction.EAST
        }
        return ModBlocks.INFERNAL_BRICK_STAIRS.get().m_49966_().m_61124_(StairBlock.f_56841_, facing)
    }

    /**
     * Cycles four blocks diagonally by (lx + lz) mod 4.
     */
    private fun industrialFurniture(lx: Int, lz: Int) = when (Math.floorMod(lx + lz, 4)) {
        0 -> Blocks.f_50620_.m_49966_()
        1 -> Blocks.f_50256_.m_49966_()
        2 -> Blocks.f_50075_.m_49966_()
        else -> Blocks.f_152504_.m_49966_()
    }

    /**
     * True for about one cell in modulus, chosen by hash; the factory passes 9.
     */
    private fun interiorPattern(lx: Int, lz: Int, seed: Int, modulus: Int) = Math.floorMod(hash(lx, lz, seed), modulus) == 0

    /**
     * Five points at 72° steps starting at -90°, so point 0 is (0, -radius). Visiting them as 0,
     * 2, 4, 1, 3, 0 joins every second point, which draws the star's five crossing lines rather
     * than a pentagon.
     */
    private fun nearPentagramEdge(x: Double, z: Double, radius: Double, tolerance: Double): Boolean {
        val points = (0 until 5).map { index ->
            val angle = Math.toRadians(-90.0 + index * 72.0)
            cos(angle) * radius to sin(angle) * radius
        }
        val weave = intArrayOf(0, 2, 4, 1, 3, 0)
        for (index in 0 until weave.lastIndex) {
            if (pointSegmentDistance(x, z, points[weave[index]].first, points[weave[index]].second, points[weave[index + 1]].first, points[weave[index + 1]].second) <= tolerance) return true
        }
        return false
    }

    /**
     * Projects the point onto the line through a and b, clamps t to 0..1 so the nearest point
     * stays on the segment, and returns the distance to it. The five star points are distinct, so
     * the denominator is never zero here.
     */
    private fun pointSegmentDistance(px: Double, pz: Double, ax: Double, az: Double, bx: Double, bz: Double): Double {
        val dx = bx - ax
        val dz = bz - az
        val t = (((px - ax) * dx + (pz - az) * dz) / (dx * dx + dz * dz)).coerceIn(0.0, 1.0)
        return hypot(px - (ax + dx * t), pz - (az + dz * t))
    }

    // Deterministic integer mix of two coordinates and a salt.
    private fun hash(x: Int, z: Int, salt: Int): Int {
        // The products are taken in Long, so large coordinates wrap in 64-bit arithmetic instead
        // of overflowing Int. Xor-shift and multiply rounds then spread every input bit before the
        // low 32 bits are returned. The result can be negative, which is why callers use floorMod.
        var n = x * 341873128712L + z * 132897987541L + salt * 42317861L
        n = (n xor (n ushr 30)) * -4658895280553007687L
        n = (n xor (n ushr 27)) * -7723592293110705685L
        return (n xor (n ushr 31)).toInt()
    }

    /**
     * Repositions the shared mutable pos and writes through m_7731_ with FLAGS; no caller relies
     * on pos keeping its value afterwards.
     */
    private fun set(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, y: Int, z: Int, state: BlockState) {
        level.m_7731_(pos.m_122178_(x, y, z), state, FLAGS)
    }
}
