// Stand-in for Cobblemon: one Pokémon (species, form, level, shiny, gender, friendship, moves, held item, owner, IVs, nature, ability, pasture fullness).
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.abilities.Ability
import com.cobblemon.mod.common.api.moves.BenchedMove
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.moves.MoveTemplate
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import java.util.UUID

class Pokemon {
    var uuid: UUID = UUID.randomUUID()

    private var speciesValue: Species? = null
    private var formValue: FormData? = null

    /** Setting the species puts the Pokémon in that species' form matching its aspects. */
    var species: Species
        get() = speciesValue ?: throw IllegalStateException("The Pokémon has no species yet")
        set(value) {
            speciesValue = value
            formValue = value.getForm(aspects)
        }

    /** Setting a form also gives the Pokémon that form's aspects. */
    var form: FormData
        get() = formValue ?: species.standardForm
        set(value) {
            formValue = value
            forcedAspects.addAll(value.aspects)
        }

    var level: Int = 1
    var shiny: Boolean = false
    var gender: Gender = Gender.MALE
    var friendship: Int = 0
    var nickname: String? = null

    /** Aspects given to this Pokémon (its form's aspects among them). */
    val forcedAspects: MutableSet<String> = LinkedHashSet()

    /** Its aspects: the given ones, plus "shiny" when shiny. */
    val aspects: Set<String>
        get() = if (shiny) forcedAspects + "shiny" else forcedAspects.toSet()

    private var heldItemStack: ItemStack = ItemStack.EMPTY

    fun heldItem(): ItemStack = heldItemStack

    fun swapHeldItem(stack: ItemStack): ItemStack {
        val old = heldItemStack
        heldItemStack = stack
        return old
    }

    val moveSet: MoveSet = MoveSet()
    /** Moves it could be reminded of. */
    val relearnableMoves: MutableList<MoveTemplate> = ArrayList()
    /** Moves it forgot. */
    val benchedMoves: MutableList<BenchedMove> = ArrayList()

    var ability: Ability = Abilities.getOrCreate("none").create()
    val ivs: IVs = IVs()
    var nature: Nature = Natures.HARDY
    /** A nature that overrides the nature's stat effects (a mint), or null. */
    var mintedNature: Nature? = null
    val effectiveNature: Nature get() = mintedNature ?: nature

    /** Size factor, 1 for a normal-sized Pokémon. */
    var scaleModifier: Float = 1f

    // Ownership and state.
    private var ownerId: UUID? = null
    private var ownerPlayerValue: Player? = null
    /** The pasture tether it is bound to, or null. */
    var tetheringId: UUID? = null
    /** Set on Pokémon that cannot be caught (e.g. story encounters). */
    var uncatchable: Boolean = false

    @get:JvmName("ownerUUIDProperty")
    val ownerUUID: UUID? get() = ownerId

    fun getOwnerUUID(): UUID? = ownerId

    /** The owning player when online here, or null. */
    fun getOwnerPlayer(): Player? = ownerPlayerValue

    /** Gives the Pokémon to a player (null makes it wild again). */
    fun setOwner(player: Player?) {
        ownerPlayerValue = player
        ownerId = player?.uuid
    }

    fun setOwnerUUID(uuid: UUID?) {
        ownerId = uuid
        if (uuid == null || ownerPlayerValue?.uuid != uuid) ownerPlayerValue = null
    }

    fun isWild(): Boolean = ownerId == null

    fun isPlayerOwned(): Boolean = ownerId != null

    fun isUncatchable(): Boolean = uncatchable

    // Pasture fullness and metabolism.
    var currentFullness: Int = 0
    var maxFullness: Int = 100
    /** Ticks into the current metabolism cycle. */
    var metabolismCycle: Int = 0
    /** Ticks per metabolism cycle. */
    var metabolismRate: Int = 6000

    override fun toString(): String = "Pokemon(${speciesValue?.name ?: "?"} ${formValue?.name ?: ""} lv$level${if (shiny) " shiny" else ""})"
}
