package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species

import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager

import journeymap.api.v2.client.IClientAPI

/**
 * Gestionnaire central des overlays JourneyMap pour les spawns Cobblemon.
 * Fournit une API unifiée pour activer/désactiver l'affichage des spawns quand on change de Pokémon.
 */
object CobblemonOverlayManager {

    /**
     * Retourne true si un overlay est actuellement affiché ou si un suivi est actif.
     */
    fun isOverlayActive(): Boolean = SpawnOverlayManager.isOverlayActive || PokemonTrackingManager.isTrackingActive

    /**
     * Retourne la Species actuellement active.
     */
    fun getActiveSpecies(): Species? {
        // Precedence is the spawn overlay species, then the tracked target, then the evolution
        // base; null when none is set.
        return SpawnOverlayManager.activeSpecies ?: PokemonTrackingManager.targetSpecies ?: PokemonTrackingManager.evolutionBaseSpecies
    }

    /**
     * Retourne la Form (variante) actuellement active.
     */
    fun getActiveForm(): FormData? = SpawnOverlayManager.activeForm ?: PokemonTrackingManager.targetForm

    /**
     * Retourne la progression du scan en cours.
     */
    fun getScanProgress(): SpawnOverlayManager.ScanProgress {
        return SpawnOverlayManager.scanProgress
    }

    /**
     * Initialise le gestionnaire avec l'API JourneyMap client.
     */
    fun initialize(api: IClientAPI) {
        SpawnOverlayManager.initialize(api)
    }

    /**
     * Active l'overlay de spawns pour un Pokémon et une forme donnés.
     */
    fun setOverlay(species: Species?, form: FormData? = null) {
        // A null species clears the overlay instead of tracking nothing; a species is tracked
        // through PokemonTrackingManager, not set on SpawnOverlayManager here.
        if (species != null) {
            PokemonTrackingManager.trackSingle(species, form)
        } else {
            clearOverlay()
        }
    }

    /**
     * Supprime l'overlay de spawns actuellement actif.
     */
    fun clearOverlay() {
        // Only tracking is stopped here, so isOverlayActive can still be true while
        // SpawnOverlayManager reports an overlay.
        PokemonTrackingManager.stopTracking()
    }

    /**
     * Retourne la couleur associée à un Type Cobblemon.
     */
    fun getElementColor(typeName: String): Int = SpawnOverlayManager.getElementColor(typeName)
}
