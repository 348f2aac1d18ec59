// Stand-in for Cobblemon: whether and how a form can be ridden (its seats and riding behaviours).
package com.cobblemon.mod.common.api.riding

class RidingProperties(
    /** Seat names; empty when nobody can sit on it. */
    val seats: List<String> = emptyList(),
    /** Riding styles (e.g. "land", "air"), or null when none are given. */
    val behaviours: List<String>? = null
) {
    companion object {
        val NONE: RidingProperties = RidingProperties()
    }
}
