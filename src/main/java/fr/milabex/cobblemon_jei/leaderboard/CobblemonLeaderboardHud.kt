/*
 * Draws a client-side scoreboard card at the right edge of the screen: either a summary of the
 * local player's stats with the top player of each category, or a top-five list for a single
 * category. cycleOrToggle moves a shared modeIndex, currentMode maps it to a HudMode, and render
 * reads it each frame to pick one of the two view builders. Each view works out its card height
 * from its row count first, then asks computeHudPosition for a spot below the JourneyMap minimap
 * and paints drawCardBackground before any text. Rows get their data from
 * CobblemonScoreboardService and shorten names so they leave room for a right-aligned score.
 */
package fr.milabex.cobblemon_jei.leaderboard

import com.cobblemon.mod.common.client.CobblemonClient

import fr.milabex.cobblemon_jei.journeymap.CobblemonJourneyMapPlugin

import java.awt.geom.Rectangle2D

import journeymap.api.v2.client.display.Context

import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.PlayerFaceRenderer
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.network.chat.Component

/**
 * Affichage in-game de la sidebar de scores (client uniquement).
 * Modes : vue globale 'ALL_OBJECTIVES' puis détails par catégorie.
 */
object CobblemonLeaderboardHud {

    /**
     * currentMode maps modeIndex to these constants through an explicit when, not by ordinal, so a
     * new constant also needs a branch there and a new upper bound in cycleOrToggle.
     */
    enum class HudMode {
        ALL_OBJECTIVES,
        POKEDEX,
        CAPTURES,
        SHINIES,
        CAP_LEVEL
    }

    /**
     * Read by render and shouldHideVanillaSidebar; cycleOrToggle also forces it to false whenever
     * the scoreboard service is unavailable.
     */
    var isVisible = true

    /**
     * Stays within 0..4 and is reset to 0 both when the card opens and when it closes.
     */
    private var modeIndex = 0

    /**
     * runCatching turns any exception thrown while reading the client battle state into false.
     */
    fun isInBattle(): Boolean = runCatching {
        CobblemonClient.battle != null
    }.getOrDefault(false)

    /**
     * Each call moves one step along hidden, ALL_OBJECTIVES, POKEDEX, CAPTURES, SHINIES,
     * CAP_LEVEL, hidden; if the service is unavailable it hides the card whatever the current
     * step.
     */
    fun cycleOrToggle() {
        if (!CobblemonScoreboardService.isAvailable()) {
            isVisible = false
            return
        }
        if (!isVisible) {
            isVisible = true
            modeIndex = 0
            return
        }
        // Example: at CAP_LEVEL the index goes from 4 to 5, which exceeds 4, so the card closes
        // and the index returns to 0.
        modeIndex++
        if (modeIndex > 4) {
            // Fermer la HUD
            isVisible = false
            modeIndex = 0
        }
    }

    /**
     * Index 0, and any value outside 1..4, falls back to ALL_OBJECTIVES.
     */
    val currentMode: HudMode
        get() = when (modeIndex) {
            1 -> HudMode.POKEDEX
            2 -> HudMode.CAPTURES
            3 -> HudMode.SHINIES
            4 -> HudMode.CAP_LEVEL
            else -> HudMode.ALL_OBJECTIVES
        }

    /** True si le Sidebar vanilla est masqué par notre affichage custom. */
    fun shouldHideVanillaSidebar(): Boolean {
        // Returns true in battle even while the card is hidden, and render also skips drawing in
        // battle, so neither sidebar shows during a fight.
        if (isInBattle()) return true          // Cacher toujours en combat
        if (!isVisible) return false
        val mc = Minecraft.getInstance()
        // With no level or player, for example on a menu, the vanilla sidebar is left alone.
        if (mc.level == null || mc.player == null) return false
        return CobblemonScoreboardService.isAvailable()
    }

