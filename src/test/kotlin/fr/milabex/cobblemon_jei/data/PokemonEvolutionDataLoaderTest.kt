/*
 * Builds a species pack whose start species has one evolution per requirement kind. It then checks
 * how the evolution loader turns each one into a recipe: variant label, minimum level, required
 * items, French condition lines and a short summary. It also checks the target form chosen by an
 * aspect and evolutions declared on a form. The pack is installed once for the class, and each
 * test reloads recipes through from(), which also asserts that no source-target pair is listed
 * twice. One test draws a recipe through the JEI category to check that a long target name still
 * reaches the canvas.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.pokemon.Gender
import fr.milabex.cobblemon_jei.recipe.PokemonEvolutionRecipe
import fr.milabex.cobblemon_jei.recipe.PokemonEvolutionRecipeCategory
import java.nio.file.Path
import mezz.jei.host.JeiHost
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Evolution requirements of species files as the JEI evolution category and the Évos tab show them. */
class PokemonEvolutionDataLoaderTest {
    companion object {
        /**
         * There are seven entries with one target each: level, item, plain trade, partner trade,
         * long-name trade, held item and mixed conditions. The tests read them back by target
         * name. The held and mood entries have no variant and must still yield a recipe.
         */
        private const val EVOLUTIONS = """[
            {"variant": "level_up", "result": "evolevel", "requirements": [{"variant": "level", "minLevel": 16}]},
            {"variant": "item_interact", "result": "evoitem alolan", "requiredContext": "cobblemon:fire_stone"},
            {"variant": "trade", "result": "evotrade"},
            {"variant": "trade", "result": "evopartner", "requiredContext": "evolevel"},
            {"variant": "trade", "result": "evolongtargetname"},
            {"result": "evoheld", "requirements": [{"variant": "held_item", "itemCondition": "cobblemon:metal_coat"}]},
            {"result": "evomood", "requirements": [{"variant": "properties", "target": "gender=female"},
                {"variant": "time_range", "range": "night"}, {"variant": "weather", "isThundering": true}, {"variant": "friendship"}]}]"""

        @BeforeAll
        @JvmStatic
        fun setUp(@TempDir dir: Path) {
            // Each target gets a capitalised name and a dex number counting up from 9102. For
            // example, index 0 gives Evolevel with 9102 and index 6 gives Evolongtargetname with
            // 9108, so none of them clashes with Evostart's 9101 or Evoitem's 9110.
            val targets = listOf("evolevel", "evotrade", "evopartner", "evoheld", "evomood", "evoform", "evolongtargetname")
                .mapIndexed { i, name -> name to """{"name": "${name.replaceFirstChar { it.uppercase() }}", "nationalPokedexNumber": ${9102 + i}}""" }
            // Evoitem carries the Alola form so that the "evoitem alolan" result can resolve to
            // it. Evostart's Galar form holds its own level-20 evolution to Evoform.
            val species = mapOf(
                "evostart" to """{"name": "Evostart", "nationalPokedexNumber": 9101, "evolutions": $EVOLUTIONS, "forms": [{"name": "Galar",
                    "aspects": ["galarian"], "evolutions": [{"result": "evoform", "requirements": [{"variant": "level", "minLevel": 20}]}]}]}""",
                "evoitem" to """{"name": "Evoitem", "nationalPokedexNumber": 9110, "forms": [{"name": "Alola", "aspects": ["alolan"]}]}"""
            ) + targets
            PokemonSpawnDataLoaderTest.installPack(dir, species, emptyMap())
        }
    }

    /** The recipes from source by target name; each is listed once. */
    private fun from(source: String): Map<String, List<PokemonEvolutionRecipe>> {
        // Every call reloads all recipes. Grouping by target name keys the map by display names
        // such as Evolevel, not by file ids.
        val byTarget = PokemonEvolutionDataLoader.loadEvolutionRecipes().filter { it.sourceSpecies.name == source }.groupBy { it.targetSpecies.name }
        byTarget.forEach { (target, list) -> assertEquals(1, list.size, "$source -> $target is listed once: $list") }
        return byTarget
    }

