/*
 * Defines a JEI recipe category that shows a Pokémon species as the input and the items it drops
 * as outputs, each with its chance and quantity. setRecipe registers the ingredient slots and
 * their tooltips, and draw paints the background, title, rolls badge, arrow, slot borders, labels
 * and an info card behind them. Both methods call calculateDropSlotPosition with the same index
 * and drop count, so the painted borders and labels line up with the real slots. Slot borders and
 * tooltip chance lines use the same percentage thresholds to pick their colour.
 */
package fr.milabex.cobblemon_jei.recipe

import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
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

class PokemonDropRecipeCategory(
    private val guiHelper: IGuiHelper
) : IRecipeCategory<PokemonDropRecipe> {

    companion object {
        /**
         * The id "cobblemon_jei:pokemon_drops" links PokemonDropRecipe instances registered with
         * this type to this category.
         */
        val RECIPE_TYPE: RecipeType<PokemonDropRecipe> =
            RecipeType.create("cobblemon_jei", "pokemon_drops", PokemonDropRecipe::class.java)

        // Razmer GUI
        const val WIDTH = 176
        /**
         * Every hard-coded coordinate in setRecipe, draw and calculateDropSlotPosition assumes
         * this 176×112 canvas.
         */
        const val HEIGHT = 112
    }

    override fun getRecipeType() = RECIPE_TYPE

    override fun getTitle(): Component =
        Component.translatable("gui.cobblemon_jei.category.pokemon_drops")

    /**
     * The background is blank and only sets the size, so everything visible is painted in draw.
     */
    override fun getBackground(): IDrawable = guiHelper.createBlankDrawable(WIDTH, HEIGHT)

    override fun getIcon(): IDrawable =
        guiHelper.createDrawableItemStack(ItemStack(Items.DIAMOND_SWORD))

    override fun setRecipe(
        builder: IRecipeLayoutBuilder,
        recipe: PokemonDropRecipe,
        focuses: IFocusGroup
    ) {
        // Vhodnoy predmet — Pokemon (sleva)
        builder
            .addSlot(RecipeIngredientRole.INPUT, 14, 30)
            .setBackground(guiHelper.slotDrawable, -1, -1)
            .addIngredient(PokemonSpeciesIngredient.TYPE, recipe.pokemonIngredient)

        // The drop count, not just the index, picks which layout calculateDropSlotPosition uses,
        // so every slot must be placed with the same total.
        val totalDrops = recipe.drops.size

        // Vykhodnye predmety — adaptivnaya raskladka v zavisimosti ot kolichestva
        recipe.drops.forEachIndexed { index, drop ->
            val (slotX, slotY) = calculateDropSlotPosition(index, totalDrops)

            // The slot background is offset by -1,-1, so the 18-pixel slot frame surrounds the
            // 16-pixel item drawn at slotX, slotY.
            builder
                .addSlot(RecipeIngredientRole.OUTPUT, slotX, slotY)
                .setBackground(guiHelper.slotDrawable, -1, -1)
                .addItemStack(drop.itemStack)
                .also { slotBuilder ->
                    slotBuilder.addTooltipCallback { view, tooltip ->
                        tooltip.add(
                            Component.translatable(
                                "gui.cobblemon_jei.category.pokemon_drops.chance",
                                drop.percentageDisplay
                            ).withStyle(getPercentageChatFormatting(drop.percentage))
                        )
                        tooltip.add(
                            Component.translatable(
                                "gui.cobblemon_jei.category.pokemon_drops.quantity",
                                drop.quantityDisplay
                            ).withStyle(ChatFormatting.GOLD)
                        )
                        // The evolution line is added only for flagged drops, so tooltips are
                        // three or four lines long.
                        if (drop.isEvolutionItem) {
                            tooltip.add(
                                Component.translatable("gui.cobblemon_jei.category.pokemon_drops.evolution_item")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE)
                            )
                        }
                        tooltip.add(
                            Component.translatable("gui.cobblemon_jei.category.pokemon_drops.how_to")
                                .withStyle(ChatFormatting.GRAY)
                        )
                    }
                }
        }
    }

    override fun draw(
        recipe: PokemonDropRecipe,
        recipeSlotsView: IRecipeSlotsView,
        guiGraphics: GuiGraphics,
        mouseX: Double,
        mouseY: Double
    ) {
        val font = Minecraft.getInstance().font

        // ── Fon i ramka ───────────────────────────────────
        guiGraphics.fill(0, 0, WIDTH, HEIGHT, 0xFF141519.toInt())
        // The inner fill is inset by one pixel, which leaves the first fill showing as a 1-pixel
        // frame.
        guiGraphics.fill(1, 1, WIDTH - 1, HEIGHT - 1, 0xFF1C1E24.toInt())

        // ── Polosa zagolovka ─────────────────────────────
        guiGraphics.fill(2, 2, WIDTH - 2, 20, 0xFF242630.toInt())

        // ── Beydzh kolichestva brosov ─
        val rollsText = Component.translatable(
            "gui.cobblemon_jei.category.pokemon_drops.rolls",
            recipe.rollsDisplay
        ).string
        val rollsWidth = font.width(rollsText)
        // The badge is right-aligned: a 40-pixel text gives rollsX = 176 - 40 - 10 = 126, and its
        // backing box runs from x 122 to 172.
        val rollsX = WIDTH - rollsWidth - 10
        guiGraphics.fill(rollsX - 4, 3, WIDTH - 4, 18, 0xFF101216.toInt())
        guiGraphics.drawString(font, rollsText, rollsX - 1, 6, 0xFFFF9F43.toInt(), false)

        // ── Nazvanie Pokemona ────────────────────────────────
        val dexNum = String.format("#%04d", recipe.species.nationalPokedexNumber)
        val pokeName = recipe.species.translatedName.string
        // A null form name adds nothing, so the title is just "#0025 Name" instead of "#0025 Name
        // (form)".
        val formStr = recipe.formName?.let { " ($it)" } ?: ""
        val title = "$dexNum $pokeName$formStr"
        // The title is cut to end 10 pixels before the badge: with rollsX 126 it gets at most 116
        // pixels.
        val maxTitleWidth = rollsX - 10 // Ostavlyaem mesto dlya beydzha
        guiGraphics.drawString(font, font.plainSubstrByWidth(title, maxTitleWidth), 6, 6, 0xFFFFFFFF.toInt(), false)

        // ── Vkhodnoy slot (Pokemon) ────────────────────────────────
        drawSlotBorder(guiGraphics, 13, 29, 0xFF54A0FF.toInt())

        // ── Strelka → ──────────────────────────────────
        val arrowColor = 0xFFEE5253.toInt()
        // The arrow is a 2-pixel-thick shaft with two wider blocks stacked at its right end to
        // make the head, all placed relative to ax and by.
        val ax = 35
        val by = 36
        guiGraphics.fill(ax, by + 2, ax + 8, by + 4, arrowColor)
        guiGraphics.fill(ax + 6, by, ax + 10, by + 6, arrowColor)
        guiGraphics.fill(ax + 9, by + 1, ax + 12, by + 5, arrowColor)

        // ── Sloty kapel: ramka po shansu i podpisi ─────────────────────────────
        val totalDrops = recipe.drops.size
        recipe.drops.forEachIndexed { index, drop ->
            val (slotX, slotY) = calculateDropSlotPosition(index, totalDrops)
            val borderColor = getPercentageColor(drop.percentage)
            // The border sits one pixel up and left of the slot, matching the -1 background offset
            // used in setRecipe.
            drawSlotBorder(guiGraphics, slotX - 1, slotY - 1, borderColor)

            when {
                // With one, two or four drops, each slot has room to its right, so the chance and
                // quantity go there: 21 is the 18-pixel slot plus a 3-pixel gap.
                totalDrops <= 2 || totalDrops == 4 -> {
                    // Tekst sprava ot slota
                    val textX = slotX + 21
                    guiGraphics.drawString(font, drop.percentageDisplay, textX, slotY + 1, borderColor, false)
                    guiGraphics.drawString(font, drop.quantityDisplay, textX, slotY + 10, 0xFFA4B0BE.toInt(), false)
                }
                // slotX + 9 is the slot's horizontal centre, so a 20-pixel label starts at slotX -
                // 1 and sits centred under the slot.
                totalDrops == 3 -> {
                    // Tekst pod slotom, po tsentru
                    val pctX = slotX + 9 - font.width(drop.percentageDisplay) / 2
                    val qtyX = slotX + 9 - font.width(drop.quantityDisplay) / 2
                    guiGraphics.drawString(font, drop.percentageDisplay, pctX, slotY + 20, borderColor, false)
                    guiGraphics.drawString(font, drop.quantityDisplay, qtyX, slotY + 29, 0xFFA4B0BE.toInt(), false)
                }
                else -> {
                    // Tolko protsent pod slotom
                    val pctX = slotX + 9 - font.width(drop.percentageDisplay) / 2
                    // With five or more drops, the rows are too close together for two lines, so
                    // only the chance is shown.
                    guiGraphics.drawString(font, drop.percentageDisplay, pctX, slotY + 19, borderColor, false)
                }
            }
        }

        // ── Informatsionnaya karta vnizu ───────────────────────────────────
        val cardY = 72
        // The card height is 112 - 72 - 5 = 35, so the card covers y 72 to 107 and leaves a
        // 5-pixel bottom margin.
        val cardH = HEIGHT - cardY - 5
        val cardX = 4
        val cardW = WIDTH - 8

        guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + cardH, 0xFF181920.toInt())
        // Tonkaya liniya nad kartoy
        guiGraphics.fill(cardX, cardY - 1, cardX + cardW, cardY, 0xFF2F3240.toInt())

        val rollsDesc = Component.translatable(
            "gui.cobblemon_jei.category.pokemon_drops.rolls_desc",
            recipe.rollsDisplay
        ).string
        // Each card line is cut to 160 pixels (cardW - 8), so long translations never spill past
        // the card's right edge.
        guiGraphics.drawString(
            font,
            font.plainSubstrByWidth(rollsDesc, cardW - 8),
            cardX + 4,
            cardY + 4,
            0xFFFFBE76.toInt(),
            false
        )

        val hintText = Component.translatable("gui.cobblemon_jei.category.pokemon_drops.how_to").string
        guiGraphics.drawString(
            font,
            font.plainSubstrByWidth(hintText, cardW - 8),
            cardX + 4,
            cardY + 15,
            0xFFE0E0E0.toInt(),
            false
        )

        val lootingText = Component.translatable("gui.cobblemon_jei.category.pokemon_drops.looting_hint").string
        guiGraphics.drawString(
            font,
            font.plainSubstrByWidth(lootingText, cardW - 8),
            cardX + 4,
            cardY + 25,
            0xFF747D8C.toInt(),
            false
        )
    }

    // Risuet ramku slota zadannym tsvetom
    private fun drawSlotBorder(guiGraphics: GuiGraphics, x: Int, y: Int, borderColor: Int) {
        // The outline is 18×18 pixels; the side lines run from y+1 to y+17, so they don't paint
        // over the corners already drawn by the top and bottom lines.
        guiGraphics.fill(x, y, x + 18, y + 1, borderColor)           // verkhnyaya liniya
        guiGraphics.fill(x, y + 17, x + 18, y + 18, borderColor)      // nizhnyaya liniya
        guiGraphics.fill(x, y + 1, x + 1, y + 17, borderColor) // levaya liniya
        guiGraphics.fill(x + 17, y + 1, x + 18, y + 17, borderColor) // pravaya liniya
    }

    // Raspolozhenie slota kapli v zavisimosti ot obshchego kolichestva kapel
    // Vozvraschaet par (x, y) dlya levogo verhnego ugla slota
    private fun calculateDropSlotPosition(index: Int, total: Int): Pair<Int, Int> {
        // Example layouts: two drops sit at x 58 and 116; three sit at x 56, 96 and 136 on y 24;
        // with five, the second row's two slots start at x 76 and 116, centred under the first
        // row's three; with six or more, index 4 gives column 1, row 1, so (96, 47).
        return when (total) {
            1 -> Pair(92, 30)
            2 -> Pair(58 + (index * 58), 30)
            3 -> Pair(56 + (index * 40), 24)
            4 -> {
                val col = index % 2
                val row = index / 2
                Pair(58 + (col * 58), 24 + (row * 22))
            }
            5 -> if (index < 3) Pair(56 + (index * 40), 23) else Pair(76 + ((index - 3) * 40), 48)
            else -> {
                val col = index % 3
                val row = index / 3
                Pair(56 + (col * 40), 23 + (row * 24))
            }
        }
    }

    // Tsvet v zavisimosti ot veroyatnosti kapli
    private fun getPercentageColor(percentage: Float): Int = when {
        // The checks run from highest to lowest, so the first threshold met wins: 100 gives green,
        // 35 gives blue, 12.5 gives yellow and 2 gives red.
        percentage >= 100f -> 0xFF2ED573.toInt()
        percentage >= 20f -> 0xFF54A0FF.toInt()
        percentage >= 5f -> 0xFFFECA57.toInt()
        else -> 0xFFFF6B6B.toInt()
    }

    // Formatirovanie chata dlya vsplyvayushchey podskazki
    private fun getPercentageChatFormatting(percentage: Float): ChatFormatting = when {
        // Uses the same thresholds as getPercentageColor, so the tooltip chance line roughly
        // matches the slot border colour.
        percentage >= 100f -> ChatFormatting.GREEN
        percentage >= 20f -> ChatFormatting.AQUA
        percentage >= 5f -> ChatFormatting.YELLOW
        else -> ChatFormatting.RED
    }
}
