// Stand-in for Cobblemon: the Pokédex record of one species (its knowledge and one record per form seen).
package com.cobblemon.mod.common.api.pokedex

import net.minecraft.resources.ResourceLocation

class SpeciesDexRecord(val id: ResourceLocation) {
    private val formRecords = LinkedHashMap<String, FormDexRecord>()

    /** The species' knowledge; the host may set it directly. */
    var knowledge: PokedexEntryProgress = PokedexEntryProgress.NONE

    /** The record of a form (by lower-case form name), or null when the form was never recorded. */
    fun getFormRecord(formName: String): FormDexRecord? = formRecords[formName.lowercase()]

    fun getFormRecords(): Map<String, FormDexRecord> = formRecords.toMap()

    /** The record of a form, made when missing. */
    fun getOrCreateFormRecord(formName: String): FormDexRecord =
        formRecords.getOrPut(formName.lowercase()) { FormDexRecord(formName.lowercase()) }

    /**
     * Records knowledge of a form (and its shiny state when shiny is given); the form's and the
     * species' knowledge only ever rise.
     */
    @JvmOverloads
    fun addInformation(formName: String, progress: PokedexEntryProgress, shiny: Boolean? = null) {
        val form = getOrCreateFormRecord(formName)
        if (progress.ordinal > form.knowledge.ordinal) form.knowledge = progress
        if (shiny != null) form.addSeenShinyState(shiny)
        if (progress.ordinal > knowledge.ordinal) knowledge = progress
    }
}

/** The Pokédex record of one form: its knowledge and whether it was seen shiny and/or not shiny. */
class FormDexRecord(val formName: String) {
    var knowledge: PokedexEntryProgress = PokedexEntryProgress.NONE
    private val seenShinyStates = LinkedHashSet<Boolean>()

    fun hasSeenShinyState(shiny: Boolean): Boolean = shiny in seenShinyStates

    fun addSeenShinyState(shiny: Boolean) {
        seenShinyStates.add(shiny)
    }
}
