/*
 * Keeps the exploration goals of the current world session in memory, stores them through
 * JsonGoalStorage under the session's world id, and reports changes on ExplorationEventBus.
 * Session callbacks drive the lifecycle: a session start reloads the list, and a session end saves
 * it and empties it. Each mutating method runs under the object's lock. It replaces goals with
 * modified copies, posts a goal event, saves, and then broadcasts the current set of distinct
 * active targets.
 */
package fr.milabex.cobblemon_jei.application.goals

import fr.milabex.cobblemon_jei.domain.events.ExplorationEventBus
import fr.milabex.cobblemon_jei.domain.events.ExplorationGoalAdded
import fr.milabex.cobblemon_jei.domain.events.ExplorationGoalCompleted
import fr.milabex.cobblemon_jei.domain.events.ExplorationGoalRemoved
import fr.milabex.cobblemon_jei.domain.events.ExplorationGoalUpdated
import fr.milabex.cobblemon_jei.domain.events.TargetSelectionChanged
import fr.milabex.cobblemon_jei.domain.goals.ExplorationGoal
import fr.milabex.cobblemon_jei.domain.goals.GoalStatus
import fr.milabex.cobblemon_jei.domain.goals.GoalType
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.domain.session.SessionLifecycleListener
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.infrastructure.persistence.JsonGoalStorage

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level

import org.slf4j.LoggerFactory

object GoalService : SessionLifecycleListener {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/GoalService")
    /**
     * Readers such as getActiveGoals iterate this copy-on-write list without taking the lock,
     * while writers hold the lock and swap whole entries by index.
     */
    private val goals = CopyOnWriteArrayList<ExplorationGoal>()
    /**
     * Fallback id used before any session is known and restored when a session ends.
     */
    private var currentWorldId: String = "default"
    var storage: JsonGoalStorage = JsonGoalStorage()

    private var isInitialized = false

    /**
     * Runs on first access to the object; registering before loading means that a later session
     * start triggers another reload.
     */
    init {
        WorldSessionManager.addListener(this)
        initForCurrentSession()
    }

    private fun initForCurrentSession() {
        // With no active session the goals load under the current world's id, as the session
        // would name it.
        currentWorldId = WorldSessionManager.activeSessionId ?: WorldSessionManager.resolveCurrentWorldId()
        loadFromStorage()
        isInitialized = true
    }

    /**
     * Replaces the whole list, then broadcasts the targets so listeners drop those of the previous
     * world.
     */
    @Synchronized
    fun loadFromStorage() {
        goals.clear()
        val loaded = storage.loadGoals(currentWorldId)
        goals.addAll(loaded)
        logger.info("Cobblemon JEI: ${goals.size} objectifs chargés pour le monde '$currentWorldId'.")
        notifyTargetsChanged()
    }

    /**
     * Any Throwable from storage is only logged, so callers carry on with unsaved in-memory goals.
     */
    @Synchronized
    fun saveToStorage() {
        try {
            storage.saveGoals(currentWorldId, goals.toList())
        } catch (e: Throwable) {
            logger.error("Impossible de sauvegarder les objectifs: {}", e.message)
        }
    }

    override fun onSessionStarted(sessionId: String, initialDimension: ResourceKey<Level>?) {
        currentWorldId = sessionId
        loadFromStorage()
    }

    /**
     * Saves before the id is reset, so the goals are written under the ending session's id;
     * currentWorldId is used rather than the sessionId parameter.
     */
    override fun onSessionEnded(sessionId: String) {
        saveToStorage()
        goals.clear()
        currentWorldId = "default"
        notifyTargetsChanged()
    }

    fun getAllGoals(): List<ExplorationGoal> = goals.toList()

    fun getActiveGoals(): List<ExplorationGoal> = goals.filter { it.isActive }

    /**
     * Two goals with equal targets but different types, such as CAPTURE and FIND_SHINY, yield a
     * single target here.
     */
    fun getActiveTargets(): List<PokemonTarget> = getActiveGoals().map { it.target }.distinct()

    fun isTargetActive(speciesId: ResourceLocation, formId: ResourceLocation? = null, shiny: Boolean = false): Boolean {
        return getActiveGoals().any { it.target.matches(speciesId, formId, shiny) }
    }

    fun findActiveGoal(speciesId: ResourceLocation, formId: ResourceLocation? = null, shiny: Boolean = false): ExplorationGoal? {
        return getActiveGoals().find { it.target.matches(speciesId, formId, shiny) }
    }

