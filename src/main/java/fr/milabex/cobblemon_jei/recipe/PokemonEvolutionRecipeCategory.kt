/*
 * Defines a JEI recipe category that shows one Pokémon evolution per page: the source species on
 * the left, an optional slot of required items at the top centre, and the target species on the
 * right. setRecipe places the ingredient slots, and draw paints everything else: background, slot
 * frames, arrow, names, a goal star button and a condition card. getTooltipStrings and handleInput
 * hit-test the same rectangles that draw uses (star at 141..159 × 4..17, card at 6..170 ×
 * 52..103), so moving anything in draw means updating those ranges too. The star reads and toggles
 * evolve goals through GoalService, keyed by the target species' resource identifier.
 */
package fr.milabex.cobblemon_jei.recipe

import com.cobblemon.mod.common.CobblemonItems
import com.mojang.blaze3d.platform.InputConstants

import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.domain.goals.GoalType
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient

import mezz.jei.api.constants.VanillaTypes
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder
import mezz.jei.api.gui.drawable.IDrawable
import mezz.jei.api.gui.ingredient.IRecipeSlotsView
import mezz.jei.api.helpers.IGuiHelper
import mezz.jei.api.recipe.IFocusGroup
import mezz.jei.api.recipe.RecipeIngredientRole
import mezz.jei.api.recipe.RecipeType
import mezz.jei.api.recipe.category.IRecipeCategory

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * The GUI helper is kept for the blank background, the slot textures and the icon drawable.
 */
class PokemonEvolutionRecipeCategory(private val guiHelper: IGuiHelper) : IRecipeCategory<PokemonEvolutionRecipe> {

    companion object {
        /**
         * JEI matches recipes to this category through this type, namespace cobblemon_jei and path
         * pokemon_evolutions.
         */
        val RECIPE_TYPE: RecipeType<PokemonEvolutionRecipe> = RecipeType.create("cobblemon_jei", "pokemon_evolutions", PokemonEvolutionRecipe::class.java)
        /**
         * Fixed canvas size; draw paints exactly 0..WIDTH × 0..HEIGHT, and the condition card ends
         * at 52 + 51 = 103, leaving a 5-pixel margin at the bottom.
         */
        const val WIDTH = 176
        const val HEIGHT = 108
    }

    override fun getRecipeType(): RecipeType<PokemonEvolutionRecipe> = RECIPE_TYPE

    override fun getTitle(): Component = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions")

    /**
     * The background is blank because all visible styling is painted by draw on every frame.
     */
    override fun getBackground(): IDrawable = guiHelper.createBlankDrawable(WIDTH, HEIGHT)

    override fun getIcon(): IDrawable {
        // Any Throwable raised while building the Thunder Stone stack falls back to an amethyst
        // shard, so the category still gets an icon.
        val stack = try {
            ItemStack(CobblemonItems.THUNDER_STONE)
        } catch (e: Throwable) {
            ItemStack(Items.AMETHYST_SHARD)
        }
        return guiHelper.createDrawableItemStack(stack)
    }

    /**
     * Slots sit at (16,20), (80,10) and (142,20), and draw frames each one pixel up and left, at
     * (15,19), (79,9) and (141,19), matching the -1,-1 background offset.
     */
    override fun setRecipe(builder: IRecipeLayoutBuilder, recipe: PokemonEvolutionRecipe, focuses: IFocusGroup) {
        // Ingredient de base (Source) - position X=16, Y=20
        builder.addSlot(RecipeIngredientRole.INPUT, 16, 20)
            .setBackground(guiHelper.getSlotDrawable(), -1, -1)
            .addIngredient(PokemonSpeciesIngredient.TYPE, recipe.inputIngredient)

        // Ingredients requis pour l'évolution (Pierres, objets tenus...) - positionnés en haut
        if (recipe.requiredItems.isNotEmpty()) {
            // This slot exists only when requiredItems is non-empty, the same test draw uses for
            // its frame and arrow height; when several stacks are given, JEI cycles through them
            // in the one slot.
            builder.addSlot(RecipeIngredientRole.INPUT, 80, 10)
                .setBackground(guiHelper.getSlotDrawable(), -1, -1)
                .addIngredients(VanillaTypes.ITEM_STACK, recipe.requiredItems)
        }

        // Ingredient de résultat (Output principal) - position X=142, Y=20
        builder.addSlot(RecipeIngredientRole.OUTPUT, 142, 20)
            .setBackground(guiHelper.getSlotDrawable(), -1, -1)
            .addIngredient(PokemonSpeciesIngredient.TYPE, recipe.outputIngredient)
    }

