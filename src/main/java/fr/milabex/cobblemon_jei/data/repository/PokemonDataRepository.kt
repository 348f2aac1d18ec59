/*
 * Builds and caches one read-only picture of Cobblemon species, spawn rules and evolutions for the
 * rest of the mod. The first read of the snapshot property, or an explicit reloadSnapshot call,
 * pulls raw spawn and evolution recipes from the two loaders and maps them to domain models. It
 * then groups them under each known species, and publishes the result through an atomic reference.
 * Readers share that reference and a volatile flag. The lookup helpers at the end just forward to
 * whichever snapshot is current at call time.
 */
package fr.milabex.cobblemon_jei.data.repository

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import fr.milabex.cobblemon_jei.data.PokemonSpawnDataLoader
import fr.milabex.cobblemon_jei.domain.model.EvolutionInfo
import fr.milabex.cobblemon_jei.domain.model.PokemonFormInfo
import fr.milabex.cobblemon_jei.domain.model.PokemonSpeciesInfo
import fr.milabex.cobblemon_jei.domain.model.SpawnConditionInfo
import fr.milabex.cobblemon_jei.domain.model.SpawnDataConfidence
import fr.milabex.cobblemon_jei.domain.model.SpawnEntryInfo
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

object PokemonDataRepository {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/DataRepository")
    /**
     * Holds the published snapshot; it is replaced as a whole by reloadSnapshot and never mutated
     * in place, so readers see either the old or the new snapshot, not a mix.
     */
    private val snapshotRef = AtomicReference<PokemonDataSnapshot>(PokemonDataSnapshot.EMPTY)
    /**
     * Volatile so the unlocked first check in the snapshot getter sees a write made by another
     * thread; it only turns true after a successful build.
     */
    @Volatile
    private var isInitialized = false

    /**
     * Retourne le snapshot courant. S'il n'est pas encore initialisé, déclenche la collecte.
     */
    val snapshot: PokemonDataSnapshot
        get() {
            // Double-checked locking: the outer check keeps the common path lock-free, and the
            // inner check stops a second thread from rebuilding after the first finished. Locking
            // on this is reentrant with the @Synchronized reloadSnapshot, which uses the same
            // monitor.
            if (!isInitialized) {
                synchronized(this) {
                    if (!isInitialized) {
                        reloadSnapshot()
                    }
                }
            }
            // Read after the flag, which reloadSnapshot sets only after storing the new snapshot,
            // so a caller that sees true gets the built data.
            return snapshotRef.get()
        }

