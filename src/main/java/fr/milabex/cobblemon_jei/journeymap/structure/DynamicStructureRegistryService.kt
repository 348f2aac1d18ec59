package fr.milabex.cobblemon_jei.journeymap.structure

import net.minecraft.client.Minecraft
import net.minecraft.core.RegistryAccess
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Service de classification dynamique des structures de monde.
 * Interroge le registre minecraft.worldgen/structure pour identifier les pierres de fouilles préhistoriques (fossiles)
 * et les monuments légendaires.
 */
object DynamicStructureRegistryService {

    private val logger = LoggerFactory.getLogger("CobblemonJM/DynamicStructureRegistry")

    // Cache local des structures classées
    private val structureCache = ConcurrentHashMap<ResourceLocation, StructureMetadata>()

    /**
     * Noms des espèces fossiles recherchés dans le chemin de la structure
     * quand aucun mappage explicite ne correspond.
     */
    private val FOSSIL_SPECIES_NAMES = setOf(
        "omanyte", "omastar", "kabuto", "kabutops", "aerodactyl",
        "lileep", "cradily", "anorith", "armaldo", "cranidos", "rampardos",
        "shieldon", "bastiodon", "tirtouga", "carracosta", "archen",
        "archeops", "tyrunt", "tyrantrum", "amaura", "aurorus",
        "dracozolt", "arctozolt", "dracovish", "arctovish"
    )

    /**
     * Mappages de fallback hardcodés pour les types de pierres de fouilles préhistoriques de Cobblemon.
     * ⚠️ ATTENTION : Clé est le chemin interne de la structure (ex: underwater_fissure).
     * ⚠️ Valeur est la paire (Noms des items fossiles correspondants, Noms des espèces de Pokémon correspondantes).
     */
    private val PREHISTORIC_FOSSIL_MAPPINGS: Map<String, Pair<List<String>, List<String>>> = mapOf(
        // Aerodactyl (Amber)
        "oak_tree" to (listOf("old_amber_fossil") to listOf("aerodactyl")),
        "spruce_tree" to (listOf("old_amber_fossil") to listOf("aerodactyl")),

        // Omanyte (Helix) & Kabuto (Dome)
        "sandy_den" to (listOf("helix_fossil") to listOf("omanyte")),
        "hydrothermal_vents" to (listOf("dome_fossil") to listOf("kabuto")),

        // Lileep (Root)
        "rooted_pit" to (listOf("root_fossil") to listOf("lileep")),

        // Anorith (Claw)
        "dripstone_oasis" to (listOf("claw_fossil") to listOf("anorith")),
        "mossy_pond" to (listOf("claw_fossil") to listOf("anorith")),

        // Cranidos (Skull)
        "mud_pit" to (listOf("skull_fossil") to listOf("cranidos")),

        // Shieldon (Armor)
        "sunscorched_den" to (listOf("armor_fossil") to listOf("shieldon")),

        // Tirtouga (Cover)
        "submerged_spike" to (listOf("cover_fossil") to listOf("tirtouga")),
        "underwater_fissure" to (listOf("cover_fossil") to listOf("tirtouga")),
        "vibrant_hydrothermal_vents" to (listOf("cover_fossil") to listOf("tirtouga")),

        // Archen (Plume)
        "birch_tree" to (listOf("plume_fossil") to listOf("archen")),

        // Tyrunt (Jaw)
        "eroded_pillar" to (listOf("jaw_fossil") to listOf("tyrunt")),
        "lush_den" to (listOf("jaw_fossil") to listOf("tyrunt")),

        // Amaura (Sail)
        "frozen_pond" to (listOf("sail_fossil") to listOf("amaura")),
        "powdered_deposit" to (listOf("sail_fossil") to listOf("amaura")),

        // Dracozolt, Arctozolt, Dracovish, Arctovish (fossiles composites)
        "suspicious_mound" to (listOf("fossilized_bird") to listOf("dracozolt", "arctozolt")),
        "enhydro_agate" to (listOf("fossilized_fish") to listOf("dracovish", "arctovish")),
        "submerged_impact" to (listOf("fossilized_fish") to listOf("dracovish", "arctovish")),
        "sunscorched_remains" to (listOf("fossilized_drake") to listOf("dracozolt", "dracovish")),
        "frozen_spike" to (listOf("fossilized_dino") to listOf("arctozolt", "arctovish")),

        // Site regroupant les quatre fossiles composites
        "preserved_skeleton" to (listOf("fossilized_bird", "fossilized_fish", "fossilized_drake", "fossilized_dino") to listOf("dracozolt", "arctozolt", "dracovish", "arctovish"))
    )

