// Stand-in for Cobblemon: a nature (its id, e.g. cobblemon:adamant) and the natures looked up by name.
package com.cobblemon.mod.common.pokemon

import net.minecraft.resources.ResourceLocation

class Nature(val name: ResourceLocation) {
    override fun toString(): String = name.toString()
}

object Natures {
    private val byId = LinkedHashMap<ResourceLocation, Nature>()

    val HARDY: Nature = getNature("hardy")

    /** The nature of that name (an optional namespace, any case); made on first use. */
    @Synchronized
    fun getNature(name: String): Nature {
        val id = ResourceLocation.fromNamespaceAndPath("cobblemon", name.trim().substringAfter(':').lowercase())
        return byId.getOrPut(id) { Nature(id) }
    }
}
