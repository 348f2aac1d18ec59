/*
 * Reads Cobblemon species JSON files through CobblemonDataScanner, keeps their raw text, parses
 * them into Species objects and indexes them under several normalized keys so that later lookups
 * by identifier or name resolve quickly. loadEvolutionRecipes turns evolution entries into
 * PokemonEvolutionRecipe objects in two passes. The first pass reads the raw JSON, both top-level
 * and per-form evolutions. The second reads the Evolution objects of species held in memory, and a
 * shared string key drops duplicates across both passes. findSpeciesByName, getAllSpecies and
 * loadEvolutionRecipes call ensureSpeciesLoaded themselves. Only the recipe list is dropped by
 * clearCache, which runs at session start and end; species indexes and raw JSON stay for the
 * object's lifetime.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.evolution.variants.ItemInteractionEvolution
import com.cobblemon.mod.common.pokemon.evolution.variants.LevelUpEvolution
import com.cobblemon.mod.common.pokemon.evolution.variants.TradeEvolution
import com.cobblemon.mod.common.pokemon.requirements.BattleCriticalHitsRequirement
import com.cobblemon.mod.common.pokemon.requirements.BiomeRequirement
import com.cobblemon.mod.common.pokemon.requirements.BlocksTraveledRequirement
import com.cobblemon.mod.common.pokemon.requirements.DamageTakenRequirement
import com.cobblemon.mod.common.pokemon.requirements.DefeatRequirement
import com.cobblemon.mod.common.pokemon.requirements.FriendshipRequirement
import com.cobblemon.mod.common.pokemon.requirements.HeldItemRequirement
import com.cobblemon.mod.common.pokemon.requirements.LevelRequirement
import com.cobblemon.mod.common.pokemon.requirements.MoonPhaseRequirement
import com.cobblemon.mod.common.pokemon.requirements.MoveSetRequirement
import com.cobblemon.mod.common.pokemon.requirements.MoveTypeRequirement
import com.cobblemon.mod.common.pokemon.requirements.PartyMemberRequirement
import com.cobblemon.mod.common.pokemon.requirements.PokemonPropertiesRequirement
import com.cobblemon.mod.common.pokemon.requirements.RecoilRequirement
import com.cobblemon.mod.common.pokemon.requirements.StatCompareRequirement
import com.cobblemon.mod.common.pokemon.requirements.StatEqualRequirement
import com.cobblemon.mod.common.pokemon.requirements.TimeRangeRequirement
import com.cobblemon.mod.common.pokemon.requirements.UseMoveRequirement
import com.cobblemon.mod.common.pokemon.requirements.WeatherRequirement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import fr.milabex.cobblemon_jei.domain.session.SessionLifecycleListener
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.recipe.PokemonEvolutionRecipe

import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.util.LinkedHashSet

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

import org.slf4j.LoggerFactory

/**
 * Lit les définitions JSON d'espèces Cobblemon depuis les ressources de données, les indexe localement
 * (par identifiant et par nom) et en extrait les recettes d'évolution affichées dans JEI.
 * Le cache des recettes est vidé au début et à la fin de chaque session.
 */
object PokemonEvolutionDataLoader {

    /**
     * Used only for info-level progress summaries and debug-level reports of files or scans that
     * failed.
     */
    private val logger = LoggerFactory.getLogger("CobblemonJEI/EvolutionLoader")
    /**
     * Null means the recipes have not been built yet. loadEvolutionRecipes fills it after both
     * passes finish, and clearCache resets it to null.
     */
    private var cachedEvolutions: List<PokemonEvolutionRecipe>? = null

    /**
     * The listener is registered when the object is first initialized, so sessions that start
     * before the first access to this object are not observed.
     */
    init {
        WorldSessionManager.addListener(object : SessionLifecycleListener {
            override fun onSessionStarted(sessionId: String, initialDimension: ResourceKey<Level>?) {
                // Dropping the recipes here makes the next loadEvolutionRecipes call rebuild them
                // instead of returning a list built for a previous world.
                clearCache()
            }

            override fun onSessionEnded(sessionId: String) {
                clearCache()
            }
        })
    }

    /**
     * Keyed by the lowercase resource path and by the file name without extension. These usually
     * match, but a species can sit under two keys when its identifier differs from its file name.
     */
    private val localSpeciesById = mutableMapOf<String, Species>()
    /**
     * Keyed by the lowercase name, a compact form of it and the translated name. A later species
     * written under the same key replaces the earlier one.
     */
    private val localSpeciesByName = mutableMapOf<String, Species>()
    /**
     * Maps each scanned resource name to its full JSON text. loadEvolutionRecipes parses this text
     * again with Gson, so a file keeps feeding recipe extraction even when PokemonSpecies.parse
     * rejected it.
     */
    private val rawSpeciesJsonMap = mutableMapOf<String, String>()
    /**
     * Set at the end even when every file failed, so a failed scan is not retried until the object
     * is recreated.
     */
    private var hasPreloadedSpecies = false

