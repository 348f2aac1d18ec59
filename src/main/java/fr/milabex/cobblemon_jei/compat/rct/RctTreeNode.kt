/*
 * Describes one trainer as a tree node: rank, row, position and status are mutable vars defaulting
 * to zero and LOCKED, while linked id sets keep neighbour order and drop duplicates.
 */
package fr.milabex.cobblemon_jei.compat.rct

data class RctTreeNode(
    val trainer: RctTrainer,
    var rank: Int = 0,
    var row: Int = 0,
    var x: Double = 0.0,
    var y: Double = 0.0,
    val width: Double = 140.0,
    val height: Double = 56.0,
    var status: RctProgressionStatus = RctProgressionStatus.LOCKED,
    val predecessorIds: MutableSet<String> = linkedSetOf(),
    val successorIds: MutableSet<String> = linkedSetOf()
)
