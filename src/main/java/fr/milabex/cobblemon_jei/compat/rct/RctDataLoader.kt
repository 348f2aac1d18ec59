/*
 * Loads RCT series and trainer definitions from JSON resources into in-memory maps, then serves
 * them through getters that load on first use. A reload clears the caches and then reads data in a
 * fixed order. Mob spawn configs come first and go into local single, group and default maps.
 * Series come next, then trainer files, and each trainer is merged with the mob config that best
 * matches its id. If no series was found at all, a built-in set of series and trainers is
 * inserted. Texture lookup for each trainer id walks single, group and default RCT textures before
 * falling back to the Steve skin, and caches the result.
 */
package fr.milabex.cobblemon_jei.compat.rct

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.data.CobblemonDataScanner
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory
import java.io.InputStream
import java.io.InputStreamReader

/**
 * A singleton, so the caches and the loaded flag are shared by every caller for the whole process;
 * only reload resets them.
 */
object RctDataLoader {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/RctLoader")

    /**
     * Keyed by the series file name without folders or extension; the first file parsed for an id
     * is kept, because parseSeriesJson skips ids already present.
     */
    private val seriesCache = mutableMapOf<String, RctSeries>()
    /**
     * Keyed by the trainer file name stem; the first file seen for an id is kept, but fallback
     * trainers overwrite entries with the same id.
     */
    private val trainersCache = mutableMapOf<String, RctTrainer>()
    /**
     * Filled lazily by resolveTextureLocation, including Steve fallbacks, and emptied only at the
     * start of reload.
     */
    private val textureCache = mutableMapOf<String, ResourceLocation>()
    /**
     * Set only after reload has filled every cache; if an exception escapes reload earlier, it
     * stays false and the next ensureLoaded runs the whole scan again.
     */
    private var isLoaded = false

    /**
     * Assure que les données sont chargées. Déclenche une analyse si nécessaire.
     */
    @Synchronized
    fun ensureLoaded() {
        // Runs under the object lock, so concurrent first callers wait for one scan instead of
        // starting several.
        if (isLoaded) return
        reload()
    }

    /**
     * Analyse et parse les données JSON des séries, dresseurs, et configurations de mobs RCT.
     */
    @Synchronized
    fun reload() {
        // Clearing first makes a reload replace the data rather than merge it; textures are also
        // re-resolved against the current resources.
        seriesCache.clear()
        trainersCache.clear()
        textureCache.clear()

        // 1. Scanner les configurations des mobs (Mobs configs séparées de celles des trainers !)
        val singleMobConfigs = mutableMapOf<String, RawMobConfig>()
        // Group names are matched later as plain prefixes of trainer ids, not as exact keys.
        val groupMobConfigs = mutableMapOf<String, RawMobConfig>() // nom du groupe -> config
        // The lambda assigns this, so if several default.json files are found, the last one
        // scanned wins.
        var defaultMobConfig: RawMobConfig? = null

        // Must run before scanTrainers, which copies type, caps, series and spawn fields out of
        // these maps into each trainer.
        scanMobConfigs(singleMobConfigs, groupMobConfigs) { cfg ->
            defaultMobConfig = cfg
        }

        // 2. Scanner les Séries
        scanSeries()

        // 3. Scanner les Dresseurs individuels (associés à leur mob config par ID)
        scanTrainers(singleMobConfigs, groupMobConfigs, defaultMobConfig)

        // Données intégrées par défaut si aucune série n'a été trouvée
        if (seriesCache.isEmpty()) {
            // Only a missing series triggers this; trainers already read from files stay, and
            // fallback trainers with the same ids replace them.
            loadDefaultFallbackSeries()
        }

        // Marked only after the fallback step, so callers never observe the loaded flag together
        // with an empty series map from a completed reload.
        isLoaded = true
        logger.info("Cobblemon JEI: ${seriesCache.size} séries et ${trainersCache.size} dresseurs RCT chargés.")
    }

    /**
     * The fallback always adds series when none were found, so after any completed load this
     * returns true.
     */
    fun hasAnySeries(): Boolean {
        ensureLoaded()
        return seriesCache.isNotEmpty()
    }

    // --- Sélecteurs ---

    fun getAllSeries(): List<RctSeries> {
        ensureLoaded()
        // Returns a copy in insertion order, since mutableMapOf keeps insertion order; callers can
        // hold it across a later reload.
        return seriesCache.values.toList()
    }

