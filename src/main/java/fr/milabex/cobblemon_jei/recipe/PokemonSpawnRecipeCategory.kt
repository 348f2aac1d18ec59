/*
 * Builds a JEI recipe category that shows one Pokémon species per page. Each page has an output
 * slot for the species, a header with dex number, name, type chips and three small square
 * controls, and a body that is either natural-spawn details, a legendary-monument card or a
 * no-spawn notice. draw repaints everything on every frame from the PokemonSpawnRecipe and from
 * live state in SpawnConditionEvaluator, GoalService, PokemonDataRepository and
 * StructureOverlayManager. getTooltipStrings and handleInput hit-test the same hard-coded pixel
 * boxes that draw paints, so the goal button at x 138 and the confidence badge at x 120 must move
 * together in all three methods.
 */
package fr.milabex.cobblemon_jei.recipe

import com.mojang.blaze3d.platform.InputConstants

import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.data.SpawnConditionEvaluator
import fr.milabex.cobblemon_jei.data.repository.PokemonDataRepository
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.domain.model.SpawnDataConfidence
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import fr.milabex.cobblemon_jei.journeymap.structure.StructureOverlayManager

import java.util.Locale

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
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Holds no state besides guiHelper, which builds the background, icon and slot drawables. Every
 * other value is recomputed on each draw, tooltip or input call.
 */
class PokemonSpawnRecipeCategory(private val guiHelper: IGuiHelper) : IRecipeCategory<PokemonSpawnRecipe> {

    companion object {
        /**
         * Registered under namespace cobblemon_jei with path pokemon_spawns. getRecipeType returns
         * this same instance.
         */
        val RECIPE_TYPE = RecipeType.create("cobblemon_jei", "pokemon_spawns", PokemonSpawnRecipe::class.java)
        /**
         * WIDTH and HEIGHT size the blank background and bound every fill and fit check in the
         * draw helpers, which keep text within WIDTH minus 6 or minus 8.
         */
        const val WIDTH = 176
        const val HEIGHT = 130
    }

    override fun getRecipeType(): RecipeType<PokemonSpawnRecipe> = RECIPE_TYPE

    override fun getTitle(): Component = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns")

    /**
     * A blank drawable, because all visuals are painted by draw.
     */
    override fun getBackground(): IDrawable = guiHelper.createBlankDrawable(WIDTH, HEIGHT)

    /**
     * Tries a 16x16 texture from the mod's own namespace. If building it throws anything at all,
     * the icon falls back to a compass item drawable.
     */
    override fun getIcon(): IDrawable {
        return try {
            val path = ResourceLocation.fromNamespaceAndPath("cobblemon_jei", "textures/gui/cobblemon_icon.png")
            return guiHelper.drawableBuilder(path, 0, 0, 16, 16).setTextureSize(16, 16).build()
        } catch (e: Throwable) {
            guiHelper.createDrawableItemStack(ItemStack(Items.COMPASS))
        }
    }

    /**
     * Only one slot is declared: the species as an OUTPUT at (7,7), inside the frame that draw
     * paints from 5 to 25. The slot background is offset by -1,-1 so it lines up around the
     * ingredient.
     */
    override fun setRecipe(builder: IRecipeLayoutBuilder, recipe: PokemonSpawnRecipe, focuses: IFocusGroup) {
        builder.addSlot(RecipeIngredientRole.OUTPUT, 7, 7)
            .setBackground(guiHelper.slotDrawable, -1, -1)
            .addIngredient(PokemonSpeciesIngredient.TYPE, recipe.pokemonIngredient)
    }

