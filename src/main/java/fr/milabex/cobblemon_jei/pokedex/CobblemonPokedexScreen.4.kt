package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.CobblemonItems
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

class CobblemonPokedexScreen : Screen(Component.empty()) {

    enum class Tab(val labelKey: String) {
        ALL("gui.cobblemon_jei.pokedex.tab.all"),
        MISSING("gui.cobblemon_jei.pokedex.tab.missing"),
        EVOLUTIONS("gui.cobblemon_jei.pokedex.tab.evolutions")
    }

    private var currentTab = Tab.ALL
    private var filteredTracked = listOf<TrackedPokemon>()
    private var selectedTracked: TrackedPokemon? = null
    private var scrollOffset = 0.0

    // Grid card dimensions
    private val cardWidth = 62
    private val cardHeight = 72
    private val cardGap = 4

    private fun renderBottomProgressBar(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, stats: PokedexTrackerStats) {
        // Clamped to 1 so an empty species count never divides by zero. With no counts every
        // percentage is then 0.0, while the right-hand label still shows the raw totalSpecies.
        val total = Math.max(1, stats.totalSpecies)
        val caught = stats.caughtCount
        val seenOnly = stats.encounteredCount
        // encounteredCount is treated as seen-but-not-caught, so the seen total is the sum. For
        // example, 120 caught and 30 encountered gives 150 seen.
        val totalSeen = caught + seenOnly

        val caughtPct = (caught.toDouble() / total * 100.0)
        val seenOnlyPct = (seenOnly.toDouble() / total * 100.0)
        val totalSeenPct = (totalSeen.toDouble() / total * 100.0)
        val missingPct = (stats.missingCount.toDouble() / total * 100.0)

        // The footer is the bottom 23 px of the screen. Text sits 4 px below its top edge and the
        // bar 15 px below, so the bar ends 3 px above the bottom.
        val footerY = height - 23
        val barX = 14
        // The bar keeps at least 50 px even on very narrow screens, so it may run past the right
        // edge.
        val barW = Math.max(50, width - 28)
        val barH = 5
        val barY = footerY + 15
        val textY = footerY + 4

        // 1. Footer background
        guiGraphics.fill(0, footerY, width, height, 0xFF14171E.toInt())
        guiGraphics.fill(0, footerY, width, footerY + 1, 0xFF282D3C.toInt()) // Border line

        var curX = barX

        // 2. Draw icons & stats text
        val pokeStack = try { ItemStack(CobblemonItems.POKE_BALL) } catch (e: Throwable) { ItemStack.EMPTY }
        // If the Poké Ball stack cannot be built, a dot glyph takes the icon's place with a
        // narrower advance.
        if (!pokeStack.isEmpty) {
            val pose = guiGraphics.pose()
            pose.pushPose()
            pose.translate(curX.toFloat(), (textY - 2).toFloat(), 0f)
            // At a 0.68 scale the 16 px item is about 11 px wide. Advancing by 13 leaves roughly a
            // 2 px gap before the text.
            pose.scale(0.68f, 0.68f, 1.0f)
            guiGraphics.renderItem(pokeStack, 0, 0)
            pose.popPose()
            curX += 13
        } else {
            guiGraphics.drawString(font, "●", curX, textY, 0xFF2ECC71.toInt(), false)
            curX += 9
        }

        // Caught text (left, green)
        val caughtStr = "§a§l$caught§r §7(${"%.1f".format(caughtPct)}%)§r"
        guiGraphics.drawString(font, caughtStr, curX, textY, 0xFFFFFFFF.toInt(), false)
        curX += font.width(caughtStr) + 16

        // Eye icon
        val eyeIcon = "§6👁§r"
        guiGraphics.drawString(font, eyeIcon, curX, textY, 0xFFFFFFFF.toInt(), false)
        curX += font.width(eyeIcon) + 4

        val encStr = "§6§l$seenOnly§r §8(§7Total: §e§l$totalSeen§r §7- ${"%.1f".format(totalSeenPct)}%§8)§r"
        guiGraphics.drawString(font, encStr, curX, textY, 0xFFFFFFFF.toInt(), false)

        // Total (right side)
        val totalStr = "§8/§r §f§l${stats.totalSpecies}§r §7(100%)§r"
        val totalX = width - 14 - font.width(totalStr)
        guiGraphics.drawString(font, totalStr, totalX, textY, 0xFFFFFFFF.toInt(), false)

        // Missing to the left of total
        val missingCount = stats.missingCount
        val missingStr = "§c✕ §l$missingCount§r §7(${"%.1f".format(missingPct)}%)§r"
        val missingX = totalX - font.width(missingStr) - 14
        
        // curX still points at the start of encStr here. The missing label is drawn only if it
        // fits past encStr with a 16 px gap, so it is dropped on narrow screens.
        if (missingX > curX + font.width(encStr) + 16) {
            guiGraphics.drawString(font, missingStr, missingX, textY, 0xFFFFFFFF.toInt(), false)
        }

        // 3. Draw stacked progress bar track
        // Border of track
        guiGraphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF282D3C.toInt())
        // Background track
        guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF141720.toInt())

        // Caught section (green)
        var caughtW = (caught.toDouble() / total * barW).toInt()
        // Seen only section (orange)
        var seenW = (seenOnly.toDouble() / total * barW).toInt()

        // Ensure non-zero active sections have at least 1 pixel of width
        if (caught > 0 && caughtW == 0) caughtW = 1
        // Any non-zero count stays visible as at least 1 px, even when its share rounds down to
        // nothing.
        if (seenOnly > 0 && seenW == 0) seenW = 1

        // Clamp sum within track
        if (caughtW + seenW > barW) {
            // When the 1 px minimums push the sum past the track, the seen section shrinks and the
            // caught section keeps its width.
            seenW = Math.max(0, barW - caughtW)
        }

        if (caughtW > 0) {
            guiGraphics.fill(barX, barY, barX + caughtW, barY + barH, 0xFF2ECC71.toInt()) // Green fill
            guiGraphics.fill(barX, barY, barX + caughtW, barY + 1, 0xFF55FF55.toInt()) // Accent
        }

        if (seenW > 0) {
            val seenStartX = barX + caughtW
            guiGraphics.fill(seenStartX, barY, seenStartX + seenW, barY + barH, 0xFFE67E22.toInt() ) // Orange/Gold fill
            guiGraphics.fill(seenStartX, barY, seenStartX + seenW, barY + 1, 0xFFFFAA00.toInt() ) // Highlight color
        }

        // 4. Draw Tooltip if hovering over progress bar
        if (mouseX in barX..(barX + barW) && mouseY in footerY..(height)) {
            val tooltip = listOf(
                Component.literal("§e§lProgression globale du Pokédex§r"),
                Component.literal("§a✔ Capturés : §f$caught §7(${"%.1f".format(caughtPct)}%)§r"),
                Component.literal("§6👁 Vus uniquement : §f$seenOnly §7(${"%.1f".format(seenOnlyPct)}%)§r"),
                Component.literal("§e👁+✔ Total vus (Vus + Capturés) : §f$totalSeen §7(${"%.1f".format(totalSeenPct)}%)§r"),
                Component.literal("§c✕ Non découverts : §f${stats.missingCount} §7(${"%.1f".format(missingPct)}%)§r"),
                Component.literal("§8Total d'espèces possibles : §f${stats.totalSpecies}§r")
            )
            guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY)
        }
    }

    private fun renderLeftContent(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (leftX, topY, areaW, areaH) = getLeftAreaBounds()

        // Content background container
        guiGraphics.fill(leftX - 1, topY - 1, leftX + areaW + 1, topY + areaH + 1, 0xFF1D2029.toInt())
        guiGraphics.fill(leftX, topY, leftX + areaW, topY + areaH, 0xFF12141A.toInt())

        // The scissor clips cards that are partly scrolled out of view. The scrollbar is drawn
        // after it is disabled, so the scrollbar is never clipped.
        guiGraphics.enableScissor(leftX, topY, leftX + areaW, topY + areaH)

        if (currentTab == Tab.EVOLUTIONS) {
            // The content gets a 4 px left inset. Its width leaves out the strip the scrollbar
            // uses on the right.
            renderEvolutionsTab(guiGraphics, leftX + 4, topY + 4, areaW - 14, areaH, mouseX, mouseY)
        } else {
            renderGridTab(guiGraphics, leftX + 4, topY + 4, areaW - 14, areaH, mouseX, mouseY)
        }

        guiGraphics.disableScissor()

        // Scrollbar
        renderScrollbar(guiGraphics, leftX + areaW - 6, topY + 2, 4, areaH - 4)
    }

    private fun renderGridTab(guiGraphics: GuiGraphics, startX: Int, startY: Int, usableW: Int, usableH: Int, mouseX: Int, mouseY: Int) {
        // There is always at least one column. For example, a usable width of 200 gives 200 / 66 =
        // 3 columns.
        val cols = Math.max(1, usableW / (cardWidth + cardGap))
        
        // Calculate layout start y offset based on scroll offset
        val scrolledY = startY - scrollOffset.toInt()

        if (filteredTracked.isEmpty()) {
            val emptyMsg = "Aucun Pokémon ne correspond à votre recherche."
            guiGraphics.drawCenteredString(font, emptyMsg, startX + usableW / 2, startY + 40, 0xFF888888.toInt())
            return
        }

        // The hovered card is remembered and its tooltip is drawn after the loop, so later cards
        // cannot paint over it.
        var hoveredPokemon: TrackedPokemon? = null

        filteredTracked.forEachIndexed { index, item ->
            val col = index % cols
            val row = index / cols

            val cardX = startX + col * (cardWidth + cardGap)
            val cardY = scrolledY + row * (cardHeight + cardGap)

            // Only render if visible in vertical scroll space
            if (cardY + cardHeight < startY || cardY > startY + usableH) {
                return@forEachIndexed
            }

            // Selection is matched by species through isSameSpecies, not by list entry identity.
            val isSelected = selectedTracked?.let { selectedTracked?.species?.let { it1 ->
                PokemonTrackingManager.isSameSpecies(
                    it1,
                    item.species
                )
            } } == true
            val isHovered = mouseX >= cardX && mouseX < cardX + cardWidth && mouseY >= cardY && mouseY < cardY + cardHeight

            // Track hovering card
            if (isHovered && mouseY >= startY && mouseY < startY + usableH) {
                hoveredPokemon = item
            }

            // Color scheme based on status
            val (cardBgColor, statusColor) = when (item.status) {
                // The translucent backgrounds (alpha 0x44) fit in an Int as literals. Opaque 0xFF
                // colors need toInt().
                PokedexStatus.CAUGHT -> Pair(0x44143D1A, 0xFF2ECC71.toInt())
                PokedexStatus.ENCOUNTERED -> Pair(0x444D3A14, 0xFFE67E22.toInt())
                PokedexStatus.MISSING -> Pair(0x441E2028, 0xFF353A47.toInt())
            }

            // Background
            guiGraphics.fill(cardX, cardY, cardX + cardWidth, cardY + cardHeight, cardBgColor)

            // Borders
            guiGraphics.fill(cardX, cardY, cardX + cardWidth, cardY + 1, statusColor)
            guiGraphics.fill(cardX, cardY + cardHeight - 1, cardX + cardWidth, cardY + cardHeight, statusColor)
            guiGraphics.fill(cardX, cardY, cardX + 1, cardY + cardHeight, statusColor)
            guiGraphics.fill(cardX + cardWidth - 1, cardY, cardX + cardWidth, cardY + cardHeight, statusColor)

            // Selection/Hover highlight
            if (isSelected) {
                // The selection outline extends 1 px outside the card, so at the area's edges the
                // scissor can cut it off.
                guiGraphics.fill(cardX - 1, cardY - 1, cardX + cardWidth + 1, cardY + 1, 0xFF3498DB.toInt())
                guiGraphics.fill(cardX - 1, cardY + cardHeight - 1, cardX + cardWidth + 1, cardY + cardHeight + 1, 0xFF3498DB.toInt())
                guiGraphics.fill(cardX - 1, cardY - 1, cardX + 1, cardY + cardHeight + 1, 0xFF3498DB.toInt())
                guiGraphics.fill(cardX + cardWidth - 1, cardY - 1, cardX + cardWidth + 1, cardY + cardHeight + 1, 0xFF3498DB.toInt())
            } else if (isHovered) {
                guiGraphics.fill(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0x22FFFFFF.toInt())
            }

            // Pokédex Number
            val dexLabel = String.format("#%03d", item.nationalDexNumber)
            guiGraphics.drawString(font, dexLabel, cardX + 3, cardY + 3, 0xFF888E9B.toInt(), false)

            // Status Indicator mini-badge
            when (item.status) {
                PokedexStatus.CAUGHT -> guiGraphics.drawString(font, "✔", cardX + cardWidth - 9, cardY + 3, 0xFF2ECC71.toInt(), false)
                PokedexStatus.ENCOUNTERED -> guiGraphics.drawString(font, "👁", cardX + cardWidth - 11, cardY + 3, 0xFFE67E22.toInt(), false)
                PokedexStatus.MISSING -> guiGraphics.drawString(font, "✕", cardX + cardWidth - 9, cardY + 3, 0xFF5A6070.toInt(), false)
            }

            // Pokémon Sprite Render
            val speciesStack = getItemStack(item.species)

            if (!speciesStack.isEmpty) {
                // 16x16 item rendering, centered horizontally
                val spriteX = cardX + (cardWidth - 16) / 2
                val spriteY = cardY + 14
                guiGraphics.renderItem(speciesStack, spriteX, spriteY)
            }

            // Label
            val rawName = item.species.translatedName.string
            // Names longer than 6 characters become 5 characters plus an ellipsis: "Pikachu"
            // becomes "Pikac…". Six-character names stay whole.
            val shortName = if (rawName.length > 6) rawName.substring(0, 5) + "…" else rawName

            // The label color follows the isCaught and isEncountered flags, while the border
            // follows status.
            val textColor = when {
                item.isCaught -> 0xFFE0E0E0.toInt()
                item.isEncountered -> 0xFFD4AC0D.toInt()
                else -> 0xFF7A8090.toInt()
            }
            guiGraphics.drawCenteredString(font, shortName, cardX + cardWidth / 2, cardY + cardHeight - 11, textColor)

            // Duplicate/Instance Count indicator
            if (item.ownedCount > 0) {
                val countText = "x${item.ownedCount}"
                // The count background is one pixel wider than the text.
                guiGraphics.fill(cardX + 2, cardY + cardHeight - 10, cardX + 3 + font.width(countText), cardY + cardHeight - 2, 0xCC113311.toInt())
                guiGraphics.drawString(font, countText, cardX + 3, cardY + cardHeight - 10, 0xFF55FF55.toInt(), false)
            }
        }

        // Render Hover Tooltip
        hoveredPokemon?.let { item ->
            val tooltip = mutableListOf<Component>()
            tooltip.add(Component.literal(String.format("#%04d ", item.nationalDexNumber))
                .withStyle(ChatFormatting.GOLD)
                .append(item.species.translatedName.copy().withStyle(ChatFormatting.BOLD, ChatFormatting.WHITE)))

            val typeDesc = item.species.standardForm.primaryType.displayName.copy()
            // " / type" is appended only when the standard form has a secondary type.
            item.species.standardForm.secondaryType?.let { sec ->
                typeDesc.append(Component.literal(" / ")).append(sec.displayName)
            }
            tooltip.add(Component.literal("Types : ").withStyle(ChatFormatting.DARK_GRAY).append(typeDesc))

            when (item.status) {
                PokedexStatus.CAUGHT -> tooltip.add(Component.literal("✔ Capturé / Possédé").withStyle(ChatFormatting.GREEN))
                PokedexStatus.ENCOUNTERED -> tooltip.add(Component.literal("👁 Rencontré (non capturé)").withStyle(ChatFormatting.GOLD))
                PokedexStatus.MISSING -> tooltip.add(Component.literal("❌ Non découvert").withStyle(ChatFormatting.RED))
            }

            if (item.ownedCount > 0) {
                tooltip.add(Component.literal("Dans vos réserves (${item.ownedCount}) :").withStyle(ChatFormatting.AQUA))
                // At most four owned instances are listed, while the header shows the full count.
                item.ownedInstances.take(4).forEach { info ->
                    tooltip.add(Component.literal(" • ${info.location} (Niv. ${info.level})").withStyle(ChatFormatting.GRAY))
                }
            }

            guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY)
        }
    }
}