    fun getSeries(seriesId: String): RctSeries? {
        ensureLoaded()
        return seriesCache[seriesId]
    }

    fun getAllTrainers(): List<RctTrainer> {
        ensureLoaded()
        return trainersCache.values.toList()
    }

    fun getTrainer(trainerId: String): RctTrainer? {
        ensureLoaded()
        return trainersCache[trainerId]
    }

    /**
     * Trainers whose series list is empty are treated as belonging to every series, so they appear
     * for any seriesId, including unknown ones.
     */
    fun getTrainersForSeries(seriesId: String): List<RctTrainer> {
        ensureLoaded()
        return trainersCache.values.filter {
            it.series.isEmpty() || it.series.contains(seriesId)
        }
    }

    // --- Parseurs de Fichiers ---

    private fun scanSeries() {
        // The first pass goes through the client resource manager and the second through
        // CobblemonDataScanner; because parseSeriesJson skips known ids, the first pass wins on
        // duplicates.
        try {
            // Any failure to reach the client, or a null resource manager, skips this pass
            // silently and leaves the scanner pass to run.
            Minecraft.getInstance().resourceManager?.let { rm ->
                rm.listResources("series") { loc ->
                    loc.namespace == "rctmod" && loc.path.endsWith(".json")
                }.forEach { (loc, res) ->
                    try {
                        // For example, "series/radicalred.json" gives "radicalred" and
                        // "series/extra/hard.json" gives "hard", so files with the same name in
                        // different folders collide.
                        val id = loc.path.removePrefix("series/").removeSuffix(".json").substringAfterLast('/')
                        res.open().use { stream ->
                            parseSeriesJson(id, stream)
                        }
                    } catch (_: Throwable) {}
                }
            }
        } catch (_: Throwable) {}
        CobblemonDataScanner.scanDataResources("series") { path, stream ->
            try {
                // Accepts any path mentioning rctmod in any case, or any path under a series
                // folder; other series files from the scanner are ignored.
                if (path.contains("rctmod", ignoreCase = true) || path.contains("/series/")) {
                    // Only the last path segment is used as the id, consistent with the first pass
                    // so duplicates are caught by the containsKey check.
                    val id = path.substringAfterLast('/').removeSuffix(".json")
                    parseSeriesJson(id, stream)
                }
            } catch (_: Throwable) {}
        }
    }

    private fun parseSeriesJson(id: String, stream: InputStream) {
        // Returns before opening a reader, so a later duplicate is never parsed.
        if (seriesCache.containsKey(id)) return
        InputStreamReader(stream, Charsets.UTF_8).use { reader ->
            val obj = JsonParser.parseReader(reader).asJsonObject
            // Without a title, the id is shown with its first letter upper-cased, e.g. "bdsp"
            // becomes "Bdsp".
            val title = obj.get("title")?.asString ?: id.replaceFirstChar { it.uppercase() }
            val description = obj.get("description")?.asString ?: ""
            val difficulty = obj.get("difficulty")?.asInt ?: 5
            val initialLevelCap = obj.get("initialLevelCap")?.asInt ?: 15
            val relativeLevelCap = obj.get("relativeLevelCap")?.asInt ?: 0
            val hideTrainerIdentities = obj.get("hideTrainerIdentities")?.asBoolean ?: false

            // Expects an array of arrays such as [["a","b"],["c"]]; top-level entries that are not
            // arrays are dropped rather than failing the file.
            val reqSeries = obj.getAsJsonArray("requiredSeries")?.mapNotNull { (it as? JsonArray)?.mapNotNull { inner -> inner.asString } }
                ?: listOf()

            seriesCache[id] = RctSeries(
                id = id,
                title = title,
                description = description,
                difficulty = difficulty,
                initialLevelCap = initialLevelCap,
                relativeLevelCap = relativeLevelCap,
                requiredSeries = reqSeries,
                hideTrainerIdentities = hideTrainerIdentities
            )
        }
    }

