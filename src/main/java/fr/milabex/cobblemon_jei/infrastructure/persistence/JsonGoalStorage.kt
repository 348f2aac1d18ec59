/*
 * Stores a world's exploration goals as a pretty-printed JSON object that holds a "goals" array,
 * with one file per sanitized world id. Both loadGoals and saveGoals resolve the file through
 * getGoalsFile, so each call reads the game directory again and makes sure the folder exists.
 * saveGoals converts each goal with goalToJson and writes through a temp file. loadGoals parses
 * the file and rebuilds each goal with goalFromJson. The two converters must agree on field names
 * and on storing enums by constant name, because saved files outlive code changes.
 */
package fr.milabex.cobblemon_jei.infrastructure.persistence

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.milabex.cobblemon_jei.domain.goals.ExplorationGoal
import fr.milabex.cobblemon_jei.domain.goals.GoalStatus
import fr.milabex.cobblemon_jei.domain.goals.GoalType
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget

import java.io.File
import java.util.UUID

import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation

import org.slf4j.LoggerFactory

/**
 * Infrastructure layer: exploration goals saved as JSON, one file per world
 * (cobblemon_jei/goals/<world>.json under the game directory).
 */
class JsonGoalStorage {

    private val logger = LoggerFactory.getLogger("CobblemonJEI/JsonGoalStorage")
    /**
     * Pretty printing produces the "key": "value" layout that the goal-file regex in the tests
     * matches.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Every call creates the folder, reads included, so even loading a world that has no goals
     * leaves an empty goals folder behind.
     */
    fun getGoalsFile(worldId: String): File {
        // If the client instance is not available, files go under the working directory instead.
        val mc = try { Minecraft.getInstance() } catch (e: Throwable) { null }
        val baseDir = mc?.gameDirectory ?: File(".")
        val dir = File(baseDir, "cobblemon_jei/goals")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Every character other than ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example, "My World:1" gives My_World_1.json. Two ids that differ only in
        // such characters therefore share one file.
        val safeId = worldId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(dir, "$safeId.json")
    }

    /**
     * Never throws: a missing or unreadable file gives an empty list, and a goal that fails to
     * decode is skipped alone.
     */
    fun loadGoals(worldId: String): List<ExplorationGoal> {
        val goals = mutableListOf<ExplorationGoal>()
        try {
            val file = getGoalsFile(worldId)
            if (!file.exists()) return goals
            val root = JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
            // A root without a "goals" array reads as an empty list instead of failing.
            for (elem in root.getAsJsonArray("goals") ?: JsonArray()) {
                try {
                    // goalFromJson throws on a missing target or speciesId, a malformed UUID or an
                    // unknown enum name, and this inner catch drops only that goal.
                    goals.add(goalFromJson(elem.asJsonObject))
                } catch (t: Throwable) {
                    logger.warn("Cobblemon JEI: Objectif illisible ignoré dans '{}': {}", file.name, t.message)
                }
            }
        } catch (t: Throwable) {
            logger.warn("Cobblemon JEI: Erreur lors de la lecture des objectifs du monde '{}': {}", worldId, t.message)
        }
        return goals
    }

    /**
     * The file is replaced through a temp file, so a failed write leaves the previous goals in place.
     */
    fun saveGoals(worldId: String, goals: List<ExplorationGoal>) {
        val array = JsonArray()
        goals.forEach { array.add(goalToJson(it)) }
        val root = JsonObject().apply { add("goals", array) }

        val targetFile = getGoalsFile(worldId)
        // The temp file is placed beside the target, so the rename stays within one folder.
        val tempFile = File(targetFile.parentFile, "${targetFile.name}.tmp")
        // Write errors reach the caller, because unlike loadGoals this method catches nothing.
        tempFile.writeText(gson.toJson(root), Charsets.UTF_8)
        if (targetFile.exists()) {
            targetFile.delete()
        }
        tempFile.renameTo(targetFile)
    }

    /**
     * A null formId, customLabel or completedAt is omitted rather than written as JSON null, and
     * goalFromJson reads an absent key back as null. Enums are written by name, so renaming a
     * GoalType or GoalStatus constant makes older entries fail valueOf and be skipped on load.
     */
    private fun goalToJson(goal: ExplorationGoal): JsonObject = JsonObject().apply {
        addProperty("id", goal.id.toString())
        add("target", JsonObject().apply {
            addProperty("speciesId", goal.target.speciesId.toString())
            goal.target.formId?.let { addProperty("formId", it.toString()) }
            addProperty("shiny", goal.target.shiny)
            goal.target.customLabel?.let { addProperty("customLabel", it) }
        })
        addProperty("goalType", goal.goalType.name)
        addProperty("priority", goal.priority)
        addProperty("status", goal.status.name)
        addProperty("createdAt", goal.createdAt)
        goal.completedAt?.let { addProperty("completedAt", it) }
    }

    /**
     * A goal without an id gets a new random UUID on each load until it is saved again. One
     * without a status loads as ACTIVE. One without createdAt takes the current time, so that
     * value changes from one load to the next.
     */
    private fun goalFromJson(obj: JsonObject): ExplorationGoal {
        // target and its speciesId have no fallback, so if either is absent this call throws and
        // loadGoals skips the goal.
        val t = obj.getAsJsonObject("target")
        val target = PokemonTarget(
            speciesId = ResourceLocation.parse(t.get("speciesId").asString),
            formId = t.get("formId")?.let { ResourceLocation.parse(it.asString) },
            shiny = t.get("shiny")?.asBoolean ?: false,
            customLabel = t.get("customLabel")?.asString
        )
        // Missing optional fields fall back to the constructor's defaults.
        return ExplorationGoal(
            id = obj.get("id")?.let { UUID.fromString(it.asString) } ?: UUID.randomUUID(),
            target = target,
            goalType = obj.get("goalType")?.let { GoalType.valueOf(it.asString) } ?: GoalType.CAPTURE,
            priority = obj.get("priority")?.asInt ?: 0,
            status = obj.get("status")?.let { GoalStatus.valueOf(it.asString) } ?: GoalStatus.ACTIVE,
            createdAt = obj.get("createdAt")?.asLong ?: System.currentTimeMillis(),
            completedAt = obj.get("completedAt")?.asLong
        )
    }
}
