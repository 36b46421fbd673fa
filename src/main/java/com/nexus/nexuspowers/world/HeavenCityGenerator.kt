/*
 * Builds the heaven dimension's blocks one chunk at a time, using fixed arithmetic so that any
 * chunk always gets the same result. populate skips chunks already recorded in HeavenCitySavedData
 * and hands each column to buildColumn. buildColumn places the gate plaza near the origin, or else
 * a slice of a city grid that repeats every 96 blocks, split into road, promenade and building
 * lot. Each lot takes a Style picked by hashing its cell indices, so all columns in a cell agree
 * on shape, height, palette and crown without sharing any state. inside() tests the building
 * shape, and facade, interior and crown decorate it; every write goes through set with one reused
 * cursor.
 */
package com.nexus.nexuspowers.world

import com.nexus.nexuspowers.registry.ModBlocks
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk

/** Deterministic heaven generation: a gate area near the origin surrounded by a repeating city grid. */
object HeavenCityGenerator {
    /**
     * Ground layer; everything built on top of it starts at y 64.
     */
    private const val SURFACE_Y = 63
    /**
     * Width of the repeating city cell on both axes, so local coordinates lx and lz run 0..95.
     */
    private const val CELL = 96
    /**
     * Local rows 0..13 on either axis are road, and so is the 14×14 square where two roads cross.
     */
    private const val ROAD = 14
    /**
     * Inclusive building lot bounds 20..89. Local 14..19 and 90..95 form the promenade ring around
     * it, and the lot centre is (20+89)/2 = 54.5.
     */
    private const val LOT_MIN = 20
    private const val LOT_MAX = 89
    /**
     * Flag bits 2 and 16 (combined value 18), passed with every block write made in set.
     */
    private const val FLAGS = 2 or 16

    /**
     * Places each chunk at most once; a chunk whose key is already in the saved set is left
     * untouched.
     */
    fun populate(level: ServerLevel, chunk: LevelChunk) {
        if (level.m_46472_() != HeavenDimension.KEY) return
        val data = HeavenCitySavedData.get(level)
        val key = chunk.m_7697_().m_45588_()
        // Guards against building the same chunk twice, which would stack decorations on blocks
        // that already exist.
        if (key in data.generatedChunks) return
        val cursor = BlockPos.MutableBlockPos()
        // Visits all 16×16 columns of the chunk, reusing one mutable cursor for every write.
        for (x in chunk.m_7697_().m_45604_() until chunk.m_7697_().m_45604_() + 16) for (z in chunk.m_7697_().m_45605_() until chunk.m_7697_().m_45605_() + 16) buildColumn(level, cursor, x, z)
        // The key is stored only after every column is built, so a chunk whose building throws is
        // not marked as done.
        data.generatedChunks.add(key)
        data.m_77762_()
    }

    /**
     * Fills an 11×14×13 box (x -5..5, z 24..37, y 64..76) with a single block state, then puts the
     * anchor back at (-8, 65, 31). That is the same spot buildGoldenThreshold uses, just outside
     * the box in x.
     */
    fun clearArrival(level: ServerLevel) {
        val cursor = BlockPos.MutableBlockPos()
        for (x in -5..5) for (z in 24..37) for (y in 64..76) set(level, cursor, x, y, z, Blocks.f_50016_.m_49966_())
        set(level, cursor, -8, 65, 31, ModBlocks.HEAVEN_ANCHOR.get().m_49966_())
    }

    /**
     * The plaza rectangle (x -47..47, z 6..50) takes priority over the grid, so no road or
     * building is ever built there.
     */
    private fun buildColumn(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, z: Int) {
        if (x in -47..47 && z in 6..50) return buildGoldenThreshold(level, cursor, x, z)
        // floorMod keeps negative world coordinates in range: x = -1 gives lx 95, which lands in
        // the promenade.
        val lx = Math.floorMod(x, CELL)
        val lz = Math.floorMod(z, CELL)
        when {
            lx < ROAD || lz < ROAD -> road(level, cursor, x, z, lx, lz)
            // Example: lx 15 with lz 50 is promenade, while lx 50 with lz 50 falls to building.
            lx < LOT_MIN || lz < LOT_MIN || lx > LOT_MAX || lz > LOT_MAX -> promenade(level, cursor, x, z, lx, lz)
            else -> building(level, cursor, x, z, lx, lz)
        }
    }

