package fr.milabex.cobblemon_jei.compat.rct

import kotlin.math.max
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.player.Player
import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.LoggerFactory

/**
 * Service de détection de progression des trainers RCT par le joueur.
 * Interroge par réflexion PlayerState et TrainerPlayerData du mod RCT,
 * ainsi que les advancements réalisés par le joueur.
 */
object RctProgressionService {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/RctProgression")

    /** Ensemble de IDs de trainers vaincus */
    private val defeatedTrainers = mutableSetOf<String>()

    /** Série actuellement sélectionnée par le joueur */
    var selectedSeriesId: String = "radicalred"

    /** Option pour filtrer les trainers principaux (Leaders, Élites) et réduire le nombre de nœuds de l'arbre */
    @get:JvmName("isOnlyKeyTrainers")
    var onlyKeyTrainers: Boolean = true

    /**
     * This runs on first access of the object. If no client player exists yet, both detectors
     * return early and only the series fallback applies.
     */
    init {
        refresh()
    }

    /**
     * Rafraîchit la liste des trainers vaincus en interrogeant le mod RCT
     * par réflexion et en lisant les advancements du joueur.
     */
    fun refresh() {
        // Trainer data must be loaded before both detectors, because they check ids and series
        // against it.
        RctDataLoader.ensureLoaded()
        // The set is rebuilt from the sources of the world now joined.
        defeatedTrainers.clear()

        // 1. Détecter les trainers vaincus en interrogeant directement le mod RCT
        detectDefeatedFromRctMod()
        
        // 2. Détecter les trainers vaincus via les Advancements
        detectDefeatedFromAdvancements()

        // Sélectionner une série par défaut si elle n'existe pas
        val all = RctDataLoader.getAllSeries()
        // If the selected series is unknown, the first loaded series is used. With no series
        // loaded, the selection is left as is.
        if (all.isNotEmpty() && all.none { it.id == selectedSeriesId }) {
            selectedSeriesId = all.first().id
        }
    }

    /**
     * Détecte si un trainer est vaincu.
     */
    fun isTrainerDefeated(trainerId: String): Boolean {
        return defeatedTrainers.contains(trainerId)
    }

    /** Pour les tests unitaires uniquement : permet d'injecter l'état de défaite d'un trainer */
    @VisibleForTesting
    fun setTrainerDefeatedForTesting(trainerId: String, defeated: Boolean) {
        if (defeated) defeatedTrainers.add(trainerId) else defeatedTrainers.remove(trainerId)
    }

    /**
     * Réinitialise tout le suivi de progression (tous les trainers vaincus) pour une série donnée.
     */
    fun resetProgress(seriesId: String) {
        val listForSeries = RctDataLoader.getTrainersForSeries(seriesId)
        for (t in listForSeries) {
            defeatedTrainers.remove(t.id)
        }
    }