    /**
     * Paints from back to front: console background, info panel, slot frame, header text, badges,
     * type chips, then one of three body cards. Later fills cover earlier ones, so reordering
     * changes what is visible. mouseX and mouseY are not used here; hover behaviour lives in
     * getTooltipStrings.
     */
    override fun draw(recipe: PokemonSpawnRecipe, recipeSlotsView: IRecipeSlotsView, guiGraphics: GuiGraphics, mouseX: Double, mouseY: Double) {
        val font = Minecraft.getInstance().font

        // Console background
        guiGraphics.fill(0, 0, WIDTH, HEIGHT, -0xebeae7)
        // Inset by one pixel over the first fill, which leaves a border of the outer colour around
        // the whole category.
        guiGraphics.fill(1, 1, WIDTH - 1, HEIGHT - 1, -0xe3e1dc)

        // Info panel (Data Log / Spawn status)
        guiGraphics.fill(2, 2, WIDTH - 2, 28, -0xdbd9d0)

        // Frame around the Pokémon slot
        guiGraphics.fill(5, 5, 25, 6, -0xc2bfb0) // Top
        guiGraphics.fill(5, 24, 25, 25, -0xc2bfb0) // Bottom
        guiGraphics.fill(5, 6, 6, 24, -0xc2bfb0) // Left
        guiGraphics.fill(24, 6, 25, 24, -0xc2bfb0) // Right
        
        // Header titles (Pokedex index and Name)
        val dexStr = String.format("#%04d", recipe.species.nationalPokedexNumber)
        val nameText = recipe.species.translatedName.string
        // Joins the padded dex number and the name. For example, dex 25 with the name Pikachu
        // gives "#0025 Pikachu"; %04d pads to four digits, and longer numbers print in full.
        val headerTitle = "$dexStr $nameText"
        // Drawn in white at x 28, just right of the slot frame, without a shadow.
        guiGraphics.drawString(font, headerTitle, 28, 6, -1, false)

        // Dynamic Spawn Status Badge
        val mc = Minecraft.getInstance()
        val player = mc.player
        val level = mc.level
        // The spawn-status badge needs a live player and level, so it is absent when no world is
        // loaded. The goal and confidence badges are drawn in either case.
        if (player != null && level != null) {
            // evaluate runs on every frame while this page is visible. Its status supplies both
            // the badge colour and the one-glyph icon.
            val eval = SpawnConditionEvaluator.evaluate(player, level, recipe.species, recipe.form)
            val badgeIconX = 156
            val badgeIconY = 6
            // The badge covers x 156..170. It is the rightmost of three 14x12 squares spaced 18
            // pixels apart, at 120, 138 and 156.
            guiGraphics.fill(badgeIconX, badgeIconY, badgeIconX + 14, badgeIconY + 12, eval.status.badgeColor)
            guiGraphics.drawString(font, eval.status.icon, badgeIconX + 4, badgeIconY + 2, -1, false)
        }

        // Exploration Target Button (Square focus toggle)
        val goalBtnX = 138
        val goalBtnY = 6
        // Queried on every frame, so the star reflects a toggle from handleInput on the next frame
        // without any flag stored here.
        val isGoalActive = GoalService.isTargetActive(recipe.species.resourceIdentifier)
        val goalBg = if (isGoalActive) -0x2cac00 else -0xd3c1b0
        val goalBorder = if (isGoalActive) -0xc63ee else -0xb59a8e
        // Fills the box first, then paints four one-pixel edges (top row, bottom row, left column,
        // right column) to give a bordered 14x12 square.
        guiGraphics.fill(goalBtnX, goalBtnY, goalBtnX + 14, goalBtnY + 12, goalBg)
        guiGraphics.fill(goalBtnX, goalBtnY, goalBtnX + 14, goalBtnY + 1, goalBorder)
        guiGraphics.fill(goalBtnX, goalBtnY + 11, goalBtnX + 14, goalBtnY + 12, goalBorder)
        guiGraphics.fill(goalBtnX, goalBtnY, goalBtnX + 1, goalBtnY + 12, goalBorder)
        guiGraphics.fill(goalBtnX + 13, goalBtnY, goalBtnX + 14, goalBtnY + 12, goalBorder)
        // Filled star when the species is an active goal, hollow star otherwise.
        val goalIcon = if (isGoalActive) "★" else "☆"
        guiGraphics.drawString(font, goalIcon, goalBtnX + 4, goalBtnY + 2, -1, false)

        // Data Confidence Badge (Next to Goal Button)
        val confBtnX = 120
        val confBtnY = 6
        val snapshot = PokemonDataRepository.snapshot
        // Confidence is looked up by species.name, whereas goals use resourceIdentifier.
        // getTooltipStrings makes the same name lookup, so the badge and its tooltip agree.
        val confidence = snapshot.getSpawnConfidence(recipe.species.name)
        // This when is an expression with no else, so it must cover every SpawnDataConfidence
        // value. A new enum value will not compile here or in getTooltipStrings until both handle
        // it.
        val (confBg, confChar) = when (confidence) {
            SpawnDataConfidence.EXACT_DATA -> Pair(-0xd851a0, "✓")
            SpawnDataConfidence.PARTIALLY_SUPPORTED -> Pair(-0xe3bf1, "~")
            SpawnDataConfidence.FALLBACK_SCANNED -> Pair(-0xcb6725, "•")
            SpawnDataConfidence.UNKNOWN -> Pair(-0x807373, "?")
        }
        guiGraphics.fill(confBtnX, confBtnY, confBtnX + 14, confBtnY + 12, confBg)
        guiGraphics.drawString(font, confChar, confBtnX + 4, confBtnY + 2, -1, false)

        // Primary & Secondary Types badges
        var typeX = 28
        // Upper-cased with Locale.ROOT so the chip text does not depend on the player's system
        // locale.
        val primaryTypeName = recipe.form.primaryType.displayName.string.uppercase(Locale.ROOT)
        // The colour keys off the internal type name, not the translated display name, so
        // translations never change chip colours.
        val primaryColor = getElementColor(recipe.form.primaryType.name)

        // Chip width is the text width plus 6, which leaves 3 pixels of padding on each side. For
        // a 20-pixel name the chip spans 28..54, and the next chip starts at 58 because of the
        // 4-pixel gap added below.
        val badgeW1 = font.width(primaryTypeName) + 6
        guiGraphics.fill(typeX, 17, typeX + badgeW1, 25, primaryColor)
        guiGraphics.drawString(font, primaryTypeName, typeX + 3, 18, -1, false)
        typeX += badgeW1 + 4

        // Single-typed forms have no secondary type. In that case only one chip is drawn and the
        // advanced typeX goes unused.
        val secondaryType = recipe.form.secondaryType
        if (secondaryType != null) {
            val secTypeName = secondaryType.displayName.string.uppercase(Locale.ROOT)
            val secColor = getElementColor(secondaryType.name)
            val badgeW2 = font.width(secTypeName) + 6
            guiGraphics.fill(typeX, 17, typeX + badgeW2, 25, secColor)
            guiGraphics.drawString(font, secTypeName, typeX + 3, 18, -1, false)
        }

        // Monument status is checked first, so a recipe flagged as both a monument and a natural
        // spawn shows only the monument card. The no-spawn card appears only when neither flag is
        // set.
        if (recipe.isMonumentSpawn) {
            drawMonumentCard(guiGraphics, font, recipe)
        } else if (!recipe.isNaturalSpawn) {
            drawNoSpawnCard(guiGraphics, font)
        } else {
            drawSpawnDetails(guiGraphics, font, recipe)
        }
    }