    /**
     * Writes one plaza column: a patterned surface, then cloud mounds, the gate, the halo and eye
     * above it, and the anchor base. Later writes overwrite earlier ones at the same position.
     */
    private fun buildGoldenThreshold(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, z: Int) {
        // Main avenue 13 blocks wide (|x| ≤ 6).
        val centralRoad = kotlin.math.abs(x) <= 6
        // Ring of radius 17 centred on (0, 29), about 1.5 blocks wide.
        val radial = kotlin.math.abs(kotlin.math.hypot(x.toDouble(), (z - 29).toDouble()) - 17.0) < 0.75
        // The z % 8 term adds cross stripes every 8 blocks inside |x| < 34. z is always 6..50
        // here, so % cannot go negative.
        val state = if (centralRoad || radial || (z % 8 == 0 && kotlin.math.abs(x) < 34)) ModBlocks.GILDED_MARBLE.get().m_49966_()
        else ModBlocks.PEARL_TILES.get().m_49966_()
        set(level, cursor, x, SURFACE_Y, z, state)

        // Cloud mounds on both sides of the gate, thinning toward the outer edge.
        val colonnadeMist = kotlin.math.abs(x) in 15..45 && z in 9..47
        if (colonnadeMist) {
            val radius = kotlin.math.abs(x)
            // Dividing by 3 lets small neighbouring groups of columns share one noise value, which
            // gives the mounds a lumpy, blocky outline.
            val noise = hash(x / 3, z / 3, 812)
            // Base is 63 or 64, so a mound sometimes starts by replacing the surface tile.
            val baseY = SURFACE_Y + Math.floorMod(hash(x, z, 77), 2)
            // Mounds are taller near the gate. At |x| = 15 the height is base + 2 + 0..4 + 3; at
            // |x| = 45 it is base + 2 + 0..4 + 0.
            val tallest = baseY + 2 + Math.floorMod(noise, 5) + ((46 - radius) / 10)
            // Capped at y 72 whatever tallest works out to.
            for (y in baseY..minOf(72, tallest)) {
                val edge = kotlin.math.abs(x) - 15
                // edge / 7 rises from 0 to 4 across |x| 15..45, so the chance of keeping a block
                // falls from 8/9 to 4/9. This thins the mound outward.
                if (Math.floorMod(hash(x, y, z), 9) > edge / 7)
                    set(level, cursor, x, y, z, ModBlocks.HEAVEN_CLOUD.get().m_49966_())
            }
            // One noise value in 17 adds a violet block one above tallest. Here tallest is
            // recomputed without the 72 cap.
            if (Math.floorMod(noise, 17) == 0)
                set(level, cursor, x, baseY + (2 + Math.floorMod(noise, 5) + ((46 - radius) / 10)) + 1, z, ModBlocks.RADIANCE_VIOLET.get().m_49966_())
        }

        // Gate pillars on both sides, spanned by a gilded arch.
        if (z in 13..15 && kotlin.math.abs(x) in 10..13) for (y in 64..87) set(level, cursor, x, y,
            z, if (y % 6 == 0 || kotlin.math.abs(x) == 10) ModBlocks.HALO_GOLD.get().m_49966_() else ModBlocks.GILDED_MARBLE.get().m_49966_())
        // The arch is three blocks thick and peaks in the middle. canopy is 84 + 6 = 90 at x = 0
        // and 84 at |x| = 13. Where it crosses the pillars it overwrites their tops, e.g. at |x| =
        // 10 canopy is 85.
        if (z in 13..15 && kotlin.math.abs(x) <= 13) {
            // Example: |x| = 7 gives floor(0.5 × 6) = 3, so the layers are y 87..89 with gold at
            // 88.
            val canopy = 84 + kotlin.math.floor((1.0 - kotlin.math.abs(x) / 14.0) * 6.0).toInt()
            for (y in canopy..canopy + 2) set(level, cursor, x, y, z, if (y == canopy + 1) ModBlocks.HALO_GOLD.get().m_49966_() else ModBlocks.AUREATE_BRICKS.get().m_49966_())
        }

        // Halo and eye shape above the gate, with a glass pupil at the centre.
        if (z == 14) {
            // hypot(x, 0) is just |x|, so this holds only at x = ±7 and places two gold blocks at
            // y 93.
            val halo = kotlin.math.abs(kotlin.math.hypot(x.toDouble(), 0.0) - 7.0) < 0.8
            if (halo) set(level, cursor, x, 93, z, ModBlocks.HALO_GOLD.get().m_49966_())
            if (kotlin.math.abs(x) <= 9) {
                // The eye outline narrows toward the sides. At x = 0 top is 98 and bottom is 90;
                // at |x| = 9 both come out as 93.
                val top = 93 + (5.0 * (1.0 - kotlin.math.abs(x) / 10.0)).toInt()
                val bottom = 93 - (3.0 * (1.0 - kotlin.math.abs(x) / 10.0)).toInt()
                set(level, cursor, x, top, z, ModBlocks.HALO_GOLD.get().m_49966_())
                set(level, cursor, x, bottom, z, ModBlocks.HALO_GOLD.get().m_49966_())
            }
            // This runs after the outline, so the vertical bar from 90 to 99 overwrites those
            // blocks and leaves glass only at y 93.
            if (x == 0) for (y in 90..99) set(level, cursor, x, y, z, if (y == 93) ModBlocks.STARLIGHT_GLASS.get().m_49966_() else ModBlocks.HALO_GOLD.get().m_49966_())
        }
        // Brick base carrying the heaven anchor.
        if (x in -9..-7 && z in 30..32) set(level, cursor, x, 64, z, ModBlocks.AUREATE_BRICKS.get().m_49966_())
        // The anchor sits on the brick block placed at y 64 just above, at the spot clearArrival
        // restores.
        if (x == -8 && z == 31) set(level, cursor, x, 65, z, ModBlocks.HEAVEN_ANCHOR.get().m_49966_())
    }