    /**
     * Interroge dynamiquement le mod RCT (API classes, PlayerState, TrainerPlayerData).
     */
    private fun detectDefeatedFromRctMod() {
        try {
            val mc = Minecraft.getInstance()
            val player = mc.player ?: return

            // 1. Récupérer via PlayerState côté client
            try {
                val playerStateClass = Class.forName("com.gitlab.srcmc.rctmod.api.data.sync.PlayerState")
                val getMethod = playerStateClass.getMethod("get", Player::class.java)
                val playerState = getMethod.invoke(null, player)
                // "get" is invoked with a null receiver, so it is called as a static method.
                if (playerState != null) {
                    val defeatedMethod = playerState.javaClass.getMethod("getDefeatedTrainerIds")
                    val ids = defeatedMethod.invoke(playerState) as? Set<*>
                    if (ids != null) {
                        // Ids are added here and in the other detectors. Each refresh starts from
                        // an empty set, so resetProgress lasts only until the next refresh.
                        for (id in ids) {
                            if (id is String) {
                                defeatedTrainers.add(id)
                            }
                        }
                    }

                    // Récupérer la série actuelle
                    try {
                        val currentSeriesMethod = playerState.javaClass.getMethod("getCurrentSeries")
                        val series = currentSeriesMethod.invoke(playerState) as? String
                        // A current series reported by the mod is adopted only if the loader knows
                        // it. The server-side value read below overrides the client one.
                        if (!series.isNullOrBlank() && RctDataLoader.getSeries(series) != null) {
                            selectedSeriesId = series
                        }
                    } catch (ignored: Throwable) {}
                }
            } catch (ignored: Throwable) {}

            // 2. Récupérer via le serveur si on est en solo local (Singleplayer)
            try {
                // The server-side player state is only reachable in singleplayer. On a remote
                // server, only the client PlayerState and the advancements are read.
                val singleplayer = mc.singleplayerServer
                if (singleplayer != null) {
                    val serverPlayer = singleplayer.playerList.getPlayer(player.uuid)
                    if (serverPlayer != null) {
                        // Essai PlayerState côté serveur
                        try {
                            val playerStateClass = Class.forName("com.gitlab.srcmc.rctmod.api.data.sync.PlayerState")
                            val getMethod = playerStateClass.getMethod("get", Player::class.java)
                            val serverState = getMethod.invoke(null, serverPlayer)
                            if (serverState != null) {
                                val defeatedMethod = serverState.javaClass.getMethod("getDefeatedTrainerIds")
                                val ids = defeatedMethod.invoke(serverState) as? Set<*>
                                if (ids != null) {
                                    for (id in ids) {
                                        if (id is String) {
                                            defeatedTrainers.add(id)
                                        }
                                    }
                                }
                            }
                        } catch (ignored: Throwable) {}

                        // Essai TrainerPlayerData côté serveur
                        try {
                            val dataClass = Class.forName("com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData")
                            val forPlayerMethod = dataClass.getMethod("forPlayer", Player::class.java)
                            val playerData = forPlayerMethod.invoke(null, serverPlayer)
                            if (playerData != null) {
                                val dataDefeatedMethod = playerData.javaClass.getMethod("getDefeatedTrainerIds")
                                val ids = dataDefeatedMethod.invoke(playerData) as? Set<*>
                                if (ids != null) {
                                    for (id in ids) {
                                        if (id is String) {
                                            defeatedTrainers.add(id)
                                        }
                                    }
                                }
                                // Série actuelle serveur
                                val seriesMethod = playerData.javaClass.getMethod("getCurrentSeries")
                                val s = seriesMethod.invoke(playerData) as? String
                                if (!s.isNullOrBlank() && RctDataLoader.getSeries(s) != null) {
                                    selectedSeriesId = s
                                }
                            }
                        } catch (ignored: Throwable) {}
                    }
                }
            } catch (ignored: Throwable) {}

        } catch (e: Throwable) {
            // Only a failure outside the inner try blocks reaches this log. Inner failures are
            // swallowed with no trace.
            logger.debug("Erreur interrogation directe mod RCT: {}", e.message)
        }
    }

