/*
 * Builds recipe-viewer entries for Cobbleworkers pasture jobs. Job definitions are read from JSON
 * data resources, or from a built-in table when no file yields a job. Every species form is then
 * tested against each job's requirements, and the eligible Pokémon are paired with hand-mapped
 * target and output item stacks. loadPastureRecipes is the only public entry point. It caches its
 * sorted result in cachedRecipes, so scanning and matching run once, and species data must be
 * loaded before matching, which is why it calls ensureSpeciesLoaded before the scan.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.google.gson.JsonParser

import fr.milabex.cobblemon_jei.compat.cobbleworkers.CobbleworkersCompat
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient
import fr.milabex.cobblemon_jei.recipe.PokemonPastureRecipe

import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

import org.slf4j.LoggerFactory

/**
 * Analyse dynamiquement les métiers définis par le mod Cobbleworkers afin
 * d'en extraire les conditions d'éligibilité des Pokémon au Pâturage.
 */
object CobbleworkersJobDataLoader {

    /**
     * Used only for a debug line when a job file fails and an info line with the final recipe
     * count.
     */
    private val logger = LoggerFactory.getLogger("CobblemonJEI/CobbleworkersLoader")
    /**
     * Null means not built yet. Once set it is never reset in this object, and an empty list is
     * cached too, so a build that found nothing is not retried.
     */
    private var cachedRecipes: List<PokemonPastureRecipe>? = null

    /**
     * Locks on the object's monitor, so two concurrent first calls cannot both scan, and the cache
     * is read and written under the same lock.
     */
    @Synchronized
    fun loadPastureRecipes(): List<PokemonPastureRecipe> {
        // Returns before touching the cache, so a later call made when the flag is true still
        // builds the list.
        if (!CobbleworkersCompat.isLoaded) {
            return emptyList()
        }

        cachedRecipes?.let { return it }
        // findEligiblePokemon iterates PokemonSpecies.getSpecies(), which needs the species
        // registry to be filled first.
        PokemonEvolutionDataLoader.ensureSpeciesLoaded()

        // Keyed by job id, so a later file with the same id replaces an earlier one and the last
        // file scanned wins.
        val rawJobs = mutableMapOf<String, JobData>()

        // Recherche de tous les fichiers de métiers (jobs) disponibles
        CobblemonDataScanner.scanDataResources("jobs") { name, stream ->
            try {
                // On ne garde que les fichiers dont le chemin contient "cobbleworkers" ou "/jobs/"
                if (name.contains("cobbleworkers", ignoreCase = true) || name.contains("/jobs/")) {
                    // use closes the reader, and with it the underlying stream, even when parsing
                    // throws.
                    stream.reader(Charsets.UTF_8).use { reader ->
                        val json = JsonParser.parseReader(reader).asJsonObject
                        // A file without an id is skipped; the labelled return leaves the scanner
                        // lambda for this file only and the scan moves on to the next resource.
                        val id = json.get("id")?.asString ?: return@scanDataResources
                        // A missing cooldown becomes 0 rather than failing the file.
                        val cooldown = json.get("cooldown")?.asInt ?: 0

                        // Without a requirements object all four lists stay null, nothing matches
                        // in findEligiblePokemon, and the job is later dropped at the eligibility
                        // check.
                        val reqObj = json.getAsJsonObject("requirements")
                        // A missing key gives null and the category is ignored. An empty array
                        // gives an empty list, which matches nothing and is left out of the
                        // description.
                        val types = reqObj?.getAsJsonArray("types")?.map { it.asString }
                        val species = reqObj?.getAsJsonArray("species")?.map { it.asString }
                        val abilities = reqObj?.getAsJsonArray("abilities")?.map { it.asString }
                        val moves = reqObj?.getAsJsonArray("moves")?.map { it.asString }

                        // Recorded only after every field parsed; a type error in any element
                        // above throws and is caught below instead.
                        rawJobs[id] = JobData(id, cooldown, types, species, abilities, moves)
                    }
                }
            } catch (e: Throwable) {
                // Malformed JSON or a field of the wrong JSON kind skips only this file; the other
                // files still load.
                logger.debug("Erreur lecture job {}: {}", name, e.message)
            }
        }

        // Métiers par défaut si aucun fichier de métier n'a été chargé
        if (rawJobs.isEmpty()) {
            // The fallback is all-or-nothing: if even one file produced a job, none of the
            // defaults are added.
            populateDefaultJobs(rawJobs)
        }

        val recipes = mutableListOf<PokemonPastureRecipe>()
        for ((id, job) in rawJobs) {
            val eligible = findEligiblePokemon(job.species, job.types, job.abilities, job.moves)
            // A job no form qualifies for produces no recipe at all.
            if (eligible.isEmpty()) continue

            // For example "cobbleworkers:fuel_generator" becomes "fuel_generator". An id with no
            // colon is kept whole, since substringAfter returns the whole string when the
            // delimiter is absent.
            val cleanName = id.substringAfter(":")
            // Names without a mapping fall back to an oak log target and an apple output.
            val targets = resolveTargets(cleanName)
            val outputs = resolveOutputs(cleanName)
            // Built from the raw job lists, so it reflects the JSON even where the hand-mapped
            // items do not.
            val reqDesc = formatRequirements(job)
            recipes.add(
                PokemonPastureRecipe(
                    jobId = id,
                    jobTitleKey = "gui.cobblemon_jei.job.$cleanName",
                    eligiblePokemon = eligible,
                    targetInputs = targets,
                    outputs = outputs,
                    cooldownSeconds = job.cooldown,
                    requirementsDescription = reqDesc,
                    actionDescriptionKey = "gui.cobblemon_jei.job.$cleanName.desc"
                )
            )
        }

        // Sorts by translation key, which differs only by cleanName, so the order is alphabetical
        // by job name rather than by translated title.
        val sorted = recipes.sortedBy { it.jobTitleKey }
        cachedRecipes = sorted
        logger.info("Cobblemon JEI: ${sorted.size} métiers Cobbleworkers chargés pour le pâturage.")
        return sorted
    }