    /**
     * Writes only the surface layer.
     */
    private fun road(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int) {
        // Draws the crossing square's two diagonals, each 3 blocks wide. Example: lx 3, lz 10
        // gives 13 - 3 - 10 = 0, so it is a diamond block.
        val diamond = lx < ROAD && lz < ROAD && (kotlin.math.abs(lx - lz) <= 1 || kotlin.math.abs(ROAD - 1 - lx - lz) <= 1)
        // Gold centre line at local 6..7 along the road arms, never inside the crossing square.
        val band = !diamond && (lx in 6..7 && lz >= ROAD || lz in 6..7 && lx >= ROAD)
        set(level, cursor, x, SURFACE_Y, z, when { diamond -> ModBlocks.RADIANCE_CYAN.get().m_49966_(); band -> ModBlocks.HALO_GOLD.get().m_49966_(); else -> ModBlocks.PEARL_TILES.get().m_49966_() })
    }

    /**
     * Surface of the ring between road and lot, with lamp posts placed along it.
     */
    private fun promenade(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int) {
        set(level, cursor, x, SURFACE_Y, z, if ((x + z) % 7 == 0) ModBlocks.GILDED_MARBLE.get().m_49966_() else ModBlocks.CELESTIAL_MARBLE.get().m_49966_())
        // Lamps stand on the lines three blocks outside the lot (local 17 and 92), at every
        // position where x + z is a multiple of 13.
        val lamp = (lx == LOT_MIN - 3 || lz == LOT_MIN - 3 || lx == LOT_MAX + 3 || lz == LOT_MAX + 3) && Math.floorMod(x + z, 13) == 0
        // Each lamp is a post from y 64 to 68, a coloured light at 69 chosen by the parity of x
        // xor z, and a gold cap at 70.
        if (lamp) { for (y in 64..68) set(level, cursor, x, y, z, ModBlocks.AUREATE_BRICK_WALL.get().m_49966_())
            set(level, cursor, x, 69, z, if (((x xor z) and 1) == 0) ModBlocks.RADIANCE_CYAN.get().m_49966_() else ModBlocks.RADIANCE_ROSE.get().m_49966_())
            set(level, cursor, x, 70, z, ModBlocks.HALO_GOLD.get().m_49966_()) }
    }

