// Stand-in for Cobblemon: one form of a species; what the form's file entry leaves out comes from its species.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.AbilityPool
import com.cobblemon.mod.common.api.drop.DropTable
import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.moves.Learnset
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.riding.RidingProperties
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour

class FormData(
    val name: String = STANDARD_NAME,
    /** Aspects that select this form, e.g. ["alolan"]. */
    val aspects: List<String> = emptyList(),
    private val ownPrimaryType: ElementalType? = null,
    private val ownSecondaryType: ElementalType? = null,
    /** True when the entry sets primaryType, so a null ownSecondaryType means "no second type". */
    private val ownTypes: Boolean = false,
    private val ownBaseStats: Map<Stat, Int>? = null,
    private val ownEvYield: Map<Stat, Int>? = null,
    private val ownAbilities: AbilityPool? = null,
    private val ownMoves: Learnset? = null,
    private val ownEggGroups: Set<EggGroup>? = null,
    private val ownEvolutions: Set<Evolution>? = null,
    private val ownDrops: DropTable? = null,
    private val ownMaleRatio: Float? = null,
    private val ownCatchRate: Int? = null,
    private val ownHeight: Float? = null,
    private val ownWeight: Float? = null,
    private val ownShoulderMountable: Boolean? = null,
    /** The form's own behaviour, null when it has none (the species' applies). */
    val behaviour: PokemonBehaviour? = null,
    /** The form's own riding data, null when it has none (the species' applies). */
    val riding: RidingProperties? = null
) {
    private var owner: Species? = null

    /** The species this form belongs to (set when the species is built). */
    var species: Species
        get() = owner ?: throw IllegalStateException("Form $name is not attached to a species")
        internal set(value) {
            owner = value
        }

    val primaryType: ElementalType get() = if (ownTypes) ownPrimaryType!! else species.primaryType
    val secondaryType: ElementalType? get() = if (ownTypes) ownSecondaryType else species.secondaryType
    val types: Iterable<ElementalType> get() = listOfNotNull(primaryType, secondaryType)
    val baseStats: Map<Stat, Int> get() = ownBaseStats ?: species.baseStats
    val evYield: Map<Stat, Int> get() = ownEvYield ?: species.evYield
    val abilities: AbilityPool get() = ownAbilities ?: species.abilities
    val moves: Learnset get() = ownMoves ?: species.moves
    val eggGroups: Set<EggGroup> get() = ownEggGroups ?: species.eggGroups
    val evolutions: Set<Evolution> get() = ownEvolutions ?: species.evolutions
    val drops: DropTable get() = ownDrops ?: species.drops
    val maleRatio: Float get() = ownMaleRatio ?: species.maleRatio
    val catchRate: Int get() = ownCatchRate ?: species.catchRate
    val height: Float get() = ownHeight ?: species.height
    val weight: Float get() = ownWeight ?: species.weight
    val shoulderMountable: Boolean get() = ownShoulderMountable ?: species.shoulderMountable

    val isStandard: Boolean get() = owner?.standardForm === this

    override fun toString(): String = "FormData(${owner?.name ?: "?"} $name)"

    companion object {
        const val STANDARD_NAME = "normal"
    }
}
