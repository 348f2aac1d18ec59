// Stand-in for Cobblemon: the client's copy of the player's Pokédex, one record per species the host fills.
package com.cobblemon.mod.common.api.pokedex

import net.minecraft.resources.ResourceLocation

class ClientPokedexManager {
    /** Species id → record. */
    val speciesRecords: MutableMap<ResourceLocation, SpeciesDexRecord> = LinkedHashMap()

    fun getSpeciesRecord(speciesId: ResourceLocation): SpeciesDexRecord? = speciesRecords[speciesId]

    fun getOrCreateSpeciesRecord(speciesId: ResourceLocation): SpeciesDexRecord =
        speciesRecords.getOrPut(speciesId) { SpeciesDexRecord(speciesId) }

    fun getHighestKnowledgeForSpecies(speciesId: ResourceLocation): PokedexEntryProgress =
        speciesRecords[speciesId]?.knowledge ?: PokedexEntryProgress.NONE

    /**
     * Sets the knowledge of a species, and records its form (default "normal") at that knowledge
     * with the given shiny state.
     */
    @JvmOverloads
    fun setKnowledge(speciesId: ResourceLocation, knowledge: PokedexEntryProgress, formName: String = "normal", shiny: Boolean = false) {
        val record = getOrCreateSpeciesRecord(speciesId)
        record.addInformation(formName, knowledge, shiny)
        record.knowledge = knowledge
    }

    fun clear() = speciesRecords.clear()
}