    /**
     * Builds one column of the lot. Every value that depends on the cell comes from seed, so the
     * cell's other columns rebuild the same building separately.
     */
    private fun building(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int) {
        // floorDiv rounds toward negative infinity, so x -1 and x -96 both belong to cell -1.
        val cellX = Math.floorDiv(x, CELL); val cellZ = Math.floorDiv(z, CELL)
        val seed = hash(cellX, cellZ, 1401)
        // floorMod keeps a negative hash in range for the 32 styles.
        val style = styles[Math.floorMod(seed, styles.size)]
        // Example (Seraph Spire, 16 floors of 5, variance 13): 64 + 80 + 0..13 gives a roof from
        // 144 to 157. ushr keeps the extra height non-negative.
        val roof = 64 + style.floors * style.floorHeight + Math.floorMod(seed ushr 9, style.variance + 1)
        set(level, cursor, x, SURFACE_Y, z, ModBlocks.CELESTIAL_MARBLE.get().m_49966_())

        for (y in 64..roof) if (inside(style.profile, lx, lz, y, roof, seed)) {
            // A block is on the shell if any of its four side neighbours is outside the shape. At
            // the lot edge the neighbour fails inside()'s bounds check, so edge blocks always
            // count as shell.
            val shell = !inside(style.profile, lx - 1, lz, y, roof, seed) || !inside(style.profile, lx + 1, lz, y, roof, seed) || !inside(style.profile, lx, lz - 1, y, roof, seed) || !inside(style.profile, lx, lz + 1, y, roof, seed)
            val floorLevel = (y - 64) % style.floorHeight == 0
            val ceiling = (y - 64) % style.floorHeight == style.floorHeight - 1
            // Entrance opening 7 wide (lx 51..57) and 5 high on the shell near the lot's low-z
            // side. It takes priority over the facade.
            val door = shell && lz <= LOT_MIN + 3 && kotlin.math.abs(lx - 54) <= 3 && y in 65..69
            when {
                door -> set(level, cursor, x, y, z, Blocks.f_50016_.m_49966_())
                shell -> facade(level, cursor, x, y, z, lx, lz, y - 64, seed, style, roof)
                // Floor slabs use pearl tiles on every third floor (index 0, 3, 6, …) and marble
                // on the rest.
                floorLevel -> set(level, cursor, x, y, z, if (((y - 64) / style.floorHeight) % 3 == 0) ModBlocks.PEARL_TILES.get().m_49966_() else ModBlocks.CELESTIAL_MARBLE.get().m_49966_())
                else -> interior(level, cursor, x, y, z, lx, lz, y - 64, style, seed, ceiling)
            }
        }
        // Runs for every lot column, even outside the shape; each crown limits itself with its own
        // distance checks.
        crown(level, cursor, x, z, lx, lz, roof, style, seed)
    }

    /**
     * Colours one shell block from floor bands, diagonal ribs and window positions. For BILLBOARD
     * styles it may also place a sign panel one block in front of the low-z face.
     */
    private fun facade(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, y: Int, z: Int, lx: Int, lz: Int, localY: Int, seed: Int, style: Style, roof: Int) {
        val band = localY % style.floorHeight == 0 || localY % style.floorHeight == style.floorHeight - 1
        val rib = (lx + lz + seed) % 11 == 0
        // Five of the seven residues become glass, so most non-band wall is window.
        val window = !band && !rib && Math.floorMod(lx * 3 + lz + seed, 7) in 1..5
        set(level, cursor, x, y, z, when {
            band || rib -> trim(style.palette)
            window -> glass(style.palette)
            else -> facade(style.palette)
        })
        // The test on lz - 1 picks only shell blocks whose low-z neighbour is outside the shape.
        // The panel covers lx 38..69 and local heights 18..31, 32 by 14 blocks, written at z - 1.
        if (style.crown == Crown.BILLBOARD && lx in 38..69 && localY in 18..31 && !inside(style.profile, lx, lz - 1, y, roof, seed)) {
            val border = lx == 38 || lx == 69 || localY == 18 || localY == 31
            // Two residues in nine light up as glyphs; the rest stay glass.
            val glyph = Math.floorMod(lx + localY * 2 + seed, 9) < 2
            set(level, cursor, x, y, z - 1, when { border -> ModBlocks.HALO_GOLD.get().m_49966_(); glyph -> glow(style.palette); else -> ModBlocks.STARLIGHT_GLASS.get().m_49966_() })
        }
    }

