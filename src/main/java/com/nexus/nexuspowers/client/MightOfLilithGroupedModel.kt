/*
 * Reads a block model JSON from the mod's resources, bakes each cube's faces into quads against
 * one atlas sprite, and tags every cube as BASE or BARREL so the two parts can be drawn and
 * pivoted separately. The public methods render, groupPivot and articulationPivot all go through
 * modelRig. It bakes the model lazily on first use and bakes it again whenever the atlas returns a
 * different sprite object. The baked rig and the sprite it was baked against sit in two volatile
 * fields, read without a lock and written together under the object's lock.
 */
package com.nexus.nexuspowers.client

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.mojang.blaze3d.vertex.PoseStack
import java.util.HashMap
import java.util.Locale
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.block.model.BakedQuad
import net.minecraft.client.renderer.block.model.BlockElementFace
import net.minecraft.client.renderer.block.model.BlockElementRotation
import net.minecraft.client.renderer.block.model.BlockFaceUV
import net.minecraft.client.renderer.block.model.FaceBakery
import net.minecraft.client.renderer.texture.TextureAtlas
import net.minecraft.client.renderer.texture.TextureAtlasSprite
import net.minecraft.client.resources.model.BlockModelRotation
import net.minecraft.core.Direction
import net.minecraft.resources.ResourceLocation
import org.joml.Vector3f

/**
 * Loads and bakes the Might of Lilith Blockbench model at runtime.
 *
 * Cubes are split into a base and a barrel group. Each group gets two pivots:
 * its group origin and the most common rotation origin among its rotated cubes,
 * falling back to the group origin when no cube is rotated.
 */
object MightOfLilithGroupedModel {
    enum class Group { BASE, BARREL }

    private val modelLocation = ResourceLocation("nexuspowers", "models/block/might_of_lilith.json")
    private val textureLocation = ResourceLocation("nexuspowers", "block/might_of_lilith")

    /**
     * A non-null rig is only reused while cachedSprite is the very same object the atlas returns
     * now.
     */
    @Volatile private var bakedRig: BakedRig? = null
    @Volatile private var cachedSprite: TextureAtlasSprite? = null

    /**
     * Walks the cubes in file order and emits only those tagged with the given group, each quad
     * placed with the current top pose of the caller's stack.
     */
    fun render(group: Group, poseStack: PoseStack, buffers: MultiBufferSource, light: Int, overlay: Int) {
        val consumer = buffers.m_6299_(RenderType.m_110463_())
        modelRig()
            .elements
            .asSequence()
            .filter { it.group == group }
            .flatMap { it.quads.asSequence() }
            .forEach { quad -> consumer.m_85987_(poseStack.m_85850_(), quad, 1f, 1f, 1f, light, overlay) }
    }

    /**
     * Returns a copy so callers can mutate it freely; getValue throws if no JSON group got this
     * tag, for example when every group is the first one or is named with "stand", leaving BARREL
     * unset.
     */
    fun groupPivot(group: Group): Vector3f = Vector3f(modelRig().groupPivots.getValue(group))

    fun articulationPivot(group: Group): Vector3f = Vector3f(modelRig().articulationPivots.getValue(group))

