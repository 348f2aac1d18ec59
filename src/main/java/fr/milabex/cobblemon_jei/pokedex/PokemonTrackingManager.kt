/*
 * Keeps the client-side choice of which Pokémon the radar and spawn overlay should follow, answers
 * whether a given entity or species is a target, and persists that choice to a JSON file. A mode
 * switch sets currentMode and the related target fields together, tells the overlay and radar
 * services about the change, saves, and then may post a message. isTarget branches on currentMode.
 * It uses one of four sources: the evolution family built from evolution recipes, the custom
 * watchlist (kept in step with capture goals in GoalService), the active goals, or caught state
 * from the tracker service and the client Pokédex. State lives in this singleton and is read from
 * disk on first access through init, with ensureConfigLoaded guarding the watchlist queries.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokedex.SpeciesDexRecord
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.config.CobblemonModConfig
import fr.milabex.cobblemon_jei.data.PokemonEvolutionDataLoader
import fr.milabex.cobblemon_jei.journeymap.PokemonRadarService
import fr.milabex.cobblemon_jei.journeymap.SpawnOverlayManager
import java.io.File
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object PokemonTrackingManager {
    private val logger = org.slf4j.LoggerFactory.getLogger("CobblemonJEI/TrackingManager")
    /**
     * Pretty printing is used only by saveConfig, so the saved file stays readable by hand.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    // Getters publics pour le suivi actif
    var currentMode: TrackingMode = TrackingMode.OFF
        private set
    /**
     * Mode switches leave this null except in SINGLE and EVOLUTION_LINE; in EVOLUTION_LINE it
     * holds the same species as evolutionBaseSpecies.
     */
    var targetSpecies: Species? = null
        private set
    /**
     * When null, SINGLE mode in isTarget accepts any form of the target species.
     */
    var targetForm: com.cobblemon.mod.common.pokemon.FormData? = null
        private set
    /**
     * Only this base is saved; on load evolutionFamily is rebuilt from it with getEvolutionFamily.
     */
    var evolutionBaseSpecies: Species? = null
        private set
    /**
     * Holds species in national Pokédex order as returned by getEvolutionFamily; EVOLUTION_LINE
     * matching tests members with isSameSpecies rather than set lookup.
     */
    var evolutionFamily: Set<Species> = emptySet()
        private set

    // Liste personnalisée persistante
    val customWatchlist: LinkedHashSet<Species> = LinkedHashSet()

    // Filtre avancé pour le radar
    val advancedFilter = RadarAdvancedFilter()

    /**
     * Set before the file is read, so a missing or unreadable file still counts as loaded and
     * ensureConfigLoaded does not retry it.
     */
    private var isConfigLoaded = false

    // Chargement de la configuration à l'initialisation de l'objet
    init {
        // Runs on the first access to the object, so every getter already sees the saved state.
        loadConfig()
    }

    val isTrackingActive: Boolean get() = currentMode != TrackingMode.OFF

    // --- Modes de suivi ---

    /**
     * Suivre tous les Pokémon non capturés.
     */
    fun trackAllUncaught(notifyPlayer: Boolean = true) {
        // The target fields are cleared because ALL_UNCAUGHT decides each species through
        // isSpeciesOrFormUncaught, not through stored targets.
        currentMode = TrackingMode.ALL_UNCAUGHT
        targetSpecies = null
        targetForm = null
        evolutionBaseSpecies = null
        evolutionFamily = emptySet()
        
        // Each external call is wrapped on its own, so a failure in the overlay or radar service
        // cannot stop the new state from being saved below.
        try { SpawnOverlayManager.clearOverlay() } catch (_: Throwable) {}
        try { PokemonRadarService.clearTrackedOnly() } catch (_: Throwable) {}
        
        // Saving after the fields are set makes the file record the new mode and targets.
        saveConfig()
        if (notifyPlayer) {
            displayMessage(Component.translatable("chat.cobblemon_jm.tracker.all_uncaught"))
        }
    }

    /**
     * Suivre un Pokémon spécifique.
     */
    fun trackSingle(species: Species, form: com.cobblemon.mod.common.pokemon.FormData? = null, notifyPlayer: Boolean = true) {
        currentMode = TrackingMode.SINGLE
        targetSpecies = species
        // With no form given, the species' standard form is stored; if reading it throws,
        // targetForm stays null and any form matches.
        targetForm = form ?: try { species.standardForm } catch (_: Throwable) { null }
        evolutionBaseSpecies = null
        evolutionFamily = emptySet()
        
        try { SpawnOverlayManager.setOverlay(species, form) } catch (_: Throwable) {}
        try { PokemonRadarService.clearTrackedOnly() } catch (_: Throwable) {}
        
        saveConfig()
        if (notifyPlayer) {
            // If the translated name cannot be built, the raw species name is shown instead.
            val speciesName = try { species.translatedName } catch (_: Throwable) { net.minecraft.network.chat.Component.literal(species.name) }
            displayMessage(Component.translatable("chat.cobblemon_jm.tracker.single", speciesName))
        }
    }

    /**
     * Suivre une ligne d'évolution.
     */
    fun trackEvolutionLine(species: Species, notifyPlayer: Boolean = true) {
        currentMode = TrackingMode.EVOLUTION_LINE
        evolutionBaseSpecies = species
        // The family is computed before the message, which reports its size; a three-stage line
        // gives 3 even when started from the middle stage.
        evolutionFamily = getEvolutionFamily(species)
        targetSpecies = species
        targetForm = try { species.standardForm } catch (_: Throwable) { null }
        
        try { SpawnOverlayManager.setOverlay(species, targetForm) } catch (_: Throwable) {}
        try { PokemonRadarService.clearTrackedOnly() } catch (_: Throwable) {}
        
        saveConfig()
        if (notifyPlayer) {
            val speciesName = try { species.translatedName } catch (_: Throwable) { net.minecraft.network.chat.Component.literal(species.name) }
            displayMessage(Component.translatable("chat.cobblemon_jm.tracker.evolution_line", speciesName, evolutionFamily.size))
        }
    }

    /**
     * Suivre la liste personnalisée.
     */
    fun trackCustomList(notifyPlayer: Boolean = true) {
        // With an empty list the mode stays as it was and nothing is saved; the message is shown
        // whatever notifyPlayer says.
        if (customWatchlist.isEmpty()) {
            displayMessage(Component.translatable("chat.cobblemon_jm.tracker.custom_list_empty"))
            return
        }
        currentMode = TrackingMode.CUSTOM_LIST
        targetSpecies = null
        targetForm = null
        evolutionBaseSpecies = null
        evolutionFamily = emptySet()
        
        try { SpawnOverlayManager.clearOverlay() } catch (_: Throwable) {}
        try { PokemonRadarService.clearTrackedOnly() } catch (_: Throwable) {}
        
        saveConfig()
        if (notifyPlayer) {
            displayMessage(Component.translatable("chat.cobblemon_jm.tracker.custom_list", customWatchlist.size))
        }
    }

    /**
     * Suivre les objectifs d'exploration.
     */
    fun trackGoals(notifyPlayer: Boolean = true) {
        // Active goals are read once; the same count is reused in the confirmation message.
        val activeGoals = fr.milabex.cobblemon_jei.application.goals.GoalService.getActiveGoals()
        // As in trackCustomList, having no goals leaves the mode untouched and always shows a
        // message.
        if (activeGoals.isEmpty()) {
            displayMessage(net.minecraft.network.chat.Component.literal("§eAucun objectif d'exploration actif. Ajoutez-en depuis JEI ou le Pokédex !"))
            return
        }
        currentMode = TrackingMode.GOALS
        targetSpecies = null
        targetForm = null
        evolutionBaseSpecies = null
        evolutionFamily = emptySet()
        
        try { SpawnOverlayManager.clearOverlay() } catch (_: Throwable) {}
        try { PokemonRadarService.clearTrackedOnly() } catch (_: Throwable) {}
        
        saveConfig()
        if (notifyPlayer) {
            displayMessage(net.minecraft.network.chat.Component.literal("§6§lRadar d'Objectifs :§r §aSuivi de ${activeGoals.size} objectif(s) actif(s)."))
        }
    }

    /**
     * Arrêter complètement le suivi et effacer les overlays.
     */
    fun stopTracking(notifyPlayer: Boolean = true) {
        currentMode = TrackingMode.OFF
        targetSpecies = null
        targetForm = null
        evolutionBaseSpecies = null
        evolutionFamily = emptySet()
        
        // Both services are told to drop their current targets even when tracking was already OFF.
        try { SpawnOverlayManager.clearOverlay() } catch (_: Throwable) {}
        try { PokemonRadarService.clearTrackedOnly() } catch (_: Throwable) {}
        
        saveConfig()
        if (notifyPlayer) {
            displayMessage(Component.translatable("chat.cobblemon_jm.tracker.stop"))
        }
    }

    // --- Gestion de la liste personnalisée ---

    /**
     * Ajoute une espèce à la liste de suivi personnalisée.
     * Retourne true si ajouté, false si déjà présent.
     */
    fun addToWatchlist(species: Species, notifyPlayer: Boolean = true): Boolean {
        ensureConfigLoaded()
        // The duplicate test uses isSameSpecies, so another Species instance with the same
        // identifier, name or showdown id is refused; false is returned without touching goals or
        // the file.
        if (customWatchlist.any { isSameSpecies(it, species) }) return false
        customWatchlist.add(species)
        // Synchronisation avec le système d'objectifs
        fr.milabex.cobblemon_jei.application.goals.GoalService.addGoal(
            fr.milabex.cobblemon_jei.domain.goals.PokemonTarget(species.resourceIdentifier),
            fr.milabex.cobblemon_jei.domain.goals.GoalType.CAPTURE
        )
        // Saved after the capture goal is added, so the watchlist file and the goal list change in
        // the same call.
        saveConfig()
        
        if (notifyPlayer) {
            displayMessage(Component.translatable("chat.cobblemon_jm.tracker.list_added", species.translatedName))
        }
        
        // Rafraîchir si nécessaire
        if (currentMode == TrackingMode.CUSTOM_LIST || currentMode == TrackingMode.GOALS) {
            // Only modes that read the watchlist or the goals depend on this change, so only they
            // clear the radar's tracked entries.
            PokemonRadarService.clearTrackedOnly()
        }
        return true
    }

    /**
     * Retire une espèce de la liste de suivi personnalisée.
     */
    fun removeFromWatchlist(species: Species, notifyPlayer: Boolean = true): Boolean {
        ensureConfigLoaded()
        // removeIf with isSameSpecies drops every matching entry, not just the first one.
        val removed = customWatchlist.removeIf { isSameSpecies(it, species) }
        if (removed) {
            // Synchronisation avec le système d'objectifs
            val activeGoal = fr.milabex.cobblemon_jei.application.goals.GoalService.findActiveGoal(species.resourceIdentifier)
            // Only an active goal for this species is removed; with none found, the goal list is
            // left as is.
            if (activeGoal != null) {
                fr.milabex.cobblemon_jei.application.goals.GoalService.removeGoal(activeGoal.id)
            }
            saveConfig()
            if (notifyPlayer) {
                displayMessage(Component.translatable("chat.cobblemon_jm.tracker.list_removed", species.translatedName))
            }
            if (currentMode == TrackingMode.CUSTOM_LIST || currentMode == TrackingMode.GOALS) {
                PokemonRadarService.clearTrackedOnly()
                // Emptying the list while in CUSTOM_LIST turns tracking OFF; the second save is
                // needed because the first one ran before the mode changed.
                if (customWatchlist.isEmpty() && currentMode == TrackingMode.CUSTOM_LIST) {
                    currentMode = TrackingMode.OFF
                    saveConfig()
                }
            }
        }
        return removed
    }

    /**
     * Bascule la présence d'une espèce dans la liste de suivi.
     */
    fun toggleWatchlist(species: Species, notifyPlayer: Boolean = true): Boolean {
        // Returns the membership after the toggle, not whether the inner call actually changed
        // anything.
        return if (isInWatchlist(species)) {
            removeFromWatchlist(species, notifyPlayer)
            false
        } else {
            addToWatchlist(species, notifyPlayer)
            true
        }
    }

    fun isInWatchlist(species: Species): Boolean {
        ensureConfigLoaded()
        return customWatchlist.any { isSameSpecies(it, species) }
    }

    fun clearWatchlist() {
        // Goals are removed before the list is cleared because each removal needs the species'
        // identifier from the list.
        for (sp in customWatchlist) {
            val activeGoal = fr.milabex.cobblemon_jei.application.goals.GoalService.findActiveGoal(sp.resourceIdentifier)
            if (activeGoal != null) {
                fr.milabex.cobblemon_jei.application.goals.GoalService.removeGoal(activeGoal.id)
            }
        }
        customWatchlist.clear()
        saveConfig()
        // stopTracking(false) resets the mode without a message and saves once more.
        if (currentMode == TrackingMode.CUSTOM_LIST) {
            stopTracking(false)
        }
    }

    // --- Algorithmes de lignée évolutive ---

    /**
     * Trouve toutes les espèces de la famille évolutive d'un Pokémon via les recettes d'évolution.
     */
    fun getEvolutionFamily(species: Species): Set<Species> {
        val allRecipes = PokemonEvolutionDataLoader.loadEvolutionRecipes()
        val family = LinkedHashSet<Species>()
        family.add(species)

        // Grows the family to a fixed point. Each pass walks a snapshot of the members and adds
        // both the targets and the sources of matching recipes. It stops when a pass adds nothing,
        // or after 15 passes. For recipes A→B and B→C started at C: pass one adds B, pass two adds
        // A, and pass three adds nothing and ends the loop.
        var iterations = 0
        var changed = true
        while (changed && iterations < 15) {
            changed = false
            val currentSize = family.size
            // The snapshot avoids changing the set while it is iterated; members added during a
            // pass are only expanded in the next pass.
            val currentFamilyList = family.toList()
            
            for (current in currentFamilyList) {
                for (recipe in allRecipes) {
                    // En descendant (source -> cible)
                    if (isSameSpecies(current, recipe.sourceSpecies) && family.none { isSameSpecies(it, recipe.targetSpecies) }) {
                        family.add(recipe.targetSpecies)
                    }
                    // En remontant (cible -> source)
                    if (isSameSpecies(current, recipe.targetSpecies) && family.none { isSameSpecies(it, recipe.sourceSpecies) }) {
                        family.add(recipe.sourceSpecies)
                    }
                }
            }
            // Change is detected by size alone, since a pass can only add members.
            if (family.size > currentSize) changed = true
            iterations++
        }
        
        // Orders members by national Pokédex number; toSet keeps that order.
        return family.sortedBy { it.nationalPokedexNumber }.toSet()
    }

    // --- Test de Cible ---

    fun isTarget(entity: PokemonEntity): Boolean {
        val pokemon = entity.pokemon
        // The species and form test runs first; advancedFilter narrows only this entity overload,
        // and the species-only overloads skip it.
        if (!isTarget(pokemon.species, pokemon.form)) return false
        return advancedFilter.matches(pokemon)
    }

    fun isTarget(species: Species): Boolean {
        // A null form makes SINGLE mode accept every form of the target.
        return isTarget(species, null)
    }

    fun isTarget(species: Species, form: com.cobblemon.mod.common.pokemon.FormData?): Boolean {
        return when (currentMode) {
            TrackingMode.OFF -> false
            TrackingMode.ALL_UNCAUGHT -> isSpeciesOrFormUncaught(species, form)
            TrackingMode.SINGLE -> {
                val target = targetSpecies ?: return false
                if (!isSameSpecies(species, target)) return false
                // A missing form on either side matches any form; otherwise names are compared
                // ignoring case, so a target form named Alola matches an entity form named alola.
                if (targetForm == null || form == null) return true
                form.name.equals(targetForm?.name, ignoreCase = true)
            }
            TrackingMode.EVOLUTION_LINE -> {
                evolutionFamily.any { isSameSpecies(species, it) }
            }
            TrackingMode.CUSTOM_LIST -> {
                customWatchlist.any { isSameSpecies(species, it) }
            }
            TrackingMode.GOALS -> {
                // If reading the identifier throws or gives null, the species cannot be looked up,
                // so it is not a target.
                val resId = try { species.resourceIdentifier } catch (_: Throwable) { return false } ?: return false
                // A blank form name becomes null; other names are lowercased and parsed as a
                // resource location, and a parse failure also gives null.
                val formResId = try { form?.name?.let { if (it.isBlank()) null else net.minecraft.resources.ResourceLocation.parse(it.lowercase()) } } catch (_: Throwable) { null }
                fr.milabex.cobblemon_jei.application.goals.GoalService.isTargetActive(resId, formResId)
            }
        }
    }

    fun isSpeciesOrFormUncaught(species: Species, form: com.cobblemon.mod.common.pokemon.FormData?): Boolean {
        // Local ownership from the tracker service is checked first; owning the species or the
        // requested form returns false before the Pokédex is consulted.
        val trackedEntry = PokemonTrackerService.getAllTracked().firstOrNull { isSameSpecies(it.species, species) }
        
        // The per-form check applies only when a form is given and the species has more than one
        // form; otherwise any owned instance counts.
        if (form != null && species.forms.size > 1) {
            // Vérifier si la forme spécifique figure parmi les Pokémon possédés
            val hasOwnedForm = trackedEntry?.ownedInstances?.any { inst ->
                PokemonTrackerService.isFormMatch(inst.pokemon, form, species)
            } ?: false
            if (hasOwnedForm) return false
        } else {
            // Alternative : vérifier la possession par l'instance standard/générique (ownedCount > 0)
            if ((trackedEntry?.ownedCount ?: 0) > 0) return false
        }

        // Vérifier le statut de capture officiel dans le Pokédex via l'API Cobblemon client
        return try {
            // If anything in this block throws, the answer falls back to the tracker entry's
            // isCaught, and a missing entry counts as uncaught.
            val speciesId = species.resourceIdentifier
            val dexRecord: SpeciesDexRecord? = com.cobblemon.mod.common.client.CobblemonClient.clientPokedexData.speciesRecords[speciesId]
            // A missing record, or any progress other than CAUGHT, counts as uncaught.
            if (dexRecord == null || dexRecord.knowledge != com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress.CAUGHT) {
                true // Non capturé selon le Pokédex
            } else if (form != null && species.forms.size > 1) {
                // Si le Pokémon est capturé, vérifier le statut de capture spécifique de cette forme dans le Pokédex
                val normalizedFormName = form.name.lowercase().ifBlank { "normal" }
                // Form records are tried under three keys in turn: the lowercased name (or normal
                // when blank), then the lowercased name as is, then a blank key.
                val formRecord = dexRecord.getFormRecord(normalizedFormName)
                    ?: dexRecord.getFormRecord(form.name.lowercase())
                    ?: dexRecord.getFormRecord("")
                
                // If no form record is found, a caught species still counts as uncaught for that
                // form.
                formRecord == null || formRecord.knowledge != com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress.CAUGHT
            } else {
                false // L'espèce est capturée et pas de forme spécifique requise -> pas non capturé
            }
        } catch (_: Throwable) {
            // Repli de secours
            trackedEntry?.isCaught != true
        }
    }

    // --- Affichage de l'État ---

    /**
     * Obtient une étiquette standardisée indiquant la cible.
     */
    fun getTargetTag(species: Species, form: com.cobblemon.mod.common.pokemon.FormData?): String {
        // Returns a colour-coded label for the current mode with a leading space, so it can be
        // appended to a name; OFF gives an empty string.
        return when (currentMode) {
            TrackingMode.OFF -> ""
            TrackingMode.ALL_UNCAUGHT -> " §c[Non capturé]"
            TrackingMode.SINGLE -> " §3[Cible]"
            TrackingMode.EVOLUTION_LINE -> " §b[Lignée]"
            TrackingMode.CUSTOM_LIST -> " §a[Liste]"
            TrackingMode.GOALS -> " §6[Objectif]"
        }
    }

    fun getModeSummary(): String = when (currentMode) {
        TrackingMode.OFF -> "Inactif"
        TrackingMode.ALL_UNCAUGHT -> "Non capturés"
        // Falls back to a fixed label when there is no target or no translated name.
        TrackingMode.SINGLE -> targetSpecies?.translatedName?.string ?: "Cible unique"
        TrackingMode.EVOLUTION_LINE -> "Lignée de ${evolutionBaseSpecies?.translatedName?.string ?: "Inconnu"}"
        TrackingMode.CUSTOM_LIST -> "Liste (${customWatchlist.size})"
        TrackingMode.GOALS -> "Objectifs (${fr.milabex.cobblemon_jei.application.goals.GoalService.getActiveGoals().size})"
    }

    // --- Persistance ---

    private fun getConfigFile(): File? {
        return try {
            // Returns null when the game directory is unavailable or anything throws; saveConfig
            // and loadConfig then do nothing.
            val gameDir = Minecraft.getInstance().gameDirectory ?: return null
            val configDir = File(gameDir, "config")
            // Creates the config folder on demand so the first save can write the file.
            if (!configDir.exists()) configDir.mkdirs()
            File(configDir, "cobblemon_tracker.json")
        } catch (_: Throwable) {
            null
        }
    }

    private fun ensureConfigLoaded() {
        if (!isConfigLoaded) {
            loadConfig()
        }
    }

    fun saveConfig() {
        try {
            // Every error, a missing file location included, is caught and only logged at debug
            // level; the in-memory state is kept either way.
            val file = getConfigFile() ?: return
            val root = JsonObject()
            // The mode is stored by enum name, which loadConfig reads back with valueOf.
            root.addProperty("mode", currentMode.name)
            
            // Optional keys are written only when set, so a null field is simply absent from the
            // file.
            if (targetSpecies != null) {
                root.addProperty("targetSpecies", targetSpecies!!.resourceIdentifier.toString())
            }
            if (targetForm != null) {
                root.addProperty("targetForm", targetForm!!.name)
            }
            if (evolutionBaseSpecies != null) {
                root.addProperty("evolutionBaseSpecies", evolutionBaseSpecies!!.resourceIdentifier.toString())
            }
            
            val listArr = com.google.gson.JsonArray()
            for (sp in customWatchlist) {
                // Each entry falls back to the plain species name if the identifier throws;
                // loadConfig passes whatever string was stored to findSpeciesByName.
                try {
                    listArr.add(sp.resourceIdentifier.toString())
                } catch (_: Throwable) { listArr.add(sp.name) }
            }
            root.add("customWatchlist", listArr)
            root.add("advancedFilter", advancedFilter.toJson())
            
            // HUD settings from CobblemonModConfig are stored in the same file and copied back
            // into that config on load.
            root.addProperty("hudNotificationsEnabled", CobblemonModConfig.hudNotificationsEnabled)
            root.addProperty("hudSoundEnabled", CobblemonModConfig.hudSoundEnabled)
            root.addProperty("autoWaypointOnTracking", CobblemonModConfig.autoWaypointOnTracking)
            
            file.writeText(gson.toJson(root), Charsets.UTF_8)
        } catch (e: Throwable) {
            logger.debug("Erreur sauvegarde config tracker: {}", e.message)
        }
    }

    fun loadConfig() {
        // Can also be called directly to reload; keys absent from the file leave the matching
        // fields with their current values.
        isConfigLoaded = true
        try {
            val file = getConfigFile() ?: return
            if (!file.exists()) return
            
            val json = file.readText(Charsets.UTF_8)
            val root = JsonParser.parseString(json).asJsonObject
            
            if (root.has("mode")) {
                val modeStr = root.get("mode").asString
                // An unknown mode name falls back to OFF instead of aborting the load.
                currentMode = try { TrackingMode.valueOf(modeStr) } catch (_: Throwable) { TrackingMode.OFF }
            }
            
            // Assurer que la base Cobblemon est réveillée avant de rechercher les espèces
            PokemonEvolutionDataLoader.ensureSpeciesLoaded()
            
            if (root.has("targetSpecies")) {
                val idStr = root.get("targetSpecies").asString
                targetSpecies = PokemonEvolutionDataLoader.findSpeciesByName(idStr)
                // The saved form is found again among the target's forms by name.
                val formName = root.get("targetForm")?.asString
                // If the stored form name is missing or matches none of the species' forms, the
                // standard form is used; a species that does not resolve leaves both fields null.
                targetForm = targetSpecies?.forms?.find { it.name.equals(formName, ignoreCase = true) } ?: targetSpecies?.standardForm
            }
            
            if (root.has("evolutionBaseSpecies")) {
                val idStr = root.get("evolutionBaseSpecies").asString
                evolutionBaseSpecies = PokemonEvolutionDataLoader.findSpeciesByName(idStr)
                evolutionBaseSpecies?.let {
                    // The family is recomputed from the recipes rather than stored, so it follows
                    // the evolution data loaded now.
                    evolutionFamily = getEvolutionFamily(it)
                }
            }
            
            if (root.has("customWatchlist") && root.get("customWatchlist").isJsonArray) {
                // The in-memory list is replaced; stored entries that no longer resolve to a
                // species are dropped without notice.
                customWatchlist.clear()
                val arr = root.getAsJsonArray("customWatchlist")
                for (elem in arr) {
                    val spName = elem.asString
                    val sp = PokemonEvolutionDataLoader.findSpeciesByName(spName)
                    if (sp != null) {
                        customWatchlist.add(sp)
                    }
                }
            }
            
            if (root.has("advancedFilter") && root.get("advancedFilter").isJsonObject) {
                advancedFilter.fromJson(root.getAsJsonObject("advancedFilter"))
            }
            
            if (root.has("hudNotificationsEnabled")) {
                CobblemonModConfig.hudNotificationsEnabled = root.get("hudNotificationsEnabled").asBoolean
            }
            if (root.has("hudSoundEnabled")) {
                CobblemonModConfig.hudSoundEnabled = root.get("hudSoundEnabled").asBoolean
            }
            if (root.has("autoWaypointOnTracking")) {
                CobblemonModConfig.autoWaypointOnTracking = root.get("autoWaypointOnTracking").asBoolean
            }
        } catch (e: Throwable) {
            logger.debug("Erreur chargement config tracker: {}", e.message)
        }
    }

    /**
     * Vérifie si deux espèces sont identiques de manière robuste.
     */
    fun isSameSpecies(sp1: Species, sp2: Species): Boolean {
        // Tries looser and looser matches in order: same instance, equal identifier, identifier
        // path ignoring case (which ignores the namespace), species name, then showdown id. Two
        // species whose ids differ only in namespace count as the same.
        if (sp1 === sp2) return true
        val id1 = try { sp1.resourceIdentifier } catch (_: Throwable) { null }
        val id2 = try { sp2.resourceIdentifier } catch (_: Throwable) { null }
        if (id1 != null && id2 != null) {
            if (id1 == id2) return true
            if (id1.path.equals(id2.path, ignoreCase = true)) return true
        }
        val name1 = try { sp1.name } catch (_: Throwable) { "" }
        val name2 = try { sp2.name } catch (_: Throwable) { "" }
        // Blank names never match, so two species whose names both fail to load are not treated as
        // equal by name.
        if (name1.isNotBlank() && name1.equals(name2, ignoreCase = true)) return true
        val showdown1 = try { sp1.showdownId() } catch (_: Throwable) { "" }
        val showdown2 = try { sp2.showdownId() } catch (_: Throwable) { "" }
        if (showdown1.isNotBlank() && showdown1.equals(showdown2, ignoreCase = true)) return true
        return false
    }

    private fun displayMessage(component: Component) {
        try {
            // The message is posted to the client thread with execute, and the true flag shows it
            // above the hotbar rather than in the chat log.
            val mc = Minecraft.getInstance() ?: return
            mc.execute {
                mc.player?.displayClientMessage(component, true)
            }
        } catch (_: Throwable) {}
    }
}