    /**
     * Fills the space inside the shell between floor slabs. Blocks that none of the checks select
     * are left as they already were.
     */
    private fun interior(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, y: Int, z: Int, lx: Int, lz: Int, localY: Int, style: Style, seed: Int, ceiling: Boolean) {
        // Central core shaft: walls banded with glass, the inside left open.
        val atrium = lx in 51..56 && lz in 51..56
        if (atrium) {
            val rim = lx == 51 || lx == 56 || lz == 51 || lz == 56
            if (rim) set(level, cursor, x, y, z, if (localY % style.floorHeight in 2..3) ModBlocks.CELESTIAL_GLASS_CYAN.get().m_49966_() else ModBlocks.LAVENDER_CHROME.get().m_49966_())
            // Atrium columns skip all the furniture below, but building() still writes their floor
            // slabs.
            return
        }
        // The layer just above each floor slab.
        val floorBase = localY % style.floorHeight == 1
        if (floorBase && ((lx in 30..42 && lz in 31..33) || (lx in 66..77 && lz in 69..71))) set(level, cursor, x, y, z, if (((lx + lz) and 1) == 0) ModBlocks.GILDED_MARBLE_SLAB.get().m_49966_() else ModBlocks.ROSE_QUARTZ_PANELS.get().m_49966_())
        // Glass railings on floor layers 1..3 along lx 46 and 62, for lz 38..75.
        val stairWell = localY % style.floorHeight in 1..3 && (lx == 46 || lx == 62) && lz in 38..LOT_MAX - 14
        // Leaves a 3-block gap wherever lz % 9 is 0..2.
        if (stairWell && (lz % 9) !in 0..2) set(level, cursor, x, y, z, ModBlocks.CELESTIAL_GLASS_GOLD.get().m_49966_())
        // About one column in 97 on each floor gets a block on the base layer. The slab beneath it
        // is replaced with bricks.
        if (floorBase && Math.floorMod(hash(lx, lz, seed), 97) == 0) { set(level, cursor, x, y, z, Blocks.f_152542_.m_49966_()); set(level, cursor, x, y - 1, z, ModBlocks.AUREATE_BRICKS.get().m_49966_()) }
        // A light on the ceiling layer wherever lx + 2·lz + seed is a multiple of 17.
        if (ceiling && Math.floorMod(lx + lz * 2 + seed, 17) == 0) set(level, cursor, x, y, z, glow(style.palette))
    }

    /**
     * cx and cz measure from the lot centre 54.5, so integer lx and lz are always half a block
     * off-centre.
     */
    private fun crown(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, z: Int, lx: Int, lz: Int, roof: Int, style: Style, seed: Int) {
        val cx = lx - 54.5; val cz = lz - 54.5; val distance = kotlin.math.hypot(cx, cz)
        when (style.crown) {
            // Ring of radius 18 tilted along x: cx = -18 puts it at roof + 6, cx = +18 at roof +
            // 8. toInt truncates toward zero.
            Crown.HALO -> if (kotlin.math.abs(distance - 18.0) < 0.85) set(level, cursor, x, roof + 7 + (cx / 10).toInt(), z, ModBlocks.HALO_GOLD.get().m_49966_())
            // |cx| < 1 holds for lx 54 and 55, giving a 2×2 mast 18 tall. The light layers follow
            // absolute y, at every y divisible by 4.
            Crown.SPIRE -> if (kotlin.math.abs(cx) < 1.0 && kotlin.math.abs(cz) < 1.0) for (y in roof + 1..roof + 18) set(level, cursor, x, y, z, if (y % 4 == 0) glow(style.palette) else ModBlocks.GILDED_MARBLE.get().m_49966_())
            // The truncated |cx| is a multiple of 6 only at lx 54/55, 48/61 and 42/67. Fins get
            // shorter outward: |cx| 0.5 gives roof + 9 and |cx| 12.5 gives roof + 5.
            Crown.DIADEM -> if (distance < 18.0 && kotlin.math.abs(cx).toInt() % 6 == 0 && kotlin.math.abs(cz) < 2.0) for (y in roof + 1..roof + 4 + (18 - kotlin.math.abs(cx)).toInt() / 3) set(level, cursor, x, y, z, trim(style.palette))
            // One column in 19 within radius 20 gets cloudstone laid into the roof layer, with a
            // block on top.
            Crown.GARDEN -> if (distance < 20.0 && Math.floorMod(hash(x, z, seed), 19) == 0) { set(level, cursor, x, roof + 1, z, Blocks.f_152542_.m_49966_()); set(level, cursor, x, roof, z, ModBlocks.CLOUDSTONE.get().m_49966_()) }
            Crown.BEACON -> if (distance < 3.0) for (y in roof + 1..roof + 13) set(level, cursor, x, y, z, if (y == roof + 13) ModBlocks.STARLIGHT_GLASS.get().m_49966_() else glow(style.palette))
            Crown.WINGS -> if (kotlin.math.abs(cz) < 2.0 && kotlin.math.abs(cx) in 5.0..27.0) {
                // Example: |cx| 5.5 gives 23 / 3 = 7 blocks, while |cx| 26.5 gives 0, an empty
                // range with no blocks.
                val wingHeight = (29 - kotlin.math.abs(cx)).toInt() / 3
                for (y in roof + 1..roof + wingHeight) set(level, cursor, x, y, z, if (y == roof + wingHeight) ModBlocks.HALO_GOLD.get().m_49966_() else ModBlocks.CLOUDSTONE.get().m_49966_())
            }
            // Sphere of radius 7 centred at roof + 9. At distance 0.71 half is 6, so y runs roof +
            // 3..roof + 15, with a glowing layer across the middle.
            Crown.ORB -> if (distance < 7.0) { val half = kotlin.math.sqrt(maxOf(0.0, 49.0 - distance * distance)).toInt(); for (y in roof + 9 - half..roof + 9 + half) set(level, cursor, x, y, z, if (y == roof + 9) glow(style.palette) else ModBlocks.STARLIGHT_GLASS.get().m_49966_()) }
            // A sign wall 2 blocks thick along lz 43..66, 12 tall, framed in gold at the top, the
            // bottom and both ends.
            Crown.BILLBOARD -> if (lz in 43..66 && kotlin.math.abs(cx) < 1.0) for (y in roof + 1..roof + 12) set(level, cursor, x, y, z, if (y == roof + 1 || y == roof + 12 || lz == 43 || lz == 66) ModBlocks.HALO_GOLD.get().m_49966_() else glow(style.palette))
        }
    }