    override fun draw(
        recipe: PokemonEvolutionRecipe,
        recipeSlotsView: IRecipeSlotsView,
        guiGraphics: GuiGraphics,
        mouseX: Double,
        mouseY: Double
    ) {
        val font = Minecraft.getInstance().font

        // 1. Fond de la catégorie (un rectangle épuré sombre)
        guiGraphics.fill(0, 0, WIDTH, HEIGHT, 0xFF141519.toInt())
        // The inner fill is inset by one pixel, so the first fill remains visible as a 1-pixel
        // outline.
        guiGraphics.fill(1, 1, WIDTH - 1, HEIGHT - 1, 0xFF1C1E24.toInt())

        // 2. Dessine les cadres de contour pour les emplacements des ingrédients!
        // Cadre de l'espèce source (X=16, Y=20)
        drawSlotBorder(guiGraphics, 15, 19, 0xFF3D4050.toInt())

        // Cadre de la cible (résultat Pokémon) (X=142, Y=20)
        drawSlotBorder(guiGraphics, 141, 19, 0xFF2ED573.toInt())

        // --- BOUTON ÉTOILE DES OBJECTIFS EN HAUT À DROITE À X=141, Y=4 (Au dessus du slot) ---
        val goalBtnX = 141
        val goalBtnY = 4
        val targetRes = recipe.targetSpecies.resourceIdentifier
        // Goal state is queried on every frame, so the star reflects a toggle immediately without
        // rebuilding the recipe.
        val isGoalActive = GoalService.isTargetActive(targetRes)
        val goalBg = if (isGoalActive) 0xFFD35400.toInt() else 0xFF2C3E50.toInt() // Orange si actif
        val goalBorder = if (isGoalActive) 0xFFF39C12.toInt() else 0xFF4A6572.toInt()

        // Dessine le fond du bouton de l'étoile
        guiGraphics.fill(goalBtnX, goalBtnY, goalBtnX + 18, goalBtnY + 13, goalBg)
        // These four 1-pixel strips draw the top, bottom, left and right edges of the 18×13
        // button.
        guiGraphics.fill(goalBtnX, goalBtnY, goalBtnX + 18, goalBtnY + 1, goalBorder)
        guiGraphics.fill(goalBtnX, goalBtnY + 12, goalBtnX + 18, goalBtnY + 13, goalBorder)
        guiGraphics.fill(goalBtnX, goalBtnY + 1, goalBtnX + 1, goalBtnY + 13, goalBorder)
        guiGraphics.fill(goalBtnX + 17, goalBtnY + 1, goalBtnX + 18, goalBtnY + 13, goalBorder)

        // A filled star means the target is an active goal, and an outlined star means it is not.
        val goalIcon = if (isGoalActive) "★" else "☆"
        guiGraphics.drawString(font, goalIcon, goalBtnX + 6, goalBtnY + 3, 0xFFFFFFFF.toInt(), false)

        // Si on a un item de condition, on le centre au milieu du schéma
        val itemSlotY = 9
        // The frame spans y 9..26, around the item slot placed at y=10 in setRecipe.
        if (recipe.requiredItems.isNotEmpty()) {
            drawSlotBorder(guiGraphics, 79, itemSlotY, 0xFFE1B12C.toInt())
        }

        // 3. Flèche de transition au milieu
        val arrowStartX = 60
        val arrowEndX = 110
        // With an item slot present, the arrow drops from 24 to 32, so its pixels span y 33..39
        // and stay below the item frame, which ends at y=26.
        val arrowY = if (recipe.requiredItems.isNotEmpty()) 32 else 24

        // Tige, corps puis pointe de la flèche
        guiGraphics.fill(arrowStartX, arrowY + 3, arrowEndX, arrowY + 5, 0xFF54A0FF.toInt())
        // The head is a 6-pixel-tall block at x 108..113, followed by a 4-pixel-tall block at x
        // 113..115, giving a stepped point.
        guiGraphics.fill(arrowEndX - 2, arrowY + 1, arrowEndX + 4, arrowY + 7, 0xFF54A0FF.toInt())
        guiGraphics.fill(arrowEndX + 3, arrowY + 2, arrowEndX + 6, arrowY + 6, 0xFF54A0FF.toInt())

        // 4. Rendu du nom du Pokémon source et cible localisé au-dessus des slots (Y=7)
        val nameSource = recipe.sourceSpecies.translatedName.string
        val nameTarget = recipe.targetSpecies.translatedName.string

        val sourceW = font.width(nameSource)
        val targetW = font.width(nameTarget)
        // The source name is centred on x=24 and clamped to 4..70. For example, width 30 gives
        // 24-15=9, while width 60 gives -6, which is clamped to 4.
        val sourceDrawX = (24 - (sourceW / 2)).coerceIn(4, 70)
        // The target name is centred on x=150; the upper bound keeps the right edge 4 pixels
        // inside the canvas, and maxOf(100, …) stops coerceIn from getting max < min, which would
        // throw. Width 40 gives 130 with max 132, so 130; width 80 gives 110 with max(100, 92), so
        // it lands at 100.
        val targetDrawX = (150 - (targetW / 2)).coerceIn(100, maxOf(100, WIDTH - targetW - 4))

        guiGraphics.drawString(font, nameSource, sourceDrawX, 7, 0xFFCCCCCC.toInt(), false)
        guiGraphics.drawString(font, nameTarget, targetDrawX, 7, 0xFF2ED573.toInt(), false)

        // 5. Carte stylisée "Condition d'évolution" sous les pokémons (Y=52 à Y=103)
        val cardY = 52
        // The card covers y 52..103, the same band getTooltipStrings uses for the conditions
        // tooltip.
        val cardH = 51
        // Dessine une carte fond foncé avec une ligne d'en-tête
        guiGraphics.fill(6, cardY, 170, cardY + cardH, 0xFF181920.toInt())
        // The accent line sits one row above the card and extends one pixel beyond it on each
        // side.
        guiGraphics.fill(5, cardY - 1, 171, cardY, 0xFF2F3240.toInt()) // header accent

        val conditionTitle = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.condition_title").string
        guiGraphics.drawString(font, conditionTitle, 10, cardY + 6, 0xFFFF9F43.toInt(), false)

        // The summary starts after the title plus a 4-pixel gap. For a 60-pixel title, titleWidth
        // is 64, so the summary may use 96 pixels.
        val titleWidth = font.width(conditionTitle) + 4
        val maxSummaryWidth = 160 - titleWidth
        val summaryText = recipe.requirementsSummary

        // Empêche le débordement de la ligne à droite
        val displaySummary = if (font.width(summaryText) > maxSummaryWidth) {
            // Cutting to 6 pixels below the limit leaves room for the appended ellipsis.
            font.plainSubstrByWidth(summaryText, maxSummaryWidth - 6) + "…"
        } else {
            summaryText
        }
        guiGraphics.drawString(font, displaySummary, 10 + titleWidth, cardY + 6, 0xFFFFFFFF.toInt(), false)

        // Rendu de la première ligne supplémentaire ou d'incitation au survol
        if (recipe.additionalConditions.isNotEmpty()) {
            // Only the first condition fits on the card; the full list appears in the card
            // tooltip.
            val condText = "• " + recipe.additionalConditions.first()
            guiGraphics.drawString(font, font.plainSubstrByWidth(condText, 156), 10, cardY + 20, 0xFFAAAAAA.toInt(), false)

            if (recipe.additionalConditions.size > 1) {
                // The argument is the number not shown, so three conditions pass 2.
                val moreText = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.more_conditions", recipe.additionalConditions.size - 1).string
                guiGraphics.drawString(font, font.plainSubstrByWidth(moreText, 156), 10, cardY + 32, 0xFF888888.toInt(), false)
            } else {
                val hoverText = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.hint_hover").string
                guiGraphics.drawString(font, font.plainSubstrByWidth(hoverText, 156), 10, cardY + 32, 0xFF666666.toInt(), false)
            }
        } else if (recipe.requiredItems.isNotEmpty()) {
            // Only the first required item is named here, while the tooltip joins all of them.
            val itemName = recipe.requiredItems.first().hoverName.string
            val itemText = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.item_needed", itemName).string
            guiGraphics.drawString(font, font.plainSubstrByWidth(itemText, 156), 10, cardY + 20, 0xFFE0E0E0.toInt(), false)

            val hoverText = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.hint_hover").string
            guiGraphics.drawString(font, font.plainSubstrByWidth(hoverText, 156), 10, cardY + 32, 0xFF666666.toInt(), false)
        } else {
            val directText = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.direct_level").string
            guiGraphics.drawString(font, font.plainSubstrByWidth(directText, 156), 10, cardY + 20, 0xFF888888.toInt(), false)

            val hoverText = Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.hint_hover").string
            guiGraphics.drawString(font, font.plainSubstrByWidth(hoverText, 156), 10, cardY + 32, 0xFF666666.toInt(), false)
        }
    }