    private fun modelRig(): BakedRig {
        val minecraft = Minecraft.m_91087_()
        // The sprite is fetched on every call; quads hold UVs baked from one sprite, so a
        // different sprite object invalidates them.
        val sprite = minecraft.m_91258_(TextureAtlas.f_118259_)
            .apply(textureLocation)
        val cached = bakedRig
        if (cached != null && cachedSprite === sprite) return cached

        // A second thread that waited on the lock finds the rig the first thread just built and
        // skips baking it again.
        synchronized(this) {
            val rebuilt = bakedRig
            if (rebuilt != null && cachedSprite === sprite) return rebuilt

            val resource = minecraft.m_91098_().m_213713_(modelLocation)
                .orElseThrow { IllegalStateException("Missing supplied Might of Lilith model: $modelLocation") }
            val bakery = FaceBakery()
            val parsed = resource.m_215508_().use { reader ->
                val root = JsonParser.parseReader(reader).asJsonObject
                val groupByCube = HashMap<Int, Group>()
                val groupPivots = HashMap<Group, Vector3f>()
                val originVotes = HashMap<Group, MutableMap<String, Pair<Vector3f, Int>>>()

                root.getAsJsonArray("groups").forEachIndexed { groupIndex, groupElement ->
                    val group = groupElement.asJsonObject
                    val isStand = group["name"]?.asString?.contains("stand", ignoreCase = true) == true
                    // The first group and any group whose name contains "stand", in any case,
                    // become BASE; every other group becomes BARREL.
                    val assigned = if (!isStand && groupIndex != 0) Group.BARREL else Group.BASE
                    // Several groups can share a tag, and each later one overwrites the pivot, so
                    // the last group with that tag wins. Units are sixteenths of a block: [8, 4,
                    // 8] becomes (0.5, 0.25, 0.5).
                    groupPivots[assigned] = normalizedVector(group.getAsJsonArray("origin"))
                    group.getAsJsonArray("children").forEach { child ->
                        groupByCube[child.asInt] = assigned
                    }
                }

                val elements = root.getAsJsonArray("elements").mapIndexed { cubeIndex, cubeElement ->
                    val cube = cubeElement.asJsonObject
                    val from = vector(cube.getAsJsonArray("from"))
                    val to = vector(cube.getAsJsonArray("to"))
                    val cubeRotation = cube.getAsJsonObject("rotation")
                    // Cubes outside any group: the first five belong to the base
                    val assigned = groupByCube[cubeIndex] ?: if (cubeIndex <= 4) Group.BASE else Group.BARREL

                    // Only cubes with a non-zero angle vote. The key is the origin text as
                    // written, so [8,4,8] and [8.0,4,8] count as different origins.
                    if (cubeRotation != null && cubeRotation["angle"].asFloat != 0f) {
                        val originArray = cubeRotation.getAsJsonArray("origin")
                        val originKey = originArray.joinToString(",") { it.asString }
                        val votes = originVotes.getOrPut(assigned) { HashMap() }
                        val previous = votes[originKey]
                        // Keeps the vector and adds one to the count: three cubes about the same
                        // origin leave that key at 3.
                        votes[originKey] = normalizedVector(originArray) to ((previous?.second ?: 0) + 1)
                    }

                    // A rotation with angle 0 still becomes a BlockElementRotation here, though it
                    // cast no vote above.
                    val rotation = cubeRotation?.let {
                        BlockElementRotation(
                            normalizedVector(it.getAsJsonArray("origin")),
                            axis(it["axis"].asString),
                            it["angle"].asFloat,
                            false,
                        )
                    }
                    val quads = cube.getAsJsonObject("faces").entrySet().mapNotNull { (directionName, faceElement) ->
                        val direction = Direction.m_122402_(directionName) ?: return@mapNotNull null
                        val face = faceElement.asJsonObject
                        val uv = face.getAsJsonArray("uv").map { it.asFloat }.toFloatArray()
                        val faceRotation = if (face.has("rotation")) face["rotation"].asInt else 0
                        // Every face is baked against the one sprite, whatever texture the JSON
                        // face names.
                        val blockFace = BlockElementFace(null, -1, "#0", BlockFaceUV(uv, faceRotation))
                        bakery.m_111600_(from, to, blockFace, sprite, direction, BlockModelRotation.X0_Y0, rotation, true, modelLocation)
                    }
                    Element(assigned, quads)
                }

                val articulationPivots = groupPivots.mapValues { (group, fallback) ->
                    originVotes[group]?.values?.maxByOrNull { it.second }?.first ?: fallback
                }
                BakedRig(elements, groupPivots, articulationPivots)
            }
            bakedRig = parsed
            cachedSprite = sprite
            return parsed
        }
    }

    /**
     * Reads the first three numbers: extra entries are ignored, and a shorter array throws.
     */
    private fun vector(array: JsonArray): Vector3f = Vector3f(array[0].asFloat, array[1].asFloat, array[2].asFloat)

    private fun normalizedVector(array: JsonArray): Vector3f = vector(array).mul(1f / 16f)

    /**
     * Any name other than x or y, including an unknown one, maps to Z.
     */
    private fun axis(name: String): Direction.Axis = when (name.lowercase(Locale.ROOT)) {
        "x" -> Direction.Axis.X
        "y" -> Direction.Axis.Y
        else -> Direction.Axis.Z
    }

    private data class Element(val group: Group, val quads: List<BakedQuad>)
    /**
     * Replaced as a whole on each bake; render and both pivot getters read only from this.
     */
    private data class BakedRig(
        val elements: List<Element>,
        val groupPivots: Map<Group, Vector3f>,
        val articulationPivots: Map<Group, Vector3f>,
    )
}
