/*
 * Builds, for a species and form, a plan of two or three seasoning items plus a fixed set of base
 * pot ingredients and a summary text. resolvePokeSnack derives a rarity tier from natural spawn
 * recipes, or walks the pre-evolution chain when there are none. It then fills slots from the
 * type, egg group and EV-yield tables. Each chosen item id goes through createRecommendation,
 * which resolves it in the item registry and adds crafting info (fixed recipes or berry mutation
 * pairs) and location info (biome tags or a local table, the top drop sources, fixed structure
 * lists). Two concurrent maps cache advice and mutation pairs; nothing in this object ever clears
 * them.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.berry.Berries
import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.item.berry.BerryItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Analyseur Expert Stratégique PokeSnack.
 * Traduit les informations brutes du jeu (types, groupes d'œufs, EVs, biomes, drop tables, et mutations de baies)
 * en instructions stratégiques pour attirer ou optimiser la capture de n'importe quel Pokémon.
 */
object PokemonPokeSnackResolver {
    /**
     * Used only at debug level, when the berry mutation scan throws.
     */
    private val logger = LoggerFactory.getLogger("CobblemonJEI/PokeSnackResolver")

    // Caches pour éviter de recalculer les données pour chaque Pokémon
    private val adviceCache = ConcurrentHashMap<String, PokeSnackAdvice>()
    /**
     * Keyed by the full item id string. Empty results are stored too, so an item with no mutations
     * is scanned only once.
     */
    private val mutationCache = ConcurrentHashMap<String, List<Pair<ItemStack, ItemStack>>>()

    // --- Tables de Correspondance Hardcodées et Stratégiques ---
    private val typeBerries = mapOf(
        "normal" to "cobblemon:chilan_berry",
        "fire" to "cobblemon:occa_berry",
        "water" to "cobblemon:passho_berry",
        "grass" to "cobblemon:rindo_berry",
        "electric" to "cobblemon:wacan_berry",
        "ice" to "cobblemon:yache_berry",
        "fighting" to "cobblemon:chople_berry",
        "poison" to "cobblemon:kebia_berry",
        "ground" to "cobblemon:shuca_berry",
        "flying" to "cobblemon:coba_berry",
        "psychic" to "cobblemon:payapa_berry",
        "bug" to "cobblemon:tanga_berry",
        "rock" to "cobblemon:charti_berry",
        "ghost" to "cobblemon:kasib_berry",
        "dragon" to "cobblemon:haban_berry",
        "steel" to "cobblemon:babiri_berry",
        "dark" to "cobblemon:colbur_berry",
        "fairy" to "cobblemon:roseli_berry"
    )

    /**
     * Looked up by equality, so the order here does not matter; the form's own egg group order
     * decides which match wins. Egg groups missing from this list get no berry, and the EV step is
     * tried instead.
     */
    private val eggGroupBerries = listOf(
        EggGroup.DRAGON to "cobblemon:lum_berry",
        EggGroup.MONSTER to "cobblemon:lum_berry",
        EggGroup.FAIRY to "cobblemon:cheri_berry",
        EggGroup.GRASS to "cobblemon:cheri_berry",
        EggGroup.HUMAN_LIKE to "cobblemon:chesto_berry",
        EggGroup.FLYING to "cobblemon:chesto_berry",
        EggGroup.WATER_1 to "cobblemon:aspear_berry",
        EggGroup.WATER_2 to "cobblemon:aspear_berry",
        EggGroup.WATER_3 to "cobblemon:pecha_berry",
        EggGroup.BUG to "cobblemon:pecha_berry",
        EggGroup.MINERAL to "cobblemon:persim_berry",
        EggGroup.AMORPHOUS to "cobblemon:persim_berry",
        EggGroup.FIELD to "cobblemon:rawst_berry"
    )

