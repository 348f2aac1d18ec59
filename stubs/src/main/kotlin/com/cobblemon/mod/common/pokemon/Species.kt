// Stand-in for Cobblemon: a species as read from its file (dex number, types, stats, abilities, moves, evolutions, drops, forms...).
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.AbilityPool
import com.cobblemon.mod.common.api.drop.DropTable
import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution
import com.cobblemon.mod.common.api.pokemon.moves.Learnset
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.riding.RidingProperties
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.api.types.ElementalTypes
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

class Species(
    var name: String,
    val nationalPokedexNumber: Int = 0,
    val primaryType: ElementalType = ElementalTypes.NORMAL,
    val secondaryType: ElementalType? = null,
    val baseStats: Map<Stat, Int> = emptyMap(),
    val evYield: Map<Stat, Int> = emptyMap(),
    val abilities: AbilityPool = AbilityPool(),
    val moves: Learnset = Learnset(),
    val eggGroups: Set<EggGroup> = emptySet(),
    val evolutions: Set<Evolution> = emptySet(),
    val drops: DropTable = DropTable.EMPTY,
    /** Share of males (0-1); negative for a genderless species. */
    val maleRatio: Float = 0.5f,
    val catchRate: Int = 45,
    val baseFriendship: Int = 50,
    val baseExperienceYield: Int = 10,
    val eggCycles: Int = 20,
    /** In tenths of a metre. */
    val height: Float = 10f,
    /** In tenths of a kilogram. */
    val weight: Float = 100f,
    /** Lang keys of the Pokédex entries. */
    val pokedex: List<String> = emptyList(),
    val behaviour: PokemonBehaviour = PokemonBehaviour(),
    val riding: RidingProperties = RidingProperties.NONE,
    val shoulderMountable: Boolean = false,
    val preEvolution: PreEvolution? = null,
    val implemented: Boolean = true,
    /** The forms other than the standard one, in file order. */
    alternateForms: List<FormData> = emptyList(),
    /** The standard form's own aspects (usually none). */
    standardAspects: List<String> = emptyList()
) {
    var resourceIdentifier: ResourceLocation =
        ResourceLocation.fromNamespaceAndPath("cobblemon", name.lowercase().replace(Regex("[^a-z0-9_]"), ""))

    /** The species' own data as a form. */
    val standardForm: FormData = FormData(FormData.STANDARD_NAME, standardAspects)

    /** Every form, the standard one first; a species without alternate forms has one. */
    val forms: List<FormData> = listOf(standardForm) + alternateForms

    val types: Iterable<ElementalType> get() = listOfNotNull(primaryType, secondaryType)

    val translatedName: MutableComponent
        get() = Component.translatableWithFallback("cobblemon.species.${resourceIdentifier.path}.name", name)

    init {
        initialize()
    }

    @JvmName("standardFormFunction")
    fun getStandardForm(): FormData = standardForm

    /** Links every form to this species (safe to call again). */
    fun initialize() {
        for (form in forms) form.species = this
    }

    /** The name in lower case with everything but letters and digits left out, e.g. "mrmime". */
    fun showdownId(): String = name.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** True when one of the forms is a Gigantamax form. */
    fun canGmax(): Boolean = forms.any { it.name.equals("gmax", ignoreCase = true) || it.aspects.any { a -> a.equals("gmax", ignoreCase = true) } }

    fun getForm(aspects: Set<String>): FormData =
        forms.lastOrNull { form -> form.aspects.isNotEmpty() && form.aspects.all { a -> aspects.any { it.equals(a, ignoreCase = true) } } } ?: standardForm

    /** A new wild Pokémon of this species at that level, in its standard form. */
    @JvmOverloads
    fun create(level: Int = 10): Pokemon = Pokemon().also {
        it.species = this
        it.level = level
    }

    override fun toString(): String = "Species($resourceIdentifier)"
}
