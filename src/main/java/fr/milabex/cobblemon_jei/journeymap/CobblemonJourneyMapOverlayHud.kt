/*
 * Draws a floating status card next to JourneyMap's theme button on the fullscreen map while a
 * Cobblemon overlay is active, and turns left clicks on that card into either clearing the overlay
 * or opening the Pokédex screen. register hooks two NeoForge screen events. The render handler
 * runs a chain of guards and then calls renderHudCard, which places the card, stores its bounds
 * and the close-box bounds, and draws everything. The click handler reads those stored bounds, so
 * clicks only hit what the last rendered frame drew. Every failed guard clears both bounds, so a
 * card that was not drawn cannot be clicked.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager
import fr.milabex.cobblemon_jei.pokedex.CobblemonPokedexScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.common.NeoForge
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * Affiche une carte flottante près du bouton Thème de JourneyMap.
 * 
 * Contenu :
 * - L'icône du Pokémon suivi, son numéro, son nom, ses types et sa rareté.
 * - Le statut du scan, du radar et du guidage de la boussole.
 */
object CobblemonJourneyMapOverlayHud {

    private val logger = LoggerFactory.getLogger("CobblemonJM/OverlayHud")
    /**
     * Set before the try block, so a registration that throws is not attempted again on a later
     * call.
     */
    private var isRegistered = false

    // Cache des bounds du HUD pour la détection de clic
    private var currentBounds: Bounds? = null
    /**
     * Written by renderHudCard and read by onMouseButtonPressedPre; null means no card was drawn
     * on the last rendered frame.
     */
    private var closeBtnBounds: Bounds? = null

    /**
     * contains is inclusive on both edges, so a box with x = 100 and w = 10 accepts mouse x from
     * 100 to 110, which is eleven columns.
     */
    private data class Bounds(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(mx: Double, my: Double): Boolean {
            return mx >= x && mx <= x + w && my >= y && my <= y + h
        }
    }

    // Cache des ItemStack par espèce et forme pour ne pas les recréer à chaque rendu
    private val itemStackCache = mutableMapOf<Pair<Species, FormData?>, ItemStack>()

    /**
     * Idempotent: only the first call adds the listeners.
     */
    fun register() {
        if (isRegistered) return
        isRegistered = true
        try {
            // Each event type is inferred from the parameter type of the referenced function, so
            // the renderer receives only Render.Post and the click handler only
            // MouseButtonPressed.Pre.
            NeoForge.EVENT_BUS.addListener(::onScreenRenderPost)
            NeoForge.EVENT_BUS.addListener(::onMouseButtonPressedPre)
            logger.info("Cobblemon JourneyMap Overlay HUD enregistré avec succès.")
        } catch (e: Throwable) {
            logger.error("Cobblemon JM: Impossible d'enregistrer l'overlay HUD : {}", e.message)
        }
    }

    /**
     * The cache key keeps the form exactly as passed, so a null form and an explicit standard form
     * become two separate entries, although both build the same stack. A construction failure
     * caches ItemStack.EMPTY, so it is not retried every frame and the icon is simply skipped.
     */
    private fun getItemStack(species: Species, form: FormData?): ItemStack {
        return itemStackCache.computeIfAbsent(species to form) {
            try {
                PokemonSpeciesIngredient(species, form ?: species.standardForm).itemStack
            } catch (e: Throwable) {
                ItemStack.EMPTY
            }
        }
    }

