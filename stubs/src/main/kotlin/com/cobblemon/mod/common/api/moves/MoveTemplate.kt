// Stand-in for Cobblemon: a move's definition (name, type, translated name).
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.types.ElementalType
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

class MoveTemplate(
    /** Lower-case id, e.g. "vine_whip". */
    val name: String,
    val elementalType: ElementalType
) {
    val displayName: MutableComponent
        get() = Component.translatableWithFallback(
            "cobblemon.move.$name",
            name.split('_').joinToString(" ") { part -> part.replaceFirstChar { it.titlecase() } }
        )

    override fun toString(): String = name
}
