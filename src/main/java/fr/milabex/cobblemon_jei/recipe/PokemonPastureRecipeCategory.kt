package fr.milabex.cobblemon_jei.recipe

import com.cobblemon.mod.common.CobblemonBlocks
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import mezz.jei.api.constants.VanillaTypes
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder
import mezz.jei.api.gui.builder.IRecipeSlotBuilder
import mezz.jei.api.gui.drawable.IDrawable
import mezz.jei.api.gui.ingredient.IRecipeSlotsView
import mezz.jei.api.helpers.IGuiHelper
import mezz.jei.api.recipe.IFocusGroup
import mezz.jei.api.recipe.RecipeIngredientRole
import mezz.jei.api.recipe.RecipeType
import mezz.jei.api.recipe.category.IRecipeCategory
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * JEI recipe category for Cobblemon Pasture job cards.
 *
 * Layout (176×118 px):
 * ┌─────────────────────────────────────┐
 * │ <job title>          [cooldown/cont] │
 * │                                     │
 * │  [pkmn]  [input]  →  [outputs]      │
 * │                                     │
 * │ Requires: <requirements>            │
 * │ <action description>               │
 * │ Pasture: Xs cooldown / Continuous   │
 * │ <mod footer>                        │
 * └─────────────────────────────────────┘
 */
class PokemonPastureRecipeCategory(private val guiHelper: IGuiHelper) : IRecipeCategory<PokemonPastureRecipe> {

    companion object {
        /**
         * Registration and lookup must use this same instance. It identifies the category as
         * cobblemon_jei:pokemon_pasture.
         */
        val RECIPE_TYPE: RecipeType<PokemonPastureRecipe> = RecipeType.create(
            "cobblemon_jei",
            "pokemon_pasture",
            PokemonPastureRecipe::class.java
        )

        // Canvas dimensions
        const val WIDTH = 176
        const val HEIGHT = 118
    }

    override fun getRecipeType(): RecipeType<PokemonPastureRecipe> = RECIPE_TYPE

    override fun getTitle(): Component = Component.translatable("gui.cobblemon_jei.category.pokemon_pasture")

    // Blank background — everything is drawn in draw()
    override fun getBackground(): IDrawable = guiHelper.createBlankDrawable(WIDTH, HEIGHT)

    // Pasture block as icon in the JEI category tab
    override fun getIcon(): IDrawable {
        // Throwable is caught so that any failure resolving the Cobblemon block still yields an
        // icon, falling back to a hay block.
        val stack = try {
            ItemStack(CobblemonBlocks.PASTURE)
        } catch (e: Throwable) {
            ItemStack(Items.HAY_BLOCK)
        }
        return guiHelper.createDrawableItemStack(stack)
    }

    // -------------------------------------------------------------------------
    // Slot layout
    // -------------------------------------------------------------------------
    // Input row (y=32): [Pkmn slot] [Input slot], followed by an arrow and the
    // output slots on the right. The output arrangement adapts to the number
    // of outputs (see calculateOutputSlotPosition).
    // -------------------------------------------------------------------------