    override fun getTooltipStrings(
        recipe: PokemonEvolutionRecipe,
        recipeSlotsView: IRecipeSlotsView,
        mouseX: Double,
        mouseY: Double
    ): List<Component> {
        // Outside both regions the list stays empty, so no tooltip is shown.
        val tooltips = ArrayList<Component>()

        // Tooltip pour le bouton d'objectif (En haut à droite à Y=4..17, X=141..159)
        if (mouseY in 4.0..17.0 && mouseX in 141.0..159.0) {
            val targetRes = recipe.targetSpecies.resourceIdentifier
            val isGoalActive = GoalService.isTargetActive(targetRes)

            tooltips.add(Component.literal("§6🎯 Objectif d'Évolution").withStyle(ChatFormatting.BOLD))
            if (isGoalActive) {
                tooltips.add(Component.literal("§a✔ Objectif ACTIF").withStyle(ChatFormatting.GREEN))
                tooltips.add(Component.literal("§7Cliquez pour retirer des objectifs"))
            } else {
                tooltips.add(Component.literal("§e+ Ajouter aux objectifs d'évolution").withStyle(ChatFormatting.YELLOW))
                tooltips.add(Component.literal("§7Se validera automatiquement à l'évolution !"))
            }
            // Returning early keeps the star tooltip from being merged with the card tooltip.
            return tooltips
        }

        // Vérifie si la souris se trouve dans la zone "Carte des conditions" (Y=52 à Y=103, X=6 à X=170)
        if (mouseY in 52.0..103.0 && mouseX in 6.0..170.0) {
            tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.tooltip_title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
            // The tooltip lists the variant, every required item name joined by commas, and each
            // additional condition on its own line.
            tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.tooltip_type", recipe.evolutionVariant).withStyle(ChatFormatting.AQUA))

            if (recipe.requiredItems.isNotEmpty()) {
                val itemNames = recipe.requiredItems.joinToString(", ") { it.hoverName.string }
                tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_evolutions.tooltip_item", itemNames).withStyle(ChatFormatting.YELLOW))
            }

            for (cond in recipe.additionalConditions) {
                tooltips.add(Component.literal(" • $cond").withStyle(ChatFormatting.GRAY))
            }
        }
        return tooltips
    }

