// Stand-in for Cobblemon: a move a Pokémon knows, its benched (forgotten) moves and its four-slot move set.
package com.cobblemon.mod.common.api.moves

class Move(val template: MoveTemplate) {
    val name: String get() = template.name
}

class BenchedMove(val moveTemplate: MoveTemplate)

class MoveSet : Iterable<Move> {
    private val moves = ArrayList<Move>()

    /** Adds a move in the first free of the four slots; false when all four are taken. */
    fun add(move: Move): Boolean {
        if (moves.size >= MOVE_COUNT) return false
        moves.add(move)
        return true
    }

    fun add(template: MoveTemplate): Boolean = add(Move(template))

    fun clear() = moves.clear()

    fun getMoves(): List<Move> = moves.toList()

    override fun iterator(): Iterator<Move> = moves.toList().iterator()

    companion object {
        const val MOVE_COUNT = 4
    }
}
