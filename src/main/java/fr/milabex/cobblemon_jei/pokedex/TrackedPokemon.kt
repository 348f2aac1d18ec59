package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.Species

/**
 * Modèle de données représentant une espèce suivie dans le tracker, avec son statut et ses instances possédées.
 */
data class TrackedPokemon(
    val species: Species,
    val status: PokedexStatus,
    val ownedInstances: List<OwnedPokemonInfo>
) {
    val nationalDexNumber: Int
        get() = species.nationalPokedexNumber

    /**
     * At most one status flag is true, because each compares the same status to a different value.
     */
    val isCaught: Boolean
        get() = status == PokedexStatus.CAUGHT

    val isEncountered: Boolean
        get() = status == PokedexStatus.ENCOUNTERED

    val isMissing: Boolean
        get() = status == PokedexStatus.MISSING

    val ownedCount: Int
        get() = ownedInstances.size
}