    @Synchronized
    fun addGoal(target: PokemonTarget, type: GoalType = GoalType.CAPTURE, priority: Int = 0): ExplorationGoal {
        // The dedupe key is species, form, shiny and type; priority is not part of it.
        val existingIndex = goals.indexOfFirst { 
            it.target.speciesId == target.speciesId && 
            it.target.formId == target.formId && 
            it.target.shiny == target.shiny && 
            it.goalType == type 
        }

        val goalToReturn: ExplorationGoal
        if (existingIndex >= 0) {
            val existing = goals[existingIndex]
            // A non-active match is reactivated with the same id and the new priority; an already
            // active match is returned as is, and the passed priority is ignored.
            if (existing.status != GoalStatus.ACTIVE) {
                val updated = existing.copy(status = GoalStatus.ACTIVE, priority = priority)
                goals[existingIndex] = updated
                ExplorationEventBus.post(ExplorationGoalUpdated(updated))
                goalToReturn = updated
            } else {
                goalToReturn = existing
            }
        } else {
            val newGoal = ExplorationGoal(
                target = target,
                goalType = type,
                status = GoalStatus.ACTIVE,
                priority = priority
            )
            goals.add(newGoal)
            ExplorationEventBus.post(ExplorationGoalAdded(newGoal))
            goalToReturn = newGoal
        }

        // Saves and notifies even when an active goal was returned unchanged.
        saveToStorage()
        notifyTargetsChanged()
        return goalToReturn
    }

    /**
     * The lookup ignores type, so any active goal whose target matches is removed; type is used
     * only when adding. The nested calls re-enter the same monitor.
     */
    @Synchronized
    fun toggleGoal(target: PokemonTarget, type: GoalType = GoalType.CAPTURE): Boolean {
        val existing = findActiveGoal(target.speciesId, target.formId, target.shiny)
        return if (existing != null) {
            // Si elle est déjà active, on la supprime
            removeGoal(existing.id)
            false
        } else {
            // Sinon elle s'ajoute
            addGoal(target, type)
            true
        }
    }

    @Synchronized
    fun removeGoal(id: UUID): Boolean {
        val removed = goals.removeIf { it.id == id }
        if (removed) {
            ExplorationEventBus.post(ExplorationGoalRemoved(id))
            saveToStorage()
            notifyTargetsChanged()
        }
        return removed
    }

    @Synchronized
    fun updateStatus(id: UUID, newStatus: GoalStatus): Boolean {
        val index = goals.indexOfFirst { it.id == id }
        if (index >= 0) {
            val old = goals[index]
            // completedAt is kept only for COMPLETED. For example, setting a completed goal back
            // to ACTIVE clears its timestamp.
            val updated = old.copy(
                status = newStatus,
                completedAt = if (newStatus == GoalStatus.COMPLETED) System.currentTimeMillis() else null
            )
            goals[index] = updated
            
            if (newStatus == GoalStatus.COMPLETED) {
                ExplorationEventBus.post(ExplorationGoalCompleted(updated))
            } else {
                ExplorationEventBus.post(ExplorationGoalUpdated(updated))
            }
            
            saveToStorage()
            notifyTargetsChanged()
            return true
        }
        return false
    }

    @Synchronized
    fun completeMatchingGoals(speciesId: ResourceLocation, formId: ResourceLocation? = null, shiny: Boolean = false, type: GoalType): List<ExplorationGoal> {
        val completed = mutableListOf<ExplorationGoal>()
        // One timestamp is shared by every goal completed in this call.
        val now = System.currentTimeMillis()

        for (i in goals.indices) {
            val goal = goals[i]
            // A CAPTURE event with shiny=true also completes matching FIND_SHINY goals; with
            // shiny=false it completes only CAPTURE goals.
            val isTypeMatch = goal.goalType == type || (type == GoalType.CAPTURE && goal.goalType == GoalType.FIND_SHINY && shiny)
            if (goal.isActive && isTypeMatch && goal.target.matches(speciesId, formId, shiny)) {
                val updated = goal.copy(status = GoalStatus.COMPLETED, completedAt = now)
                goals[i] = updated
                completed.add(updated)
                ExplorationEventBus.post(ExplorationGoalCompleted(updated))
            }
        }

        // When nothing matched, there is no save and no target broadcast.
        if (completed.isNotEmpty()) {
            saveToStorage()
            notifyTargetsChanged()
        }
        return completed
    }

    /**
     * Sends the full current list of active targets rather than a difference.
     */
    private fun notifyTargetsChanged() {
        ExplorationEventBus.post(TargetSelectionChanged(getActiveTargets()))
    }
}