    /**
     * Détecte les quêtes/trainers vaincus via les Advancements Minecraft réalisés.
     * Parcourt les progrès d'advancements du joueur (ClientAdvancements).
     */
    private fun detectDefeatedFromAdvancements() {
        try {
            val mc = Minecraft.getInstance()
            val player = mc.player ?: return
            val advManager = player.connection.advancements

            val allTrainers = RctDataLoader.getAllTrainers()
            if (allTrainers.isEmpty()) return
            
            val trainerIdSet = allTrainers.map { it.id }.toHashSet()
            val trainerIdentityMap = allTrainers
                .filter { it.identity.isNotBlank() }
                .associate { it.identity.lowercase() to it.id }

            // Accès réflexif au premier champ de type Map (les progrès d'avancements) dans ClientAdvancements
            val progressField = advManager.javaClass.declaredFields.firstOrNull {
                Map::class.java.isAssignableFrom(it.type)
            }
            progressField?.isAccessible = true
            val progressMap = progressField?.get(advManager) as? Map<*, *> ?: return

            for ((holder, advProgress) in progressMap) {
                if (holder == null || advProgress == null) continue
                // A failure on one entry skips only that entry.
                try {
                    val isDoneMethod = advProgress.javaClass.getMethod("isDone")
                    // A result that is not a Boolean counts as not done.
                    val isDone = isDoneMethod.invoke(advProgress) as? Boolean ?: false
                    if (isDone) {
                        val idMethod = holder.javaClass.getMethod("id")
                        val resourceLocation = idMethod.invoke(holder)
                        // A null id becomes "", which never contains "rctmod", so the entry is
                        // skipped.
                        val advId = resourceLocation?.toString() ?: ""
                        
                        // On vérifie si cet avancement provient de RCT (identifiant contenant 'rctmod')
                        if (advId.contains("rctmod", ignoreCase = true)) {
                            // For example, "rctmod:trainers/defeat_brock" gives advName
                            // "defeat_brock" and extractedName "brock". The exact id is tried
                            // first, then the identity, case-insensitively.
                            val advName = advId.substringAfterLast('/')
                            val extractedName = advName.removePrefix("defeat_")
                            
                            // Tenter de mapper l'avancement à un ID de trainer connu (ID ou Identity)
                            if (trainerIdSet.contains(extractedName)) {
                                defeatedTrainers.add(extractedName)
                            } else if (trainerIdentityMap.containsKey(extractedName.lowercase())) {
                                defeatedTrainers.add(trainerIdentityMap[extractedName.lowercase()]!!)
                            } else {
                                // Chercher si le nom de fichier de l'avancement correspond à un trainer connu
                                for (trainer in allTrainers) {
                                    // Vérifier si l'avancement mentionne l'ID du trainer
                                    if (advName.contains(trainer.id, ignoreCase = true)) {
                                        defeatedTrainers.add(trainer.id)
                                        break
                                    }
                                }
                            }
                        }
                    }
                } catch (ignored: Throwable) {}
            }
        } catch (e: Throwable) {
            logger.debug("Erreur lecture advancements RCT: {}", e.message)
        }
    }