    /**
     * Keys are compared with the lowercased path of the top EV stat's identifier, hence the
     * several spellings per stat. The values also tell slot 3 whether slot 2 already holds an EV
     * filter.
     */
    private val evBerries = mapOf(
        "hp" to "cobblemon:pomeg_berry",
        "attack" to "cobblemon:kelpsy_berry",
        "atk" to "cobblemon:kelpsy_berry",
        "defence" to "cobblemon:qualot_berry",
        "defense" to "cobblemon:qualot_berry",
        "def" to "cobblemon:qualot_berry",
        "special_attack" to "cobblemon:hondew_berry",
        "spa" to "cobblemon:hondew_berry",
        "special_defence" to "cobblemon:grepa_berry",
        "special_defense" to "cobblemon:grepa_berry",
        "spd" to "cobblemon:grepa_berry",
        "speed" to "cobblemon:tamato_berry",
        "spe" to "cobblemon:tamato_berry"
    )

    // Ingredients de base requis pour n'importe quelle recette PokeSnack
    val baseIngredients: List<ItemStack> by lazy {
        // Built once on first access; every PokeSnackAdvice shares this same list instance, so it
        // must not be changed by callers.
        listOf(
            ItemStack(Items.MILK_BUCKET, 3), // Bucket of Cream (Simule par seau de lait)
            ItemStack(Items.HONEY_BOTTLE, 2), // Potent Honey (Simule par bouteille miel)
            try {
                // A registry lookup of an unknown id yields AIR, which sends the code to the
                // CobblemonItems constant instead.
                val vivichoke = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:vivichoke"))
                if (vivichoke != Items.AIR) ItemStack(vivichoke, 1) else ItemStack(CobblemonItems.VIVICHOKE, 1)
            } catch (e: Throwable) {
                // Any throwable during the lookup gives a carrot, so the list always keeps four
                // entries.
                ItemStack(Items.CARROT, 1)
            },
            try {
                val grains = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:hearty_grains"))
                if (grains != Items.AIR) ItemStack(grains, 3) else ItemStack(CobblemonItems.HEARTY_GRAINS, 3)
            } catch (e: Throwable) {
                // Same pattern as above: a failed lookup gives three wheat, keeping the count of
                // 3.
                ItemStack(Items.WHEAT, 3)
            }
        )
    }