    /**
     * Registry ids of the required items, so item checks compare strings such as
     * cobblemon:fire_stone.
     */
    private fun ids(recipe: PokemonEvolutionRecipe) = recipe.requiredItems.map { BuiltInRegistries.ITEM.getKey(it.item).toString() }

    @Test
    fun requirementsBecomeConditionsItemsAndSummary() {
        val evos = from("Evostart")
        val level = evos.getValue("Evolevel").single()
        // The level requirement sets both the French variant label and minLevel 16. The summary
        // renders it as "Niveau ≥ 16".
        assertEquals("Montée de niveau" to 16, level.evolutionVariant to level.minLevel)
        assertEquals("Niveau ≥ 16", level.requirementsSummary)

        val item = evos.getValue("Evoitem").single()
        assertEquals("Alola", item.targetForm.name, "the result's aspect picks the target form")
        assertEquals(listOf("cobblemon:fire_stone"), ids(item))
        // The summary of an item evolution is the item's own hover name rather than a fixed
        // string.
        assertEquals(ItemStack(CobblemonItems.FIRE_STONE).hoverName.string, item.requirementsSummary)

        val trade = evos.getValue("Evotrade").single()
        // A trade with no partner gets one condition line and the link cable as its required item.
        assertEquals(listOf("Échange ou Câble de liaison"), trade.additionalConditions)
        assertEquals(listOf("cobblemon:link_cable"), ids(trade))
        // A partner trade names the partner and needs no item.
        val partner = evos.getValue("Evopartner").single()
        // On a trade, requiredContext is read as a species name and shown by its display name,
        // Evolevel.
        assertEquals(listOf("Échange contre Evolevel"), partner.additionalConditions)
        assertTrue(partner.requiredItems.isEmpty())

        val held = evos.getValue("Evoheld").single()
        assertEquals(listOf("cobblemon:metal_coat"), ids(held))
        assertEquals(listOf("Objet tenu requis"), held.additionalConditions)

        val mood = evos.getValue("Evomood").single()
        // Condition lines keep the order of the requirements. A friendship requirement with no
        // value comes out as 160, and the gender property also sets requiredGender.
        assertEquals(listOf("Sexe requis : Femelle ♀", "Période : Nuit", "Météo : Orage", "Bonheur ≥ 160"), mood.additionalConditions)
        assertEquals(Gender.FEMALE to 160, mood.requiredGender to mood.minFriendship)
        // When a gender is required, only the gender shows in the summary.
        assertEquals("Femelle ♀", mood.requirementsSummary)
    }

    @Test
    fun aTargetNameWiderThanItsPlaceIsStillDrawn() {
        val recipe = from("Evostart").getValue("Evolongtargetname").single()
        val jei = JeiHost()
        // The canvas is exactly the category's width and 80 high. drawn.texts records each string
        // the view wrote, so the check holds even when the name overflows its place.
        val drawn = GuiGraphics(PokemonEvolutionRecipeCategory.WIDTH, 80)
        jei.createRecipeView(PokemonEvolutionRecipeCategory(jei.guiHelper), recipe).draw(drawn, 0.0, 0.0)
        assertTrue("Evolongtargetname" in drawn.texts, drawn.texts.toString())
    }

    @Test
    fun formEvolutionsStayOnTheirForm() {
        val form = from("Evostart").getValue("Evoform").single()
        assertEquals("Galar", form.sourceForm.name)
        assertEquals(20, form.minLevel)
        // Every other Evostart evolution stays on the form named "normal", so the Galar form's
        // evolution does not leak onto the base form.
        assertTrue(from("Evostart").filterKeys { it != "Evoform" }.values.flatten().all { it.sourceForm.name == "normal" })
    }
}
