/*
 * Registers JEI support for Cobblemon: every species and its extra forms become custom
 * ingredients, and recipe categories are added for spawning, evolution, interactions, battle drops
 * and, when Cobbleworkers is loaded, pasture jobs. JEI calls each override of this plugin in turn.
 * The ingredient list comes from the species registry, and each category's recipes come from its
 * own data loader. Recipes and catalysts are attached through each category's RECIPE_TYPE, so
 * every type used there must match a category added in registerCategories.
 */
package fr.milabex.cobblemon_jei

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import fr.milabex.cobblemon_jei.data.PokemonDropDataLoader
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import fr.milabex.cobblemon_jei.data.PokemonInteractionDataLoader
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.ingredient.PokemonIngredientHelper
import fr.milabex.cobblemon_jei.ingredient.PokemonIngredientRenderer
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import fr.milabex.cobblemon_jei.recipe.PokemonDropRecipeCategory
import fr.milabex.cobblemon_jei.recipe.PokemonEvolutionRecipeCategory
import fr.milabex.cobblemon_jei.recipe.PokemonInteractionRecipeCategory
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipeCategory
import mezz.jei.api.IModPlugin
import mezz.jei.api.JeiPlugin
import mezz.jei.api.recipe.category.IRecipeCategory
import mezz.jei.api.registration.IModIngredientRegistration
import mezz.jei.api.registration.IRecipeCatalystRegistration
import mezz.jei.api.registration.IRecipeCategoryRegistration
import mezz.jei.api.registration.IRecipeRegistration
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.slf4j.LoggerFactory

/**
 * The annotation is how JEI finds and creates this plugin, using the no-argument constructor.
 */
@JeiPlugin
class CobblemonJeiPlugin : IModPlugin {