    /**
     * Lays out rows at y 28, 39, 50 and 61, then a biome box from 73 to 124. Each row draws a grey
     * label and starts its value 4 pixels after the label's width. A second value on a row goes at
     * a clamped x and is skipped entirely if it would pass the right edge.
     */
    private fun drawSpawnDetails(guiGraphics: GuiGraphics, font: Font, recipe: PokemonSpawnRecipe) {
        // ── Row 1: RARITY & WEIGHT ──
        val rarityComp = formatBucket(recipe.bucket)
        val rarityColor = getBucketColor(recipe.bucket)
        // Locale.ROOT keeps the decimal point as a dot. A weight of 12.345 prints as 12.3.
        val weightText = String.format(Locale.ROOT, "%.1f", recipe.weight)
        val rarityLabel = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.rarity_label").string
        guiGraphics.drawString(font, rarityLabel, 8, 28, -0x555556, false)
        val weightLabel = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.weight_label", weightText).string
        // The bucket name and the weight label are joined into one string so both are drawn in the
        // bucket colour.
        val rarityFull = rarityComp.string + " " + weightLabel
        guiGraphics.drawString(font, rarityFull, 8 + font.width(rarityLabel) + 4, 28, rarityColor, false)

        // ── Row 2: WORLD & CONTEXT ──
        val dimLabel = formatDimension(recipe.dimensions)
        val worldLabel = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.world_label").string
        guiGraphics.drawString(font, worldLabel, 8, 39, -0x555556, false)
        val worldStartX = 8 + font.width(worldLabel) + 4
        guiGraphics.drawString(font, dimLabel, worldStartX, 39, -0xe22e5f, false)
        
        val contextLabel = formatContext(recipe.context)
        val dimEndX = worldStartX + font.width(dimLabel)
        // Starts the context 8 pixels after the dimension, clamped into 88..115 so contexts line
        // up in a column. A dimension ending at x 60 gives 68, which is raised to 88; one ending
        // at 120 gives 128, which is lowered to 115.
        val posX = (dimEndX + 8).coerceIn(88, 115)
        // The dot and context are drawn only if the text ends by x 168 (WIDTH minus 8). Otherwise
        // the row shows just the dimension.
        if (posX + font.width(contextLabel) <= WIDTH - 8) {
            // The dot sits 5 pixels left of the value, inside the 8-pixel gap.
            guiGraphics.drawString(font, "•", posX - 5, 39, -0x99999a, false) // Dot separator
            guiGraphics.drawString(font, contextLabel, posX, 39, -0xab5f01, false)
        }

        // ── Row 3: LEVEL & Y-RANGE ──
        val levelsLabel = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.levels_label").string
        guiGraphics.drawString(font, levelsLabel, 8, 50, -0x555556, false)
        val levelsRange = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.level_range", recipe.levelMin, recipe.levelMax).string
        val levelsStartX = 8 + font.width(levelsLabel) + 4
        guiGraphics.drawString(font, levelsRange, levelsStartX, 50, -0x1f1f20, false)
        
        // The Y range is optional. With one bound it shows as Y≥n or Y≤n; with both it shows as
        // Y:min..max, so minY 0 and maxY 64 gives Y:0..64.
        if (recipe.minY != null || recipe.maxY != null) {
            val yRange = when {
                recipe.minY != null && recipe.maxY != null -> "Y:${recipe.minY}..${recipe.maxY}"
                recipe.minY != null -> "Y≥${recipe.minY}"
                else -> "Y≤${recipe.maxY}"
            }
            // Uses the same 88..115 clamp as the context on row 2, but the fit test includes the
            // dot and space and allows text up to x 170 (WIDTH minus 6).
            val yX = (levelsStartX + font.width(levelsRange) + 8).coerceIn(88, 115)
            if (yX + font.width("• $yRange") <= WIDTH - 6) {
                guiGraphics.drawString(font, "•", yX - 5, 50, -0x99999a, false)
                guiGraphics.drawString(font, yRange, yX, 50, -0x5afe, false) // Orange
            }
        }

        // ── Row 4: TIME & WEATHER ──
        val timeLabel = formatTime(recipe.timeRange)
        // Unknown time or weather strings fall back to the "any" translation, so an unrecognised
        // value still renders text.
        val weatherLabel = formatWeather(recipe.weather)
        val timeTitle = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.time_label").string
        guiGraphics.drawString(font, timeTitle, 8, 61, -0x555556, false)
        val timeStartX = 8 + font.width(timeTitle) + 4
        guiGraphics.drawString(font, timeLabel.string, timeStartX, 61, -0x115c6, false) // Amber/golden
        
        val timeEndX = timeStartX + font.width(timeLabel.string)
        val weatherTitle = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.weather_label").string
        // Weather uses a narrower clamp of 86..108. The fit test measures the title and the value
        // together, because both are drawn.
        val weatherX = (timeEndX + 8).coerceIn(86, 108)
        if (weatherX + font.width("$weatherTitle ${weatherLabel.string}") <= WIDTH - 6) {
            guiGraphics.drawString(font, "•", weatherX - 5, 61, -0x99999a, false)
            guiGraphics.drawString(font, weatherTitle, weatherX, 61, -0x555556, false)
            // The value starts 4 pixels after the weather title, matching the label spacing used
            // on the other rows.
            guiGraphics.drawString(font, weatherLabel.string, weatherX + font.width(weatherTitle) + 4, 61, -0xb72405, false) // Sky blue
        }

        // ── Rows 5-6: BIOMES (Highlighted) ──
        val biomeBoxY = 73
        // The box spans x 6..170 and y 73..124. With text at 76, 88 and 100 it holds the title
        // plus at most two lines.
        guiGraphics.fill(6, biomeBoxY, WIDTH - 6, 124, -0xe7e6e0) // Darker background for contrast
        guiGraphics.fill(5, biomeBoxY - 1, WIDTH - 5, biomeBoxY, -0xd0cdc0) // Top rim
        val biomesTitle = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.biomes").string
        guiGraphics.drawString(font, biomesTitle, 10, biomeBoxY + 3, -0x60bd, false)

        // An empty biome list is shown as "all biomes", not as missing data.
        if (recipe.biomes.isEmpty()) {
            val allBiomes = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.all_biomes").string
            guiGraphics.drawString(font, allBiomes, 10, biomeBoxY + 15, -0x777778, false)
        } else {
            val friendlyBiomes = recipe.biomes.map { formatBiomeName(it) }
            // Only the first three friendly names go on this line, joined by commas, with no width
            // check.
            val firstLine = friendlyBiomes.take(3).joinToString(", ")
            guiGraphics.drawString(font, firstLine, 10, biomeBoxY + 15, -0x1f1f20, false)

            // With more than three biomes, the second line only states how many remain. Five
            // biomes show three names and a count of 2; the tooltip lists all of them.
            if (friendlyBiomes.size > 3) {
                val remaining = friendlyBiomes.size - 3
                val moreText = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.biomes.more", remaining).string
                guiGraphics.drawString(font, moreText, 10, biomeBoxY + 27, -0x777778, false)
            } else if (friendlyBiomes.size > 1) {
                val secondLine = friendlyBiomes.drop(3).take(3).joinToString(", ")
                if (secondLine.isNotEmpty()) {
                    guiGraphics.drawString(font, secondLine, 10, biomeBoxY + 27, -0x1f1f20, false)
                }
            }
        }
    }