    val DEFAULT_FOSSIL_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon_jei", "textures/gui/fossil_marker.png")
    val DEFAULT_LEGENDARY_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon_jei", "textures/gui/legendary_marker.png")

    /**
     * Rafraîchit le registre des structures en scannant les tags et les identifiants essentiels.
     */
    fun refreshRegistry(registryAccess: RegistryAccess?) {
        // An explicit registry access wins. Otherwise the client level is used, and the call
        // returns silently with neither.
        val access = registryAccess ?: run {
            // Fallback vers le client en cours de jeu
            val client = Minecraft.getInstance()
            client.level?.registryAccess() ?: return
        }

        // No structure registry means nothing is scanned and the cache is left untouched.
        val structureRegistry = access.registry(Registries.STRUCTURE).orElse(null) ?: return

        logger.info("Cobblemon JM: Analyse dynamique du registre des structures (${structureRegistry.size()} entrées)...")

        var fossilCount = 0
        var legendaryCount = 0

        // Interroger le registre complet
        structureRegistry.holders().forEach { holder ->
            val id = holder.key().location()
            // Tag locations feed the classification, and they are kept in the metadata.
            val tags = holder.tags().iterator().asSequence().map { it.location() }.toSet()

            val metadata = classifyStructure(id, tags)
            // OTHER results are not stored. Species searches therefore see only fossil and
            // legendary sites, plus whatever getMetadata has cached.
            if (metadata.type != StructureType.OTHER) {
                structureCache[id] = metadata
                if (metadata.type == StructureType.FOSSIL) fossilCount++
                if (metadata.type == StructureType.LEGENDARY) legendaryCount++
            }
        }

        logger.info("Cobblemon JM: Découverte terminée : $fossilCount sites de fossiles, $legendaryCount monuments légendaires indexés.")
    }

    /**
     * Renvoie les métadonnées d'une structure spécifique, les générant si nécessaire.
     */
    fun getMetadata(id: ResourceLocation): StructureMetadata {
        // A miss is classified with no tags and stored whatever its type, OTHER included. Refresh
        // only writes non-OTHER entries, so an entry cached here stays until clearCache.
        return structureCache.computeIfAbsent(id) {
            classifyStructure(id, emptySet())
        }
    }

    /**
     * May classify and cache the id as a side effect.
     */
    fun isFossilStructure(id: ResourceLocation): Boolean {
        return getMetadata(id).type == StructureType.FOSSIL
    }

    fun isLegendaryStructure(id: ResourceLocation): Boolean {
        return getMetadata(id).type == StructureType.LEGENDARY
    }

    fun getStructuresForSpecies(species: com.cobblemon.mod.common.pokemon.Species): List<StructureMetadata> {
        // "Tapu Koko" becomes "tapu_koko". The path test is containment, so "kabuto" also matches
        // a path holding "kabutops".
        val speciesLower = species.name.lowercase().replace(" ", "_").replace("-", "_")

        return structureCache.values.filter { meta ->
            if (meta.associatedPokemonSpecies.any { it.name.equals(species.name, ignoreCase = true) }) {
                return@filter true
            }
            // Only hyphens are replaced here, so a target name containing a space does not equal
            // speciesLower.
            meta.targetPokemonName?.lowercase()?.replace("-", "_") == speciesLower ||
            meta.id.path.contains(speciesLower)
        }
    }

