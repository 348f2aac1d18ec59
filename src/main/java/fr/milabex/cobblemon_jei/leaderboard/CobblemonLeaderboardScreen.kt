/*
 * Shows a full-screen player ranking for one category at a time, with entries supplied by
 * CobblemonScoreboardService. init builds one tab per available category, a close button and a
 * search box. Tab clicks and search edits go through refreshData and applySearchFilter, which keep
 * allEntries (the unfiltered ranking, used by the podium) and filteredEntries (the search subset,
 * used by the scrolling list) in step. render paints the background and widgets, then the podium,
 * the clipped list and a bottom bar with the local player's standing; if no category is available
 * it paints only a notice. scrollOffset is moved by the mouse wheel and is only bounded when the
 * list is drawn.
 */
package fr.milabex.cobblemon_jei.leaderboard

import fr.milabex.cobblemon_jei.pokedex.PokemonTrackerService
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.PlayerFaceRenderer
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * When parent is non-null, onClose returns to it instead of closing outright.
 */
class CobblemonLeaderboardScreen(private val parent: Screen? = null) : Screen(Component.literal("Classement des Joueurs")) {

    /**
     * POKEDEX is only the starting choice; init swaps it for the first available category when the
     * service does not offer it.
     */
    private var selectedCategory: CobblemonLeaderboardCategory = CobblemonLeaderboardCategory.POKEDEX
    /**
     * Holds the category's complete ranking, so the podium keeps showing the top three even when
     * the search hides them from the list.
     */
    private var allEntries: List<LeaderboardPlayerEntry> = emptyList()
    private var filteredEntries: List<LeaderboardPlayerEntry> = emptyList()
    /**
     * Stays null until the first init; each init builds a new box, so the old one is read first to
     * carry its text across.
     */
    private var searchBox: EditBox? = null
    /**
     * Pixel offset into the list; it can briefly go out of range after a wheel event until
     * renderPlayerList clamps it.
     */
    private var scrollOffset = 0.0

    override fun init() {
        val available = CobblemonScoreboardService.getAvailableCategories()
        if (available.isNotEmpty() && !available.contains(selectedCategory)) {
            selectedCategory = available.first()
        }
        // Read before refreshData and before the box is replaced, so a rebuild of the screen keeps
        // the typed query.
        val previousQuery = searchBox?.value ?: ""
        refreshData()

        val topY = 24
        // Forcing at least one tab keeps the width division below from dividing by zero when no
        // category exists.
        val tabCount = maxOf(1, available.size)
        val maxAvailableTabSpace = width - 56
        // Tab width is clamped to 60..88; for example, width 400 with 3 tabs gives (344 - 8) / 3 =
        // 112, capped to 88.
        val tabWidth = minOf(88, maxOf(60, (maxAvailableTabSpace - (tabCount - 1) * 4) / tabCount))
        val tabHeight = 18
        var currentX = 14

        // Emptied so the list holds only this pass's buttons and index i still lines up with
        // available[i] in updateCategoryButtons.
        categoryButtons.clear()
        available.forEach { cat ->
            val btn = Button.builder(Component.literal("${cat.iconEmoji} ${cat.shortName}")) {
                // A tab click resets scrolling to the top and disables the new tab before
                // reloading entries for it.
                selectedCategory = cat
                scrollOffset = 0.0
                updateCategoryButtons()
                refreshData()
            }.bounds(currentX, topY, tabWidth, tabHeight).build()
            addRenderableWidget(btn)
            categoryButtons.add(btn)
            currentX += tabWidth + 4
        }

        updateCategoryButtons()

        // Bouton fermer
        val closeBtn = Button.builder(Component.literal("✕")) { onClose() }
            .bounds(width - 26, topY, 18, tabHeight).build()
        addRenderableWidget(closeBtn)

        // Barre de recherche
        val searchY = 46
        val searchW = minOf(180, width - 28)
        EditBox(font, 14, searchY, searchW, 16, Component.literal("")).also {
            searchBox = it
            it.setHint(Component.literal("Rechercher un joueur..."))
            it.value = previousQuery
            it.setResponder { applySearchFilter() }
            addRenderableWidget(it)
        }
    }