    /**
     * Sorts each mob file by its path: default.json goes to the callback, /single/ files go by
     * exact trainer id, and /groups/ files go by group prefix. Files matching none of these are
     * ignored.
     */
    private fun scanMobConfigs(
        singleMap: MutableMap<String, RawMobConfig>,
        groupMap: MutableMap<String, RawMobConfig>,
        onDefault: (RawMobConfig) -> Unit
    ) {
        CobblemonDataScanner.scanDataResources("mobs") { path, stream ->
            try {
                // Normalizes Windows-style separators so the folder checks below work whatever
                // path format the scanner reports.
                val cleanPath = path.replace('\\', '/')
                if (!cleanPath.endsWith(".json")) return@scanDataResources

                InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                    val obj = JsonParser.parseReader(reader).asJsonObject
                    val config = parseRawMobConfig(obj)

                    // Order matters: the default check comes first, so any file ending in
                    // default.json, even inside /single/ or /groups/, becomes the default config.
                    when {
                        cleanPath.endsWith("default.json") -> onDefault(config)
                        cleanPath.contains("/single/") -> {
                            // The file stem must equal the trainer file stem exactly for
                            // scanTrainers to pick it up.
                            val id = cleanPath.substringAfterLast('/').removeSuffix(".json")
                            singleMap[id] = config
                        }
                        cleanPath.contains("/groups/") -> {
                            val group = cleanPath.substringAfterLast('/').removeSuffix(".json")
                            groupMap[group] = config
                        }
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * relativeLevelCap and signatureItem stay null when absent, so a later step can tell "unset"
     * apart from zero; the other fields get fixed defaults such as maxTrainerWins -1 and
     * spawnWeightFactor 1.0.
     */
    private fun parseRawMobConfig(obj: JsonObject): RawMobConfig {
        val type = obj.get("type")?.asString ?: "normal"
        val relativeLevelCap = obj.get("relativeLevelCap")?.asInt
        val optional = obj.get("optional")?.asBoolean ?: false
        val maxWins = obj.get("maxTrainerWins")?.asInt ?: -1
        val maxDefeats = obj.get("maxTrainerDefeats")?.asInt ?: 1
        val signatureItem = obj.get("signatureItem")?.asString
        val spawnWeightFactor = obj.get("spawnWeightFactor")?.asFloat ?: 1.0f

        // Only the two biome lists drop JSON null entries; the other arrays convert every element
        // with asString.
        val biomeWhitelist = obj.getAsJsonArray("biomeTagWhitelist")?.filterNot { it.isJsonNull }?.map { it.asString } ?: listOf()
        val biomeBlacklist = obj.getAsJsonArray("biomeTagBlacklist")?.filterNot { it.isJsonNull }?.map { it.asString } ?: listOf()
        val series = obj.getAsJsonArray("series")?.map { it.asString } ?: listOf()
        val reqDefeats = obj.getAsJsonArray("requiredDefeats")?.mapNotNull { (it as? JsonArray)?.mapNotNull { inner -> inner.asString } } ?: listOf()
        val reqSeries = obj.getAsJsonArray("requiredSeries")?.mapNotNull { (it as? JsonArray)?.mapNotNull { inner -> inner.asString } } ?: listOf()

        // The arguments are positional, so they must follow RawMobConfig's parameter order;
        // reordering fields there would silently swap values of the same type.
        return RawMobConfig(
            type, relativeLevelCap, optional, maxWins, maxDefeats, signatureItem, biomeWhitelist, biomeBlacklist, spawnWeightFactor, series, reqDefeats, reqSeries
        )
    }

    /**
     * The mob config for a trainer is chosen in this order: an exact single match, then the
     * longest group prefix, then the default file, then RawMobConfig(). Its fields are copied into
     * the trainer along with values parsed from the trainer file.
     */
    private fun scanTrainers(
        singleConfigs: Map<String, RawMobConfig>,
        groupConfigs: Map<String, RawMobConfig>,
        defaultConfig: RawMobConfig?
    ) {
        CobblemonDataScanner.scanDataResources("trainers") { path, stream ->
            try {
                // Same separator normalization as scanMobConfigs, needed for the /mobs/ check
                // below.
                val cleanPath = path.replace('\\', '/')
                if (!cleanPath.endsWith(".json")) return@scanDataResources

                // Ignorer les dossiers "mobs" qui contiennent les configurations de spawn
                if (cleanPath.contains("/mobs/")) return@scanDataResources

                val trainerId = cleanPath.substringAfterLast('/').removeSuffix(".json")
                // The id check happens before parsing, so when file names collide, the first file
                // scanned defines the trainer.
                if (trainersCache.containsKey(trainerId)) return@scanDataResources

                InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                    val obj = JsonParser.parseReader(reader).asJsonObject
                    // Without a name, underscores become spaces, e.g. "leader_brock" becomes
                    // "leader brock"; the identity then defaults to that name.
                    val name = obj.get("name")?.asString ?: trainerId.replace('_', ' ')
                    val identity = obj.get("identity")?.asString ?: name
                    val battleFormat = obj.get("battleFormat")?.asString ?: "GEN_9_SINGLES"
                    val battleTheme = obj.get("battleTheme")?.asString ?: "battle.pvn.default"

                    // Parsemer le bag
                    val bag = obj.getAsJsonArray("bag")?.mapNotNull {
                        // Non-object bag entries are dropped; a missing item or quantity defaults
                        // to a potion and 1.
                        val item = it as? JsonObject ?: return@mapNotNull null
                        RctBagItem(
                            item = item.get("item")?.asString ?: "cobblemon:potion",
                            quantity = item.get("quantity")?.asInt ?: 1
                        )
                    } ?: listOf()

                    // Parsemer l'équipe
                    val team = obj.getAsJsonArray("team")?.mapNotNull { pElem ->
                        val pObj = pElem as? JsonObject ?: return@mapNotNull null
                        // A team member without a species is dropped from the team rather than
                        // failing the whole trainer.
                        val species = pObj.get("species")?.asString ?: return@mapNotNull null
                        val moveset = pObj.getAsJsonArray("moveset")?.map { it.asString } ?: listOf()
                        val aspects = pObj.getAsJsonArray("aspects")?.map { it.asString } ?: listOf()

                        RctPokemon(
                            species = species,
                            nickname = pObj.get("nickname")?.asString,
                            gender = pObj.get("gender")?.asString ?: "GENDERLESS",
                            level = pObj.get("level")?.asInt ?: 1,
                            nature = pObj.get("nature")?.asString,
                            ability = pObj.get("ability")?.asString,
                            moveset = moveset,
                            shiny = pObj.get("shiny")?.asBoolean ?: false,
                            heldItem = pObj.get("heldItem")?.asString,
                            aspects = aspects
                        )
                    } ?: listOf()

                    // Récupérer le Mob Config réel correspondant (Identifié par nom exact ou Group, ou Default)
                    val mobConfig = singleConfigs[trainerId] ?: findBestGroupMobConfig(trainerId, groupConfigs) ?: defaultConfig ?: RawMobConfig()

                    // An empty team counts as highest level 1.
                    val maxPokeLevel = team.maxOfOrNull { it.level } ?: 1
                    // For example, a highest level of 45 with relativeLevelCap -5 gives 40, and an
                    // unset cap gives 45; a highest level of 3 with -10 would give -7, which is
                    // clamped to 1.
                    val compLevelCap = (maxPokeLevel + (mobConfig.relativeLevelCap ?: 0)).coerceAtLeast(1)

                    // Chercher la texture associée
                    val texture = resolveTextureLocation(trainerId)

                    // Trainer file fields (name, team, bag, format) and mob config fields (type,
                    // caps, requirements, biomes, spawn) are merged here.
                    trainersCache[trainerId] = RctTrainer(
                        id = trainerId,
                        name = name,
                        identity = identity,
                        type = mobConfig.type,
                        battleFormat = battleFormat,
                        battleTheme = battleTheme,
                        bag = bag,
                        team = team,
                        relativeLevelCap = mobConfig.relativeLevelCap,
                        computedLevelCap = compLevelCap,
                        requiredDefeats = mobConfig.requiredDefeats,
                        requiredSeries = mobConfig.requiredSeries,
                        series = mobConfig.series,
                        optional = mobConfig.optional,
                        maxTrainerWins = mobConfig.maxTrainerWins,
                        maxTrainerDefeats = mobConfig.maxTrainerDefeats,
                        signatureItem = mobConfig.signatureItem,
                        biomeTagWhitelist = mobConfig.biomeTagWhitelist,
                        biomeTagBlacklist = mobConfig.biomeTagBlacklist,
                        spawnWeightFactor = mobConfig.spawnWeightFactor,
                        textureLocation = texture
                    )
                }
            } catch (e: Throwable) {
                // Only this file is skipped; the other trainer files keep loading.
                logger.warn("Cobblemon JEI: impossible de lire le dresseur RCT $path", e)
            }
        }
    }

    /**
     * Picks the longest group name that is a plain string prefix of the id. For
     * "leader_brock_019e", with groups "leader" and "leader_brock", it picks "leader_brock". A
     * group "lead" would also match, since no separator is required.
     */
    private fun findBestGroupMobConfig(trainerId: String, groups: Map<String, RawMobConfig>): RawMobConfig? {
        var bestMatch: String? = null
        for (groupName in groups.keys) {
            if (trainerId.startsWith(groupName)) {
                if (bestMatch == null || groupName.length > bestMatch.length) {
                    bestMatch = groupName
                }
            }
        }
        // Two different matches of equal length cannot occur, because both would be the same
        // prefix of the id.
        return bestMatch?.let { groups[it] }
    }

    /**
     * Public and also called during reload; each id is resolved once, and even the Steve fallback
     * is cached until the next reload.
     */
    fun resolveTextureLocation(trainerId: String): ResourceLocation {
        textureCache[trainerId]?.let { return it }

        // If the resource manager cannot be obtained, every existence check below is skipped and
        // the Steve skin is cached for this id.
        val rm = try {
            Minecraft.getInstance().resourceManager
        } catch (_: Throwable) {
            null
        }

        // 1. Check dans la structure RCT Single
        val singleLoc = ResourceLocation.fromNamespaceAndPath("rctmod", "textures/trainers/single/$trainerId.png")
        // Checks the exact per-trainer texture first, so it overrides any group texture.
        if (rm != null && rm.getResource(singleLoc).isPresent) {
            textureCache[trainerId] = singleLoc
            return singleLoc
        }

        // 2. Check dans la structure RCT Groups (par préfixe de groupe)
        val parts = trainerId.split("_")
        // Tries prefixes from longest to shortest and never the full id. For "leader_brock_019e"
        // it tries "leader_brock" and then "leader"; an id without underscores skips the loop.
        for (i in parts.size - 1 downTo 1) {
            val groupPrefix = parts.subList(0, i).joinToString("_")
            val groupLoc = ResourceLocation.fromNamespaceAndPath("rctmod", "textures/trainers/groups/$groupPrefix.png")
            if (rm != null && rm.getResource(groupLoc).isPresent) {
                textureCache[trainerId] = groupLoc
                return groupLoc
            }
        }

        // 3. Tester la texture par défaut de RCT
        val defaultRct = ResourceLocation.fromNamespaceAndPath("rctmod", "textures/trainers/default.png")
        // Reached when neither a single nor a group texture exists.
        if (rm != null && rm.getResource(defaultRct).isPresent) {
            textureCache[trainerId] = defaultRct
            return defaultRct
        }

        // 4. Fallback ultime : skin Steve de Minecraft
        val steve = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")
        // Cached without an existence check; this texture is assumed to ship with the game.
        textureCache[trainerId] = steve
        return steve
    }

    // ─── CHARGEMENT DES DONNÉES PAR DÉFAUT (FALLBACK BUILT-IN) ───────────────────

    private fun loadDefaultFallbackSeries() {
        // --- Radical Red (Kanto) ---
        val radicalRed = RctSeries(
            id = "radicalred",
            title = "Radical Red (v3.02)",
            description = "Progression fidèle du célèbre hackrom Pokémon Radical Red avec Gym Leaders et Conseil des 4.",
            difficulty = 8,
            initialLevelCap = 15,
            relativeLevelCap = 0
        )
        // Fallback series use the RctSeries defaults for any field not given here, such as
        // requiredSeries.
        seriesCache[radicalRed.id] = radicalRed

        // Radical Red Trainers
        addFallbackTrainer("leader_brock_019e", "Pierre (Brock)", "leader", listOf("radicalred"), 15, emptyList(), false, listOf(
            RctPokemon("geodude", level = 12, moveset = listOf("rockthrow", "tackle")),
            RctPokemon("vulpix", level = 13, moveset = listOf("ember", "quickattack")),
            RctPokemon("onix", level = 14, moveset = listOf("rocktomb", "bind", "slam"), heldItem = "sitrus_berry")
        ), "cobblemon:hard_stone", listOf("is_mountain", "is_cave", "is_plateau"))

        // requiredDefeats takes a list of lists, here one list holding Brock's id. This trainer is
        // the only optional one in the fallback set.
        addFallbackTrainer("rival_cerulean", "Rival Blue (Azuria)", "rival", listOf("radicalred"), 24, listOf(listOf("leader_brock_019e")), true, listOf(
            RctPokemon("pidgeotto", level = 22),
            RctPokemon("kadabra", level = 23),
            RctPokemon("charmeleon", level = 24)
        ), "cobblemon:silk_scarf", listOf("is_plains", "is_forest"))

        addFallbackTrainer("leader_misty_019f", "Ondine (Misty)", "leader", listOf("radicalred"), 27, listOf(listOf("leader_brock_019e")), false, listOf(
            RctPokemon("frogadier", level = 25, ability = "protean"),
            RctPokemon("togetic", level = 26),
            RctPokemon("starmie", level = 27, moveset = listOf("scald", "psyshock", "recover"), heldItem = "life_orb")
        ), "cobblemon:mystic_water", listOf("is_beach", "is_ocean", "is_river"))

        // Without a signature item or biomes, the defaults apply: no signature item, an empty
        // whitelist, and a blacklist of void, nether and end tags.
        addFallbackTrainer("leader_surge_01a0", "Major Bob (Lt. Surge)", "leader", listOf("radicalred"), 36, listOf(listOf("leader_misty_019f")), false, listOf(
            RctPokemon("emolga", level = 34),
            RctPokemon("vikavolt", level = 35),
            RctPokemon("raichu", level = 36, heldItem = "focus_sash", aspects = listOf("alolan"))
        ))

        addFallbackTrainer("leader_erika_01a1", "Érika", "leader", listOf("radicalred"), 44, listOf(listOf("leader_surge_01a0")), false, listOf(
            RctPokemon("bellossom", level = 43),
            RctPokemon("rillaboom", level = 44, ability = "grassy_surge"),
            RctPokemon("venusaur", level = 44, heldItem = "venusaurite")
        ))

        addFallbackTrainer("boss_giovanni_silph", "Giovanni (Silph Co.)", "boss", listOf("radicalred"), 48, listOf(listOf("leader_erika_01a1")), false, listOf(
            RctPokemon("kangaskhan", level = 47),
            RctPokemon("nidoking", level = 48, ability = "sheer_force", heldItem = "life_orb")
        ))

        addFallbackTrainer("leader_koga_01a2", "Koga", "leader", listOf("radicalred"), 50, listOf(listOf("boss_giovanni_silph")), false, listOf(
            RctPokemon("weezing", level = 49, aspects = listOf("galarian")),
            RctPokemon("greninja", level = 50),
            RctPokemon("drapion", level = 50)
        ))

        addFallbackTrainer("leader_sabrina_01a3", "Morgane (Sabrina)", "leader", listOf("radicalred"), 58, listOf(listOf("leader_koga_01a2")), false, listOf(
            RctPokemon("gardevoir", level = 57),
            RctPokemon("alakazam", level = 58, heldItem = "alakazite")
        ))

        addFallbackTrainer("leader_blaine_01a4", "Auguste (Blaine)", "leader", listOf("radicalred"), 68, listOf(listOf("leader_sabrina_01a3")), false, listOf(
            RctPokemon("torkoal", level = 67, ability = "drought"),
            RctPokemon("charizard", level = 68, heldItem = "charizardite_y")
        ))

        addFallbackTrainer("leader_giovanni_gym", "Giovanni (Arène de Jadielle)", "leader", listOf("radicalred"), 74, listOf(listOf("leader_blaine_01a4")), false, listOf(
            RctPokemon("hippowdon", level = 73, ability = "sand_stream"),
            RctPokemon("excadrill", level = 74),
            RctPokemon("mewtwo", level = 74, aspects = listOf("armored"))
        ))

        addFallbackTrainer("e4_lorelei", "Olga (Lorelei) - Conseil 4", "elite_four", listOf("radicalred"), 80, listOf(listOf("leader_giovanni_gym")), false, listOf(
            RctPokemon("ninetales", level = 79, aspects = listOf("alolan")),
            RctPokemon("lapras", level = 80)
        ))

        addFallbackTrainer("champion_blue", "Maître Blue (Champion)", "champion", listOf("radicalred"), 85, listOf(listOf("e4_lorelei")), false, listOf(
            RctPokemon("tyranitar", level = 84),
            RctPokemon("garchomp", level = 84),
            RctPokemon("blastoise", level = 85, heldItem = "blastoisinite")
        ))

        // --- Unbound (Borrius) ---
        val unbound = RctSeries(
            id = "unbound",
            title = "Pokémon Unbound (v2.03)",
            description = "L'aventure épique de la région de Borrius avec son système de caps et arènes spécialisées.",
            difficulty = 9,
            initialLevelCap = 20
        )
        // Unbound leaves relativeLevelCap to the RctSeries default.
        seriesCache[unbound.id] = unbound

        // The first trainer of each fallback series has no required defeats; each later one
        // requires the trainer before it.
        addFallbackTrainer("unbound_mirskle", "Mirskle (Cinder Volcano)", "leader", listOf("unbound"), 20, emptyList(), false, listOf(
            RctPokemon("magby", level = 18),
            RctPokemon("houndour", level = 20)
        ))

        addFallbackTrainer("unbound_vega", "Vega (Crater Town)", "leader", listOf("unbound"), 26, listOf(listOf("unbound_mirskle")), false, listOf(
            RctPokemon("pawniard", level = 24),
            RctPokemon("absol", level = 26)
        ))

        addFallbackTrainer("unbound_alice", "Alice (Dresco Town)", "leader", listOf("unbound"), 34, listOf(listOf("unbound_vega")), false, listOf(
            RctPokemon("corvisquire", level = 32),
            RctPokemon("gliscor", level = 34)
        ))

        // --- BDSP Sinnoh ---
        val bdsp = RctSeries(
            id = "bdsp",
            title = "Sinnoh (BDSP)",
            description = "La ligue Pokémon classique de Sinnoh avec Cynthia et les 8 Champions d'Arène.",
            difficulty = 6,
            initialLevelCap = 16
        )
        // Added after the Radical Red and Unbound entries, so getAllSeries lists it last.
        seriesCache[bdsp.id] = bdsp

        addFallbackTrainer("bdsp_roark", "Pierrick (Roark)", "leader", listOf("bdsp"), 16, emptyList(), false, listOf(
            RctPokemon("geodude", level = 14),
            RctPokemon("cranidos", level = 16)
        ))

        addFallbackTrainer("bdsp_gardenia", "Flo (Gardenia)", "leader", listOf("bdsp"), 22, listOf(listOf("bdsp_roark")), false, listOf(
            RctPokemon("cherubi", level = 20),
            RctPokemon("roserade", level = 22)
        ))

        // The cap passed as 66 matches the highest team level here, but fallback caps are stored
        // as given, not computed from the team.
        addFallbackTrainer("bdsp_cynthia", "Cynthia (Championne Sinnoh)", "champion", listOf("bdsp"), 66, listOf(listOf("bdsp_gardenia")), false, listOf(
            RctPokemon("spiritomb", level = 61),
            RctPokemon("milotic", level = 63, heldItem = "flame_orb"),
            RctPokemon("lucario", level = 63),
            RctPokemon("garchomp", level = 66, heldItem = "yache_berry")
        ))
    }

    /**
     * Builds a trainer without any mob config. The identity is the id rather than the name, the
     * cap is stored directly as computedLevelCap, and an existing entry with the same id is
     * overwritten.
     */
    private fun addFallbackTrainer(
        id: String,
        name: String,
        type: String,
        series: List<String>,
        cap: Int,
        req: List<List<String>>,
        optional: Boolean,
        team: List<RctPokemon>,
        signatureItem: String? = null,
        biomes: List<String> = listOf(),
        blacklistBiomes: List<String> = listOf("is_void", "is_nether", "is_end")
    ) {
        // The texture is resolved while reload holds the lock; textureCache was already cleared at
        // the start of reload, so a fresh lookup is made.
        val location = resolveTextureLocation(id)
        trainersCache[id] = RctTrainer(
            id = id,
            name = name,
            identity = id,
            type = type,
            team = team,
            computedLevelCap = cap,
            requiredDefeats = req,
            series = series,
            optional = optional,
            signatureItem = signatureItem,
            biomeTagWhitelist = biomes,
            biomeTagBlacklist = blacklistBiomes,
            textureLocation = location
        )
    }
}