    /**
     * Construit le graphe arborescent pour une série.
     * Calcule dynamiquement les niveaux (colonnes) et rangs (lignes) pour une disposition optimale.
     * @param seriesId L'identifiant de la série
     * @param keyTrainersOnly Si vrai et que la série compte plus de 50 trainers, ne garde que les trainers clés et leurs prérequis
     */
    fun buildTreeGraph(seriesId: String, keyTrainersOnly: Boolean = onlyKeyTrainers): RctTreeGraph {
        // Rafraîchir juste avant la construction pour attraper les nouvelles défaites (temps réel)
        refresh()

        // An unknown series gets a placeholder whose name is the capitalized id, for example
        // "radicalred" to "Radicalred".
        val series = RctDataLoader.getSeries(seriesId) ?: RctSeries(seriesId, seriesId.replaceFirstChar { it.uppercase() })
        
        // Charger uniquement les trainers rattachés directement à cette série
        val rawTrainers = RctDataLoader.getTrainersForSeries(seriesId)
        val allTrainersMap = rawTrainers.associateBy { it.id }

        // Filtering only applies above 50 trainers, so smaller series are always shown whole.
        val trainers = if (keyTrainersOnly && rawTrainers.size > 50) {
            val keyIds = mutableSetOf<String>()
            for (t in rawTrainers) {
                // Keep trainers that are not optional or have requirements, OR boss/leader-type trainers
                val isKey = (!t.optional || t.requiredDefeats.isNotEmpty()) ||
                            t.type in listOf("leader", "boss", "rival", "elite_four", "champion", "gym_leader")
                if (isKey) {
                    keyIds.add(t.id)
                }
            }
            // Inclure tous les prédécesseurs de ces trainers-clés
            for (t in rawTrainers) {
                if (t.id in keyIds) {
                    for (reqList in t.requiredDefeats) {
                        keyIds.addAll(reqList)
                    }
                }
            }
            rawTrainers.filter { it.id in keyIds }
        } else {
            rawTrainers
        }
        
        // 1. Initialiser les nœuds et vérifier leur statut
        val nodesMap = mutableMapOf<String, RctTreeNode>()
        for (t in trainers) {
            val isDefeated = isTrainerDefeated(t.id)
            val isAvailable = isTrainerAvailable(t, allTrainersMap)
            val status = when {
                isDefeated -> RctProgressionStatus.DEFEATED
                isAvailable -> RctProgressionStatus.AVAILABLE
                else -> RctProgressionStatus.LOCKED
            }
            nodesMap[t.id] = RctTreeNode(t, status = status)
        }

        // 2. Connecter les prédécesseurs et successeurs (dépendances de défaites)
        for (t in trainers) {
            val node = nodesMap[t.id] ?: continue
            for (reqGroup in t.requiredDefeats) {
                for (reqId in reqGroup) {
                    // Prerequisites removed by the key-trainer filter get no edge and do not raise
                    // the rank. Their defeat state still affects the status through
                    // isTrainerAvailable, which uses allTrainersMap.
                    if (reqId in nodesMap) {
                        node.predecessorIds.add(reqId)
                        nodesMap[reqId]?.successorIds?.add(t.id)
                    }
                }
            }
        }

        // 3. Calculer les colonnes (rank) via Longest Path et éviter les cycles
        computeRanks(nodesMap)

        // 4. Grouper par rank pour l'affichage
        val nodesByRank = nodesMap.values.groupBy { it.rank }.toSortedMap()
        
        // Constantes de rendu
        val cardWidth = 145.0
        val cardHeight = 56.0
        val colSpacing = 85.0
        val rowSpacing = 35.0
        val startX = 60.0
        val startY = 80.0

        // Calculer la hauteur maximale que prendra un rank pour centrer les colonnes
        val rankHeights = nodesByRank.mapValues { (_, nodes) ->
            nodes.size * cardHeight + (nodes.size - 1).coerceAtLeast(0) * rowSpacing
        }
        // 200.0 applies only when the tree has no nodes.
        val globalMaxHeight = rankHeights.values.maxOrNull() ?: 200.0

        // 5. Attribuer les coordonnées x, y à chaque nœud
        var maxTotalHeight = 0.0
        for ((rank, nodesInRank) in nodesByRank) {
            // Each column is 145+85 = 230 wide, so rank 2 starts at x = 60 + 2*230 = 520.
            val x = startX + rank * (cardWidth + colSpacing)
            
            // Trier les nœuds de la colonne : non optionnels d'abord, puis par niveau croissant, puis par nom
            val sortedNodes = nodesInRank.sortedWith(compareBy({ it.trainer.optional }, { it.trainer.computedLevelCap }, { it.trainer.name }))
            
            // Centrer verticalement la colonne
            val currentColHeight = sortedNodes.size * cardHeight + (sortedNodes.size - 1).coerceAtLeast(0) * rowSpacing
            // For example, a tallest column of 3 cards is 3*56 + 2*35 = 238. A single card (56) is
            // then offset by (238-56)/2 = 91.
            val verticalOffset = (globalMaxHeight - currentColHeight) / 2.0
            val colStartY = startY + verticalOffset

            for ((index, node) in sortedNodes.withIndex()) {
                node.row = index
                node.x = x
                node.y = colStartY + index * (cardHeight + rowSpacing)
            }
            // startY is added again as a bottom margin.
            maxTotalHeight = max(maxTotalHeight, colStartY + currentColHeight + startY)
        }

        val maxRank = nodesByRank.keys.maxOrNull() ?: 0
        // For example, maxRank 2 gives 60 + 3*230 + 120 = 870.
        val graphWidth = startX + (maxRank + 1) * (cardWidth + colSpacing) + startX * 2
        val graphHeight = max(maxTotalHeight, 500.0) // minimum de hauteur

        // 6. Générer les connexions (edges)
        val edges = mutableListOf<RctTreeEdge>()
        for (node in nodesMap.values) {
            for (predId in node.predecessorIds) {
                val predNode = nodesMap[predId] ?: continue
                // Done means both ends are defeated. Ready means the predecessor is defeated and
                // the target is still available.
                val isDone = predNode.status == RctProgressionStatus.DEFEATED && node.status == RctProgressionStatus.DEFEATED
                val isReady = predNode.status == RctProgressionStatus.DEFEATED && node.status == RctProgressionStatus.AVAILABLE
                edges.add(RctTreeEdge(predNode, node, isDone, isReady))
            }
        }

        // 7. Calculer les stats et niveau du joueur actuel
        val defeatedInSeries = rawTrainers.filter { isTrainerDefeated(it.id) }
        // The level cap uses every defeated trainer of the series, including filtered ones, and
        // never drops below initialLevelCap.
        val playerLevelCap = max(series.initialLevelCap, defeatedInSeries.map { it.computedLevelCap }.maxOrNull() ?: series.initialLevelCap)

        return RctTreeGraph(
            series = series,
            nodes = nodesMap.values.toList(),
            edges = edges,
            totalWidth = graphWidth,
            totalHeight = graphHeight,
            defeatedCount = defeatedInSeries.size,
            totalCount = rawTrainers.size,
            playerLevelCap = playerLevelCap
        )
    }

