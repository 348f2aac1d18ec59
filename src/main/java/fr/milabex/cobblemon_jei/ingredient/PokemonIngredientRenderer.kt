/*
 * Draws a Pokémon species ingredient in a 16x16 JEI slot and builds its hover tooltip. render
 * draws the ingredient's lazily built item stack with its decorations, and switches to a bundled
 * texture when that stack is empty. getTooltip stacks a title, a type line and a generation line,
 * adding the resource id and form aspects only for advanced tooltips. Type names are mapped to
 * chat colors through a case-insensitive lookup.
 */
package fr.milabex.cobblemon_jei.ingredient

import mezz.jei.api.ingredients.IIngredientRenderer
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.TooltipFlag

class PokemonIngredientRenderer : IIngredientRenderer<PokemonSpeciesIngredient> {
    companion object {
        // Icon drawn when the ingredient has no item stack.
        private val FALLBACK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon_jei", "textures/gui/cobblemon_icon.png")
    }

    override fun render(guiGraphics: GuiGraphics, ingredient: PokemonSpeciesIngredient) {
        val stack = ingredient.itemStack
        // PokemonSpeciesIngredient.itemStack yields ItemStack.EMPTY when building the stack
        // throws, so this check is what routes failed species to the fallback icon instead of
        // drawing nothing.
        if (!stack.isEmpty) {
            guiGraphics.renderItem(stack, 0, 0)
            guiGraphics.renderItemDecorations(Minecraft.getInstance().font, stack, 0, 0)
        } else {
            this.renderFallbackIcon(guiGraphics, ingredient)
        }
    }

    /**
     * Lines are added in a fixed order: title, types, generation, then the optional advanced
     * lines. The "%04d" pattern pads the dex number to four digits, so species 25 shows as "#0025
     * " before its name.
     */
    override fun getTooltip(ingredient: PokemonSpeciesIngredient, tooltipFlag: TooltipFlag): List<Component> {
        val tooltip = mutableListOf<Component>()

        // Line 1: Dex number + name
        val titleLine = Component.literal("#%04d ".format(ingredient.species.nationalPokedexNumber))
            .withStyle(ChatFormatting.GOLD)
            .append(
                ingredient.species.translatedName.copy()
                    .withStyle(ChatFormatting.BOLD, ChatFormatting.WHITE)
            )

        // Form info
        val form = ingredient.form
        // Blank and "normal" form names add no suffix; "alolan" becomes " (Alolan)" in gray, the
        // same rule getDisplayName in the helper applies.
        if (form.name.isNotBlank() && form.name != "normal") {
            val formDisplay = form.name.replaceFirstChar { it.uppercase() }
            titleLine.append(
                Component.literal(" ($formDisplay)")
                    .withStyle(ChatFormatting.GRAY)
            )
        }
        tooltip.add(titleLine)

        // Line 2: Types
        val typeLine = Component.translatable("gui.cobblemon_jei.ingredient.type")
            .withStyle(ChatFormatting.DARK_GRAY)
            .append(ingredient.primaryType.displayName.copy().withStyle(getTypeColor(ingredient.primaryType.name)))
        // The separator and the second type are appended only when a secondary type exists, giving
        // for example "Fire / Flying" with each name in its own color.
        ingredient.secondaryType?.let { secondary ->
            typeLine.append(Component.literal(" / ").withStyle(ChatFormatting.DARK_GRAY))
                .append(secondary.displayName.copy().withStyle(getTypeColor(secondary.name)))
        }
        tooltip.add(typeLine)

        // Line 3: Generation
        tooltip.add(
            Component.translatable("gui.cobblemon_jei.ingredient.generation", ingredient.generation)
                .withStyle(ChatFormatting.DARK_AQUA)
        )

        // Line 4: ID and aspects (Advanced)
        if (tooltipFlag.isAdvanced) {
            // Reached only when the tooltip flag is advanced, so ordinary hovering never shows the
            // id or aspects.
            tooltip.add(
                Component.translatable("gui.cobblemon_jei.ingredient.id", ingredient.species.resourceIdentifier.toString())
                    .withStyle(ChatFormatting.DARK_GRAY)
            )
            // Forms without aspects produce no empty aspects line.
            if (form.aspects.isNotEmpty()) {
                tooltip.add(
                    Component.translatable("gui.cobblemon_jei.ingredient.aspects", form.aspects.joinToString(", "))
                        .withStyle(ChatFormatting.DARK_GRAY)
                )
            }
        }

        return tooltip
    }

    /**
     * These 16x16 bounds match the area that renderItem fills and the size of the fallback blit,
     * both drawn from offset 0,0.
     */
    override fun getWidth(): Int = 16
    override fun getHeight(): Int = 16

    /**
     * The texture is declared as 16x16 and sampled from UV 0,0 over 16x16 pixels, so the whole
     * image fills the slot unscaled.
     */
    private fun renderFallbackIcon(guiGraphics: GuiGraphics, ingredient: PokemonSpeciesIngredient) {
        // Draw the mod's fallback texture
        guiGraphics.blit(FALLBACK_ICON, 0, 0, 0f, 0f, 16, 16, 16, 16)
    }

    /**
     * Lowercasing lets "FIRE" and "fire" match. Unknown names fall back to white, and several
     * types share one color, for example flying, psychic and fairy all use light purple.
     */
    private fun getTypeColor(typeName: String): net.minecraft.ChatFormatting = when (typeName.lowercase()) {
        "fire" -> net.minecraft.ChatFormatting.RED
        "water" -> net.minecraft.ChatFormatting.BLUE
        "grass" -> net.minecraft.ChatFormatting.GREEN
        "electric" -> net.minecraft.ChatFormatting.YELLOW
        "ice" -> net.minecraft.ChatFormatting.AQUA
        "fighting" -> net.minecraft.ChatFormatting.DARK_RED
        "poison" -> net.minecraft.ChatFormatting.DARK_PURPLE
        "ground" -> net.minecraft.ChatFormatting.GOLD
        "flying" -> net.minecraft.ChatFormatting.LIGHT_PURPLE
        "psychic" -> net.minecraft.ChatFormatting.LIGHT_PURPLE
        "bug" -> net.minecraft.ChatFormatting.DARK_GREEN
        "rock" -> net.minecraft.ChatFormatting.GRAY
        "ghost" -> net.minecraft.ChatFormatting.DARK_BLUE
        "dragon" -> net.minecraft.ChatFormatting.DARK_AQUA
        "dark" -> net.minecraft.ChatFormatting.BLACK
        "steel" -> net.minecraft.ChatFormatting.GRAY
        "fairy" -> net.minecraft.ChatFormatting.LIGHT_PURPLE
        else -> net.minecraft.ChatFormatting.WHITE
    }
}