    private fun classifyStructure(id: ResourceLocation, tags: Set<ResourceLocation>): StructureMetadata {
        val nameLower = id.path.lowercase()
        val nsLower = id.namespace.lowercase()

        // Évaluation des conditions de matching
        val hasFossilTag = tags.any { it.path.contains("fossil") || it.path.contains("archeology") || it.path.contains("archaeology") }
        val hasLegendaryTag = tags.any { it.path.contains("legendary") || it.path.contains("monument") || it.path.contains("shrine") }

        // The cobblemon-namespace clause only adds "prehistoric". Its other words are already
        // matched for any namespace.
        val isFossil = hasFossilTag
                       || (nsLower == "cobblemon" && (nameLower.contains("fossil") || nameLower.contains("prehistoric") || nameLower.contains("dig_site")))
                       || nameLower.contains("fossil")
                       || nameLower.contains("dig_site")
                       || nameLower.contains("archeology")
                       || nameLower.contains("archaeology")

        // Fossil takes precedence. A path like "fossil_shrine" is classified FOSSIL, never
        // LEGENDARY.
        val isLegendary = !isFossil && (
                       hasLegendaryTag
                       || nsLower == "legendarymonuments"
                       || nsLower.contains("legendary")
                       || nameLower.contains("shrine")
                       || (nameLower.contains("monument") && nsLower != "minecraft") // not the ocean monument
                       || nameLower.contains("temple")
                       || nameLower.contains("altar")
                       || nameLower.contains("pillar")
                       || nameLower.contains("cocoon")
                       || isLegendaryPokemonPath(nameLower)
        )

        val type = when {
            isFossil -> StructureType.FOSSIL
            isLegendary -> StructureType.LEGENDARY
            else -> StructureType.OTHER
        }

        val displayName = deriveDisplayName(id)

        var targetPokemonName: String? = null
        val associatedFossils = mutableListOf<String>()
        val associatedPokemon = mutableListOf<com.cobblemon.mod.common.pokemon.Species>()

        if (type == StructureType.FOSSIL) {
            // Priorité aux mappings explicites de la nomenclature Cobblemon
            PREHISTORIC_FOSSIL_MAPPINGS.forEach { (key, target) ->
                if (nameLower.contains(key) && PREHISTORIC_FOSSIL_MAPPINGS.keys.none { it != key && it.contains(key) && nameLower.contains(it) }) {
                    associatedFossils.addAll(target.first)
                    target.second.forEach { pokeName ->
                        try {
                            com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getByName(pokeName)?.let {
                                associatedPokemon.add(it)
                            }
                        } catch (e: Throwable) {
                            // Espèce indisponible : ignorée
                        }
                    }
                    // A key contained in a longer matching key is skipped. The first remaining match
                    // in map order sets the target, because mapOf keeps insertion order.
                    if (targetPokemonName == null && target.second.isNotEmpty()) {
                        targetPokemonName = target.second.first()
                    }
                }
            }

            // Fallback sur le nom d'espèce si aucun mapping exact n'a matché
            if (associatedPokemon.isEmpty()) {
                FOSSIL_SPECIES_NAMES.forEach { fossilName ->
                    if (nameLower.contains(fossilName)) {
                        try {
                            com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getByName(fossilName)?.let {
                                associatedPokemon.add(it)
                                // Each match overwrites the target, so the last match in set order
                                // wins. For a path containing "kabutops", both kabuto and kabutops
                                // are added and the target becomes the kabutops species name.
                                targetPokemonName = it.name
                            }
                        } catch (e: Throwable) {
                            // Espèce indisponible : ignorée
                        }
                    }
                }
            }
        } else if (type == StructureType.LEGENDARY) {
            val matchedSpecies = findMatchingPokemonSpecies(nameLower)
            if (matchedSpecies != null) {
                targetPokemonName = matchedSpecies.name
                associatedPokemon.add(matchedSpecies)
            }
        }

        // Fossils are added in map order, so the icon follows the first matching mapping key.
        val icon = resolveIconLocation(id, type, nameLower, associatedFossils.firstOrNull())

        return StructureMetadata(
            id = id,
            type = type,
            displayName = displayName,
            targetPokemonName = targetPokemonName,
            associatedFossils = associatedFossils,
            associatedPokemonSpecies = associatedPokemon,
            iconLocation = icon,
            tags = tags
        )
    }