    companion object {
        const val MOD_ID = "cobblemon_jei"
        /**
         * Unique id JEI uses for this plugin, "cobblemon_jei:jei_plugin".
         */
        val PLUGIN_UID: ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, "jei_plugin")
        private val logger = LoggerFactory.getLogger("CobblemonJEI/Plugin")
    }

    override fun getPluginUid(): ResourceLocation = PLUGIN_UID

    override fun registerIngredients(registration: IModIngredientRegistration) {
        // Forcer le chargement de toutes les espèces Cobblemon
        PokemonEvolutionDataLoader.ensureSpeciesLoaded()

        // Holds one ingredient per species and form pair, in registry order.
        val ingredients = mutableListOf<PokemonSpeciesIngredient>()

        // Read only after the loader call above, so the species set seen here is the one present
        // once that call returns.
        for (species in PokemonSpecies.getSpecies()) {
            // The standard form is always added first for each species.
            ingredients.add(PokemonSpeciesIngredient(species, species.standardForm))

            // On ajoute aussi les formes autres que la forme standard
            for (form in species.forms) {
                // Skips the standard form so it is not registered twice; a species whose forms
                // hold the standard form plus one regional form yields two ingredients.
                if (form != species.standardForm) {
                    ingredients.add(PokemonSpeciesIngredient(species, form))
                }
            }
        }

        // The logged count covers species and forms together, not species alone.
        logger.info("Cobblemon JEI: Enregistrement de ${ingredients.size} Pokémon (espèces et formes) dans JEI.")

        // The helper and renderer given here handle every ingredient of this TYPE, such as telling
        // ingredients apart and drawing them.
        registration.register(
            PokemonSpeciesIngredient.TYPE,
            ingredients,
            PokemonIngredientHelper(),
            PokemonIngredientRenderer()
        )
    }

    override fun registerCategories(registration: IRecipeCategoryRegistration) {
        val guiHelper = registration.jeiHelpers.guiHelper

        // Kept mutable so the optional pasture category can be appended below.
        val categories = mutableListOf<IRecipeCategory<*>>(
            PokemonSpawnRecipeCategory(guiHelper),
            PokemonEvolutionRecipeCategory(guiHelper),
            PokemonInteractionRecipeCategory(guiHelper),
            PokemonDropRecipeCategory(guiHelper)
        )

        // Uses the same flag as the pasture recipes and catalyst. Keeping all three checks on it
        // keeps the pasture recipe type in step with its category.
        if (fr.milabex.cobblemon_jei.compat.cobbleworkers.CobbleworkersCompat.isLoaded) {
            categories.add(fr.milabex.cobblemon_jei.recipe.PokemonPastureRecipeCategory(guiHelper))
        }

        // Spread into the varargs that addRecipeCategories expects.
        registration.addRecipeCategories(*categories.toTypedArray())
    }

    override fun registerRecipes(registration: IRecipeRegistration) {
        // Charger les recettes d'apparition
        val spawnRecipes = PokemonSpawnDataLoader.loadSpawnRecipes()
        logger.info("Cobblemon JEI: Enregistrement de ${spawnRecipes.size} recettes d'apparition dans JEI.")
        // Each loader's list goes to the RECIPE_TYPE of the category that displays it.
        registration.addRecipes(PokemonSpawnRecipeCategory.RECIPE_TYPE, spawnRecipes)

        // Charger les recettes d'évolution
        val evolutionRecipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
        logger.info("Cobblemon JEI: Enregistrement de ${evolutionRecipes.size} recettes d'évolution dans JEI.")
        registration.addRecipes(PokemonEvolutionRecipeCategory.RECIPE_TYPE, evolutionRecipes)

        // Charger les recettes d'interactions Pokémon
        val interactionRecipes = PokemonInteractionDataLoader.loadInteractionRecipes()
        logger.info("Cobblemon JEI: Enregistrement de ${interactionRecipes.size} recettes d'interactions Pokémon dans JEI.")
        registration.addRecipes(PokemonInteractionRecipeCategory.RECIPE_TYPE, interactionRecipes)

        // Charger les recettes de butins de combat (drops)
        val dropRecipes = PokemonDropDataLoader.loadDropRecipes()
        logger.info("Cobblemon JEI: Enregistrement de ${dropRecipes.size} recettes de butins Pokémon dans JEI.")
        registration.addRecipes(PokemonDropRecipeCategory.RECIPE_TYPE, dropRecipes)

        // Charger les recettes de métiers de pâturage (Cobbleworkers) si présent
        if (fr.milabex.cobblemon_jei.compat.cobbleworkers.CobbleworkersCompat.isLoaded) {
            // The loader is only reached when Cobbleworkers is present.
            val pastureRecipes = fr.milabex.cobblemon_jei.data.CobbleworkersJobDataLoader.loadPastureRecipes()
            logger.info("Cobblemon JEI: Enregistrement de ${pastureRecipes.size} métiers de pâturage (Cobbleworkers) dans JEI.")
            registration.addRecipes(fr.milabex.cobblemon_jei.recipe.PokemonPastureRecipeCategory.RECIPE_TYPE, pastureRecipes)
        }
    }

    override fun registerRecipeCatalysts(registration: IRecipeCatalystRegistration) {
        // Spawn (Apparition)
        registration.addRecipeCatalyst(ItemStack(Items.COMPASS), PokemonSpawnRecipeCategory.RECIPE_TYPE)
        try {
            // Any Throwable from building the Poké Ball stack is swallowed, so the compass stays
            // the only spawn catalyst and registration continues.
            registration.addRecipeCatalyst(ItemStack(CobblemonItems.POKE_BALL), PokemonSpawnRecipeCategory.RECIPE_TYPE)
        } catch (e: Throwable) {
            // Erreurs ignorées
        }

        // Interactions
        registration.addRecipeCatalyst(ItemStack(Items.SHEARS), PokemonInteractionRecipeCategory.RECIPE_TYPE)
        registration.addRecipeCatalyst(ItemStack(Items.BUCKET), PokemonInteractionRecipeCategory.RECIPE_TYPE)
        registration.addRecipeCatalyst(ItemStack(Items.BRUSH), PokemonInteractionRecipeCategory.RECIPE_TYPE)

        // Drops (Combat)
        registration.addRecipeCatalyst(ItemStack(Items.DIAMOND_SWORD), PokemonDropRecipeCategory.RECIPE_TYPE)
        registration.addRecipeCatalyst(ItemStack(Items.IRON_SWORD), PokemonDropRecipeCategory.RECIPE_TYPE)
        registration.addRecipeCatalyst(ItemStack(Items.NETHERITE_SWORD), PokemonDropRecipeCategory.RECIPE_TYPE)
        registration.addRecipeCatalyst(ItemStack(Items.BOW), PokemonDropRecipeCategory.RECIPE_TYPE)

        // Pâturage (Cobbleworkers)
        if (fr.milabex.cobblemon_jei.compat.cobbleworkers.CobbleworkersCompat.isLoaded) {
            try {
                // Guarded like the Poké Ball: a failure building the pasture block stack leaves
                // the pasture category with no catalyst, and the other catalysts are kept.
                registration.addRecipeCatalyst(ItemStack(com.cobblemon.mod.common.CobblemonBlocks.PASTURE), fr.milabex.cobblemon_jei.recipe.PokemonPastureRecipeCategory.RECIPE_TYPE)
            } catch (e: Throwable) {
                // Erreurs ignorées
            }
        }
    }
}
