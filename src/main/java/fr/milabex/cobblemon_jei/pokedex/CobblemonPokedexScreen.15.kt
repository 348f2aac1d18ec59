package fr.milabex.cobblemon_jei.pokedex

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen : Screen(Component.empty()) {

    // ── Data State ─────────────────────────────────────────────────────────────
    private lateinit var filteredTracked:    List<TrackedPokemon>

    // Filters
    private lateinit var filterState: PokedexFilterState
    private var isFilterModalOpen: Boolean = false
    private lateinit var activeFilterCategory: FilterCategory

    private var activeModalTooltip: List<Component>? = null

    private fun renderFilterModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isFilterModalOpen) return
        // Cleared every frame so a tooltip appears only while a pane row is hovered in this frame;
        // the pane renderers set it and it is drawn at the end of this method.
        activeModalTooltip = null

        // Submits whatever is already batched so the screen content is drawn before the modal
        // layer, not mixed into the modal's batch.
        guiGraphics.flush()

        val pose = guiGraphics.pose()
        pose.pushPose()
        // Raises the whole modal to z 400 so its fills and text sit above the screen drawn beneath
        // it.
        pose.translate(0f, 0f, 400f) // above everything

        // Darken background
        guiGraphics.fill(0, 0, width, height, 0xD0080A10.toInt())

        val b = getFilterModalBounds()
        // b holds x, y, width and height in that order.
        val mx = b[0]; val my = b[1]; val mw = b[2]; val mh = b[3]

        // Main background and border
        guiGraphics.fill(mx, my, mx + mw, my + mh, 0xFF141722.toInt())
        guiGraphics.fill(mx - 1, my - 1, mx + mw + 1, my, 0xFF353C4D.toInt()) // top
        guiGraphics.fill(mx - 1, my + mh, mx + mw + 1, my + mh + 1, 0xFF353C4D.toInt()) // bottom
        guiGraphics.fill(mx - 1, my, mx, my + mh, 0xFF353C4D.toInt()) // left
        guiGraphics.fill(mx + mw, my, mx + mw + 1, my + mh, 0xFF353C4D.toInt()) // right

        // Header (height 22)
        guiGraphics.fill(mx, my, mx + mw, my + 22, 0xFF1A1F2C.toInt())
        guiGraphics.fill(mx, my + 21, mx + mw, my + 22, 0xFF2A3144.toInt())
        val modalTitle = "§6§lFILTRES DU POKÉDEX§r"
        guiGraphics.drawString(font, modalTitle, mx + 8, my + 7, 0xFFFFFFFF.toInt(), false)

        // Active filter count badge
        val count = filterState.activeCount()
        if (filterState.isActive()) {
            val badge = "§a($count actif${if (count > 1) "s" else ""})§r"
            // The offset uses the width of the plain title text plus a 4 px gap.
            guiGraphics.drawString(font, badge, mx + 8 + font.width("FILTRES DU POKÉDEX ") + 4, my + 7, 0xFFFFFFFF.toInt(), false)
        }

        // Close button [✕]
        val closeBtnX = mx + mw - 18
        val closeBtnY = my + 4
        // Inclusive comparisons make the hit area 15 px square.
        val closeHovered = mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14
        val closeCol = if (closeHovered) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
        guiGraphics.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeCol, false)

        // Left categories side bar
        val sbX = mx + 5
        val sbY = my + 24
        val sbW = 96
        // Leaves 24 px at the top (22 header + 2) and 24 px at the bottom (22 footer + 2).
        val sbH = mh - 48
        // Integer division leaves a remainder; with sbH 200 and 6 categories each row is 33 high.
        val catHeight = sbH / FilterCategory.values().size
        guiGraphics.fill(sbX, sbY, sbX + sbW, sbY + sbH, 0xFF10131B.toInt())
        guiGraphics.fill(sbX + sbW - 1, sbY, sbX + sbW, sbY + sbH, 0xFF222736.toInt()) // vertical separator

        for ((idx, cat) in FilterCategory.values().withIndex()) {
            val cy = sbY + idx * catHeight
            // The last row absorbs the division remainder so the rows fill the sidebar exactly:
            // 200 - 5 * 33 = 35.
            val ch = if (idx == FilterCategory.values().size - 1) (sbY + sbH - cy) else catHeight
            val isSel = cat == activeFilterCategory
            // Bounds are inclusive, so the shared edge pixel between two rows counts as hovering
            // both.
            val isHov = mouseX >= sbX && mouseX <= sbX + sbW && mouseY >= cy && mouseY <= cy + ch

            // Indicator if category has active filters
            val isCatActive = when (cat) {
                FilterCategory.TYPE -> filterState.selectedTypes.isNotEmpty()
                FilterCategory.RARITY -> filterState.selectedRarity != SpawnRarityFilter.ALL
                FilterCategory.BIOME -> filterState.selectedBiome != CobblemonBiomeFilter.ALL
                FilterCategory.GEN -> filterState.selectedGen != GenerationFilter.ALL
                // STATUS shows as active when either the status or the evolution filter is set.
                FilterCategory.STATUS -> filterState.selectedStatus != StatusFilter.ALL || filterState.selectedEvolution != EvolutionFilter.ALL
                // Sorting counts as active whenever it differs from the default DEX_ASC.
                FilterCategory.SORT -> filterState.selectedSort != PokedexSortOrder.DEX_ASC
            }

            if (isSel) {
                guiGraphics.fill(sbX, cy, sbX + sbW, cy + ch, 0xFF222A3B.toInt())
                guiGraphics.fill(sbX, cy, sbX + 3, cy + ch, 0xFFFFA502.toInt()) // left selection marker
            } else if (isHov) {
                guiGraphics.fill(sbX, cy, sbX + sbW, cy + ch, 0xFF181D29.toInt())
            }

            val textCol = if (isSel) 0xFFFFFFFF.toInt() else if (isHov) 0xFFCCCCCC.toInt() else 0xFF888888.toInt()
            // Centers text vertically, with 8 taken as the text height.
            val textY = cy + (ch - 8) / 2
            val catStr = "${cat.icon} ${cat.label}${if (isCatActive) " §a●§r" else ""}"
            guiGraphics.drawString(font, catStr, sbX + 6, textY, textCol, false)
        }

        // Workspace pane
        val wsX = sbX + sbW + 6
        val wsY = my + 24
        // Ends 5 px inside the modal, matching the sidebar's 5 px left inset.
        val wsW = mx + mw - wsX - 5
        val wsH = sbH
        guiGraphics.fill(wsX, wsY, wsX + wsW, wsY + wsH, 0xFF0D0F17.toInt())
        guiGraphics.fill(wsX, wsY, wsX + wsW, wsY + 1, 0xFF1E2331.toInt()) // top border
        guiGraphics.fill(wsX, wsY + wsH - 1, wsX + wsW, wsY + wsH, 0xFF1E2331.toInt()) // bottom border
        guiGraphics.fill(wsX, wsY, wsX + 1, wsY + wsH, 0xFF1E2331.toInt()) // left border
        guiGraphics.fill(wsX + wsW - 1, wsY, wsX + wsW, wsY + wsH, 0xFF1E2331.toInt()) // right border

        // Draw specific workspace category controls
        when (activeFilterCategory) {
            FilterCategory.TYPE -> renderTypeFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.RARITY -> renderRarityFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.BIOME -> renderBiomeFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.GEN -> renderGenFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.STATUS -> renderStatusFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
            FilterCategory.SORT -> renderSortFilterPane(guiGraphics, mouseX, mouseY, wsX, wsY, wsW, wsH)
        }

        // Footer area
        val ftY = my + mh - 22
        guiGraphics.fill(mx, ftY, mx + mw, my + mh, 0xFF161924.toInt())
        guiGraphics.fill(mx, ftY, mx + mw, ftY + 1, 0xFF282D3C.toInt())

        // Action buttons: "Tout effacer" / "Appliquer"
        // Clear button (red)
        val clrBtnW = 84
        val clrBtnX = mx + 6
        val clrBtnY = ftY + 3
        val clrBtnH = 15
        val clrHov = mouseX >= clrBtnX && mouseX <= clrBtnX + clrBtnW && mouseY >= clrBtnY && mouseY <= clrBtnY + clrBtnH
        val clrBg = if (clrHov) 0xFF4A1A1A.toInt() else 0xFF2A1515.toInt()
        val clrBorder = if (clrHov) 0xFFFF5555.toInt() else 0xFF882222.toInt()
        guiGraphics.fill(clrBtnX, clrBtnY, clrBtnX + clrBtnW, clrBtnY + clrBtnH, clrBg)
        guiGraphics.fill(clrBtnX, clrBtnY, clrBtnX + clrBtnW, clrBtnY + 1, clrBorder)
        guiGraphics.fill(clrBtnX, clrBtnY + clrBtnH - 1, clrBtnX + clrBtnW, clrBtnY + clrBtnH, clrBorder)
        guiGraphics.fill(clrBtnX, clrBtnY, clrBtnX + 1, clrBtnY + clrBtnH, clrBorder)
        guiGraphics.fill(clrBtnX + clrBtnW - 1, clrBtnY, clrBtnX + clrBtnW, clrBtnY + clrBtnH, clrBorder)
        guiGraphics.drawCenteredString(font, "§c⟲ Tout effacer§r", clrBtnX + clrBtnW / 2, clrBtnY + 4, 0xFFFFFFFF.toInt())

        // Match count text
        val matchCountStr = "§e${filteredTracked.size}§r §7correspondance(s)§r"
        guiGraphics.drawCenteredString(font, matchCountStr, mx + mw / 2 + 10, ftY + 7, 0xFFCCCCCC.toInt())

        // Apply button (green)
        val appBtnW = 104
        val appBtnX = mx + mw - appBtnW - 6
        val appBtnY = ftY + 3
        val appBtnH = 15
        val appHov = mouseX >= appBtnX && mouseX <= appBtnX + appBtnW && mouseY >= appBtnY && mouseY <= appBtnY + appBtnH
        val appBg = if (appHov) 0xFF1E3A28.toInt() else 0xFF14261B.toInt()
        val appBorder = if (appHov) 0xFF2ECC71.toInt() else 0xFF1E824C.toInt()
        guiGraphics.fill(appBtnX, appBtnY, appBtnX + appBtnW, appBtnY + appBtnH, appBg)
        guiGraphics.fill(appBtnX, appBtnY, appBtnX + appBtnW, appBtnY + 1, appBorder)
        guiGraphics.fill(appBtnX, appBtnY + appBtnH - 1, appBtnX + appBtnW, appBtnY + appBtnH, appBorder)
        guiGraphics.fill(appBtnX, appBtnY, appBtnX + 1, appBtnY + appBtnH, appBorder)
        guiGraphics.fill(appBtnX + appBtnW - 1, appBtnY, appBtnX + appBtnW, appBtnY + appBtnH, appBorder)
        guiGraphics.drawCenteredString(font, "§a✓ Appliquer§r", appBtnX + appBtnW / 2, appBtnY + 4, 0xFFFFFFFF.toInt())

        // Render tooltip if hovered
        val tt = activeModalTooltip
        // Drawn last so the tooltip lies over the footer and every other modal part.
        if (tt != null) {
            guiGraphics.renderComponentTooltip(font, tt, mouseX, mouseY)
        }

        // Flushes the modal's batched fills and text while the raised pose is still pushed, then
        // restores the pose for later drawing.
        guiGraphics.flush()
        pose.popPose()
    }

    private fun renderTypeFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        val selAmount = filterState.selectedTypes.size
        val infoStr = if (selAmount == 0) "§7Types élémentaires : §fTous acceptés§r" else "§7Types sélectionnés : §a$selAmount type(s) (OU)§r"
        guiGraphics.drawString(font, infoStr, x + 6, y + 6, 0xFFFFFFFF.toInt(), false)

        // Red reset small button
        if (selAmount > 0) {
            val rBtnW = 52
            val rBtnX = x + w - rBtnW - 6
            val rBtnY = y + 4
            val rBtnH = 12
            val rHov = mouseX >= rBtnX && mouseX <= rBtnX + rBtnW && mouseY >= rBtnY && mouseY <= rBtnY + rBtnH
            val rCol = if (rHov) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
            guiGraphics.drawString(font, "§c[✕ Tous]§r", rBtnX, rBtnY + 2, rCol, false)
        }

        val allTypes = PokedexFilterManager.ALL_TYPES
        val cols = 3
        // 18 covers the 6 px margin on each side plus two 3 px column gaps; with w 300 each cell
        // is 94 wide and the last ends 6 px before the right edge.
        val cellW = (w - 18) / cols
        val cellH = 16
        val startY = y + 18

        allTypes.forEachIndexed { idx, t ->
            val col = idx % cols
            val row = idx / cols
            val bx = x + 6 + col * (cellW + 3)
            val by = startY + row * (cellH + 3)

            val isSelected = filterState.selectedTypes.contains(t.id)
            val isHover = mouseX >= bx && mouseX <= bx + cellW && mouseY >= by && mouseY <= by + cellH

            // Keeps the type's RGB with alpha 0x55 as a translucent tint; a color of 0xFFE03030
            // gives 0x55E03030.
            val bg = if (isSelected) 0x55000000 or (t.color and 0xFFFFFF) else if (isHover) 0xFF1D2230.toInt() else 0xFF141722.toInt()
            val bd = if (isSelected) t.color else if (isHover) 0xFF3E4860.toInt() else 0xFF242A3B.toInt()

            guiGraphics.fill(bx, by, bx + cellW, by + cellH, bg)
            guiGraphics.fill(bx, by, bx + cellW, by + 1, bd)
            guiGraphics.fill(bx, by + cellH - 1, bx + cellW, by + cellH, bd)
            guiGraphics.fill(bx, by, bx + 1, by + cellH, bd)
            guiGraphics.fill(bx + cellW - 1, by, bx + cellW, by + cellH, bd)

            // Color indicator swatch
            val swatchX = bx + 4
            val swatchY = by + 5
            guiGraphics.fill(swatchX, swatchY, swatchX + 6, swatchY + 6, t.color)

            val typeName = if (isSelected) "§l${t.displayName}§r" else t.displayName
            val nameCol = if (isSelected) 0xFFFFFFFF.toInt() else 0xFFCCCCCC.toInt()
            guiGraphics.drawString(font, typeName, bx + 14, by + 4, nameCol, false)

            if (isSelected) {
                guiGraphics.drawString(font, "§a✔§r", bx + cellW - 10, by + 4, 0xFF55FF55.toInt(), false)
            }
        }
    }

    private fun renderRarityFilterPane(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        guiGraphics.drawString(font, "§7Rareté des apparitions sauvages :§r", x + 6, y + 6, 0xFFFFFFFF.toInt(), false)

        val rarityOptions = SpawnRarityFilter.values()
        // The map may lack an option, and that option then shows zero counts.
        val counts = getRarityCounts()

        var ry = y + 20
        val stepH = 20
        rarityOptions.forEachIndexed { idx, opt ->
            val isSelected = filterState.selectedRarity == opt
            val isHover = mouseX >= x + 6 && mouseX <= x + w - 6 && mouseY >= ry && mouseY <= ry + stepH

            val bg = if (isSelected) 0xFF222A5D.toInt() else if (isHover) 0xFF181D29.toInt() else 0xFF12151F.toInt()
            val bd = if (isSelected) 0xFFFFA502.toInt() else if (isHover) 0xFF353D50.toInt() else 0xFF202636.toInt()

            guiGraphics.fill(x + 6, ry, x + w - 6, ry + stepH, bg)
            guiGraphics.fill(x + 6, ry, x + w - 6, ry + 1, bd)
            guiGraphics.fill(x + 6, ry + stepH - 1, x + w - 6, ry + stepH, bd)
            guiGraphics.fill(x + 6, ry, x + 7, ry + stepH, bd)
            guiGraphics.fill(x + w - 7, ry, x + w - 6, ry + stepH, bd)

            // Radio indicator
            val radioType = if (isSelected) "§6● §r" else "§7○ §r"
            val labelText = "$radioType${opt.formatCode}§l${opt.displayName}§r"
            guiGraphics.drawString(font, labelText, x + 12, ry + 6, 0xFFFFFFFF.toInt(), false)

            // Number aggregates
            val c = counts[opt] ?: PokedexFilterManager.FilterCount(0, 0)
            // Red while any are still missing, green once none are.
            val missingStr = if (c.missing > 0) "§c" else "§a"
            val countStr = "§7${c.total} §8| $missingStr${c.missing}§r"
            val countWidth = font.width(countStr)
            // Right-aligns the counts 8 px inside the row's right edge.
            guiGraphics.drawString(font, countStr, x + w - 6 - countWidth - 8, ry + 6, 0xFFFFFFFF.toInt(), false)

            // Custom hover info
            if (isHover) {
                // When rows overlap on hover, the later row's tooltip wins because each one
                // overwrites the last.
                activeModalTooltip = listOf(
                    Component.literal("${opt.formatCode}§l${opt.displayName}"),
                    Component.literal("§7Total : §f${c.total} §7Pokémon"),
                    Component.literal(if (c.missing > 0) "§cManquants : §f${c.missing} §7à capturer" else "§a✔ Tous capturés (0 manquant)")
                )
            }
            // Rows are 20 high with a 2 px gap, so inclusive hover ranges never overlap.
            ry += stepH + 2
        }
    }

}
