/*
 * Builds, once per session, the list of Pokémon spawn recipes that the JEI integration displays,
 * from every `spawn_pool_world` JSON resource the data scanner finds. Each file goes through
 * parseJsonStream and parseSpawnPoolFile. addSpawnEntry turns every main or herd Pokémon into a
 * flat RawSpawnEntry, and aggregateRawEntries merges those into PokemonSpawnRecipe objects. The
 * result then drops Legendary Monuments species, gains synthetic monument recipes and gains
 * placeholder recipes for species or forms that have none. It is kept in cachedRecipes, which
 * getSpawnRecipesForSpecies filters. Species must be registered before parsing, which is why
 * ensureSpeciesLoaded runs first.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.compat.legendarymonuments.LegendaryMonumentsCompat
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.zip.ZipFile
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory

/**
 * Scanner tolérant aux pannes pour les points d'apparition des Pokémon sauvages.
 * Scanne les fichiers JSON de données (`spawn_pool_world`).
 */
object PokemonSpawnDataLoader {

    private val logger = LoggerFactory.getLogger("CobblemonJEI/SpawnLoader")
    /**
     * Stays null until the first loadSpawnRecipes call completes; nothing in this object clears
     * it, so later data changes are not picked up.
     */
    private var cachedRecipes: List<PokemonSpawnRecipe>? = null

    /**
     * Runs the full pipeline on the first call and returns the same cached list on every later
     * call.
     */
    fun loadSpawnRecipes(): List<PokemonSpawnRecipe> {
        cachedRecipes?.let { return it }

        // 1. S'assurer que les espèces de base sont chargées via notre loader universel
        PokemonEvolutionDataLoader.ensureSpeciesLoaded()

        // Filled as a side effect by the scanner callback below, with one entry per resolved main
        // or herd Pokémon in each spawn definition.
        val rawEntries = mutableListOf<RawSpawnEntry>()
        logger.info("Cobblemon JEI: Début du chargement des données de spawn.")

        // 2. Scanner universel de tous les fichiers de spawn
        CobblemonDataScanner.scanDataResources("spawn_pool_world") { identifier, stream ->
            parseJsonStream(stream, identifier, rawEntries)
        }

        // This count is taken before grouping, so it can be much larger than the final number of
        // recipes.
        logger.info("Cobblemon JEI: ${rawEntries.size} règles brutes de spawn extraites.")

        // 3. Regrouper les règles par espèce, forme et conditions principales
        val aggregated = aggregateRawEntries(rawEntries)

        // 4. Écarter les fiches des espèces couvertes par Legendary Monuments
        val filtered = filterNullifiedLegendarySpawns(aggregated)

        // 5. Générer les fiches synthétiques des monuments
        val monumentSpawns = buildLegendaryMonumentRecipes()

        // Order matters: the filter runs before monument recipes are appended, so the rule that
        // removes covered species when Legendary Monuments is loaded cannot remove these synthetic
        // recipes.
        val combined = filtered + monumentSpawns

        // 6. S'assurer que chaque espèce de la base est présente au moins une fois
        val finalRecipes = addMissingNoSpawnSpecies(combined)

        // Cached only after every step has finished, so a failure that throws out of this method
        // leaves the cache empty and the next call starts over.
        cachedRecipes = finalRecipes
        logger.info("Cobblemon JEI: ${finalRecipes.size} fiches d'apparition prêtes.")
        return finalRecipes
    }

    /**
     * Keeps every recipe whose species is not covered. For a covered species, with Legendary
     * Monuments loaded, the recipe is always dropped. Without it, a weight of 0 drops the recipe,
     * as does a weight of 10 with no biomes and no structures, while a weight of 10 with one biome
     * is kept.
     */
    private fun filterNullifiedLegendarySpawns(recipes: List<PokemonSpawnRecipe>): List<PokemonSpawnRecipe> {
        // Read once so that every recipe in this pass is judged against the same loaded state.
        val isLMActive = LegendaryMonumentsCompat.isModLoaded
        return recipes.filter { recipe ->
            val speciesName = recipe.species.name
            // The species name is passed exactly as stored, and LegendaryMonumentsCompat decides
            // whether it matches.
            if (LegendaryMonumentsCompat.isCoveredSpecies(speciesName)) {
                if (isLMActive) {
                    // Le monument fournit sa propre fiche
                    false
                } else {
                    // Supprime les fiches sans aucune condition d'apparition naturelle
                    val hasNoStandardSpawnConditions = recipe.weight <= 0f || (recipe.biomes.isEmpty() && recipe.structures.isEmpty())
                    // Weight is compared with `<= 0f`, so negative weights count as having no
                    // natural spawn as well.
                    !hasNoStandardSpawnConditions
                }
            } else true
        }
    }

