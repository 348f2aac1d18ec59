package fr.milabex.cobblemon_jei.pokedex

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Filter panes of the Pokédex screen. Every pane recomputes its layout from the x, y, w, h it is
 * given on each render call, so nothing here caches positions.
 */
class CobblemonPokedexScreen : Screen(Component.empty()) {

    private val filterState = PokedexFilterState()

    // Scroll des biomes
    private var biomeScrollOffset: Double = 0.0
    private var biomeMaxScroll: Double = 0.0
    /**
     * Only read here to colour the thumb while it is being dragged.
     */
    private var isDraggingBiomeScrollbar: Boolean = false
    /**
     * Render checks isInitialized, so the pane can be drawn before the box exists and then acts as
     * an empty query.
     */
    private lateinit var biomeSearchBox: EditBox

    // Tooltip modal global (multi-lignes)
    private var activeModalTooltip: List<Component>? = null

    /**
     * Sets activeModalTooltip when a row is hovered but never clears it. The last hovered row
     * drawn wins.
     */
    private fun renderBiomeFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        // Label de description du biome sélectionné
        val selectedName = filterState.selectedBiome.getDisplayName()
        // The § codes set the colours, and -1 is opaque white as ARGB. The final false turns off
        // the text shadow.
        guiGraphics.drawString(font, "§7Biome actif : §e$selectedName§r", x + 6, y + 6, -1, false)
        
        // Bouton d'effacement / Clear de la sélection biome
        if (filterState.selectedBiome != CobblemonBiomeFilter.ALL) {
            val clearBtnX = x + w - 64
            val clearBtnY = y + 4
            // The reset label is hit-tested as a 58 x 12 box from its top-left corner.
            val isClearHov = mouseX >= clearBtnX && mouseX <= clearBtnX + 58 && mouseY >= clearBtnY && mouseY <= clearBtnY + 12
            // Hex literals with the alpha set exceed Int, so Kotlin reads them as Long and toInt()
            // is required.
            val clearCol = if (isClearHov) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
            guiGraphics.drawString(font, "§c[✕ Réinit]§r", clearBtnX, clearBtnY + 2, clearCol, false)
        }
        
        // Champ de recherche sur la sidebar
        if (::biomeSearchBox.isInitialized) {
            // Repositioned every frame because the pane origin can change between calls.
            biomeSearchBox.setPosition(x + 6, y + 20)
            biomeSearchBox.width = w - 12
            biomeSearchBox.render(guiGraphics, mouseX, mouseY, 0f)

            // Afficher bouton ✕ (Clear) si texte saisi
            if (biomeSearchBox.value.isNotEmpty()) {
                val clearSearchX = x + w - 18
                val clearSearchY = y + 24
                // The hit box is 2 px larger than the glyph on each side, so the small ✕ is easier
                // to click.
                val isClearHov = mouseX >= clearSearchX - 2 && mouseX <= clearSearchX + 8 && mouseY >= clearSearchY - 2 && mouseY <= clearSearchY + 10
                val col = if (isClearHov) 0xFFFF5555.toInt() else 0xFF888888.toInt()
                guiGraphics.drawString(font, "✕", clearSearchX, clearSearchY, col, false)
            }
        }

        // Matching runs on normalizeText output. The id is only lowercased before being compared
        // with the normalized query.
        val normQuery = if (::biomeSearchBox.isInitialized) normalizeText(biomeSearchBox.value) else ""
        val biomes = if (normQuery.isEmpty()) {
            CobblemonBiomeFilter.values().toList()
        } else {
            CobblemonBiomeFilter.values().filter {
                normalizeText(it.getDisplayName()).contains(normQuery) ||
                it.id.lowercase().contains(normQuery) ||
                it.tagKeywords.any { kw -> normalizeText(kw).contains(normQuery) }
            }
        }

        // Lister les biomes avec Scrollbar
        val listY = y + 40
        val listH = h - 44
        val rowH = 15
        
