/*
 * Distinguishes two kinds of notification: a capture or a scan.
 */
package fr.milabex.cobblemon_jei.pokedex

enum class NotificationType {
    CAPTURED,
    SCANNED
}
