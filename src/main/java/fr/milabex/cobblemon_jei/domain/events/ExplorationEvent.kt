/*
 * Sealed root of all exploration events, so implementers must share this package and module.
 */
package fr.milabex.cobblemon_jei.domain.events

sealed interface ExplorationEvent