    /**
     * Lit une seule fois les fichiers d'espèces, les indexe localement et, si le registre
     * PokemonSpecies est vide, y enregistre les espèces lues.
     */
    @Synchronized
    fun ensureSpeciesLoaded() {
        // Because the method is @Synchronized, a second concurrent caller waits for the first scan
        // to finish and then returns here rather than scanning again.
        if (hasPreloadedSpecies) return

        logger.info("Cobblemon JEI: Préchargement des espèces Cobblemon depuis les fichiers de données...")
        val parsedMap = mutableMapOf<ResourceLocation, Species>()

        // Each file is handled inside its own try, so an exception in one file is logged at debug
        // level and the scan moves on to the next file.
        CobblemonDataScanner.scanDataResources("species") { name, stream ->
            try {
                // The whole text is read once so it can be both stored and parsed. `use` closes
                // the reader, and with it the stream, when reading finishes.
                val jsonText = stream.bufferedReader().use { it.readText() }
                // Stored before parsing, so the raw text is kept even if the parse below fails.
                rawSpeciesJsonMap[name] = jsonText

                // For example, "species/generation1/bulbasaur.json" gives "bulbasaur" and then
                // cobblemon:bulbasaur. The namespace is always "cobblemon", whatever data pack
                // supplied the file.
                val cleanFileId = File(name).nameWithoutExtension.lowercase()
                val resLoc = ResourceLocation.fromNamespaceAndPath("cobblemon", cleanFileId)

                // On parse le JSON puis on tente d'initialiser l'espèce obtenue
                val parsedSpecies = try {
                    // Any Throwable from parsing becomes null, which leaves the file only in
                    // rawSpeciesJsonMap.
                    PokemonSpecies.parse(BufferedReader(StringReader(jsonText)), resLoc)
                } catch (e: Throwable) {
                    null
                }

                if (parsedSpecies != null) {
                    // Force l'identifiant de ressource à celui déduit du nom de fichier
                    try { parsedSpecies.resourceIdentifier = resLoc } catch (e: Throwable) {}

                    // A name getter that throws is treated as a blank name. Species with a blank
                    // name are neither registered nor indexed.
                    val spName = try { parsedSpecies.name } catch (e: Throwable) { "" }
                    if (spName.isNotBlank()) {
                        // A failing initialize is ignored, and the species is still stored and
                        // indexed as it stands.
                        try { parsedSpecies.initialize() } catch (e: Throwable) {}
                        parsedMap[resLoc] = parsedSpecies
                        indexSpeciesLocally(parsedSpecies, cleanFileId)
                    }
                }
            } catch (e: Throwable) {
                logger.debug("Erreur lecture JSON espèce {}: {}", name, e.message)
            }
        }

        // Tente une insertion globale au cas où la liste est vide
        try {
            // The parsed species are pushed into Cobblemon's registry only when that registry is
            // empty. Otherwise the registry keeps its own contents and the parsed species live
            // only in the local maps.
            if (PokemonSpecies.species.isEmpty() && parsedMap.isNotEmpty()) {
                PokemonSpecies.reload(parsedMap)
                logger.info("Cobblemon JEI: " + parsedMap.size + " espèces enregistrées dans PokemonSpecies.reload.")
            }
        } catch (e: Throwable) {
            logger.debug("Cobblemon JEI: PokemonSpecies indisponible: {}", e.message)
        }

        // Indexe aussi les espèces déjà chargées dans le registre Cobblemon
        try {
            // Registry species are indexed under their own path after the local pass. Where a key
            // matches, the registry instance replaces the one parsed from the file.
            for (sp in PokemonSpecies.species) {
                val s = sp.resourceIdentifier.path.lowercase()
                indexSpeciesLocally(sp, s)
            }
        } catch (e: Throwable) { /* ignore */ }

        hasPreloadedSpecies = true
        // This count is the number of identifier keys, not of distinct species. A species whose
        // path and file name differ is counted twice.
        logger.info("Cobblemon JEI: Index d'espèces prêt avec " + localSpeciesById.size + " entrées uniques.")
    }

    /**
     * Writes one species into both maps. Species with a blank or unreadable name are skipped
     * entirely.
     */
    private fun indexSpeciesLocally(sp: Species, fileId: String) {
        val spName = try { sp.name } catch (e: Throwable) { "" }
        if (spName.isBlank()) return
        // Falls back to the file id when the resource identifier cannot be read, so both id keys
        // are then the same string.
        val s = try { sp.resourceIdentifier.path.lowercase() } catch (e: Throwable) { fileId }

        localSpeciesById[s] = sp
        localSpeciesById[fileId] = sp
        localSpeciesByName[spName.lowercase()] = sp
        // Variante sans espaces, apostrophes, points ni tirets
        val clean = spName.lowercase().replace(" ", "").replace("'", "").replace(".", "").replace("-", "")
        localSpeciesByName[clean] = sp

        try {
            // The translated name follows the current language. It lets a lookup by a localized
            // display name, lowercased, find the species; a failure here only skips this key.
            val trans = sp.translatedName.string.lowercase()
            if (trans.isNotBlank()) localSpeciesByName[trans] = sp
        } catch (e: Throwable) { /* ignore */ }
    }

    /**
     * Résout une espèce d'abord via l'index local construit depuis les fichiers JSON,
     * puis se rabat sur le registre de Cobblemon (par nom puis par identifiant).
     */
    fun findSpeciesByName(name: String): Species? {
        // Trace for "Cobblemon:Porygon-Z": q is "cobblemon:porygon-z", pathOnly is "porygon-z" and
        // the compact form is "porygonz". Each step below returns on the first hit, and the local
        // maps are checked before the registry.
        ensureSpeciesLoaded()
        val q = name.trim().lowercase()
        // Only the part after the first colon is kept, so a namespaced id can still match an entry
        // indexed by bare path or by name.
        val pathOnly = if (q.contains(":")) q.substringAfter(":") else q

        // 1. Correspondance instantanée par ID spécifique
        localSpeciesById[q]?.let { return it }
        localSpeciesById[pathOnly]?.let { return it }

        // 2. Correspondance instantanée par Nom exact
        localSpeciesByName[q]?.let { return it }
        localSpeciesByName[pathOnly]?.let { return it }

        // 3. Correspondance par nom nettoyé (ex. Porygon-Z -> porygonz)
        val clean = pathOnly.replace(" ", "").replace("'", "").replace(".", "").replace("-", "")
        // The compact query is tried in both maps because indexSpeciesLocally stores compact keys
        // only in the name map, while file ids without separators may also equal it.
        localSpeciesByName[clean]?.let { return it }
        localSpeciesById[clean]?.let { return it }

        // 4. Résolution par nom via le registre Cobblemon
        try {
            // Each registry call sits in its own try, so an exception only moves the lookup on to
            // the next step.
            PokemonSpecies.getByName(clean)?.let { return it }
        } catch (e: Throwable) { /* ignore */ }

        try {
            PokemonSpecies.getByName(pathOnly)?.let { return it }
        } catch (e: Throwable) { /* ignore */ }

        // 5. Repli par Identifiant de Ressource
        try {
            // tryParse screens out invalid strings before parse. A query with no colon parses in
            // the default "minecraft" namespace, so plain names usually miss here and reach the
            // next step.
            if (ResourceLocation.tryParse(q) != null) {
                val location = ResourceLocation.parse(q)
                PokemonSpecies.getByIdentifier(location)?.let { return it }
            }
        } catch (e: Throwable) { /* ignore */ }

        try {
            // The compact path is tried in the cobblemon namespace. Characters not allowed in a
            // resource path make this throw, and the exception is swallowed.
            val location = ResourceLocation.fromNamespaceAndPath("cobblemon", clean)
            PokemonSpecies.getByIdentifier(location)?.let { return it }
        } catch (e: Throwable) { /* ignore */ }

        // Null when every step misses. Callers then skip the file or evolution that needed this
        // species.
        return null
    }

