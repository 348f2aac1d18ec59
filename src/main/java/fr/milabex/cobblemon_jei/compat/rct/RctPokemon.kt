package fr.milabex.cobblemon_jei.compat.rct

/**
 * Pokémon présent dans l'équipe d'un dresseur RCT. Seule l'espèce est obligatoire,
 * les autres champs ont une valeur par défaut.
 *
 * @property species identifiant de l'espèce.
 * @property nickname surnom optionnel.
 * @property gender genre, `GENDERLESS` par défaut.
 * @property level niveau, 1 par défaut.
 * @property nature nature optionnelle.
 * @property ability capacité optionnelle.
 * @property moveset liste d'attaques.
 * @property shiny indique si le Pokémon est shiny.
 * @property heldItem objet tenu optionnel.
 * @property aspects aspects attachés au Pokémon.
 * @property hp..spe statistiques, 0 par défaut.
 */
data class RctPokemon(
    val species: String,
    val nickname: String? = null,
    val gender: String = "GENDERLESS",
    val level: Int = 1,
    val nature: String? = null,
    val ability: String? = null,
    val moveset: List<String> = emptyList(),
    val shiny: Boolean = false,
    val heldItem: String? = null,
    val aspects: List<String> = emptyList(),
    val hp: Int = 0,
    val atk: Int = 0,
    val def: Int = 0,
    val spa: Int = 0,
    val spd: Int = 0,
    val spe: Int = 0,
)
