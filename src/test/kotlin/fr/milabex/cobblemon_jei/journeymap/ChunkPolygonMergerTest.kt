/*
 * Checks that ChunkPolygonMerger turns a set of chunks into outline polygons at a given height:
 * one per connected group, with straight edges reduced to their corners and enclosed gaps returned
 * as holes. corners converts each block-coordinate point back to chunk units and asserts that
 * every point lies on a chunk boundary at the requested y. Chunks that touch only at a corner
 * count as separate groups.
 */
package fr.milabex.cobblemon_jei.journeymap

import journeymap.api.v2.client.model.MapPolygon
import net.minecraft.world.level.ChunkPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChunkPolygonMergerTest {

    private fun chunks(vararg xz: Pair<Int, Int>) = xz.map { ChunkPos(it.first, it.second) }.toSet()

    /** Corners as (x, z) in chunk units, checked to lie at the given height. */
    private fun corners(polygon: MapPolygon, y: Int): Set<Pair<Int, Int>> = polygon.points.map {
        assertEquals(y, it.y)
        assertEquals(0, it.x % 16)
        assertEquals(0, it.z % 16)
        // The asserts above make this division exact, so block x 32 becomes chunk 2 and block -32
        // becomes chunk -2.
        it.x / 16 to it.z / 16
    }.toSet()

    @Test
    fun `adjacent chunks merge into one outline with only its corners`() {
        // An L of three chunks: one polygon, six corners, no points left on straight edges.
        val merged = ChunkPolygonMerger.mergeChunks(chunks(0 to 0, 1 to 0, 0 to 1), 70)

        assertEquals(1, merged.size)
        // Walking this L edge by edge would give eight unit points; only the six where the outline
        // turns are kept.
        assertEquals(6, merged[0].hull.points.size)
        assertEquals(setOf(0 to 0, 2 to 0, 2 to 1, 1 to 1, 1 to 2, 0 to 2), corners(merged[0].hull, 70))
        assertEquals(emptyList<MapPolygon>(), merged[0].holes)
    }

    @Test
    fun `a ring of chunks keeps its middle as a hole`() {
        // All nine chunks of a 3x3 block except the middle one, (1, 1).
        val ring = (0..2).flatMap { x -> (0..2).map { z -> x to z } }.filter { it != 1 to 1 }
        val merged = ChunkPolygonMerger.mergeChunks(chunks(*ring.toTypedArray()), 64)

        assertEquals(1, merged.size)
        assertEquals(setOf(0 to 0, 3 to 0, 3 to 3, 0 to 3), corners(merged[0].hull, 64))
        assertEquals(1, merged[0].holes.size)
        assertEquals(setOf(1 to 1, 2 to 1, 2 to 2, 1 to 2), corners(merged[0].holes[0], 64))
    }

    @Test
    fun `separate islands, diagonal neighbours included, get one outline each`() {
        // The pair at z -2 is one group that spans x from -2 to 0. The chunks (5, 5) and (6, 6)
        // meet only at a corner, which makes three outlines in all.
        val merged = ChunkPolygonMerger.mergeChunks(chunks(-2 to -2, -1 to -2, 5 to 5, 6 to 6), 0)

        assertEquals(3, merged.size)
        assertEquals(
            setOf(
                setOf(-2 to -2, 0 to -2, 0 to -1, -2 to -1),
                setOf(5 to 5, 6 to 5, 6 to 6, 5 to 6),
                setOf(6 to 6, 7 to 6, 7 to 7, 6 to 7)
            ),
            merged.map { corners(it.hull, 0) }.toSet()
        )
        // An empty input gives an empty list rather than an empty polygon.
        assertEquals(emptyList<Any>(), ChunkPolygonMerger.mergeChunks(emptySet(), 0))
    }
}