    /**
     * Registry species come first, followed by locally indexed ones. The LinkedHashSet keeps that
     * order and removes entries that are equal, including a species indexed under several keys.
     */
    fun getAllSpecies(): Collection<Species> {
        ensureSpeciesLoaded()
        val all = LinkedHashSet<Species>()
        try {
            all.addAll(PokemonSpecies.species)
        } catch (e: Throwable) { /* ignore */ }
        all.addAll(localSpeciesById.values)
        return all
    }

    /**
     * Only the recipe list is dropped; species indexes and raw JSON are kept for the next build.
     */
    @Synchronized
    fun clearCache() {
        cachedEvolutions = null
    }

    /**
     * Charge les recettes d'évolution depuis les fichiers JSON bruts et l'index en mémoire,
     * en éliminant les doublons.
     */
    fun loadEvolutionRecipes(): List<PokemonEvolutionRecipe> {
        // When a list is cached, that same instance is returned without rescanning anything.
        cachedEvolutions?.let { return it }
        ensureSpeciesLoaded()

        val recipes = mutableListOf<PokemonEvolutionRecipe>()
        // This set is shared by the JSON pass and the in-memory pass, so when both produce the
        // same key the recipe from the JSON pass is the one kept.
        val seenKeys = mutableSetOf<String>()

        logger.info("Cobblemon JEI: Début de l'extraction des recettes d'évolution...")

        // 1. Extrait directement les données des fichiers JSON bruts
        for ((filePath, jsonText) in rawSpeciesJsonMap) {
            try {
                val json = JsonParser.parseString(jsonText).asJsonObject
                val fileId = File(filePath).nameWithoutExtension.lowercase()
                val spName = if (json.has("name")) json.get("name").asString else ""
                // The species is looked up by file id first, then by the "name" field. If neither
                // resolves, `continue` skips the whole file.
                val species = findSpeciesByName(fileId) ?: findSpeciesByName(spName) ?: continue

                // A. Évolutions standards
                if (json.has("evolutions") && json.get("evolutions").isJsonArray) {
                    val evos = json.getAsJsonArray("evolutions")
                    for (elem in evos) {
                        if (!elem.isJsonObject) continue
                        // Top-level evolutions are attributed to the species' standard form.
                        val recipe = parseRawEvolutionJson(species, species.standardForm, elem.asJsonObject)
                        if (recipe != null) {
                            val key = getRecipeDeduplicationKey(recipe)
                            if (seenKeys.add(key)) {
                                recipes.add(recipe)
                            }
                        }
                    }
                }

                // B. Évolutions propres à chaque forme
                if (json.has("forms") && json.get("forms").isJsonArray) {
                    val forms = json.getAsJsonArray("forms")
                    for (formElem in forms) {
                        if (!formElem.isJsonObject) continue
                        val formObj = formElem.asJsonObject
                        val formName = if (formObj.has("name")) formObj.get("name").asString else ""
                        // A form whose name matches none of the species' forms falls back to the
                        // standard form, so its evolutions are recorded as standard-form ones.
                        val sourceForm = species.forms.find { it.name.equals(formName, ignoreCase = true) } ?: species.standardForm

                        if (formObj.has("evolutions") && formObj.get("evolutions").isJsonArray) {
                            val formEvos = formObj.getAsJsonArray("evolutions")
                            for (elem in formEvos) {
                                if (!elem.isJsonObject) continue
                                val recipe = parseRawEvolutionJson(species, sourceForm, elem.asJsonObject)
                                if (recipe != null) {
                                    val key = getRecipeDeduplicationKey(recipe)
                                    if (seenKeys.add(key)) {
                                        recipes.add(recipe)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // An exception stops processing of the current file; recipes already added from it
                // stay in the list.
                logger.debug("Erreur parsing évolution JSON pour {}: {}", filePath, e.message)
            }
        }

        // 2. Complète avec les évolutions des espèces chargées en mémoire
        loadFromInMemorySpecies(recipes, seenKeys)

        logger.info("Cobblemon JEI: " + recipes.size + " recettes d'évolution consolidées prêtes pour JEI.")
        // Cached only after both passes, so a cached list always includes the in-memory
        // supplements.
        cachedEvolutions = recipes
        return recipes
    }

    /**
     * Builds the identity of a recipe from source and target species and forms, the gender, move,
     * move type, level, friendship, steps and use-count fields, and the sorted item ids.
     * Conditions, labels, weather, time, critical hits and the other counters are not part of the
     * key, so recipes differing only in those collapse into one.
     */
    private fun getRecipeDeduplicationKey(recipe: PokemonEvolutionRecipe): String {
        // The lowercase resource path is preferred; the species name is used when the identifier
        // cannot be read.
        val src = try { recipe.sourceSpecies.resourceIdentifier.path.lowercase() } catch (e: Throwable) { recipe.sourceSpecies.name.lowercase() }
        val srcForm = recipe.sourceForm.name.lowercase()
        val tgt = try { recipe.targetSpecies.resourceIdentifier.path.lowercase() } catch (e: Throwable) { recipe.targetSpecies.name.lowercase() }
        val tgtForm = recipe.targetForm.name.lowercase()
        // Item ids are sorted so the key does not depend on item order. An item whose registry key
        // lookup throws is left out of the list.
        val items = recipe.requiredItems.mapNotNull {
            try { BuiltInRegistries.ITEM.getKey(it.item).toString() } catch (e: Throwable) { null }
        }.sorted().joinToString(",")

        return "$src:$srcForm->$tgt:$tgtForm:g=${recipe.requiredGender}:m=${recipe.requiredMove}:mt=${recipe.requiredMoveType}:l=${recipe.minLevel}:f=${recipe.minFriendship}:s=${recipe.stepsAmount}:u=${recipe.useMoveCount}:items=$items"
    }

    /**
     * Converts one raw JSON evolution entry into a recipe. Returns null when "result" is missing
     * or its species cannot be resolved.
     */
    private fun parseRawEvolutionJson(
        sourceSpecies: Species,
        sourceForm: FormData,
        evoObj: JsonObject
    ): PokemonEvolutionRecipe? {
        if (!evoObj.has("result")) return null
        val resultStr = evoObj.get("result").asString
        // The first space-separated token names the species. For "ninetales alolan" the target is
        // "ninetales", and "alolan" is then matched against form names and aspects.
        val targetQuery = resultStr.split(" ")[0].lowercase()
        val targetSpecies = findSpeciesByName(targetQuery) ?: return null

        var targetForm: FormData = targetSpecies.standardForm
        if (resultStr.contains(" ")) {
            val formStr = resultStr.substringAfter(" ").lowercase()
            // A form string that matches neither a form name nor an aspect keeps the standard
            // form.
            targetForm = targetSpecies.forms.find {
                it.name.equals(formStr, ignoreCase = true) || it.aspects.any { asp -> asp.equals(formStr, ignoreCase = true) }
            } ?: targetSpecies.standardForm
        }

        // An entry without "variant" is treated as level_up.
        val variant = if (evoObj.has("variant")) evoObj.get("variant").asString.lowercase() else "level_up"

        // Only these three variants get a specific label; any other value is shown as the generic
        // label.
        val variantLabel = when (variant) {
            "level_up" -> "Montée de niveau"
            "trade" -> "Échange"
            "item_interact" -> "Utilisation d'un objet"
            else -> "Évolution"
        }
        val conditions = mutableListOf<String>()
        val requiredItems = mutableListOf<ItemStack>()
        var requiredGender: Gender? = null
        var requiredMove: String? = null
        var requiredMoveType: String? = null
        var useMoveCount: Int? = null
        var stepsAmount: Int? = null
        var criticalHits: Int? = null
        var damageTaken: Int? = null
        var recoilDamage: Int? = null
        var defeatTarget: String? = null
        var defeatAmount: Int? = null
        var partyMember: String? = null
        var statCompare: String? = null
        var moonPhase: String? = null
        var minLevel: Int? = null
        var minFriendship: Int? = null

        // The context string is first tried as a species, which produces a trade-partner
        // condition. Only when that fails is it resolved as an item id or "#" tag, so a string
        // that resolves as a species is never read as an item.
        if (evoObj.has("requiredContext")) {
            val rc = evoObj.get("requiredContext")
            // The context can be a plain string or an object carrying "item". Any other shape
            // gives null, and nothing is added.
            val itemStr = if (rc.isJsonPrimitive) rc.asString else {
                if (rc.isJsonObject && rc.asJsonObject.has("item")) rc.asJsonObject.get("item").asString else null
            }
            if (itemStr != null) {
                val partnerSpecies = findSpeciesByName(itemStr)
                if (partnerSpecies != null) {
                    conditions.add("Échange contre " + partnerSpecies.translatedName.string)
                } else {
                    resolveItemString(itemStr, requiredItems)
                }
            }
        }

        if (evoObj.has("requirements") && evoObj.get("requirements").isJsonArray) {
            val reqs = evoObj.getAsJsonArray("requirements")
            for (reqElem in reqs) {
                if (!reqElem.isJsonObject) continue
                val reqObj = reqElem.asJsonObject
                // A missing or unknown requirement variant matches no branch below and is ignored.
                val analyzedVariant = reqObj.get("variant")?.asString?.lowercase()

                when (analyzedVariant) {
                    "level" -> {
                        // A missing minLevel reads as 1, and a value of 1 or less leaves minLevel
                        // null, so no level part reaches the summary.
                        val lvl = if (reqObj.has("minLevel")) reqObj.get("minLevel").asInt else 1
                        if (lvl > 1) {
                            minLevel = lvl
                        }
                    }
                    "friendship" -> {
                        // When "amount" is absent, 160 is used as the threshold, and it is
                        // recorded in both the field and the condition text.
                        val amt = if (reqObj.has("amount")) reqObj.get("amount").asInt else 160
                        minFriendship = amt
                        conditions.add("Bonheur ≥ " + amt)
                    }
                    "held_item" -> {
                        // Items from itemCondition are resolved when possible. The held-item
                        // condition text is added even when no item resolves.
                        if (reqObj.has("itemCondition")) {
                            val ic = reqObj.get("itemCondition")
                            val itemStr = if (ic.isJsonPrimitive) ic.asString else {
                                if (ic.isJsonObject && ic.asJsonObject.has("item")) ic.asJsonObject.get("item").asString else null
                            }
                            if (itemStr != null) {
                                resolveItemString(itemStr, requiredItems)
                            }
                        }
                        conditions.add("Objet tenu requis")
                    }
                    "weather" -> {
                        val isThunder = reqObj.get("isThundering")?.asBoolean ?: false
                        val isRain = reqObj.get("isRaining")?.asBoolean ?: false
                        // Thunder is checked before rain, so an entry with both flags set shows
                        // only the thunder label.
                        val wDesc = if (isThunder) "Orage" else if (isRain) "Pluie" else "Météo spécifique"
                        conditions.add("Météo : " + wDesc)
                    }
                    "time_range" -> {
                        val range = if (reqObj.has("range")) reqObj.get("range").asString else ""
                        // A range outside the four known names is shown as its raw text; an absent
                        // range shows an empty text.
                        val timeDesc = when (range.lowercase()) {
                            "day" -> "Jour"
                            "night" -> "Nuit"
                            "dawn" -> "Aube"
                            "dusk" -> "Crépuscule"
                            else -> range
                        }
                        conditions.add("Période : " + timeDesc)
                    }
                    "properties" -> {
                        val target = if (reqObj.has("target")) reqObj.get("target").asString else ""
                        // Only the first matching clause applies. For "gender=female nature=timid"
                        // only the gender is recorded and the nature is dropped.
                        if (target.contains("gender=female", ignoreCase = true)) {
                            requiredGender = Gender.FEMALE
                            conditions.add("Sexe requis : Femelle ♀")
                        } else if (target.contains("gender=male", ignoreCase = true)) {
                            requiredGender = Gender.MALE
                            conditions.add("Sexe requis : Mâle ♂")
                        } else if (target.contains("nature=", ignoreCase = true)) {
                            // For "nature=timid level=5" this gives "timid": the text after the
                            // key, up to the next space.
                            val nat = target.substringAfter("nature=").substringBefore(" ")
                            conditions.add("Nature : $nat")
                        } else if (target.contains("gimmighoul_coins=", ignoreCase = true)) {
                            val coins = target.substringAfter("gimmighoul_coins=").substringBefore(" ")
                            conditions.add("Pièces Gimmighoul : $coins")
                        } else {
                            conditions.add("Propriété : $target")
                        }
                    }
                    "has_move" -> {
                        // A missing move yields an empty string, which is still stored as the
                        // required move.
                        val mv = reqObj.get("move")?.asString?.lowercase() ?: ""
                        requiredMove = mv
                        // The display name comes from the Moves registry when the id is known.
                        // Otherwise the id is formatted, for example "dragon_pulse" becomes
                        // "Dragon pulse".
                        val moveName = Moves.getByName(mv)?.displayName?.string ?: mv.replace("_", " ").replaceFirstChar { it.uppercase() }
                        conditions.add("Capacité connue : $moveName")
                    }
                    "has_move_type" -> {
                        val type = reqObj.get("type")?.asString?.lowercase() ?: ""
                        requiredMoveType = type
                        val tName = type.replaceFirstChar { it.uppercase() }
                        conditions.add("Capacité de type : $tName")
                    }
                    "use_move" -> {
                        val mv = reqObj.get("move")?.asString?.lowercase() ?: ""
                        // When "amount" is absent, 20 uses are required.
                        val count = if (reqObj.has("amount")) reqObj.get("amount").asInt else 20
                        requiredMove = mv
                        useMoveCount = count
                        val moveName = Moves.getByName(mv)?.displayName?.string ?: mv.replace("_", " ").replaceFirstChar { it.uppercase() }
                        conditions.add("Utiliser $moveName $count fois")
                    }
                    "biome" -> {
                        conditions.add("Lieu / Biome spécifique")
                    }
                    "structure" -> {
                        conditions.add("Structure spécifique")
                    }
                    "battle_critical_hits" -> {
                        // These requirement branches each fall back to a fixed amount when
                        // "amount" is absent, and the amount is stored in its field as well as the
                        // condition text.
                        val hits = if (reqObj.has("amount")) reqObj.get("amount").asInt else 3
                        criticalHits = hits
                        conditions.add("Infliger $hits coups critiques en 1 combat")
                    }
                    "stat_compare" -> {
                        val high = if (reqObj.has("highStat")) reqObj.get("highStat").asString else ""
                        val low = if (reqObj.has("lowStat")) reqObj.get("lowStat").asString else ""
                        // stat_compare and stat_equal write the same field, so when an entry has
                        // both, the later one wins.
                        statCompare = "$high > $low"
                        conditions.add("Statistique : $high > $low")
                    }
                    "stat_equal" -> {
                        val s1 = if (reqObj.has("statOne")) reqObj.get("statOne").asString else ""
                        val s2 = if (reqObj.has("statTwo")) reqObj.get("statTwo").asString else ""
                        statCompare = "$s1 = $s2"
                        conditions.add("Statistique : $s1 = $s2")
                    }
                    "damage_taken" -> {
                        val dmg = if (reqObj.has("amount")) reqObj.get("amount").asInt else 49
                        damageTaken = dmg
                        conditions.add("Subir ≥ $dmg dégâts sans tomber K.O.")
                    }
                    "recoil" -> {
                        val rec = if (reqObj.has("amount")) reqObj.get("amount").asInt else 294
                        recoilDamage = rec
                        conditions.add("Subir ≥ $rec dégâts de recul")
                    }
                    "blocks_traveled" -> {
                        val steps = if (reqObj.has("amount")) reqObj.get("amount").asInt else 1000
                        stepsAmount = steps
                        conditions.add("Marcher $steps pas")
                    }
                    "defeat" -> {
                        val amt = if (reqObj.has("amount")) reqObj.get("amount").asInt else 3
                        val target = if (reqObj.has("target")) reqObj.get("target").asString else "Adversaires"
                        defeatAmount = amt
                        defeatTarget = target
                        conditions.add("Vaincre $amt $target")
                    }
                    "party_member" -> {
                        val target = if (reqObj.has("target")) reqObj.get("target").asString else ""
                        partyMember = target
                        conditions.add("Dans l'équipe : $target")
                    }
                    "moon_phase" -> {
                        val phase = if (reqObj.has("moonPhase")) reqObj.get("moonPhase").asString else ""
                        moonPhase = phase
                        conditions.add("Phase de lune : $phase")
                    }
                }
            }
        }

        // Trade extras: a generic trade condition is added unless a condition starting with the
        // trade prefix is already there, which includes the partner condition from
        // requiredContext.
        if (variant == "trade") {
            if (!conditions.any { it.startsWith("Échange") }) {
                conditions.add("Échange ou Câble de liaison")
            }
            // The link cable is added only when no item was resolved and no partner species was
            // named. For example, a trade with a held item shows that item and no cable.
            if (requiredItems.isEmpty() && !conditions.any { it.startsWith("Échange contre") }) {
                try {
                    // If creating the stack throws, the recipe is kept without the cable.
                    requiredItems.add(ItemStack(CobblemonItems.LINK_CABLE))
                } catch (e: Throwable) { /* ignore */ }
            }
        }

        // --- Calcul du résumé consolidé ---
        val summaryParts = mutableListOf<String>()

        // 1. Sexe
        if (requiredGender != null) {
            val gText = if (requiredGender == Gender.FEMALE) "Femelle ♀" else "Mâle ♂"
            summaryParts.add(gText)
        }

        // 2. Niveau
        if (minLevel != null && minLevel > 1) {
            summaryParts.add("Niveau ≥ $minLevel")
        }

        // 3. Objets
        val distinctItems = requiredItems.distinctBy { it.item }
        if (distinctItems.isNotEmpty()) {
            val itemNames = distinctItems.map { it.hoverName.string }.distinct()
            summaryParts.add(itemNames.joinToString(", "))
        }

        // 4. Pas
        if (stepsAmount != null) {
            summaryParts.add("$stepsAmount pas")
        }

        // 5. Capacité
        if (useMoveCount != null && requiredMove != null) {
            val mvName = Moves.getByName(requiredMove)?.displayName?.string ?: requiredMove
            summaryParts.add("$mvName ($useMoveCount x)")
        } else if (requiredMove != null) {
            val mvName = Moves.getByName(requiredMove)?.displayName?.string ?: requiredMove
            summaryParts.add(mvName)
        }

        // Fallbacks génériques
        if (summaryParts.isEmpty()) {
            if (conditions.isNotEmpty()) {
                summaryParts.add(conditions.first())
            } else {
                summaryParts.add(variantLabel)
            }
        }

        // For example, a female-only level 20 evolution gives "Femelle ♀ + Niveau ≥ 20".
        val fullSummary = summaryParts.joinToString(" + ")

        // Arguments are positional, so their order must match the PokemonEvolutionRecipe
        // constructor.
        return PokemonEvolutionRecipe(
            sourceSpecies, sourceForm,
            targetSpecies, targetForm,
            distinctItems, variantLabel, fullSummary, conditions,
            requiredGender, requiredMove, requiredMoveType, useMoveCount, stepsAmount,
            criticalHits, damageTaken, recoilDamage, defeatTarget, defeatAmount,
            partyMember, statCompare, moonPhase, minLevel, minFriendship
        )
    }

    /**
     * Adds recipes from the Evolution objects of registry species and then locally indexed ones.
     * Keys already in seenKeys, from the JSON pass or earlier here, are skipped.
     */
    private fun loadFromInMemorySpecies(recipes: MutableList<PokemonEvolutionRecipe>, seenKeys: MutableSet<String>) {
        try {
            val speciesToProcess = LinkedHashSet<Species>()
            speciesToProcess.addAll(PokemonSpecies.species)
            speciesToProcess.addAll(localSpeciesById.values)

            for (species in speciesToProcess) {
                val formsToProcess = mutableListOf<FormData>()
                formsToProcess.add(species.standardForm)
                // The standard form is processed first; other forms are added without repeating
                // it.
                formsToProcess.addAll(species.forms.filter { it != species.standardForm })

                for (form in formsToProcess) {
                    val evolutions = if (form == species.standardForm) {
                        // The standard form falls back to the species-level evolutions when its
                        // own list is empty. Other forms use only their own evolutions.
                        if (form.evolutions.isNotEmpty()) form.evolutions else species.evolutions
                    } else {
                        form.evolutions
                    }

                    for (evo in evolutions) {
                        // Each evolution has its own try, so one failing evolution is skipped
                        // alone. The outer handler catches only Exception, so an Error raised
                        // outside this inner try propagates.
                        try {
                            val recipe = processInMemoryEvolution(species, form, evo)
                            if (recipe != null) {
                                val key = getRecipeDeduplicationKey(recipe)
                                if (seenKeys.add(key)) {
                                    recipes.add(recipe)
                                }
                            }
                        } catch (e: Throwable) { /* ignore */ }
                    }
                }
            }
        } catch (e: Exception) {
            logger.debug("Scan espèces en mémoire exception: {}", e.message)
        }
    }

    /**
     * Builds a recipe from a parsed Evolution object, following the same field and summary rules
     * as the raw JSON path. Returns null when the target species cannot be resolved.
     */
    private fun processInMemoryEvolution(sourceSpecies: Species, sourceForm: FormData, evolution: Evolution): PokemonEvolutionRecipe? {
        val resultProps = evolution.result
        // The species from the parsed result properties is preferred. Otherwise the first token of
        // the original string is used; without either, the evolution is skipped.
        val targetSpeciesName = resultProps.species ?: resultProps.originalString?.split(" ")?.firstOrNull() ?: return null
        val targetSpecies = findSpeciesByName(targetSpeciesName) ?: return null

        val targetFormName = resultProps.form
        val targetAspects = resultProps.aspects

        var targetForm: FormData = targetSpecies.standardForm
        // Only the form name and the first aspect are compared. With no match the standard form
        // stays.
        if (targetFormName != null || targetAspects.isNotEmpty()) {
            val match = targetSpecies.forms.find { f ->
                (targetFormName != null && f.name.equals(targetFormName, ignoreCase = true)) ||
                (targetAspects.isNotEmpty() && f.aspects.any { it.equals(targetAspects.first(), ignoreCase = true) })
            }
            if (match != null) {
                targetForm = match
            }
        }

        val requiredItems = mutableListOf<ItemStack>()
        val conditions = mutableListOf<String>()
        var variantLabel = "Évolution"

        var requiredGender: Gender? = null
        var requiredMove: String? = null
        var requiredMoveType: String? = null
        var useMoveCount: Int? = null
        var stepsAmount: Int? = null
        var criticalHits: Int? = null
        var damageTaken: Int? = null
        var recoilDamage: Int? = null
        var defeatTarget: String? = null
        var defeatAmount: Int? = null
        var partyMember: String? = null
        var statCompare: String? = null
        var moonPhase: String? = null
        var minLevel: Int? = null
        var minFriendship: Int? = null

        // Items come from the required context's holder set. Direct holders are added, and when
        // the set is backed by a named tag, that tag's items are looked up and added again; the
        // duplicates are removed later by distinctBy.
        if (evolution is ItemInteractionEvolution) {
            variantLabel = "Utilisation d'un objet"
            val itemsOpt = evolution.requiredContext?.items()
            if (itemsOpt != null && itemsOpt.isPresent()) {
                val holderSet = itemsOpt.get()
                for (holder in holderSet) {
                    requiredItems.add(ItemStack(holder.value()))
                }
                holderSet.unwrapKey().ifPresent { tagKey ->
                    BuiltInRegistries.ITEM.getTag(tagKey).ifPresent { tagHolders ->
                        for (holder in tagHolders) {
                            requiredItems.add(ItemStack(holder.value()))
                        }
                    }
                }
            }
        } else if (evolution is TradeEvolution) {
            // Unlike the JSON path, a TradeEvolution always gets the generic trade condition.
            variantLabel = "Échange"
            conditions.add("Échange ou Câble de liaison")
        } else if (evolution is LevelUpEvolution) {
            variantLabel = "Montée de niveau"
        } else {
            // Any evolution class other than these three is labelled "Spécial".
            variantLabel = "Spécial"
        }

        // Requirement types not listed here are skipped. Several branches only add condition text
        // and set no field.
        for (req in evolution.requirements) {
            when (req) {
                is LevelRequirement -> {
                    // The level is stored even when it is 1; the summary shows it only above 1.
                    minLevel = req.minLevel
                }
                is FriendshipRequirement -> {
                    minFriendship = req.amount
                    conditions.add("Bonheur ≥ " + req.amount)
                }
                is PokemonPropertiesRequirement -> {
                    val targetProps = req.target
                    // The gender from the parsed properties is recorded first. The original string
                    // can then set it again, and the contains checks keep the condition text from
                    // being added twice.
                    val g = targetProps.gender
                    if (g != null) {
                        requiredGender = g
                        conditions.add(if (g == Gender.FEMALE) "Sexe requis : Femelle ♀" else "Sexe requis : Mâle ♂")
                    }
                    val orig = targetProps.originalString
                    if (orig != null && orig.isNotBlank()) {
                        if (orig.contains("gender=female", ignoreCase = true)) {
                            requiredGender = Gender.FEMALE
                            if (conditions.none { it.contains("Femelle") }) {
                                conditions.add("Sexe requis : Femelle ♀")
                            }
                        } else if (orig.contains("gender=male", ignoreCase = true)) {
                            requiredGender = Gender.MALE
                            if (conditions.none { it.contains("Mâle") }) {
                                conditions.add("Sexe requis : Mâle ♂")
                            }
                        } else if (orig.contains("nature=", ignoreCase = true)) {
                            val nat = orig.substringAfter("nature=").substringBefore(" ")
                            conditions.add("Nature : $nat")
                        }
                    }
                }
                is MoveSetRequirement -> {
                    val mv = req.move
                    // The lowercase move name serves as the id for the dedup key and for the
                    // Moves.getByName lookup in the summary.
                    val mvId = mv.name.lowercase()
                    requiredMove = mvId
                    val moveName = mv.displayName.string
                    conditions.add("Capacité connue : $moveName")
                }
                is MoveTypeRequirement -> {
                    val type = req.type
                    val tName = type.name.lowercase()
                    requiredMoveType = tName
                    val typeName = tName.replaceFirstChar { it.uppercase() }
                    conditions.add("Capacité de type : $typeName")
                }
                is UseMoveRequirement -> {
                    val mv = req.move
                    val count = req.amount
                    val mvId = mv.name.lowercase()
                    requiredMove = mvId
                    useMoveCount = count
                    val moveName = mv.displayName.string
                    conditions.add("Utiliser $moveName $count fois")
                }
                is BlocksTraveledRequirement -> {
                    val steps = req.amount
                    stepsAmount = steps
                    conditions.add("Marcher $steps pas")
                }
                is BattleCriticalHitsRequirement -> {
                    val hits = req.amount
                    criticalHits = hits
                    conditions.add("Infliger $hits coups critiques en 1 combat")
                }
                is DamageTakenRequirement -> {
                    val dmg = req.amount
                    damageTaken = dmg
                    conditions.add("Subir ≥ $dmg dégâts sans tomber K.O.")
                }
                is RecoilRequirement -> {
                    val rec = req.amount
                    recoilDamage = rec
                    conditions.add("Subir ≥ $rec dégâts de recul")
                }
                is DefeatRequirement -> {
                    val amt = req.amount
                    // The defeat target is shown as the original properties string of the
                    // requirement.
                    val target = req.target.originalString
                    defeatAmount = amt
                    defeatTarget = target
                    conditions.add("Vaincre $amt $target")
                }
                is PartyMemberRequirement -> {
                    val targetProps = req.target
                    val target = targetProps.originalString
                    partyMember = target
                    conditions.add("Dans l'équipe : $target")
                }
                is StatCompareRequirement -> {
                    // The two stats compared are not read here, so only fixed labels are stored.
                    statCompare = "Statistiques comparées"
                    conditions.add("Comparaison de statistiques")
                }
                is StatEqualRequirement -> {
                    statCompare = "Statistiques égales"
                    conditions.add("Statistiques égales")
                }
                is MoonPhaseRequirement -> {
                    // The moon phase is shown by its enum constant name.
                    val phase = req.moonPhase.name
                    moonPhase = phase
                    conditions.add("Phase de lune : $phase")
                }
                is HeldItemRequirement -> {
                    // Resolved the same way as the item-interaction items. The held-item condition
                    // text is added even when no item resolves.
                    val heldOpt = req.itemCondition?.items()
                    if (heldOpt != null && heldOpt.isPresent()) {
                        val holderSet = heldOpt.get()
                        for (holder in holderSet) {
                            requiredItems.add(ItemStack(holder.value()))
                        }
                        holderSet.unwrapKey().ifPresent { tagKey ->
                            BuiltInRegistries.ITEM.getTag(tagKey).ifPresent { tagHolders ->
                                for (holder in tagHolders) {
                                    requiredItems.add(ItemStack(holder.value()))
                                }
                            }
                        }
                    }
                    conditions.add("Objet tenu requis")
                }
                is TimeRangeRequirement -> {
                    // The range's string form is searched for these words in order, so the first
                    // word found decides the label.
                    val rawStr = req.range?.toString()?.lowercase() ?: ""
                    val timeDesc = when {
                        rawStr.contains("day") -> "Jour"
                        rawStr.contains("night") -> "Nuit"
                        rawStr.contains("dawn") -> "Aube"
                        rawStr.contains("dusk") -> "Crépuscule"
                        else -> "Période spécifique"
                    }
                    conditions.add("Période : $timeDesc")
                }
                is WeatherRequirement -> {
                    val wName = when {
                        // Compared with true so that a null flag counts as not set.
                        req.isThundering() == true -> "Orage"
                        req.isRaining() == true -> "Pluie"
                        else -> "Météo spécifique"
                    }
                    conditions.add("Météo : $wName")
                }
                is BiomeRequirement -> {
                    conditions.add("Lieu / Biome spécifique")
                }
            }
        }

        // The link cable is added only when there is no other item and no partner species.
        if (evolution is TradeEvolution && requiredItems.isEmpty()) {
            // A trade partner that resolves to a species suppresses the link cable. Unlike the
            // JSON path, no partner condition text is added here.
            val partnerName = try { evolution.requiredContext?.species } catch (e: Throwable) { null }
            if (partnerName == null || findSpeciesByName(partnerName) == null) {
                try {
                    requiredItems.add(ItemStack(CobblemonItems.LINK_CABLE))
                } catch (e: Throwable) { /* ignore */ }
            }
        }

        // --- Calcul du résumé consolidé ---
        val summaryParts = mutableListOf<String>()

        if (requiredGender != null) {
            val gText = if (requiredGender == Gender.FEMALE) "Femelle ♀" else "Mâle ♂"
            summaryParts.add(gText)
        }
        if (minLevel != null && minLevel > 1) {
            summaryParts.add("Niveau ≥ $minLevel")
        }
        // The summary follows the same steps and order as in parseRawEvolutionJson: gender, level,
        // items, steps, move, then the fallbacks.
        val distinctItems = requiredItems.distinctBy { it.item }
        if (distinctItems.isNotEmpty()) {
            val itemNames = distinctItems.map { it.hoverName.string }.distinct()
            summaryParts.add(itemNames.joinToString(", "))
        }
        if (stepsAmount != null) {
            summaryParts.add("$stepsAmount pas")
        }
        if (useMoveCount != null && requiredMove != null) {
            val mvName = Moves.getByName(requiredMove)?.displayName?.string ?: requiredMove
            summaryParts.add("$mvName ($useMoveCount x)")
        } else if (requiredMove != null) {
            val mvName = Moves.getByName(requiredMove)?.displayName?.string ?: requiredMove
            summaryParts.add(mvName)
        }

        if (summaryParts.isEmpty()) {
            if (conditions.isNotEmpty()) {
                summaryParts.add(conditions.first())
            } else {
                summaryParts.add(variantLabel)
            }
        }

        val fullSummary = summaryParts.joinToString(" + ")

        return PokemonEvolutionRecipe(
            sourceSpecies, sourceForm,
            targetSpecies, targetForm,
            distinctItems, variantLabel, fullSummary, conditions,
            requiredGender, requiredMove, requiredMoveType, useMoveCount, stepsAmount,
            criticalHits, damageTaken, recoilDamage, defeatTarget, defeatAmount,
            partyMember, statCompare, moonPhase, minLevel, minFriendship
        )
    }

    /**
     * A string starting with "#" is read as an item tag, and every item in the tag is added. Any
     * other string is read as an item id, for example "minecraft:diamond". An unknown id, a
     * missing tag or an invalid string adds nothing, and exceptions are swallowed.
     */
    private fun resolveItemString(itemStr: String, output: MutableList<ItemStack>) {
        try {
            if (itemStr.startsWith("#")) {
                val tagKey = TagKey.create(Registries.ITEM, ResourceLocation.parse(itemStr.removePrefix("#")))
                BuiltInRegistries.ITEM.getTag(tagKey).ifPresent { tagHolders ->
                    for (holder in tagHolders) {
                        output.add(ItemStack(holder.value()))
                    }
                }
            } else {
                val loc = ResourceLocation.parse(itemStr)
                BuiltInRegistries.ITEM.getOptional(loc).ifPresent { item ->
                    output.add(ItemStack(item))
                }
            }
        } catch (e: Throwable) { /* ignore */ }
    }
}
