/*
 * Lays out and paints a JEI recipe panel for a Pokemon interaction. setRecipe registers the
 * Pokemon slot, an optional tool slot and one output slot per drop, and draw paints the dark
 * panel, header, slot borders, arrow and an info card beneath them. Both methods compute the same
 * slot x positions from whether a tool is required and how many outputs exist, so the borders from
 * draw line up with the slots only while the two calculations match. Text comes from translation
 * keys and is clipped to fixed pixel widths.
 */
package fr.milabex.cobblemon_jei.recipe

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
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

class PokemonInteractionRecipeCategory(
    private val guiHelper: IGuiHelper
) : IRecipeCategory<PokemonInteractionRecipe> {

    companion object {
        /**
         * Registered under the cobblemon_jei namespace with path pokemon_interaction, and bound to
         * PokemonInteractionRecipe instances through the class argument.
         */
        val RECIPE_TYPE: RecipeType<PokemonInteractionRecipe> = RecipeType.create(
            "cobblemon_jei",
            "pokemon_interaction",
            PokemonInteractionRecipe::class.java
        )
        /**
         * Panel size in GUI pixels; the background, header bar, badge and info card are all sized
         * from these.
         */
        const val WIDTH = 176
        const val HEIGHT = 110
    }

    override fun getRecipeType(): RecipeType<PokemonInteractionRecipe> = RECIPE_TYPE

    override fun getTitle(): Component =
        Component.translatable("gui.cobblemon_jei.category.pokemon_interaction")

    /**
     * A blank drawable only reserves the WIDTH by HEIGHT area; every visible background is painted
     * in draw.
     */
    override fun getBackground(): IDrawable = guiHelper.createBlankDrawable(WIDTH, HEIGHT)

    override fun getIcon(): IDrawable =
        guiHelper.createDrawableItemStack(ItemStack(Items.SHEARS))

    override fun setRecipe(
        builder: IRecipeLayoutBuilder,
        recipe: PokemonInteractionRecipe,
        focuses: IFocusGroup
    ) {
        val hasTool = recipe.requiredTools.isNotEmpty()
        // With a tool, the Pokemon slot moves left from 42 to 26 so the tool slot at 58 fits
        // before the arrow, which starts at x 85.
        val pokeSlotX = if (hasTool) 26 else 42
        val toolSlotX = 58

        // Slots sit at y 30 and their background is offset by -1, matching the frames draw places
        // at y 29.
        builder.addSlot(RecipeIngredientRole.INPUT, pokeSlotX, 30)
            .setBackground(guiHelper.slotDrawable, -1, -1)
            .addIngredient(PokemonSpeciesIngredient.TYPE, recipe.pokemonIngredient)

        if (hasTool) {
            // All tool stacks go into this one slot as alternatives.
            builder.addSlot(RecipeIngredientRole.INPUT, toolSlotX, 30)
                .setBackground(guiHelper.slotDrawable, -1, -1)
                .addIngredients(VanillaTypes.ITEM_STACK, recipe.requiredTools)
        }

        // Single output: centered at x=126
        // Multiple outputs: start at x=115 with 22px spacing
        val outputs = recipe.outputs
        val outputCount = outputs.size
        outputs.forEachIndexed { i, drop ->
            val slotX = if (outputCount == 1) 126 else 115 + i * 22
            builder.addSlot(RecipeIngredientRole.OUTPUT, slotX, 30)
                .setBackground(guiHelper.slotDrawable, -1, -1)
                .addItemStack(drop.itemStack)
                .addTooltipCallback { _, tooltip ->
                    tooltip.add(
                        Component.translatable(
                            "gui.cobblemon_jei.category.pokemon_interaction.amount",
                            drop.getQuantityDisplay()
                        ).withStyle(ChatFormatting.GOLD)
                    )
                }
        }
    }

    override fun draw(
        recipe: PokemonInteractionRecipe,
        recipeSlotsView: IRecipeSlotsView,
        guiGraphics: GuiGraphics,
        mouseX: Double,
        mouseY: Double
    ) {
        // The font comes from the client singleton, so this runs only on the client side.
        val font = Minecraft.getInstance().font

        // Layout constants (mirrors setRecipe)
        val hasTool = recipe.requiredTools.isNotEmpty()
        val pokeSlotX = if (hasTool) 26 else 42
        val toolSlotX = 58
        // Vertical centre for the arrow, roughly level with the slots at y 30.
        val slotCenterY = 39

        // Outer background
        guiGraphics.fill(0, 0, WIDTH, HEIGHT, 0xFF141519.toInt())
        // Filling a 1-pixel inset over the first fill leaves a 1-pixel outer frame in the darker
        // colour.
        guiGraphics.fill(1, 1, WIDTH - 1, HEIGHT - 1, 0xFF1C1E24.toInt())

        // Header bar
        guiGraphics.fill(2, 2, WIDTH - 2, 20, 0xFF242630.toInt())

        // Action badge
        val actionText = recipe.actionName.string
        val badgeW = font.width(actionText)
        // The badge is right-aligned: the text starts its own width plus 10 pixels left of the
        // edge, and its backing box runs from 4 pixels before the text to 4 pixels from the edge.
        val badgeX = WIDTH - badgeW - 10
        guiGraphics.fill(badgeX - 4, 3, WIDTH - 4, 18, 0xFF101216.toInt())
        guiGraphics.drawString(font, actionText, badgeX - 1, 6, 0xFFFF9F43.toInt(), false)

        // Header Pokemon name
        val pokemonHeader = "#${"%04d".format(recipe.species.nationalPokedexNumber)} ${recipe.species.translatedName.string}"
        // The header (dex number zero-padded, so 25 becomes #0025) may use the space left of the
        // badge minus 12; when wider, it is cut 6 pixels shorter still to make room for the
        // ellipsis.
        val maxHeaderWidth = badgeX - 12
        val displayHeader = if (font.width(pokemonHeader) > maxHeaderWidth) {
            font.plainSubstrByWidth(pokemonHeader, maxHeaderWidth - 6) + "…"
        } else pokemonHeader
        guiGraphics.drawString(font, displayHeader, 6, 6, 0xFFFFFFFF.toInt(), false)

        // Poke slot border
        drawSlotBorder(guiGraphics, pokeSlotX - 1, 29, 0xFF3D4050.toInt())

        // Tool slot border
        if (hasTool) {
            drawSlotBorder(guiGraphics, toolSlotX - 1, 29, 0xFFE1B12C.toInt())
        }

        // Arrow ──→
        guiGraphics.fill(85, slotCenterY - 1, 97, slotCenterY + 1, 0xFF54A0FF.toInt())
        // The bar runs from x 85 to 97, and these two fills of shrinking height form the arrowhead
        // ending at x 101.
        guiGraphics.fill(95, slotCenterY - 3, 99, slotCenterY + 3, 0xFF54A0FF.toInt())
        guiGraphics.fill(98, slotCenterY - 2, 101, slotCenterY + 2, 0xFF54A0FF.toInt())

        // Output slot borders
        val outputs = recipe.outputs
        // Same x formula as setRecipe, shifted by -1 so each green frame surrounds its output
        // slot.
        outputs.forEachIndexed { i, _ ->
            val slotX = if (outputs.size == 1) 126 else 115 + i * 22
            drawSlotBorder(guiGraphics, slotX - 1, 29, 0xFF2ED573.toInt())
        }

        // Info card
        val cardY = 62
        // The card spans y 62 to 105 with a 1-pixel line above it; text rows sit 4, 16 and 28
        // pixels below its top.
        guiGraphics.fill(4, cardY, WIDTH - 4, 105, 0xFF181920.toInt())
        guiGraphics.fill(4, cardY - 1, WIDTH - 4, cardY, 0xFF2F3240.toInt())

        // "How to:" line
        val howToTool = if (hasTool) recipe.requiredTools.first().hoverName.string else "-"
        // Only the first required tool is named; with no tool a dash is shown.
        val howToText = Component.translatable(
            "gui.cobblemon_jei.category.pokemon_interaction.how_to", howToTool
        ).string
        // Info lines are clipped to 160 pixels without an ellipsis, unlike the header.
        guiGraphics.drawString(
            font,
            font.plainSubstrByWidth(howToText, 160),
            8, cardY + 4,
            0xFFFFBE76.toInt(), false
        )

        // Cooldown line
        val cooldownText = if (recipe.cooldownSeconds > 0) {
            // cooldownSeconds uses integer division, so 30 ticks show 1 second while 10 ticks give
            // 0 and fall into the instant branch.
            Component.translatable(
                "gui.cobblemon_jei.category.pokemon_interaction.cooldown",
                recipe.cooldownSeconds
            ).string
        } else {
            Component.translatable("gui.cobblemon_jei.category.pokemon_interaction.instant").string
        }
        guiGraphics.drawString(
            font,
            font.plainSubstrByWidth(cooldownText, 160),
            8, cardY + 16,
            0xFFAAAAAA.toInt(), false
        )

        // Conditions line
        if (recipe.conditions.isNotEmpty()) {
            // Each condition is treated as a translation key, and the results are joined with
            // bullets into one line.
            val conditionText = recipe.conditions.joinToString(" • ") { translateCondition(it) }
            val condLine = Component.translatable(
                "gui.cobblemon_jei.category.pokemon_interaction.condition",
                conditionText
            ).string
            guiGraphics.drawString(
                font,
                font.plainSubstrByWidth(condLine, 160),
                8, cardY + 28,
                0xFFFF7675.toInt(), false
            )
        }
    }

    /**
     * Draws an 18-pixel square outline one pixel thick; the side columns cover only the 16 rows
     * between the top and bottom rows.
     */
    private fun drawSlotBorder(guiGraphics: GuiGraphics, x: Int, y: Int, borderColor: Int) {
        guiGraphics.fill(x, y, x + 18, y + 1, borderColor)
        guiGraphics.fill(x, y + 17, x + 18, y + 18, borderColor)
        guiGraphics.fill(x, y + 1, x + 1, y + 17, borderColor)
        guiGraphics.fill(x + 17, y + 1, x + 18, y + 17, borderColor)
    }

    private fun translateCondition(condition: String): CharSequence {
        // A key with no translation renders as the key text itself.
        return Component.translatable(condition).string
    }
}
