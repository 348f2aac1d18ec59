// Stand-in for Cobblemon: an elemental type (name, translated display name, colour) of a form or a move.
package com.cobblemon.mod.common.api.types

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

class ElementalType(
    val name: String,
    /** RGB colour of the type. */
    val hue: Int
) {
    val displayName: MutableComponent
        get() = Component.translatableWithFallback("cobblemon.type.$name", name.replaceFirstChar { it.titlecase() })

    override fun toString(): String = name
}
