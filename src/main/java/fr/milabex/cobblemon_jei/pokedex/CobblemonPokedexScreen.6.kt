package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.pokemon.Gender
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CobblemonPokedexScreen : Screen(Component.literal("Cobblemon Pokédex Dashboard")) {

    /**
     * This is the overflow height beyond the visible area. scrollOffset is read as a position
     * between 0 and this value.
     */
    private var maxScroll: Double = 0.0
    private var scrollOffset: Double = 0.0
    private var isDraggingScrollbar: Boolean = false

    private fun renderGoalTooltip(guiGraphics: GuiGraphics, goal: EvolutionGoal, mouseX: Int, mouseY: Int) {
        val tooltip = mutableListOf<Component>()

        // Header: Species A ➔ Species B
        tooltip.add(
            Component.literal("Évolution : ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
            .append(Component.literal(goal.sourceSpecies.translatedName.string).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" ➔ ").withStyle(ChatFormatting.AQUA))
            .append(Component.literal(goal.targetSpecies.translatedName.string).withStyle(ChatFormatting.YELLOW))
        )

        // Feasibility status
        val feasibilityText = when (goal.feasibility) {
            EvolutionFeasibility.READY_TO_EVOLVE -> "⭐ Tout est prêt ! Évolution faisable dès maintenant."
            EvolutionFeasibility.CAN_EVOLVE_WITH_PC -> {
                // Checks run in a fixed order: form mismatch first, then gender, then a missing
                // TM, then a generic message. Only the first failing one is shown.
                if (!goal.hasFormMatch) "⏳ Pokémon présent mais pas sous la forme requise !"
                else if (!goal.hasGenderMatch) "⏳ Pokémon présent mais aucun spécimen du sexe requis !"
                else if (goal.moveStatus == MoveRequirementStatus.TM_MISSING) "⏳ Pokémon présent, mais la CT requise est manquante."
                else "⏳ Pokémon présent dans votre PC/équipe, prérequis manquants."
            }
            EvolutionFeasibility.MISSING_BASE_POKEMON -> {
                if (!goal.hasFormMatch) {
                    val formName = goal.sourceForm.name.replaceFirstChar { it.titlecase() }
                    "❌ Vous devez capturer la forme spécifique : $formName."
                } else {
                    "❌ Vous devez d'abord capturer le Pokémon de base."
                }
            }
        }

        // Only READY_TO_EVOLVE is green. Both blocked states share gold.
        tooltip.add(Component.literal(feasibilityText).withStyle(if (goal.feasibility == EvolutionFeasibility.READY_TO_EVOLVE) ChatFormatting.GREEN else ChatFormatting.GOLD))

        // Form requirements
        if (goal.sourceForm != goal.sourceSpecies.standardForm && goal.sourceForm.name.isNotBlank() && goal.sourceForm.name != "normal") {
            // This section appears only for a non-standard form whose name is non-blank and not
            // "normal". Default forms add no requirement line.
            tooltip.add(Component.empty())
            val formName = goal.sourceForm.name.replaceFirstChar { it.titlecase() }
            if (goal.hasFormMatch) {
                tooltip.add(Component.literal("Forme requise : $formName (✔ Spécimen valide en stock)").withStyle(ChatFormatting.GREEN))
            } else {
                tooltip.add(Component.literal("Forme requise : $formName (✕ Aucun spécimen de cette forme en stock !)").withStyle(ChatFormatting.RED))
            }
        }

        // Gender requirements
        if (goal.requiredGender != null) {
            tooltip.add(Component.empty())
            val genderName = if (goal.requiredGender == Gender.FEMALE) "Femelle ♀" else "Mâle ♂"
            if (goal.hasGenderMatch) {
                tooltip.add(Component.literal("Sexe requis : $genderName (✔ Spécimen valide en stock)").withStyle(ChatFormatting.GREEN))
            } else {
                tooltip.add(Component.literal("Sexe requis : $genderName (✕ Aucun spécimen de ce sexe en stock !)").withStyle(ChatFormatting.RED))
            }
        }

        // Move requirements
        if (goal.requiredMove != null) {
            tooltip.add(Component.empty())
            val moveTemplate = Moves.getByName(goal.requiredMove)
            // If Moves.getByName finds nothing, the raw requiredMove string is shown instead of a
            // translated name.
            val moveName = moveTemplate?.displayName?.string ?: goal.requiredMove
            tooltip.add(Component.literal("Capacité requise : ").withStyle(ChatFormatting.GRAY).append(Component.literal(moveName).withStyle(ChatFormatting.WHITE)))

            when (goal.moveStatus) {
                MoveRequirementStatus.KNOWN -> {
                    tooltip.add(Component.literal(" ✔ Déjà apprise par votre Pokémon").withStyle(ChatFormatting.GREEN))
                }
                MoveRequirementStatus.RELEARNABLE -> {
                    tooltip.add(Component.literal(" ✔ Réapprenable immédiatement (menu des capacités du Pokémon)").withStyle(ChatFormatting.GREEN))
                }
                MoveRequirementStatus.TM_IN_INVENTORY -> {
                    tooltip.add(Component.literal(" ✔ CT possédée dans votre inventaire (prêt à apprendre)").withStyle(ChatFormatting.YELLOW))
                }
                MoveRequirementStatus.TM_MISSING -> {
                    tooltip.add(Component.literal(" ✕ CT manquante (vous devez trouver ou fabriquer la CT : $moveName)").withStyle(ChatFormatting.RED))
                }
                MoveRequirementStatus.LEVEL_UP -> {
                    tooltip.add(Component.literal(" ⏳ S'apprend par montée de niveau (Niveau ${goal.moveLearnLevel})").withStyle(ChatFormatting.GOLD))
                }
                else -> {
                    tooltip.add(Component.literal(" ✕ Capacité non apprise").withStyle(ChatFormatting.RED))
                }
            }
        } else if (goal.requiredMoveType != null) {
            tooltip.add(Component.empty())
            val typeName = goal.requiredMoveType.replaceFirstChar { it.uppercase() }
            tooltip.add(Component.literal("Capacité requise de type : ").withStyle(ChatFormatting.GRAY).append(Component.literal(typeName).withStyle(ChatFormatting.LIGHT_PURPLE)))

            // A type requirement only distinguishes KNOWN from everything else. TM and relearn
            // statuses are not detailed here.
            if (goal.moveStatus == MoveRequirementStatus.KNOWN) {
                tooltip.add(Component.literal(" ✔ Capacité du type requis déjà connue").withStyle(ChatFormatting.GREEN))
            } else {
                tooltip.add(Component.literal(" ✕ Aucune capacité de ce type connue").withStyle(ChatFormatting.RED))
            }
        }

        // Physical/Other actions
        if (goal.specialActionSummary != null) {
            tooltip.add(Component.empty())
            tooltip.add(Component.literal("Actions requises :").withStyle(ChatFormatting.GRAY))

            if (goal.stepsRequired != null) {
                tooltip.add(Component.literal(" • 🚶 Marcher ${goal.stepsRequired} pas avec le Pokémon sorti").withStyle(ChatFormatting.AQUA))
            }
            // The battle-use count is shown only when a named move also exists, so the line always
            // has a move to name.
            if (goal.useMoveCount != null && goal.requiredMove != null) {
                val moveName = Moves.getByName(goal.requiredMove)?.displayName?.string ?: goal.requiredMove
                tooltip.add(Component.literal(" • ⚔ Utiliser la capacité $moveName ${goal.useMoveCount} fois en combat").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.criticalHits != null) {
                tooltip.add(Component.literal(" • 🎯 Infliger ${goal.recipe.criticalHits} coups critiques en un seul combat").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.damageTaken != null) {
                tooltip.add(Component.literal(" • 🛡 Subir ≥ ${goal.recipe.damageTaken} dégâts sans tomber K.O.").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.recoilDamage != null) {
                tooltip.add(Component.literal(" • 💥 Subir ≥ ${goal.recipe.recoilDamage} dégâts de contrecoup").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.defeatAmount != null) {
                // If defeatTarget is null, the generic word for opponents is used.
                tooltip.add(Component.literal(" • ⚔ Vaincre ${goal.recipe.defeatAmount} ${goal.recipe.defeatTarget ?: "adversaires"}").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.partyMember != null) {
                tooltip.add(Component.literal(" • 👥 Avoir ${goal.recipe.partyMember} dans l'équipe").withStyle(ChatFormatting.AQUA))
            }
            if (goal.recipe.moonPhase != null) {
                tooltip.add(Component.literal(" • 🌙 Phase lunaire requise : ${goal.recipe.moonPhase}").withStyle(ChatFormatting.AQUA))
            }
        }

        // Source Pokemon Stock details
        tooltip.add(Component.empty())
        tooltip.add(Component.literal("État du Pokémon source :").withStyle(ChatFormatting.GRAY))
        if (goal.hasSourceInPC) {
            // One line is added per owned specimen, so the tooltip grows with the number of
            // matches in party and PC.
            goal.ownedSourcePokemons.forEach { owned ->
                val genderSym = when (owned.gender) {
                    // Legacy § colour codes tint just the gender symbol inside the literal, and §r
                    // ends that tint.
                    Gender.FEMALE -> "§d♀§r"
                    Gender.MALE -> "§9♂§r"
                    else -> "§7⚲§r"
                }
                tooltip.add(Component.literal(" • ${owned.location} - Niv. ${owned.level} ($genderSym) - Bonheur: ${owned.friendship}").withStyle(ChatFormatting.AQUA))
            }
        } else {
            tooltip.add(Component.literal(" • Aucun spécimen dans l'équipe ou le PC").withStyle(ChatFormatting.RED))
        }

        // Required Items
        if (goal.requiredItems.isNotEmpty()) {
            tooltip.add(Component.empty())
            tooltip.add(Component.literal("Objets requis :").withStyle(ChatFormatting.GRAY))
            goal.requiredItems.forEach { item ->
                val hasIt = goal.missingItems.none { it.item == item.item }
                if (hasIt) {
                    tooltip.add(Component.literal(" ✔ ${item.hoverName.string} (Possédé dans l'inventaire)").withStyle(ChatFormatting.GREEN))
                } else {
                    tooltip.add(Component.literal(" ✕ ${item.hoverName.string} (Manquant)").withStyle(ChatFormatting.RED))
                }
            }
        }

        // Additional conditions
        if (goal.additionalConditions.isNotEmpty()) {
            tooltip.add(Component.empty())
            tooltip.add(Component.literal("Autres conditions :").withStyle(ChatFormatting.GRAY))
            goal.additionalConditions.forEach { cond ->
                tooltip.add(Component.literal(" • $cond").withStyle(ChatFormatting.DARK_AQUA))
            }
        }

        // The tooltip is drawn with the screen's font at the cursor, after all sections have been
        // assembled in order.
        guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY)
    }

    private fun renderScrollbar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int) {
        // Nothing is drawn when the content fits (maxScroll 0 or less). This also guards the
        // division by maxScroll further down.
        if (maxScroll <= 0.0) return

        // Background fade track
        guiGraphics.fill(x, y, x + width, y + height, 0x44000000.toInt())

        // Height ratio
        val viewHeight = height.toDouble()
        // The content height is taken as the view plus the hidden overflow, so the thumb's share
        // of the track is the share of content visible.
        val totalScrollable = viewHeight + maxScroll
        val progressRatio = viewHeight / totalScrollable
        // For example, height 100 and maxScroll 300 give total 400 and ratio 0.25, so the thumb is
        // 25 px tall. The 16 px floor keeps it grabbable when the content is very long.
        val thumbHeight = maxOf(16, (viewHeight * progressRatio).toInt())

        // Position ratio
        val scrollableTrack = (height - thumbHeight).toDouble()
        // This assumes scrollOffset stays within 0..maxScroll. For example, offset 150 of 300
        // gives 0.5, so with a 75 px free track the thumb sits 37 px down.
        val currentRatio = scrollOffset / maxScroll
        val thumbY = y + (scrollableTrack * currentRatio).toInt()

        // Thumb color depends on whether it is being dragged
        val isDragging = isDraggingScrollbar
        // These hex literals exceed Int and are typed Long. toInt() keeps the ARGB bits, and the
        // fully opaque colors become negative Ints.
        val fillColor = if (isDragging) 0xFF54A0FF.toInt() else 0xFF353C4D.toInt()

        guiGraphics.fill(x, thumbY, x + width, thumbY + thumbHeight, fillColor)
    }
}