    // Un clic gauche sur l'étoile ajoute ou retire l'objectif d'évolution
    override fun handleInput(
        recipe: PokemonEvolutionRecipe,
        mouseX: Double,
        mouseY: Double,
        input: InputConstants.Key
    ): Boolean {
        // Only the left mouse button (value 0) inside the star area is handled; every other key or
        // click goes to the default implementation.
        if (input.type == InputConstants.Type.MOUSE && input.value == 0) {
            // Zone du clic de l'étoile (X=141..159, Y=4..17)
            if (mouseY in 4.0..17.0 && mouseX in 141.0..159.0) {
                val target = PokemonTarget(recipe.targetSpecies.resourceIdentifier)
                // toggleGoal returns the new state, which selects the message below.
                val isNowActive = GoalService.toggleGoal(target, GoalType.EVOLVE)

                // A failure to play the click sound is swallowed, so the toggle is still reported
                // and the click still consumed.
                try {
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                } catch (ignored: Throwable) {}

                val actionMsg = if (isNowActive) {
                    "§6🎯 [Compagnon]§r §f${recipe.targetSpecies.translatedName.string} §aajouté à vos objectifs d'évolution !"
                } else {
                    "§7🎯 [Compagnon]§r §f${recipe.targetSpecies.translatedName.string} §7retiré de vos objectifs."
                }

                val player = Minecraft.getInstance().player
                if (player != null) {
                    // Passing true shows the message in the action bar above the hotbar rather
                    // than in chat.
                    player.displayClientMessage(Component.literal(actionMsg), true)
                }

                // Returning true tells JEI the click was consumed.
                return true
            }
        }
        return super.handleInput(recipe, mouseX, mouseY, input)
    }

    // Dessine une bordure de 1 pixel autour d'un emplacement de 18x18
    private fun drawSlotBorder(guiGraphics: GuiGraphics, x: Int, y: Int, borderColor: Int) {
        // The side strips span y+1..y+size-2 so they do not redraw the corners already covered by
        // the top and bottom strips. At x=15 the frame covers 15..32, around a 16-pixel item at
        // 16..31.
        val size = 18 // 16 (l'item) + 2 (bordures) = 18
        // Haut
        guiGraphics.fill(x, y, x + size, y + 1, borderColor)
        // Bas
        guiGraphics.fill(x, y + size - 1, x + size, y + size, borderColor)
        // Gauche
        guiGraphics.fill(x, y + 1, x + 1, y + size - 1, borderColor)
        // Droite
        guiGraphics.fill(x + size - 1, y + 1, x + size, y + size - 1, borderColor)
    }
}
