/*
 * Builds, caches and returns one drop recipe for each distinct Pokémon species and form that has
 * item drops, with chance and count ranges for each item. The cached list is guarded by the
 * object's monitor. It is cleared whenever a world session starts or ends, so the next call
 * rebuilds it from current species data. A load first makes PokemonEvolutionDataLoader load its
 * species. It then merges those species with Cobblemon's registry, removes duplicate recipes
 * through a text key, and sorts the result by Pokédex number, species name and form name.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.drop.EvolutionItemDropEntry
import com.cobblemon.mod.common.api.drop.ItemDropEntry
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.domain.session.SessionLifecycleListener
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.recipe.PokemonDropItem
import fr.milabex.cobblemon_jei.recipe.PokemonDropRecipe
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.resources.ResourceKey
import org.slf4j.LoggerFactory

object PokemonDropDataLoader {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/DropLoader")

    /**
     * Null means the list has not been built yet or was cleared; it is read and written only
     * inside the synchronized methods.
     */
    private var cachedRecipes: List<PokemonDropRecipe>? = null

    init {
        // Drop the cache whenever a world session starts or ends
        WorldSessionManager.addListener(object : SessionLifecycleListener {
            override fun onSessionStarted(sessionId: String, initialDimension: ResourceKey<Level>?) {
                clearCache()
            }

            override fun onSessionEnded(sessionId: String) {
                clearCache()
            }
        })
    }

    /**
     * Because both methods lock the same monitor, a clear requested during a load waits and then
     * discards the freshly built list.
     */
    @Synchronized
    fun clearCache() {
        cachedRecipes = null
    }

    @Synchronized
    fun loadDropRecipes(): List<PokemonDropRecipe> {
        // Until the next clearCache, every call returns this same list instance.
        cachedRecipes?.let { return it }

        PokemonEvolutionDataLoader.ensureSpeciesLoaded()

        val list = mutableListOf<PokemonDropRecipe>()
        
        val seenRecipes = mutableSetOf<String>()
        
        val speciesToProcess = mutableSetOf<Species>()
        
        // Species found in both sources appear once in the set. A failure reading the registry is
        // swallowed, so the evolution loader's species are still processed.
        try { speciesToProcess.addAll(PokemonSpecies.species) } catch (_: Throwable) {}
        speciesToProcess.addAll(PokemonEvolutionDataLoader.getAllSpecies())
        
        for (species in speciesToProcess) {
            try {
                if (species.name.isBlank()) continue
                // Species with a blank name or an unreadable standard form produce no recipes.
                val standard = try { species.standardForm } catch (_: Throwable) { null } ?: continue
                
                val formsToProcess = mutableListOf<FormData>()
                formsToProcess.add(standard)
                try {
                    // The standard form comes first, and any other form equal to it or sharing its
                    // name is dropped.
                    formsToProcess.addAll(species.forms.filter { it != standard && it.name != standard.name })
                } catch (_: Throwable) {
                }
                
                for (form in formsToProcess) {
                    try {
                        // A form with an empty or unreadable drop table inherits the species
                        // table, so its recipe differs from the standard one only by its form key.
                        val dropTable = try { if (form.drops.entries.isNotEmpty()) form.drops else species.drops } catch (_: Throwable) { species.drops }
                        if (dropTable.entries.isNotEmpty()) {
                            val items = mutableListOf<PokemonDropItem>()
                            
                            for (entry in dropTable.entries) {
                                // Entries that are not ItemDropEntry are ignored, and ids that
                                // resolve to AIR are skipped.
                                if (entry is ItemDropEntry) {
                                    val itemRes = entry.item
                                    val item = BuiltInRegistries.ITEM.get(itemRes)
                                    if (item != Items.AIR) {
                                        val itemStack = ItemStack(item)
                                        
                                        try {
                                            val components = entry.components
                                            if (components != null && components.isEmpty.not()) {
                                                itemStack.applyComponents(components)
                                            }
                                        } catch (_: Throwable) {
                                        }
                                        
                                        val percentage = entry.percentage
                                        val qRange = entry.quantityRange
                                        // For example, a quantity range of 2..4 gives counts 2 to
                                        // 4, while no range and a quantity of 0 gives 1 to 1.
                                        val minCount = qRange?.first ?: entry.quantity.coerceAtLeast(1)
                                        val maxCount = qRange?.last ?: minCount
                                        val isEvo = entry is EvolutionItemDropEntry
                                                                                
                                        items.add(PokemonDropItem(itemStack, percentage, minCount, maxCount, isEvo))
                                    }
                                }
                            }
                            
                            if (items.isNotEmpty()) {
                                val formKey = form.name.trim().lowercase()
                                val dropsSignature = items.joinToString(";") { "${it.itemStack.item}:${it.percentage}:${it.minCount}-${it.maxCount}" }
                                
                                val spId = try { species.showdownId() } catch (_: Throwable) { species.name }
                                // Because this key holds the species id, the lowercased form name
                                // and every item's stack, chance and counts, a recipe that is
                                // reached twice is added only once.
                                val recipeKey = "${spId}:${formKey}:${dropsSignature}"
                                if (seenRecipes.add(recipeKey)) {
                                    // The table's amount range becomes the recipe's minimum and
                                    // maximum number of rolls.
                                    val amountRange = dropTable.amount
                                    val minRolls = amountRange.first
                                    val maxRolls = amountRange.last
                                    list.add(PokemonDropRecipe(species, form, items, minRolls, maxRolls))
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // An error in one form is logged at debug level, and the remaining forms
                        // and species are still processed.
                        logger.debug("Erreur analyse drops pour forme {} de {}: {}", form.name, species.name, e.message)
                    }
                }

            } catch (e: Throwable) {
                logger.debug("Erreur analyse drops pour espèce: {}", e.message)
            }
        }
        
        val sortedList = list.sortedWith(
            compareBy<PokemonDropRecipe> { it.species.nationalPokedexNumber }
                .thenBy { it.species.name }
                .thenBy { it.form.name }
        )
        
        cachedRecipes = sortedList
        logger.info("Cobblemon JEI: ${sortedList.size} recettes de butins Pokémon chargées avec succès.")
        return sortedList
    }
}
