/*
 * Holds an item id string with a quantity that defaults to one.
 */
package fr.milabex.cobblemon_jei.compat.rct

data class RctBagItem(val item: String, val quantity: Int = 1)