        if (biomes.isEmpty()) {
            val emptyMsg = "§7Aucun biome correspondant à \"${biomeSearchBox.value}\"§r"
            guiGraphics.drawCenteredString(font, emptyMsg, x + w / 2, listY + 20, 0xFF888888.toInt())
            // Both values are reset so a stale offset does not carry over when matches reappear.
            biomeMaxScroll = 0.0
            biomeScrollOffset = 0.0
            return
        }

        // Each row takes rowH + 2 = 17 px. For example, 10 biomes give 170 px, and with listH 150
        // the max scroll is 20.
        val totalH = biomes.size * (rowH + 2)
        biomeMaxScroll = maxOf(0.0, (totalH - listH).toDouble())
        // Clamped every frame, so shrinking the list by filtering pulls the offset back into
        // range.
        biomeScrollOffset = biomeScrollOffset.coerceIn(0.0, biomeMaxScroll)

        // Ajustement de la grille pour la barre de défilement
        val usableW = if (biomeMaxScroll > 0) w - 18 else w - 12

        val biomeCounts = getBiomeCounts()

        // Rows scrolled partly out are clipped to the list area. This must stay paired with
        // disableScissor below.
        guiGraphics.enableScissor(x + 6, listY, x + w - 6, listY + listH)

        for ((idx, opt) in biomes.withIndex()) {
            val by = listY + (idx * (rowH + 2)) - biomeScrollOffset.toInt()
            // Only rows wholly outside the list are skipped. Partial rows are drawn and clipped.
            if (by + rowH < listY || by > listY + listH) continue
            
            val isSel = filterState.selectedBiome == opt
            val isHov = mouseX >= x + 6 && mouseX <= x + 6 + usableW && mouseY >= by && mouseY <= by + rowH

            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF191E2A.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()

            // Dessin de la ligne du biome
            guiGraphics.fill(x + 6, by, x + 6 + usableW, by + rowH, bg)
            // Top, bottom, left and right 1 px border strips.
            guiGraphics.fill(x + 6, by, x + 6 + usableW, by + 1, border)
            guiGraphics.fill(x + 6, by + rowH - 1, x + 6 + usableW, by + rowH, border)
            guiGraphics.fill(x + 6, by, x + 7, by + rowH, border)
            guiGraphics.fill(x + 5 + usableW, by, x + 6 + usableW, by + rowH, border)

            val radio = if (isSel) "§6● " else "§7○ "
            val text = "$radio${opt.icon} ${if (isSel) "§e§l${opt.getDisplayName()}§r" else opt.getDisplayName()}"
            
            guiGraphics.drawString(font, text, x + 10, by + 4, -1, false)

            // Affichage des statistiques de complétude
            val counts = biomeCounts[opt] ?: PokedexFilterManager.FilterCount(0, 0)
            val missingColor = if (counts.missing > 0) "§c" else "§a"
            val countStr = "§7${counts.total} §8| ${missingColor}${counts.missing}§r"
            val countW = font.width(countStr)
            // Right-aligns the counts 6 px inside the row. usableW is 6 px narrower when the
            // scrollbar is shown.
            val countX = x + 6 + usableW - countW - 6
            guiGraphics.drawString(font, countStr, countX, by + 4, -1, false)

            if (isHov) {
                activeModalTooltip = listOf(
                    Component.literal("§e${opt.getDisplayName()}"),
                    Component.literal("§7Total : §f${counts.total} §7Pokémon"),
                    Component.literal(if (counts.missing > 0) "§cManquants : §f${counts.missing} §7à capturer" else "§a✔ Tous capturés (0 manquant)")
                )
            }
        }
        guiGraphics.disableScissor()