    /**
     * A null list means the category is absent from the job; it is ignored for matching and left
     * out of the description.
     */
    private data class JobData(
        val id: String,
        val cooldown: Int,
        val types: List<String>?,
        val species: List<String>?,
        val abilities: List<String>?,
        val moves: List<String>?
    )

    /**
     * Filtre itérativement la base de données internes de Cobblemon pour faire ressortir
     * les espèces correspondant aux spécifications de métier.
     */
    private fun findEligiblePokemon(
        speciesReq: List<String>?,
        typesReq: List<String>?,
        abilitiesReq: List<String>?,
        movesReq: List<String>?
    ): List<PokemonSpeciesIngredient> {
        val results = mutableListOf<PokemonSpeciesIngredient>()
        
        /**
         * The criteria combine with OR: a form qualifies as soon as one present list has a match.
         * For example, a healer form qualifies if it can learn "rest" alone.
         */
        for (species in PokemonSpecies.getSpecies()) {
            // The standard form goes first, then every other form not equal to it. Each qualifying
            // form is added separately, so a species can appear more than once.
            val forms = listOf(species.standardForm).toMutableList()
            for (f in species.forms) if (f != species.standardForm) forms.add(f)

            for (form in forms) {
                var eligible = false

                // 1. Filtre par espèce (ex: "combee")
                if (speciesReq != null) {
                    // Tests the species, not the form, so every form of a named species qualifies.
                    // The resource path or the display name must equal the requirement, ignoring
                    // case.
                    if (speciesReq.any { req ->
                        species.resourceIdentifier.path.equals(req, ignoreCase = true) ||
                        species.name.equals(req, ignoreCase = true)
                    }) {
                        eligible = true
                    }
                }

                // 2. Filtre par type (ex: "fire", "water")
                if (typesReq != null) {
                    // Compares each of the form's type names, ignoring case, so "fire" matches a
                    // form whose type name is "FIRE".
                    if (typesReq.any { reqType ->
                        form.types.any { it.name.equals(reqType, ignoreCase = true) }
                    }) {
                        eligible = true
                    }
                }

                // 3. Filtre par talent (ex: "pickup", "aerilate")
                if (abilitiesReq != null) {
                    // Matches on the ability template's name, so any ability slot the form can
                    // have counts.
                    if (abilitiesReq.any { reqAbility ->
                        form.abilities.any { it.template.name.equals(reqAbility, ignoreCase = true) }
                    }) {
                        eligible = true
                    }
                }

                // 4. Filtre par capacité possible à apprendre (ex: "dive", "whirlpool")
                if (movesReq != null) {
                    // Uses every legal move of the form, not just a current moveset. For example
                    // "dive" matches any form able to learn Dive.
                    if (movesReq.any { reqMove ->
                        form.moves.allLegalMoves.any { it.name.equals(reqMove, ignoreCase = true) }
                    }) {
                        eligible = true
                    }
                }

                if (eligible) {
                    results.add(PokemonSpeciesIngredient(species, form))
                }
            }
        }
        
        return results
    }