    /**
     * Tests whether a lot position lies in the building at height y. Each shape is a 2-D test
     * centred on the lot, shrunk or shifted by the height fraction p.
     */
    private fun inside(profile: Profile, lx: Int, lz: Int, y: Int, roof: Int, seed: Int): Boolean {
        // Anything outside the lot or the height range is outside the shape; the shell test
        // depends on this.
        if (lx !in LOT_MIN..LOT_MAX || lz !in LOT_MIN..LOT_MAX || y !in 64..roof) return false
        val cx = 54.5; val cz = 54.5; val dx = lx - cx; val dz = lz - cz
        // p runs 0..1 from base to roof, and maxOf keeps the division safe when the roof is not
        // above 64. t is the tier 0..5: with a roof of 144, y 104 gives p 0.5 and t 2.
        val p = (y - 64).toDouble() / maxOf(1, roof - 64); val t = kotlin.math.floor(p * 5).toInt()
        return when (profile) {
            Profile.PRISM -> kotlin.math.abs(dx) <= 31 - t && kotlin.math.abs(dz) <= 31 - t && kotlin.math.abs(dx) + kotlin.math.abs(dz) < 53 - t * 2
            Profile.NEEDLE -> kotlin.math.abs(dx) <= 30 - (p * 22).toInt() && kotlin.math.abs(dz) <= 30 - (p * 22).toInt()
            // Steps in by 4 each tier, from 32 at the base to 12 at t 5.
            Profile.TERRACE -> kotlin.math.abs(dx) <= 32 - t * 4 && kotlin.math.abs(dz) <= 32 - t * 4
            // Two round towers at dx ±18 whose radius shrinks from 18 to 12, joined by a bridge
            // for p 0.42..0.55.
            Profile.TWIN -> (dx + 18) * (dx + 18) + dz * dz < (18 - p * 6) * (18 - p * 6) || (dx - 18) * (dx - 18) + dz * dz < (18 - p * 6) * (18 - p * 6) || p in 0.42..0.55 && kotlin.math.abs(dx) < 19 && kotlin.math.abs(dz) < 5
            // A disk of radius 31 with a radius-20 disk at dx +12 cut away, except in the lowest
            // 18% of the height.
            Profile.CRESCENT -> dx * dx + dz * dz < 961 && ((dx - 12) * (dx - 12) + dz * dz > 400 || p < 0.18)
            Profile.FAN -> kotlin.math.abs(dz) < 30 && kotlin.math.abs(dx) < 10 + (dz + 30) / 3 - (p * 8).toInt()
            Profile.LOTUS -> listOf(-18.0 to 0.0, 18.0 to 0.0, 0.0 to -18.0, 0.0 to 18.0, 0.0 to 0.0).any { (ox, oz) -> (dx - ox) * (dx - ox) + (dz - oz) * (dz - oz) < (17 - p * 5) * (17 - p * 5) }
            Profile.ARCH -> kotlin.math.abs(dx) in 17.0..31.0 && kotlin.math.abs(dz) < 29 || p > 0.67 && kotlin.math.abs(dx) < 31 && kotlin.math.abs(dz) < 29
            // An ellipse test with equal radii, so a circle of radius 32. It stays full up to p
            // 0.65, then shrinks to radius 4 at p 1.
            Profile.DOME -> if (dx * dx / 1024.0 + dz * dz / 1024.0 >= 1.0) false else if (p < 0.65) true else { val r = 32 * (1 - (p - 0.65) / 0.4); dx * dx + dz * dz < r * r }
            Profile.SAIL -> kotlin.math.abs(dz) < 30 && dx <= 30 - p * 42 + (dz + 30) * 0.35 && dx >= -30 + p * 18
            // A disk of radius 22 whose centre circles at radius 12 through 1.5 turns over the
            // height, starting at an angle of (seed and 7) radians.
            Profile.HELIX -> { val ox = kotlin.math.sin(p * Math.PI * 3 + (seed and 7)) * 12; val oz = kotlin.math.cos(p * Math.PI * 3 + (seed and 7)) * 12; (dx - ox) * (dx - ox) + (dz - oz) * (dz - oz) < 484 }
            Profile.CROWN -> kotlin.math.abs(dx) < 32 - t * 2 && kotlin.math.abs(dz) < 32 - t * 2 && kotlin.math.abs(dx) + kotlin.math.abs(dz) < 48 - t * 2
            // A hollow ring with inner radius 15, filled solid in the bottom 22% and top 24% of
            // the height.
            Profile.RING -> { val r = kotlin.math.hypot(dx, dz); r < 32 - p * 7 && (r > 15 || p < 0.22 || p > 0.76) }
            Profile.CASCADE -> kotlin.math.abs(dx) < 31 - ((p * 4).toInt() * 5) && dz >= -31 + t * 3 && dz <= 31 - t * 7
            // |cos(5θ)| makes ten lobes with radius between 20 and 31, all shrinking by up to 7
            // toward the top.
            Profile.STAR -> { val angle = kotlin.math.atan2(dz, dx); kotlin.math.hypot(dx, dz) < 20 + 11 * kotlin.math.abs(kotlin.math.cos(angle * 5)) - p * 7 }
            Profile.WING -> kotlin.math.abs(dx) < 9 && kotlin.math.abs(dz) < 30 || kotlin.math.abs(dx) in 8.0..32.0 && kotlin.math.abs(dz + kotlin.math.abs(dx) * 0.35) < 11 - p * 3
        }
    }

