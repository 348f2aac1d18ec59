package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.pokemon.Gender
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen : Screen(Component.empty()) {
    private var selectedGoal: EvolutionGoal? = null

    private var scrollOffset: Double = 0.0
    private val evoCardHeight: Int

    // Filtered lists
    private lateinit var filteredGoals: List<EvolutionGoal>

    private fun renderEvolutionsTab(
        guiGraphics: GuiGraphics,
        startX: Int,
        startY: Int,
        usableW: Int,
        usableH: Int,
        mouseX: Int,
        mouseY: Int
    ) {
        // Card positions are shifted by the scroll offset, truncated to whole pixels, while the
        // visibility and hover checks below still use the unscrolled startY.
        val scrolledY = startY - scrollOffset.toInt()
        if (filteredGoals.isEmpty()) {
            val emptyMsg = "Aucune \u00e9volution manquante trouv\u00e9e."
            guiGraphics.drawCenteredString(font, emptyMsg, startX + usableW / 2, startY + 40, -7829368)
            return
        }
        var hoveredGoal: EvolutionGoal? = null
        // Cards are spaced evoCardHeight plus a 4 px gap, so with a height of 40 the card at index
        // 2 starts at scrolledY + 88.
        filteredGoals.forEachIndexed { index, goal ->
            val cardY = scrolledY + index * (evoCardHeight + 4)
            // Only cards overlapping the visible area are drawn
            if (cardY + evoCardHeight >= startY && cardY <= startY + usableH) {
                val cardW = usableW - 6
                val isSelected = selectedGoal == goal
                val isHovered = mouseX >= startX && mouseX < startX + cardW && mouseY >= cardY &&
                    mouseY < cardY + evoCardHeight
                // A card can be partly scrolled out of view, so hover counts only while the
                // pointer is inside the visible area. If several cards match, the last one wins.
                if (isHovered && mouseY >= startY && mouseY < startY + usableH) {
                    hoveredGoal = goal
                }
                // The when covers every feasibility value without an else, so adding a new value
                // forces a new colour and badge entry here.
                val (bgColor, borderColor, badgeText, badgeColor) = when (goal.feasibility) {
                    EvolutionFeasibility.READY_TO_EVOLVE ->
                        Quad(1142177050, -13710223, "\u2b50 PR\u00caT \u00c0 \u00c9VOLUER !", -13710223)
                    EvolutionFeasibility.CAN_EVOLVE_WITH_PC ->
                        Quad(1144860692, -1671646, "\u23f3 EN STOCK DANS LE PC", -1671646)
                    EvolutionFeasibility.MISSING_BASE_POKEMON ->
                        Quad(857480742, -13749438, "POK\u00c9MON DE BASE REQUIS", -8551532)
                }
                // The background is filled first, then four 1 px border strips are drawn on top of
                // it.
                guiGraphics.fill(startX, cardY, startX + cardW, cardY + evoCardHeight, bgColor)
                guiGraphics.fill(startX, cardY, startX + cardW, cardY + 1, borderColor)
                guiGraphics.fill(startX, cardY + evoCardHeight - 1, startX + cardW, cardY + evoCardHeight, borderColor)
                guiGraphics.fill(startX, cardY, startX + 1, cardY + evoCardHeight, borderColor)
                guiGraphics.fill(startX + cardW - 1, cardY, startX + cardW, cardY + evoCardHeight, borderColor)
                if (isSelected) {
                    // The selection stripe is drawn after the borders so it covers the left
                    // border.
                    guiGraphics.fill(startX, cardY, startX + 3, cardY + evoCardHeight, -13330213)
                }

                val srcStack = getItemStack(goal.sourceSpecies, goal.sourceForm)
                if (!srcStack.isEmpty) {
                    guiGraphics.renderItem(srcStack, startX + 6, cardY + 8)
                }
                val srcName = goal.sourceSpecies.translatedName.string
                // A form suffix is shown only for a non-standard form whose name is neither blank
                // nor "normal".
                val formNameStr = if (goal.sourceForm != goal.sourceSpecies.standardForm &&
                    goal.sourceForm.name.isNotBlank() && goal.sourceForm.name != "normal"
                ) {
                    " (" + goal.sourceForm.name.replaceFirstChar { it.titlecase() } + ")"
                } else {
                    ""
                }
                val genderBadge = when (goal.requiredGender) {
                    Gender.FEMALE -> " \u00a7d\u2640\u00a7r"
                    Gender.MALE -> " \u00a79\u2642\u00a7r"
                    else -> ""
                }
                guiGraphics.drawString(font, srcName + formNameStr + genderBadge, startX + 26, cardY + 8, -2039584, false)

                // Checks run in priority order: form mismatch, then gender mismatch, then presence
                // in the PC.
                val locText = if (!goal.hasFormMatch) {
                    val fName = goal.sourceForm.name.replaceFirstChar { it.titlecase() }
                    "\u00a7c\u2715 Mauvaise forme (0 $fName)\u00a7r"
                } else if (!goal.hasGenderMatch) {
                    "\u00a7c\u2715 Mauvais sexe (0/${goal.ownedSourcePokemons.size})\u00a7r"
                } else if (goal.hasSourceInPC) {
                    "\u00a7a\u2714 ${goal.sourceLocationSummary}\u00a7r"
                } else {
                    "\u00a77\u2715 Non poss\u00e9d\u00e9\u00a7r"
                }
                guiGraphics.drawString(font, locText, startX + 26, cardY + 20, -5592406, false)

                val arrowX = startX + 155
                guiGraphics.drawString(font, "\u2794", arrowX, cardY + 14, -11230977, false)

                var reqItemX = arrowX + 18
                if (goal.requiredItems.isNotEmpty()) {
                    // At most two required items are shown, each 24 px wide. With two items the
                    // condition text starts at startX + 221.
                    for (reqStack in goal.requiredItems.take(2)) {
                        guiGraphics.renderItem(reqStack, reqItemX, cardY + 8)
                        // Items are matched by item type only, so count and other stack data are
                        // ignored.
                        val hasThis = !goal.missingItems.any { it.item == reqStack.item }
                        val checkMark = if (hasThis) "\u00a7a\u2714\u00a7r" else "\u00a7c\u2715\u00a7r"
                        guiGraphics.drawString(font, checkMark, reqItemX + 13, cardY + 22, -1, false)
                        reqItemX += 24
                    }
                }

                val moveBadge = if (goal.requiredMove != null) {
                    // If the move cannot be found, the raw requiredMove string is shown instead.
                    val mvName = Moves.getByName(goal.requiredMove)?.displayName?.string ?: goal.requiredMove
                    when (goal.moveStatus) {
                        MoveRequirementStatus.KNOWN -> "\u00a7a\u26a1 $mvName\u00a7r"
                        MoveRequirementStatus.RELEARNABLE -> "\u00a7a\u26a1 $mvName (Menu)\u00a7r"
                        MoveRequirementStatus.TM_IN_INVENTORY -> "\u00a7e\u26a1 CT $mvName (Sac)\u00a7r"
                        MoveRequirementStatus.TM_MISSING -> "\u00a7c\u26a1 CT $mvName (Manquante)\u00a7r"
                        MoveRequirementStatus.LEVEL_UP -> "\u00a76\u26a1 $mvName (Niv. ${goal.moveLearnLevel})\u00a7r"
                        else -> "\u00a7c\u26a1 $mvName\u00a7r"
                    }
                } else {
                    null
                }
                val specialActionBadge = if (goal.stepsRequired != null) {
                    "\u00a7b\ud83d\udeb6 ${goal.stepsRequired} pas\u00a7r"
                } else if (goal.useMoveCount != null && goal.requiredMove != null) {
                    val mvName = Moves.getByName(goal.requiredMove)?.displayName?.string ?: goal.requiredMove
                    "\u00a76\u2694 $mvName (${goal.useMoveCount}x)\u00a7r"
                } else {
                    null
                }
                // A move badge takes precedence, then a steps or move-use badge, then the generic
                // summary.
                val conditionStr = moveBadge ?: specialActionBadge ?: goal.requirementsSummary
                // Length includes § formatting codes. A 40-character string becomes 32 characters
                // plus an ellipsis.
                val shortCond = if (conditionStr.length > 34) conditionStr.substring(0, 32) + "\u2026" else conditionStr
                guiGraphics.drawString(font, shortCond, reqItemX + 2, cardY + 10, -3355444, false)

                // A level requirement hides the gender line. With neither, the evolution variant
                // is shown.
                val levelSummary = if (goal.minLevel != null) {
                    if (goal.isLevelMet) "\u00a7aNiv. ${goal.minLevel} atteint\u00a7r"
                    else "\u00a7cNiv. ${goal.minLevel} requis\u00a7r"
                } else if (goal.requiredGender != null) {
                    if (goal.hasGenderMatch) "\u00a7aSexe requis valid\u00e9\u00a7r"
                    else "\u00a7cSp\u00e9cimen " +
                        (if (goal.requiredGender == Gender.FEMALE) "Femelle \u2640" else "M\u00e2le \u2642") +
                        " requis\u00a7r"
                } else {
                    goal.recipe.evolutionVariant
                }
                guiGraphics.drawString(font, levelSummary, reqItemX + 2, cardY + 22, -5592406, false)

                // The target column is anchored 130 px from the card's right edge.
                val tgtX = startX + cardW - 130
                val tgtStack = getItemStack(goal.targetSpecies, goal.targetForm)
                if (!tgtStack.isEmpty) {
                    guiGraphics.renderItem(tgtStack, tgtX, cardY + 8)
                }
                val tgtName = goal.targetSpecies.translatedName.string
                guiGraphics.drawString(font, tgtName, tgtX + 20, cardY + 8, -5465, false)
                // The dex number is zero-padded to three digits, so 25 becomes "#025".
                val tgtDex = String.format("#%03d (Manquant)", goal.targetSpecies.nationalPokedexNumber)
                guiGraphics.drawString(font, tgtDex, tgtX + 20, cardY + 20, -1618884, false)

                // The badge is right-aligned 6 px inside the card.
                val badgeX = startX + cardW - font.width(badgeText) - 6
                guiGraphics.drawString(font, badgeText, badgeX, cardY + 34, badgeColor, false)
            }
        }
        // The tooltip is drawn after the loop so it sits above every card.
        hoveredGoal?.let { renderGoalTooltip(guiGraphics, it, mouseX, mouseY) }
    }
}