    /**
     * Sections always come in the order type, species, ability, move, whatever the JSON order.
     * Each entry has its first character upper-cased. For example, types ["water"] gives "Type :
     * Water", and a job with only species ["combee","vespiquen"] gives "Espèce : Combee,
     * Vespiquen".
     */
    private fun formatRequirements(job: JobData): String {
        val parts = mutableListOf<String>()
        job.types?.takeIf { it.isNotEmpty() }?.let { types ->
            parts.add("Type : " + types.joinToString(", ") { t -> t.replaceFirstChar { c -> c.uppercase() } })
        }
        job.species?.takeIf { it.isNotEmpty() }?.let { species ->
            parts.add("Espèce : " + species.joinToString(", ") { s -> s.replaceFirstChar { c -> c.uppercase() } })
        }
        job.abilities?.takeIf { it.isNotEmpty() }?.let { abilities ->
            parts.add("Talent : " + abilities.joinToString(", ") { a -> a.replaceFirstChar { c -> c.uppercase() } })
        }
        job.moves?.takeIf { it.isNotEmpty() }?.let { moves ->
            parts.add("Capacité : " + moves.joinToString(", ") { m -> m.replaceFirstChar { c -> c.uppercase() } })
        }
        // Sections are joined with " • ". When every list is null or empty the text is "Aucun".
        return if (parts.isNotEmpty()) parts.joinToString(" • ") else "Aucun"
    }