    /**
     * Initialised at construction, before init runs, even though it is declared below init.
     */
    private val categoryButtons = mutableListOf<Button>()

    /**
     * Disables the button of the selected category and enables the rest, matching buttons to
     * categories by index; the bounds check skips buttons if the service now reports fewer
     * categories.
     */
    private fun updateCategoryButtons() {
        val available = CobblemonScoreboardService.getAvailableCategories()
        categoryButtons.forEachIndexed { index, btn ->
            if (index < available.size) {
                btn.active = available[index] != selectedCategory
            }
        }
    }

    private fun refreshData() {
        // Reloads from the service and re-filters, but leaves scrollOffset alone; the category tab
        // handler resets it separately.
        allEntries = CobblemonScoreboardService.getEntries(selectedCategory)
        applySearchFilter()
    }

    private fun applySearchFilter() {
        // A missing box or a blank query yields "", which keeps every entry; otherwise matching is
        // a case-insensitive substring test, so "ab" matches "Abby".
        val query = searchBox?.value?.trim()?.lowercase() ?: ""
        filteredEntries = if (query.isEmpty()) {
            allEntries
        } else {
            allEntries.filter { it.username.lowercase().contains(query) }
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Fond global
        guiGraphics.fill(0, 0, width, height, 0xF00E121B.toInt())

        // Entête en bandeau
        guiGraphics.fill(0, 0, width, 68, 0xFF141722.toInt())
        guiGraphics.fill(0, 67, width, 68, 0xFF2A3448.toInt())

        // Called after the background fills so widgets sit on top of them; the close button and
        // tabs are still drawn when the notice path returns early.
        super.render(guiGraphics, mouseX, mouseY, partialTick)

        val availableCategories = CobblemonScoreboardService.getAvailableCategories()
        if (availableCategories.isEmpty()) {
            renderUnavailableNotice(guiGraphics)
            return
        }

        // Titre
        guiGraphics.drawString(
            font,
            Component.literal("🏆 §lClassement des Joueurs§r §7— ${selectedCategory.displayName}§r"),
            14, 10, 0xFFFFFF, true
        )

        // --- Section Podium ---
        val podiumHeight = 84
        val podiumY = 74
        // With no entries the podium is skipped and the list moves up to podiumY.
        if (allEntries.isNotEmpty()) {
            renderPodium(guiGraphics, podiumY, podiumHeight)
        }

        // --- Section List ---
        val listY = if (allEntries.isNotEmpty()) podiumY + podiumHeight + 8 else podiumY
        val listBottomY = height - 28 // Réserver espace en bas pour la barre fixe du joueur local
        // The 40 px floor wins on short screens: height 200 gives 172 - 166 = 6, so the list is 40
        // px tall.
        val listHeight = maxOf(40, listBottomY - listY)

        renderPlayerList(guiGraphics, mouseX, mouseY, listY, listHeight)

        // --- Barre fixe du joueur local ---
        renderLocalPlayerStickyBar(guiGraphics)
    }

    private fun renderUnavailableNotice(guiGraphics: GuiGraphics) {
        val centerX = width / 2
        val centerY = height / 2 - 10

        val boxW = 280
        val boxH = 70
        guiGraphics.fill(centerX - boxW / 2, centerY - boxH / 2, centerX + boxW / 2, centerY + boxH / 2, 0xD0121624.toInt())
        guiGraphics.renderOutline(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH, 0xFF4A5568.toInt())

        val title = "§e⚠ Classement non disponible sur ce serveur§r"
        val desc = "§7Ce serveur n'a pas activé les objectifs de classement (CobblemonSB).§r"
        val hint = "§8Cette fonctionnalité est automatiquement masquée hors des serveurs compatibles.§r"

        guiGraphics.drawCenteredString(font, Component.literal(title), centerX, centerY - 20, 0xFFFFFF)
        guiGraphics.drawCenteredString(font, Component.literal(desc), centerX, centerY, 0xCCCCCC)
        guiGraphics.drawCenteredString(font, Component.literal(hint), centerX, centerY + 16, 0x888888)
    }

    private fun renderPodium(guiGraphics: GuiGraphics, y: Int, podiumHeight: Int) {
        val centerX = width / 2
        val gap = 10
        // Three columns share the width minus margins and gaps, capped at 110; width 400 gives
        // (400 - 40 - 20) / 3 = 113, so 110.
        val colWidth = minOf(110, (width - 40 - gap * 2) / 3)

        val top1 = allEntries.getOrNull(0)
        val top2 = allEntries.getOrNull(1)
        val top3 = allEntries.getOrNull(2)

        // First place is centred, second sits one column and gap to its left, third one to its
        // right.
        val top1X = centerX - colWidth / 2
        val top2X = top1X - gap - colWidth
        val top3X = top1X + colWidth + gap

        // Colonne 2 (Argent, à gauche)
        if (top2 != null) {
            // Ranks 2 and 3 start 8 and 14 px lower with heights reduced by the same amount, so
            // all pillar bottoms line up at y + podiumHeight.
            renderPodiumPillar(guiGraphics, top2X, y + 8, colWidth, podiumHeight - 8, top2, 2, 0xFFC0C0C0.toInt(), "🥈")
        }

        // Colonne 1 (Or, au centre)
        if (top1 != null) {
            renderPodiumPillar(guiGraphics, top1X, y, colWidth, podiumHeight, top1, 1, 0xFFFFD700.toInt(), "🥇")
        }

        // Colonne 3 (Bronze, à droite)
        if (top3 != null) {
            renderPodiumPillar(guiGraphics, top3X, y + 14, colWidth, podiumHeight - 14, top3, 3, 0xFFCD7F32.toInt(), "🥉")
        }
    }

    private fun renderPodiumPillar(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        entry: LeaderboardPlayerEntry,
        rank: Int,
        accentColor: Int,
        medal: String
    ) {
        // Dessiner le socle
        guiGraphics.fill(x, y, x + w, y + h, 0xD0182030.toInt())
        guiGraphics.fill(x, y, x + w, y + 2, accentColor)
        guiGraphics.renderOutline(x, y, w, h, 0xFF2B374E.toInt())

        // Tête du joueur
        val headSize = if (rank == 1) 22 else 18
        val headX = x + (w - headSize) / 2
        val headY = y + 5
        // Entries without a stored skin get one resolved by username on every frame.
        val skin = entry.skin ?: CobblemonScoreboardService.resolvePlayerSkin(entry.username)
        // Any failure while drawing the head is swallowed so the name, score and details below
        // still render.
        try {
            PlayerFaceRenderer.draw(guiGraphics, skin.texture(), headX, headY, headSize)
        } catch (e: Throwable) {
            // Les erreurs de rendu de la tête sont ignorées
        }

        // Texte (Nom du joueur)
        val nameY = headY + headSize + 4
        var name = entry.username
        // The check uses w - 10 but trims to w - 16, leaving room for the appended ellipsis.
        if (font.width(name) > w - 10) {
            name = font.plainSubstrByWidth(name, w - 16) + "…"
        }
        // The local player's name is tinted yellow on the podium as in the list.
        val nameColor = if (entry.isLocalPlayer) 0xFFE066 else 0xFFFFFF
        guiGraphics.drawCenteredString(font, Component.literal("$medal $name"), x + w / 2, nameY, nameColor)

        // Texte (Score)
        val scoreStr = "§l${entry.score}§r §7${selectedCategory.unit}§r"
        guiGraphics.drawCenteredString(font, Component.literal(scoreStr), x + w / 2, nameY + 11, accentColor)

        // Texte (Détails complets)
        val detailStr = if (entry.caughtCount > 0 || entry.seenCount > 0) {
            "§a${entry.caughtCount} C. §8| §6${entry.seenCount} V."
        } else {
            "§8—"
        }
        guiGraphics.drawCenteredString(font, Component.literal(detailStr), x + w / 2, nameY + 22, 0xCCCCCC)
    }

    private fun renderPlayerList(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, y: Int, h: Int) {
        val listX = 14
        val listW = width - 28
        val rowHeight = 20

        // Fond de la liste scrollable
        guiGraphics.fill(listX, y, listX + listW, y + h, 0xC00F1420.toInt())
        guiGraphics.renderOutline(listX, y, listW, h, 0xFF242E42.toInt())

        // Entêtes fixes pour le tableau
        val headerH = 16
        guiGraphics.fill(listX, y, listX + listW, y + headerH, 0xD0172033.toInt())
        guiGraphics.drawString(font, Component.literal("§7Rang"), listX + 8, y + 4, 0xAAAAAA, false)
        guiGraphics.drawString(font, Component.literal("§7Joueur"), listX + 50, y + 4, 0xAAAAAA, false)
        // The last two column headers are placed from the right edge so they track the list width.
        guiGraphics.drawString(font, Component.literal("§7Capturés / Vus"), listX + listW - 195, y + 4, 0xAAAAAA, false)
        guiGraphics.drawString(font, Component.literal("§7Score"), listX + listW - 80, y + 4, 0xAAAAAA, false)

        val contentY = y + headerH
        val contentH = h - headerH

        // Calculer le scrolling maximum
        val totalContentHeight = filteredEntries.size * rowHeight
        // With 30 entries of 20 px and a 200 px content area, maxScroll is 600 - 200 = 400.
        val maxScroll = maxOf(0.0, (totalContentHeight - contentH).toDouble())
        scrollOffset = scrollOffset.coerceIn(0.0, maxScroll)

        // Scissor pour découper et cacher le débordement de liste
        guiGraphics.enableScissor(listX, contentY, listX + listW, contentY + contentH)

        // Only visible rows are drawn; scrollOffset 45 gives startIndex 2 at rowY contentY - 5,
        // half clipped, and the extra 2 in endIndex covers rows cut at either edge.
        val startIndex = (scrollOffset / rowHeight).toInt()
        val endIndex = minOf(filteredEntries.size, startIndex + (contentH / rowHeight) + 2)

        for (i in startIndex until endIndex) {
            val entry = filteredEntries[i]
            val rowY = (contentY + (i * rowHeight) - scrollOffset).toInt()

            val isLocal = entry.isLocalPlayer

            // Fond de ligne (joueur local ou ligne alternée)
            if (isLocal) {
                guiGraphics.fill(listX + 1, rowY, listX + listW - 1, rowY + rowHeight, 0x33FFD700)
            } else if (i % 2 == 1) {
                guiGraphics.fill(listX + 1, rowY, listX + listW - 1, rowY + rowHeight, 0x1AFFFFFF)
            }

            // Dessiner le rang
            val rankText = when (entry.rank) {
                1 -> "§6#1"
                2 -> "§7#2"
                3 -> "§c#3"
                else -> "§8#${entry.rank}"
            }
            guiGraphics.drawString(font, Component.literal(rankText), listX + 8, rowY + 6, 0xFFFFFF, false)

            // Dessiner la tête du joueur
            val headX = listX + 32
            val headY = rowY + 4
            val skin = entry.skin ?: CobblemonScoreboardService.resolvePlayerSkin(entry.username)
            try {
                PlayerFaceRenderer.draw(guiGraphics, skin.texture(), headX, headY, 12)
            } catch (e: Throwable) {}

            // Nom du joueur
            val nameColor = if (isLocal) 0xFFE066 else 0xEEEEEE
            val displayName = if (isLocal) "§l${entry.username} (Vous)§r" else entry.username
            guiGraphics.drawString(font, Component.literal(displayName), listX + 50, rowY + 6, nameColor, false)

            // Statistiques du joueur
            val detailText = if (entry.caughtCount > 0 || entry.seenCount > 0) {
                "§a${entry.caughtCount} C. §8| §6${entry.seenCount} V."
            } else {
                "§8—"
            }
            guiGraphics.drawString(font, Component.literal(detailText), listX + listW - 195, rowY + 6, 0xCCCCCC, false)

            // Score du joueur
            val scoreText = "§f§l${entry.score}§r §7${selectedCategory.unit}§r"
            val scoreW = font.width(Component.literal(scoreText))
            // The score is right-aligned by measuring its formatted width and placing it 10 px
            // from the right edge.
            guiGraphics.drawString(font, Component.literal(scoreText), listX + listW - scoreW - 10, rowY + 6, 0xFFFFFF, false)
        }

        // Must come before later drawing, otherwise the scrollbar and sticky bar would be clipped
        // to the list area.
        guiGraphics.disableScissor()

        // Barre de défilement sur le côté si trop de contenu
        if (maxScroll > 0) {
            val scrollbarW = 4
            val scrollbarX = listX + listW - scrollbarW - 1
            // Thumb height is proportional to the visible share with a 15 px floor; 200 px shown
            // of 600 gives 66.
            val thumbH = maxOf(15, (contentH * contentH) / totalContentHeight)
            // The thumb travels contentH - thumbH; at scrollOffset 200 of 400 it sits halfway
            // down.
            val thumbY = (contentY + (scrollOffset / maxScroll) * (contentH - thumbH)).toInt()
            guiGraphics.fill(scrollbarX, contentY, scrollbarX + scrollbarW, contentY + contentH, 0x33000000)
            guiGraphics.fill(scrollbarX, thumbY, scrollbarX + scrollbarW, thumbY + thumbH, 0xFF4A5A78.toInt())
        }
    }

    private fun renderLocalPlayerStickyBar(guiGraphics: GuiGraphics) {
        val barY = height - 24
        val barH = 20
        guiGraphics.fill(0, barY, width, barY + barH, 0xEE111724.toInt())
        guiGraphics.fill(0, barY, width, barY + 1, 0xFF2A374D.toInt())

        val localEntry = CobblemonScoreboardService.getLocalPlayerEntry(selectedCategory)
        // Local tracker stats serve as a fallback, and any error reading them is treated as no
        // stats.
        val localStats = try { PokemonTrackerService.getStats() } catch (e: Throwable) { null }

        // Scoreboard values win; tracker values are used only when the player has no entry, and 0
        // when neither exists.
        val caught = localEntry?.caughtCount ?: localStats?.caughtCount ?: 0
        val seen = localEntry?.seenCount ?: localStats?.encounteredCount ?: 0
        val shinies = localEntry?.shiniesCount ?: 0
        // The total is caught plus seen exactly as displayed, with no deduplication.
        val total = caught + seen

        // The rank and shiny count appear only when the scoreboard has an entry for the local
        // player.
        val text = if (localEntry != null) {
            "Votre position : §6§l#${localEntry.rank}§r | Pokédex : §a§l$caught Capturés§r §8•§r §6§l$seen Vus§r §8(§e§l$total Total§r§8) •§r §d§l$shinies Shinies§r"
        } else {
            "Votre position : §7Non classé§r | Pokédex : §a§l$caught Capturés§r §8•§r §6§l$seen Vus§r §8(§e§l$total Total§r§8)"
        }

        guiGraphics.drawString(font, Component.literal(text), 14, barY + 6, 0xFFFFFF, true)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Wheel up (positive scrollY) moves toward the top at 22 px per notch; bounds are applied
        // on the next render, and returning true consumes the event.
        scrollOffset -= scrollY * 22.0
        return true
    }

    /**
     * Without a parent this falls back to the default close behaviour.
     */
    override fun onClose() {
        if (parent != null) {
            minecraft?.setScreen(parent)
        } else {
            super.onClose()
        }
    }
}