    /**
     * Main wall block for each palette.
     */
    private fun facade(p: Palette) = when (p) { Palette.AZURE -> ModBlocks.CELESTIAL_MARBLE.get().m_49966_(); Palette.ROSE -> ModBlocks.ROSE_QUARTZ_PANELS.get().m_49966_(); Palette.VIOLET -> ModBlocks.LAVENDER_CHROME.get().m_49966_(); Palette.GOLD -> ModBlocks.AUREATE_BRICKS.get().m_49966_() }
    private fun glass(p: Palette) = when (p) { Palette.AZURE -> ModBlocks.CELESTIAL_GLASS_CYAN.get().m_49966_(); Palette.ROSE -> ModBlocks.CELESTIAL_GLASS_ROSE.get().m_49966_(); Palette.VIOLET -> ModBlocks.STARLIGHT_GLASS.get().m_49966_(); Palette.GOLD -> ModBlocks.CELESTIAL_GLASS_GOLD.get().m_49966_() }
    private fun glow(p: Palette) = when (p) { Palette.AZURE -> ModBlocks.RADIANCE_CYAN.get().m_49966_(); Palette.ROSE -> ModBlocks.RADIANCE_ROSE.get().m_49966_(); Palette.VIOLET -> ModBlocks.RADIANCE_VIOLET.get().m_49966_(); Palette.GOLD -> ModBlocks.HALO_GOLD.get().m_49966_() }
    private fun trim(p: Palette) = if (p == Palette.GOLD) ModBlocks.GILDED_MARBLE.get().m_49966_() else ModBlocks.HALO_GOLD.get().m_49966_()
    /**
     * Mixes the inputs in Long arithmetic using xor-shift and multiply steps, then truncates to
     * Int. Equal inputs always give the same value. The result can be negative, which is why
     * callers reduce it with floorMod.
     */
    private fun hash(x: Int, z: Int, salt: Int): Int { var n = x * 341873128712L + z * 132897987541L + salt * 42317861L; n = (n xor (n ushr 30)) * -4658895280553007687L; n = (n xor (n ushr 27)) * -7723592293110705685L; return (n xor (n ushr 31)).toInt() }

    /**
     * Moves the shared cursor in place instead of making a new position for each block.
     */
    private fun set(level: ServerLevel, cursor: BlockPos.MutableBlockPos, x: Int, y: Int, z: Int, state: BlockState) { level.m_7731_(cursor.m_122178_(x, y, z), state, FLAGS) }