    /**
     * A hand-written table keyed by the namespace-free job name. Names that share a row get
     * identical targets, and any unlisted name falls back to a single oak log.
     */
    private fun resolveTargets(cleanName: String): List<ItemStack> = when (cleanName) {
        "amethyst_harvester" -> listOf(ItemStack(Items.AMETHYST_CLUSTER))
        "fuel_generator" -> listOf(ItemStack(Items.FURNACE), ItemStack(Items.BLAST_FURNACE), ItemStack(Items.SMOKER))
        "crops_harvester" -> listOf(
            ItemStack(Items.WHEAT), ItemStack(Items.CARROT), ItemStack(Items.POTATO), ItemStack(Items.BEETROOT)
        )
        "rain_dancer" -> listOf(ItemStack(Items.CLOCK))
        "honey_generation", "honey_collection" -> listOf(ItemStack(Items.BEEHIVE), ItemStack(Items.BEE_NEST))
        "healer" -> listOf(ItemStack(Items.POTION))
        "item_gatherer" -> listOf(ItemStack(Items.CHEST))
        "pickup_looter" -> listOf(ItemStack(Items.CHEST))
        "fishing_looter" -> listOf(ItemStack(Items.FISHING_ROD))
        "apricorn_harvester" -> listOf(safeItem { CobblemonItems.BLACK_APRICORN })
        "sky_tumblestone_harvester" -> listOf(safeItem { CobblemonItems.SKY_TUMBLESTONE })
        "bush_harvester", "berry_harvester" -> listOf(
            ItemStack(Items.SWEET_BERRIES), safeItem { CobblemonItems.ORAN_BERRY }
        )
        "extinguisher" -> listOf(ItemStack(Items.FLINT_AND_STEEL))
        "dive_looter" -> listOf(ItemStack(Items.WATER_BUCKET))
        "hearty_grains_harvester" -> listOf(safeItem { CobblemonItems.MEDICINAL_LEEK })
        "tumblestone_harvester" -> listOf(safeItem { CobblemonItems.TUMBLESTONE })
        "brewing_stand_fuel_generator" -> listOf(ItemStack(Items.BREWING_STAND))
        "irrigator" -> listOf(ItemStack(Items.FARMLAND), ItemStack(Items.WOODEN_HOE))
        "mint_harvester" -> listOf(safeItem { CobblemonItems.ADAMANT_MINT })
        "netherwart_harvester" -> listOf(ItemStack(Items.NETHER_WART))
        "black_tumblestone_harvester" -> listOf(safeItem { CobblemonItems.BLACK_TUMBLESTONE })
        "fletcher" -> listOf(ItemStack(Items.ARROW))
        "archaeologist" -> listOf(ItemStack(Items.SUSPICIOUS_SAND), ItemStack(Items.SUSPICIOUS_GRAVEL))
        "powder_snow_generator", "lava_generator", "water_generator" -> listOf(ItemStack(Items.CAULDRON))
        else -> listOf(ItemStack(Items.OAK_LOG))
    }

    /**
     * Puts each stack in its own one-element inner list. For example, four crops give four inner
     * lists, while fuel_generator's listOf(listOf(coal, charcoal)) gives one inner list holding
     * two stacks.
     */
    private fun singleSlot(vararg stacks: ItemStack): List<List<ItemStack>> = stacks.map { listOf(it) }