    /**
     * Calcule la stratégie optimale PokeSnack pour une espèce et une forme données.
     */
    fun resolvePokeSnack(species: Species, form: FormData): PokeSnackAdvice {
        // Species id plus form name, so two forms of one species are cached and computed
        // separately.
        val cacheKey = "${species.resourceIdentifier}|${form.name}"
        // A cache hit returns the very same advice object. The check and the later put are not
        // atomic, so two concurrent first calls can both compute; the later put replaces the
        // earlier.
        adviceCache[cacheKey]?.let { return it }

        // 1. Scanner les sources de spawns sauvages du Pokémon (spawns naturels seulement, sans
        // les fiches "aucun spawn naturel" ni les monuments)
        val spawns = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(species).filter { it.isNaturalSpawn }
        // Only recipes flagged as natural spawns count here and in the pre-evolution search.
        val hasWildSpawns = spawns.isNotEmpty()
        // Takes the highest tier present, compared case-insensitively; for example, buckets
        // "common" and "Rare" give "rare". Any other bucket name counts as common, and null means
        // no wild spawns.
        val baseRarity = if (hasWildSpawns) {
            when {
                spawns.any { it.bucket.equals("ultra-rare", ignoreCase = true) } -> "ultra-rare"
                spawns.any { it.bucket.equals("rare", ignoreCase = true) } -> "rare"
                spawns.any { it.bucket.equals("uncommon", ignoreCase = true) } -> "uncommon"
                else -> "common"
            }
        } else null

        // 2. Chercher une sous-évolution ayant des spawns sauvages si le Pokémon n'en possède pas
        val fallbackPreEvolution = if (!hasWildSpawns) {
            // Searched only when the species itself has no natural spawn; it affects only the
            // explanation text.
            findSpawningPreEvolution(species)
        } else null

        // 3. Analyser les données stratégiques de la forme (Types, EVs, Groupes d'Œufs)
        val primaryType = form.primaryType ?: species.standardForm.primaryType
        val secondaryType = form.secondaryType ?: species.standardForm.secondaryType
        // Computed once and reused by both the slot 2 and slot 3 decisions; null when no stat
        // yields a positive EV.
        val topEvStat = findTopEvYield(form)

        // 4. Construire les étapes d'assaisonnement optimales
        val recommendedSeasonings = mutableListOf<SeasoningRecommendation>()

        // Slot 1 : Toujours le boost de type principal
        val slot1ItemId = typeBerries[primaryType.name.lowercase()] ?: "cobblemon:oran_berry"
        // Slot 1 is looked up by the lowercased internal type name; a name missing from the table
        // gives an oran berry.
        recommendedSeasonings.add(
            createRecommendation(
                slot = 1,
                itemId = slot1ItemId,
                title = "Ciblage Type Principal",
                roleDesc = "Type ${formatTypeName(primaryType)} : Multiplie par 10 les apparitions"
            )
        )

        // Slot 2 : Typage secondaire ou Groupe d'Œuf
        val secondaryTypeKey = secondaryType?.name?.lowercase()
        // The containsKey check guarantees the lookup on the next line finds a value. A secondary
        // type whose name is missing from the table falls to the egg group path, as a mono-type
        // does.
        if (secondaryType != null && secondaryTypeKey != null && typeBerries.containsKey(secondaryTypeKey)) {
            val slot2ItemId = typeBerries[secondaryTypeKey]!!
            recommendedSeasonings.add(
                createRecommendation(
                    slot = 2,
                    itemId = slot2ItemId,
                    title = "Ciblage Type Secondaire",
                    roleDesc = "Type ${formatTypeName(secondaryType)} : Multiplie par 10 les apparitions"
                )
            )
        } else {
            // Mono-type : Chercher le groupe d'œuf prioritaire
            val eggGroupMatch = form.eggGroups.firstNotNullOfOrNull { eg ->
                eggGroupBerries.find { it.first == eg }?.let { Pair(it.second, eg) }
            }

            // Holds the first egg group of the form, in the form's order, that has a berry in the
            // table, paired with that berry id.
            if (eggGroupMatch != null) {
                val (itemId, group) = eggGroupMatch
                recommendedSeasonings.add(
                    createRecommendation(
                        slot = 2,
                        itemId = itemId,
                        title = "Ciblage Groupe d'Œuf",
                        roleDesc = "Groupe d'œuf ${formatEggGroupName(group)} : Multiplie par 10 les apparitions"
                    )
                )
            } else if (topEvStat != null) {
                // If the stat's identifier path is not one of the table's keys, slot 2 becomes a
                // starf berry instead.
                val statKey = topEvStat.first.identifier.path.lowercase()
                val statBerry = evBerries[statKey]
                if (statBerry != null) {
                    recommendedSeasonings.add(
                        createRecommendation(
                            slot = 2,
                            itemId = statBerry,
                            title = "Filtre EV Sélectif",
                            roleDesc = "Filtre EV ${topEvStat.first.displayName.string} : Élimine les rivaux sans cet EV"
                        )
                    )
                } else {
                    // Reached when the top EV stat has no berry in the table.
                    recommendedSeasonings.add(
                        createRecommendation(
                            slot = 2,
                            itemId = "cobblemon:starf_berry",
                            title = "Boosteur Chromatique",
                            roleDesc = "Rerolls Shiny ×4 pour maximiser les apparitions rares"
                        )
                    )
                }
            } else {
                // Reached when no egg group matched and the form yields no positive EV.
                recommendedSeasonings.add(
                    createRecommendation(
                        slot = 2,
                        itemId = "cobblemon:starf_berry",
                        title = "Boosteur Chromatique",
                        roleDesc = "Rerolls Shiny ×4 pour maximiser les apparitions rares"
                    )
                )
            }
        }

        // Slot 3 : Rareté / Shiny / EV secondaire
        if (baseRarity != "ultra-rare" && baseRarity != "rare") {
            // Priorisé si c'est utile d'exclure d'autres Pokémon par EV
            val hasExclusionRole = recommendedSeasonings.any { it.itemId in evBerries.values }
            // A null rarity (no wild spawns) also takes this branch, because null differs from
            // both strings. The starf check stops a second starf berry from being added.
            val hasShinyBoost = recommendedSeasonings.any { it.itemId == "cobblemon:starf_berry" }
            // An EV filter goes in slot 3 only if slot 2 did not already use one. Example: a dual
            // type with top EV attack gets the type berry in slot 2 and kelpsy in slot 3, while a
            // mono-type that got tamato in slot 2 gets starf here.
            if (!hasExclusionRole && topEvStat != null) {
                val statKey = topEvStat.first.identifier.path.lowercase()
                val statBerry = evBerries[statKey]
                if (statBerry != null) {
                    recommendedSeasonings.add(
                        createRecommendation(
                            slot = 3,
                            itemId = statBerry,
                            title = "Filtre EV Éliminatoire",
                            roleDesc = "Filtre EV ${topEvStat.first.displayName.string} : Élimine les Pokémon sauvages sans cet EV"
                        )
                    )
                } else if (!hasShinyBoost) {
                    // If the stat has no berry and slot 2 already holds starf, nothing is added
                    // and the plan ends with two seasonings.
                    recommendedSeasonings.add(
                        createRecommendation(
                            slot = 3,
                            itemId = "cobblemon:starf_berry",
                            title = "Boosteur Chromatique",
                            roleDesc = "Rerolls Shiny ×4 pour maximiser les variantes chromatiques"
                        )
                    )
                }
            } else if (!hasShinyBoost) {
                // Boost shiny x4 standard
                recommendedSeasonings.add(
                    createRecommendation(
                        slot = 3,
                        itemId = "cobblemon:starf_berry",
                        title = "Boosteur Chromatique",
                        roleDesc = "Rerolls Shiny ×4 pour maximiser les variantes chromatiques"
                    )
                )
            }
        } else {
            // Élévation de rareté & Shiny x9
            recommendedSeasonings.add(
                createRecommendation(
                    slot = 3,
                    itemId = "minecraft:enchanted_golden_apple",
                    title = "Élévation de Rareté & Shiny",
                    roleDesc = "Niveau de leurre +10 (Attire les Ultra-rares) & Rerolls Shiny ×9"
                )
            )
        }

        // Checked in order, so any natural spawn wins over the pre-evolution message, even when
        // one was found.
        val explanation = when {
            hasWildSpawns -> "Cette composition cumule les multiplicateurs de type et de groupe d'œuf (jusqu'à ×100) avec une élévation de rareté ou un filtre d'EV strict."
            // Uses the ancestor's name, which is non-null here because it was found by the natural
            // spawn test.
            fallbackPreEvolution != null -> "Ce Pokémon ne spawn pas naturellement. Utilisez ces assaisonnements pour attirer sa sous-évolution ${fallbackPreEvolution.name} puis faites-la évoluer."
            else -> "Ce Pokémon n'apparaît pas dans la nature (obtenu par fossile, œuf ou événement)."
        }

        // seasonings is the mutable list built above, now held by the cached advice.
        val advice = PokeSnackAdvice(
            targetSpecies = species,
            targetForm = form,
            hasWildSpawns = hasWildSpawns,
            baseRarity = baseRarity,
            fallbackPreEvolution = fallbackPreEvolution,
            seasonings = recommendedSeasonings,
            potBaseIngredients = baseIngredients,
            explanationSummary = explanation
        )
        // Stored after the full computation; callers receive the same instance on later calls.
        adviceCache[cacheKey] = advice
        return advice
    }