    private enum class Profile { PRISM, NEEDLE, TERRACE, TWIN, CRESCENT, FAN, LOTUS, ARCH, DOME, SAIL, HELIX, CROWN, RING, CASCADE, STAR, WING }
    private enum class Crown { HALO, SPIRE, DIADEM, GARDEN, BEACON, WINGS, ORB, BILLBOARD }
    private enum class Palette { AZURE, ROSE, VIOLET, GOLD }
    /**
     * A building recipe: the height is floors × floorHeight plus an extra 0..variance blocks
     * chosen by the seed.
     */
    private data class Style(val name: String, val profile: Profile, val crown: Crown, val palette: Palette, val floors: Int, val floorHeight: Int, val variance: Int)
    /**
     * 32 styles. Each of the 16 profiles appears twice, paired with different crowns and palettes,
     * and the list index is what the cell seed selects.
     */
    private val styles = listOf(
        Style("Seraph Spire", Profile.NEEDLE, Crown.HALO, Palette.AZURE, 16, 5, 13), Style("Aurora Exchange", Profile.PRISM, Crown.BILLBOARD, Palette.ROSE, 12, 6, 9), Style("Mercy Terraces", Profile.TERRACE, Crown.GARDEN, Palette.VIOLET, 11, 5, 8), Style("Gemini Choir", Profile.TWIN, Crown.HALO, Palette.GOLD, 15, 5, 11),
        Style("Crescent Conservatory", Profile.CRESCENT, Crown.ORB, Palette.AZURE, 10, 6, 7), Style("Radiant Fan", Profile.FAN, Crown.DIADEM, Palette.ROSE, 13, 5, 10), Style("Lotus Embassy", Profile.LOTUS, Crown.HALO, Palette.VIOLET, 9, 7, 6), Style("Triumph Archology", Profile.ARCH, Crown.SPIRE, Palette.GOLD, 14, 5, 12),
        Style("Firmament Dome", Profile.DOME, Crown.ORB, Palette.AZURE, 12, 6, 8), Style("Gabriel Sail", Profile.SAIL, Crown.WINGS, Palette.ROSE, 16, 5, 12), Style("Ascension Helix", Profile.HELIX, Crown.BEACON, Palette.VIOLET, 17, 5, 14), Style("Solar Crown", Profile.CROWN, Crown.DIADEM, Palette.GOLD, 13, 6, 9),
        Style("Halo Forum", Profile.RING, Crown.HALO, Palette.AZURE, 9, 7, 5), Style("Grace Cascade", Profile.CASCADE, Crown.GARDEN, Palette.ROSE, 12, 5, 8), Style("Morningstar House", Profile.STAR, Crown.BEACON, Palette.VIOLET, 15, 5, 11), Style("Virtue Wings", Profile.WING, Crown.WINGS, Palette.GOLD, 11, 6, 9),
        Style("Cherub Needle", Profile.NEEDLE, Crown.ORB, Palette.ROSE, 14, 5, 15), Style("Elysian Prism", Profile.PRISM, Crown.DIADEM, Palette.AZURE, 15, 5, 7), Style("Iridescent Steps", Profile.TERRACE, Crown.BEACON, Palette.GOLD, 12, 6, 10), Style("Twin Benediction", Profile.TWIN, Crown.WINGS, Palette.VIOLET, 13, 6, 8),
        Style("Moonlit Crescent", Profile.CRESCENT, Crown.HALO, Palette.ROSE, 14, 5, 9), Style("Celestial Amphitheatre", Profile.FAN, Crown.GARDEN, Palette.AZURE, 10, 7, 8), Style("Opaline Lotus", Profile.LOTUS, Crown.ORB, Palette.GOLD, 12, 6, 12), Style("Everlight Arch", Profile.ARCH, Crown.BILLBOARD, Palette.ROSE, 12, 5, 9),
        Style("Crystal Basilica", Profile.DOME, Crown.SPIRE, Palette.VIOLET, 15, 6, 9), Style("Salvation Sail", Profile.SAIL, Crown.HALO, Palette.AZURE, 13, 5, 13), Style("Infinity Chorus", Profile.HELIX, Crown.WINGS, Palette.GOLD, 16, 5, 13), Style("Empyrean Diadem", Profile.CROWN, Crown.ORB, Palette.ROSE, 14, 6, 10),
        Style("Ophanim Rotunda", Profile.RING, Crown.BEACON, Palette.VIOLET, 11, 6, 9), Style("Paradise Gardens", Profile.CASCADE, Crown.GARDEN, Palette.AZURE, 9, 7, 8), Style("North Star Atelier", Profile.STAR, Crown.BILLBOARD, Palette.GOLD, 13, 5, 10), Style("Peacewing Pavilion", Profile.WING, Crown.DIADEM, Palette.ROSE, 10, 6, 7)
    )
}
