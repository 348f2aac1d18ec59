// Stand-in for Cobblemon: the moves a form can learn (by level, TM, egg, tutor).
package com.cobblemon.mod.common.api.pokemon.moves

import com.cobblemon.mod.common.api.moves.MoveTemplate

class Learnset(
    /** Level → moves learnt at that level. */
    val levelUpMoves: Map<Int, List<MoveTemplate>> = emptyMap(),
    val tmMoves: List<MoveTemplate> = emptyList(),
    val eggMoves: List<MoveTemplate> = emptyList(),
    val tutorMoves: List<MoveTemplate> = emptyList()
) {
    /** Every move of the four lists, each once. */
    val allLegalMoves: List<MoveTemplate>
        get() = (levelUpMoves.values.flatten() + tmMoves + eggMoves + tutorMoves).distinct()

    /** The moves learnt at or below level. */
    fun getLevelUpMovesUpTo(level: Int): List<MoveTemplate> =
        levelUpMoves.filterKeys { it <= level }.toSortedMap().values.flatten().distinct()
}