        // Scrollbar custom
        if (biomeMaxScroll > 0) {
            val sbX = x + w - 10
            val sbW = 4
            guiGraphics.fill(sbX, listY, sbX + sbW, listY + listH, 0xFF141720.toInt())
            // Thumb height is proportional to the visible share, with a minimum of 16. For
            // example, listH 150 and totalH 300 give 75. Integer division truncates.
            val thumbH = maxOf(16, (listH * listH / totalH))
            // Maps the offset fraction onto the track travel. biomeMaxScroll > 0 here, so there is
            // no division by zero.
            val thumbY = listY + (biomeScrollOffset / biomeMaxScroll * (listH - thumbH)).toInt()
            val thumbBg = if (isDraggingBiomeScrollbar) 0xFFFFA502.toInt() else 0xFF4A5568.toInt()
            guiGraphics.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, thumbBg)
        }
    }

    /**
     * Two columns separated by 4 px. For example, w = 200 gives colW 91, and the second column
     * starts at x + 101.
     */
    private fun renderGenFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§7Génération et région d'origine du Pokémon :§r", x + 6, y + 6, -1, false)

        val gens = GenerationFilter.values()
        val genCounts = getGenCounts()

        // Dessiner chaque région sur 2 colonnes
        val colW = (w - 18) / 2
        val rowH = 21
        val startY = y + 18

        for ((idx, gen) in gens.withIndex()) {
            // Even indices go left and odd indices go right. An odd count leaves the last row half
            // filled.
            val col = idx % 2
            val row = idx / 2
            val gx = x + 6 + col * (colW + 4)
            val gy = startY + row * (rowH + 2)

            val isSel = filterState.selectedGen == gen
            val isHov = mouseX >= gx && mouseX <= gx + colW && mouseY >= gy && mouseY <= gy + rowH

            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()

            guiGraphics.fill(gx, gy, gx + colW, gy + rowH, bg)
            guiGraphics.fill(gx, gy, gx + colW, gy + 1, border)
            guiGraphics.fill(gx, gy + rowH - 1, gx + colW, gy + rowH, border)
            guiGraphics.fill(gx, gy, gx + 1, gy + rowH, border)
            guiGraphics.fill(gx + colW - 1, gy, gx + colW, gy + rowH, border)

            val radio = if (isSel) "§6● " else "§7○ "
            val title = "$radio${if (isSel) "§e§l${gen.getDisplayName()}§r" else gen.getDisplayName()}"
            guiGraphics.drawString(font, title, gx + 6, gy + 6, -1, false)

            // Stats dynamiques
            val counts = genCounts[gen] ?: PokedexFilterManager.FilterCount(0, 0)
            val missingColor = if (counts.missing > 0) "§c" else "§a"
            val countStr = "§7${counts.total} §8| ${missingColor}${counts.missing}§r"
            val countW = font.width(countStr)
            val countX = gx + colW - countW - 5
            guiGraphics.drawString(font, countStr, countX, gy + 6, -1, false)

            // Modal tooltip de stats / manquants
            if (isHov) {
                activeModalTooltip = listOf(
                    Component.literal("§e${gen.getDisplayName()}"),
                    Component.literal("§7Total : §f${counts.total} §7Pokémon"),
                    Component.literal(if (counts.missing > 0) "§cManquants : §f${counts.missing} §7à capturer" else "§a✔ Tous capturés (0 manquant)")
                )
            }
        }
    }

    /**
     * Status row first, then the evolution list at y + 46, below the status row that ends at y +
     * 38.
     */
    private fun renderStatusFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§e§l1. Statut dans le Pokédex :§r", x + 6, y + 6, -1, false)
        
        val statuses = StatusFilter.values()
        // One column per status with 3 px gaps. For example, w = 200 gives sColW 45, and the
        // fourth cell ends at x + 195. A fifth status would run past the pane.
        val sColW = (w - 20) / 4
        val sRowH = 20
        val sY = y + 18
        
        for ((idx, st) in statuses.withIndex()) {
            val sx = x + 6 + idx * (sColW + 3)
            val isSel = filterState.selectedStatus == st
            val isHov = mouseX >= sx && mouseX <= sx + sColW && mouseY >= sY && mouseY <= sY + sRowH
            
            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()
            
            guiGraphics.fill(sx, sY, sx + sColW, sY + sRowH, bg)
            guiGraphics.fill(sx, sY, sx + sColW, sY + 1, border)
            guiGraphics.fill(sx, sY + sRowH - 1, sx + sColW, sY + sRowH, border)
            guiGraphics.fill(sx, sY, sx + 1, sY + sRowH, border)
            guiGraphics.fill(sx + sColW - 1, sY, sx + sColW, sY + sRowH, border)
            
            // This `when` is exhaustive over StatusFilter, so adding an entry forces a label here.
            val label = when (st) {
                StatusFilter.ALL -> "Tous"
                StatusFilter.CAUGHT -> "§a✔ Capturés§r"
                StatusFilter.ENCOUNTERED -> "§6👁 Vus§r"
                StatusFilter.MISSING -> "§c❓ Manquants§r"
            }
            guiGraphics.drawCenteredString(font, label, sx + sColW / 2, sY + 6, -1)
        }
        
        // Section EVO en dessous
        val evoSectionY = y + 46
        guiGraphics.drawString(font, "§e§l2. Stade et potentiel évolutif :§r", x + 6, evoSectionY, -1, false)
        
        val evos = EvolutionFilter.values()
        val eRowH = 18
        val eStartY = evoSectionY + 12
        
        for ((idx, evo) in evos.withIndex()) {
            val ey = eStartY + idx * (eRowH + 2)
            val isSel = filterState.selectedEvolution == evo
            val isHov = mouseX >= x + 6 && mouseX <= x + w - 6 && mouseY >= ey && mouseY <= ey + eRowH
            
            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()
            
            guiGraphics.fill(x + 6, ey, x + w - 6, ey + eRowH, bg)
            guiGraphics.fill(x + 6, ey, x + w - 6, ey + 1, border)
            guiGraphics.fill(x + 6, ey + eRowH - 1, x + w - 6, ey + eRowH, border)
            guiGraphics.fill(x + 6, ey, x + 7, ey + eRowH, border)
            guiGraphics.fill(x + w - 7, ey, x + w - 6, ey + eRowH, border)
            
            val radio = if (isSel) "§6● " else "§7○ "
            val title = "$radio${if (isSel) "§e§l${evo.getDisplayName()}§r" else evo.getDisplayName()}"
            guiGraphics.drawString(font, title, x + 12, ey + 5, -1, false)
        }
    }

    private fun renderSortFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§7Ordre d'affichage des Pokémon dans la grille :§r", x + 6, y + 6, -1, false)

        val orders = PokedexSortOrder.values()
        val rowH = 20
        val startY = y + 20

        for ((idx, sort) in orders.withIndex()) {
            // Rows are stacked 22 px apart, and the list has no scrolling, so every sort order
            // must fit within h.
            val sy = startY + idx * (rowH + 2)

            val isSel = filterState.selectedSort == sort
            val isHov = mouseX >= x + 6 && mouseX <= x + w - 6 && mouseY >= sy && mouseY <= sy + rowH

            val bg = if (isSel) 0xFF232B3D.toInt() else if (isHov) 0xFF181D29.toInt() else 0xFF12151E.toInt()
            val border = if (isSel) 0xFFFFA502.toInt() else if (isHov) 0xFF353D50.toInt() else 0xFF202636.toInt()

            guiGraphics.fill(x + 6, sy, x + w - 6, sy + rowH, bg)
            guiGraphics.fill(x + 6, sy, x + w - 6, sy + 1, border)
            guiGraphics.fill(x + 6, sy + rowH - 1, x + w - 6, sy + rowH, border)
            guiGraphics.fill(x + 6, sy, x + 7, sy + rowH, border)
            guiGraphics.fill(x + w - 7, sy, x + w - 6, sy + rowH, border)

            val radio = if (isSel) "§6● " else "§7○ "
            val title = "$radio${if (isSel) "§e§l${sort.getDisplayName()}§r" else sort.getDisplayName()}"
            guiGraphics.drawString(font, title, x + 12, sy + 6, -1, false)
        }
    }

}
