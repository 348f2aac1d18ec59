/*
 * Works out which items to show as food for a species and form, caching one result per species
 * identifier and form name. Desired-item entries are read by reflection from the form's
 * item-interaction behaviour, or from the species' when the form yields none. Each entry becomes a
 * string that is resolved as an item tag or an item id. The matched items are de-duplicated, then
 * followed by a lazily built universal list of berries, Cobblemon treats and vanilla foods. Any
 * failure is swallowed, so a species without readable data still gets the universal list.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.item.berry.BerryItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

object PokemonFoodResolver {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/FoodResolver")
    /**
     * Two threads resolving the same uncached key both compute a result, and the later put wins.
     */
    private val cache = ConcurrentHashMap<String, SpeciesFoodData>()

    /**
     * Built once, on first access, and shared by every result.
     */
    private val universalFoods: List<ItemStack> by lazy { buildUniversalFoods() }

    fun resolveFood(species: Species, form: FormData): SpeciesFoodData {
        // Forms of the same species get separate entries because the form name is part of the key.
        val cacheKey = "${species.resourceIdentifier}|${form.name}"
        cache[cacheKey]?.let { return it }

        val specificConditions = mutableListOf<String>()
        try {
            // Each getter is wrapped on its own, so one that throws gives null instead of skipping
            // the species fallback below.
            val formBehaviour = runCatching { form.behaviour }.getOrNull()
            val formItemInteract = runCatching { formBehaviour?.itemInteract }.getOrNull()
            if (formItemInteract != null) {
                specificConditions.addAll(extractDesiredConditions(formItemInteract))
            }

            // The species' behaviour is consulted only when the form produced no conditions at
            // all.
            if (specificConditions.isEmpty()) {
                val speciesBehaviour = runCatching { species.behaviour }.getOrNull()
                val speciesItemInteract = runCatching { speciesBehaviour?.itemInteract }.getOrNull()
                if (speciesItemInteract != null) {
                    specificConditions.addAll(extractDesiredConditions(speciesItemInteract))
                }
            }
        } catch (e: Throwable) {
            logger.debug("Impossible d'extraire le régime de {}: {}", species.name, e.message)
        }

        val specificStacks = mutableListOf<ItemStack>()
        for (cond in specificConditions) {
            specificStacks.addAll(resolveItemCondition(cond))
        }

        // Keeps the first stack per item, so a tag and a direct id naming the same item give one
        // entry.
        val uniqueSpecific = specificStacks.distinctBy { it.item }
        
        // Taken before universal foods are added, so these names list only species-specific foods.
        val specificNames = uniqueSpecific.map { it.hoverName.string }

        // Combine specific and universal foods
        val combinedItems = mutableListOf<ItemStack>()
        combinedItems.addAll(uniqueSpecific)
        
        // Add universal foods if not already present
        universalFoods.forEach { u ->
            if (combinedItems.none { it.item == u.item }) {
                combinedItems.add(u)
            }
        }

        val result = SpeciesFoodData(combinedItems, specificNames)
        cache[cacheKey] = result
        return result
    }

    private fun extractDesiredConditions(itemBehavior: Any): List<String> {
        val conditions = mutableListOf<String>()
        try {
            // Looks only at fields declared on the runtime class itself. If the field is missing,
            // an exception is thrown and caught below, giving whatever was gathered so far.
            val field = itemBehavior.javaClass.getDeclaredField("desiredItems")
            field.isAccessible = true
            val desiredItems = field.get(itemBehavior) as? Collection<*> ?: return emptyList()
            for (elem in desiredItems) {
                if (elem == null) continue
                // Use the entry's 'item' field when it has one, otherwise the entry itself
                val itemValue = try {
                    val f = elem.javaClass.getDeclaredField("item")
                    f.isAccessible = true
                    f.get(elem)
                } catch (e: Throwable) {
                    null
                }
                val itemCond = itemValue ?: elem
                val condStr = itemCond.toString().trim()
                // Blank strings and strings starting with the Cobblemon package prefix are dropped
                // before resolution.
                if (condStr.isNotEmpty() && !condStr.startsWith("com.cobblemon")) {
                    conditions.add(condStr)
                }
            }
        } catch (e: Throwable) {
        }
        return conditions
    }

    private fun resolveItemCondition(conditionStr: String): List<ItemStack> {
        val output = mutableListOf<ItemStack>()
        try {
            // For example, "#minecraft:flowers" is read as the item tag minecraft:flowers and
            // expands to every item in it.
            if (conditionStr.startsWith("#")) {
                val tagLoc = ResourceLocation.parse(conditionStr.removePrefix("#"))
                val tagKey = TagKey.create(Registries.ITEM, tagLoc)
                val registry = BuiltInRegistries.ITEM
                val tag = registry.getTag(tagKey)
                // An absent or empty tag yields nothing, except for tags whose name contains
                // chicken_food, which get four fixed seed items.
                if (tag.isPresent && tag.get().size() > 0) {
                    for (holder in tag.get()) {
                        output.add(ItemStack(holder.value()))
                    }
                } else {
                    if (conditionStr.contains("chicken_food")) {
                        output.add(ItemStack(Items.WHEAT_SEEDS))
                        output.add(ItemStack(Items.MELON_SEEDS))
                        output.add(ItemStack(Items.PUMPKIN_SEEDS))
                        output.add(ItemStack(Items.BEETROOT_SEEDS))
                    }
                }
            } else {
                // An unparsable id throws and is caught, and an unknown id gives an empty
                // Optional; either way the condition adds no items.
                val loc = ResourceLocation.parse(conditionStr)
                val item = BuiltInRegistries.ITEM.getOptional(loc)
                item.ifPresent { if (it != Items.AIR) output.add(ItemStack(it)) }
            }
        } catch (e: Throwable) {
        }
        return output
    }

    private fun buildUniversalFoods(): List<ItemStack> {
        val list = mutableListOf<ItemStack>()
        
        // 1. Cobblemon Berries via CobblemonItems
        try {
            // If this loop throws partway, the berries already added stay and the fallback berries
            // are appended too.
            val berries = CobblemonItems.berries()
            for (berry in berries.values) {
                list.add(ItemStack(berry as BerryItem))
            }
        } catch (e: Throwable) {
            // Fallback to static fields if berries() fails
            listOf(
                CobblemonItems.ORAN_BERRY, CobblemonItems.SITRUS_BERRY, CobblemonItems.PECHA_BERRY,
                CobblemonItems.LEPPA_BERRY, CobblemonItems.RAZZ_BERRY, CobblemonItems.LUM_BERRY
            ).forEach { list.add(ItemStack(it)) }
        }
        
        // 2. Specialized Cobblemon items via CobblemonItems
        try {
            // If one of these throws, the items added before it are kept.
            list.add(ItemStack(CobblemonItems.BERRY_JUICE))
            list.add(ItemStack(CobblemonItems.HEALTH_MOCHI))
            list.add(ItemStack(CobblemonItems.FRESH_START_MOCHI))
        } catch (e: Throwable) {}
        
        // 3. Vanilla foods
        listOf(
            Items.APPLE, Items.GOLDEN_APPLE, Items.SWEET_BERRIES, Items.GLOW_BERRIES,
            Items.CARROT, Items.GOLDEN_CARROT, Items.MELON_SLICE, Items.BREAD
        ).forEach { list.add(ItemStack(it)) }
        
        // Removes the overlap that a partly failed berry loop plus the fallback list can create.
        return list.distinctBy { it.item }
    }
}