    /**
     * Recollecte toutes les sources de données (Cobblemon spawns + évolutions)
     * et construit un snapshot normalisé.
     */
    @Synchronized
    fun reloadSnapshot(): PokemonDataSnapshot {
        // Unlike the getter, this always rebuilds, even when a snapshot already exists, so calling
        // it refreshes the data.
        logger.info("Cobblemon JEI: Début de la construction du snapshot normalisé...")
        val startTime = System.currentTimeMillis()

        // 1. On s'assure que les espèces ont été chargées
        PokemonEvolutionDataLoader.ensureSpeciesLoaded()

        // 2. Récupération des données brutes (SpawnRecipe / EvolutionRecipe)
        val rawSpawns = try {
            // Loader failures are caught here and yield an empty list, so a broken spawn source
            // still lets evolutions and species be published. The species-loading step above is
            // not wrapped, so an exception there leaves the flag false and the next read retries.
            PokemonSpawnDataLoader.loadSpawnRecipes()
        } catch (t: Throwable) {
            logger.warn("Impossible de charger les apparitions pour le snapshot", t)
            emptyList()
        }

        val rawEvolutions = try {
            PokemonEvolutionDataLoader.loadEvolutionRecipes()
        } catch (t: Throwable) {
            logger.warn("Impossible de charger les évolutions pour le snapshot", t)
            emptyList()
        }

        // 3. Transformation des données brutes en modèles de domaine normalisés

        // Transformation des spawns
        val domainSpawns = rawSpawns.map { recipe ->
            val speciesResId = try {
                // When the species cannot report its identifier, an id is rebuilt in the cobblemon
                // namespace from the lowercased name; Locale.ROOT keeps lowercasing independent of
                // the JVM default locale.
                recipe.species.resourceIdentifier
            } catch (e: Throwable) {
                ResourceLocation.fromNamespaceAndPath("cobblemon", recipe.species.name.lowercase(Locale.ROOT))
            }

            // Conversion des dimensions SpawnRecipe (String) en ResourceLocation
            val parsedDimensions = recipe.dimensions.mapNotNull { dimStr ->
                try {
                    // Dimension strings that fail to parse are dropped silently rather than
                    // failing the whole entry, and toSet removes duplicates.
                    ResourceLocation.parse(dimStr)
                } catch (e: Throwable) {
                    null
                }
            }.toSet()

            // Confidence depends only on isNaturalSpawn: natural entries are marked EXACT_DATA,
            // all others FALLBACK_SCANNED.
            SpawnEntryInfo(
                speciesId = speciesResId,
                speciesName = recipe.species.name,
                formName = recipe.form.name,
                isNaturalSpawn = recipe.isNaturalSpawn,
                bucket = recipe.bucket,
                weight = recipe.weight,
                levelMin = recipe.levelMin,
                levelMax = recipe.levelMax,
                condition = SpawnConditionInfo(
                    timeRange = recipe.timeRange,
                    weather = recipe.weather,
                    dimensions = parsedDimensions,
                    biomes = recipe.biomes,
                    antiBiomes = recipe.antiBiomes,
                    canSeeSky = recipe.canSeeSky,
                    minSkyLight = recipe.minSkyLight,
                    maxSkyLight = recipe.maxSkyLight,
                    minLight = recipe.minLight,
                    maxLight = recipe.maxLight,
                    minY = recipe.minY,
                    maxY = recipe.maxY,
                    neededBaseBlocks = recipe.neededBaseBlocks,
                    neededNearbyBlocks = recipe.neededNearbyBlocks,
                    moonPhase = recipe.moonPhase,
                    isSlimeChunk = recipe.isSlimeChunk,
                    minLureLevel = recipe.minLureLevel,
                    maxLureLevel = recipe.maxLureLevel,
                    rodType = recipe.rodType,
                    bait = recipe.bait,
                    structures = recipe.structures,
                    antiStructures = recipe.antiStructures,
                    context = recipe.context
                ),
                confidence = if (recipe.isNaturalSpawn) SpawnDataConfidence.EXACT_DATA else SpawnDataConfidence.FALLBACK_SCANNED,
                notes = recipe.notes,
                isMonumentSpawn = recipe.isMonumentSpawn,
                monumentStructureId = recipe.monumentStructureId,
                monumentPedestalBlock = recipe.monumentPedestalBlock
            )
        }

        // Transformation des évolutions
        val domainEvolutions = rawEvolutions.map { evo ->
            val srcId = try {
                // Source and target ids use the same lowercase-name fallback as spawns, each
                // computed independently, so one failing lookup does not affect the other.
                evo.sourceSpecies.resourceIdentifier
            } catch (e: Throwable) {
                ResourceLocation.fromNamespaceAndPath("cobblemon", evo.sourceSpecies.name.lowercase(Locale.ROOT))
            }
            val tgtId = try {
                evo.targetSpecies.resourceIdentifier
            } catch (e: Throwable) {
                ResourceLocation.fromNamespaceAndPath("cobblemon", evo.targetSpecies.name.lowercase(Locale.ROOT))
            }

            EvolutionInfo(
                sourceSpeciesId = srcId,
                sourceSpeciesName = evo.sourceSpecies.name,
                sourceFormName = evo.sourceForm.name,
                targetSpeciesId = tgtId,
                targetSpeciesName = evo.targetSpecies.name,
                targetFormName = evo.targetForm.name,
                requiredItems = evo.requiredItems,
                evolutionVariant = evo.evolutionVariant,
                requirementsSummary = evo.requirementsSummary,
                additionalConditions = evo.additionalConditions,
                requiredGender = evo.requiredGender?.name,
                requiredMove = evo.requiredMove,
                requiredMoveType = evo.requiredMoveType,
                useMoveCount = evo.useMoveCount,
                stepsAmount = evo.stepsAmount,
                criticalHits = evo.criticalHits,
                damageTaken = evo.damageTaken,
                recoilDamage = evo.recoilDamage,
                defeatTarget = evo.defeatTarget,
                defeatAmount = evo.defeatAmount,
                partyMember = evo.partyMember,
                statCompare = evo.statCompare,
                moonPhase = evo.moonPhase,
                minLevel = evo.minLevel,
                minFriendship = evo.minFriendship
            )
        }

        // 4. Construction des index de référence
        val speciesById = mutableMapOf<ResourceLocation, PokemonSpeciesInfo>()
        // Keyed by the lowercased species name, matching the key written when species are stored
        // below.
        val speciesByName = mutableMapOf<String, PokemonSpeciesInfo>()

        // Regroupement des espèces connues (via Cobblemon API et données collectées)
        val allKnownCobblemonSpecies = mutableListOf<Species>()
        try {
            // Errors from the species API are swallowed so the fallback below can still run.
            allKnownCobblemonSpecies.addAll(PokemonSpecies.getSpecies())
        } catch (e: Throwable) {
            // Ignoré : repli sur les données collectées ci-dessous
        }

        // Si l'API ne renvoie aucune espèce, on les reconstruit à partir des noms collectés
        if (allKnownCobblemonSpecies.isEmpty()) {
            // Only names from spawn entries and from evolution sources feed this fallback; a
            // species seen only as an evolution target is not looked up here.
            val uniqueSpeciesNames =
                domainSpawns.map { it.speciesName }.toSet() + domainEvolutions.map { it.sourceSpeciesName }.toSet()
            uniqueSpeciesNames.forEach { name ->
                PokemonEvolutionDataLoader.findSpeciesByName(name)?.let {
                    allKnownCobblemonSpecies.add(it)
                }
            }
        }

        // If two species share an id or a lowercase name, the later one overwrites the earlier
        // entry in that map.
        allKnownCobblemonSpecies.forEach { sp ->
            val resId = try {
                sp.resourceIdentifier
            } catch (e: Throwable) {
                ResourceLocation.fromNamespaceAndPath("cobblemon", sp.name.lowercase(Locale.ROOT))
            }

            // Extraction des formes
            val forms = try {
                // A species whose form list is empty gets an empty forms list; only an exception
                // produces the single default form below.
                sp.forms.map { form ->
                    PokemonFormInfo(
                        formName = form.name,
                        aspects = form.aspects,
                        primaryType = form.primaryType,
                        secondaryType = form.secondaryType,
                        isStandard = form.name.equals("normal", ignoreCase = true)
                    )
                }
            } catch (e: Throwable) {
                // Fallback when reading forms throws: one form named normal, flagged as standard.
                listOf(
                    PokemonFormInfo("normal", isStandard = true)
                )
            }

            // Extraction des apparitions spécifiques à cette espèce
            val speciesSpawns = domainSpawns.filter { it.speciesName.equals(sp.name, ignoreCase = true) }

            // Extraction des évolutions où cette espèce est la source
            val speciesEvolutions = domainEvolutions.filter { it.sourceSpeciesName.equals(sp.name, ignoreCase = true) }

            // Spawns and evolutions are matched to the species by case-insensitive name across all
            // forms. Each species scans the full spawn and evolution lists, so build cost grows
            // with species count times entry count. The generation is derived from the national
            // dex number, for example 252 falls in 252..386 and gives 3. Any number outside
            // 1..1025, including 0, falls to the default of 1.
            val info = PokemonSpeciesInfo(
                id = resId,
                name = sp.name,
                displayName = sp.translatedName,
                nationalDexNumber = sp.nationalPokedexNumber,
                generation = when (sp.nationalPokedexNumber) {
                    in 1..151 -> 1
                    in 152..251 -> 2
                    in 252..386 -> 3
                    in 387..493 -> 4
                    in 494..649 -> 5
                    in 650..721 -> 6
                    in 722..809 -> 7
                    in 810..905 -> 8
                    in 906..1025 -> 9
                    else -> 1 // Valeur par défaut
                },
                forms = forms,
                evolutions = speciesEvolutions,
                spawnEntries = speciesSpawns
            )

            // Both indexes point at the same PokemonSpeciesInfo instance.
            speciesById[resId] = info
            speciesByName[sp.name.lowercase(Locale.ROOT)] = info
        }

        // 5. Construction du snapshot et publication
        val snapshot = PokemonDataSnapshot(
            speciesById = speciesById,
            speciesByName = speciesByName,
            allSpawns = domainSpawns,
            allEvolutions = domainEvolutions,
            createdAtMillis = System.currentTimeMillis()
        )

        // The new snapshot must be stored before the flag is set, so a reader seeing the flag true
        // never reads the empty initial snapshot.
        snapshotRef.set(snapshot)
        isInitialized = true

        // Wall-clock duration of the whole rebuild, including both loaders, logged for diagnostics
        // only.
        val elapsed = System.currentTimeMillis() - startTime
        logger.info(
            "Cobblemon JEI: Snapshot construit avec succès en ${elapsed}ms : " +
                    "${speciesById.size} espèces, ${domainSpawns.size} règles de spawn, " +
                    "${domainEvolutions.size} évolutions."
        )

        // Returns the instance just published, which is also what later reads of snapshot return
        // until the next reload.
        return snapshot
    }

    // Méthodes de commodité déléguant directement à l'instantané
    fun getSpecies(id: ResourceLocation): PokemonSpeciesInfo? = snapshot.getSpecies(id)
    /**
     * Each helper reads the snapshot property anew, so the first call may trigger the full build.
     * Two successive calls can answer from different snapshots if a reload runs in between.
     */
    fun getSpeciesByName(name: String): PokemonSpeciesInfo? = snapshot.getSpeciesByName(name)
    fun getSpawnsForSpecies(speciesName: String, formName: String? = null): List<SpawnEntryInfo> =
        snapshot.getSpawnsForSpecies(speciesName, formName)

    /**
     * The form filter and name matching rules are those of the snapshot's own method; this only
     * forwards the arguments.
     */
    fun getEvolutionsForSpecies(speciesName: String, formName: String? = null): List<EvolutionInfo> =
        snapshot.getEvolutionsForSpecies(speciesName, formName)
}