    /**
     * Returns the minimap's bottom edge in GUI-scaled units, or 0 when there is no usable minimap;
     * computeHudPosition treats 0 as no minimap.
     */
    private fun getMinimapBottom(screenHeight: Int): Int {
        return try {
            val api = CobblemonJourneyMapPlugin.clientApi ?: return 0
            val uiState = api.getUIState(Context.UI.Minimap)
            if (uiState != null && uiState.active && uiState.displayBounds != null) {
                val b: Rectangle2D.Double = uiState.displayBounds
                val mc = Minecraft.getInstance()
                val guiScale = mc.window.guiScale.coerceAtLeast(1.0)
                // A bottom edge past the scaled screen height is taken as raw pixels and divided
                // by the GUI scale. Example: screenHeight 270, scale 2, y 20 and height 380 give
                // 400, which exceeds 270, so bottom = 400 / 2 = 200.
                val scaleFactor = if (b.y + b.height > screenHeight) guiScale else 1.0
                val bottom = ((b.y + b.height) / scaleFactor).toInt()
                // Bottoms below 10, or at or beyond the screen height, are rejected as 0.
                if (bottom in 10 until screenHeight) bottom else 0
            } else {
                0
            }
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Calcule la position X et Y de la sidebar : collée au bord droit,
     * sous la minimap si elle est visible, sinon centrée verticalement.
     */
    private fun computeHudPosition(screenWidth: Int, screenHeight: Int, cardWidth: Int, cardHeight: Int): Pair<Int, Int> {
        // Leaves a 3-pixel gap from the right edge, with a minimum of 4. Example: width 427 gives
        // 427 - 158 - 3 = 266.
        val x = (screenWidth - cardWidth - 3).coerceAtLeast(4)

        // On recalcule toujours la Y idéale selon la minimap
        val minimapBottom = getMinimapBottom(screenHeight)
        // y is the larger of this centre and minimapBottom + 4, clamped to [4, screenHeight -
        // cardHeight - 4]. The inner maxOf keeps the range valid when the card is taller than the
        // screen. Example: height 240, card 84, minimap bottom 120: centre 78, so y = 124, which
        // is within the cap of 152.
        val defaultCenterY = (screenHeight - cardHeight) / 2
        
        // Position cible : en dessous de la minimap (+4), ou au centre si pas de minimap visible
        val y = maxOf(defaultCenterY, minimapBottom + 4)
            .coerceIn(4, maxOf(4, screenHeight - cardHeight - 4))
            
        return Pair(x, y)
    }

    fun render(guiGraphics: GuiGraphics, deltaTracker: DeltaTracker) {
        val mc = Minecraft.getInstance()
        // Nothing is drawn while hidden, in battle, with the GUI hidden, with any screen open, or
        // with the debug overlay up.
        if (!isVisible || isInBattle() || mc.options.hideGui || mc.screen != null) return
        if (mc.gui.debugOverlay.showDebugScreen()) return
        if (!CobblemonScoreboardService.isAvailable()) return

        // Sizes are in GUI-scaled units, the same space as the minimap bottom that
        // getMinimapBottom returns.
        val screenWidth = mc.window.guiScaledWidth
        val screenHeight = mc.window.guiScaledHeight

        if (currentMode == HudMode.ALL_OBJECTIVES) {
            renderAllObjectivesView(guiGraphics, mc, screenWidth, screenHeight)
        } else {
            // The else branch only makes the when exhaustive, because ALL_OBJECTIVES is handled
            // above.
            val cat = when (currentMode) {
                HudMode.POKEDEX -> CobblemonLeaderboardCategory.POKEDEX
                HudMode.CAPTURES -> CobblemonLeaderboardCategory.CAPTURES
                HudMode.SHINIES -> CobblemonLeaderboardCategory.SHINIES
                HudMode.CAP_LEVEL -> CobblemonLeaderboardCategory.CAP_LEVEL
                else -> CobblemonLeaderboardCategory.POKEDEX
            }
            renderCategoryDetailView(guiGraphics, mc, screenWidth, screenHeight, cat)
        }
    }

    /**
     * Builds the summary card: two personal stat lines, a centred section title, then one leader
     * row per category.
     */
    private fun renderAllObjectivesView(guiGraphics: GuiGraphics, mc: Minecraft, screenWidth: Int, screenHeight: Int) {
        val font = mc.font
        val cardWidth = 158
        val headerHeight = 15

        val stats = CobblemonScoreboardService.getLocalPersonalStats()
        
        // On récupère les top 1 pour chaque catégorie
        val topDex = CobblemonScoreboardService.getTopEntries(CobblemonLeaderboardCategory.POKEDEX, 1).firstOrNull()
        val topCapt = CobblemonScoreboardService.getTopEntries(CobblemonLeaderboardCategory.CAPTURES, 1).firstOrNull()
        val topShiny = CobblemonScoreboardService.getTopEntries(CobblemonLeaderboardCategory.SHINIES, 1).firstOrNull()
        val topCap = CobblemonScoreboardService.getTopEntries(CobblemonLeaderboardCategory.CAP_LEVEL, 1).firstOrNull()

        // Cap n'apparaît que s'il y a un leader intéressant (niveau > 5)
        val hasValidCapLeader = topCap != null && topCap.score > 5

        // Calcul de la hauteur dynamique
        val leaderCount = if (hasValidCapLeader) 4 else 3
        // Height example: with a cap leader, 15 + 20 + 11 + 4 * 11 + 3 = 93; without one, 82.
        // leaderCount must match the number of leader rows drawn below.
        val personalLinesHeight = 20 // 2 lignes perso
        val sectionTitleHeight = 11
        val leaderRowHeight = 11
        val cardHeight = headerHeight + personalLinesHeight + sectionTitleHeight + 
                         (leaderCount * leaderRowHeight) + 3

        val (cardX, cardY) = computeHudPosition(screenWidth, screenHeight, cardWidth, cardHeight)

        drawCardBackground(guiGraphics, cardX, cardY, cardWidth, cardHeight, headerHeight)

        // Titre : ✦ COBBLEMON SB ✦
        val titleText = "§6✦ §eCOBBLEMON SB §6✦"
        // The title width is measured so that (cardWidth - titleWidth) / 2 centres it within the
        // card.
        val titleWidth = font.width(Component.literal(titleText))
        guiGraphics.drawString(font, Component.literal(titleText), cardX + (cardWidth - titleWidth) / 2, cardY + 3, 0xFFFFFF, true)

        // Ligne 1 : Dex & Captures perso
        var rowY = cardY + headerHeight + 2
        val line1 = "§a📖 Dex: §f${stats.pokedex} §8| §c🔴 Capt: §f${stats.caught}"
        guiGraphics.drawString(font, Component.literal(line1), cardX + 5, rowY, 0xFFFFFF, false)

        // Ligne 2 : Shiny & Cap perso
        rowY += 9
        // Uses the same threshold of 5 as hasValidCapLeader; lower levels show a dash.
        val capStr = if (stats.capLevel > 5) "§d${stats.capLevel}" else "§7—"
        val line2 = "§6✨ Shiny: §f${stats.shinies} §8| §d👑 Cap: $capStr"
        guiGraphics.drawString(font, Component.literal(line2), cardX + 5, rowY, 0xFFFFFF, false)

        // Séparateur : — Top Serveur —
        val sectionTitleY = rowY + 10
        // The personal lines sit 9 pixels apart, and this title is 10 pixels below the second one.
        val sectionTitle = "§8— §eTop Serveur §8—"
        val sectionTitleW = font.width(Component.literal(sectionTitle))
        guiGraphics.drawString(font, Component.literal(sectionTitle), cardX + (cardWidth - sectionTitleW) / 2, sectionTitleY, 0xFFFFFF, false)

        // Lignes de leaders directement en dessous sans trou
        var leaderY = sectionTitleY + 10
        
        // Leader Dex
        renderAllObjectiveLeaderLine(guiGraphics, font, "§aDex: ", topDex, cardX, leaderY, cardWidth, "§a")
        leaderY += leaderRowHeight

        // Leader Capt
        renderAllObjectiveLeaderLine(guiGraphics, font, "§cCapt: ", topCapt, cardX, leaderY, cardWidth, "§c")
        leaderY += leaderRowHeight

        // Leader Shiny
        renderAllObjectiveLeaderLine(guiGraphics, font, "§6Shiny: ", topShiny, cardX, leaderY, cardWidth, "§6")
        leaderY += leaderRowHeight

        // Leader Cap (seulement si valide)
        if (hasValidCapLeader) {
            renderAllObjectiveLeaderLine(guiGraphics, font, "§dCap: ", topCap, cardX, leaderY, cardWidth, "§d")
        }
    }

    /**
     * Draws the label at the left. A leader with a positive score gets a face at +34, a shortened
     * name and a right-aligned score; a null or zero-score leader gets a dash right after the
     * label.
     */
    private fun renderAllObjectiveLeaderLine(guiGraphics: GuiGraphics, font: Font, label: String, leader: LeaderboardPlayerEntry?, cardX: Int, y: Int, width: Int, colorPrefix: String) {
        val labelW = font.width(Component.literal(label))
        guiGraphics.drawString(font, Component.literal(label), cardX + 4, y + 1, 0xFFFFFF, false)

        if (leader != null && leader.score > 0) {
            // Fond local si c'est le joueur actuel
            if (leader.isLocalPlayer) {
                // A faint tint in the same yellow as the local player's name colour.
                guiGraphics.fill(cardX + 2, y, cardX + width - 2, y + 10, 0x1AFFE066)
            }

            val faceX = cardX + 34 
            // An entry without a skin falls back to one resolved from its username.
            val skin: PlayerSkin = leader.skin ?: CobblemonScoreboardService.resolvePlayerSkin(leader.username)
            // Failures are discarded, so a texture problem drops only the face and leaves the text
            // in place.
            runCatching {
                PlayerFaceRenderer.draw(guiGraphics, skin.texture(), faceX, y + 1, 8)
            }.onFailure {}

            val nameX = faceX + 10
            val scoreStr = "§7(${colorPrefix}${leader.score}§7)"
            val scoreW = font.width(Component.literal(scoreStr))
            
            // On calcule l'espace dispo pour le nom sans overlap
            val maxNameW = (cardX + width) - scoreW - 4 - nameX
            var name = leader.username
            if (font.width(name) > maxNameW) {
                // Cuts to 3 pixels under the limit before appending the ellipsis.
                name = font.plainSubstrByWidth(name, maxNameW - 3) + "…"
            }
            
            val nameColor = if (leader.isLocalPlayer) 0xFFE066 else 0xCCCCCC
            guiGraphics.drawString(font, Component.literal(name), nameX, y + 1, nameColor, false)
            guiGraphics.drawString(font, Component.literal(scoreStr), cardX + width - scoreW - 3, y + 1, 0xFFFFFF, false)
        } else {
            guiGraphics.drawString(font, Component.literal("§7—"), cardX + 4 + labelW + 2, y + 1, 0x888888, false)
        }
    }

    /**
     * Builds the top-five card for one category and adds a separate row for the local player when
     * they fall outside it.
     */
    private fun renderCategoryDetailView(guiGraphics: GuiGraphics, mc: Minecraft, screenWidth: Int, screenHeight: Int, category: CobblemonLeaderboardCategory) {
        val font = mc.font
        val topEntries = CobblemonScoreboardService.getTopEntries(category, 5)
        val localEntry = CobblemonScoreboardService.getLocalPlayerEntry(category)
        // On affiche la ligne sticky en bas seulement si le joueur n'est pas déjà dans le top 5
        val showLocalSeparately = localEntry != null && topEntries.isNotEmpty() && topEntries.none { it.isLocalPlayer }

        val cardWidth = 158
        val headerHeight = 15
        val rowHeight = 11
        // An empty top list still reserves one row for the "no ranked player" message.
        val entryCount = if (topEntries.isEmpty()) 1 else topEntries.size
        
        val separatorHeight = if (showLocalSeparately) 4 else 0
        val localRowHeight = if (showLocalSeparately) rowHeight else 0
        // Example: five entries plus the local row give 15 + 55 + 4 + 11 + 4 = 89.
        val cardHeight = headerHeight + (entryCount * rowHeight) + separatorHeight + localRowHeight + 4

        val (cardX, cardY) = computeHudPosition(screenWidth, screenHeight, cardWidth, cardHeight)

        drawCardBackground(guiGraphics, cardX, cardY, cardWidth, cardHeight, headerHeight)

        // Titre
        val titleText = "${category.iconEmoji} §l${category.shortName}§r §7(Top 5)§r"
        guiGraphics.drawString(font, Component.literal(titleText), cardX + 5, cardY + 3, 0xFFFFFF, true)

        var rowY = cardY + headerHeight + 2

        if (topEntries.isEmpty()) {
            guiGraphics.drawString(font, Component.literal("§7Aucun joueur classé"), cardX + 6, rowY + 1, 0x888888, false)
        } else {
            for (entry in topEntries) {
                renderPlayerDetailRow(guiGraphics, font, entry, cardX, rowY, cardWidth, category)
                rowY += rowHeight
            }
        }

        // Ligne sticky (si le joueur n'est pas dans le top affiché)
        if (showLocalSeparately) {
            // The one-pixel separator sits 1 pixel below the last row, and the local row starts 2
            // pixels below the separator.
            val sepY = rowY + 1
            guiGraphics.fill(cardX + 5, sepY, cardX + cardWidth - 5, sepY + 1, 0x22FFFFFF)
            
            val localY = sepY + 2
            // The !! holds because showLocalSeparately already required localEntry to be non-null.
            renderPlayerDetailRow(guiGraphics, font, localEntry!!, cardX, localY, cardWidth, category, isStickyLocal = true)
        }
    }

    /**
     * Layout: rank at +4, face at +22, name at +32, and the score right-aligned 3 pixels from the
     * edge. The local player's row is tinted and its name is yellow.
     */
    private fun renderPlayerDetailRow(guiGraphics: GuiGraphics, font: Font, entry: LeaderboardPlayerEntry, cardX: Int, y: Int, width: Int, category: CobblemonLeaderboardCategory, isStickyLocal: Boolean = false) {
        val isLocal = entry.isLocalPlayer

        if (isLocal) {
            guiGraphics.fill(cardX + 2, y, cardX + width - 2, y + 10, 0x1AFFE066)
        }

        // Ranks 1 to 3 each get a distinct colour; every other rank is grey.
        val rankStr = when (entry.rank) {
            1 -> "§6#1"
            2 -> "§7#2"
            3 -> "§c#3"
            else -> "§8#${entry.rank}"
        }
        guiGraphics.drawString(font, Component.literal(rankStr), cardX + 4, y + 1, 0xFFFFFF, false)

        val faceX = cardX + 22
        val skin: PlayerSkin = entry.skin ?: CobblemonScoreboardService.resolvePlayerSkin(entry.username)
        runCatching {
            PlayerFaceRenderer.draw(guiGraphics, skin.texture(), faceX, y + 1, 8)
        }.onFailure {}

        val nameX = faceX + 10
        val nameColor = if (isLocal) 0xFFE066 else 0xCCCCCC
        
        // The when has no else branch, so a new category needs a branch here. POKEDEX and CAPTURES
        // show caught and seen counts, while the other categories show score.
        val scoreStr = when (category) {
            CobblemonLeaderboardCategory.POKEDEX -> "§a${entry.caughtCount}§7C §8| §6${entry.seenCount}§7V"
            CobblemonLeaderboardCategory.CAPTURES -> "§c${entry.caughtCount}§7C §8| §6${entry.seenCount}§7V"
            CobblemonLeaderboardCategory.SHINIES -> "§6${entry.score}§7✨"
            CobblemonLeaderboardCategory.CAP_LEVEL -> "§d${entry.score}§7Nv"
        }
        
        val scoreWidth = font.width(Component.literal(scoreStr))
        // Same width budget as the summary row: the name stays at least 4 pixels clear of the
        // score.
        val maxNameWidth = (cardX + width) - scoreWidth - 4 - nameX
        
        var displayName = entry.username
        if (font.width(displayName) > maxNameWidth) {
            displayName = font.plainSubstrByWidth(displayName, maxNameWidth - 3) + "…"
        }
        
        val prefix = if (isStickyLocal) "§7👉 §r" else ""
        guiGraphics.drawString(font, Component.literal(prefix + displayName), nameX, y + 1, nameColor, false)
        guiGraphics.drawString(font, Component.literal(scoreStr), cardX + width - scoreWidth - 3, y + 1, 0xFFFFFF, false)
    }

    /**
     * Later fills paint over earlier ones: body first, then the header band, the four one-pixel
     * borders, and finally the line under the header. All colours are ARGB with partial alpha.
     */
    private fun drawCardBackground(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, headerHeight: Int) {
        val bgColor = 0x66080C14
        val borderColor = 0x38344566
        val headerBg = 0x770E1522

        guiGraphics.fill(x, y, x + width, y + height, bgColor)
        guiGraphics.fill(x, y, x + width, y + headerHeight, headerBg)

        guiGraphics.fill(x, y, x + width, y + 1, borderColor)
        guiGraphics.fill(x, y + height - 1, x + width, y + height, borderColor)
        guiGraphics.fill(x, y, x + 1, y + height, borderColor)
        guiGraphics.fill(x + width - 1, y, x + width, y + height, borderColor)

        guiGraphics.fill(x, y + headerHeight, x + width, y + headerHeight + 1, borderColor)
    }
}
