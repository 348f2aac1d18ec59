// Stand-in for Cobblemon: what a defeated Pokémon drops (how many rolls, and the entries rolled).
package com.cobblemon.mod.common.api.drop

class DropTable(
    /** How many entries are dropped. */
    val amount: IntRange = 1..1,
    val entries: MutableList<DropEntry> = ArrayList()
) {
    companion object {
        val EMPTY: DropTable get() = DropTable(0..0, ArrayList())
    }
}

/** One entry of a drop table. */
interface DropEntry {
    /** Chance in percent (0-100). */
    val percentage: Float
    val quantity: Int
}