    override fun setRecipe(builder: IRecipeLayoutBuilder, recipe: PokemonPastureRecipe, focuses: IFocusGroup) {
        // ---- Input row: pokemon → input item ----
        val pokeSlotX = 22
        val targetSlotX = 52
        val slotY = 32

        // The -1,-1 offset centres the 18px slot background around the 16px item. Each eligible
        // species becomes one alternative in this single slot.
        val pokeSlot: IRecipeSlotBuilder = builder.addSlot(RecipeIngredientRole.INPUT, pokeSlotX, slotY)
            .setBackground(guiHelper.slotDrawable, -1, -1)
        for (poke in recipe.eligiblePokemon) {
            pokeSlot.addIngredient(PokemonSpeciesIngredient.TYPE, poke)
        }

        builder.addSlot(RecipeIngredientRole.INPUT, targetSlotX, slotY)
            .setBackground(guiHelper.slotDrawable, -1, -1)
            .addIngredients(VanillaTypes.ITEM_STACK, recipe.targetInputs)

        // ---- Output slots; empty output lists get no slot ----
        val outputs = recipe.outputs
        val outputCount = outputs.size

        for (i in outputs.indices) {
            // Positions are computed from the full outputs size, so an empty output list still
            // holds its place in the layout even though it gets no slot.
            val (slotX, slotOutY) = calculateOutputSlotPosition(i, outputCount)
            val slotStacks = outputs[i]
            if (slotStacks.isNotEmpty()) {
                builder.addSlot(RecipeIngredientRole.OUTPUT, slotX, slotOutY)
                    .setBackground(guiHelper.slotDrawable, -1, -1)
                    .addItemStacks(slotStacks)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Custom draw: title bar, arrows, badges, text lines
    // -------------------------------------------------------------------------
    override fun draw(
        recipe: PokemonPastureRecipe,
        recipeSlotsView: IRecipeSlotsView,
        guiGraphics: GuiGraphics,
        mouseX: Double,
        mouseY: Double
    ) {
        val font: Font = Minecraft.getInstance().font

        // ---- Background panel ----
        guiGraphics.fill(0, 0, WIDTH, HEIGHT, 0xFF141519.toInt())                                   // outer border
        // Fills are layered in order, each painting over the previous one, so this order must be
        // kept.
        guiGraphics.fill(1, 1, WIDTH - 1, HEIGHT - 1, 0xFF1C1E24.toInt())                          // inner fill
        guiGraphics.fill(2, 2, WIDTH - 2, 20, 0xFF242630.toInt())                                   // title bar bg

        // ---- Title bar: job name + cooldown badge ----
        val badgeText = if (recipe.isContinuous)
            Component.translatable("gui.cobblemon_jei.category.pokemon_pasture.continuous").string
        else
            "${recipe.cooldownSeconds}s"

        val badgeW = font.width(badgeText)
        // The badge is right-aligned 10px from the edge. Example: text 30px wide gives badgeX 136,
        // a background from 132 to 172, and text starting at 135.
        val badgeX = WIDTH - badgeW - 10
        val badgeColor = if (recipe.isContinuous) 0xFF2ED573.toInt() else 0xFFFFA502.toInt() // green/orange
        guiGraphics.fill(badgeX - 4, 3, WIDTH - 4, 18, 0xFF101216.toInt())
        guiGraphics.drawString(font, badgeText, badgeX - 1, 6, badgeColor, false)

        // Job title (clipped if too long)
        val titleText = recipe.jobTitle.string
        // The title starts at x=6, so at full width it ends at badgeX-6, which is 2px before the
        // badge background.
        val maxTitleWidth = badgeX - 12
        val displayTitle = if (font.width(titleText) > maxTitleWidth) {
            // The title is cut 6px shorter than the limit to leave room for the ellipsis.
            font.plainSubstrByWidth(titleText, maxTitleWidth - 6) + "…"
        } else titleText
        guiGraphics.drawString(font, displayTitle, 6, 6, 0xFFFFFFFF.toInt(), false)

        // ---- Slot background borders (drawn manually over JEI slot backgrounds) ----
        val pokeSlotX = 22
        // These coordinates must stay equal to the ones in setRecipe. Each border starts one pixel
        // up and left of the 16px slot to form an 18px frame.
        val targetSlotX = 52
        val slotY = 32

        // Pokemon slot border
        drawSlotBorder(guiGraphics, pokeSlotX - 1, slotY - 1, 0xFF3D4050.toInt())
        // Target item slot border (amber tint)
        drawSlotBorder(guiGraphics, targetSlotX - 1, slotY - 1, 0xFFE1B12C.toInt())

        // Arrow between input and output slots
        val arrowX = targetSlotX + 26
        // The arrow starts at arrowX=78 and ends at 95, left of the nearest output frame at x=101.
        guiGraphics.fill(arrowX + 1, slotY + 8, arrowX + 13, slotY + 10, 0xFF54A0FF.toInt())
        guiGraphics.fill(arrowX + 11, slotY + 6, arrowX + 15, slotY + 12, 0xFF54A0FF.toInt())
        guiGraphics.fill(arrowX + 14, slotY + 7, arrowX + 17, slotY + 11, 0xFF54A0FF.toInt())

        // ---- Output slot borders ----
        val outputCount = recipe.outputs.size
        // Borders are drawn for every entry of outputs, including empty ones that setRecipe gave
        // no slot. The count must match setRecipe so the frames line up.
        for (i in 0 until outputCount) {
            val (slotX, slotOutY) = calculateOutputSlotPosition(i, outputCount)
            drawSlotBorder(guiGraphics, slotX - 1, slotOutY - 1, 0xFF2ED573.toInt())
        }

        // ---- Info area ----
        val infoY = 66
        // The panel spans y 66 to 113. The four text lines at infoY+4 to infoY+38 fit inside it.
        guiGraphics.fill(4, infoY, WIDTH - 4, HEIGHT - 5, 0xFF181920.toInt())
        guiGraphics.fill(4, infoY - 1, WIDTH - 4, infoY, 0xFF2F3240.toInt()) // top separator

        val textColor = 0xFFE0E0E0.toInt()   // light grey
        val boldColor = 0xFFFFBE76.toInt()   // light orange
        val dimColor  = 0xFFAAAAAA.toInt()   // grey

        // Requirements line
        val reqLabel = Component.translatable("gui.cobblemon_jei.category.pokemon_pasture.requirements", recipe.requirementsDescription).string
        // Lines are cut to 160px without an ellipsis. Starting at x=8, they end by x=168, inside
        // the panel edge at 172.
        guiGraphics.drawString(font, font.plainSubstrByWidth(reqLabel, WIDTH - 16), 8, infoY + 4, boldColor, false)

        // Action description
        val actionText = recipe.actionDescription.string
        guiGraphics.drawString(font, font.plainSubstrByWidth(actionText, WIDTH - 16), 8, infoY + 16, textColor, false)

        // Cooldown info
        val cdText = if (recipe.isContinuous)
            Component.translatable("gui.cobblemon_jei.category.pokemon_pasture.desc_continuous").string
        else
            Component.translatable("gui.cobblemon_jei.category.pokemon_pasture.desc_cooldown", recipe.cooldownSeconds).string
        guiGraphics.drawString(font, font.plainSubstrByWidth(cdText, WIDTH - 16), 8, infoY + 28, dimColor, false)

        // Mod name footer
        val modText = Component.translatable("gui.cobblemon_jei.category.pokemon_pasture.mod_footer").string
        guiGraphics.drawString(font, font.plainSubstrByWidth(modText, WIDTH - 16), 8, infoY + 38, 0xFF747D8C.toInt(), false)
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun drawSlotBorder(guiGraphics: GuiGraphics, x: Int, y: Int, borderColor: Int) {
        // This draws a one-pixel outline of an 18×18 box. Callers pass the slot position minus
        // one.
        guiGraphics.fill(x, y, x + 18, y + 1, borderColor)       // top
        guiGraphics.fill(x, y + 17, x + 18, y + 18, borderColor) // bottom
        guiGraphics.fill(x, y + 1, x + 1, y + 17, borderColor)  // left
        guiGraphics.fill(x + 17, y + 1, x + 18, y + 17, borderColor) // right
    }

    /**
     * Calculate the screen position for an output slot.
     *
     * Layout strategy: outputs placed to the right of the arrow.
     * - 1 output: single slot
     * - 2 outputs: side by side
     * - 3-4 outputs: 2×2 grid
     * - 5-6 outputs: two rows of three
     * - 7+ outputs: two rows, four or more per row within the same width
     */
    private fun calculateOutputSlotPosition(index: Int, totalOutputs: Int): Pair<Int, Int> {
        return when {
            // Zero outputs also match here, but then no position is requested.
            totalOutputs <= 1 -> {
                // Single output
                Pair(126, 32)
            }
            totalOutputs == 2 -> {
                // Two outputs: spread horizontally
                val baseX = 115
                Pair(baseX + (index * 24), 32)
            }
            totalOutputs <= 4 -> {
                // 3-4 outputs: 2×2 grid
                val baseX = 115
                // Two columns. Example: index 2 gives (115, 43) and index 3 gives (139, 43).
                Pair(baseX + (index % 2) * 24, 23 + (index / 2) * 20)
            }
            totalOutputs <= 6 -> {
                // 5-6 outputs: two rows
                val row = index / 3
                val col = index % 3
                // Three columns 20px apart. Example: index 4 gives (126, 43).
                Pair(106 + col * 20, 23 + row * 20)
            }
            else -> {
                // 7+ outputs: compact, two rows, columns share the 54px span of three 18px steps
                val perRow = (totalOutputs + 1) / 2
                val row = index / perRow
                val col = index % perRow
                Pair(102 + col * (54 / (perRow - 1)), 23 + row * 20)
            }
        }
    }
}
