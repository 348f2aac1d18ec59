/*
 * Hooks Cobblemon spawn tracking into JourneyMap's fullscreen map as a toggle button that mirrors
 * the tracked Pokémon. On initialize it stores the client API and starts the overlay, structure,
 * radar and expedition services, then registers the HUD and subscribes to the addon-button event.
 * Each time that event fires, a new button is created and kept in companion state so updateButton
 * can later refresh its toggle, labels and tooltip from CobblemonOverlayManager. updateButton does
 * nothing until the event has fired at least once.
 */
package fr.milabex.cobblemon_jei.journeymap

import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager
import fr.milabex.cobblemon_jei.pokedex.CobblemonPokedexScreen

import journeymap.api.v2.client.IClientAPI
import journeymap.api.v2.client.IClientPlugin
import journeymap.api.v2.client.fullscreen.IFullscreen
import journeymap.api.v2.client.fullscreen.IThemeButton
import journeymap.api.v2.common.JourneyMapPlugin
import journeymap.api.v2.common.event.ClientEventRegistry

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

import org.slf4j.LoggerFactory

/**
 * Plugin principal de l'intégration JourneyMap pour Cobblemon.
 * Ajoute un bouton dans la barre d'outils fullscreen.
 */
@JourneyMapPlugin(apiVersion = "2.0.0-SNAPSHOT")
class CobblemonJourneyMapPlugin : IClientPlugin {

    /**
     * Returns the same id that is used as the owner when subscribing to the button event.
     */
    override fun getModId(): String = MOD_ID

    companion object {
        const val MOD_ID = "cobblemon_jei"
        private val logger = LoggerFactory.getLogger("CobblemonJM/Plugin")

        val ICON = ResourceLocation.fromNamespaceAndPath(
            MOD_ID, "textures/gui/cobblemon_icon.png"
        )

        /**
         * Filled by the button-display event and replaced each time it fires; while null,
         * updateButton returns immediately.
         */
        var currentThemeButton: IThemeButton? = null
        var currentFullscreen: IFullscreen? = null

        /**
         * Stored on initialize before any service is started.
         */
        var clientApi: IClientAPI? = null

        /**
         * The toggle follows isOverlayActive alone, but the detailed labels need a resolved name
         * too: if tracking is active with no species, the button shows toggled on with the default
         * labels.
         */
        fun updateButton() {
            val button = currentThemeButton ?: return
            val active = CobblemonOverlayManager.getActiveSpecies()
            val isActive = CobblemonOverlayManager.isOverlayActive()
            val pokemonName = active?.translatedName?.string

            button.setToggled(isActive)

            if (isActive && pokemonName != null) {
                button.setLabels("Cobblemon: $pokemonName", "Cobblemon Spawns")

                // Both summaries are built from the same species, one by its translated name and
                // one by the Species object.
                val radarStatus = PokemonRadarService.getStatusSummary(pokemonName)
                val structStatus = StructureOverlayManager.getStatusSummary(active)

                button.setTooltip(
                    "Cobblemon Spawns",
                    "§ePokémon suivi : §f$pokemonName",
                    "§bRadar : $radarStatus",
                    "§6Structures : §7$structStatus",
                    "§7Cliquer pour changer ou désactiver"
                )
                
                // Any failure while setting the widget's message is swallowed, so the labels and
                // tooltip already set stay applied.
                try {
                   button.button?.let { 
                       it.message = Component.translatable("journeymap.button.active", pokemonName)
                   }
                } catch (e: Throwable) { }
            } else {
                button.setLabels("Cobblemon Spawns", "Cobblemon Spawns")
                button.setTooltip(
                    "Cobblemon Spawns",
                    "§7Aucun Pokémon sélectionné",
                    "§7Cliquer pour rechercher un Pokémon"
                )

                try {
                   button.button?.let { 
                       it.message = Component.translatable("journeymap.button.default")
                   }
                } catch (e: Throwable) { }
            }
        }
    }

    override fun initialize(api: IClientAPI) {
        clientApi = api
        logger.info("Cobblemon JourneyMap Plugin: Initialisation réussie.")

        // This call is unguarded, so a throw here aborts initialize before the other services and
        // the button subscription.
        CobblemonOverlayManager.initialize(api)
        
        // Each later service is isolated: a failure only logs its message and initialization
        // continues.
        try {
            StructureOverlayManager.initialize(api)
        } catch (t: Throwable) {
            logger.error("Cobblemon JourneyMap Plugin: Erreur initialisation StructureOverlayManager: {}", t.message)
        }
        
        try {
            PokemonRadarService.initialize(api)
        } catch (t: Throwable) {
            logger.error("Cobblemon JourneyMap Plugin: Erreur initialisation RadarService: {}", t.message)
        }
        
        try {
            ExpeditionMapOverlay.initialize(api)
        } catch (t: Throwable) {
            logger.error("Cobblemon JourneyMap Plugin: Erreur initialisation ExpeditionMapOverlay: {}", t.message)
        }

        // A HUD registration failure is ignored without logging.
        try {
            CobblemonJourneyMapOverlayHud.register()
        } catch(e : Throwable) {}

        // Ajouter le bouton dans la barre du haut du fullscreen
        ClientEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.subscribe(MOD_ID) { event ->
            try {
                val active = CobblemonOverlayManager.getActiveSpecies()
                val isActive = CobblemonOverlayManager.isOverlayActive()
                val pokemonName = active?.translatedName?.string
                
                // Same label rule as updateButton, so the button appears correct before its
                // tooltip is set.
                val initialLabel = if (isActive && pokemonName != null) "Cobblemon: $pokemonName" else "Cobblemon Spawns"

                currentThemeButton = event.themeButtonDisplay.addThemeToggleButton(
                    initialLabel,
                    "Cobblemon Spawns",
                    ICON,
                    isActive
                ) {
                    // Ouvrir la recherche de Pokémon
                    Minecraft.getInstance().setScreen(CobblemonPokedexScreen(null))
                }
                currentFullscreen = event.fullscreen
                // addThemeToggleButton only receives labels, icon and toggle state, so this call
                // adds the tooltip and widget message straight away.
                updateButton()
            } catch (e: Exception) {
                // Only Exception is caught here, unlike the Throwable guards above, so Errors
                // thrown inside this handler propagate to the event dispatcher.
                logger.error("Cobblemon JourneyMap Plugin: Erreur ajout bouton: {}", e.message)
            }
        }
    }
}