    /**
     * Replaces the spawn details for species tied to a legendary monument. The texts are fixed
     * French strings with § formatting codes, which set colours inside the strings on top of the
     * colour argument. The structure name comes from the static monument registry and the location
     * from the overlay manager, with generic texts when either is absent.
     */
    private fun drawMonumentCard(guiGraphics: GuiGraphics, font: Font, recipe: PokemonSpawnRecipe) {
        val startY = 32
        guiGraphics.fill(6, startY, WIDTH - 6, 124, 0x33FFD700) // Translucent gold background
        // Painted after the inner fill and one pixel larger on each side. The two translucent
        // layers blend over the body, and only the outer layer shows on the rim.
        guiGraphics.fill(5, startY - 1, WIDTH - 5, 125, -0x77002900) // Gold outer glow

        guiGraphics.drawString(font, "§6★ [MONUMENT LÉGENDAIRE]", 12, startY + 5, -0x2900, false)

        // Structure details from the static registry
        val info = LegendaryMonumentsCompat.KNOWN_MONUMENTS[recipe.species.name.lowercase()]
        // The registry is keyed by lower-case species name. Species missing from it get a generic
        // sanctuary title.
        val structTitle = info?.structureDisplayName ?: "Sanctuaire d'invocation"
        guiGraphics.drawString(font, "§eStructure : §f$structTitle", 12, startY + 18, -0x1, false)

        // Ritual pedestal block
        val pedestal = recipe.monumentPedestalBlock?.substringAfter(":")?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Piédestal d'autel"
        // The pedestal id loses its namespace, underscores become spaces and only the first letter
        // is capitalised, so minecraft:gold_block becomes "Gold block". A null id gives the
        // generic altar text.
        guiGraphics.drawString(font, "§7Bloc rituel : §b$pedestal", 12, startY + 30, -0x1f1f20, false)

        val dim = formatDimension(recipe.dimensions)
        guiGraphics.drawString(font, "§7Dimension : §a$dim", 12, startY + 42, -0x1f1f20, false)

        // A known location prefers the pedestal position and falls back to the structure position
        // when no pedestal was recorded.
        val discovered = StructureOverlayManager.getDiscoveredMonumentForSpecies(recipe.species.name)
        if (discovered != null) {
            val p = discovered.pedestalPos ?: discovered.pos
            guiGraphics.drawString(font, "§a✔ Découvert à [${p.x}, ${p.y}, ${p.z}]", 12, startY + 55, -0xd12a8d, false)
            guiGraphics.drawString(font, "§6★ Waypoint actif sur la minimap", 12, startY + 67, -0x2900, false)
        } else {
            guiGraphics.drawString(font, "§7Statut : §cNon localisé dans ce monde", 12, startY + 55, -5592406, false)
            guiGraphics.drawString(font, "§8(Explorez les chunks pour le cartographier)", 12, startY + 67, -7829368, false)
        }
    }