    /**
     * Builds one slot entry. Both the crafting info and the location info are recomputed on each
     * call; only the mutation scan underneath is cached.
     */
    private fun createRecommendation(
        slot: Int,
        itemId: String,
        title: String,
        roleDesc: String
    ): SeasoningRecommendation {
        // parse throws on malformed ids; every id passed in this object is a literal or a table
        // value.
        val loc = ResourceLocation.parse(itemId)
        val item = BuiltInRegistries.ITEM.get(loc)
        // An id missing from the registry shows a barrier item, while itemId keeps the requested
        // string, so the slot still names what was asked for.
        val stackItem = if (item == Items.AIR) Items.BARRIER else item
        val stack = ItemStack(stackItem)

        val howToCreate = buildHowToCreate(loc, stack)
        val whereToFind = buildWhereToFind(loc, stack)

        return SeasoningRecommendation(
            slotNumber = slot,
            itemStack = stack,
            itemId = itemId,
            title = title,
            roleDescription = roleDesc,
            howToCreate = howToCreate,
            whereToFind = whereToFind
        )
    }

    /**
     * Scanner dynamiquement les instructions de création d'un item dans le jeu.
     */
    private fun buildHowToCreate(loc: ResourceLocation, stack: ItemStack): HowToCreate {
        // Resolution order: fixed vanilla recipes, then berry mutations, then the Cobblemon berry
        // name pattern, then a generic harvest reason.
        val idStr = loc.toString()

        // Cas Vanillas & Items Craftables Statiques
        when (idStr) {
            "minecraft:golden_apple" -> return HowToCreate.Crafting(
                recipeDescription = "8 Lingots d'or + 1 Pomme",
                ingredients = listOf(ItemStack(Items.GOLD_INGOT, 8), ItemStack(Items.APPLE))
            )
            "minecraft:glistering_melon_slice" -> return HowToCreate.Crafting(
                recipeDescription = "8 Pépites d'or + 1 Tranche de melon",
                ingredients = listOf(ItemStack(Items.GOLD_NUGGET, 8), ItemStack(Items.MELON_SLICE))
            )
            "minecraft:golden_carrot" -> return HowToCreate.Crafting(
                recipeDescription = "8 Pépites d'or + 1 Carotte",
                ingredients = listOf(ItemStack(Items.GOLD_NUGGET, 8), ItemStack(Items.CARROT))
            )
            "minecraft:enchanted_golden_apple" -> return HowToCreate.NonCraftable(
                reason = "Non fabricable en établi (Loot rare uniquement)"
            )
        }

        // 1. Vérification dynamique des mutations de baies Cobblemon
        val mutations = findMutationsForBerry(loc)
        // Only the first pair is shown. Its order follows the iteration order of
        // CobblemonItems.berries() in the scan.
        if (mutations.isNotEmpty()) {
            // On prend la première mutation trouvée
            val primaryMutation = mutations.first()
            val partner1Name = primaryMutation.first.hoverName.string
            val partner2Name = primaryMutation.second.hoverName.string
            return HowToCreate.BerryMutation(
                parent1 = primaryMutation.first,
                parent2 = primaryMutation.second,
                description = "Croiser $partner1Name + $partner2Name sur terre labourée"
            )
        }

        // 2. Fallback Baies sauvages natives Cobblemon
        if (idStr.startsWith("cobblemon:") && idStr.endsWith("_berry")) {
            // Decided purely by the id's prefix and suffix, so any cobblemon id ending in _berry
            // with no known mutation lands here.
            return HowToCreate.NonCraftable(
                reason = "Baie sauvage naturelle (Arbres à baies dans la nature)"
            )
        }

        // 3. Autres ingrédients intermédiaires ou crafts obscurs
        return HowToCreate.NonCraftable(reason = "Récolte ou cueillette dans la nature")
    }