    /**
     * Produces one non-natural recipe per covered species name when Legendary Monuments is loaded,
     * or an empty list when it is not.
     */
    private fun buildLegendaryMonumentRecipes(): List<PokemonSpawnRecipe> {
        val list = mutableListOf<PokemonSpawnRecipe>()
        if (!LegendaryMonumentsCompat.isModLoaded) return list

        // Monument recipes are built for every covered species only when Legendary Monuments
        // is loaded. A species that cannot be resolved or built is skipped.
        for (speciesNameRaw in LegendaryMonumentsCompat.COVERED_LEGENDARY_SPECIES) {
            // Species lookup falls back in three steps: a registry lookup, with any throwable
            // turned into null, then createFallbackSpecies, and if both give null the name is
            // skipped with `continue`.
            val species = (try {
                PokemonSpecies.getByName(speciesNameRaw)
            } catch (t: Throwable) {
                null
            }) ?: createFallbackSpecies(speciesNameRaw) ?: continue

            // Takes the standard form. If reading it throws, it uses the first declared form, and
            // if that also fails or is absent it uses a new empty FormData bound to this species,
            // so a form value is always present.
            val form = try {
                species.standardForm
            } catch (t: Throwable) {
                (try {
                    species.forms.firstOrNull()
                } catch (t2: Throwable) {
                    null
                }) ?: FormData().apply { this.species = species }
            }

            // The monument table is keyed by the raw covered name, so the lookup needs the exact
            // same spelling.
            val monumentInfo = LegendaryMonumentsCompat.KNOWN_MONUMENTS[speciesNameRaw]
            // Without monument info, a name such as "some-name" gives the display text "Monument
            // de Some-name", because only the first character is capitalised.
            val structDisplayName = monumentInfo?.structureDisplayName ?: "Monument de ${speciesNameRaw.replaceFirstChar { it.uppercase() }}"
            // The fallback pedestal id swaps hyphens for underscores, so "some-name" becomes
            // "some_name_pedestal".
            val pedestalBlockId = monumentInfo?.primaryPedestalBlock ?: "${speciesNameRaw.replace("-", "_")}_pedestal"
            // With no known monument, the dimension defaults to the vanilla overworld.
            val dimStr = monumentInfo?.defaultDimension ?: "minecraft:overworld"

            // The structure id comes from the pedestal block without its "_pedestal" suffix, so
            // "foo_pedestal" gives "legendarymonuments:foo". With no monument info, the raw name
            // is used with its hyphens kept, for example "legendarymonuments:some-name".
            val structId = "legendarymonuments:${monumentInfo?.primaryPedestalBlock?.removeSuffix("_pedestal") ?: speciesNameRaw}"

            // Monument recipes set no biomes, weight or levels here, so those take the
            // PokemonSpawnRecipe defaults. The bucket "monument" and isMonumentSpawn mark them
            // apart from natural spawns.
            list.add(
                PokemonSpawnRecipe(
                    species = species,
                    form = form,
                    isNaturalSpawn = false,
                    bucket = "monument",
                    dimensions = setOf(dimStr),
                    notes = "Apparaît exclusivement via invocation au Monument Légendaire : $structDisplayName.",
                    isMonumentSpawn = true,
                    monumentStructureId = structId,
                    monumentPedestalBlock = "legendarymonuments:$pedestalBlockId"
                )
            )
        }
        return list
    }

    /**
     * Tries several ways to get a Species for a name the registry does not know, returning the
     * first that succeeds or null once all of them fail.
     */
    private fun createFallbackSpecies(name: String): Species? {
        // The identifier uses the trimmed, lower-cased name, while the reflective paths below set
        // `name` to the raw argument, so the two can differ in case or surrounding spaces.
        val cleanName = name.trim().lowercase()
        val identifier = ResourceLocation.fromNamespaceAndPath("cobblemon", cleanName)

        // Essayer d'abord via le cache dynamique de nos loaders existants
        try {
            // A lookup in the evolution loader's species cache comes first, because a real species
            // is preferred over a synthetic one. Exceptions there are ignored so the next attempt
            // still runs.
            PokemonEvolutionDataLoader.findSpeciesByName(cleanName)?.let { return it }
        } catch (t: Throwable) {}

        // Constructeur JSON/Parsing direct
        try {
            // A minimal species definition with placeholder stats, parsed by Cobblemon's own
            // species parser. The name is put straight into the JSON text, so a name containing a
            // quote makes parsing fail, and control moves to the next attempt.
            val minimalJson = """
                {
                    "name": "$cleanName",
                    "nationalPokedexNumber": 0,
                    "primaryType": "normal",
                    "baseScale": 1,
                    "hitbox": { "width": 1, "height": 1, "fixed": false },
                    "baseStats": { "hp": 1, "attack": 1, "defence": 1, "special_attack": 1, "special_defence": 1, "speed": 1 },
                    "catchRate": 3,
                    "maleRatio": 0.5,
                    "baseExperienceYield": 0,
                    "experienceGroup": "medium_fast",
                    "eggCycles": 20,
                    "eggGroups": [ "undiscovered" ],
                    "behaviour": { "resting": { "canSleep": false } },
                    "drops": { "amount": 0, "entries": [] },
                    "moves": [],
                    "features": []
                }
            """.trimIndent()
            val reader = BufferedReader(StringReader(minimalJson))

            // If parsing fails or the result is not a Species, the throwable is swallowed and the
            // reflective attempt follows.
            return PokemonSpecies.parse(reader, identifier) as Species
        } catch (t: Throwable) {
            // Ignorer
        }

        // Instanciation réflective pour définir l'identifiant correct
        try {
            // Needs a no-argument constructor. Without one, getDeclaredConstructor throws and the
            // catch moves on to the next attempt.
            val ctor = Species::class.java.getDeclaredConstructor()
            ctor.isAccessible = true
            val sp = ctor.newInstance()
            sp.name = name
            sp.resourceIdentifier = identifier
            return sp
        } catch (t: Throwable) {}

        try {
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            val theUnsafeField = unsafeClass.getDeclaredField("theUnsafe")
            theUnsafeField.isAccessible = true
            val unsafe = theUnsafeField.get(null)
            val allocMethod = unsafeClass.getMethod("allocateInstance", Class::class.java)
            val sp = allocMethod.invoke(unsafe, Species::class.java) as Species
            sp.name = name
            sp.resourceIdentifier = identifier
            return sp
        } catch (t: Throwable) {}

        // Reached only when every attempt failed; buildLegendaryMonumentRecipes then skips this
        // name.
        return null
    }

