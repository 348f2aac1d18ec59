/*
 * Turns three Cobblemon client events (a capture, a finished evolution and a pokedex data change)
 * into progress on exploration goals. Each handler keeps only events about the local client player
 * and reads the Pokémon's species id, form id and shiny flag. It passes them with a goal type to
 * GoalService.completeMatchingGoals, and each goal that call returns gets a sound and a chat line
 * from notifyGoalCompleted. The isInitialized flag stops init() from subscribing the handlers
 * twice.
 */
package fr.milabex.cobblemon_jei.application.progression

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress

import fr.milabex.cobblemon_jei.application.goals.GoalService
import fr.milabex.cobblemon_jei.domain.goals.ExplorationGoal
import fr.milabex.cobblemon_jei.domain.goals.GoalType

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvents

import org.slf4j.LoggerFactory

object ProgressionService {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/ProgressionService")
    private var isInitialized = false

    fun init() {
        // Repeated calls return here without adding more handlers.
        if (isInitialized) return

        try {
            // 1. Detect capture
            CobblemonEvents.POKEMON_CAPTURED.subscribe { event ->
                try {
                    val clientPlayer = Minecraft.getInstance().player ?: return@subscribe
                    // With no client player, for example when no world is loaded, the event is
                    // dropped. Captures made by any other player are ignored.
                    if (event.player.uuid != clientPlayer.uuid) return@subscribe

                    val pokemon = event.pokemon
                    val speciesResId = pokemon.species.resourceIdentifier
                    // The form name is lowercased and parsed as a resource location, so "Alolan"
                    // becomes "alolan" with the default minecraft namespace. If the parse throws,
                    // formResId is null and matching still goes ahead with a null form.
                    val formResId = try { ResourceLocation.parse(pokemon.form.name.lowercase()) } catch (_: Throwable) { null }
                    val isShiny = pokemon.shiny

                    // Only CAPTURE goals are matched here. Each returned goal gets one
                    // notification, and an empty result sends none.
                    val completedGoals = GoalService.completeMatchingGoals(speciesResId, formResId, isShiny, GoalType.CAPTURE)
                    completedGoals.forEach { goal ->
                        notifyGoalCompleted(goal, "chat.cobblemon_jei.goal.completed.capture")
                    }
                } catch (t: Throwable) {
                    // Any failure is logged at debug level and swallowed, so the exception never
                    // leaves the handler.
                    logger.debug("Erreur lors du traitement de l'événement POKEMON_CAPTURED: {}", t.message)
                }
            }

            // 2. Detect evolution
            CobblemonEvents.EVOLUTION_COMPLETE.subscribe { event ->
                try {
                    val clientPlayer = Minecraft.getInstance().player ?: return@subscribe
                    // This filter differs from the capture one. If reading the owner throws or the
                    // owner is null, the evolution is still counted, and only a known different
                    // owner is skipped.
                    val ownerUuid = try { event.pokemon.ownerUUID } catch (_: Throwable) { null }
                    if (ownerUuid != null && ownerUuid != clientPlayer.uuid) return@subscribe

                    val pokemon = event.pokemon
                    val speciesResId = pokemon.species.resourceIdentifier
                    val formResId = try { ResourceLocation.parse(pokemon.form.name.lowercase()) } catch (_: Throwable) { null }
                    val isShiny = pokemon.shiny

                    val completedGoals = GoalService.completeMatchingGoals(speciesResId, formResId, isShiny, GoalType.EVOLVE)
                    completedGoals.forEach { goal ->
                        notifyGoalCompleted(goal, "chat.cobblemon_jei.goal.completed.evolve")
                    }
                } catch (t: Throwable) {
                    logger.debug("Erreur lors du traitement de l'événement EVOLUTION_COMPLETE: {}", t.message)
                }
            }

            // 3. Detect pokedex discovery of forms
            CobblemonEvents.POKEDEX_DATA_CHANGED_POST.subscribe { event ->
                try {
                    val clientPlayer = Minecraft.getInstance().player ?: return@subscribe
                    // Like the capture handler, only pokedex changes of the local player count.
                    if (event.playerUUID != clientPlayer.uuid) return@subscribe
                    // The Pokémon comes from the event's data source and not from a party or a
                    // capture.
                    val pokemon = event.dataSource.pokemon
                    val speciesResId = pokemon.species.resourceIdentifier
                    val formResId = try { ResourceLocation.parse(pokemon.form.name.lowercase()) } catch (_: Throwable) { null }
                    val isShiny = pokemon.shiny

                    // Only the CAUGHT knowledge level completes DISCOVER_FORM goals. Any other
                    // progress level changes nothing.
                    if (event.knowledge == PokedexEntryProgress.CAUGHT) {
                        val completedGoals = GoalService.completeMatchingGoals(speciesResId, formResId, isShiny, GoalType.DISCOVER_FORM)
                        completedGoals.forEach { goal ->
                            notifyGoalCompleted(goal, "chat.cobblemon_jei.goal.completed.form")
                        }
                    }
                } catch (t: Throwable) {
                    logger.debug("Erreur lors du traitement de l'événement POKEDEX_DATA_CHANGED_POST: {}", t.message)
                }
            }

            // The flag is set only after all three subscribe calls return. If one of them throws,
            // it stays false and only a warning is logged.
            isInitialized = true
            logger.info("Cobblemon JEI: ProgressionService initialisé avec succès.")
        } catch (t: Throwable) {
            logger.warn("Impossible d'initialiser ProgressionService: {}", t.message)
        }
    }

    /**
     * Needs a client player and returns silently without one. The sound and the chat message sit
     * in separate try blocks, so a failed sound does not stop the message.
     */
    private fun notifyGoalCompleted(goal: ExplorationGoal, translationKey: String) {
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return

        // Play a sound effect
        try {
            // Volume is 1.0 and pitch is 1.2.
            mc.soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f))
        } catch (_: Throwable) {}

        val rawName = goal.target.speciesId.path
        // The display name is the species id path with only its first character uppercased, so
        // "pikachu" becomes "Pikachu" and "mr_mime" becomes "Mr_mime".
        val speciesName = rawName.replaceFirstChar { it.uppercase() }
        // The suffix follows the goal target's shiny flag, not the flag of the Pokémon that
        // triggered the event.
        val shinySuffix = if (goal.target.shiny) " §6★ Shiny" else ""

        // Build the chat notification
        val message = Component.literal("§6§l[Objectif Terminé !]§r §a$speciesName$shinySuffix §7a été complété !")
        try {
            // Passing false sends the text to chat rather than the action bar.
            player.displayClientMessage(message, false)
        } catch (_: Throwable) {}
    }
}