    /**
     * Scanner les localisations natives (biomes) et les chutes de Pokemon sauvages pour trouver cet objet.
     */
    private fun buildWhereToFind(loc: ResourceLocation, stack: ItemStack): WhereToFind {
        // Fills three independent lists: biomes, drop sources and structure locations. Any of them
        // may come back empty.
        val idStr = loc.toString()
        val naturalBiomes = mutableListOf<String>()
        val mobDrops = mutableListOf<MobDropInfo>()
        val notableLocations = mutableListOf<String>()

        // Extraire les Biomes depuis l'API native des baies de Cobblemon
        try {
            // Tries the berry registry by id first, then the berry attached to the item itself;
            // neither applies to vanilla items, which leave the list empty.
            val optBerry = Berries.getByIdentifier(loc) ?: (stack.item as? BerryItem)?.berry()
            val biomeTags = optBerry?.preferredBiomeTags ?: emptyList()
            // Tags that formatBiomeTag does not recognise are skipped, and names already added are
            // not repeated. For example, "snowy" and "tundra" tags together yield a single
            // "Toundra / Neige".
            biomeTags.forEach { tagKey ->
                val tagStr = tagKey.location().path
                // Nom lisible du tag de biome
                val friendlyName = formatBiomeTag(tagStr)
                if (friendlyName != null && friendlyName !in naturalBiomes) {
                    naturalBiomes.add(friendlyName)
                }
            }
        } catch (e: Throwable) {
            // Ignoré : le mapping local ci-dessous sert de secours
        }

        // Fallback mapping local des biomes / landmarks connus Cobblemon
        if (naturalBiomes.isEmpty()) {
            // Used only when the tag step produced nothing, whether because it threw, found no
            // berry or recognised no tag.
            when (idStr) {
                "cobblemon:wacan_berry" -> naturalBiomes.addAll(listOf("Savane", "Plaines"))
                "cobblemon:kasib_berry" -> naturalBiomes.addAll(listOf("Forêt sombre", "Marais"))
                "cobblemon:passho_berry" -> naturalBiomes.addAll(listOf("Océans", "Plages", "Rivières"))
                "cobblemon:chilan_berry" -> naturalBiomes.addAll(listOf("Plaines", "Forêts tempérées"))
                "minecraft:apple" -> naturalBiomes.addAll(listOf("Feuillage des chênes", "Forêts"))
                "cobblemon:yache_berry" -> naturalBiomes.addAll(listOf("Taïga enneigée", "Pics gelés", "Toundra"))
                "minecraft:glow_berries" -> naturalBiomes.addAll(listOf("Grottes luxuriantes (Lush Caves)"))
                "cobblemon:babiri_berry" -> naturalBiomes.addAll(listOf("Montagnes", "Cavernes"))
                "cobblemon:rindo_berry" -> naturalBiomes.addAll(listOf("Forêts", "Jungle", "Marais"))
                "cobblemon:roseli_berry" -> naturalBiomes.addAll(listOf("Forêt de fleurs", "Plaines"))
                "cobblemon:occa_berry" -> naturalBiomes.addAll(listOf("Désert", "Savane", "Badlands / Mesa"))
                "cobblemon:haban_berry" -> naturalBiomes.addAll(listOf("Jungle", "Montagnes", "Forêt féerique"))
                "cobblemon:chople_berry" -> naturalBiomes.addAll(listOf("Montagnes", "Plateaux"))
                "cobblemon:coba_berry" -> naturalBiomes.addAll(listOf("Collines venteuses", "Plaines"))
                "cobblemon:lum_berry" -> naturalBiomes.addAll(listOf("Plaines", "Forêts"))
                "cobblemon:starf_berry" -> naturalBiomes.addAll(listOf("Forêt féerique / Magique", "Îles célestes"))
                "minecraft:sweet_berries" -> naturalBiomes.addAll(listOf("Taïga", "Taïga enneigée"))
                "cobblemon:shuca_berry" -> naturalBiomes.addAll(listOf("Désert", "Badlands"))
            }
        }

        // Scanner les chutes de butin (Loot des Pokémon sauvages mappé depuis PokemonDropDataLoader)
        try {
            // Keeps drops of the same item, keeps each species' best percentage, and returns the
            // top three. Example: species A at 5% and 20% and species B at 10% gives A 20% first,
            // then B 10%.
            val drops = PokemonDropDataLoader.loadDropRecipes()
                .flatMap { recipe ->
                    recipe.drops.filter { it.itemStack.item == stack.item }
                        .map { Pair(recipe.species, it.percentage) }
                }
                .groupBy({ it.first }, { it.second })
                .mapValues { it.value.maxOrNull() ?: 0f }
                .toList()
                .sortedByDescending { it.second }
                .take(3) // Les 3 Pokémon au meilleur taux de drop
                .map { MobDropInfo(it.first.name, it.second) }

            // If any step above throws, the catch below leaves mobDrops empty.
            mobDrops.addAll(drops)
        } catch (e: Throwable) {
            // Ignoré : aucun drop ajouté
        }

        // Ajouter des lieux notables hardcodés (structures Minecraft)
        when (idStr) {
            "minecraft:golden_apple" -> {
                // These fixed structure lists exist only for the three vanilla ids in this when.
                notableLocations.addAll(listOf("Donjons", "Bastions", "Villages", "Temples du désert", "Ruines océaniques"))
            }
            "minecraft:golden_carrot" -> {
                notableLocations.addAll(listOf("Échange avec Villageois Fermier (Maître)", "Coffres de vestiges"))
            }
            "minecraft:enchanted_golden_apple" -> {
                notableLocations.addAll(listOf("Anciennes cités (Deep Dark)", "Bastions des Piglins", "Forteresses du Nether", "Mines abandonnées", "Donjons & Temples du désert"))
            }
        }

        // The three lists are handed over as built; in the advice they are not copied.
        return WhereToFind(naturalBiomes, mobDrops, notableLocations)
    }

