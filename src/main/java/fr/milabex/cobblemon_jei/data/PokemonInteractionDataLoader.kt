/*
 * Builds the list of Pokémon interaction recipes by reading every JSON resource under
 * "pokemon_interactions". loadInteractionRecipes first makes sure species data is loaded, then
 * passes each parsed file to processInteractionJson, and finally sorts and caches the result.
 * processInteractionJson turns each property target and each interaction entry into a recipe, with
 * help from findSpecies, getActionTranslationKey, resolveItemCondition and parseAmount. One
 * signature set, shared by all files in a load, keeps the same interaction from being added twice.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.recipe.PokemonInteractionDrop
import fr.milabex.cobblemon_jei.recipe.PokemonInteractionRecipe
import java.io.InputStreamReader
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.slf4j.LoggerFactory

object PokemonInteractionDataLoader {

    private val logger = LoggerFactory.getLogger("CobblemonJEI/InteractionLoader")
    /**
     * Stays null until the first load finishes and is never cleared in this object, so every later
     * call returns that first list.
     */
    private var cachedRecipes: List<PokemonInteractionRecipe>? = null

    /**
     * Synchronized so two first callers can't both miss the cache, scan the resources twice and
     * race on cachedRecipes.
     */
    @Synchronized
    fun loadInteractionRecipes(): List<PokemonInteractionRecipe> {
        if (cachedRecipes != null) return cachedRecipes!!

        // Species lookups in processInteractionJson depend on the species data, so this runs
        // before any file is scanned.
        PokemonEvolutionDataLoader.ensureSpeciesLoaded()

        val recipes = mutableListOf<PokemonInteractionRecipe>()
        // Holds species id, grouping and drop item names, and is shared across all files, so a
        // repeated interaction in another file is dropped.
        val seenSignatures = mutableSetOf<String>()

        CobblemonDataScanner.scanDataResources("pokemon_interactions") { name, stream ->
            try {
                InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                    val rootJson = JsonParser.parseReader(reader).asJsonObject
                    processInteractionJson(rootJson, recipes, seenSignatures)
                }
            } catch (e: Throwable) {
                // Any failure in a file is logged at debug level and that file is skipped,
                // including a root that is not an object or a wrongly typed field. Recipes already
                // added from that file before the failure stay in the list.
                logger.debug("Erreur lecture interaction {}: {}", name, e.message)
            }
        }

        // Sorts by Pokédex number, then species name, then action key, so the display order does
        // not depend on the order files were scanned.
        val sortedRecipes = recipes.sortedWith(compareBy<PokemonInteractionRecipe>(
            { it.species.nationalPokedexNumber },
            { it.species.name },
            { it.actionTranslationKey }
        ))

        cachedRecipes = sortedRecipes
        logger.info("Cobblemon JEI: " + sortedRecipes.size + " interactions Pokémon chargées avec succès.")
        return sortedRecipes
    }

    private fun processInteractionJson(
        rootJson: JsonObject,
        recipes: MutableList<PokemonInteractionRecipe>,
        seenSignatures: MutableSet<String>
    ) {
        // Only top-level requirements with variant "properties" and a target name a Pokémon. A
        // file without any such requirement adds nothing.
        val targets = mutableListOf<String>()
        if (rootJson.has("requirements") && rootJson.get("requirements").isJsonArray) {
            for (reqElem in rootJson.getAsJsonArray("requirements")) {
                if (reqElem.isJsonObject) {
                    val reqObj = reqElem.asJsonObject
                    if (reqObj.get("variant")?.asString == "properties" && reqObj.has("target")) {
                        targets.add(reqObj.get("target").asString)
                    }
                }
            }
        }

        if (targets.isEmpty()) return

        // A missing "interactions" key ends processing for the file. A value that is not an array
        // makes the cast throw, so the caller skips the file.
        val interactionsArray = rootJson.getAsJsonArray("interactions") ?: return

        for (targetStr in targets) {
            val parsedProps = try { PokemonProperties.parse(targetStr) } catch (e: Throwable) { null }
            // If parsing throws or gives no species, the first space-separated token of the target
            // is used as the species name. An unknown species skips only that target.
            val speciesName = parsedProps?.species ?: targetStr.split(" ").firstOrNull() ?: continue
            val species = findSpecies(speciesName) ?: continue
            
            val formName = parsedProps?.form
            val form = if (formName != null) {
                // An unknown form name falls back to the standard form instead of skipping the
                // target.
                species.forms.find { it.name.equals(formName, true) } ?: species.standardForm
            } else {
                species.standardForm
            }

            // A gender in the target becomes a condition key, and each interaction built for this
            // target gets a copy of it.
            val baseConditions = mutableListOf<String>()
            val gender = parsedProps?.gender
            if (gender != null) {
                val genderStr = gender.name.lowercase()
                if (genderStr == "female") baseConditions.add("gui.cobblemon_jei.condition.female_only")
                else if (genderStr == "male") baseConditions.add("gui.cobblemon_jei.condition.male_only")
            }

            for (interElem in interactionsArray) {
                if (!interElem.isJsonObject) continue
                val interObj = interElem.asJsonObject

                // A missing grouping defaults to "cobblemon:interaction". That value is not in
                // getActionTranslationKey's list, so it maps to the manual action key.
                val grouping = interObj.get("grouping")?.asString ?: "cobblemon:interaction"
                val actionTranslationKey = getActionTranslationKey(grouping)
                
                // Extraction des outils requis
                val requiredTools = mutableListOf<ItemStack>()
                // A fresh copy for each interaction, so each recipe owns its own conditions list.
                val interactionConditions = baseConditions.toMutableList()

                if (interObj.has("requirements") && interObj.get("requirements").isJsonArray) {
                    for (reqElem in interObj.getAsJsonArray("requirements")) {
                        if (reqElem.isJsonObject) {
                            val reqObj = reqElem.asJsonObject
                            val variant = reqObj.get("variant")?.asString
                            
                            // Only owner_held_item requirements give tools. itemCondition may be a
                            // plain id or tag string, or an object with an "item" field; other
                            // shapes are ignored.
                            if (variant == "owner_held_item" && reqObj.has("itemCondition")) {
                                val icElem = reqObj.get("itemCondition")
                                val condStr = when {
                                    icElem.isJsonPrimitive -> icElem.asString
                                    icElem.isJsonObject && icElem.asJsonObject.has("item") -> icElem.asJsonObject.get("item").asString
                                    else -> null
                                }
                                if (condStr != null) {
                                    resolveItemCondition(condStr, requiredTools)
                                }
                            }
                        }
                    }
                }

                val dropOutputs = mutableListOf<PokemonInteractionDrop>()
                if (interObj.has("effects") && interObj.get("effects").isJsonArray) {
                    for (effElem in interObj.getAsJsonArray("effects")) {
                        if (!effElem.isJsonObject) continue
                        val effObj = effElem.asJsonObject
                        val effVariant = effObj.get("variant")?.asString
                        
                        // give_item and drop_item are handled the same way. Unparsable ids,
                        // unknown items and air are skipped silently.
                        if ((effVariant == "give_item" || effVariant == "drop_item") && effObj.has("item")) {
                            val itemLocStr = effObj.get("item").asString
                            val itemLoc = ResourceLocation.tryParse(itemLocStr) ?: continue
                            val itemHolder = BuiltInRegistries.ITEM.getOptional(itemLoc)
                            if (itemHolder.isPresent && itemHolder.get() != Items.AIR) {
                                val (minAmt, maxAmt) = parseAmount(effObj.get("amount"))
                                dropOutputs.add(PokemonInteractionDrop(ItemStack(itemHolder.get()), minAmt, maxAmt))
                            }
                        }
                    }
                }

                val cooldownElem = interObj.get("cooldown")
                // A number or numeric string gives its value, so 20 and "20" both give 20. A
                // decimal like 20.5 fails toIntOrNull and falls to asInt, which gives 20. A
                // missing cooldown gives 0, and an object or array throws, which skips the file.
                val cooldownTicks = cooldownElem?.asString?.toIntOrNull()
                    ?: if (cooldownElem != null && cooldownElem.isJsonPrimitive && cooldownElem.asJsonPrimitive.isNumber) cooldownElem.asInt else 0

                // An interaction with no valid drop makes no recipe, even if tools were found.
                if (dropOutputs.isNotEmpty()) {
                    // The signature leaves out form, tools, conditions, amounts and cooldown. So
                    // two targets of one species, say a male and a female one, that have the same
                    // grouping and items keep only the first recipe.
                    val signature = species.resourceIdentifier.toString() + "|" + grouping + "|" + dropOutputs.joinToString { it.itemStack.item.toString() }
                    if (seenSignatures.add(signature)) {
                        recipes.add(PokemonInteractionRecipe(
                            species = species,
                            form = form,
                            actionTranslationKey = actionTranslationKey,
                            requiredTools = requiredTools.distinctBy { it.item }, // Suppression des doublons d'outils
                            outputs = dropOutputs,
                            conditions = interactionConditions,
                            cooldownTicks = cooldownTicks
                        ))
                    }
                }
            }
        }
    }

    /**
     * Tries a name lookup, then the identifier cobblemon:<name>, then a scan of all species
     * matching path or name case-insensitively. For example, " Wooloo " is cleaned to "wooloo"
     * first.
     */
    private fun findSpecies(name: String): Species? {
        val cleanName = name.lowercase().trim()
        return PokemonSpecies.getByName(cleanName)
            ?: PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", cleanName))
            ?: PokemonSpecies.species.find { it.resourceIdentifier.path.equals(cleanName, true) || it.name.equals(cleanName, true) }
    }

    /**
     * Any grouping not listed here maps to the manual action key.
     */
    private fun getActionTranslationKey(grouping: String): String {
        return when (grouping) {
            "cobblemon:bucket" -> "gui.cobblemon_jei.action.bucket"
            "cobblemon:shears" -> "gui.cobblemon_jei.action.shears"
            "cobblemon:glass_bottle" -> "gui.cobblemon_jei.action.bottle"
            "cobblemon:milking" -> "gui.cobblemon_jei.action.milking"
            "cobblemon:brush" -> "gui.cobblemon_jei.action.brush"
            "cobblemon:bone_meal" -> "gui.cobblemon_jei.action.fertilize"
            else -> "gui.cobblemon_jei.action.manual"
        }
    }

    /**
     * A condition starting with "#" is a tag and expands to every item in that tag; a plain id
     * adds its single item unless it is unknown or air.
     */
    private fun resolveItemCondition(conditionStr: String, output: MutableList<ItemStack>) {
        // An invalid id makes parse throw. The catch below then guesses bucket, bottle, brush or
        // shears from substrings of the condition, checked in that order, or adds nothing.
        try {
            if (conditionStr.startsWith("#")) {
                val tagLoc = ResourceLocation.parse(conditionStr.removePrefix("#"))
                val tagKey = TagKey.create(Registries.ITEM, tagLoc)
                val tagOpt = BuiltInRegistries.ITEM.getTag(tagKey)
                // An unknown or empty tag falls to the name-based guesses below. The first
                // matching word wins, so a tag name containing both "brush" and "shear" gives only
                // a brush.
                if (tagOpt.isPresent && tagOpt.get().size() > 0) {
                    tagOpt.get().forEach { holder ->
                        output.add(ItemStack(holder.value()))
                    }
                } else {
                    // Fallback selon le nom du tag
                    when {
                        conditionStr.contains("brush") -> output.add(ItemStack(Items.BRUSH))
                        conditionStr.contains("fertilizer") || conditionStr.contains("bone_meal") -> output.add(ItemStack(Items.BONE_MEAL))
                        conditionStr.contains("shear") -> output.add(ItemStack(Items.SHEARS))
                    }
                }
            } else {
                val loc = ResourceLocation.parse(conditionStr)
                BuiltInRegistries.ITEM.getOptional(loc).ifPresent { 
                    if (it != Items.AIR) output.add(ItemStack(it)) 
                }
            }
        } catch (e: Throwable) {
            // En cas d'erreur générique
            if (conditionStr.contains("bucket")) output.add(ItemStack(Items.BUCKET))
            else if (conditionStr.contains("bottle")) output.add(ItemStack(Items.GLASS_BOTTLE))
            else if (conditionStr.contains("brush")) output.add(ItemStack(Items.BRUSH))
            else if (conditionStr.contains("shear")) output.add(ItemStack(Items.SHEARS))
        }
    }

    /**
     * Returns (min, max). A missing or null element gives 1 to 1, and so does any non-primitive.
     * The number 3 gives 3 to 3, and 2.5 gives 2 to 2 through asInt.
     */
    private fun parseAmount(amountElem: JsonElement?): Pair<Int, Int> {
        if (amountElem == null || amountElem.isJsonNull) return 1 to 1
        if (amountElem.isJsonPrimitive) {
            val prim = amountElem.asJsonPrimitive
            if (prim.isNumber) {
                val v = prim.asInt
                return v to v
            }
            val str = prim.asString
            // The string "2-4" gives 2 to 4 and "5-" gives 5 to 5. "-3" gives 1 to 3 because the
            // part before the dash is empty.
            if (str.contains("-")) {
                val parts = str.split("-")
                val min = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 1
                val max = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: min
                return min to max
            }
            // A string without a dash is read as one count, so "abc" gives 1 to 1.
            val single = str.toIntOrNull() ?: 1
            return single to single
        }
        return 1 to 1
    }
}
