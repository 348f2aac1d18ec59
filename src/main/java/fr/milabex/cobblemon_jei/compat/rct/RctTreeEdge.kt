/*
 * Pairs a source and target RctTreeNode with two boolean flags.
 */
package fr.milabex.cobblemon_jei.compat.rct

/**
 * Being a data class, equality compares both nodes and both flags.
 */
data class RctTreeEdge(
    val fromNode: RctTreeNode,
    val toNode: RctTreeNode,
    val isComplete: Boolean,
    val isReady: Boolean
)
