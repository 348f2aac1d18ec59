/*
 * Client-only mod entry point that wires the mod's HUDs, keys and chunk scanning into NeoForge's
 * event buses when the constructor runs. Key mappings go on the mod bus, while the game bus
 * carries four listeners: a post-tick one that advances the notification HUD and drains key
 * presses, a pre-layer one that can cancel the vanilla sidebar, a lowest-priority post-render one
 * that draws three HUDs, and a chunk-load one that feeds a structure scanner. The overlay setup
 * and the remaining wiring sit in separate try blocks, so a failure in the first still lets the
 * second run.
 */
package fr.milabex.cobblemon_jei.neoforge;

import fr.milabex.cobblemon_jei.journeymap.RadarCompassHud;
import fr.milabex.cobblemon_jei.leaderboard.CobblemonLeaderboardHud;
import fr.milabex.cobblemon_jei.pokedex.PokedexNotificationHud;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entrée principal du mod pour NeoForge.
 */
@Mod(value = "cobblemon_jei", dist = Dist.CLIENT)
public class CobblemonJeiNeoForge {

    private static final Logger LOGGER = LoggerFactory.getLogger("CobblemonJEI/NeoForge");

    public CobblemonJeiNeoForge(IEventBus modBus) {
        LOGGER.info("Cobblemon JEI Integration (NeoForge) initialisé avec succès.");
        try {
            // This gets its own catch of Throwable, so a failing overlay, linkage errors included,
            // only logs a warning and leaves the key and HUD wiring below untouched.
            fr.milabex.cobblemon_jei.journeymap.CobblemonJourneyMapOverlayHud.INSTANCE.register();
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon JEI: Erreur lors de l'enregistrement de l'overlay HUD: {}", t.getMessage());
        }

        // Touches et Tick d'overlay
        try {
            // Enregistrement de la touche Pokédex et du Leaderboard
            modBus.addListener((RegisterKeyMappingsEvent event) -> {
                // Key mappings are registered in this mod-bus event, and these same key instances
                // are polled by the tick listener below.
                event.register(fr.milabex.cobblemon_jei.pokedex.CobblemonKeyBindings.INSTANCE.getOPEN_POKEDEX_KEY());
                event.register(fr.milabex.cobblemon_jei.pokedex.CobblemonKeyBindings.INSTANCE.getTOGGLE_LEADERBOARD_HUD_KEY());
            });

            // Ticker client général pour HUD / touches
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
                fr.milabex.cobblemon_jei.pokedex.PokedexNotificationHud.INSTANCE.tick();

                // Gestion d'ouverture du Pokédex
                while (fr.milabex.cobblemon_jei.pokedex.CobblemonKeyBindings.INSTANCE.getOPEN_POKEDEX_KEY().consumeClick()) {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.screen == null) {
                        mc.setScreen(new fr.milabex.cobblemon_jei.pokedex.CobblemonPokedexScreen(null));
                    }
                }

                // Toggle Leaderboard HUD
                while (fr.milabex.cobblemon_jei.pokedex.CobblemonKeyBindings.INSTANCE.getTOGGLE_LEADERBOARD_HUD_KEY().consumeClick()) {
                    CobblemonLeaderboardHud.INSTANCE.cycleOrToggle();
                }
            });

            // --- Masquage de la sidebar vanilla quand le leaderboard custom est affiché ---
            NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
                // Only the scoreboard sidebar layer is cancelled, so the other vanilla layers
                // still render.
                if (VanillaGuiLayers.SCOREBOARD_SIDEBAR.equals(event.getName())) {
                    if (CobblemonLeaderboardHud.INSTANCE.shouldHideVanillaSidebar()) {
                        event.setCanceled(true);
                    }
                }
            });

            // Rendu HUD en priorité basse
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, (RenderGuiEvent.Post event) -> {
                PokedexNotificationHud.INSTANCE.render(event.getGuiGraphics(), event.getPartialTick());
                CobblemonLeaderboardHud.INSTANCE.render(event.getGuiGraphics(), event.getPartialTick());
                RadarCompassHud.INSTANCE.render(event.getGuiGraphics(), event.getPartialTick());
            });

            // --- Chunk Scanning JourneyMap ---
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.ChunkEvent.Load event) -> {
                var loadedChunk = event.getChunk();
                // A loaded chunk may not be a LevelChunk, and only LevelChunk instances reach the
                // scanner.
                if (loadedChunk instanceof net.minecraft.world.level.chunk.LevelChunk chunk) {
                    fr.milabex.cobblemon_jei.journeymap.structure.StructureChunkScanner
                        .INSTANCE.onChunkLoaded(chunk);
                }
            });

            // Initialisation du HUD de notification du Pokédex
            PokedexNotificationHud.INSTANCE.init();
            LOGGER.info("Cobblemon JEI: HUD de notification Pokédex initialisé et enregistré.");
        } catch (Throwable t) {
            // Only the message is logged, and any step after the failing one in this block is
            // skipped.
            LOGGER.warn("Cobblemon JEI: Erreur lors de l'enregistrement des événements HUD/touches: {}", t.getMessage());
        }
    }
}
