package fr.milabex.cobblemon_jei.journeymap

import journeymap.api.v2.client.model.MapPolygon
import journeymap.api.v2.client.model.MapPolygonWithHoles
import journeymap.api.v2.client.util.PolygonHelper
import net.minecraft.core.BlockPos
import net.minecraft.world.level.ChunkPos
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object ChunkPolygonMerger {

    /**
     * Classes internes pour manipuler les vertices et les segments.
     * GridPoint est utilisé comme clé de dictionnaire pour les boucles.
     */
    private data class GridPoint(val x: Int, val z: Int)
    private data class DirectedEdge(
        val start: GridPoint,
        val end: GridPoint,
        val dx: Int,
        val dz: Int
    )

    private val logger: Logger = LoggerFactory.getLogger("CobblemonJM/Merger")

    /**
     * Breadth-first search over 4-neighbours, so chunks touching only diagonally end up in
     * different components. Removing a chunk from unvisited when it is queued means it is never
     * queued twice. An empty input gives an empty list.
     */
    fun getConnectedComponents(chunks: Set<ChunkPos>): List<Set<ChunkPos>> {
        val unvisited = HashSet(chunks)
        val components = mutableListOf<Set<ChunkPos>>()

        while (unvisited.isNotEmpty()) {
            val start = unvisited.iterator().next()
            unvisited.remove(start)
            val component = mutableSetOf<ChunkPos>()
            val queue = ArrayDeque<ChunkPos>()
            queue.add(start)
            component.add(start)

            while (queue.isNotEmpty()) {
                val curr = queue.removeFirst()
                val neighbors = arrayOf(
                    ChunkPos(curr.x + 1, curr.z), ChunkPos(curr.x - 1, curr.z),
                    ChunkPos(curr.x, curr.z + 1), ChunkPos(curr.x, curr.z - 1)
                )
                for (neighbor in neighbors) {
                    if (unvisited.remove(neighbor)) {
                        component.add(neighbor)
                        queue.add(neighbor)
                    }
                }
            }
            components.add(component)
        }
        return components
    }

    /**
     * Point d'entrée : fusionne un ensemble de chunks en polygones/trous.
     * Tolère zéro, un ou plusieurs groupes de chunks déconnectés :
     * chaque composante 4-connexe est traitée indépendamment.
     */
    fun mergeChunks(
        chunks: Set<ChunkPos>,
        y: Int
    ): List<MapPolygonWithHoles> {
        if (chunks.isEmpty()) return emptyList()

        val components = getConnectedComponents(chunks)
        val allPolygons = mutableListOf<MapPolygonWithHoles>()

        for (component in components) {
            allPolygons += mergeSingleComponent(component, y)
        }

        return allPolygons
    }

    /**
     * Fusionne une composante 4-connexe unique par traçage de contours,
     * avec repli successif sur PolygonHelper puis sur un carré par chunk en cas d'échec.
     */
    private fun mergeSingleComponent(component: Set<ChunkPos>, y: Int): List<MapPolygonWithHoles> {
        if (component.isEmpty()) return emptyList()

        // 1. Tentative 1 : traçage des contours
        try {
            val result = mergeChunksInternal(component, y)
            // An empty result, for example when every loop was filtered out, also moves on to the
            // next method.
            if (result.isNotEmpty()) return result
        } catch (e: Exception) {
            logger.warn(
                "Échec de la fusion géométrique sur une composante de ${component.size} chunks, repli sur PolygonHelper : {}",
                e.message
            )
        }

        // 2. Tentative 2 : PolygonHelper.createChunksPolygon (géométrie native JM)
        try {
            val fallback = PolygonHelper.createChunksPolygon(component, y)
            if (fallback.isNotEmpty()) return fallback
        } catch (fallbackEx: Exception) {
            logger.error(
                "Échec du fallback PolygonHelper.createChunksPolygon : {}",
                fallbackEx.message
            )
        }

        // 3. Tentative 3 : Repli ultime (un carré par chunk)
        return component.map {
            MapPolygonWithHoles(
                PolygonHelper.createChunkPolygon(it.x, y, it.z),
                null
            )
        }
    }

    // ----------------------------------------------------------------
    // Moteur interne de fusion géométrique
    // Protégé try/catch pour protéger contre les IndexOutOfBounds, etc.
    // ----------------------------------------------------------------

    private fun mergeChunksInternal(
        chunks: Set<ChunkPos>,
        y: Int
    ): List<MapPolygonWithHoles> {
        val edges = mutableListOf<DirectedEdge>()

        for (pos in chunks) {
            val cx = pos.x
            val cz = pos.z

            // Les bords des chunks (bounds en blocs : *16)
            val nw = GridPoint(cx, cz)
            val ne = GridPoint(cx + 1, cz)
            val se = GridPoint(cx + 1, cz + 1)
            val sw = GridPoint(cx, cz + 1)

            // Vecteurs orientés selon notre convention : extérieur du polygone à GAUCHE
            // D'où l'Aire est purement négative (signedArea < 0) pour les contours externes !

            // 1. Bord Nord
            if (!chunks.contains(ChunkPos(cx, cz - 1))) {
                // Edges are directed so that each chunk alone is walked nw→sw→se→ne. For chunk
                // (0,0) that loop's signed area is -2, which is why outer contours come out
                // negative.
                edges.add(DirectedEdge(ne, nw, -1, 0))
            }
            // 2. Bord Est
            if (!chunks.contains(ChunkPos(cx + 1, cz))) {
                edges.add(DirectedEdge(se, ne, 0, -1))
            }
            // 3. Bord Sud
            if (!chunks.contains(ChunkPos(cx, cz + 1))) {
                edges.add(DirectedEdge(sw, se, 1, 0))
            }
            // 4. Bord Ouest
            if (!chunks.contains(ChunkPos(cx - 1, cz))) {
                edges.add(DirectedEdge(nw, sw, 0, 1))
            }
        }

        if (edges.isEmpty()) return emptyList()

        // Index des arêtes sortant de chaque point pour un traçage rapide
        val outgoing = mutableMapOf<GridPoint, MutableList<DirectedEdge>>()
        for (e in edges) {
            outgoing.computeIfAbsent(e.start) { mutableListOf() }.add(e)
        }

        // Trouver toutes les boucles fermées
        val rawLoops = mutableListOf<List<GridPoint>>()
        while (outgoing.values.any { it.isNotEmpty() }) {
            val startEdgeEntry = outgoing.entries.firstOrNull { it.value.isNotEmpty() } ?: break
            val startV = startEdgeEntry.key
            val startEdge = startEdgeEntry.value.removeAt(0)

            val currentLoop = mutableListOf<GridPoint>()
            currentLoop.add(startV)

            var currentV = startEdge.end
            var inDx = startEdge.dx
            var inDz = startEdge.dz

            var iterations = 0
            val maxIterations = edges.size * 2 + 10 // Sécurité

            // Suivre les arêtes
            while (currentV != startV && iterations++ < maxIterations) {
                currentLoop.add(currentV)
                val nextEdges = outgoing[currentV] ?: break
                if (nextEdges.isEmpty()) break

                if (nextEdges.size > 1) {
                    // Choisir le virage le plus à gauche (LOOK-LEFT)
                    nextEdges.sortBy { branch ->
                        turnPriority(inDx, inDz, branch.dx, branch.dz)
                    }
                }

                // Taking an edge removes it from the index, so each boundary edge belongs to one
                // loop at most. The outer while loop ends once every edge is used.
                val nextEdge = nextEdges.removeAt(0)
                currentV = nextEdge.end
                inDx = nextEdge.dx
                inDz = nextEdge.dz
            }

            if (currentLoop.size >= 3) {
                rawLoops.add(currentLoop)
            }
        }

        // Simplifier toutes les boucles (fusionner les bords parfaitement colinéaires)
        val loops = rawLoops.mapNotNull { loop ->
            val simplified = simplifyCollinear(loop)
            if (simplified.size >= 3) simplified else null
        }

        // Associer les boucles en tant que contours extérieurs ou trous
        val outers = mutableListOf<List<GridPoint>>()
        val holes = mutableListOf<List<GridPoint>>()

        for (loop in loops) {
            val area = calculateSignedArea(loop)
            if (area < 0L) {
                outers.add(loop)
            } else if (area > 0L) {
                holes.add(loop)
            }
        }

        // Associer un trou à son contour extérieur englobant (via un test d'inclusion point-polygone)
        val resultMap = outers.associateWith { mutableListOf<List<GridPoint>>() }.toMutableMap()

        for (hole in holes) {
            // Only the outer ring is tested, so this point counts as inside its parent whichever
            // side of the hole it falls on. A hole with no enclosing outer is dropped.
            val sampleVertex = hole.first()
            val parentOuter = outers.find { isPointInsidePolygon(sampleVertex, it) }
            if (parentOuter != null) {
                resultMap[parentOuter]?.add(hole)
            }
        }

        val resultList = mutableListOf<MapPolygonWithHoles>()
        for ((outerLoop, children) in resultMap) {
            val outerBlocks = toBlockPosList(outerLoop, y)
            if (outerBlocks.size >= 3) {
                val outerPolygon = MapPolygon(outerBlocks)
                val innerPolygons = children.mapNotNull { child ->
                    val childBlocks = toBlockPosList(child, y)
                    if (childBlocks.size >= 3) MapPolygon(childBlocks) else null
                }
                // With no valid holes, null is passed, which is the same form the per-chunk method
                // uses.
                resultList.add(MapPolygonWithHoles(outerPolygon, innerPolygons.ifEmpty { null }))
            }
        }

        return resultList
    }

    /**
     * Définit la priorité de virage pour le tracé des contours (convention LOOK-LEFT).
     * 1: Virage à gauche (le plus prioritaire)
     * 2: Tout droit
     * 3: Virage à droite
     * 4: Demi-tour (sur une frontière infiniment fine entre deux tracés adjacents)
     */
    private fun turnPriority(inDx: Int, inDz: Int, outDx: Int, outDz: Int): Int {
        // Virage à gauche (Turn Left)
        if (outDx == inDz && outDz == -inDx) return 1

        // Tout droit (Straight)
        if (outDx == inDx && outDz == inDz) return 2

        // Virage à droite (Turn Right)
        if (outDx == -inDz && outDz == inDx) return 3

        // Demi-tour (U-turn)
        return 4
    }

    /**
     * Retire les points intermédiaires des bords alignés pour obtenir un polygone direct.
     */
    private fun simplifyCollinear(points: List<GridPoint>): List<GridPoint> {
        val n = points.size
        if (n <= 3) return points
        val result = mutableListOf<GridPoint>()
        for (i in 0 until n) {
            val prev = points[(i - 1 + n) % n]
            val curr = points[i]
            val next = points[(i + 1) % n]

            // Contours only have axis-aligned edges, so a shared x or z with both neighbours means
            // a straight run. For chunks (0,0) and (1,0), the six traced points lose (1,0) and
            // (1,1), leaving four corners.
            val collinearX = (prev.x == curr.x) && (curr.x == next.x)
            val collinearZ = (prev.z == curr.z) && (curr.z == next.z)

            if (!collinearX && !collinearZ) {
                result.add(curr)
            }
        }
        return result
    }

    /**
     * Aire algébrique signée :
     * Positive  si les vertices tournent dans le sens trigonométrique (Anti-horaire)
     * Négative  si les vertices tournent dans le sens des aiguilles d'une montre (Horaire)
     *
     * Avec notre convention (intérieur à droite, extérieur à gauche) :
     * - Un contour externe tourne dans le sens horaire : Aire < 0
     * - Un trou interne tourne dans le sens trigonométrique : Aire > 0
     */
    private fun calculateSignedArea(points: List<GridPoint>): Long {
        // The sum is twice the real area, which does not matter since only the sign is read. Long
        // keeps the coordinate products from overflowing Int.
        var area = 0L
        val n = points.size
        for (i in 0 until n) {
            val p1 = points[i]
            val p2 = points[(i + 1) % n]
            area += p1.x.toLong() * p2.z - p2.x.toLong() * p1.z
        }
        return area
    }

    /**
     * Teste si un point est à l'intérieur d'un polygone grâce à l'algorithme du tracé de rayon (Ray Casting).
     */
    private fun isPointInsidePolygon(point: GridPoint, polygon: List<GridPoint>): Boolean {
        var isInside = false
        // All vertices sit on integer grid lines, so the half-unit shift keeps the sample point
        // off every polygon edge, where a ray crossing would be ambiguous.
        val pointX = point.x + 0.5
        val pointZ = point.z + 0.5
        val n = polygon.size
        var j = n - 1
        for (i in 0 until n) {
            val xi = polygon[i].x.toDouble()
            val zi = polygon[i].z.toDouble()
            val xj = polygon[j].x.toDouble()
            val zj = polygon[j].z.toDouble()

            // A true zCrosses means zi != zj, so the division below cannot be by zero.
            val zCrosses = (zi > pointZ) != (zj > pointZ)
            if (zCrosses && pointX < (xj - xi) * (pointZ - zi) / (zj - zi) + xi) {
                isInside = !isInside
            }
            j = i
        }
        return isInside
    }

    private fun toBlockPosList(points: List<GridPoint>, y: Int): List<BlockPos> {
        // Grid points are chunk corners. For example, GridPoint(2, -1) becomes block (32, y, -16).
        return points.map { BlockPos(it.x * 16, y, it.z * 16) }
    }
}