    /**
     * The outer list holds groups and each inner list holds alternatives. Stack counts carry
     * quantities, such as four amethyst shards. Unlisted names fall back to one apple.
     */
    private fun resolveOutputs(cleanName: String): List<List<ItemStack>> = when (cleanName) {
        "amethyst_harvester" -> listOf(listOf(ItemStack(Items.AMETHYST_SHARD, 4)))
        "fuel_generator" -> listOf(listOf(ItemStack(Items.COAL, 2), ItemStack(Items.CHARCOAL, 2)))
        "crops_harvester" -> singleSlot(
            ItemStack(Items.WHEAT), ItemStack(Items.CARROT), ItemStack(Items.POTATO), ItemStack(Items.BEETROOT)
        )
        "rain_dancer" -> listOf(listOf(ItemStack(Items.WATER_BUCKET)))
        "honey_generation" -> listOf(listOf(ItemStack(Items.HONEYCOMB)))
        "healer" -> listOf(listOf(ItemStack(Items.GOLDEN_APPLE)))
        "item_gatherer" -> listOf(listOf(ItemStack(Items.HOPPER)))
        "pickup_looter" -> listOf(
            listOf(
                safeItem { CobblemonItems.POKE_BALL },
                safeItem { CobblemonItems.GREAT_BALL },
                safeItem { CobblemonItems.ULTRA_BALL }
            ),
            listOf(
                safeItem { CobblemonItems.FIRE_STONE },
                safeItem { CobblemonItems.WATER_STONE },
                safeItem { CobblemonItems.THUNDER_STONE },
                safeItem { CobblemonItems.LEAF_STONE },
                safeItem { CobblemonItems.MOON_STONE },
                safeItem { CobblemonItems.SUN_STONE },
                safeItem { CobblemonItems.DUSK_STONE },
                safeItem { CobblemonItems.DAWN_STONE },
                safeItem { CobblemonItems.SHINY_STONE },
                safeItem { CobblemonItems.ICE_STONE }
            ),
            listOf(
                safeItem { CobblemonItems.EXPERIENCE_CANDY_XS },
                safeItem { CobblemonItems.EXPERIENCE_CANDY_S },
                safeItem { CobblemonItems.EXPERIENCE_CANDY_M },
                safeItem { CobblemonItems.EXPERIENCE_CANDY_L },
                safeItem { CobblemonItems.EXPERIENCE_CANDY_XL },
                safeItem { CobblemonItems.RARE_CANDY }
            ),
            listOf(
                safeItem { CobblemonItems.FIRE_GEM },
                safeItem { CobblemonItems.WATER_GEM },
                safeItem { CobblemonItems.GRASS_GEM },
                safeItem { CobblemonItems.ELECTRIC_GEM },
                safeItem { CobblemonItems.ICE_GEM },
                safeItem { CobblemonItems.DRAGON_GEM },
                safeItem { CobblemonItems.DARK_GEM },
                safeItem { CobblemonItems.GHOST_GEM }
            ),
            listOf(
                safeItem { CobblemonItems.RED_APRICORN_SEED },
                safeItem { CobblemonItems.YELLOW_APRICORN_SEED },
                safeItem { CobblemonItems.GREEN_APRICORN_SEED },
                safeItem { CobblemonItems.BLUE_APRICORN_SEED },
                safeItem { CobblemonItems.PINK_APRICORN_SEED },
                safeItem { CobblemonItems.BLACK_APRICORN_SEED },
                safeItem { CobblemonItems.WHITE_APRICORN_SEED }
            ),
            listOf(
                safeItem { CobblemonItems.MEDICINAL_LEEK },
                safeItem { CobblemonItems.VIVICHOKE_SEEDS },
                safeItem { CobblemonItems.ENERGY_ROOT },
                safeItem { CobblemonItems.REVIVAL_HERB }
            ),
            listOf(
                safeItem { CobblemonItems.POTION },
                safeItem { CobblemonItems.SUPER_POTION },
                safeItem { CobblemonItems.HYPER_POTION },
                safeItem { CobblemonItems.MAX_POTION },
                safeItem { CobblemonItems.FULL_RESTORE }
            ),
            listOf(
                safeItem { CobblemonItems.BLACK_AUGURITE },
                safeItem { CobblemonItems.PEAT_BLOCK }
            )
        )
        "fishing_looter" -> listOf(
            listOf(ItemStack(Items.COD), ItemStack(Items.SALMON), ItemStack(Items.TROPICAL_FISH), ItemStack(Items.PUFFERFISH)),
            listOf(ItemStack(Items.NAUTILUS_SHELL), ItemStack(Items.SADDLE), ItemStack(Items.NAME_TAG), ItemStack(Items.BOW), ItemStack(Items.FISHING_ROD)),
            listOf(ItemStack(Items.LILY_PAD), ItemStack(Items.LEATHER), ItemStack(Items.STRING), ItemStack(Items.BONE), ItemStack(Items.BOWL))
        )
        "apricorn_harvester" -> singleSlot(
            safeItem { CobblemonItems.RED_APRICORN },
            safeItem { CobblemonItems.BLUE_APRICORN },
            safeItem { CobblemonItems.YELLOW_APRICORN },
            safeItem { CobblemonItems.GREEN_APRICORN },
            safeItem { CobblemonItems.BLACK_APRICORN },
            safeItem { CobblemonItems.WHITE_APRICORN },
            safeItem { CobblemonItems.PINK_APRICORN }
        )
        "sky_tumblestone_harvester" -> listOf(listOf(safeItem { CobblemonItems.SKY_TUMBLESTONE }))
        "bush_harvester" -> listOf(listOf(ItemStack(Items.SWEET_BERRIES, 3)))
        "extinguisher" -> listOf(listOf(ItemStack(Items.WATER_BUCKET)))
        "dive_looter" -> listOf(
            listOf(ItemStack(Items.GOLD_INGOT), ItemStack(Items.EMERALD)),
            listOf(
                safeItem { CobblemonItems.WATER_GEM },
                safeItem { CobblemonItems.DARK_GEM },
                safeItem { CobblemonItems.GHOST_GEM },
                safeItem { CobblemonItems.DRAGON_GEM },
                safeItem { CobblemonItems.WATER_STONE }
            ),
            listOf(
                safeItem { CobblemonItems.NET_BALL },
                safeItem { CobblemonItems.DIVE_BALL },
                safeItem { CobblemonItems.LURE_BALL }
            ),
            listOf(
                ItemStack(Items.NAUTILUS_SHELL),
                ItemStack(Items.SPYGLASS),
                ItemStack(Items.COMPASS),
                ItemStack(Items.FISHING_ROD)
            ),
            listOf(safeItem { CobblemonItems.RELIC_COIN })
        )
        "berry_harvester" -> singleSlot(
            safeItem { CobblemonItems.ORAN_BERRY },
            safeItem { CobblemonItems.SITRUS_BERRY },
            safeItem { CobblemonItems.PECHA_BERRY },
            safeItem { CobblemonItems.CHERI_BERRY },
            safeItem { CobblemonItems.RAWST_BERRY },
            safeItem { CobblemonItems.CHESTO_BERRY }
        )
        "hearty_grains_harvester" -> listOf(listOf(safeItem { CobblemonItems.MEDICINAL_LEEK }))
        "powder_snow_generator" -> listOf(listOf(ItemStack(Items.POWDER_SNOW_BUCKET)))
        "tumblestone_harvester" -> listOf(listOf(safeItem { CobblemonItems.TUMBLESTONE }))
        "honey_collection" -> singleSlot(ItemStack(Items.HONEY_BOTTLE), ItemStack(Items.HONEYCOMB))
        "lava_generator" -> listOf(listOf(ItemStack(Items.LAVA_BUCKET)))
        "brewing_stand_fuel_generator" -> listOf(listOf(ItemStack(Items.BLAZE_POWDER)))
        "irrigator" -> listOf(listOf(ItemStack(Items.WATER_BUCKET)))
        "mint_harvester" -> listOf(
            listOf(
                safeItem { CobblemonItems.ADAMANT_MINT },
                safeItem { CobblemonItems.BRAVE_MINT },
                safeItem { CobblemonItems.BOLD_MINT },
                safeItem { CobblemonItems.IMPISH_MINT }
            ),
            listOf(
                safeItem { CobblemonItems.MODEST_MINT },
                safeItem { CobblemonItems.QUIET_MINT },
                safeItem { CobblemonItems.CALM_MINT },
                safeItem { CobblemonItems.CAREFUL_MINT }
            ),
            listOf(
                safeItem { CobblemonItems.TIMID_MINT },
                safeItem { CobblemonItems.JOLLY_MINT },
                safeItem { CobblemonItems.HASTY_MINT },
                safeItem { CobblemonItems.NAIVE_MINT }
            ),
            listOf(safeItem { CobblemonItems.SERIOUS_MINT })
        )
        "netherwart_harvester" -> listOf(listOf(ItemStack(Items.NETHER_WART, 3)))
        "black_tumblestone_harvester" -> listOf(listOf(safeItem { CobblemonItems.BLACK_TUMBLESTONE }))
        "fletcher" -> listOf(listOf(ItemStack(Items.TIPPED_ARROW), ItemStack(Items.ARROW)))
        "archaeologist" -> listOf(
            listOf(ItemStack(Items.RAW_IRON, 2), ItemStack(Items.RAW_COPPER, 4), ItemStack(Items.RAW_GOLD, 2), ItemStack(Items.COAL, 4), ItemStack(Items.CHARCOAL, 4)),
            listOf(ItemStack(Items.BONE, 2), ItemStack(Items.SNIFFER_EGG), ItemStack(Items.EMERALD)),
            listOf(
                safeItem { CobblemonItems.ARMOR_FOSSIL },
                safeItem { CobblemonItems.CLAW_FOSSIL },
                safeItem { CobblemonItems.COVER_FOSSIL },
                safeItem { CobblemonItems.DOME_FOSSIL },
                safeItem { CobblemonItems.HELIX_FOSSIL },
                safeItem { CobblemonItems.JAW_FOSSIL },
                safeItem { CobblemonItems.OLD_AMBER_FOSSIL },
                safeItem { CobblemonItems.PLUME_FOSSIL },
                safeItem { CobblemonItems.ROOT_FOSSIL },
                safeItem { CobblemonItems.SAIL_FOSSIL },
                safeItem { CobblemonItems.SKULL_FOSSIL },
                safeItem { CobblemonItems.FOSSILIZED_BIRD },
                safeItem { CobblemonItems.FOSSILIZED_DINO },
                safeItem { CobblemonItems.FOSSILIZED_DRAKE },
                safeItem { CobblemonItems.FOSSILIZED_FISH }
            ),
            listOf(
                safeItem { CobblemonItems.BLACK_AUGURITE },
                safeItem { CobblemonItems.PEAT_BLOCK },
                safeItem { CobblemonItems.KINGS_ROCK },
                safeItem { CobblemonItems.EVERSTONE },
                safeItem { CobblemonItems.RAZOR_CLAW },
                safeItem { CobblemonItems.RAZOR_FANG },
                safeItem { CobblemonItems.PRISM_SCALE }
            )
        )
        "water_generator" -> listOf(listOf(ItemStack(Items.WATER_BUCKET)))
        else -> listOf(listOf(ItemStack(Items.APPLE)))
    }