    /**
     * Shown when the recipe is neither a monument nor a natural spawn. Every line is a translation
     * key, and the last four are indented to x 16 as a list of other ways to obtain the species.
     */
    private fun drawNoSpawnCard(guiGraphics: GuiGraphics, font: Font) {
        val startY = 36
        guiGraphics.fill(6, startY, WIDTH - 6, 124, 0x22FFA502) // Translucent orange cover
        guiGraphics.fill(5, startY - 1, WIDTH - 5, 125, 0x55FFA502)

        val warn = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.no_spawns.warn").string
        guiGraphics.drawString(font, warn, 12, startY + 6, -0x5afe, false)

        val desc = Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.no_spawns.desc").string
        guiGraphics.drawString(font, desc, 12, startY + 18, -3355444, false)

        guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.no_spawns.obtain").string, 12, startY + 32, -1, false)

        guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.no_spawns.evolution").string, 16, startY + 43, -5592406, false)
        guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.no_spawns.breeding").string, 16, startY + 54, -5592406, false)
        guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.no_spawns.special").string, 16, startY + 65, -5592406, false)
        guiGraphics.drawString(font, Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.no_spawns.quest").string, 16, startY + 76, -5592406, false)
    }

    /**
     * Hit-tests in priority order (goal button, confidence badge, then the monument or
     * natural-spawn body) and returns at the first match. Coordinates are relative to the
     * category's top-left corner, as in draw. An empty list means no tooltip, which is the result
     * over unhandled areas such as the header text.
     */
    override fun getTooltipStrings(recipe: PokemonSpawnRecipe, recipeSlotsView: IRecipeSlotsView, mouseX: Double, mouseY: Double): List<Component> {
        val tooltips = mutableListOf<Component>()

        val goalBtnX = 138
        val goalBtnY = 6
        // The range checks are inclusive, so the hover zone is x 138..152 and y 6..18, one pixel
        // wider and taller than the painted box.
        if (mouseY in goalBtnY.toDouble()..(goalBtnY + 12).toDouble() && mouseX in goalBtnX.toDouble()..(goalBtnX + 14).toDouble()) {
            // Read again rather than cached, so the text matches the star drawn in the same frame.
            val isGoalActive = GoalService.isTargetActive(recipe.species.resourceIdentifier)
            tooltips.add(Component.literal("§6🎯 Objectif d'Exploration").withStyle(ChatFormatting.BOLD))
            if (isGoalActive) {
                tooltips.add(Component.literal("§a✔ Objectif ACTIF").withStyle(ChatFormatting.GREEN))
                tooltips.add(Component.literal("§7Cliquez pour retirer des objectifs"))
            } else {
                tooltips.add(Component.literal("§e+ Ajouter aux objectifs").withStyle(ChatFormatting.YELLOW))
                tooltips.add(Component.literal("§7Suivi au radar et dans les expéditions"))
            }
            return tooltips
        }

        val confBtnX = 120
        val confBtnY = 6
        if (mouseY in confBtnY.toDouble()..(confBtnY + 12).toDouble() && mouseX in confBtnX.toDouble()..(confBtnX + 14).toDouble()) {
            val snapshot = PokemonDataRepository.snapshot
            val confidence = snapshot.getSpawnConfidence(recipe.species.name)

            tooltips.add(Component.literal("§bIndice de Confiance").withStyle(ChatFormatting.BOLD))
            when (confidence) {
                SpawnDataConfidence.EXACT_DATA -> {
                    tooltips.add(Component.literal("§a✓ Données Exactes").withStyle(ChatFormatting.GREEN))
                    tooltips.add(Component.literal("§7Conditions de spawn confirmées par les données du jeu."))
                }
                SpawnDataConfidence.PARTIALLY_SUPPORTED -> {
                    tooltips.add(Component.literal("§e~ Données Partiellement Supportées").withStyle(ChatFormatting.YELLOW))
                    tooltips.add(Component.literal("§7Certaines conditions avancées peuvent être approximées."))
                }
                SpawnDataConfidence.FALLBACK_SCANNED -> {
                    tooltips.add(Component.literal("§b• Données Extraites du Disque").withStyle(ChatFormatting.BLUE))
                    tooltips.add(Component.literal("§7Conditions dérivées du scan de fichiers."))
                }
                SpawnDataConfidence.UNKNOWN -> {
                    tooltips.add(Component.literal("§7? Données Incomplètes").withStyle(ChatFormatting.GRAY))
                    tooltips.add(Component.literal("§7Conditions de spawn non documentées."))
                }
            }
            return tooltips
        }

        // For monument recipes, the monument tooltip answers anywhere outside the two buttons, not
        // just over the card.
        if (recipe.isMonumentSpawn) {
            tooltips.add(Component.literal("★ Monument Légendaire").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
            
            val info = LegendaryMonumentsCompat.KNOWN_MONUMENTS[recipe.species.name.lowercase()]
            val structureDisplayName = info?.structureDisplayName ?: "Sanctuaire d'invocation"
            tooltips.add(Component.literal("Structure : $structureDisplayName").withStyle(ChatFormatting.YELLOW))
            if (recipe.monumentPedestalBlock != null) {
                // Unlike the card, the tooltip shows the raw block id, namespace included.
                tooltips.add(Component.literal("Bloc rituel : " + recipe.monumentPedestalBlock).withStyle(ChatFormatting.AQUA))
            }
            
            val discovered = StructureOverlayManager.getDiscoveredMonumentForSpecies(recipe.species.name)
            if (discovered != null) {
                val p = discovered.pedestalPos ?: discovered.pos
                tooltips.add(Component.literal("Position connue : [${p.x}, ${p.y}, ${p.z}]").withStyle(ChatFormatting.GREEN))
                tooltips.add(Component.literal("Waypoint JourneyMap : Groupe 'Legendary Monument'").withStyle(ChatFormatting.GOLD))
            } else {
                tooltips.add(Component.literal("Non localisé : Détection automatique au chargement du chunk").withStyle(ChatFormatting.GRAY))
            }
            return tooltips
        }

        // If mouse is hovering over the spawn details area
        if (recipe.isNaturalSpawn && mouseY in 36.0..124.0 && mouseX in 6.0..(WIDTH - 6).toDouble()) {
            // Detail tooltips exist only for natural spawns and only over the body area (y
            // 36..124, x 6..170). Each section below is added only when its list or value is
            // present, so the result can still be empty.
            if (recipe.biomes.isNotEmpty()) {
                tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_biomes").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                for (biome in recipe.biomes) {
                    // Entries starting with # are tags. They get a [Tag] prefix and yellow instead
                    // of aqua, and formatBiomeName strips the # from the shown name.
                    val isTag = biome.startsWith("#")
                    val prefix = if (isTag) " • [Tag] " else " • "
                    val style = if (isTag) ChatFormatting.YELLOW else ChatFormatting.AQUA
                    tooltips.add(Component.literal(prefix + formatBiomeName(biome)).withStyle(style))
                }
            }
            if (recipe.antiBiomes.isNotEmpty()) {
                tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_anti_biomes").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                for (anti in recipe.antiBiomes) {
                    // Anti-biomes are listed raw, without formatBiomeName.
                    tooltips.add(Component.literal(" ✗ $anti").withStyle(ChatFormatting.RED))
                }
            }
            if (recipe.structures.isNotEmpty()) {
                tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_structures").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                for (struct in recipe.structures) {
                    tooltips.add(Component.literal(" 🏛 " + formatBlockOrTag(struct)).withStyle(ChatFormatting.LIGHT_PURPLE))
                }
            }
            if (recipe.antiStructures.isNotEmpty()) {
                tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_anti_structures").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                for (struct in recipe.antiStructures) {
                    tooltips.add(Component.literal(" ✗ " + formatBlockOrTag(struct)).withStyle(ChatFormatting.RED))
                }
            }

