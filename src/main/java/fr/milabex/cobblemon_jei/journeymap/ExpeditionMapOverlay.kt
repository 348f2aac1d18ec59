/*
 * Draws an expedition zone on the JourneyMap minimap and fullscreen map through a stored client
 * API. initialize must run first: until then every public method returns early, and
 * createZoneWaypoint returns false. showZoneOverlay clears earlier polygons, records the zone,
 * merges its sample chunks into polygons and shows each one with a shared tooltip.
 * createZoneWaypoint adds a separate waypoint at the zone centre. activeExpeditionZone is set by
 * showZoneOverlay and reset to null by clearExpeditionOverlays.
 */
package fr.milabex.cobblemon_jei.journeymap

import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionZone
import journeymap.api.v2.client.IClientAPI
import journeymap.api.v2.client.display.Context
import journeymap.api.v2.client.display.DisplayType
import journeymap.api.v2.client.display.PolygonOverlay
import journeymap.api.v2.client.model.ShapeProperties
import journeymap.api.v2.client.model.TextProperties
import journeymap.api.v2.common.waypoint.WaypointFactory
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import org.slf4j.LoggerFactory

object ExpeditionMapOverlay {

    private val logger = LoggerFactory.getLogger("CobblemonJM/ExpeditionOverlay")
    private const val MOD_ID = "cobblemon_jei"
    private const val OVERLAY_GROUP_EXPEDITION = "Cobblemon Expeditions"

    /**
     * Null until initialize stores the API; every public method checks it before doing anything.
     */
    var clientApi: IClientAPI? = null

    // Zone d'expédition actuellement affichée sur la carte
    var activeExpeditionZone: ExpeditionZone? = null
        private set

    fun initialize(api: IClientAPI) {
        this.clientApi = api
    }

    /**
     * Trace le polygone d'exploration de la zone cible (potentiellement composé de multiples régions)
     * et l'illumine sur la carte minimap/fullscreen.
     */
    @Suppress("DEPRECATION")
    fun showZoneOverlay(zone: ExpeditionZone) {
        // Without an API nothing is cleared or drawn and activeExpeditionZone keeps its previous
        // value.
        val api = clientApi ?: return
        
        // Nettoyer les anciennes superpositions d'expédition sur la carte
        clearExpeditionOverlays()
        // Must come after clearExpeditionOverlays, which sets activeExpeditionZone to null; in the
        // other order the new zone would be wiped out at once.
        activeExpeditionZone = zone

        val mc = Minecraft.getInstance()
        // Falls back to Y 64 when there is no player; the value is passed to the chunk merger.
        val playerY = mc.player?.blockPosition()?.y ?: 64
        val dimKey = ResourceKey.create(Registries.DIMENSION, zone.dimension)

        // Fusionner les chunks adjacents en polygones
        val mergedPolygons = ChunkPolygonMerger.mergeChunks(zone.sampleChunks, playerY)

        // Styles visuels (or / orange)
        val shapeProps = ShapeProperties()
            .setStrokeColor(0xF1C40F)
            .setStrokeWidth(2.0f)
            .setStrokeOpacity(0.9f)
            .setFillColor(0xF39C12)
            .setFillOpacity(0.25f)

        // Capitalises each species path for display, so "pikachu" becomes "Pikachu".
        val targetsStr = zone.matchingTargets.joinToString(", ") { match ->
            val spName = match.target.speciesId.path
            spName.replaceFirstChar { it.uppercase() }
        }

        val conditions = mutableListOf<String>()
        if (zone.weatherRequirements.isNotEmpty()) {
            conditions.add("Météo : ${zone.weatherRequirements.joinToString()}")
        }
        if (zone.timeRequirements.isNotEmpty()) {
            conditions.add("Horaire : ${zone.timeRequirements.joinToString()}")
        }
        // With no weather or time requirements this is empty, so the tooltip gets no extra line;
        // otherwise the conditions go on a new yellow (§e) line, joined by " • ".
        val condStr = if (conditions.isNotEmpty()) "\n§e" + conditions.joinToString(" • ") else ""
        // The distance is truncated by toInt, so 153.9 shows as 153 blocks.
        val tooltip = "§6§l[Expédition] ${zone.name}§r\n§aHabitat compatible pour : §f$targetsStr$condStr\n§7Distance : §f${zone.distanceToPlayer.toInt()} blocs\n§8(Habitat théorique selon les biomes — présence non garantie en direct)"

        // Injecter les polygones dans l'API
        for (poly in mergedPolygons) {
            // Every polygon shares the same ShapeProperties and tooltip, so they all look like one
            // zone.
            val overlay = PolygonOverlay(MOD_ID, dimKey, shapeProps, poly)
            overlay.setOverlayGroupName(OVERLAY_GROUP_EXPEDITION)
            overlay.setTitle(tooltip)
            overlay.setActiveUIs(Context.UI.Fullscreen, Context.UI.Minimap)
            overlay.setMinZoom(2)
            overlay.setMaxZoom(16384)

            val textProps = TextProperties()
                .setScale(1.2f)
                .setColor(0xFFF1C40F.toInt())
                .setBackgroundColor(0x181920)
                .setBackgroundOpacity(0.85f)
                .setFontShadow(true)
                .setActiveUIs(Context.UI.Fullscreen, Context.UI.Minimap)
            overlay.setTextProperties(textProps)

            // A failure in one polygon is only logged at debug level; the loop goes on and the
            // action-bar message is still sent.
            try {
                api.show(overlay)
            } catch (e: Throwable) {
                logger.debug("Erreur lors de l'affichage de l'overlay d'expédition: {}", e.message)
            }
        }

        // Avertir l'utilisateur sous forme de texte contextuel
        mc.player?.displayClientMessage(
            Component.literal("§6🗺 [Expédition]§r §fZone §e${zone.name} §fbalisée sur la carte (${zone.sampleChunks.size} chunks)."),
            true
        )
    }