    /**
     * Triggers the full load on first use. Species are matched by name ignoring case. When a form
     * is given, a recipe is kept if it is a monument recipe, its form name matches ignoring case,
     * or its form name is empty; a null form keeps every form of the species.
     */
    fun getSpawnRecipesForSpecies(species: Species, form: FormData? = null): List<PokemonSpawnRecipe> {
        return loadSpawnRecipes().filter { it.species.name.equals(species.name, ignoreCase = true) &&
                (form == null || it.isMonumentSpawn || it.form.name.equals(form.name, ignoreCase = true) || it.form.name.isEmpty()) }
    }

    private fun loadFromCodeSource(
        clazz: Class<*>,
        output: MutableList<RawSpawnEntry>,
        loadedSources: MutableSet<String>
    ) {
        try {
            val codeSource = clazz.protectionDomain?.codeSource ?: return
            val location = codeSource.location ?: return
            val file = File(location.toURI())
            if (file.exists()) {
                if (file.isFile && (file.name.endsWith(".jar") || file.name.endsWith(".zip"))) {
                    scanZipFile(file, output, loadedSources)
                } else if (file.isDirectory) {
                    scanDirectory(file, output, loadedSources)
                }
            }
        } catch (e: Exception) {
            logger.debug("Impossible d'extraire les spawns via CodeSource: {}", e.message)
        }
    }

    private fun loadFromModsDirectory(
        output: MutableList<RawSpawnEntry>,
        loadedSources: MutableSet<String>
    ) {
        try {
            val gameDir = Minecraft.getInstance().gameDirectory
            val modsDir = File(gameDir, "mods")
            if (modsDir.exists() && modsDir.isDirectory) {
                modsDir.listFiles { f -> f.isFile && f.name.endsWith(".jar") }?.forEach { jarFile ->
                    scanZipFile(jarFile, output, loadedSources)
                }
            }
        } catch (e: Exception) {
            logger.debug("Impossible de scanner le dossier mods: {}", e.message)
        }
    }

