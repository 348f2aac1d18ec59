/*
 * Bundles one series' trainer tree for display: its nodes and edges, overall width and height,
 * defeated versus total trainer counts, and player level cap.
 */
package fr.milabex.cobblemon_jei.compat.rct

data class RctTreeGraph(
    val series: RctSeries,
    val nodes: List<RctTreeNode>,
    val edges: List<RctTreeEdge>,
    val totalWidth: Double,
    val totalHeight: Double,
    val defeatedCount: Int,
    val totalCount: Int,
    val playerLevelCap: Int
)