            // Terrain & altitude tooltips
            val hasTerrain = recipe.minY != null || recipe.maxY != null ||
                             recipe.neededBaseBlocks.isNotEmpty() || recipe.neededNearbyBlocks.isNotEmpty()
            // Component.empty adds a blank spacer line before each new section.
            if (hasTerrain) {
                tooltips.add(Component.empty())
                tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_terrain").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                if (recipe.minY != null || recipe.maxY != null) {
                    val yRange = when {
                        // Here the range reads "min à max", for example "0 à 64", unlike the
                        // compact Y:0..64 on the card.
                        recipe.minY != null && recipe.maxY != null -> "${recipe.minY} à ${recipe.maxY}"
                        recipe.minY != null -> "≥ ${recipe.minY}"
                        else -> "≤ ${recipe.maxY}"
                    }
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_altitude", yRange).withStyle(ChatFormatting.WHITE))
                }
                if (recipe.neededBaseBlocks.isNotEmpty()) {
                    val blocks = recipe.neededBaseBlocks.joinToString(", ") { formatBlockOrTag(it) }
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_ground", blocks).withStyle(ChatFormatting.WHITE))
                }
                if (recipe.neededNearbyBlocks.isNotEmpty()) {
                    val nearby = recipe.neededNearbyBlocks.joinToString(", ") { formatBlockOrTag(it) }
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_nearby", nearby).withStyle(ChatFormatting.WHITE))
                }
            }

            // Add detailed Environment & Fishing tooltips
            val hasSkyOrLight = recipe.canSeeSky != null || recipe.minSkyLight != null || recipe.maxSkyLight != null || 
                               recipe.minLight != null || recipe.maxLight != null || recipe.isSlimeChunk == true ||
                               recipe.moonPhase != null || recipe.minLureLevel != null || recipe.rodType != null || recipe.bait != null
            // Any one of these optional conditions opens the section. isSlimeChunk counts only
            // when it is explicitly true.
            if (hasSkyOrLight) {
                tooltips.add(Component.empty())
                tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_environment").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                
                // canSeeSky has three states: true and false each add a line, and null adds none.
                if (recipe.canSeeSky == true) {
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_sky_open").withStyle(ChatFormatting.GREEN))
                } else if (recipe.canSeeSky == false) {
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_sky_covered").withStyle(ChatFormatting.DARK_AQUA))
                }
                if (recipe.minSkyLight != null || recipe.maxSkyLight != null) {
                    // A missing bound defaults to the full light range 0..15, so minSkyLight 7
                    // alone shows as "7 - 15".
                    val minS = recipe.minSkyLight ?: 0
                    val maxS = recipe.maxSkyLight ?: 15
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_sky_light", "$minS - $maxS").withStyle(ChatFormatting.WHITE))
                }
                if (recipe.minLight != null || recipe.maxLight != null) {
                    val min = recipe.minLight ?: 0
                    val max = recipe.maxLight ?: 15
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_block_light", "$min - $max").withStyle(ChatFormatting.WHITE))
                }
                if (recipe.isSlimeChunk == true) {
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_slime_chunk").withStyle(ChatFormatting.GREEN))
                }
                if (recipe.moonPhase != null) {
                    // moonPhase was checked for null just above, so the non-null assertion holds.
                    tooltips.add(Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.tooltip_moon", formatMoonPhase(recipe.moonPhase!!)).withStyle(ChatFormatting.LIGHT_PURPLE))
                }
                if (recipe.minLureLevel != null || recipe.rodType != null || recipe.bait != null) {
                    // Merges three optional parts into one fishing line, with "Canne" when no rod
                    // type is set. For example, lure level 2 and bait minecraft:cod gives "Canne
                    // (Niv. 2+) [Cod]".
                    val rod = recipe.rodType ?: "Canne"
                    val lure = if (recipe.minLureLevel != null) " (Niv. ${recipe.minLureLevel}+)" else ""
                    val bait = if (recipe.bait != null) " [" + formatBlockOrTag(recipe.bait!!) + "]" else ""
                    tooltips.add(Component.literal(" 🎣 $rod$lure$bait").withStyle(ChatFormatting.BLUE))
                }
            }
        }

        return tooltips
    }

    /**
     * Consumes only a left click (mouse button 0) inside the goal button's inclusive 138..152 by
     * 6..18 box. Every other input is passed to the JEI default.
     */
    override fun handleInput(
        recipe: PokemonSpawnRecipe,
        mouseX: Double,
        mouseY: Double,
        input: InputConstants.Key
    ): Boolean {
        if (input.type == InputConstants.Type.MOUSE && input.value == 0) {
            val goalBtnX = 138
            val goalBtnY = 6
            if (mouseX in goalBtnX.toDouble()..(goalBtnX + 14).toDouble() &&
                mouseY in goalBtnY.toDouble()..(goalBtnY + 12).toDouble()) {
                
                val target = PokemonTarget(recipe.species.resourceIdentifier)
                // toggleGoal flips the species' goal state. Its result is taken as the new state
                // and picks the message below.
                val isNowActive = GoalService.toggleGoal(target)

                // The click sound is best effort. Any Throwable from the sound manager is
                // swallowed so it cannot stop the message or the true result.
                try {
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                } catch (e: Throwable) {}

                val name = recipe.species.translatedName.string
                val msg = if (isNowActive) {
                    "§6🎯 [Compagnon]§r §f$name §aajouté à vos objectifs d'exploration !"
                } else {
                    "§7🎯 [Compagnon]§r §f$name §7retiré de vos objectifs."
                }
                // Passing true shows the message in the action bar rather than in chat. With no
                // player nothing is shown, but the toggle has already happened.
                Minecraft.getInstance().player?.displayClientMessage(Component.literal(msg), true)
                // Returning true tells JEI the click was handled.
                return true
            }
        }
        return super.handleInput(recipe, mouseX, mouseY, input)
    }

    /**
     * Recognised buckets map to translation keys after lower-casing. Any other value is shown
     * as-is with its first letter capitalised, so legendary becomes "Legendary".
     */
    private fun formatBucket(bucket: String): Component {
        return when (bucket.lowercase()) {
            "common" -> Component.translatable("cobblemon_jei.bucket.common")
            "uncommon" -> Component.translatable("cobblemon_jei.bucket.uncommon")
            "rare" -> Component.translatable("cobblemon_jei.bucket.rare")
            "ultra-rare" -> Component.translatable("cobblemon_jei.bucket.ultra-rare")
            else -> Component.literal(bucket.replaceFirstChar { it.uppercase() })
        }
    }

    /**
     * Matches the same four bucket names as formatBucket. Unknown buckets get the light grey that
     * the level range also uses.
     */
    private fun getBucketColor(bucket: String): Int {
        return when (bucket.lowercase()) {
            "common" -> -0xd12a8d
            "uncommon" -> -0xe16f01
            "rare" -> -0x5afe
            "ultra-rare" -> -0xb8a9
            else -> -0x1f1f20
        }
    }

    /**
     * Returns fixed French strings rather than translation keys. Unknown contexts are only
     * capitalised, so lava becomes "Lava".
     */
    private fun formatContext(ctx: String): String {
        return when (ctx.lowercase()) {
            "air" -> "Air / Vol"
            "surface" -> "Surface eau"
            "submerged" -> "Sous l'eau"
            "seafloor" -> "Fond marin"
            "grounded" -> "Sol"
            else -> ctx.replaceFirstChar { it.uppercase() }
        }
    }

    private fun formatTime(time: String): Component {
        // Unknown values, including an empty string, fall through to the "any" time key.
        return when (time.lowercase()) {
            "day" -> Component.translatable("cobblemon_jei.time.day")
            "night" -> Component.translatable("cobblemon_jei.time.night")
            "dusk" -> Component.translatable("cobblemon_jei.time.dusk")
            "dawn" -> Component.translatable("cobblemon_jei.time.dawn")
            else -> Component.translatable("cobblemon_jei.time.any")
        }
    }

    private fun formatWeather(weather: String): Component {
        return when (weather.lowercase()) {
            "clear" -> Component.translatable("cobblemon_jei.weather.clear")
            "rain" -> Component.translatable("cobblemon_jei.weather.rain")
            "thundering" -> Component.translatable("cobblemon_jei.weather.thundering")
            else -> Component.translatable("cobblemon_jei.weather.any")
        }
    }

    /**
     * Each dimension loses its namespace before lookup. Both the short and the the_ forms of
     * nether, end and aether map to one name. Other names get underscores replaced and a capital
     * first letter, so mymod:deep_caves becomes "Deep caves". An empty set means all worlds.
     */
    private fun formatDimension(dimensions: Set<String>): String {
        if (dimensions.isEmpty()) return Component.translatable("gui.cobblemon_jei.category.pokemon_spawns.all_worlds").string
        return dimensions.joinToString(", ") { dim ->
            val clean = if (dim.contains(":")) dim.substringAfter(":") else dim
            when (clean.lowercase()) {
                "overworld" -> "Overworld"
                "nether", "the_nether" -> "Nether"
                "the_end", "end" -> "The End"
                "aether", "the_aether" -> "L'Aether"
                else -> clean.replace("_", " ").replaceFirstChar { it.uppercase() }
            }
        }
    }

    private fun formatBiomeName(raw: String): String {
        // The # is removed before the namespace. substringAfter returns the whole string when
        // there is no colon, so #minecraft:is_forest, minecraft:is_forest and is_forest all give
        // "Forêt". Path segments such as nether/ stay in the key that is matched.
        val clean = raw.removePrefix("#").substringAfter(":")
        // Unmatched names only get underscores replaced and a capital first letter, so
        // minecraft:dark_forest becomes "Dark forest".
        return when (clean) {
            "is_aether" -> "Aether (Global)"
            "is_overworld" -> "Overworld (Global)"
            "is_nether" -> "Nether (Global)"
            "is_end" -> "L'End (Global)"
            "is_forest" -> "Forêt"
            "is_jungle" -> "Jungle"
            "is_taiga" -> "Taïga"
            "is_savanna" -> "Savane"
            "is_desert" -> "Désert"
            "is_mountain" -> "Montagne"
            "is_hills" -> "Collines"
            "is_ocean" -> "Océan"
            "is_plains" -> "Plaines"
            "is_freezing" -> "Grand froid"
            "is_spooky" -> "Sinistre"
            "is_freshwater" -> "Eau douce"
            "is_volcanic" -> "Volcanique"
            "nether/is_soul_sand" -> "Nether / Vallée âmes"
            "nether/is_basalt" -> "Nether / Deltas basalte"
            "nether/is_crimson" -> "Nether / Forêt carmin"
            "nether/is_warped" -> "Nether / Forêt biscornue"
            "nether/is_wasteland" -> "Nether / Terres désolées"
            "nether/is_forest" -> "Nether / Forêts"
            else -> clean.replace("_", " ").replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Matched on the lower-cased internal type name. The else colour covers normal and any type
     * not listed.
     */
    private fun getElementColor(typeName: String): Int {
        return when (typeName.lowercase()) {
            "fire" -> -0x14b2b5
            "water" -> -0xc7982a
            "grass" -> -0xdf4095
            "electric" -> -0x848cf
            "ice" -> -0xba550e
            "fighting" -> -0x48eac0
            "poison" -> -0x77ab30
            "ground" -> -0x1e4ed4
            "flying" -> -0x667f06
            "psychic" -> -0x12b399
            "bug" -> -0xd9217f
            "rock" -> -0x88735d
            "ghost" -> -0xb4b4b5
            "dragon" -> -0xc4c468
            "dark" -> -0xd3c5b9
            "steel" -> -0x8e7f6d
            "fairy" -> -0x25821
            else -> -0x8b8274
        }
    }

    /**
     * Unlike formatBiomeName, this capitalises every word, so #minecraft:oak_logs becomes "Oak
     * Logs". A double underscore yields an empty word, which stays empty.
     */
    private fun formatBlockOrTag(raw: String): String {
        val clean = raw.removePrefix("#").substringAfter(":")
        return clean.replace("_", " ").split(" ").joinToString(" ") { 
            it.replaceFirstChar { char -> char.uppercase() } 
        }
    }

    /**
     * Follows the Minecraft moon phase numbering, where 0 is the full moon and 4 the new moon.
     * Values outside 0..7 print as "Phase n".
     */
    private fun formatMoonPhase(phase: Int): String {
        return when (phase) {
            0 -> "Pleine lune"
            1 -> "Gibbeuse décroissante"
            2 -> "Dernier quartier"
            3 -> "Croissant décroissant"
            4 -> "Nouvelle lune"
            5 -> "Premier croissant"
            6 -> "Premier quartier"
            7 -> "Gibbeuse croissante"
            else -> "Phase $phase"
        }
    }
}