    /**
     * Vérifie si un trainer est disponible selon ses dépendances.
     */
    private fun isTrainerAvailable(trainer: RctTrainer, trainerMap: Map<String, RctTrainer>): Boolean {
        if (trainer.requiredDefeats.isEmpty()) return true
        
        // Each inner list is an "OR" group and every group must be met. For example, [[a, b], [c]]
        // needs (a or b) and c.
        for (orGroup in trainer.requiredDefeats) {
            var anyDefeated = false
            for (reqId in orGroup) {
                // Un prérequis absent de la série est considéré comme satisfait
                if (reqId !in trainerMap || isTrainerDefeated(reqId)) {
                    anyDefeated = true
                    break
                }
            }
            // Si un groupe "OU" n'est pas satisfait du tout, le trainer est verrouillé
            if (!anyDefeated) return false
        }
        return true
    }

    /**
     * Algorithme de calcul du rang (colonne) basé sur la méthode du chemin le plus long (longest path).
     * Gère les groupes "OU" en fixant le rang basé sur le prédécesseur le plus avancé (maximal rank).
     */
    private fun computeRanks(nodesMap: Map<String, RctTreeNode>) {
        val memo = mutableMapOf<String, Int>()
        
        fun getRank(id: String, visiting: MutableSet<String>): Int {
            if (id in memo) return memo[id]!!
            // A node already on the current path returns 0 instead of recursing, so a cycle ends
            // the walk. The rank that cycle members then get, and memoize, depends on which node
            // the loop below reaches first.
            if (id in visiting) return 0 // garde-fou cyclique
            visiting.add(id)
            
            val node = nodesMap[id]
            val rank = if (node == null || node.predecessorIds.isEmpty()) {
                0
            } else {
                // The rank is one more than the highest predecessor rank. If A is 0 and B (needing
                // A) is 1, a trainer needing A or B gets rank 2.
                1 + (node.predecessorIds.maxOfOrNull { pid ->
                    getRank(pid, visiting)
                } ?: 0)
            }
            visiting.remove(id)
            memo[id] = rank
            return rank
        }

        for (node in nodesMap.values) {
            // Each root starts with a fresh visiting set, while memo is shared, so each id's rank
            // is computed once.
            node.rank = getRank(node.trainer.id, mutableSetOf())
        }
    }
}