    /**
     * Wraps each access to a Cobblemon item field, so a single item that cannot be resolved does
     * not abort building the whole table.
     */
    private fun safeItem(provider: () -> Item): ItemStack {
        return try {
            ItemStack(provider())
        } catch (e: Throwable) {
            // Any Throwable, including linkage errors, becomes an apple stack, so the slot still
            // shows an item.
            ItemStack(Items.APPLE)
        }
    }

    /**
     * Keys repeat each entry's own id, matching how parsed files are stored. Most jobs require one
     * type. dive_looter and healer require moves, the honey jobs and rain_dancer require species,
     * and pickup_looter requires an ability. Cooldowns are passed on as cooldownSeconds, with 0
     * for jobs that have none.
     */
    private fun populateDefaultJobs(map: MutableMap<String, JobData>) {
        map["cobbleworkers:amethyst_harvester"] = JobData("cobbleworkers:amethyst_harvester", 0, listOf("rock"), null, null, null)
        map["cobbleworkers:apricorn_harvester"] = JobData("cobbleworkers:apricorn_harvester", 0, listOf("bug"), null, null, null)
        map["cobbleworkers:archaeologist"] = JobData("cobbleworkers:archaeologist", 240, listOf("ground"), null, null, null)
        map["cobbleworkers:berry_harvester"] = JobData("cobbleworkers:berry_harvester", 0, listOf("grass"), null, null, null)
        map["cobbleworkers:black_tumblestone_harvester"] = JobData("cobbleworkers:black_tumblestone_harvester", 0, listOf("steel"), null, null, null)
        map["cobbleworkers:brewing_stand_fuel_generator"] = JobData("cobbleworkers:brewing_stand_fuel_generator", 80, listOf("dragon"), null, null, null)
        map["cobbleworkers:bush_harvester"] = JobData("cobbleworkers:bush_harvester", 0, listOf("grass"), null, null, null)
        map["cobbleworkers:crops_harvester"] = JobData("cobbleworkers:crops_harvester", 0, listOf("grass"), null, null, null)
        // A move requirement rather than a type, so any form that can legally learn "dive"
        // qualifies whatever its type.
        map["cobbleworkers:dive_looter"] = JobData("cobbleworkers:dive_looter", 210, null, null, null, listOf("dive"))
        map["cobbleworkers:extinguisher"] = JobData("cobbleworkers:extinguisher", 0, listOf("water"), null, null, null)
        map["cobbleworkers:fishing_looter"] = JobData("cobbleworkers:fishing_looter", 90, listOf("water"), null, null, null)
        map["cobbleworkers:fletcher"] = JobData("cobbleworkers:fletcher", 0, listOf("poison"), null, null, null)
        map["cobbleworkers:fuel_generator"] = JobData("cobbleworkers:fuel_generator", 80, listOf("fire"), null, null, null)
        // Any form able to learn at least one of these ten moves qualifies, under the OR rule in
        // findEligiblePokemon.
        map["cobbleworkers:healer"] = JobData("cobbleworkers:healer", 30, null, null, null, listOf(
            "wish", "softboiled", "moonlight", "recover", "roost", "healbell", "aromatherapy", "synthesis", "rest", "lifedew"
        ))
        map["cobbleworkers:hearty_grains_harvester"] = JobData("cobbleworkers:hearty_grains_harvester", 0, listOf("grass"), null, null, null)
        // Both honey jobs match by species path or name, so every form of these two species
        // qualifies.
        map["cobbleworkers:honey_collection"] = JobData("cobbleworkers:honey_collection", 0, null, listOf("combee", "vespiquen"), null, null)
        map["cobbleworkers:honey_generation"] = JobData("cobbleworkers:honey_generation", 120, null, listOf("combee", "vespiquen"), null, null)
        map["cobbleworkers:irrigator"] = JobData("cobbleworkers:irrigator", 0, listOf("water"), null, null, null)
        map["cobbleworkers:item_gatherer"] = JobData("cobbleworkers:item_gatherer", 0, listOf("psychic"), null, null, null)
        map["cobbleworkers:lava_generator"] = JobData("cobbleworkers:lava_generator", 90, listOf("fire"), null, null, null)
        map["cobbleworkers:mint_harvester"] = JobData("cobbleworkers:mint_harvester", 0, listOf("fairy"), null, null, null)
        map["cobbleworkers:netherwart_harvester"] = JobData("cobbleworkers:netherwart_harvester", 0, listOf("ghost"), null, null, null)
        // The only ability-based default: any form whose possible abilities include "pickup".
        map["cobbleworkers:pickup_looter"] = JobData("cobbleworkers:pickup_looter", 210, null, null, listOf("pickup"), null)
        map["cobbleworkers:powder_snow_generator"] = JobData("cobbleworkers:powder_snow_generator", 90, listOf("ice"), null, null, null)
        // The longest default cooldown, and only forms of the one named species qualify.
        map["cobbleworkers:rain_dancer"] = JobData("cobbleworkers:rain_dancer", 600, null, listOf("slowpoke"), null, null)
        map["cobbleworkers:sky_tumblestone_harvester"] = JobData("cobbleworkers:sky_tumblestone_harvester", 0, listOf("steel"), null, null, null)
        map["cobbleworkers:tumblestone_harvester"] = JobData("cobbleworkers:tumblestone_harvester", 0, listOf("steel"), null, null, null)
        map["cobbleworkers:water_generator"] = JobData("cobbleworkers:water_generator", 90, listOf("water"), null, null, null)
    }
}
