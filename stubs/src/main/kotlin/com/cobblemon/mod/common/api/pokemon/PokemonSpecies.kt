// Stand-in for Cobblemon: the species registry; parse() reads one species JSON file with Gson, reload() registers species.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.abilities.AbilityPool
import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.drop.DropEntry
import com.cobblemon.mod.common.api.drop.DropTable
import com.cobblemon.mod.common.api.drop.EvolutionItemDropEntry
import com.cobblemon.mod.common.api.drop.ItemDropEntry
import com.cobblemon.mod.common.api.item.ItemCondition
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement
import com.cobblemon.mod.common.api.pokemon.moves.Learnset
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.riding.RidingProperties
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.api.types.ElementalTypes
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.abilities.CommonAbility
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility
import com.cobblemon.mod.common.pokemon.ai.DesiredItem
import com.cobblemon.mod.common.pokemon.ai.ItemInteractBehaviour
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour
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
import com.cobblemon.mod.common.pokemon.requirements.MoonPhase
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
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory
import java.io.Reader

object PokemonSpecies {
    private val logger = LoggerFactory.getLogger("Cobblemon/PokemonSpecies")

    init {
        // Species files name Cobblemon items (drops, evolution items), which must be registered first.
        Cobblemon.initialize()
    }

    private val byId = LinkedHashMap<ResourceLocation, Species>()
    @Volatile
    private var ordered: List<Species> = emptyList()

    /** Every registered species, by national dex number. */
    val species: List<Species> get() = ordered

    /** The registered species marked implemented. */
    val implemented: List<Species> get() = ordered.filter { it.implemented }

    @JvmName("speciesFunction")
    fun getSpecies(): List<Species> = ordered

    @JvmName("implementedFunction")
    fun getImplemented(): List<Species> = implemented

    /** Replaces the registry with these species, each under its key (which becomes its resourceIdentifier). */
    @Synchronized
    fun reload(speciesById: Map<ResourceLocation, Species>) {
        byId.clear()
        for ((id, sp) in speciesById) {
            sp.resourceIdentifier = id
            sp.initialize()
            byId[id] = sp
        }
        reorder()
    }

    /** Adds (or replaces) one species under its resourceIdentifier. */
    @Synchronized
    fun register(sp: Species): Species {
        sp.initialize()
        byId[sp.resourceIdentifier] = sp
        reorder()
        return sp
    }

    private fun reorder() {
        ordered = byId.values.sortedWith(compareBy<Species> { it.nationalPokedexNumber }.thenBy { it.name })
    }

    fun getByIdentifier(identifier: ResourceLocation): Species? = synchronized(this) { byId[identifier] }

    /**
     * The species whose id path, name or showdown id is name, ignoring case and any namespace
     * ("Mr. Mime", "mr_mime" and "mrmime" alike), or null.
     */
    fun getByName(name: String): Species? {
        // This stub finds the species by id path in any namespace, then by display name, then by
        // showdown id, so "Mr. Mime", "mr_mime" and "cobblemon:mrmime" all reach the same species
        // here. Cobblemon's own getByName only looks up the id it builds in the cobblemon
        // namespace from the name as given, so there a display name or a species from another
        // namespace is not found this way.
        val clean = name.trim().substringAfter(':').lowercase()
        val compact = clean.replace(Regex("[^a-z0-9]"), "")
        val all = ordered
        return all.firstOrNull { it.resourceIdentifier.path == clean }
            ?: all.firstOrNull { it.name.lowercase() == clean }
            ?: all.firstOrNull { it.showdownId() == compact }
    }

    fun getByPokedexNumber(number: Int): Species? = ordered.firstOrNull { it.nationalPokedexNumber == number }

    // ------------------------------------------------------------------ reading a species file