    private fun isLegendaryPokemonPath(path: String): Boolean {
        return findMatchingPokemonSpecies(path) != null
    }

    private fun findMatchingPokemonSpecies(path: String): com.cobblemon.mod.common.pokemon.Species? {
        // Slashes and hyphens become underscores, so nested paths and hyphenated names compare in
        // the same form as the species names.
        val cleanPath = path.replace("/", "_").replace("-", "_")
        try {
            for (species in com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getSpecies()) {
                val sName = species.name.lowercase().replace(" ", "_").replace("-", "_")
                // On exige au moins 3 lettres pour éviter les faux positifs sur les noms trop courts
                if (sName.length >= 3 && cleanPath.contains(sName)) {
                    return species
                }
            }
        } catch (e: Throwable) {
            // En cas d'erreur, aucune espèce ne correspond
        }
        return null
    }

    private fun deriveDisplayName(id: ResourceLocation): String {
        // Tenter de lire la traduction existante du modpack (ex: structure.legendarymonuments.tapu_koko)
        val namespace = id.namespace
        val path = id.path
        // "legendarymonuments:shrines/tapu_koko" gives
        // "structure.legendarymonuments.shrines.tapu_koko".
        val transKey = "structure.$namespace.${path.replace('/', '.')}"

        val translated = net.minecraft.network.chat.Component.translatable(transKey)
        // A translatable component resolves to its own key when no translation exists. That
        // equality means "untranslated".
        if (translated.string != transKey) {
            return translated.string
        }

        // Formater proprement (ex: "underwater_fissure" -> "Underwater Fissure")
        val rawName = id.path.substringAfterLast('/')
        // "underwater_fissure" becomes "Underwater Fissure". Blank pieces from doubled underscores
        // are dropped.
        return rawName.split('_')
            .filter { it.isNotBlank() }
            .joinToString(" ") { word ->
                word.replaceFirstChar { it.uppercase() }
            }
    }

    private fun resolveIconLocation(
        id: ResourceLocation,
        type: StructureType,
        path: String,
        firstFossil: String?
    ): ResourceLocation {
        if (type == StructureType.FOSSIL) {
            firstFossil?.let {
                // "helix_fossil" gives cobblemon:textures/item/fossils/helix_fossil.png.
                return ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/item/fossils/$it.png")
            }
            return DEFAULT_FOSSIL_ICON
        }

        // Tenter de trouver une icône personnalisée de LegendaryMonuments
        if (id.namespace == "legendarymonuments") {
            // Only the last path segment names the icon, so nested paths map to a flat folder.
            val simpleName = id.path.substringAfterLast('/')
            // Emplacement potentiel des icônes de monuments
            return ResourceLocation.fromNamespaceAndPath("legendarymonuments", "textures/gui/structure_icons/$simpleName.png")
        }

        // OTHER structures outside legendarymonuments also get this icon.
        return DEFAULT_LEGENDARY_ICON
    }

    /**
     * Later lookups reclassify without tags until the next refresh.
     */
    fun clearCache() {
        structureCache.clear()
    }

    /**
     * Structure de données représentant les métadonnées inférées d'une structure de monde.
     */
    data class StructureMetadata(
        val id: ResourceLocation,
        val type: StructureType,
        val displayName: String,
        val targetPokemonName: String?,
        val associatedFossils: List<String> = emptyList(),
        val associatedPokemonSpecies: List<com.cobblemon.mod.common.pokemon.Species> = emptyList(),
        val iconLocation: ResourceLocation,
        val tags: Set<ResourceLocation> = emptySet()
    )

    /**
     * OTHER entries are only ever cached through getMetadata.
     */
    enum class StructureType {
        FOSSIL, LEGENDARY, OTHER
    }
}
