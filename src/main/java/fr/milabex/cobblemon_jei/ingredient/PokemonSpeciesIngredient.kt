package fr.milabex.cobblemon_jei.ingredient

import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import mezz.jei.api.ingredients.IIngredientType
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/**
 * JEI ingredient wrapping a Cobblemon Species + specific form.
 */
data class PokemonSpeciesIngredient(
    val species: Species,
    val form: FormData = species.standardForm,
) {
    companion object {
        /**
         * JEI uses this key to register and look up this ingredient kind; every instance shares
         * it.
         */
        val TYPE: IIngredientType<PokemonSpeciesIngredient> = IIngredientType { PokemonSpeciesIngredient::class.java }
    }

    /**
     * Vanilla ItemStack for the species and its specific form,
     * or an empty stack if it cannot be built.
     */
    val itemStack: ItemStack by lazy {
        // PokemonItem.from returns the item stack for the Pokemon.
        // We pass the aspects of the form to specifically select the form of the Pokemon.
        try {
            PokemonItem.from(species, form.aspects.toMutableSet(), 1)
        } catch (e: Throwable) {
            // Any failure, errors included, yields an empty stack; being lazy, that result is kept
            // and never rebuilt.
            ItemStack.EMPTY
        }
    }

    /** Unique identifier for this species */
    val id: ResourceLocation
        get() = try {
            species.resourceIdentifier
        } catch (e: Throwable) {
            // Both a throw and a null fall back to an id built from the name, e.g. "Tapu Koko" ->
            // cobblemon:tapu_koko.
            null
        } ?: ResourceLocation.fromNamespaceAndPath("cobblemon", species.name.lowercase().replace(" ", "_"))

    /** Display name */
    val displayName: Component
        get() = species.translatedName

    /** National Dex number */
    val nationalDexNumber: Int
        get() = species.nationalPokedexNumber

    /** Generation (1-9), defaults to 1 for unknown numbers */
    val generation: Int
        get() = when (nationalDexNumber) {
            in 1..151 -> 1
            in 152..251 -> 2
            in 252..386 -> 3
            in 387..493 -> 4
            in 494..649 -> 5
            in 650..721 -> 6
            in 722..809 -> 7
            in 810..905 -> 8
            in 906..1025 -> 9
            else -> 1
        }

    /** Primary type */
    val primaryType: ElementalType
        get() = form.primaryType

    /** Secondary type */
    val secondaryType: ElementalType?
        get() = form.secondaryType

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PokemonSpeciesIngredient) return false
        // Identity is the id plus the form name only; other species or form fields are not
        // compared.
        return id == other.id && form.name.equals(other.form.name, ignoreCase = true)
    }

    /**
     * Lowercasing matches the ignore-case form comparison in equals, so "Alolan" and "alolan" hash
     * alike.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + form.name.lowercase().hashCode()
}
