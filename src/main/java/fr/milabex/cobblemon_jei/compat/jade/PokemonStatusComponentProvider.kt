/*
 * Builds the Jade tooltip lines for a looked-at Pokémon entity by combining the client's Pokédex
 * knowledge with the owned Pokémon held by the tracker service. appendTooltip reads the species
 * record, finds the tracked entry for the species, and counts owned instances by party, PC and
 * matching form. It then adds lines in a fixed order: species and form status, an optional shiny
 * line, a stock line, and a target marker. The provider is reached through the shared INSTANCE and
 * identified by UID.
 */
package fr.milabex.cobblemon_jei.compat.jade

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

import fr.milabex.cobblemon_jei.pokedex.PokemonTrackerService
import fr.milabex.cobblemon_jei.pokedex.PokemonTrackingManager

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

import snownee.jade.api.EntityAccessor
import snownee.jade.api.IEntityComponentProvider
import snownee.jade.api.ITooltip
import snownee.jade.api.config.IPluginConfig

/**
 * The constructor is private, so the companion INSTANCE is the only instance.
 */
class PokemonStatusComponentProvider private constructor() : IEntityComponentProvider {

    override fun getUid(): ResourceLocation = UID

    override fun appendTooltip(tooltip: ITooltip, accessor: EntityAccessor, config: IPluginConfig) {
        // Entities that are not Pokémon get no tooltip lines.
        val entity = accessor.entity as? PokemonEntity ?: return
        val pokemon = entity.pokemon
        val species = pokemon.species
        val form = pokemon.form
        val isShiny = pokemon.shiny

        // Any Throwable while reading client Pokédex data yields null, so speciesProgress falls
        // back to NONE and the species shows as missing unless some are owned.
        val dexData = try {
            CobblemonClient.clientPokedexData
        } catch (_: Throwable) {
            null
        }
        val speciesRecord = dexData?.speciesRecords?.get(
            species.resourceIdentifier
        )
        val speciesProgress = speciesRecord?.knowledge ?: PokedexEntryProgress.NONE

        // Match by identifier, falling back to a case-insensitive name comparison
        val trackedPokemon = PokemonTrackerService.getAllTracked().find { t ->
            try {
                // The first tracked entry that matches wins.
                t.species.resourceIdentifier == species.resourceIdentifier
            } catch (_: Throwable) {
                t.species.name.equals(species.name, ignoreCase = true)
            }
        }

        // When no tracked entry is found, every count below is zero.
        val ownedInstances = trackedPokemon?.ownedInstances ?: emptyList()
        val count = ownedInstances.size
        val partyCount = ownedInstances.count { it.isParty }
        val pcCount = ownedInstances.count { !it.isParty }
        // This counts only instances matching the looked-at entity's form, so it can be lower than
        // count.
        val formInstancesCount = ownedInstances.count { info ->
            PokemonTrackerService.isFormMatch(info.pokemon, form, species)
        }

        // Determine Species Status
        val isCaughtSpecies = speciesProgress == PokedexEntryProgress.CAUGHT || count > 0
        val isSeenSpecies = speciesProgress == PokedexEntryProgress.ENCOUNTERED

        val speciesStatusComp = if (isCaughtSpecies) {
            Component.translatable("jade.cobblemon_jei.status_caught").withStyle(ChatFormatting.GREEN)
        } else if (isSeenSpecies) {
            Component.translatable("jade.cobblemon_jei.status_seen").withStyle(ChatFormatting.GOLD)
        } else {
            Component.translatable("jade.cobblemon_jei.status_missing").withStyle(ChatFormatting.RED)
        }

        // Determine Form Status
        val formName = form.name.lowercase().ifBlank { "normal" }
        // Lookups go from the lowercased name, or "normal" if it is blank, to the raw lowercased
        // name, then to "". For "Alola" that is "alola", "alola", "". For a blank name it is
        // "normal", then the blank name, then "".
        val formRecord = speciesRecord?.getFormRecord(formName) 
            ?: speciesRecord?.getFormRecord(form.name.lowercase()) 
            ?: speciesRecord?.getFormRecord("")
            
        // An owned instance of this form counts as caught even when the form record is missing or
        // only ENCOUNTERED.
        val isCaughtForm = (formInstancesCount > 0) || (formRecord?.knowledge == PokedexEntryProgress.CAUGHT)
        val isSeenForm = formRecord?.knowledge == PokedexEntryProgress.ENCOUNTERED

        val formStatusComp = if (isCaughtForm) {
            Component.translatable("jade.cobblemon_jei.form_caught").withStyle(ChatFormatting.GREEN)
        } else if (isSeenForm) {
            Component.translatable("jade.cobblemon_jei.form_seen").withStyle(ChatFormatting.GOLD)
        } else {
            Component.translatable("jade.cobblemon_jei.form_missing").withStyle(ChatFormatting.RED)
        }

        // Main Status Line
        val mainStatus = Component.translatable("jade.cobblemon_jei.status_title", speciesStatusComp)
            .append(Component.literal(" §8• ").append(formStatusComp))
        // This puts species status, a separator and form status on one line; the § sequences are
        // Minecraft legacy formatting codes.
        tooltip.add(mainStatus)

        // Shiny Status if applicable
        if (isShiny) {
            // The shiny counts as caught if an owned shiny matches this form, or if the form
            // record has seen the shiny state and is CAUGHT.
            val isCaughtShiny = (ownedInstances.any { info ->
                info.pokemon.shiny && PokemonTrackerService.isFormMatch(info.pokemon, form, species)
            }) || (formRecord?.let { it.hasSeenShinyState(true) && it.knowledge == PokedexEntryProgress.CAUGHT } ?: false)
            val shinyComp = if (isCaughtShiny) {
                Component.translatable("jade.cobblemon_jei.shiny_caught").withStyle(ChatFormatting.YELLOW)
            } else {
                Component.translatable("jade.cobblemon_jei.shiny_missing").withStyle(ChatFormatting.GOLD)
            }
            tooltip.add(Component.literal("§6★ ").append(shinyComp))
        }

        // Stock Line
        val stockStatus = if (count == 0) {
            Component.translatable("jade.cobblemon_jei.stock_none").withStyle(ChatFormatting.GRAY)
        } else if (partyCount > 0 && pcCount > 0) {
            // This branch covers Pokémon held in both party and PC.
            val base = Component.translatable(
                "jade.cobblemon_jei.stock_party_and_pc", count, partyCount, pcCount
            ).withStyle(ChatFormatting.AQUA)
            // The "this form" suffix appears only for multi-form species where not every owned
            // instance is this form. For example, 3 owned with 1 of this form appends the count 1.
            if (species.forms.size > 1 && formInstancesCount != count) {
                base.append(Component.literal(" §7(")
                    .append(Component.translatable("jade.cobblemon_jei.stock_this_form", formInstancesCount))
                    .append(")"))
            } else {
                base
            }
        } else if (partyCount > 0) {
            // This branch covers Pokémon held only in the party.
            val base = Component.translatable(
                "jade.cobblemon_jei.stock_party_only", count, partyCount
            ).withStyle(ChatFormatting.AQUA)
            if (species.forms.size > 1 && formInstancesCount != count) {
                base.append(Component.literal(" §7(")
                    .append(Component.translatable("jade.cobblemon_jei.stock_this_form", formInstancesCount))
                    .append(")"))
            } else {
                base
            }
        } else {
            // Reached only when count > 0 and partyCount is 0, so every owned instance is in the
            // PC.
            val base = Component.translatable(
                "jade.cobblemon_jei.stock_pc_only", count, pcCount
            ).withStyle(ChatFormatting.AQUA)
            if (species.forms.size > 1 && formInstancesCount != count) {
                base.append(Component.literal(" §7(")
                    .append(Component.translatable("jade.cobblemon_jei.stock_this_form", formInstancesCount))
                    .append(")"))
            } else {
                base
            }
        }
        tooltip.add(stockStatus)

        // Target Marker
        if (PokemonTrackingManager.isTarget(entity)) {
            // The target marker is always added last, and only for an entity the tracking manager
            // reports as a target.
            tooltip.add(Component.translatable("jade.cobblemon_jei.target_tracked").withStyle(ChatFormatting.YELLOW))
        }
    }

    companion object {
        /**
         * The UID is built through the plugin's id helper, so it shares the plugin's namespace.
         */
        val UID: ResourceLocation = CobblemonJadePlugin.id("pokemon_status")
        val INSTANCE: PokemonStatusComponentProvider = PokemonStatusComponentProvider()
    }
}
