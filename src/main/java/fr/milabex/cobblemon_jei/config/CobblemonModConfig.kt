/*
 * Holds the mod's settings in one singleton. The HUD flags are plain in-memory fields. Every other
 * property has no field of its own: it reads from and writes to
 * PokemonTrackingManager.advancedFilter. Each setter then calls saveConfig, so setting three
 * properties in a row saves three times.
 */
package fr.milabex.cobblemon_jei.config

import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager
import fr.milabex.cobblemon_jei.pokedex.SizeFilter

/**
 * Configuration for Cobblemon JEI features.
 * Filter-backed settings are saved through the tracking manager.
 */
object CobblemonModConfig {

    // HUD Settings (kept in memory only, not saved to tracking manager)
    var hudNotificationsEnabled: Boolean = true
    var hudSoundEnabled: Boolean = true
    var autoWaypointOnTracking: Boolean = false

    // --- In-World Highlighting ---
    var inWorldGlowing: Boolean
        get() = PokemonTrackingManager.advancedFilter.inWorldGlowing
        set(value) {
            PokemonTrackingManager.advancedFilter.inWorldGlowing = value
            // The save runs after the assignment, so the saved config already holds the new value.
            PokemonTrackingManager.saveConfig()
        }

    var inWorldParticles: Boolean
        get() = PokemonTrackingManager.advancedFilter.inWorldParticles
        set(value) {
            PokemonTrackingManager.advancedFilter.inWorldParticles = value
            PokemonTrackingManager.saveConfig()
        }

    // --- Advanced Filters ---
    var filterOnlyHiddenAbility: Boolean
        get() = PokemonTrackingManager.advancedFilter.onlyHiddenAbility
        set(value) {
            PokemonTrackingManager.advancedFilter.onlyHiddenAbility = value
            PokemonTrackingManager.saveConfig()
        }

    var filterMinPerfectIvs: Int
        get() = PokemonTrackingManager.advancedFilter.minPerfectIvs
        set(value) {
            // Clamps to the range 0 to 6 before storing, so 9 is stored and saved as 6, and -2 as
            // 0.
            PokemonTrackingManager.advancedFilter.minPerfectIvs = value.coerceIn(0, 6)
            PokemonTrackingManager.saveConfig()
        }

    var filterSize: SizeFilter
        get() = PokemonTrackingManager.advancedFilter.sizeFilter
        set(value) {
            // Unlike filterMinPerfectIvs, the value is stored exactly as given before saving.
            PokemonTrackingManager.advancedFilter.sizeFilter = value
            PokemonTrackingManager.saveConfig()
        }
}