    /**
     * Reads one species file. Fields (all but "name" optional): name, nationalPokedexNumber,
     * primaryType, secondaryType, baseStats / evYield ({"hp": 45, "special_attack": 65, ...}),
     * abilities (["overgrow", {"name": "chlorophyll", "hidden": true}]), moves ({"levelUpMoves":
     * {"1": ["tackle"]}, "tmMoves": [...], "eggMoves": [...], "tutorMoves": [...]}; a move is a
     * name or {"name", "elementalType"}), eggGroups, maleRatio (negative: genderless), catchRate,
     * baseFriendship, baseExperienceYield, eggCycles, height, weight (tenths), pokedex (lang keys),
     * shoulderMountable, behaviour ({"fireImmune", "dampensVibrations", "itemInteract":
     * {"desiredItems": [ids or #tags]}}), riding ({"seats": [...], "behaviours": [...]}),
     * preEvolution ("pichu"), implemented, evolutions, drops and forms (see the readers below).
     */
    fun parse(reader: Reader, identifier: ResourceLocation): Species {
        val root = JsonParser.parseReader(reader)
        if (!root.isJsonObject) throw JsonParseException("Species $identifier: the file is not a JSON object")
        val json = root.asJsonObject
        val name = json.str("name") ?: throw JsonParseException("Species $identifier: no name")
        val primaryType = json.str("primaryType")?.let { type(it, identifier) } ?: ElementalTypes.NORMAL
        val secondaryType = json.str("secondaryType")?.let { type(it, identifier) }

        val forms = json.array("forms")?.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val formJson = element.asJsonObject
            val formName = formJson.str("name") ?: return@mapNotNull null
            // The standard form is the species itself; an entry for it is not a second form.
            if (formName.equals(FormData.STANDARD_NAME, ignoreCase = true)) null
            else readForm(formJson, formName, name, primaryType, identifier)
        } ?: emptyList()