    private fun scanZipFile(
        jarFile: File,
        output: MutableList<RawSpawnEntry>,
        loadedSources: MutableSet<String>
    ) {
        try {
            ZipFile(jarFile).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val path = entry.name
                    if (!entry.isDirectory && path.contains("spawn_pool_world/") && path.endsWith(".json")) {
                        if (loadedSources.add(path)) {
                            zip.getInputStream(entry).use { stream ->
                                parseJsonStream(stream, path, output)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.debug("Erreur lors de la lecture du jar {}: {}", jarFile.name, e.message)
        }
    }

    private fun scanDirectory(
        dir: File,
        output: MutableList<RawSpawnEntry>,
        loadedSources: MutableSet<String>
    ) {
        try {
            dir.walkTopDown().forEach { file ->
                if (file.isFile && file.name.endsWith(".json")) {
                    val relPath = file.relativeTo(dir).path.replace('\\', '/')
                    if (relPath.contains("spawn_pool_world/")) {
                        if (loadedSources.add(relPath)) {
                            file.inputStream().use { stream ->
                                parseJsonStream(stream, relPath, output)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.debug("Erreur lors du scan du dossier {}: {}", dir.name, e.message)
        }
    }

    private fun loadFromServerResourceManager(
        output: MutableList<RawSpawnEntry>,
        loadedSources: MutableSet<String>
    ) {
        try {
            // Accéder au serveur intégré depuis le code client
            val mcInstance = Minecraft.getInstance()
            val server = mcInstance.singleplayerServer ?: return

            @Suppress("DEPRECATION")
            val resManager = server.resourceManager
            val resources = resManager.listResources("spawn_pool_world") { loc -> loc.path.endsWith(".json") }

            for ((loc, res) in resources) {
                val idStr = loc.toString()
                if (loadedSources.add(idStr)) {
                    res.open().use { stream ->
                        parseJsonStream(stream, idStr, output)
                    }
                }
            }
        } catch (t: Throwable) {
            // Ignorer
        }
    }

    private fun loadFromClientResourceManager(
        output: MutableList<RawSpawnEntry>,
        loadedSources: MutableSet<String>
    ) {
        try {
            // Scan du gestionnaire de ressources du client
            val resManager = Minecraft.getInstance().resourceManager
            val resources = resManager.listResources("spawn_pool_world") { loc -> loc.path.endsWith(".json") }

            for ((loc, res) in resources) {
                val idStr = loc.toString()
                if (loadedSources.add(idStr)) {
                    res.open().use { stream ->
                        parseJsonStream(stream, idStr, output)
                    }
                }
            }
        } catch (t: Throwable) {
            // Ignorer
        }
    }

    /**
     * Any exception is logged at debug level and only this file is affected. Entries that
     * parseSpawnPoolFile appended before the failure stay in the output.
     */
    private fun parseJsonStream(
        inputStream: InputStream,
        identifier: String,
        output: MutableList<RawSpawnEntry>
    ) {
        try {
            // Closing the reader also closes the wrapped stream. A root that is not a JSON object
            // makes asJsonObject throw, which the catch below handles.
            InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
                val rootJson = JsonParser.parseReader(reader).asJsonObject
                parseSpawnPoolFile(rootJson, identifier, output)
            }
        } catch (e: Exception) {
            logger.debug("Erreur parsing spawn pool {}: {}", identifier, e.message)
        }
    }

    /**
     * Analyse le JSON d'une piscine de spawns de Cobblemon.
     */
    internal fun parseSpawnPoolFile(json: JsonObject, sourceId: String, output: MutableList<RawSpawnEntry>) {
        // A missing "enabled" flag counts as enabled; "enabled": false skips the whole file.
        val enabled = json.get("enabled")?.asBoolean ?: true
        if (!enabled) return

        // Without a "spawns" key the file adds nothing. A non-array value there throws, and
        // parseJsonStream catches it.
        val spawnsArray = json.getAsJsonArray("spawns") ?: return

        for (element in spawnsArray) {
            // Non-object elements in the array are skipped without error.
            if (!element.isJsonObject) continue
            val entryObj = element.asJsonObject

            // Defaults: the bucket is "common" and the weight is 10 when either is missing.
            val bucket = entryObj.get("bucket")?.asString ?: "common"
            val weight = entryObj.get("weight")?.asFloat ?: 10f

            // Parsing universel du niveau (prefers 'level', fallbacks to 'levelRange' for compatibility)
            val levelRangeStr = entryObj.get("level")?.asString ?: entryObj.get("levelRange")?.asString ?: "1-100"
            // "level" takes precedence over "levelRange", and "1-100" is used when neither is
            // present.
            val (levelMin, levelMax) = parseLevelRange(levelRangeStr)

            // "spawnablePositionType" ou, à défaut, "context"
            val context = entryObj.get("spawnablePositionType")?.asString ?: entryObj.get("context")?.asString ?: "grounded"

            // 1. Extraction des Conditions de biomes, dimensions & environnement
            val condObj = entryObj.getAsJsonObject("condition")
            // Each condition list is empty when the "condition" object or the key is missing.
            val biomes = parseStringList(condObj, "biomes")
            val rawDimensions = parseStringList(condObj, "dimensions")
            // Explicit dimensions win; otherwise they are inferred from the biome ids, so every
            // entry ends up with at least one dimension.
            val dimensions = inferDimensions(rawDimensions, biomes)
            // The time range stays the raw string, with "any" when it is absent.
            val timeRange = condObj?.get("timeRange")?.asString ?: "any"
            // These stay null when absent, so "not specified" can be told apart from false.
            val isRaining = condObj?.get("isRaining")?.asBoolean
            val isThundering = condObj?.get("isThundering")?.asBoolean

            // Thunder wins over rain. For example, isThundering true with isRaining false gives
            // "thundering". isThundering false alone gives "any".
            val weather = when {
                isThundering == true -> "thundering"
                isRaining == true -> "rain"
                isRaining == false -> "clear"
                else -> "any"
            }

            // Every optional numeric or boolean condition stays null when absent, and
            // aggregateRawEntries later treats null as "no value to merge".
            val canSeeSky = condObj?.get("canSeeSky")?.asBoolean
            val minSkyLight = condObj?.get("minSkyLight")?.asInt
            val maxSkyLight = condObj?.get("maxSkyLight")?.asInt
            val minY = condObj?.get("minY")?.asInt
            val maxY = condObj?.get("maxY")?.asInt
            val neededBaseBlocks = parseStringList(condObj, "neededBaseBlocks")
            val neededNearbyBlocks = parseStringList(condObj, "neededNearbyBlocks")
            val minLight = condObj?.get("minLight")?.asInt
            val maxLight = condObj?.get("maxLight")?.asInt
            val moonPhase = condObj?.get("moonPhase")?.asInt
            val isSlimeChunk = condObj?.get("isSlimeChunk")?.asBoolean
            val minLureLevel = condObj?.get("minLureLevel")?.asInt
            val maxLureLevel = condObj?.get("maxLureLevel")?.asInt
            val rodType = condObj?.get("rodType")?.asString
            val bait = condObj?.get("bait")?.asString
            val structures = parseStringList(condObj, "structures")

            // 2. Extraction des Anti-Conditions (Exclusions)
            val antiCondObj = entryObj.getAsJsonObject("anticondition")
            // Anti-conditions only read biome and structure exclusions; other keys under
            // "anticondition" are ignored.
            val antiBiomes = parseStringList(antiCondObj, "biomes")
            val antiStructures = parseStringList(antiCondObj, "structures")

            // 3. Soumission du Pokémon principal
            val pokemonSpec = entryObj.get("pokemon")?.asString
            // An entry without "pokemon" adds no main Pokémon but can still add herd members
            // below.
            if (pokemonSpec != null) {
                addSpawnEntry(
                    pokemonSpec, bucket, weight, levelMin, levelMax, context,
                    biomes, antiBiomes, dimensions,
                    timeRange, weather, canSeeSky, minSkyLight, maxSkyLight, minY, maxY,
                    neededBaseBlocks, neededNearbyBlocks, minLight, maxLight, moonPhase,
                    isSlimeChunk, minLureLevel, maxLureLevel, rodType, bait, structures, antiStructures, output
                )
            }

            // 4. Soumission des Pokémon en troupeau (herdablePokemon)
            val herdArray = entryObj.getAsJsonArray("herdablePokemon")
            // Herd members share every condition of the parent entry and only override species,
            // level range and weight.
            if (herdArray != null) {
                for (herdElem in herdArray) {
                    if (herdElem.isJsonObject) {
                        val herdObj = herdElem.asJsonObject
                        // A herd element without a "pokemon" string is skipped.
                        val herdPokemonSpec = herdObj.get("pokemon")?.asString ?: continue
                        // Herd elements are read from "levelRange" only, not "level", and fall
                        // back to the parent's level string.
                        val herdLevelRange = herdObj.get("levelRange")?.asString ?: levelRangeStr
                        val (hMin, hMax) = parseLevelRange(herdLevelRange)
                        // With no weight of its own, a herd member takes the parent's weight.
                        val herdWeight = herdObj.get("weight")?.asFloat ?: weight

                        addSpawnEntry(
                            herdPokemonSpec, bucket, herdWeight, hMin, hMax, context,
                            biomes, antiBiomes, dimensions,
                            timeRange, weather, canSeeSky, minSkyLight, maxSkyLight, minY, maxY,
                            neededBaseBlocks, neededNearbyBlocks, minLight, maxLight, moonPhase,
                            isSlimeChunk, minLureLevel, maxLureLevel, rodType, bait, structures, antiStructures, output
                        )
                    }
                }
            }
        }
    }

    /**
     * Resolves the spec string and appends one RawSpawnEntry. A spec whose species cannot be
     * resolved is dropped silently.
     */
    private fun addSpawnEntry(
        pokemonSpec: String,
        bucket: String,
        weight: Float,
        levelMin: Int,
        levelMax: Int,
        context: String,
        biomes: Set<String>,
        antiBiomes: Set<String>,
        dimensions: Set<String>,
        timeRange: String,
        weather: String,
        canSeeSky: Boolean?,
        minSkyLight: Int?,
        maxSkyLight: Int?,
        minY: Int?,
        maxY: Int?,
        neededBaseBlocks: Set<String>,
        neededNearbyBlocks: Set<String>,
        minLight: Int?,
        maxLight: Int?,
        moonPhase: Int?,
        isSlimeChunk: Boolean?,
        minLureLevel: Int?,
        maxLureLevel: Int?,
        rodType: String?,
        bait: String?,
        structures: Set<String>,
        antiStructures: Set<String>,
        output: MutableList<RawSpawnEntry>
    ) {
        // A null species means neither the property parser nor the name fallbacks matched
        // anything.
        val (species, form) = resolveSpeciesAndForm(pokemonSpec)
        if (species != null) {
            output.add(
                RawSpawnEntry(
                    species = species,
                    form = form ?: species.standardForm,
                    bucket = bucket,
                    weight = weight,
                    levelMin = levelMin,
                    levelMax = levelMax,
                    context = context,
                    biomes = biomes,
                    antiBiomes = antiBiomes,
                    dimensions = dimensions,
                    timeRange = timeRange,
                    weather = weather,
                    canSeeSky = canSeeSky,
                    minSkyLight = minSkyLight,
                    maxSkyLight = maxSkyLight,
                    minY = minY,
                    maxY = maxY,
                    neededBaseBlocks = neededBaseBlocks,
                    neededNearbyBlocks = neededNearbyBlocks,
                    minLight = minLight,
                    maxLight = maxLight,
                    moonPhase = moonPhase,
                    isSlimeChunk = isSlimeChunk,
                    minLureLevel = minLureLevel,
                    maxLureLevel = maxLureLevel,
                    rodType = rodType,
                    bait = bait,
                    structures = structures,
                    antiStructures = antiStructures
                )
            )
        }
    }

    /**
     * Parses a Cobblemon Pokémon property string into a species and a form; the form is non-null
     * whenever the species is. If property parsing throws, the first token of the trimmed string,
     * split on space, underscore or hyphen, is used as the name. So "foo-bar baz" is looked up as
     * "foo", and a hyphenated name is cut at its first hyphen.
     */
    fun resolveSpeciesAndForm(pokemonSpec: String): Pair<Species?, FormData?> {
        val specStr = pokemonSpec.trim()
        val props = try {
            PokemonProperties.parse(specStr)
        } catch (t: Throwable) {
            null
        }

        val sName = props?.species ?: specStr.split(" ", "_", "-").firstOrNull() ?: return Pair(null, null)
        // The registry lookup uses the lower-cased name, and the evolution loader is then asked
        // with the name as written.
        val species = PokemonSpecies.getByName(sName.lowercase()) ?: PokemonEvolutionDataLoader.findSpeciesByName(sName) ?: return Pair(null, null)

        val targetFormName = props?.form
        val targetAspects = props?.aspects ?: emptySet<String>()

        // The first form in declaration order wins if its name equals the requested form or if one
        // of its aspects equals the first requested aspect, both ignoring case. Further requested
        // aspects are not used. If nothing matches, the standard form is used.
        val form = species.forms.find { f ->
            (targetFormName != null && f.name.equals(targetFormName, ignoreCase = true)) ||
                    (targetAspects.isNotEmpty() && f.aspects.any { a -> a.equals(targetAspects.first(), ignoreCase = true) })
        } ?: species.standardForm

        return Pair(species, form)
    }

    /**
     * Examples: "5-30" gives (5, 30), "12" gives (12, 12), "abc" gives (1, 1), "5-" gives (5, 5),
     * and "-5" gives (1, 5). A bad minimum becomes 1, and a bad maximum takes the minimum.
     */
    private fun parseLevelRange(levelStr: String): Pair<Int, Int> {
        val s = levelStr.trim()
        return if (s.contains("-")) {
            val parts = s.split("-")
            val min = parts.getOrNull(0)?.toIntOrNull() ?: 1
            val max = parts.getOrNull(1)?.toIntOrNull() ?: min
            Pair(min, max)
        } else {
            val lvl = s.toIntOrNull() ?: 1
            Pair(lvl, lvl)
        }
    }

    /**
     * An array adds each element's string form, and a single primitive becomes a one-element set.
     * An object value yields an empty set, and duplicates collapse because the result is a set.
     */
    private fun parseStringList(parent: JsonObject?, key: String): Set<String> {
        if (parent == null || !parent.has(key)) return emptySet()
        val element = parent.get(key)
        val list = mutableSetOf<String>()
        if (element.isJsonArray) {
            // A nested array or object inside the list makes asString throw, and parseJsonStream
            // catches it.
            for (elem in element.asJsonArray) {
                list.add(elem.asString)
            }
        } else if (element.isJsonPrimitive) {
            list.add(element.asString)
        }
        return list
    }

    /**
     * Déduit les dimensions d'un spawn.
     * - Si des dimensions sont déclarées dans la condition du spawn, on les utilise.
     * - Sinon, on infère la ou les dimensions à partir des identifiants des biomes déclarés.
     */
    fun inferDimensions(explicitDimensions: Set<String>, biomes: Set<String>): Set<String> {
        // Explicit dimensions only have the default namespace added, so "the_nether" becomes
        // "minecraft:the_nether" and ids that already have a namespace are kept.
        if (explicitDimensions.isNotEmpty()) {
            return explicitDimensions.map { dim ->
                if (!dim.contains(":")) "minecraft:$dim" else dim
            }.toSet()
        }

        val deduced = mutableSetOf<String>()
        // Each biome or biome tag adds one dimension. "#minecraft:is_nether" loses its "#" and
        // matches "nether", while an unmatched tag such as "#cobblemon:is_forest" falls to the
        // overworld.
        for (b in biomes) {
            // Retirer le préfixe de tag éventuel
            val rawBiome = if (b.startsWith("#")) b.substring(1) else b
            val lower = rawBiome.lowercase()
            val nsPrefix = if (lower.contains(":")) lower.substringBefore(":") else "minecraft"

            // The branches are tested in order, so an id containing both "nether" and "end" text
            // is classed as nether. Branches that add a modded dimension do it directly and
            // `continue`, skipping the shared add below.
            val dimMatch = when {
                lower.contains("nether") || lower == "biomesoplenty:crystalline_chasm" ||
                        lower == "byg:warped_desert" || lower.startsWith("incendium:") ||
                        lower.startsWith("betternether:") || lower.contains("in_nether") -> "minecraft:the_nether"

                // "/end" and "is_end" catch tag paths, while the namespace checks catch whole
                // biome mods.
                lower.contains("the_end") || lower.contains("/end") || lower.contains("is_end") ||
                        lower.contains("in_the_end") || lower.startsWith("minecraft:end_") ||
                        lower == "minecraft:the_end" || lower.startsWith("nullscape:") ||
                        lower.startsWith("betterend:") ->
                    "minecraft:the_end"

                lower.contains("aether") -> {
                    deduced.add("aether:the_aether")
                    continue
                }

                lower.contains("the_bumblezone") || lower.startsWith("the_bumblezone:") -> {
                    deduced.add("the_bumblezone:the_bumblezone")
                    continue
                }

                lower.contains("twilightforest") || lower.contains("twilight_forest") -> {
                    deduced.add("twilightforest:twilight_forest")
                    continue
                }

                lower.contains("undergarden") -> {
                    deduced.add("undergarden:undergarden")
                    continue
                }

                lower.contains("distortion_world") -> {
                    deduced.add("legendarymonuments:distortion_world")
                    continue
                }

                // Both "allthemodium:other" and any id containing "the_other" map to the same
                // dimension.
                lower.contains("allthemodium:other") || lower.contains("the_other") -> {
                    deduced.add("allthemodium:the_other")
                    continue
                }

                else -> "minecraft:overworld"
            }
            deduced.add(dimMatch)
        }

        // An entry with no biomes and no explicit dimensions is assumed to be in the overworld.
        if (deduced.isEmpty()) {
            deduced.add("minecraft:overworld")
        }

        return deduced
    }

    /**
     * Regroupe les entrées brutes extraites du JSON par combinaison de Pokémon, forme, bucket et conditions principales.
     */
    internal fun aggregateRawEntries(rawEntries: List<RawSpawnEntry>): List<PokemonSpawnRecipe> {
        // Entries share a recipe only when all of these fields are equal. Biomes, structures,
        // nearby blocks, weight and the light, moon, lure, rod and bait values are not part of the
        // key, so they are merged instead.
        data class GroupKey(
            val species: Species,
            val form: FormData,
            val bucket: String,
            val levelMin: Int,
            val levelMax: Int,
            val context: String,
            val timeRange: String,
            val weather: String,
            val dimensions: Set<String>,
            val minY: Int?,
            val maxY: Int?,
            val neededBaseBlocks: Set<String>,
            val isSlimeChunk: Boolean?
        )

        // For example, two raw entries that are identical apart from biomes {a} with weight 5 and
        // {b} with weight 10 become one group. That group yields a recipe with biomes {a, b} and
        // weight 10.
        val grouped = rawEntries.groupBy { entry ->
            GroupKey(
                species = entry.species,
                form = entry.form,
                bucket = entry.bucket,
                levelMin = entry.levelMin,
                levelMax = entry.levelMax,
                context = entry.context,
                timeRange = entry.timeRange,
                weather = entry.weather,
                dimensions = entry.dimensions,
                minY = entry.minY,
                maxY = entry.maxY,
                neededBaseBlocks = entry.neededBaseBlocks,
                isSlimeChunk = entry.isSlimeChunk
            )
        }

        val list = mutableListOf<PokemonSpawnRecipe>()
        for ((key, entries) in grouped) {
            // Set unions mean an item listed in several files appears only once.
            val mergedBiomes = entries.flatMap { it.biomes }.toSet()
            val mergedAntiBiomes = entries.flatMap { it.antiBiomes }.toSet()
            val mergedStructures = entries.flatMap { it.structures }.toSet()
            val mergedAntiStructures = entries.flatMap { it.antiStructures }.toSet()
            val mergedNeededNearbyBlocks = entries.flatMap { it.neededNearbyBlocks }.toSet()
            // groupBy never makes an empty group, so the 10f fallback is not reached in practice;
            // the largest weight in the group is kept.
            val maxWeight = entries.maxOfOrNull { it.weight } ?: 10f

            // Pour les attributs additionnels, la première valeur non nulle du groupe est retenue
            val canSeeSky = entries.firstNotNullOfOrNull { it.canSeeSky }
            // Results depend on the order in which files were scanned. When the group's entries
            // disagree, only the first non-null value survives.
            val minSkyLight = entries.firstNotNullOfOrNull { it.minSkyLight }
            val maxSkyLight = entries.firstNotNullOfOrNull { it.maxSkyLight }
            val minLight = entries.firstNotNullOfOrNull { it.minLight }
            val maxLight = entries.firstNotNullOfOrNull { it.maxLight }
            val moonPhase = entries.firstNotNullOfOrNull { it.moonPhase }
            val minLureLevel = entries.firstNotNullOfOrNull { it.minLureLevel }
            val maxLureLevel = entries.firstNotNullOfOrNull { it.maxLureLevel }
            val rodType = entries.firstNotNullOfOrNull { it.rodType }
            val bait = entries.firstNotNullOfOrNull { it.bait }

            list.add(
                PokemonSpawnRecipe(
                    species = key.species,
                    form = key.form,
                    isNaturalSpawn = true,
                    bucket = key.bucket,
                    weight = maxWeight,
                    levelMin = key.levelMin,
                    levelMax = key.levelMax,
                    context = key.context,
                    biomes = mergedBiomes,
                    antiBiomes = mergedAntiBiomes,
                    dimensions = key.dimensions,
                    timeRange = key.timeRange,
                    weather = key.weather,
                    canSeeSky = canSeeSky,
                    minSkyLight = minSkyLight,
                    maxSkyLight = maxSkyLight,
                    minY = key.minY,
                    maxY = key.maxY,
                    neededBaseBlocks = key.neededBaseBlocks,
                    neededNearbyBlocks = mergedNeededNearbyBlocks,
                    minLight = minLight,
                    maxLight = maxLight,
                    moonPhase = moonPhase,
                    isSlimeChunk = key.isSlimeChunk,
                    minLureLevel = minLureLevel,
                    maxLureLevel = maxLureLevel,
                    rodType = rodType,
                    bait = bait,
                    structures = mergedStructures,
                    antiStructures = mergedAntiStructures
                )
            )
        }
        return list
    }

    /**
     * Appends placeholder recipes for every registered species and form that no earlier recipe
     * covers, so each one can still be shown.
     */
    private fun addMissingNoSpawnSpecies(
        existingRecipes: List<PokemonSpawnRecipe>
    ): List<PokemonSpawnRecipe> {
        val result = existingRecipes.toMutableList()
        // Coverage is keyed on exact, case-sensitive species and form names, unlike
        // getSpawnRecipesForSpecies, which ignores case.
        val coveredSpeciesForms = existingRecipes.map { Pair(it.species.name, it.form.name) }.toSet()

        // If the registry cannot be read, no placeholders are added and the input is returned as a
        // copy.
        val allSpecies = try {
            PokemonSpecies.getSpecies()
        } catch (t: Throwable) {
            emptyList<Species>()
        }

        for (species in allSpecies) {
            // A monument or natural recipe for the standard form prevents this placeholder, and
            // the remaining fields take the PokemonSpawnRecipe defaults.
            if (!coveredSpeciesForms.contains(Pair(species.name, species.standardForm.name))) {
                result.add(
                    PokemonSpawnRecipe(
                        species = species,
                        form = species.standardForm,
                        isNaturalSpawn = false,
                        bucket = "none",
                        notes = "Ce Pokémon ne possède aucun point d'apparition naturel configuré."
                    )
                )
            }
            // Ajouter les formes alternatives sans point d'apparition si nécessaire
            for (form in species.forms) {
                // The standard form is excluded here because the check above already handles it.
                if (form != species.standardForm && !coveredSpeciesForms.contains(Pair(species.name, form.name))) {
                    result.add(
                        PokemonSpawnRecipe(
                            species = species,
                            form = form,
                            isNaturalSpawn = false,
                            bucket = "none",
                            notes = "Cette forme spécifique n'apparaît pas à l'état sauvage."
                        )
                    )
                }
            }
        }
        return result
    }

    /**
     * One flattened spawn rule for a single species and form, before grouping; each nullable field
     * is null when the JSON condition did not specify it.
     */
    data class RawSpawnEntry(
        val species: Species,
        val form: FormData,
        val bucket: String,
        val weight: Float,
        val levelMin: Int,
        val levelMax: Int,
        val context: String,
        val biomes: Set<String>,
        val antiBiomes: Set<String>,
        val dimensions: Set<String>,
        val timeRange: String,
        val weather: String,
        val canSeeSky: Boolean?,
        val minSkyLight: Int?,
        val maxSkyLight: Int?,
        val minY: Int?,
        val maxY: Int?,
        val neededBaseBlocks: Set<String>,
        val neededNearbyBlocks: Set<String>,
        val minLight: Int?,
        val maxLight: Int?,
        val moonPhase: Int?,
        val isSlimeChunk: Boolean?,
        val minLureLevel: Int?,
        val maxLureLevel: Int?,
        val rodType: String?,
        val bait: String?,
        val structures: Set<String>,
        val antiStructures: Set<String>
    )
}