    /**
     * Scanner les mutations stockées directement dans les définitions Berry du registre Cobblemon pour trouver les paires menant à cet item comme résultat.
     */
    private fun findMutationsForBerry(loc: ResourceLocation): List<Pair<ItemStack, ItemStack>> {
        // Scans every Cobblemon berry item's mutation entries for those whose result equals loc.
        // Each match pairs the scanned berry with its partner item.
        val key = loc.toString()
        mutationCache[key]?.let { return it }

        val mutations = mutableListOf<Pair<ItemStack, ItemStack>>()
        try {
            // Parcourir les items de baies natives
            val berryItems = CobblemonItems.berries()
            // A failed cast or any other throwable stops the scan; the pairs found so far are
            // still cached below.
            berryItems.values.forEach { itemObj ->
                val berryItem = itemObj as BerryItem
                val optBerry = berryItem.berry()
                if (optBerry != null) {
                    val currentBerryStack = ItemStack(berryItem)
                    // Each entry is read as partner id to resulting id, as the destructuring below
                    // shows.
                    val mutList = optBerry.mutations
                    mutList.forEach { (parentLoc, childLoc) ->
                        if (childLoc == loc) {
                            // Cette baie croisée avec son partenaire donne `loc`
                            val parentItem = BuiltInRegistries.ITEM.get(parentLoc)
                            // Partners that are not in the item registry are skipped.
                            if (parentItem != Items.AIR) {
                                val parentStack = ItemStack(parentItem)
                                // Éviter les doublons
                                val exists = mutations.any { (s1, s2) ->
                                    (s1.item == currentBerryStack.item && s2.item == parentStack.item) ||
                                    (s1.item == parentStack.item && s2.item == currentBerryStack.item)
                                }
                                // The duplicate test ignores order: if berry A lists B and berry B
                                // lists A for the same result, only the first pair found is kept.
                                if (!exists) {
                                    mutations.add(Pair(currentBerryStack, parentStack))
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            logger.debug("Erreur analyse mutations pour {}: {}", loc, e.message)
        }

        // Cached even when empty or partial after an exception, so a later call never rescans this
        // id.
        mutationCache[key] = mutations
        return mutations
    }

    /**
     * Retourne la stat avec l'EV maximal (Pair<Stat, EvPoints>)
     */
    private fun findTopEvYield(form: FormData): Pair<Stat, Int>? {
        // Drops zero yields and keeps the largest one. On a tie, maxByOrNull returns the first
        // maximum in the map's iteration order. Example: attack 2 and speed 1 gives (attack, 2).
        // Any throwable gives null.
        return try {
            form.evYield.filterValues { it.toInt() > 0 }
                .maxByOrNull { it.value.toInt() }?.let { Pair(it.key, it.value.toInt()) }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Parcourt la chaîne d'évolution vers le bas pour découvrir une espèce ayant des recettes de spawns sauvages.
     */
    private fun findSpawningPreEvolution(species: Species): Species? {
        // Returns the nearest ancestor with a natural spawn. Example: if C evolves from B (no
        // natural spawn) and B from A (spawns), the walk from C returns A.
        var currentSpecies: Species? = try {
            species.preEvolution?.species
        } catch (e: Throwable) {
            null
        }
        // Ends with null when the chain runs out or a pre-evolution lookup throws.
        while (currentSpecies != null) {
            val spawns = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(currentSpecies)
            if (spawns.any { it.isNaturalSpawn }) {
                return currentSpecies
            }
            currentSpecies = try {
                currentSpecies.preEvolution?.species
            } catch (e: Throwable) {
                null
            }
        }
        return null
    }

    private fun formatTypeName(type: ElementalType): String {
        val name = type.displayName.string
        // A blank display name falls back to the internal name with its first letter uppercased.
        return if (name.isNotBlank()) name else type.name.replaceFirstChar { it.titlecase() }
    }

    private fun formatEggGroupName(group: EggGroup): String {
        // Listed groups get fixed French labels. Any other group name, such as ABC_DEF, becomes
        // "Abc def".
        return when (group) {
            EggGroup.MONSTER -> "Monstre"
            EggGroup.WATER_1 -> "Aquatique 1"
            EggGroup.BUG -> "Insectoïde"
            EggGroup.FLYING -> "Aérien / Vol"
            EggGroup.FIELD -> "Terrestre / Champ"
            EggGroup.FAIRY -> "Féerique"
            EggGroup.GRASS -> "Végétal"
            EggGroup.HUMAN_LIKE -> "Humanoïde"
            EggGroup.WATER_3 -> "Aquatique 3"
            EggGroup.MINERAL -> "Minéral"
            EggGroup.AMORPHOUS -> "Amorphe"
            EggGroup.WATER_2 -> "Aquatique 2"
            EggGroup.DRAGON -> "Draconique"
            else -> group.name.replace("_", " ").lowercase().replaceFirstChar { it.titlecase() }
        }
    }

    private fun formatBiomeTag(tag: String): String? {
        // Strips an optional "cobblemon:" and then "is_" prefix, so "is_forest" gives "Forêt".
        // Unknown tags return null, and the caller skips them.
        return when (tag.removePrefix("cobblemon:").removePrefix("is_")) {
            "desert" -> "Désert"
            "forest" -> "Forêt"
            "jungle" -> "Jungle"
            "plains" -> "Plaines"
            "snowy" -> "Toundra / Neige"
            "tundra" -> "Toundra / Neige"
            "mountain", "peaks", "mountains" -> "Montagne"
            "ocean" -> "Océan / Côtier"
            "swamp" -> "Marais"
            "taiga" -> "Taïga"
            "mesa" -> "Badlands / Mesa"
            "savanna" -> "Savane"
            "magical" -> "Forêt Féerique"
            "sky" -> "Îles célestes"
            "volcanic" -> "Volcanique"
            "badlands" -> "Badlands / Mesa"
            else -> null
        }
    }
}