        val species = Species(
            name = name,
            nationalPokedexNumber = json.int("nationalPokedexNumber") ?: 0,
            primaryType = primaryType,
            secondaryType = secondaryType,
            baseStats = json.obj("baseStats")?.let(::readStats) ?: emptyMap(),
            evYield = json.obj("evYield")?.let(::readStats) ?: emptyMap(),
            abilities = json.array("abilities")?.let(::readAbilities) ?: AbilityPool(),
            moves = json.obj("moves")?.let(::readLearnset) ?: Learnset(),
            eggGroups = json.array("eggGroups")?.let(::readEggGroups) ?: emptySet(),
            evolutions = json.array("evolutions")?.let { readEvolutions(it, name, identifier) } ?: emptySet(),
            drops = json.get("drops")?.takeIf { it.isJsonObject }?.let { readDrops(it.asJsonObject) } ?: DropTable.EMPTY,
            maleRatio = json.float("maleRatio") ?: 0.5f,
            catchRate = json.int("catchRate") ?: 45,
            baseFriendship = json.int("baseFriendship") ?: 50,
            baseExperienceYield = json.int("baseExperienceYield") ?: 10,
            eggCycles = json.int("eggCycles") ?: 20,
            height = json.float("height") ?: 10f,
            weight = json.float("weight") ?: 100f,
            pokedex = json.array("pokedex")?.map { it.asString } ?: emptyList(),
            behaviour = json.obj("behaviour")?.let(::readBehaviour) ?: PokemonBehaviour(),
            riding = json.obj("riding")?.let(::readRiding) ?: RidingProperties.NONE,
            shoulderMountable = json.bool("shoulderMountable") ?: false,
            preEvolution = json.str("preEvolution")?.let { text ->
                val parts = text.trim().split(Regex("\\s+"), limit = 2)
                PreEvolution(parts[0], parts.getOrNull(1))
            },
            implemented = json.bool("implemented") ?: true,
            alternateForms = forms,
            standardAspects = json.array("aspects")?.map { it.asString } ?: emptyList()
        )
        species.resourceIdentifier = identifier
        species.initialize()
        return species
    }

    /** A form entry: name, aspects, then any of the species fields it changes for this form. */
    private fun readForm(json: JsonObject, formName: String, speciesName: String, speciesPrimary: ElementalType, id: ResourceLocation): FormData {
        val hasTypes = json.has("primaryType") || json.has("secondaryType")
        return FormData(
            name = formName,
            aspects = json.array("aspects")?.map { it.asString } ?: emptyList(),
            ownPrimaryType = if (hasTypes) json.str("primaryType")?.let { type(it, id) } ?: speciesPrimary else null,
            ownSecondaryType = json.str("secondaryType")?.let { type(it, id) },
            ownTypes = hasTypes,
            ownBaseStats = json.obj("baseStats")?.let(::readStats),
            ownEvYield = json.obj("evYield")?.let(::readStats),
            ownAbilities = json.array("abilities")?.let(::readAbilities),
            ownMoves = json.obj("moves")?.let(::readLearnset),
            ownEggGroups = json.array("eggGroups")?.let(::readEggGroups),
            ownEvolutions = json.array("evolutions")?.let { readEvolutions(it, "$speciesName-$formName", id) },
            ownDrops = json.get("drops")?.takeIf { it.isJsonObject }?.let { readDrops(it.asJsonObject) },
            ownMaleRatio = json.float("maleRatio"),
            ownCatchRate = json.int("catchRate"),
            ownHeight = json.float("height"),
            ownWeight = json.float("weight"),
            ownShoulderMountable = json.bool("shoulderMountable"),
            behaviour = json.obj("behaviour")?.let(::readBehaviour),
            riding = json.obj("riding")?.let(::readRiding)
        )
    }

    private fun type(name: String, id: ResourceLocation): ElementalType =
        ElementalTypes.get(name) ?: throw JsonParseException("Species $id: unknown type $name")

    private fun readStats(json: JsonObject): Map<Stat, Int> {
        val stats = LinkedHashMap<Stat, Int>()
        for ((key, value) in json.entrySet()) {
            val stat = Stats.getStat(key) ?: throw JsonParseException("Unknown stat $key")
            stats[stat] = value.asInt
        }
        return stats
    }

    private fun readAbilities(array: JsonArray): AbilityPool {
        val list = ArrayList<PotentialAbility>()
        for (element in array) {
            if (element.isJsonPrimitive) {
                list.add(CommonAbility(Abilities.getOrCreate(element.asString)))
            } else if (element.isJsonObject) {
                val obj = element.asJsonObject
                val template = Abilities.getOrCreate(obj.str("name") ?: continue)
                list.add(if (obj.bool("hidden") == true) HiddenAbility(template) else CommonAbility(template))
            }
        }
        return AbilityPool(list)
    }

    private fun readMove(element: JsonElement): MoveTemplate {
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            val name = obj.str("name") ?: throw JsonParseException("A move without name")
            val type = obj.str("elementalType")?.let { ElementalTypes.get(it) }
            val known = Moves.getByName(name)
            return if (known == null && type != null) {
                Moves.register(MoveTemplate(name.trim().lowercase().replace(' ', '_').replace('-', '_'), type))
            } else {
                known ?: Moves.getOrCreate(name)
            }
        }
        return Moves.getOrCreate(element.asString)
    }

    private fun readLearnset(json: JsonObject): Learnset {
        val levelUp = sortedMapOf<Int, List<MoveTemplate>>()
        json.obj("levelUpMoves")?.entrySet()?.forEach { (level, moves) ->
            val lvl = level.trim().toIntOrNull() ?: throw JsonParseException("Bad move level $level")
            val list = if (moves.isJsonArray) moves.asJsonArray.map(::readMove) else listOf(readMove(moves))
            levelUp[lvl] = (levelUp[lvl] ?: emptyList()) + list
        }
        return Learnset(
            levelUpMoves = levelUp,
            tmMoves = json.array("tmMoves")?.map(::readMove) ?: emptyList(),
            eggMoves = json.array("eggMoves")?.map(::readMove) ?: emptyList(),
            tutorMoves = json.array("tutorMoves")?.map(::readMove) ?: emptyList()
        )
    }

    private fun readEggGroups(array: JsonArray): Set<EggGroup> =
        array.mapNotNull { EggGroup.fromName(it.asString) }.toCollection(LinkedHashSet())

    private fun readBehaviour(json: JsonObject): PokemonBehaviour = PokemonBehaviour(
        fireImmune = json.bool("fireImmune") ?: false,
        dampensVibrations = json.bool("dampensVibrations") ?: false,
        itemInteract = json.obj("itemInteract")?.let { interact ->
            ItemInteractBehaviour(interact.array("desiredItems")?.map { DesiredItem(it.asString) } ?: emptyList())
        }
    )

    private fun readRiding(json: JsonObject): RidingProperties = RidingProperties(
        seats = json.array("seats")?.map { it.asString } ?: emptyList(),
        behaviours = json.array("behaviours")?.map { it.asString }
    )

    /**
     * Evolutions: [{"id", "variant": "level_up" | "trade" | "item_interact" (default level_up),
     * "result": "raichu" or "raichu form=alola", "requiredContext": an item id or #tag for
     * item_interact, a partner such as "shelmet" for trade, "requirements": [...]}].
     */
    private fun readEvolutions(array: JsonArray, sourceName: String, id: ResourceLocation): Set<Evolution> {
        val evolutions = LinkedHashSet<Evolution>()
        for (element in array) {
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            val resultText = obj.str("result") ?: throw JsonParseException("Species $id: an evolution without result")
            val result = PokemonProperties.parse(resultText)
            var evoId = obj.str("id") ?: "${sourceName.lowercase()}-${result.species ?: resultText}"
            // A made-up id is kept unique within the species by a number suffix.
            if (!obj.has("id")) {
                val base = evoId
                var n = 2
                while (evolutions.any { it.id == evoId }) evoId = "$base-${n++}"
            }
            val requirements = LinkedHashSet<EvolutionRequirement>()
            obj.array("requirements")?.forEach { req ->
                if (req.isJsonObject) readRequirement(req.asJsonObject, id)?.let { requirements.add(it) }
            }
            val context = obj.get("requiredContext")?.let(::itemText)
            val evolution: Evolution = when (val variant = (obj.str("variant") ?: "level_up").lowercase()) {
                "level_up" -> LevelUpEvolution(evoId, result, requirements)
                "trade" -> TradeEvolution(evoId, result, context?.let { PokemonProperties.parse(it) }, requirements)
                "item_interact" -> ItemInteractionEvolution(evoId, result, context?.let { ItemCondition(it) }, requirements)
                else -> throw JsonParseException("Species $id: unknown evolution variant $variant")
            }
            evolutions.add(evolution)
        }
        return evolutions
    }

    /** An item written as "id", "#tag" or {"item": "id"}. */
    private fun itemText(element: JsonElement): String? = when {
        element.isJsonPrimitive -> element.asString
        element.isJsonObject -> element.asJsonObject.str("item")
        else -> null
    }

    /**
     * One requirement, picked by "variant": level (minLevel, maxLevel), friendship (amount),
     * properties (target), has_move (move), has_move_type (type), use_move (move, amount),
     * blocks_traveled / battle_critical_hits / damage_taken / recoil (amount), defeat (target,
     * amount), party_member (target, contains), stat_compare (highStat, lowStat), stat_equal
     * (statOne, statTwo), moon_phase (moonPhase), held_item (itemCondition), time_range (range),
     * weather (isRaining, isThundering), biome (biomeCondition, antiBiomeCondition). Other
     * variants are skipped.
     */
    private fun readRequirement(json: JsonObject, id: ResourceLocation): EvolutionRequirement? {
        return when (val variant = json.str("variant")?.lowercase()) {
            "level" -> LevelRequirement(json.int("minLevel") ?: 1, json.int("maxLevel") ?: Int.MAX_VALUE)
            "friendship" -> FriendshipRequirement(json.int("amount") ?: 160)
            "properties" -> PokemonPropertiesRequirement(PokemonProperties.parse(json.str("target") ?: ""))
            "has_move" -> MoveSetRequirement(Moves.getOrCreate(json.str("move") ?: throw JsonParseException("Species $id: has_move without move")))
            "has_move_type" -> MoveTypeRequirement(type(json.str("type") ?: throw JsonParseException("Species $id: has_move_type without type"), id))
            "use_move" -> UseMoveRequirement(
                Moves.getOrCreate(json.str("move") ?: throw JsonParseException("Species $id: use_move without move")),
                json.int("amount") ?: 20
            )
            "blocks_traveled" -> BlocksTraveledRequirement(json.int("amount") ?: 1000)
            "battle_critical_hits" -> BattleCriticalHitsRequirement(json.int("amount") ?: 3)
            "damage_taken" -> DamageTakenRequirement(json.int("amount") ?: 49)
            "recoil" -> RecoilRequirement(json.int("amount") ?: 294)
            "defeat" -> DefeatRequirement(PokemonProperties.parse(json.str("target") ?: ""), json.int("amount") ?: 3)
            "party_member" -> PartyMemberRequirement(PokemonProperties.parse(json.str("target") ?: ""), json.bool("contains") ?: true)
            "stat_compare" -> StatCompareRequirement(json.str("highStat") ?: "", json.str("lowStat") ?: "")
            "stat_equal" -> StatEqualRequirement(json.str("statOne") ?: "", json.str("statTwo") ?: "")
            "moon_phase" -> MoonPhaseRequirement(
                MoonPhase.fromName(json.str("moonPhase") ?: "") ?: throw JsonParseException("Species $id: unknown moon phase ${json.str("moonPhase")}")
            )
            "held_item" -> HeldItemRequirement(json.get("itemCondition")?.let(::itemText)?.let { ItemCondition(it) })
            "time_range" -> TimeRangeRequirement(json.str("range"))
            "weather" -> WeatherRequirement(json.bool("isRaining"), json.bool("isThundering"))
            "biome" -> BiomeRequirement(json.str("biomeCondition"), json.str("antiBiomeCondition"))
            else -> {
                logger.debug("Species {}: requirement variant {} skipped", id, variant)
                null
            }
        }
    }

    /**
     * Drops: {"amount": 1 or "0-2" (how many entries drop), "entries": [{"variant": "item"
     * (default) or "evolution_item", "item": "cobblemon:oran_berry", "percentage": 50,
     * "quantity": 1, "quantityRange": "1-3"}]}.
     */
    private fun readDrops(json: JsonObject): DropTable {
        val entries = ArrayList<DropEntry>()
        json.array("entries")?.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val obj = element.asJsonObject
            val item = ResourceLocation.parse(obj.str("item") ?: throw JsonParseException("A drop entry without item"))
            val percentage = obj.float("percentage") ?: 100f
            val quantity = obj.int("quantity") ?: 1
            val range = obj.get("quantityRange")?.let(::readRange)
            entries.add(
                when (val variant = (obj.str("variant") ?: "item").lowercase()) {
                    "item" -> ItemDropEntry(item, percentage, quantity, range)
                    "evolution_item" -> EvolutionItemDropEntry(item, percentage, quantity, range)
                    else -> throw JsonParseException("Unknown drop entry variant $variant")
                }
            )
        }
        return DropTable(json.get("amount")?.let(::readRange) ?: 1..1, entries)
    }

    /** A range written 2, "1-3", [1, 3] or {"min": 1, "max": 3}. */
    private fun readRange(element: JsonElement): IntRange {
        if (element.isJsonPrimitive) {
            val prim = element.asJsonPrimitive
            if (prim.isNumber) return prim.asInt..prim.asInt
            val text = prim.asString.trim()
            val parts = text.split('-').map { it.trim() }
            val min = parts[0].toIntOrNull() ?: throw JsonParseException("Bad range $text")
            val max = parts.getOrNull(1)?.toIntOrNull() ?: min
            return min..max
        }
        if (element.isJsonArray) {
            val array = element.asJsonArray
            return array[0].asInt..array[array.size() - 1].asInt
        }
        val obj = element.asJsonObject
        val min = obj.int("min") ?: 1
        return min..(obj.int("max") ?: min)
    }

    // Small readers that treat a missing or null field as absent.
    private fun JsonObject.field(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(key: String): String? = field(key)?.asString
    private fun JsonObject.int(key: String): Int? = field(key)?.asInt
    private fun JsonObject.float(key: String): Float? = field(key)?.asFloat
    private fun JsonObject.bool(key: String): Boolean? = field(key)?.asBoolean
    private fun JsonObject.obj(key: String): JsonObject? = field(key)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.array(key: String): JsonArray? = field(key)?.takeIf { it.isJsonArray }?.asJsonArray
}