    /**
     * Runs after each screen render. Each early return clears both bounds before leaving, so stale
     * click areas never outlive the card.
     */
    fun onScreenRenderPost(event: ScreenEvent.Render.Post) {
        val screen = event.screen ?: return

        // The search screen is excluded, so the card does not overlap it and clicks there are not
        // intercepted.
        if (screen is CobblemonJourneyMapSearchScreen) {
            currentBounds = null
            closeBtnBounds = null
            return
        }

        if (!CobblemonOverlayManager.isOverlayActive()) {
            currentBounds = null
            closeBtnBounds = null
            return
        }

        val species = CobblemonOverlayManager.getActiveSpecies() ?: run {
            currentBounds = null
            closeBtnBounds = null
            return
        }

        // Counts as fullscreen either when it is the screen the plugin tracks, or when its class
        // name contains "Fullscreen" in any letter case.
        val isFullscreen = CobblemonJourneyMapPlugin.currentFullscreen?.screen == screen ||
                           screen.javaClass.name.contains("Fullscreen", ignoreCase = true)
        if (!isFullscreen) {
            currentBounds = null
            closeBtnBounds = null
            return
        }

        val themeButton = CobblemonJourneyMapPlugin.currentThemeButton ?: run {
            currentBounds = null
            closeBtnBounds = null
            return
        }

        val btn = themeButton.button ?: run {
            currentBounds = null
            closeBtnBounds = null
            return
        }

        if (!btn.visible) {
            currentBounds = null
            closeBtnBounds = null
            return
        }

        val graphics = event.guiGraphics
        renderHudCard(
            graphics,
            screen,
            btn.x,
            btn.y,
            btn.width,
            btn.height,
            event.mouseX,
            event.mouseY,
            species
        )
    }