    /**
     * Injecte un waypoint statique sur le centre géométrique de l'expédition.
     */
    @Suppress("DEPRECATION")
    fun createZoneWaypoint(zone: ExpeditionZone): Boolean {
        val api = clientApi ?: return false
        val dimKey = ResourceKey.create(Registries.DIMENSION, zone.dimension)

        // Any Throwable from creating or adding the waypoint, or from sending the chat message,
        // makes the method return false.
        return try {
            val waypointName = "[Expédition] ${zone.name}"
            val waypoint = WaypointFactory.createClientWaypoint(
                waypointName,
                zone.centerPos,
                "Expéditions",
                dimKey,
                true
            )
            api.addWaypoint(MOD_ID, waypoint)
            
            // The Y coordinate appears only for subterranean zones; surface zones show just X and
            // Z.
            val coordStr = if (zone.isSubterranean) {
                "[${zone.centerPos.x}, Y=${zone.centerPos.y}, ${zone.centerPos.z}]"
            } else {
                "[${zone.centerPos.x}, ${zone.centerPos.z}]"
            }
            
            Minecraft.getInstance().player?.displayClientMessage(
                Component.literal("§a📍 Repère d'expédition créé : §f$waypointName §7aux coordonnées $coordStr"),
                false
            )
            true
        } catch (e: Throwable) {
            logger.warn("Impossible de créer le waypoint JourneyMap d'expédition: {}", e.message)
            false
        }
    }

    /**
     * Nettoie les polygones d'exploration précédemment affichés.
     */
    @Suppress("DEPRECATION")
    fun clearExpeditionOverlays() {
        val api = clientApi ?: return
        try {
            // Removes every Polygon registered under MOD_ID, whatever overlay group it belongs to.
            api.removeAll(MOD_ID, DisplayType.Polygon)
        } catch (e: Throwable) {
            // Ignorer
        }
        // Runs even when removal threw, but not when the API is null, since the method has already
        // returned.
        this.activeExpeditionZone = null
    }
}