    /**
     * Recomputes the layout on every frame from the button position, stores the click bounds, and
     * then draws top to bottom: frame, icon, identity text, rarity, separator and one of several
     * status blocks.
     */
    private fun renderHudCard(
        graphics: GuiGraphics,
        screen: Screen,
        btnX: Int,
        btnY: Int,
        btnW: Int,
        btnH: Int,
        mouseX: Int,
        mouseY: Int,
        species: Species
    ) {
        val mc = Minecraft.getInstance()
        val font = mc.font

        // --- 1. Dimensions et placement dynamique ---
        val cardWidth = 180
        val cardHeight = 94

        // Keeps the card 4 px inside both horizontal edges. For example, with a screen width of
        // 400 and btnX of 300, 300 + 180 > 396, so cardX becomes 216.
        var cardX = btnX
        if (cardX + cardWidth > screen.width - 4) cardX = screen.width - cardWidth - 4
        if (cardX < 4) cardX = 4

        // The card prefers to sit 4 px below the button and flips above it if it would overflow
        // the bottom. For example, with btnY 200, btnH 20 and a height of 250, 224 + 94 > 246
        // gives cardY = 102. The final clamp to 4 can still let the card overrun the bottom on
        // very short screens.
        var cardY = btnY + btnH + 4
        if (cardY + cardHeight > screen.height - 4) {
            cardY = btnY - cardHeight - 4
        }
        if (cardY < 4) cardY = 4

        currentBounds = Bounds(cardX, cardY, cardWidth, cardHeight)
        // The close box is 10 × 10, placed 14 px from the right edge and 5 px from the top, and
        // the ✕ glyph is drawn at its top-left corner.
        closeBtnBounds = Bounds(cardX + cardWidth - 14, cardY + 5, 10, 10)

        // Hover is tested against the bounds computed just above, so it matches this frame's
        // position.
        val isHovered = currentBounds?.contains(mouseX.toDouble(), mouseY.toDouble()) == true
        val isCloseHovered = closeBtnBounds?.contains(mouseX.toDouble(), mouseY.toDouble()) == true

        // --- 2. Rendu du fond de la carte (fond sombre avec bordure) ---
        graphics.fill(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0xF210131B.toInt())

        // Bordure plus claire au survol
        val borderColor = if (isHovered) 0xFF4A5578.toInt() else 0xFF2A2E3D.toInt()
        // These four fills draw a 1 px border just outside the card rectangle, on the top, bottom,
        // left and right.
        graphics.fill(cardX - 1, cardY - 1, cardX + cardWidth + 1, cardY, borderColor)
        graphics.fill(cardX - 1, cardY + cardHeight, cardX + cardWidth + 1, cardY + cardHeight + 1, borderColor)
        graphics.fill(cardX - 1, cardY, cardX, cardY + cardHeight, borderColor)
        graphics.fill(cardX + cardWidth, cardY, cardX + cardWidth + 1, cardY + cardHeight, borderColor)

        // Liseré au sommet de la couleur primaire du Pokémon
        val primaryColor = CobblemonOverlayManager.getElementColor(species.primaryType.name)
        // A 2 px stripe across the top edge, drawn over the card background.
        graphics.fill(cardX, cardY, cardX + cardWidth, cardY + 2, primaryColor)

        // Bouton Fermer ✕
        val closeColor = if (isCloseHovered) 0xFFFF4757.toInt() else 0xFF888E9E.toInt()
        // Both bounds were assigned earlier in this same call, so the `!!` here reads non-null
        // values.
        graphics.drawString(font, "✕", closeBtnBounds!!.x, closeBtnBounds!!.y, closeColor, false)

        // --- 3. Boîte d'icône Cobblemon (35x35) ---
        val iconBoxX = cardX + 6
        val iconBoxY = cardY + 7
        val iconBoxSize = 35

        // Fond de l'icône
        graphics.fill(iconBoxX, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, 0xFF141722.toInt())
        // Bordure de l'icône
        val iconBorder = 0xFF282D3D.toInt()
        graphics.fill(iconBoxX - 1, iconBoxY - 1, iconBoxX + iconBoxSize + 1, iconBoxY, iconBorder)
        graphics.fill(iconBoxX - 1, iconBoxY + iconBoxSize, iconBoxX + iconBoxSize + 1, iconBoxY + iconBoxSize + 1, iconBorder)
        graphics.fill(iconBoxX - 1, iconBoxY, iconBoxX, iconBoxY + iconBoxSize, iconBorder)
        graphics.fill(iconBoxX + iconBoxSize, iconBoxY, iconBoxX + iconBoxSize + 1, iconBoxY + iconBoxSize, iconBorder)

        // Icône du Pokémon agrandie à 1.9x
        val stack = getItemStack(species, CobblemonOverlayManager.getActiveForm())
        // The pose is pushed and popped so that the translate and scale only affect this item
        // render.
        if (!stack.isEmpty) {
            graphics.pose().pushPose()
            // The translation comes before the scale, so the 1 px offset stays unscaled. The 16 px
            // item then grows to about 30 px inside the 35 px box.
            graphics.pose().translate((iconBoxX + 1).toFloat(), (iconBoxY + 1).toFloat(), 0.0f)
            graphics.pose().scale(1.9f, 1.9f, 1.0f)
            graphics.renderItem(stack, 0, 0)
            graphics.pose().popPose()
        }

        // --- 4. Données Texte & Panneau de droite ---
        val textX = cardX + 46
        
        // A. #Numéro & Nom du Pokémon
        val dexStr = String.format("#%04d", species.nationalPokedexNumber)
        // The number is zero-padded to four digits, so 25 becomes "#0025".
        val nameStr = species.translatedName.string
        graphics.drawString(font, dexStr, textX, cardY + 7, 0xFFFFD32A.toInt(), false)
        // On tronque le nom si trop long pour la carte
        val maxNameW = cardWidth - 46 - 18
        // The maximum name width is 180 − 46 − 18 = 116 px. Names wider than that are cut to 110
        // px and "…" is appended, keeping clear of the close box.
        val displayName = if (font.width(nameStr) > maxNameW) {
            font.plainSubstrByWidth(nameStr, maxNameW - 6) + "…"
        } else {
            nameStr
        }
        graphics.drawString(font, displayName, textX, cardY + 17, 0xFFFFFFFF.toInt(), false)

        // B. Types
        var badgeX = textX
        // The badge width is the uppercased text width plus 4, which leaves 2 px of padding on
        // each side of the text.
        val type1 = species.primaryType.displayName.string.uppercase(Locale.ROOT)
        val c1 = CobblemonOverlayManager.getElementColor(species.primaryType.name)
        val w1 = (font.width(type1) + 4)
        graphics.fill(badgeX, cardY + 28, badgeX + w1, cardY + 36, c1)
        graphics.drawString(font, type1, badgeX + 2, cardY + 28, 0xFFFFFFFF.toInt(), false)
        // The next badge starts 3 px after the first one.
        badgeX += w1 + 3

        val type2 = species.secondaryType
        if (type2 != null) {
            val t2Name = type2.displayName.string.uppercase(Locale.ROOT)
            val c2 = CobblemonOverlayManager.getElementColor(type2.name)
            val w2 = (font.width(t2Name) + 4)
            // The second type badge is drawn only if it ends at least 8 px before the card's right
            // edge; otherwise it is left out entirely.
            if (badgeX + w2 <= cardX + cardWidth - 8) {
                graphics.fill(badgeX, cardY + 28, badgeX + w2, cardY + 36, c2)
                graphics.drawString(font, t2Name, badgeX + 2, cardY + 28, 0xFFFFFFFF.toInt(), false)
            }
        }

        // C. Rareté du Pokémon (en dessous des types, mis en évidence par de la couleur)
        val isLegendaryMonument = LegendaryMonumentsCompat.isCoveredSpecies(species.name)
        // Species covered by the Legendary Monuments integration always show the fixed legendary
        // label, and spawn data is not consulted for them.
        val (rarityText, rarityColor) = if (isLegendaryMonument) {
            "Rareté : §6★ Légendaire" to 0xFFFFD700.toInt()
        } else {
            // Only natural spawns count toward rarity. With none, the card shows COMMON.
            val spawnTables = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(species).filter { it.isNaturalSpawn }
            // Picks the natural spawn entry with the highest weight, and that entry's bucket and
            // weight decide the rarity.
            val bestSpawn = spawnTables.maxByOrNull { it.weight } ?: spawnTables.firstOrNull()
            val rarity = if (bestSpawn != null) {
                SpawnRarity.fromBucketOrWeight(bestSpawn.bucket, bestSpawn.weight)
            } else {
                SpawnRarity.COMMON
            }
            // The alpha byte is forced to full opacity with a bitwise OR, whatever stroke colour
            // the palette returns.
            val color = RarityColorPalette.createShapeProperties(rarity).strokeColor.toInt() or
                0xFF000000.toInt()
            "Rareté : ${rarity.displayName}" to color
        }
        graphics.drawString(font, rarityText, textX, cardY + 37, rarityColor, false)

        // D. Séparateur horizontal (sous le bloc identité, au-dessus de la zone statut)
        val sepY = cardY + 47
        graphics.fill(cardX + 6, sepY, cardX + cardWidth - 6, sepY + 1, 0xFF25293A.toInt())

        // E. Statut Scan / Cible
        val progress = CobblemonOverlayManager.getScanProgress()
        
        // Layout statut en dessous du séparateur :
        //   cardY + 51  (ligne principale)
        //   barY        (barre de progression)
        //   cardY + 69  (ligne secondaire)
        val barY = cardY + 62
        // The bar is 168 px wide, matching the 6 px inset on each side used by the separator.
        val barW = cardWidth - 12
        val barH = 4

        // While a scan is running, this branch replaces every other status block with the
        // percentage, the region counts, a progress bar and the radar summary.
        if (progress.isScanning) {
            val pct = progress.progressPercent
            graphics.drawString(font, "§b⚡ Scan : $pct% §7(${progress.completedRegions}/${progress.totalRegions} rég.)", cardX + 6, cardY + 51, 0xFFFFFFFF.toInt(), false)
            
            // Barre de progression du scan
            graphics.fill(cardX + 6, barY, cardX + cardWidth - 6, barY + barH, 0xFF141724.toInt())
            // These four 1 px fills frame the bar track on all sides.
            graphics.fill(cardX + 5, barY - 1, cardX + cardWidth - 5, barY, 0xFF2A2E40.toInt())
            graphics.fill(cardX + 5, barY + barH, cardX + cardWidth - 5, barY + barH + 1, 0xFF2A2E40.toInt())
            graphics.fill(cardX + 5, barY, cardX + 6, barY + barH, 0xFF2A2E40.toInt())
            graphics.fill(cardX + cardWidth - 6, barY, cardX + cardWidth - 5, barY + barH, 0xFF2A2E40.toInt())
            // Integer arithmetic gives the filled width: 45% yields 168 * 45 / 100 = 75 px. The
            // result is clamped to the track width, and nothing is drawn at 0.
            val fill = (barW * pct / 100).coerceIn(0, barW)
            if (fill > 0) graphics.fill(cardX + 6, barY, cardX + 6 + fill, barY + barH, 0xFF00D2D3.toInt())
            
            // Résumé du radar sur la deuxième ligne
            val radarStatus = PokemonRadarService.getStatusSummary(species.translatedName.string)
            graphics.drawString(font, "§7${progress.eligibleChunks} zones • $radarStatus", cardX + 6, cardY + 69, 0xFFAAAAAA.toInt(), false)
        } else {
            // Uses the larger of the scan's eligible chunk count and the sum of the per-rarity
            // counts as the zone total.
            val totalEligible = maxOf(progress.eligibleChunks, SpawnOverlayManager.activeRarityCounts.values.sum())
            val radarCount = PokemonRadarService.detectedCount
            val isShiny = PokemonRadarService.hasShinyNearby

            // Vérifier si c'est un Pokémon de monument légendaire
            val discoveredMonument = StructureOverlayManager.getDiscoveredMonumentForSpecies(species.name)
            val knownMonuments = LegendaryMonumentsCompat.KNOWN_MONUMENTS
            // Known monuments are looked up by the lowercased species name.
            val info = knownMonuments[species.name.lowercase(Locale.ROOT)]
            val isMonument = info != null || isLegendaryMonument

            // The monument block appears only when no eligible zones exist. A monument species
            // that has zones falls through to the zone branch instead.
            if (isMonument && totalEligible == 0) {
                if (discoveredMonument != null) {
                    // Position du piédestal, sinon celle de la structure
                    val pos = discoveredMonument.pedestalPos ?: discoveredMonument.pos
                    val structName = discoveredMonument.metadata.displayName
                    graphics.drawString(font, "§6★ $structName §a✔ Découvert", cardX + 6, cardY + 51, 0xFFFFD700.toInt(), false)
                    // Filet doré de statut
                    graphics.fill(cardX + 6, barY + 1, cardX + cardWidth - 6, barY + 3, 0xFFFFD700.toInt())
                    graphics.drawString(font, "§7Coord : §e[${pos.x}, ${pos.y}, ${pos.z}] §8• Waypoint actif", cardX + 6, cardY + 69, 0xFFE0E0E0.toInt(), false)
                } else {
                    // Monument connu mais pas encore découvert
                    val structName = info?.structureDisplayName ?: "Structure Légendaire"
                    graphics.drawString(font, "§6★ $structName §7(Inexploré)", cardX + 6, cardY + 51, 0xFFFFA500.toInt(), false)
                    // Filet orangé de statut défaut
                    graphics.fill(cardX + 6, barY + 1, cardX + cardWidth - 6, barY + 3, 0xFFFFA500.toInt())
                    
                    // The bottom line switches to a click prompt while the card is hovered.
                    val helpText = if (isHovered) "§e▶ Cliquer pour changer" else "§8Explorez les chunks pour cartographier"
                    graphics.drawString(font, helpText, cardX + 6, cardY + 69, 0xFFAAAAAA.toInt(), false)
                }
            } else if (totalEligible > 0) {
                // Affichage des cibles à proximité
                val status = if (isShiny) {
                    "§6★ SHINY détecté ! §7($totalEligible zones)"
                } else if (radarCount > 0) {
                    "§b⚡ $radarCount cible(s) à portée §7($totalEligible zones)"
                } else {
                    "§a✔ $totalEligible zones éligibles"
                }
                graphics.drawString(font, status, cardX + 6, cardY + 51, if (isShiny) 0xFFFFD700.toInt() else 0xFF2ED573.toInt(), false)
                // Filet de statut : doré (shiny), cyan (radar) ou vert
                graphics.fill(cardX + 6, barY + 1, cardX + cardWidth - 6, barY + 3, if (isShiny) 0xFFFFD700.toInt() else if (radarCount > 0) 0xFF00D2D3.toInt() else 0xFF2ED573.toInt())

                val radarStatus = PokemonRadarService.getStatusSummary(species.translatedName.string)

                // Guidage de la boussole sur deux lignes ; l'indication de clic prime au survol
                val guidance = RadarCompassService.getCurrentGuidance()
                val line1: String
                val hint: String

                if (guidance != null) {
                    if (guidance.isPhysicallyPresent) {
                        line1 = "§b⚡ Présent §f: §e${guidance.arrowSymbol} §f${guidance.distanceBlocks}m"
                        // The vertical offset is shown with a sign only when it is non-zero: 3
                        // gives " (+3m Y)", −2 gives " (-2m Y)", and 0 adds nothing.
                        hint = "§8Guidage : vers ${guidance.targetName}" +
                                if (guidance.relativeY != 0) " (${if (guidance.relativeY > 0) "+" else ""}${guidance.relativeY}m Y)" else ""
                    } else if (guidance.isInZone) {
                        if (guidance.canSpawnNow) {
                            line1 = "§a✔ Dans la zone §8• §aPeut apparaître !"
                            hint = "§aConditions de spawn réunies à 100%"
                        } else {
                            line1 = "§6⏳ Dans la zone §8• §6En attente"
                            // When no waiting reason is given, a generic time or weather label is
                            // shown instead.
                            hint = "§eManque : ${guidance.waitingReason ?: "Heure / Météo"}"
                        }
                    } else {
                        line1 = "§a✦ Zone proche §f: §e${guidance.arrowSymbol} §f${guidance.distanceBlocks}m"
                        hint = "§8Guidage : vers ${guidance.targetName}"
                    }
                } else {
                    line1 = "§7Radar : $radarStatus"
                    hint = "§8Explorez les chunks pour cartographier"
                }
                // Hovering replaces the guidance hint with the Pokédex prompt; the first line
                // stays as it is.
                val line2 = if (isHovered) "§e▶ Cliquer pour ouvrir Pokédex" else hint

                // This branch places its two lines at 68 and 79 rather than at 69 like the other
                // branches, because it needs the extra bottom line.
                graphics.drawString(font, line1, cardX + 6, cardY + 68, 0xFFFFFFFF.toInt(), false)
                graphics.drawString(font, line2, cardX + 6, cardY + 79, 0xFFAAAAAA.toInt(), false)
            } else {
                // Aucun spawn trouvé
                graphics.drawString(font, "§c✗ Aucun spawn trouvé", cardX + 6, cardY + 51, 0xFFFF4757.toInt(), false)
                // Filet rouge de statut
                graphics.fill(cardX + 6, barY + 1, cardX + cardWidth - 6, barY + 3, 0xFFFF4757.toInt())
                graphics.drawString(font, "§8Dimension incompatible", cardX + 6, cardY + 69, 0xFF888888.toInt(), false)
            }
        }
    }

    /**
     * Reacts only to left clicks while the overlay is active. The close box is checked first
     * because it lies inside the card bounds. Cancelling the event keeps the underlying map screen
     * from also handling the click.
     */
    fun onMouseButtonPressedPre(event: ScreenEvent.MouseButtonPressed.Pre) {
        // Uniquement sur clic gauche
        if (event.button != 0) return
        if (!CobblemonOverlayManager.isOverlayActive()) return

        // Vérifier clic sur le bouton ✕
        if (closeBtnBounds?.contains(event.mouseX, event.mouseY) == true) {
            CobblemonOverlayManager.clearOverlay()
            event.isCanceled = true
            return
        }

        // Vérifier clic n'importe où sur la carte pour ouvrir le Pokédex
        if (currentBounds?.contains(event.mouseX, event.mouseY) == true) {
            val mc = Minecraft.getInstance()
            // Replacing the current screen closes the map and opens the Pokédex.
            mc.setScreen(CobblemonPokedexScreen(null))
            event.isCanceled = true
        }
    }
}
